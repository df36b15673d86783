/*
 * Shows the logged-in user's service requests in one sticky-header list, split into scheduled and
 * finished sections, and loads them from two paged REST queries. callSolicitations resets all
 * state and fires both queries. GeneralRestful then calls json2Object to parse each page and
 * onSucess to merge it, and the control counter decides when the merged list is rebuilt: after
 * both answers on a reload, or after one answer when paging. Marker rows at the end of a section
 * fetch its next page when clicked. Ordinary unfinished rows open the request detail screen, and
 * an OK result from that screen reloads everything.
 */
package br.com.sybefen.bizzapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.activities.ScheduledServiceActivity;
import br.com.sybefen.bizzapp.adapters.RequestsHeaderAdapter;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.RequestPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.ScheduleMessagePojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.types.SolicitationStatusTypes;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.ChatNotificationsUtil;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.JSONUtil;

import com.android.volley.Request;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RequestsFragment extends Fragment implements CallbackRestful {

    /**
     * Request codes handed to GeneralRestful and passed back to json2Object and onSucess, so the
     * two queries can be told apart.
     */
    private static final Integer FIND_ACTIVE = 0;
    private static final Integer FIND_INACTIVE = 1;

    private static final String TAG = RequestsFragment.class.getName();
    private StickyListHeadersListView listRequests;
    private CustomProgressDialog progressDialog;
    protected GeneralRestful generalRestful;
    private LinearLayout emptyRequestList;
    private TextView moreActives, moreInactives;
    /**
     * Counts the query responses received in the current round, and the merged list is rebuilt
     * when it reaches 2. A full reload starts it at 0 so both queries must answer. Paging sets it
     * to 1 so a single answer completes the round.
     */
    private int control = 0;

    private List<RequestPojo> lsRequests;
    private List<RequestPojo> lsActive;
    private List<RequestPojo> lsInactive;
    /**
     * Current page and page count per section. A page field is incremented before a "more" request
     * and then overwritten with the page the server reports in json2Object. The count fields are
     * only set once a response has arrived.
     */
    private Integer pageActives;
    private Integer pageCountActives;
    private Integer pageInactives;
    private Integer pageCountInactives;

    private ChatNotificationsUtil chatNotificationsUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests, container, false);
        View footer = inflater.inflate(R.layout.btn_more, container, false);

        progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.loading), true);


        findViewsByIds(view, footer);

        // The REST and notification helpers are only created when a context exists, and later
        // calls use them without checking.
        if (getContext() != null) {
            generalRestful = new GeneralRestful(getContext(), this);
            chatNotificationsUtil = new ChatNotificationsUtil(getActivity());
        }

        addListeners();

        return view;
    }

    private void findViewsByIds(View view, View footer) {
        listRequests = view.findViewById(R.id.listRequests);
        emptyRequestList = view.findViewById(R.id.emptyRequestList);

        // Both fields are assigned the same view from the footer layout, and that view is passed
        // into the marker rows appended in onSucess.
        moreActives = footer.findViewById(R.id.more);
        moreInactives = footer.findViewById(R.id.more);

    }

    private void addListeners() {

        listRequests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                RequestPojo pojo = (RequestPojo) adapterView.getAdapter().getItem(position);

                // Rows are told apart by text view and finished flag. A regular unfinished request
                // opens its detail screen with request code 1, which onActivityResult checks. A
                // marker built with false loads the next active page, and one built with true
                // loads the next inactive page. A finished request does nothing.
                if (pojo.getTextView() == null && !pojo.isFinished()) {
                    Intent intent = new Intent(getActivity(), ScheduledServiceActivity.class);
                    intent.putExtra("seqSolicitacao", pojo.getSeqSolicitacao());
                    startActivityForResult(intent, 1);
                } else if (pojo.getTextView() != null && !pojo.isFinished()) {
                    moreActives();
                } else if (pojo.getTextView() != null && pojo.isFinished()) {
                    moreInactives();
                }
            }
        });


    }

    /**
     * Fetches only the next active page. Setting control to 1 lets this single response complete
     * the round in onSucess, where the new rows are appended to lsActive.
     */
    private void moreActives() {
        pageActives++;
        control = 1;
        progressDialog.show();
        findActives();
    }

    private void moreInactives() {
        pageInactives++;
        control = 1;
        progressDialog.show();
        findInactives();
    }


    /**
     * Reloads both sections from page 1 each time the fragment becomes visible, and hides the
     * empty-state view until onSucess decides again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            emptyRequestList.setVisibility(View.GONE);
            callSolicitations();
        }
    }


    private void callSolicitations() {
        // Fresh empty lists matter because onSucess replaces an empty list with the response
        // instead of appending to it, so rows from an earlier load do not carry over.
        lsRequests = new ArrayList<>(0);
        lsActive = new ArrayList<>(0);
        lsInactive = new ArrayList<>(0);

        pageActives = 1;
        pageInactives = 1;
        // A round left unfinished by a failed or offline query starts over.
        control = 0;

        // Both queries run together, and the dialog is dismissed only when control reaches 2 or an
        // error arrives.
        progressDialog.show();
        findActives();
        findInactives();
    }

    private void findActives() {
        Map<String, Object> params = new HashMap<>();
        // codUser comes from the logged-in user held by the application singleton, so this needs a
        // logged-in user.
        params.put("codUser", BizzappApplication.getInstance().getUsuarioLogado().getCodUsuario());
        params.put("page", pageActives);

        generalRestful.executeWithParams(Request.Method.GET, "solicitation/v2/find-solicitations-active", params, FIND_ACTIVE);
    }

    private void findInactives() {
        Map<String, Object> params = new HashMap<>();
        params.put("codUser", BizzappApplication.getInstance().getUsuarioLogado().getCodUsuario());
        params.put("page", pageInactives);

        generalRestful.executeWithParams(Request.Method.GET, "solicitation/v2/find-solicitations-inactive", params, FIND_INACTIVE);
    }


    /**
     * Rebuilds the adapter from lsRequests while keeping the list's scroll state, then lets the
     * notification helper process each row against the new adapter.
     */
    public void loadListRequestsServices() {

        Parcelable state = listRequests.onSaveInstanceState();
        listRequests.setAdapter(new RequestsHeaderAdapter(getActivity(), lsRequests));
        listRequests.onRestoreInstanceState(state);

        for (RequestPojo pojo : lsRequests) {
            chatNotificationsUtil.processNotificationsWithList(pojo, (RequestsHeaderAdapter) listRequests.getAdapter());
        }

    }

    @Override
    public JSONObject getParameters(Integer... requestCode) throws JSONException {
        return null;
    }

    /**
     * Runs before onSucess for each response. It stores the server's page and pageCount for that
     * section and turns lsSolicitation into RequestPojo rows. Any other request code yields null.
     */
    @Override
    public Object json2Object(Object jsonResult, Integer... requestCode) throws JSONException {

        if (requestCode[0] == FIND_ACTIVE) {
            JSONObject jsonObject = (JSONObject) jsonResult;
            pageActives = JSONUtil.getInt(jsonObject, "page");
            pageCountActives = JSONUtil.getInt(jsonObject, "pageCount");
            return getObject(JSONUtil.getJSONArray(jsonObject, "lsSolicitation"));
        } else if (requestCode[0] == FIND_INACTIVE) {
            JSONObject jsonObject = (JSONObject) jsonResult;
            pageInactives = JSONUtil.getInt(jsonObject, "page");
            pageCountInactives = JSONUtil.getInt(jsonObject, "pageCount");
            return getObject(JSONUtil.getJSONArray(jsonObject, "lsSolicitation"));
        } else
            return null;
    }

    /**
     * Builds one RequestPojo per array element, and a null or empty array gives an empty list
     * rather than null.
     */
    private Object getObject(JSONArray jsonArray) throws JSONException {
        List<RequestPojo> lsRequests = new ArrayList<>(0);

        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonRequest = jsonArray.getJSONObject(i);

                RequestPojo request = new RequestPojo();

                request.setSeqSolicitacao(JSONUtil.getInt(jsonRequest, "seqSolicitacao"));
                request.setProfessionalName(JSONUtil.getStringJSon(jsonRequest, "nomeProfissional"));
                request.setUrlPhoto(JSONUtil.getStringJSon(jsonRequest, "imagemProfissional"));
                request.setDescServicoSolicitado(JSONUtil.getStringJSon(jsonRequest, "descServicoSolicitado"));
                request.setRating(ApplicationUtil.nvl(JSONUtil.getBigDecimalJSon(jsonRequest, "notaProfissional"), BigDecimal.ZERO));
                request.setStatus(JSONUtil.getInt(jsonRequest, "indStatus"));
                request.setChvUsuario(JSONUtil.getStringJSon(jsonRequest, "chvUsuario"));
                // Each request starts in the scheduled section and moves to the finished section
                // when its status is one of the five listed below. The finished flag set here also
                // decides what a click on the row does.
                request.setFinished(false);
                request.setHeaderItemList(getString(R.string.scheduled_services));
                if (SolicitationStatusTypes.NOT_ACCEPTED.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.DONE.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.DIDNT_SHOW_UP.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.CANCELED.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.AUTO_CANCELED.getId().equals(request.getStatus())) {
                    request.setFinished(true);
                    request.setHeaderItemList(getString(R.string.finished_services));
                }

                try {
                    // If the schedule date fails to parse, the solicitation date is skipped too.
                    // The error is logged and the row is still added.
                    request.setDateSchedule(ConverterUtil.toDate(JSONUtil.getStringJSon(jsonRequest, "dtaAgendamento"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                    request.setDateSolicitation(ConverterUtil.toDate(JSONUtil.getStringJSon(jsonRequest, "dtaSolicitacao"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // Requests without mensagensLista keep the message list RequestPojo starts with. A
                // message whose date fails to parse is kept without a date.
                JSONArray jsonMsgServ = JSONUtil.getJSONArray(jsonRequest, "mensagensLista");
                if (jsonMsgServ != null) {
                    List<ScheduleMessagePojo> messagePojos = new ArrayList<>(0);
                    //list of the request's messages
                    for (int j = 0; j < jsonMsgServ.length(); j++) {
                        JSONObject jsonMsgObj = jsonMsgServ.getJSONObject(j);

                        ScheduleMessagePojo scheduleMessagePojo = new ScheduleMessagePojo();

                        scheduleMessagePojo.setSeqMensagem(JSONUtil.getInt(jsonMsgObj, "seqMensagem"));
                        scheduleMessagePojo.setTxtMensagem(JSONUtil.getStringJSon(jsonMsgObj, "txtMensagem"));
                        scheduleMessagePojo.setIndLeitura(JSONUtil.getInt(jsonMsgObj, "indLeitura"));
                        try {
                            scheduleMessagePojo.setDtaMensagem(ConverterUtil.toDate(JSONUtil.getStringJSon(jsonMsgObj, "dtaMensagem"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                        } catch (ParseException e) {
                            //ignore
                        }


                        messagePojos.add(scheduleMessagePojo);
                    }

                    request.setMensagensLista(messagePojos);
                }


                lsRequests.add(request);

            }
        }

        return lsRequests;
    }

    @Override
    public void onSucess(Object resultRest, Integer... requestCode) {

        if (requestCode[0] == FIND_ACTIVE) {

            // The first response for a section replaces its empty list, and later pages are
            // appended to it.
            if (ApplicationUtil.isEmpty(lsActive))
                lsActive = (List<RequestPojo>) resultRest;
            else
                lsActive.addAll((List<RequestPojo>) resultRest);

            control++;

        } else if (requestCode[0] == FIND_INACTIVE) {

            if (ApplicationUtil.isEmpty(lsInactive))
                lsInactive = (List<RequestPojo>) resultRest;
            else
                lsInactive.addAll((List<RequestPojo>) resultRest);

            control++;
        }

        // both active and inactive results have arrived
        if (control == 2) {
            lsRequests = new ArrayList<>(0);
            if (!lsActive.isEmpty()) {
                lsRequests.addAll(lsActive);

                if (pageActives.compareTo(pageCountActives) < 0)
                    lsRequests.add(new RequestPojo(moreActives, false));
            }
            if (!lsInactive.isEmpty()) {
                lsRequests.addAll(lsInactive);
                if (pageInactives.compareTo(pageCountInactives) < 0)
                    lsRequests.add(new RequestPojo(moreInactives, true));
            }

            // Resets the counter so the next round counts from zero.
            control = 0;

            if (lsRequests.isEmpty())
                emptyRequestList.setVisibility(View.VISIBLE);

            progressDialog.dismiss();
        }

        // Runs on every response, not only when a round completes, so after the first of two
        // answers it shows whatever lsRequests held before, which is empty on a fresh reload.
        loadListRequestsServices();
    }

    @Override
    public void onError(RestResultPojo restResultPojo, Integer... requestCode) {
        // Shows the server's message, else its status text, else a generic error when no result
        // came back. control is left as it is, and the next callSolicitations resets it.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        if (restResultPojo != null) {
            if (restResultPojo.getMessage() != null)
                Toast.makeText(getActivity(), restResultPojo.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), restResultPojo.getMsgStatus(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void isOffline() {
        // Called when there is no connection, and opens the offline screen in place of the query.
        startActivity(new Intent(getContext(), OfflineActivity.class));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a detail screen that finishes with RESULT_OK and returns extras triggers a full
        // reload.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                if (requestCode == 1) {
                    callSolicitations();
                }
            }
        }

    }
}
