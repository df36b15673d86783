/*
 * Drives the sign-in screens end to end under Robolectric. Tests start activities, type into
 * fields, click buttons and follow the intents fired, then check the screen reached, the
 * application's logged user and what the backend stored. Helpers stand in for the outside world:
 * Google's and Facebook's sign-in activities are answered with crafted result intents, and the
 * terms screen is scrolled and agreed through its own instance. Results reach a caller through
 * returnResult, which replays the lifecycle Android runs around a returned result. A Geocoder
 * shadow answers every address with a fixed place in Luanda.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.sybefen.bizzapp.activities.CreateAccountActivity;
import br.com.sybefen.bizzapp.activities.EmailSentSuccessActivity;
import br.com.sybefen.bizzapp.activities.ForgotPasswordActivity;
import br.com.sybefen.bizzapp.activities.LoggedActivity;
import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.LoginOrSignUpActivity;
import br.com.sybefen.bizzapp.activities.LogoutActivity;
import br.com.sybefen.bizzapp.activities.MapAddressActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.activities.PhoneNumberActivity;
import br.com.sybefen.bizzapp.activities.SubmenuActivity;
import br.com.sybefen.bizzapp.activities.TermsAndConditionsActivity;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.helpers.UserHelper;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in: e-mail and password, staying logged, anonymous entry, sign-up, password reset,
 * social sign-in and log-out.
 */
public class LoginJobsTest extends RobolectricBase {

    @Before
    public void noFacebookSession() {
        // Facebook's SDK keeps the signed-in token in memory from one test to the next.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void logInWithEmailAndPasswordOpensTheCategoryMenu() throws Exception {
        // createAccount yields the uid under which the account exists, and later checks compare it
        // with the logged user's key.
        String uid = createAccount("ana.login@exemplo.ao", "segredo1", "Ana Login");
        startApp();
        LoginActivity login = next(LoginActivity.class);
        ((EditTextBz) login.findViewById(R.id.editEmail)).setText("ana.login@exemplo.ao");
        ((EditTextBz) login.findViewById(R.id.editPassword)).setText("segredo1");
        // The click alone must lead to the menu, with the application's logged user already set.
        login.findViewById(R.id.btnLogin).performClick();

        final MenuActivity menu = next(MenuActivity.class);
        assertEquals(uid, BizzappApplication.getInstance().getUsuarioLogado().getChvUsuario());
        // The category list fills after the menu opens, so the test polls until it has 4 rows
        // before reading its texts.
        await("the categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) menu.findViewById(R.id.listView)).getCount() == 4;
            }
        });
        assertTrue(visibleTexts(menu).contains("Beleza"));
    }

    @Test
    public void stayLoggedSkipsTheFormOnTheNextStart() throws Exception {
        String uid = createAccount("bento.fica@exemplo.ao", "segredo2", "Bento Fica");
        startApp();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.editEmail, "bento.fica@exemplo.ao");
        type(login, R.id.editPassword, "segredo2");
        // Ticking the box before logging in is what lets the next start skip the form.
        login.findViewById(R.id.chkStayLogged).performClick();
        login.findViewById(R.id.btnLogin).performClick();
        next(MenuActivity.class);
        // Kept so the next start can be shown to fetch a new token rather than reuse this one.
        String firstToken = user().getDsToken();

        // A later start is a new process: nothing of the user is left in memory.
        BizzappApplication.getInstance().setUsuarioLogado(null);
        startApp();
        // The login screen still opens, then goes on to the menu with nothing typed.
        LoginActivity again = next(LoginActivity.class);
        next(MenuActivity.class);
        assertEquals(uid, user().getChvUsuario());
        assertNotNull(user().getDsToken());
        assertNotEquals(firstToken, user().getDsToken());
        // The password is kept nowhere on the device.
        assertEquals("", text(again, R.id.editPassword));
        // Every value in the app's preferences file is searched for the password text.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(BizzappApplication.class.toString(), 0)
                .getAll().containsValue("segredo2"));
        // The splash opened the login screen once.
        assertNoOtherScreenNorMessage();
    }

    @Test
    public void anonymousEntryThenLogInOrSignUpWhenBooking() throws Exception {
        String uid = createAccount("celia.anonima@exemplo.ao", "segredo3", "Célia");
        // Set as a system property before start, so the first screens treat login as optional.
        System.setProperty("remoteconfig.initial_login_optional", "true");
        startApp();
        next(LoginActivity.class);
        // With login optional, the login screen moves on to the menu by itself, as an anonymous
        // user who still holds a token.
        MenuActivity menu = next(MenuActivity.class);
        assertTrue(BizzappApplication.getInstance().isAnonimousUser());
        assertNotNull(user().getDsToken());
        // the anonymous user, keyed as the server answered, sends no phone or push data
        assertFalse(UserHelper.setUserParam(menu).has("device"));

        // Booking as the anonymous user opens this screen (CalendarControl, at the hour step).
        Intent booking = new Intent(menu, LoginOrSignUpActivity.class).putExtra("anonymousUser", true);
        LoginOrSignUpActivity choice = launch(LoginOrSignUpActivity.class, booking);
        // Neither a forwarded screen nor an open progress dialog may remain once the choice screen
        // settles.
        assertNull("the screen stays", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse("its spinner closed", ShadowDialog.getLatestDialog().isShowing());
        choice.findViewById(R.id.btnCreateAccount).performClick();
        next(CreateAccountActivity.class);
        // Cancel closes the choice screen, returning the user to where booking started.
        choice.findViewById(R.id.txtCancel).performClick();
        assertTrue(choice.isFinishing());

        choice = launch(LoginOrSignUpActivity.class, booking);
        choice.findViewById(R.id.btnLogin).performClick();
        LoggedActivity logged = next(LoggedActivity.class);
        // Opened for a login from this screen, LoggedActivity hides its tab bar.
        assertEquals(View.GONE, logged.findViewById(R.id.tabBar).getVisibility());
        type(logged, R.id.editEmail, "celia.anonima@exemplo.ao");
        type(logged, R.id.editPassword, "segredo3");
        logged.findViewById(R.id.btnLogin).performClick();
        next(MenuActivity.class);
        assertEquals(uid, user().getChvUsuario());
        // Logging in replaces the anonymous state with the account's uid.
        assertFalse(BizzappApplication.getInstance().isAnonimousUser());
    }

    /**
     * The pt-rAO locale sets the +244 phone prefix, and LuandaGeocoder answers the address lookup.
     */
    @Test
    @Config(qualifiers = "pt-rAO", shadows = {LuandaGeocoder.class, WorkerThreadFilter.class})
    public void createAnAccountThroughPhoneAndAddressToTheMenu() throws Exception {
        startApp();
        next(LoginActivity.class).findViewById(R.id.txtCreateAccount).performClick();
        // The controller is kept so acceptTerms can replay the result lifecycle on this screen.
        ActivityController<CreateAccountActivity> create = openNext(CreateAccountActivity.class);
        fillSignUp(create.get(), "Dário Novo", "005566778LA042", "dario.novo@exemplo.ao", "segredo4");
        acceptTerms(create);
        assertTrue(((CheckBox) create.get().findViewById(R.id.checkTermsAndConditions)).isChecked());
        // By the time the phone step opens, the backend already holds the new account's e-mail.
        create.get().findViewById(R.id.btnNext).performClick();

        PhoneNumberActivity phone = next(PhoneNumberActivity.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("dario.novo@exemplo.ao", backend.getUser(uid).getString("desEmail"));
        assertEquals("+244", text(phone, R.id.editPhoneNumber));
        ((TextView) phone.findViewById(R.id.editPhoneNumber)).append("923456789");
        phone.findViewById(R.id.btnNext).performClick();

        MapAddressActivity map = next(MapAddressActivity.class);
        pickAddress(map, "Rua Amílcar Cabral 5");
        // The chosen place's coordinates come from the geocoder's thread while the user goes on.
        type(map, R.id.editReference, "Prédio azul");
        // The pause lets the worker thread finish, and idling then runs what it posted to the main
        // thread before Confirm is clicked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        map.findViewById(R.id.btnConfirm).performClick();
        next(MenuActivity.class);
        JSONObject saved = backend.getUser(uid);
        assertEquals("Dário Novo", saved.getString("desNome"));
        assertEquals("005566778LA042", saved.getString("desBi"));
        assertEquals("+244923456789", saved.getString("desTelefonePrin"));
        // ", Luanda" and the latitude come from LuandaGeocoder, not from what was typed.
        assertEquals("Rua Amílcar Cabral 5, Luanda", saved.getString("desStringEndereco"));
        assertEquals("Prédio azul", saved.getString("desReferencia"));
        assertEquals(-8.8147, saved.getDouble("numLatitude"), 1e-6);
    }

    @Test
    public void refusedSignUpUndoesTheFirebaseAccount() throws Exception {
        // A sign-up that stopped half-way left a backend user with this e-mail.
        post("auth/public/insert-user", new JSONObject().put("chvUsuario", "meio-feito")
                .put("desEmail", "eva.falha@exemplo.ao"), null);
        ActivityController<CreateAccountActivity> create = open(CreateAccountActivity.class, new Intent());
        fillSignUp(create.get(), "Eva Falha", "006677889LA043", "eva.falha@exemplo.ao", "segredo5");
        acceptTerms(create);
        create.get().findViewById(R.id.btnNext).performClick();

        // The refusal surfaces as the register_fail message.
        awaitMessage(create.get().getString(R.string.register_fail));
        await("clear-user", () -> backend.getUser("meio-feito") == null);
        // The Firebase account made for the attempt is signed out and removed: no current user and
        // no provider left for the e-mail.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(isFirebaseAccount("eva.falha@exemplo.ao"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // clear-user removed what stood in the way: the same form now goes through.
        create.get().findViewById(R.id.btnNext).performClick();
        next(PhoneNumberActivity.class);
    }

    @Test
    public void forgotPasswordSendsTheResetAndComesBackWithTheEmail() throws Exception {
        createAccount("flora.esquece@exemplo.ao", "segredo6", "Flora");
        startApp();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.editEmail, "flora.esquece@exemplo.ao");
        // The typed e-mail goes with the forgot link, and comes back to a new login screen after
        // Back on the success screen.
        login.findViewById(R.id.txtForgotAccess).performClick();
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        assertEquals("flora.esquece@exemplo.ao", text(forgot, R.id.editEmail));
        forgot.findViewById(R.id.btnSend).performClick();
        next(EmailSentSuccessActivity.class).onBackPressed();
        LoginActivity back = next(LoginActivity.class);
        assertEquals("flora.esquece@exemplo.ao", text(back, R.id.editEmail));
    }

    @Test
    public void googleSignInNewUserSignsUpAndExistingUserEntersWithAToken() throws Exception {
        startApp();
        ActivityController<LoginActivity> login = openNext(LoginActivity.class);
        login.get().findViewById(R.id.btnLoginGooglePlus).performClick();
        Intent signIn = nextIntent();
        // The Google button starts Google's sign-in activity, which the test answers itself.
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        // A first Google sign-in is a new user, so the terms screen follows before the phone step.
        shadowOf(login.get()).receiveResult(signIn, Activity.RESULT_OK, googleAccount("g-gil", "gil@gmail.example", "Gil Google"));
        acceptTerms(login);
        next(PhoneNumberActivity.class);
        assertNoOtherScreenNorMessage();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The backend name comes from the name claim in the crafted ID token.
        assertEquals("Gil Google", backend.getUser(uid).getString("desNome"));

        // Signing out and starting again with the same sub "g-gil" returns the same Firebase uid.
        FirebaseAuth.getInstance().signOut();
        startApp();
        login = openNext(LoginActivity.class);
        login.get().findViewById(R.id.btnLoginGooglePlus).performClick();
        shadowOf(login.get()).receiveResult(nextIntent(), Activity.RESULT_OK, googleAccount("g-gil", "gil@gmail.example", "Gil Google"));
        // A known Google user skips terms and phone and lands on the menu with a usable token.
        final MenuActivity menu = next(MenuActivity.class);
        assertEquals(uid, user().getChvUsuario());
        await("the categories", () -> ((ListView) menu.findViewById(R.id.listView)).getCount() == 4);
        ListView categories = menu.findViewById(R.id.listView);
        categories.performItemClick(null, 0, 0);
        final SubmenuActivity submenu = next(SubmenuActivity.class);
        // subcategory/find needs the token.
        await("the subcategories", () -> ((ListView) submenu.findViewById(R.id.sublistView)).getCount() == 3);
    }

    @Test
    public void facebookSignInNewUserSignsUpAndExistingUserEntersTheMenu() throws Exception {
        startApp();
        ActivityController<LoginActivity> login = openNext(LoginActivity.class);
        login.get().findViewById(R.id.btnLoginFacebook).performClick();
        Intent facebook = nextIntent();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // Facebook's activity covers the login screen, so the result goes through returnResult;
        // facebookLogin matches it to the request that was started.
        returnResult(login, facebook, Activity.RESULT_OK, facebookLogin(facebook, "fb-helio"));
        acceptTerms(login);
        next(PhoneNumberActivity.class);
        assertNoOtherScreenNorMessage();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotNull(backend.getUser(uid));

        // Logging out first makes the second sign-in start from no session in either Firebase or
        // Facebook.
        launch(LogoutActivity.class, new Intent());
        startApp();
        login = openNext(LoginActivity.class);
        login.get().findViewById(R.id.btnLoginFacebook).performClick();
        facebook = nextIntent();
        returnResult(login, facebook, Activity.RESULT_OK, facebookLogin(facebook, "fb-helio"));
        // A returning Facebook user goes straight to the menu holding a token.
        next(MenuActivity.class);
        assertEquals(uid, user().getChvUsuario());
        assertNotNull(user().getDsToken());
    }

    @Test
    public void facebookOnTheLogInOrSignUpScreenSignsUpOrEnters() throws Exception {
        System.setProperty("remoteconfig.initial_login_optional", "true");
        startApp();
        next(LoginActivity.class);
        MenuActivity menu = next(MenuActivity.class);
        Intent booking = new Intent(menu, LoginOrSignUpActivity.class).putExtra("anonymousUser", true);
        ActivityController<LoginOrSignUpActivity> choice = open(LoginOrSignUpActivity.class, booking);
        choice.get().findViewById(R.id.btnLoginFacebook).performClick();
        Intent facebook = nextIntent();
        // From the choice screen a new Facebook user also passes terms and then the phone step.
        returnResult(choice, facebook, Activity.RESULT_OK, facebookLogin(facebook, "fb-jorge"));
        acceptTerms(choice);
        next(PhoneNumberActivity.class);
        assertNoOtherScreenNorMessage();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotNull(backend.getUser(uid));

        launch(LogoutActivity.class, new Intent());
        choice = open(LoginOrSignUpActivity.class, booking);
        choice.get().findViewById(R.id.btnLoginFacebook).performClick();
        facebook = nextIntent();
        returnResult(choice, facebook, Activity.RESULT_OK, facebookLogin(facebook, "fb-jorge"));
        // A returning user's next screen is the menu, and the choice screen's spinner is already
        // closed.
        Intent entered = nextIntent();
        assertFalse("the spinner closed", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MenuActivity.class.getName(), entered.getComponent().getClassName());
        assertEquals(uid, user().getChvUsuario());
    }

    @Test
    public void logOutSignsOutOfEveryProvider() throws Exception {
        // Signed in with Facebook, as Facebook's screen and Firebase leave it.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fb-ines"));
        AccessToken.setCurrentAccessToken(accessToken("fb-ines"));
        // Launching the screen signs out of Firebase, clears Facebook's token and finishes at
        // once.
        LogoutActivity logout = launch(LogoutActivity.class, new Intent());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(logout.isFinishing());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void permissionsRefusedForGoodAreNotAskedForAgainAtOnce() {
        // Robolectric records the permission request as a started intent with
        // ACTION_REQUEST_PERMISSIONS.
        LoginActivity login = launch(LoginActivity.class, new Intent());
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] refused = new int[asked.length];
        // Every permission asked for is answered as denied.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        shadowOf(login).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, refused));
        // The screen does not start a second permission request right away.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginFormChecksAndRefusals() throws Exception {
        // The setup leaves three accounts: one with a password known to the backend, a Firebase
        // account made through Google only, and a Firebase password account never registered with
        // the backend. The sign-out leaves nobody signed in.
        createAccount("gina.senha@exemplo.ao", "segredo7", "Gina");
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(googleToken("g-hugo", "hugo@gmail.example", "Hugo"), null));
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ivo.sem@exemplo.ao", "segredo7");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("shouldLogin", true));
        // An empty form marks both fields as required without contacting anyone.
        login.findViewById(R.id.btnLogin).performClick();
        assertLabel(login, R.id.txtEmailRequired, "E-mail obrigatório");
        assertLabel(login, R.id.txtPasswordRequired, "Senha obrigatória");

        // Each row holds e-mail, password and expected message: a Google-only e-mail, an unknown
        // e-mail and a wrong password each get their own refusal.
        String[][] refused = {
                {"hugo@gmail.example", "qualquer1", login.getString(R.string.you_must_login_whith_google)},
                {"ninguem@exemplo.ao", "segredo7", login.getString(R.string.invalid_account)},
                {"gina.senha@exemplo.ao", "errada99", login.getString(R.string.invalid_passord)},
                // A Firebase account the backend does not know: auth-user refuses it.
                {"ivo.sem@exemplo.ao", "segredo7", "Usuário não cadastrado. Crie uma conta para continuar."}};
        for (String[] attempt : refused) {
            type(login, R.id.editEmail, attempt[0]);
            type(login, R.id.editPassword, attempt[1]);
            login.findViewById(R.id.btnLogin).performClick();
            awaitMessage(attempt[2]);
            assertNoOtherScreen();
        }
        // None of the refused attempts leaves a token on the logged user.
        assertNull(user().getDsToken());

        // With a category chosen before, the menu goes on to the main screen.
        SharedPreferencesUtil.getInstance(login).setValue("codCategoria", 1);
        type(login, R.id.editEmail, "gina.senha@exemplo.ao");
        type(login, R.id.editPassword, "segredo7");
        login.findViewById(R.id.btnLogin).performClick();
        next(MenuActivity.class);
        // With codCategoria stored, the menu immediately starts LoggedActivity.
        assertEquals(LoggedActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void signUpFormMarksEachFieldItRefuses() {
        CreateAccountActivity create = launch(CreateAccountActivity.class, new Intent());
        // An empty form shows all six required labels at once.
        create.findViewById(R.id.btnNext).performClick();
        for (int label : new int[] {R.id.txtFullNameRequired, R.id.txtBIRequired, R.id.txtEmailRequired,
                R.id.txtConfirmEmailRequired, R.id.txtPasswordRequired, R.id.txtRepeatPasswordRequired}) {
            assertEquals(View.VISIBLE, create.findViewById(label).getVisibility());
        }

        fillSignUp(create, "Jaime", "007788990LA044", "jaime@exemplo.ao", "segredo8");
        // Mismatched confirmations mark both fields of each pair with the same text.
        type(create, R.id.editConfirmEmail, "jaime@exemplo.com");
        type(create, R.id.editRepeatPassword, "segredo9");
        create.findViewById(R.id.btnNext).performClick();
        assertLabel(create, R.id.txtEmailRequired, "Os e-mails devem ser iguais");
        assertLabel(create, R.id.txtConfirmEmailRequired, "Os e-mails devem ser iguais");
        assertLabel(create, R.id.txtPasswordRequired, "As senhas devem ser iguais");
        assertLabel(create, R.id.txtRepeatPasswordRequired, "As senhas devem ser iguais");

        // "curta" has 5 characters, one short of the minimum of 6.
        fillSignUp(create, "Jaime", "007788990LA044", "jaime@exemplo.ao", "curta");
        create.findViewById(R.id.btnNext).performClick();
        assertLabel(create, R.id.txtPasswordRequired, "A senha deve ter no mínimo 6 caracteres");
        assertLabel(create, R.id.txtRepeatPasswordRequired, "A senha deve ter no mínimo 6 caracteres");

        // The form is valid but the terms are unticked: only the terms label is shown, and no
        // Firebase account exists yet.
        fillSignUp(create, "Jaime", "007788990LA044", "jaime@exemplo.ao", "segredo8");
        create.findViewById(R.id.btnNext).performClick();
        assertEquals(View.INVISIBLE, create.findViewById(R.id.txtPasswordRequired).getVisibility());
        assertLabel(create, R.id.txtCheckTermsAndConditionsRequired, create.getString(R.string.terms_and_conditions_required));
        assertFalse(isFirebaseAccount("jaime@exemplo.ao"));

        // When login is optional (Remote Config), the BI may stay empty.
        BizzappApplication.setInitialLoginOptional(true);
        type(create, R.id.editBI, "");
        create.findViewById(R.id.btnNext).performClick();
        // With login optional, an empty BI passes and its label stays hidden.
        assertEquals(View.INVISIBLE, create.findViewById(R.id.txtBIRequired).getVisibility());
    }

    @Test
    public void firebaseRefusalsOnSignUpAndPasswordReset() throws Exception {
        createAccount("karina.existe@exemplo.ao", "segredo1", "Karina");
        ActivityController<CreateAccountActivity> create = open(CreateAccountActivity.class, new Intent());
        acceptTerms(create);
        fillSignUp(create.get(), "Karina", "008899001LA045", "karina.existe@exemplo.ao", "segredo2");
        create.get().findViewById(R.id.btnNext).performClick();
        // Firebase refuses an e-mail already registered, and the screen shows
        // account_already_exists.
        awaitMessage(create.get().getString(R.string.account_already_exists));
        // "rui@exemplo" is refused by Firebase, and the refusal is shown both as a message and on
        // the two e-mail labels.
        fillSignUp(create.get(), "Rui", "008899001LA045", "rui@exemplo", "segredo2");
        create.get().findViewById(R.id.btnNext).performClick();
        awaitMessage(create.get().getString(R.string.invalid_email));
        assertLabel(create.get(), R.id.txtEmailRequired, create.get().getString(R.string.invalid_email));
        assertLabel(create.get(), R.id.txtConfirmEmailRequired, create.get().getString(R.string.invalid_email));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNoOtherScreen();

        // An empty e-mail extra leaves the field blank, so Send marks it required. An unknown
        // e-mail then gets invalid_account.
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, new Intent().putExtra("email", ""));
        forgot.findViewById(R.id.btnSend).performClick();
        assertLabel(forgot, R.id.txtEmailRequired, "E-mail obrigatório");
        type(forgot, R.id.editEmail, "ninguem@exemplo.ao");
        forgot.findViewById(R.id.btnSend).performClick();
        awaitMessage(forgot.getString(R.string.invalid_account));
        assertNoOtherScreen();
    }

    @Test
    public void googleSignInCancelledRefusedOrTaken() throws Exception {
        createAccount("mara@gmail.example", "segredo3", "Mara");
        ActivityController<LoginActivity> login = open(LoginActivity.class, new Intent().putExtra("shouldLogin", true));
        login.get().findViewById(R.id.btnLoginGooglePlus).performClick();
        // A cancelled Google result shows login_whith_google_fail.
        shadowOf(login.get()).receiveResult(nextIntent(), Activity.RESULT_CANCELED, null);
        awaitMessage(login.get().getString(R.string.login_whith_google_fail));

        // The terms refused: the new account is undone.
        login.get().findViewById(R.id.btnLoginGooglePlus).performClick();
        shadowOf(login.get()).receiveResult(nextIntent(), Activity.RESULT_OK, googleAccount("g-leo", "leo@gmail.example", "Leo"));
        // Backing out of the terms undoes the Google account that was just made.
        terms(login, false);
        awaitMessage(login.get().getString(R.string.terms_and_conditions_required));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(isFirebaseAccount("leo@gmail.example"));

        // A Google e-mail that already has a password account.
        login.get().findViewById(R.id.btnLoginGooglePlus).performClick();
        shadowOf(login.get()).receiveResult(nextIntent(), Activity.RESULT_OK, googleAccount("g-mara", "mara@gmail.example", "Mara"));
        // A Google e-mail that already has a password account gets email_already_in_use and stays
        // on this screen.
        awaitMessage(login.get().getString(R.string.email_already_in_use));
        assertNoOtherScreen();

        // An existing Google account on the sign-up screen is saved with a token, then the phone step.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(googleToken("g-nuno", "nuno@gmail.example", "Nuno"), null));
        FirebaseAuth.getInstance().signOut();
        CreateAccountActivity create = launch(CreateAccountActivity.class, new Intent());
        create.findViewById(R.id.imgLoginGooglePlus).performClick();
        // An existing Google account on the sign-up screen goes on to the phone step holding a
        // token.
        shadowOf(create).receiveResult(nextIntent(), Activity.RESULT_OK, googleAccount("g-nuno", "nuno@gmail.example", "Nuno"));
        next(PhoneNumberActivity.class);
        assertNotNull(user().getDsToken());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void phoneAndAddressStepsRefuseWhatIsMissing() {
        PhoneNumberActivity phone = launch(PhoneNumberActivity.class, new Intent());
        // Under pt-rBR the phone field starts with "+55".
        assertEquals("+55", text(phone, R.id.editPhoneNumber));
        phone.findViewById(R.id.btnNext).performClick();
        assertLabel(phone, R.id.txtPhoneNumberRequired, phone.getString(R.string.phone_number_required));
        // "+5511987" has the prefix but too few digits, so the number is marked invalid rather
        // than missing.
        type(phone, R.id.editPhoneNumber, "+5511987");
        phone.findViewById(R.id.btnNext).performClick();
        assertLabel(phone, R.id.txtPhoneNumberRequired, phone.getString(R.string.phone_number_invalid));
        assertNoOtherScreen();

        MapAddressActivity map = launch(MapAddressActivity.class, new Intent());
        // Confirming with no address chosen shows address_required and opens nothing.
        map.findViewById(R.id.btnConfirm).performClick();
        awaitMessage(map.getString(R.string.address_required));
        assertNoOtherScreen();
    }

    // ------------------------------------------------------------------ helpers

    private static UserPojo user() {
        return BizzappApplication.getInstance().getUsuarioLogado();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Nothing else opened (the system's permission dialogs aside) and no message shown. */
    private static void assertNoOtherScreenNorMessage() {
        assertNoOtherScreen();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static void assertNoOtherScreen() {
        // Idling first lets posted work start its screens. The loop then drains every started
        // intent and fails on any that names a component, so implicit intents such as permission
        // requests pass.
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNull(started.toString(), started.getComponent());
        }
    }

    private static void awaitMessage(final String message) {
        // Polls until the latest toast text equals the message.
        await(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The field's label is shown with that text (the field is marked). */
    private static void assertLabel(Activity activity, int label, String text) {
        assertEquals(View.VISIBLE, activity.findViewById(label).getVisibility());
        assertEquals(text, text(activity, label));
    }

    private <T extends Activity> ActivityController<T> openNext(Class<T> type) {
        // The next started intent must target the expected class. The activity is built from that
        // same intent, so its extras carry over.
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the returned screen is ready for clicks.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * A full-screen activity stops the one below; Android starts it again and hands it the result
     * before it resumes.
     */
    private static void returnResult(ActivityController<?> caller, Intent started, int resultCode, Intent data) {
        caller.pause().stop().restart();
        shadowOf(caller.get()).receiveResult(started, resultCode, data);
        caller.resume();
    }

    private static void fillSignUp(Activity create, String name, String bi, String email, String password) {
        // Each confirm field gets the same value as its original, so only the arguments decide
        // validity.
        type(create, R.id.editFullName, name);
        type(create, R.id.editBI, bi);
        type(create, R.id.editEmail, email);
        type(create, R.id.editConfirmEmail, email);
        type(create, R.id.editPassword, password);
        type(create, R.id.editRepeatPassword, password);
    }

    private void acceptTerms(ActivityController<?> caller) throws Exception {
        terms(caller, true);
    }

    /** Opens the terms (from the screen's link if it has one), then agrees at the end or goes back. */
    private void terms(ActivityController<?> caller, boolean agree) throws Exception {
        // Screens with a terms link open the terms on click. Screens without one must already have
        // started them, so the next intent is checked either way.
        View link = caller.get().findViewById(R.id.txtTermsAndConditions);
        if (link != null) {
            link.performClick();
        }
        Intent intent = nextIntent();
        assertEquals(TermsAndConditionsActivity.class.getName(), intent.getComponent().getClassName());
        TermsAndConditionsActivity terms = launch(TermsAndConditionsActivity.class, intent);
        Button readAndAgree = terms.findViewById(R.id.btnReadAndAgree);
        ScrollView scroll = terms.findViewById(R.id.scroll);
        // Before any scroll the text overflows the screen, so the agree button starts disabled.
        reportScroll(scroll);
        assertFalse("the text is longer than the screen", readAndAgree.isEnabled());
        // Scrolling to the bottom of the content and reporting it enables the button.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        reportScroll(scroll);
        assertTrue(readAndAgree.isEnabled());
        if (agree) {
            readAndAgree.performClick();
        } else {
            terms.onBackPressed();
        }
        assertTrue(terms.isFinishing());
        // The terms screen's own result code and data go back through the caller's lifecycle
        // replay.
        returnResult(caller, intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
    }

    /** Android reports a scroll when it draws the next frame; Robolectric draws none. */
    private static void reportScroll(ScrollView scroll) throws Exception {
        // Idling first lets pending layout settle. The hidden dispatchOnScrollChanged is then
        // called by reflection to notify the scroll listeners.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
    }

    private static void pickAddress(MapAddressActivity map, String typed) {
        final AutoCompleteTextView address = map.findViewById(R.id.autoCompleteAddress);
        address.requestFocus();
        address.setText(typed);
        // Focus plus text trigger the suggestion lookup, which fills the adapter later, hence the
        // wait.
        await("the address suggestions", () -> address.getAdapter().getCount() > 0);
        // Robolectric gives the window no focus, which Android needs to open the list by itself.
        address.showDropDown();
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // Clicks the first suggestion in the popup list, as a user tapping it would.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
    }

    private static boolean isFirebaseAccount(String email) {
        // The task's result is read straight away, and an empty provider list means Firebase holds
        // no account for the e-mail.
        return !FirebaseAuth.getInstance().fetchProvidersForEmail(email).getResult().getProviders().isEmpty();
    }

    /** A Google ID token: "header.<base64url claims>.sig". */
    private static String googleToken(String sub, String email, String name) throws Exception {
        // The claims JSON is base64url-encoded without padding and placed between a fixed header
        // and signature.
        String claims = new JSONObject().put("sub", sub).put("email", email).put("name", name).toString();
        return "header." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** What Google's sign-in activity returns: the account with its ID token. */
    private static Intent googleAccount(String sub, String email, String name) throws Exception {
        // The account is built from JSON whose tokenId is the crafted ID token, then returned in
        // the googleSignInAccount extra.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("tokenId", googleToken(sub, email, name))
                .put("expirationTime", "9999999999").put("grantedScopes", new JSONArray())
                .put("obfuscatedIdentifier", "x").toString());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    private static AccessToken accessToken(String token) {
        // The token's user id is "id-" plus the token, with the email and public_profile
        // permissions and a WEB_VIEW source.
        return new AccessToken(token, FacebookSdk.getApplicationId(), "id-" + token,
                Arrays.asList("email", "public_profile"), null, AccessTokenSource.WEB_VIEW, null, null, null);
    }

    /** What Facebook's login activity returns for the request it was started with. */
    private static Intent facebookLogin(Intent started, String token) throws Exception {
        // The request comes from the started intent's bundle. LoginClient.Result.createTokenResult
        // is reached by reflection, so the result answers that exact request.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) tokenResult.invoke(null, request, accessToken(token)));
    }

    /** The platform geocoder finds every address typed, in central Luanda. */
    @Implements(Geocoder.class)
    public static class LuandaGeocoder {

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            Address address = new Address(new Locale("pt", "AO"));
            // The ", Luanda" suffix is added only when missing, and every name gets the same fixed
            // coordinates.
            address.setAddressLine(0, name.endsWith(", Luanda") ? name : name + ", Luanda");
            address.setLatitude(-8.8147);
            address.setLongitude(13.2302);
            // The listener is called at once on the calling thread.
            listener.onGeocode(Collections.singletonList(address));
        }
    }
}
