/*
 * Runs sign-in, sign-up, password reset and sign-out for the app's fragments through Firebase
 * Auth, using email/password, Google or Facebook credentials. Each sign-in path sets currentUser
 * on success and then calls updateToken, which posts to a backend endpoint chosen by the type of
 * the host activity. New Google or Facebook users are first sent to TermsAndConditionsActivity,
 * and onActivityResult either saves them or deletes the account and signs out. Failures go through
 * errorVerification, which maps Firebase error codes to messages and then signs out of all three
 * providers. progressDialog and viewRoot are inherited, and subclasses must supply generalRestful,
 * preference, btnLoginFacebook and the form fields.
 */
package br.com.sybefen.bizzapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.CreateAccountActivity;
import br.com.sybefen.bizzapp.activities.EmailSentSuccessActivity;
import br.com.sybefen.bizzapp.activities.LoggedActivity;
import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.activities.TermsAndConditionsActivity;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.ProviderQueryResult;

import java.util.List;

/**
 * Abstract, so a concrete subclass such as a login or create-account fragment supplies the views
 * and helpers these methods read.
 */
public abstract class AccountsManager extends AbstractFragment {

    /**
     * Used as the tag of every log call here; being static, one value is shared by all subclasses,
     * and the last one to assign it wins.
     */
    protected static String TAG;
    /**
     * Assigned from the application in onCreateView, so every auth method below must be called
     * after the view is created.
     */
    protected FirebaseAuth auth;
    /**
     * The form views below may be left null by a subclass; errorVerification checks the edit
     * fields for null, but emailIsRegistered reads editEmail and editPassword without a check.
     */
    protected CheckBox chkStayLogged;
    protected LoginButton btnLoginFacebook;
    protected EditTextBz editEmail;
    protected TextView txtEmailRequired;
    protected EditTextBz editConfirmEmail;
    protected TextView txtConfirmEmailRequired;
    protected EditTextBz editPassword;
    protected TextView txtPasswordRequired;
    protected EditTextBz editRepeatPassword;
    protected TextView txtRepeatPasswordRequired;

    /**
     * Taken from the application in onCreateView; googleSignIn and googleSignOut use it without a
     * null check.
     */
    protected GoogleSignInClient googleSignInClient;
    /**
     * Created only in initializeFacebookLoginButton; onActivityResult forwards every request code
     * other than the terms codes to it without a null check, so that method must run before any
     * such result arrives.
     */
    protected CallbackManager callbackManager;
    /**
     * When null, updateToken shows the Facebook failure toast instead of calling the backend, and
     * onActivityResult skips saving an accepted user.
     */
    protected GeneralRestful generalRestful;
    protected FirebaseUser currentUser;
    /**
     * Not assigned here; the Facebook success callback and clearLastUserData write through it, so
     * a subclass must set it first.
     */
    protected SharedPreferencesUtil preference;

    /**
     * Set to true once Firebase creates the account; nothing in this class reads it back.
     */
    protected Boolean accountAlreadyCreated = false;
    /**
     * Set just before the user is saved after accepting the terms screen; not read in this class.
     */
    protected Boolean faceAlreadyIn = false;

    /**
     * LOGIN_CODE_GOOGLE and LOGIN_CODE_FACEBOOK are request codes for the terms screen, and
     * onActivityResult tells them apart from all other results by these values.
     */
    public static final Integer LOGIN_CODE_FIREBASE = 1;
    public static final Integer LOGIN_CODE_GOOGLE = 2;
    public static final Integer LOGIN_CODE_FACEBOOK = 3;
    /**
     * Request code for the Google account picker; it is neither 2 nor 3, so onActivityResult here
     * passes that result on to callbackManager.
     */
    protected final static int RC_SIGN_IN = 9001;
    /**
     * AUTH_USER and SAVE_USER go as the last argument of generalRestful.execute to mark whether
     * the call authenticates or inserts the user.
     */
    protected static final Integer AUTH_USER = 0;
    protected static final Integer SAVE_USER = 1;

    /**
     * Passed to CreateAccountActivity.stopTrace to report how the account creation ended.
     */
    protected String STATUS_SUCCESS = "success";
    protected String STATUS_ERROR =	"error";

    /**
     * Only fetches the shared auth objects; nothing is inflated here, so the fragment shows
     * whatever viewRoot holds when this returns.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.auth = BizzappApplication.getInstance().getAuth();
        this.googleSignInClient = BizzappApplication.getInstance().getGoogleSignInClient();
        return viewRoot;
    }

    /**
     * Writes auth back to the application before leaving; NEW_TASK together with CLEAR_TASK
     * empties the back stack, so Back from MenuActivity cannot return to the login screens.
     */
    protected void callLoggedActivity() {
        BizzappApplication.getInstance().setAuth(auth);
        Intent intent = new Intent(getActivity(), MenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The last step of each successful sign-in: it picks the backend endpoint by checking the type
     * of the host activity. If the host is none of the three types checked, no request is sent.
     */
    protected void updateToken() {
        if (generalRestful != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // Login authenticates an existing user, while account creation inserts a new one, each
            // with the matching AUTH_USER or SAVE_USER marker.
            if (getActivity() instanceof LoginActivity) {
                generalRestful.execute(Request.Method.POST, "auth/public/auth-user", AUTH_USER);
            } else if (getActivity() instanceof CreateAccountActivity) {
                generalRestful.execute(Request.Method.POST, "auth/public/insert-user", SAVE_USER);
            } else if (getActivity() instanceof LoggedActivity) {
                // From LoggedActivity the backend is called only when the application has no
                // logged user yet; otherwise the session already exists and only the dialog is
                // closed.
                if (!BizzappApplication.getInstance().isUserLogged()) {
                    generalRestful.execute(Request.Method.POST, "auth/public/auth-user", AUTH_USER);
                } else {
                    progressDialog.dismiss();
                }
            }
        } else {
            // A null generalRestful means the session cannot be completed, so the user sees the
            // Facebook failure message whatever provider was used.
            progressDialog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.firebase_auth_facebook_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the end of the terms screen for Google (2) and Facebook (3) sign-ups; RC_SIGN_IN and
     * all other codes go to the Facebook callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_CODE_GOOGLE || requestCode == LOGIN_CODE_FACEBOOK) {
            // Cleared first so that firebaseAuthWithFacebook no longer skips updateToken on a
            // later sign-in.
            BizzappApplication.isShowingTermsAndConditions = false;
            if (resultCode == Activity.RESULT_OK) {
                if (generalRestful != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    // Accepting the terms completes the sign-up by inserting the user through the
                    // backend, reusing the dialog if it is already visible.
                    faceAlreadyIn = true;
                    generalRestful.execute(Request.Method.POST, "auth/public/insert-user", SAVE_USER);
                }
            } else {
                // Declining the terms removes the just-created Firebase account, so the next
                // attempt counts as a new user again and shows the terms once more.
                BizzappApplication.isUserDeleted = true;
                Toast.makeText(getActivity(), getString(R.string.terms_and_conditions_required), Toast.LENGTH_LONG).show();
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "User account deleted.");
                            }
                        }
                    });
                }
                // Runs right away without waiting for delete() to finish; the delete works on the
                // user object captured before signing out.
                appSignOut();
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * createAccountActivity must be non-null, because the completion callback calls it on both
     * success and failure. A Task fires its completion listener on failure as well, so a failed
     * creation both dismisses the dialog and stops the trace there, and also runs
     * errorVerification through the failure listener.
     */
    protected void createAccount(final String email, final String password, final CreateAccountActivity createAccountActivity) {
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, getString(R.string.create_account_success) + email);
                            currentUser = auth.getCurrentUser();
                            accountAlreadyCreated = true;
                            if (currentUser != null) {
                                // Account creation only makes the Firebase user; saving it in the
                                // backend is left to the host activity's salvarUsuario.
                                createAccountActivity.salvarUsuario();
                            }
                        } else {
                            progressDialog.dismiss();
                            createAccountActivity.stopTrace(STATUS_ERROR,true);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        errorVerification(e);
                    }
                });
    }

    /**
     * Shows the dialog only if it is not already up, because emailIsRegistered calls this while
     * its own dialog is still showing.
     */
    protected void firebaseSignIn(final String email, final String password) {
        if (!progressDialog.isShowing() && !getActivity().isFinishing()) {
            progressDialog.show();
        }
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, getString(R.string.email_signin_success));
                            currentUser = auth.getCurrentUser();
                            if (currentUser != null) {
                                // A signed-in user with no current user afterwards just closes the
                                // dialog; otherwise updateToken takes over and owns the dialog
                                // from here.
                                updateToken();
                            } else {
                                progressDialog.dismiss();
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        errorVerification(e);
                    }
                });
    }

    /**
     * Signs out only the Firebase session; appSignOut also covers Facebook and Google.
     */
    protected void firebaseSignOut() {
        auth.signOut();
        Log.i(TAG, getString(R.string.firebase_signout_success));
    }

    /**
     * On success the host activity is replaced by EmailSentSuccessActivity, which gets the address
     * as the "email" extra. The dialog is dismissed on every completion, and errorVerification
     * runs as well when the request fails.
     */
    protected void sendResetPasswordEmail( final String email) {
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
        auth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, getString(R.string.send_email_success));
                            Intent intent = new Intent(getActivity(), EmailSentSuccessActivity.class);
                            intent.putExtra("email", email);
                            startActivity(intent);
                            getActivity().finish();
                        }
                        progressDialog.dismiss();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        errorVerification(e);
                    }
                });
    }

    /**
     * Checks which provider owns the address before trying a password sign-in, so that social-only
     * accounts get a hint instead of a failed login. The sign-in calls read editEmail and
     * editPassword, not the email argument, so both fields must hold the values to use.
     */
    public void emailIsRegistered(final String email) {
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
        auth.fetchProvidersForEmail(email)
                .addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
                    @Override
                    public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                        if (task.isSuccessful()) {
                            List<String> providers = task.getResult().getProviders();
                            // An unknown address still goes on to sign in, so the user gets the
                            // not-found message from errorVerification.
                            if (providers == null || providers.isEmpty() ) { // Email is not registered
                                firebaseSignIn (editEmail.getText().toString(),  editPassword.getText().toString());
                            } else {
                                // Only the first provider decides; for example, providers
                                // ["google.com", "password"] yield the Google hint, and no
                                // password sign-in is tried.
                                String provider = providers.get(0);
                                if (provider.equals("facebook.com")) { // Email is registered with Facebook
                                    progressDialog.dismiss();
                                    notifyUser(getString(R.string.you_must_login_whith_facebook));
                                } else {
                                    if (provider.equals("google.com")) { // Email is registered with Google
                                        progressDialog.dismiss();
                                        notifyUser(getString(R.string.you_must_login_whith_google));
                                    } else { // Email is registered with another provider
                                        firebaseSignIn (editEmail.getText().toString(),  editPassword.getText().toString());
                                    }
                                }
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        errorVerification(e);
                    }
                });
    }

    /**
     * Opens the Google account picker; its result comes back to onActivityResult under RC_SIGN_IN.
     */
    protected void googleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Logs the success message when the task completes, whether or not the sign-out actually
     * succeeded.
     */
    protected void googleSignOut() {
        googleSignInClient.signOut().addOnCompleteListener(getActivity(),
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.i(TAG, getString(R.string.google_signout_success));
                    }
                });
    }

    /**
     * acct must be non-null and carry an ID token; the credential is built from that token alone.
     * The dialog is dismissed as soon as the task completes, then reopened by updateToken for a
     * returning user, while a new user goes to the terms screen first.
     */
    protected void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            Log.i(TAG, getString(R.string.firebase_auth_google_success));
                            currentUser = auth.getCurrentUser();
                            if (currentUser != null) {
                                if (task.getResult().getAdditionalUserInfo().isNewUser()) {
                                    BizzappApplication.isShowingTermsAndConditions = true;
                                    Intent intent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                                    startActivityForResult(intent, LOGIN_CODE_GOOGLE);
                                } else {
                                    updateToken();
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        errorVerification(e);
                    }
                });
    }

    /**
     * Must run before the Facebook button is used and before any activity result that reaches
     * callbackManager. It asks for the email and public profile permissions and turns a Facebook
     * login into a Firebase sign-in.
     */
    protected void initializeFacebookLoginButton() {
        callbackManager = CallbackManager.Factory.create();
        btnLoginFacebook.setReadPermissions("email", "public_profile");
        btnLoginFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, getString(R.string.facebook_signin_success) + loginResult);
                // The stay-logged flag is stored before the Firebase exchange, so it stays set
                // even if that exchange fails.
                preference.setValue("inStayLogged", true);
                firebaseAuthWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // A cancel is only logged; the user sees no message.
                Log.e(TAG, "facebook:onCancel" + getString(R.string.facebook_signin_failed));
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "facebook:onError" + getString(R.string.facebook_signin_failed), exception);
                notifyUser(getString(R.string.facebook_signin_failed)+ "\n\n" + exception.getMessage());
            }
        });
    }

    /**
     * Exchanges the Facebook access token for a Firebase session. The logged user held by the
     * application is cleared, so the next backend call sets it fresh.
     */
    protected void firebaseAuthWithFacebook(AccessToken accessToken) {
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        auth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, getString(R.string.firebase_auth_facebook_success));
                            currentUser = auth.getCurrentUser();
                            if (currentUser != null) {
                                BizzappApplication.getInstance().setUsuarioLogado(null);
                                // New users must accept the terms before being saved; the save
                                // then happens in onActivityResult under LOGIN_CODE_FACEBOOK.
                                if (task.getResult().getAdditionalUserInfo().isNewUser()) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    BizzappApplication.isShowingTermsAndConditions = true;
                                    Intent intent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                                    startActivityForResult(intent, LOGIN_CODE_FACEBOOK);
                                } else {
                                    // While the terms screen is showing, the backend call is left
                                    // to onActivityResult, so the user is not authenticated before
                                    // accepting.
                                    if (!BizzappApplication.isShowingTermsAndConditions) {
                                        updateToken();
                                    }
                                }
                            }
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), getString(R.string.firebase_auth_facebook_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        errorVerification(e);
                    }
                });
    }

    /**
     * Ends the Facebook SDK session; it runs synchronously, unlike googleSignOut.
     */
    protected void facebookSignOut() {
        LoginManager.getInstance().logOut();
        Log.i(TAG, getString(R.string.facebook_signout_success));
    }

    /**
     * Maps a Firebase Auth failure to a localized message, with the raw localized message as
     * fallback. It marks the related form fields invalid when they exist, then always ends every
     * provider session. For example, a wrong password gives ERROR_WRONG_PASSWORD, which shows
     * invalid_passord and flags both password fields.
     */
    private void errorVerification(@NonNull Exception e) {
        Log.e(TAG, e.getLocalizedMessage());
        String errorCode;
        if (e instanceof FirebaseAuthInvalidUserException) {
            errorCode = ((FirebaseAuthInvalidUserException) e).getErrorCode();
            if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                notifyUser(getString(R.string.invalid_account));
            } else if (errorCode.equals("ERROR_USER_DISABLED")) {
                notifyUser(getString(R.string.account_disabled));
            } else {
                notifyUser(e.getLocalizedMessage());
            }
        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
            errorCode = ((FirebaseAuthInvalidCredentialsException) e).getErrorCode();
            if (errorCode.equals("ERROR_INVALID_EMAIL")) {
                notifyUser(getString(R.string.invalid_email));
                if (editEmail != null) {
                    editEmail.setInvalid(getString(R.string.invalid_email));
                }
                if (editConfirmEmail != null) {
                    editConfirmEmail.setInvalid(getString(R.string.invalid_email));
                }
            } else if (errorCode.equals("ERROR_WRONG_PASSWORD")) {
                notifyUser(getString(R.string.invalid_passord));
                if (editPassword != null) {
                    editPassword.setInvalid(getString(R.string.invalid_passord));
                }
                if (editRepeatPassword != null) {
                    editRepeatPassword.setInvalid(getString(R.string.invalid_passord));
                }
            } else {
                notifyUser(e.getLocalizedMessage());
            }
        } else if (e instanceof FirebaseAuthWeakPasswordException) {
            notifyUser(getString(R.string.weak_password));
        } else if (e instanceof FirebaseAuthUserCollisionException) {
            errorCode = ((FirebaseAuthUserCollisionException) e).getErrorCode();
            if (errorCode.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                notifyUser(getString(R.string.account_already_exists));
            } else if (errorCode.equals("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL")) {
                notifyUser(getString(R.string.email_already_in_use));
            } else if (errorCode.equals("ERROR_CREDENTIAL_ALREADY_IN_USE")) {
                notifyUser(getString(R.string.credentials_already_in_use));
            } else {
                notifyUser(e.getLocalizedMessage());
            }
        } else {
            notifyUser(e.getLocalizedMessage());
        }
        // Runs for every exception type, so any failed call that reports here leaves the user
        // signed out of Firebase, Facebook and Google.
        appSignOut();
    }

    /**
     * Every error and hint uses a long toast attached to the host activity.
     */
    private void notifyUser(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Firebase and Facebook sign out at once; the Google sign-out finishes later, asynchronously.
     */
    protected void appSignOut() {
        firebaseSignOut();
        facebookSignOut();
        googleSignOut();
    }

    /**
     * Clears the logged user and resets the stored login, location, category and image values to
     * null. It does not sign out of any provider, so pair it with appSignOut when a full logout is
     * needed.
     */
    protected void clearLastUserData() {
        BizzappApplication.getInstance().setUsuarioLogado(null);
        preference.setValue("senhaLogin", null);
        preference.setValue("firebaseUserPassword", null);
        preference.setValue("inStayLogged", null);
        preference.setValue("latitude", null);
        preference.setValue("longitude", null);
        preference.setValue("address", null);
        preference.setValue("reference", null);
        preference.setValue("isSelected", null);

        preference.setValue("codCategoria", null);
        preference.setValue("desCategoria", null);
        preference.setValue("codSubcategoria", null);
        preference.setValue("desSubcategoria", null);

        preference.setValue("image", null);
    }
}
