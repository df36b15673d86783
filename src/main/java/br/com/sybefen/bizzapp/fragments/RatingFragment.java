/*
 * Shows the signed-in user's evaluations in two sections, one to rate and one already rated, in a
 * sticky-header list, and pages through each section on request. callRatings resets the state and
 * fires two GET requests through GeneralRestful. json2Object turns each reply into
 * ProfessionalPojo items and stores the server's page numbers. onSucess merges the items into
 * lstToDo or lstDone and rebuilds the combined list only when the counter in control reaches 2.
 * The adapter calls back through moreToDo, moreDone and toRemove to load another page or move a
 * just-rated item across sections locally.
 */
package br.com.sybefen.bizzapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.adapters.RatingsHeaderAdapter;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.ProfessionPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.rest.GetOnClickMethods;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.JSONUtil;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RatingFragment extends Fragment implements CallbackRestful, GetOnClickMethods {
    protected GeneralRestful generalRestful;
    private StickyListHeadersListView listRatings;
    private LinearLayout emptyRatingList;
    /**
     * Combined list handed to the adapter, in this order: to-do items, an optional "more" row,
     * done items, and another optional "more" row.
     */
    private List<ProfessionalPojo> lstRatingProfessionals;
    private List<ProfessionalPojo> lstToDo;
    private List<ProfessionalPojo> lstDone;
    /**
     * The page fields start at 1 on reload and the more* methods increment them before a request;
     * json2Object then overwrites them with the server's "page". The pageCount fields are set only
     * from replies.
     */
    private Integer pageToDo;
    private Integer pageDone;
    private Integer pageCountToDo;
    private Integer pageCountDone;
    private TextView moreToDo;
    private TextView moreDone;
    private static final Integer EVALUATIONS_TO_DO = 0;
    private static final Integer EVALUATIONS_DONE = 1;
    /**
     * Counts finished replies in the current round; the combined list is rebuilt when it reaches
     * 2.
     */
    private int control = 0;
    private CustomProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_rating, container, false);
        // Inflated without attaching to the container; its "more" TextView is wrapped into the
        // extra list rows built in onSucess and toRemove.
        View moreView = inflater.inflate(R.layout.btn_more, container, false);
        progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.loading), true);
        findViewsByIds(rootView, moreView);
        if(getContext()!=null) {
            generalRestful = new GeneralRestful(getContext(), this);
        }

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment becomes visible. The empty indicator is hidden first so
        // it only reappears if the new round also returns nothing.
        if(!hidden){
            emptyRatingList.setVisibility(View.GONE);
            callRatings();
        }
    }

    /**
     * Starts a full reload from page 1 of both sections. It fires two requests, so control starts
     * again at 0 here (a round left unfinished by a failed request included) for onSucess to wait
     * for both.
     */
    private void callRatings(){
        lstRatingProfessionals = new ArrayList<>(0);
        lstToDo = new ArrayList<>(0);
        lstDone = new ArrayList<>(0);
        pageToDo = 1;
        pageDone = 1;
        control = 0;
        progressDialog.show();
        findToDo();
        findDone();
    }

    private void findToDo() {
        Map<String, Object> params = new HashMap<>();
        params.put("codUser", BizzappApplication.getInstance().getUsuarioLogado().getCodUsuario());
        params.put("page", pageToDo);
        generalRestful.executeWithParams(Request.Method.GET, "evaluation/v2/find-evaluations-to-do", params, EVALUATIONS_TO_DO);
    }

    private void findDone() {
        Map<String, Object> params = new HashMap<>();
        params.put("codUser", BizzappApplication.getInstance().getUsuarioLogado().getCodUsuario());
        params.put("page", pageDone);
        generalRestful.executeWithParams(Request.Method.GET, "evaluation/v2/find-evaluations-done", params, EVALUATIONS_DONE);
    }

    private void findViewsByIds(View rootView, View moreView) {
        listRatings = rootView.findViewById(R.id.listRatings);
        emptyRatingList = rootView.findViewById(R.id.emptyRatingList);
        moreDone = moreView.findViewById(R.id.more);
        moreToDo = moreView.findViewById(R.id.more);
    }

    public void loadListRatingsProfessionals() {
        // The list state is saved before swapping the adapter and restored after, so the scroll
        // position survives the rebuild.
        Parcelable state = listRatings.onSaveInstanceState();
        listRatings.setAdapter(new RatingsHeaderAdapter(getActivity(), this, lstRatingProfessionals));
        listRatings.onRestoreInstanceState(state);
    }

    @Override
    public void moreToDo() {
        pageToDo++;
        // Only one request goes out here, so starting at 1 lets that single reply bring control to
        // 2 and trigger the rebuild.
        control = 1;
        progressDialog.show();
        findToDo();
    }

    @Override
    public void moreDone() {
        pageDone++;
        control = 1;
        progressDialog.show();
        findDone();
    }

    @Override
    public void toRemove(ProfessionalPojo professional) {
        ProfessionalPojo professionalFound = null;
        // Matches on seqSolicitacao and updates the matched entry in place, turning it into a
        // rated entry under the rated header.
        for(ProfessionalPojo pojo: lstRatingProfessionals){
            if(pojo.getSeqSolicitacao().equals(professional.getSeqSolicitacao())){
                professionalFound = pojo;
                professionalFound.setRatedByClient(true);
                professionalFound.setHeaderRatingList(getString(R.string.professionals_rated_by_you));
                professionalFound.setCodUsuario(professional.getCodUsuario());
                professionalFound.setRating(professional.getRating());
                professionalFound.setCommentary(professional.getCommentary());
                break;
            }
        }
        if(professionalFound!=null) {
            lstRatingProfessionals = new ArrayList<>(0);
            lstToDo.remove(professionalFound);
            // Appended to the end of lstDone without re-sorting, and the list is rebuilt locally
            // without calling the server.
            lstDone.add(professionalFound);
            if(!ApplicationUtil.isEmpty(lstToDo)) {
                lstRatingProfessionals.addAll(lstToDo);
                // Same "more" rule as in onSucess: the row appears only while the current page is
                // below the page count.
                if (pageToDo.compareTo(pageCountToDo) < 0) {
                    lstRatingProfessionals.add(new ProfessionalPojo(moreToDo, false));
                }
            }
            if(!ApplicationUtil.isEmpty(lstDone)) {
                lstRatingProfessionals.addAll(lstDone);
                if (pageDone.compareTo(pageCountDone) < 0) {
                    lstRatingProfessionals.add(new ProfessionalPojo(moreDone, true));
                }
            }
            loadListRatingsProfessionals();
        }
    }

    @Override
    public JSONObject getParameters(Integer... typeOfRequest) throws JSONException {
        return null;
    }

    @Override
    public Object json2Object(Object result, Integer... typeOfRequest) throws JSONException {
        // The request type passed to executeWithParams comes back here and selects which pair of
        // page fields the reply updates.
        if(typeOfRequest[0]==EVALUATIONS_TO_DO){
            JSONObject response = (JSONObject) result;
            pageToDo = JSONUtil.getInt(response, "page");
            pageCountToDo = JSONUtil.getInt(response, "pageCount");
            JSONArray jsonArrayToDo = JSONUtil.getJSONArray(response, "lsEvaluation");
            return getObject(jsonArrayToDo);
        }else if(typeOfRequest[0]==EVALUATIONS_DONE){
            JSONObject response = (JSONObject) result;
            pageDone = JSONUtil.getInt(response, "page");
            pageCountDone = JSONUtil.getInt(response, "pageCount");
            JSONArray jsonArrayDone = JSONUtil.getJSONArray(response, "lsEvaluation");
            return getObject(jsonArrayDone);
        }
        return null;
    }

    private Object getObject(JSONArray jsonArray) throws JSONException {
        List<ProfessionalPojo> lst = new ArrayList<>(0);
        // A null or empty array yields an empty list, which onSucess still counts as a finished
        // reply.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                ProfessionalPojo pojo = new ProfessionalPojo();
                pojo.setSeqSolicitacao(JSONUtil.getInt(jsonObject, "seqSolicitacao"));
                pojo.setCodUserProfissional(JSONUtil.getInt(jsonObject, "codUserProfissional"));
                pojo.setName(JSONUtil.getStringJSon(jsonObject, "desNome"));
                pojo.setUrlPhoto(JSONUtil.getStringJSon(jsonObject, "desFoto"));
                pojo.setRating(JSONUtil.getBigDecimalJSon(jsonObject, "numNota"));
                pojo.setCommentary(JSONUtil.getStringJSon(jsonObject, "txtObs"));
                pojo.setDtaAgendamento(JSONUtil.getDateJSon(jsonObject, "dtaAgendamento"));
                // Each item defaults to rated; a missing "numNota" switches it to the to-rate
                // header. The header text therefore depends on the rating, not on which endpoint
                // returned the item.
                pojo.setRatedByClient(true);
                pojo.setHeaderRatingList(getString(R.string.professionals_rated_by_you));
                if(pojo.getRating()==null){
                    pojo.setRatedByClient(false);
                    pojo.setHeaderRatingList(getString(R.string.to_rate));
                }
                ProfessionPojo profession = new ProfessionPojo();
                profession.setDesProfession(JSONUtil.getStringJSon(jsonObject, "desSubcategoria"));
                pojo.setProfession(profession);
                lst.add(pojo);
            }
        }
        return lst;
    }

    @Override
    public void onSucess(Object object, Integer... typeOfRequest) {
        if(typeOfRequest[0]== EVALUATIONS_TO_DO){
            if(ApplicationUtil.isEmpty(lstToDo)){
                // With an empty section, the returned list itself becomes the section. Later pages
                // are appended and the whole section is re-sorted.
                lstToDo = (List<ProfessionalPojo>) object;
                sortListAsc(lstToDo);
            }else{
                lstToDo.addAll((List<ProfessionalPojo>) object);
                sortListAsc(lstToDo);
            }
            control++;
        }else if(typeOfRequest[0]== EVALUATIONS_DONE){
            if(ApplicationUtil.isEmpty(lstDone)){
                lstDone = (List<ProfessionalPojo>) object;
                sortListDesc(lstDone);
            }else{
                lstDone.addAll((List<ProfessionalPojo>) object);
                sortListDesc(lstDone);
            }
            control++;
        }
        // After callRatings both replies must arrive. For example, the to-do reply brings control
        // to 1 and the done reply brings it to 2, in either order. After a "more" call, control
        // starts at 1, so the single reply is enough.
        if(control==2) {
            lstRatingProfessionals = new ArrayList<>(0);
            if(!ApplicationUtil.isEmpty(lstToDo)) {
                lstRatingProfessionals.addAll(lstToDo);
                // Example: page 1 with pageCount 3 adds the "more" row, while page 3 of 3 does
                // not. Both Integers come from the latest reply, so a missing "page" or
                // "pageCount" value would reach compareTo.
                if (pageToDo.compareTo(pageCountToDo) < 0) {
                    lstRatingProfessionals.add(new ProfessionalPojo(moreToDo, false));
                }
            }
            if(!ApplicationUtil.isEmpty(lstDone)) {
                lstRatingProfessionals.addAll(lstDone);
                if (pageDone.compareTo(pageCountDone) < 0) {
                    lstRatingProfessionals.add(new ProfessionalPojo(moreDone, true));
                }
            }
            control = 0;
            // Both sections are empty, so the empty indicator is shown; the list still receives an
            // empty adapter.
            if(lstRatingProfessionals.isEmpty()){
                emptyRatingList.setVisibility(View.VISIBLE);
            }
            loadListRatingsProfessionals();
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onError(RestResultPojo restResultPojo, Integer... typeOfRequest) {
        // A failed reply never increments control, so the list stays as it was until the next
        // callRatings resets the round.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if (restResultPojo != null) {
            if (restResultPojo.getMessage() != null) {
                // The server message's text is preferred, then the status text, then a generic
                // string when no result object came back.
                Toast.makeText(getActivity(), restResultPojo.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), restResultPojo.getMsgStatus(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void isOffline() {
        // GeneralRestful reports no connection through this callback, and the fragment hands over
        // to OfflineActivity.
        startActivity(new Intent(getContext(), OfflineActivity.class));
    }

    private void sortListAsc(List<ProfessionalPojo> lst){
        Collections.sort(lst, new Comparator<ProfessionalPojo>() {
            @Override
            public int compare(ProfessionalPojo f1, ProfessionalPojo f2)
            {
                // Items with no scheduled date, or null items, compare as equal to each other.
                if((f1==null||f1.getDtaAgendamento()==null)&&(f2==null||f2.getDtaAgendamento()==null)){
                    return 0;
                }
                // Ascending by scheduled date, so the oldest to-do item comes first. Undated items
                // sort after all dated ones.
                if(f1!=null&&f1.getDtaAgendamento()!=null){
                    if(f2!=null&&f2.getDtaAgendamento()!=null){
                        return f1.getDtaAgendamento().compareTo(f2.getDtaAgendamento());
                    }else{
                        return -1;
                    }
                }
                return 1;
            }
        });
    }

    private void sortListDesc(List<ProfessionalPojo> lst){
        Collections.sort(lst, new Comparator<ProfessionalPojo>() {
            @Override
            public int compare(ProfessionalPojo f1, ProfessionalPojo f2)
            {
                if((f1==null||f1.getDtaAgendamento()==null)&&(f2==null||f2.getDtaAgendamento()==null)){
                    return 0;
                }
                // Descending by scheduled date, so the newest rated item comes first. Unlike
                // sortListAsc, the signs here put undated items before all dated ones.
                if(f1!=null&&f1.getDtaAgendamento()!=null){
                    if(f2!=null&&f2.getDtaAgendamento()!=null){
                        return f2.getDtaAgendamento().compareTo(f1.getDtaAgendamento());
                    }else{
                        return 1;
                    }
                }
                return -1;
            }
        });
    }
}
