/*
 * Holds four tab fragments in one container, adds them all hidden in a single transaction and
 * swaps them with showTab, then loads the discover list of professionals from the backend.
 * findProfessionals and nextPage share page and appending to choose between restarting at page 1
 * and adding the next page. getParameters builds the request, json2Object parses the reply by
 * request code, and onSucess merges, sorts and shows the list. After the first successful list it
 * asks once for services still to rate and opens ProfessionalRatingDialog for the first one. With
 * the shouldLogin extra only LoginFragment is shown, so discoverFragment stays null and currentTab
 * stays -1, and later methods check for both.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.dialogs.OptionsDialogIntf;
import br.com.sybefen.bizzapp.dialogs.ProfessionalRatingDialog;
import br.com.sybefen.bizzapp.fragments.AccountFragment;
import br.com.sybefen.bizzapp.fragments.DiscoverFragment;
import br.com.sybefen.bizzapp.fragments.LoginFragment;
import br.com.sybefen.bizzapp.fragments.RatingFragment;
import br.com.sybefen.bizzapp.fragments.RequestsFragment;
import br.com.sybefen.bizzapp.pojos.ProfessionPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.JSONUtil;
import br.com.sybefen.bizzapp.utils.RootsUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen after a category is chosen: the requests, discover, ratings and account tabs,
 * shown and hidden so that each tab loads when it shows. Started with a "shouldLogin" extra it
 * shows the login form instead.
 */
public class LoggedActivity extends FragmentActivity implements CallbackRestful, OptionsDialogIntf {

    /**
     * Request codes passed to generalRestful and read back as requestCodes[0] in every callback to
     * tell list replies from rating replies.
     */
    private static final int FIND_PROFESSIONALS = 0;
    private static final int FIND_TO_RATE = 1;

    /**
     * Indexed by BizzappApplication's tab constants. The loop in onCreate walks all four slots, so
     * those constants must be distinct values from 0 to 3.
     */
    private final Fragment[] tabs = new Fragment[4];
    private final TextView[] tabViews = new TextView[4];
    /**
     * -1 means no tab has been shown yet. It stays -1 in login mode, which onActivityResult relies
     * on.
     */
    private int currentTab = -1;

    private DiscoverFragment discoverFragment;
    private GeneralRestful generalRestful;
    private SharedPreferencesUtil preference;

    /**
     * Holds every page received so far and is replaced when a page-1 reply arrives.
     */
    private List<ProfessionalPojo> lsProfessional = new ArrayList<>();
    private int page = 1;
    /**
     * Taken from the last list reply and decides whether the "more" controls stay visible.
     */
    private Integer pageCount;
    /**
     * Set by nextPage and used up by the next findProfessionals.
     */
    private boolean appending;
    /**
     * Set before the rating request is made, so the question is asked only once.
     */
    private boolean askedToRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged);
        preference = SharedPreferencesUtil.getInstance(this);
        generalRestful = new GeneralRestful(this, this);

        // In login mode the method returns before any tab is built, which leaves tabs, tabViews
        // and discoverFragment empty.
        if (getIntent().hasExtra("shouldLogin")) {
            findViewById(R.id.tabBar).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new LoginFragment()).commitNow();
            return;
        }

        discoverFragment = new DiscoverFragment();
        tabs[BizzappApplication.SOLICITATION] = new RequestsFragment();
        tabs[BizzappApplication.DISCOVER] = discoverFragment;
        tabs[BizzappApplication.EVALUATION] = new RatingFragment();
        tabs[BizzappApplication.ACCOUNT] = new AccountFragment();
        tabViews[BizzappApplication.SOLICITATION] = findViewById(R.id.tabRequests);
        tabViews[BizzappApplication.DISCOVER] = findViewById(R.id.tabDiscover);
        tabViews[BizzappApplication.EVALUATION] = findViewById(R.id.tabRatings);
        tabViews[BizzappApplication.ACCOUNT] = findViewById(R.id.tabAccount);

        // The fragments are added and hidden together, so a hidden tab keeps its state when
        // another tab is shown.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            transaction.add(R.id.fragmentContainer, tabs[i]).hide(tabs[i]);
            // The listener needs a final copy of the loop index.
            final int tab = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        // The fragments must be added before showTab opens its own transaction on them.
        transaction.commitNow();
        showTab(BizzappApplication.DISCOVER);
    }

    /**
     * The tabs' views exist once onStart has moved the fragments on, so the list is asked for here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In login mode there is no discover list to load.
        if (discoverFragment == null) {
            return;
        }
        discoverFragment.getSwipeRefresh().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                findProfessionals();
            }
        });
        // The spinner is turned on before the first request. onSucess, onError and isOffline turn
        // it off.
        discoverFragment.getSwipeRefresh().setRefreshing(true);
        findProfessionals();
    }

    /**
     * Offers the first finished service still to rate, once, after the main screen's first list.
     */
    private void askToRate() {
        // The flag is set before the checks, so an anonymous user or one without codUsuario is
        // never asked again either.
        askedToRate = true;
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        if (user.getCodUsuario() != null && !BizzappApplication.getInstance().isAnonimousUser()) {
            Map<String, Object> params = new HashMap<>();
            params.put("codUser", user.getCodUsuario());
            params.put("page", 1);
            generalRestful.executeWithParams(Request.Method.GET, "evaluation/v2/find-evaluations-to-do", params, FIND_TO_RATE);
        }
    }

    /**
     * The rating dialog's answer: the ratings tab asks the server again each time it shows, so
     * nothing is kept here.
     */
    @Override
    public void execute(Integer flow) {
    }

    private void showTab(int tab) {
        // Tapping the tab already shown does nothing.
        if (tab == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first call has no previous tab to hide or grey out.
        if (currentTab >= 0) {
            transaction.hide(tabs[currentTab]);
            tabViews[currentTab].setTextColor(ContextCompat.getColor(this, R.color.colorGray));
        }
        transaction.show(tabs[tab]).commitNow();
        tabViews[tab].setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        currentTab = tab;
    }

    /**
     * The next findProfessionals asks for the next page and appends it.
     */
    public void nextPage() {
        // For example, on page 1 this makes page 2 with appending true, so the next
        // findProfessionals sends page 2 and onSucess adds its items to the list.
        page++;
        appending = true;
    }

    /**
     * Asks for the professionals of the stored subcategory near the stored place; without a
     * nextPage before it, the search starts again at page 1.
     */
    public void findProfessionals() {
        // A pull-to-refresh without nextPage arrives with appending false and restarts at page 1.
        // The flag is cleared so only one call appends.
        if (!appending) {
            page = 1;
        }
        appending = false;
        generalRestful.execute(Request.Method.POST, RootsUtil.PROFFESIONALS_FIND, FIND_PROFESSIONALS);
    }

    /**
     * A booking closed with "my requests" shows the requests tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The requests tab is shown only when the tabs exist and the result carries "concluded"
        // equal to 1.
        if (currentTab >= 0 && resultCode == RESULT_OK && data != null && data.getIntExtra("concluded", 0) == 1) {
            showTab(BizzappApplication.SOLICITATION);
        } else if (currentTab < 0 && FacebookSdk.isFacebookRequestCode(requestCode)) {
            // The login button inside the login form reports to this activity.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public JSONObject getParameters(Integer... requestCodes) throws JSONException {
        JSONObject json = new JSONObject();
        // The category and subcategory default to 0 when nothing is stored.
        json.put("codCategoria", preference.getValue("codCategoria", 0));
        json.put("codSubcategoria", preference.getValue("codSubcategoria", 0));
        String latitude = preference.getValue("latitude", null);
        String longitude = preference.getValue("longitude", null);
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        // The stored coordinates win only when both are non-blank, so a latitude of "  " falls
        // back to the user's coordinates. If neither is complete, no location is sent.
        if (StringUtils.trimToNull(latitude) != null && StringUtils.trimToNull(longitude) != null) {
            json.put("numLatitude", Double.parseDouble(latitude));
            json.put("numLongitude", Double.parseDouble(longitude));
        } else if (user.getNumLatitude() != null && user.getNumLongitude() != null) {
            json.put("numLatitude", user.getNumLatitude());
            json.put("numLongitude", user.getNumLongitude());
        }
        json.put("page", page);
        return json;
    }

    @Override
    public Object json2Object(Object json, Integer... requestCodes) throws JSONException {
        JSONObject data = (JSONObject) json;
        // A rating reply yields only its first evaluation, or null when the list is absent or
        // empty.
        if (requestCodes[0] == FIND_TO_RATE) {
            JSONArray toRate = JSONUtil.getJSONArray(data, "lsEvaluation");
            if (toRate == null || toRate.length() == 0) {
                return null;
            }
            JSONObject item = toRate.getJSONObject(0);
            ProfessionalPojo professional = new ProfessionalPojo();
            professional.setSeqSolicitacao(JSONUtil.getInt(item, "seqSolicitacao"));
            professional.setCodUserProfissional(JSONUtil.getInt(item, "codUserProfissional"));
            professional.setName(JSONUtil.getStringJSon(item, "desNome"));
            professional.setUrlPhoto(JSONUtil.getStringJSon(item, "desFoto"));
            ProfessionPojo profession = new ProfessionPojo();
            profession.setDesProfession(JSONUtil.getStringJSon(item, "desSubcategoria"));
            professional.setProfession(profession);
            return professional;
        }
        // A missing lsProfessional array yields an empty list rather than an error.
        pageCount = JSONUtil.getInt(data, "pageCount");
        List<ProfessionalPojo> professionals = new ArrayList<>();
        JSONArray array = JSONUtil.getJSONArray(data, "lsProfessional");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            ProfessionalPojo professional = new ProfessionalPojo();
            professional.setCodProfissional(JSONUtil.getInt(item, "codProfissional"));
            professional.setCodUsuario(JSONUtil.getInt(item, "codUsuario"));
            professional.setName(JSONUtil.getStringJSon(item, "desNome"));
            professional.setUrlPhoto(JSONUtil.getStringJSon(item, "fotoUsuario"));
            professional.setRating(JSONUtil.getBigDecimalJSon(item, "numNota"));
            professional.setDistance(JSONUtil.getBigDecimalJSon(item, "distance"));
            professional.setIndDisponibilityNow(JSONUtil.getInt(item, "indDisponibilityNow"));
            ProfessionPojo profession = new ProfessionPojo();
            profession.setIdProfession(JSONUtil.getInt(item, "codSubcategoria"));
            // A missing subcategory name becomes an empty string.
            profession.setDesProfession(StringUtils.defaultString(JSONUtil.getStringJSon(item, "desSubcategoria")));
            profession.setCodCategoria(JSONUtil.getInt(item, "codCategoria"));
            professional.setProfession(profession);
            professionals.add(professional);
        }
        return professionals;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSucess(Object result, Integer... requestCodes) {
        if (requestCodes[0] == FIND_TO_RATE) {
            if (result != null) {
                new ProfessionalRatingDialog(this, this, (ProfessionalPojo) result).openDialog();
            }
            return;
        }
        // A page-1 reply replaces the list, and later pages are added to it. The whole list is
        // then re-sorted by ProfessionalPojo's natural order, so newly added items can appear
        // between earlier ones.
        if (page == 1) {
            lsProfessional = new ArrayList<>();
        }
        lsProfessional.addAll((List<ProfessionalPojo>) result);
        Collections.sort(lsProfessional);
        discoverFragment.loadListProfessionals(lsProfessional);
        // For example, page 2 of 3 keeps the "more" controls visible, while page 3 of 3, or a
        // missing pageCount, hides them.
        int moreVisibility = pageCount != null && page < pageCount ? View.VISIBLE : View.GONE;
        discoverFragment.getMore().setVisibility(moreVisibility);
        discoverFragment.getDivider().setVisibility(moreVisibility);
        discoverFragment.getSwipeRefresh().setRefreshing(false);
        // The rating question is asked only after the first successful list.
        if (!askedToRate) {
            askToRate();
        }
    }

    @Override
    public void onError(RestResultPojo result, Integer... requestCodes) {
        // A failed rating query is ignored and shows nothing.
        if (requestCodes[0] == FIND_TO_RATE) {
            return;
        }
        discoverFragment.getSwipeRefresh().setRefreshing(false);
        // The server's message is shown when the reply has one; otherwise a generic error is
        // shown.
        if (result != null && result.getMessage() != null) {
            Toast.makeText(this, result.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void isOffline() {
        // Stops the spinner and opens OfflineActivity.
        discoverFragment.getSwipeRefresh().setRefreshing(false);
        startActivity(new Intent(this, OfflineActivity.class));
    }
}
