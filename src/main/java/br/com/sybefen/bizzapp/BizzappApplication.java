/*
 * Holds process-wide app state: the Application subclass sets up crash reporting, the DAO,
 * Firebase auth and the Google sign-in client once in onCreate and publishes itself through a
 * static instance for the rest of the app. Activities read the logged-in user, auth objects and
 * locale-based phone prefix and currency from it, and share mutable static flags and notification
 * counters through its static fields. getInstance only works after onCreate has run, and the
 * country maps are filled there too. Anonymous-user detection combines the static optional-login
 * flag and anonymous id with the user held in the instance.
 */
package br.com.sybefen.bizzapp;

import android.support.multidex.MultiDexApplication;

import br.com.sybefen.bizzapp.dao.GenericDAO;
import br.com.sybefen.bizzapp.pojos.UserPojo;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BizzappApplication extends MultiDexApplication {

    public static final String TIP_APP = "CLI";
    public static final String BIZZNO = "bizzapp";
    public static final String MESSAGES_BIZZNO = "messages_" + BIZZNO + "/";
    public static final String BIZZNO_PRO = "bizzapp-pro";
    public static final String MESSAGES_BIZZNO_PRO = "messages_" + BIZZNO_PRO + "/";
    /**
     * Static mutable flags live for the process lifetime and are shared by every screen without
     * synchronization; they reset to these defaults only when the process restarts.
     */
    public static boolean notifChat = true;
    public static boolean isShowingChat;
    /**
     * Index constants numbered 0 to 3, used alongside the per-section notification counters below.
     */
    public static final int SOLICITATION = 0;
    public static final int DISCOVER = 1;
    public static final int EVALUATION = 2;
    public static final int ACCOUNT = 3;

    private static BizzappApplication instance;

    private UserPojo usuarioLogado;

    private GenericDAO genericDAO;

    private FirebaseAuth auth;

    /**
     * Boxed counters start at 0 rather than null, so callers can unbox them without a null check.
     */
    public static Integer countNotificationsTotal = 0;
    public static Integer countNotificationsDescobrir = 0;
    public static Integer countNotificationsSolicitacoes = 0;
    public static Integer countNotificationsAvaliacoes = 0;
    public static Integer countNotificationsConta= 0;

    public static boolean isShowingTermsAndConditions = false;

    public static boolean isUserDeleted = false;

    private GoogleSignInClient googleSignInClient;

    private static boolean initialLoginOptional;
    private static String anonimousUserId;

    /**
     * Filled in onCreate with "BR" and "AO" entries only; lookups for any other country return
     * null and the getters fall back to the "AO" entry.
     */
    private Map<String, String> mapCountryCodes = new HashMap<>();
    private Map<String, String> mapCountryCifrao = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is started before anything else so that failures in the setup below are
        // captured.
        Fabric.with(this, new Crashlytics());
        instance = this;
        genericDAO = GenericDAO.getInstance(this);
        auth = FirebaseAuth.getInstance();
        // The ID token is requested for the server client id from resources, so sign-in results
        // carry a token that the web client id can verify.
        String serverClientId = getString(R.string.default_web_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();
        this.googleSignInClient = GoogleSignIn.getClient(this, gso);
        mapCountryCodes.put("BR", "+55");
        mapCountryCodes.put("AO", "+244");
        mapCountryCifrao.put("BR", "R$");
        mapCountryCifrao.put("AO", "AOA");
    }

    public static BizzappApplication getInstance() {
        if (instance != null) {
            return instance;
        }
        // Thrown when nothing has run onCreate yet, which happens if this class is not registered
        // as the application in the manifest.
        throw new IllegalStateException("Configure a aplicação no AndroidManifest.xml");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public UserPojo getUsuarioLogado() {
        // Lazily creates an empty user, so callers never get null; an empty user still counts as
        // not logged in for isUserLogged because its key is blank.
        if (this.usuarioLogado == null) {
            this.usuarioLogado = new UserPojo();
        }
        return usuarioLogado;
    }

    public void setUsuarioLogado(UserPojo usuarioLogado) {
        this.usuarioLogado = usuarioLogado;
    }

    public FirebaseUser getCurrentFirebaseUser() {
        // Returns null instead of throwing when auth has been set to null through setAuth.
        return auth != null ? auth.getCurrentUser() : null;
    }

    public GenericDAO getGenericDAO() {
        return genericDAO;
    }

    public Locale getCurrentLocale() {
        return getResources().getConfiguration().locale;
    }

    public String getCountryCode() {
        // The locale's two-letter country picks the prefix, for example "BR" gives "+55", while
        // "US" has no entry and falls back to "+244".
        String countryCode = mapCountryCodes.get(getCurrentLocale().getCountry());
        return countryCode != null ? countryCode : mapCountryCodes.get("AO");
    }

    public String getCountryCifrao() {
        String countryCifrao = mapCountryCifrao.get(getCurrentLocale().getCountry());
        return countryCifrao != null ? countryCifrao : mapCountryCifrao.get("AO");
    }

    public FirebaseAuth getAuth() {
        return auth;
    }

    public void setAuth(FirebaseAuth auth) {
        this.auth = auth;
    }

    public GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    public void setGoogleSignInClient(GoogleSignInClient googleSignInClient) {
        this.googleSignInClient = googleSignInClient;
    }

    public static boolean isInitialLoginOptional() {
        return initialLoginOptional;
    }

    public static void setInitialLoginOptional(boolean initialLoginOptional) {
        BizzappApplication.initialLoginOptional = initialLoginOptional;
    }

    public static String getAnonimousUserId() {
        return anonimousUserId;
    }

    public static void setAnonimousUserId(String anonimousUserId) {
        BizzappApplication.anonimousUserId = anonimousUserId;
    }

    public  boolean isUserLogged(){
        // Reads the field directly rather than through getUsuarioLogado, so no empty user is
        // created; a key that is null, empty or only whitespace counts as not logged in.
        return this.usuarioLogado != null && StringUtils.trimToNull(this.usuarioLogado.getChvUsuario()) != null;
    }

    public boolean isAnonimousUser() {
        // All four checks must hold: optional login is on, an anonymous id is stored, a user is
        // logged in, and that user's key equals the anonymous id exactly, since compareTo returns
        // 0 only for equal strings.
        return BizzappApplication.isInitialLoginOptional() &&
                BizzappApplication.getAnonimousUserId() != null &&
                this.isUserLogged() &&
                BizzappApplication.getAnonimousUserId().compareTo(this.usuarioLogado.getChvUsuario()) == 0;
    }
}
