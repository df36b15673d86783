/*
 * Shows the entry screen with plain login, account creation, Facebook and Google sign-in, and ties
 * each path to the server through the GeneralRestful callbacks below. onStart calls updateToken
 * when the device is online and either a Firebase user already exists or the initial login is
 * optional. A Google result is handed to firebaseAuthWithGoogle, and the later terms step comes
 * back on LOGIN_CODE_GOOGLE or LOGIN_CODE_FACEBOOK. Acceptance posts insert-user with SAVE_USER,
 * while refusal deletes the Firebase account and signs out. onSucess stores the returned UserPojo
 * and opens PhoneNumberActivity for a new account or the logged area for AUTH_USER, and a failed
 * SAVE_USER undoes the Firebase account.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.helpers.UserHelper;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.AndroidUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOrSignUpActivity extends AccountsManager implements CallbackRestful {

	private Button btnLogin;
	private Button btnCreateAccount;
	private TextView txtCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_or_sign_up);
		// These fields are inherited from AccountsManager and must be set before any REST call or
		// dialog use.
		preference = SharedPreferencesUtil.getInstance(this);
		progressDialog = new CustomProgressDialog(this,
				getString(R.string.loading), true);
		// Passing this as the callback routes every request's parameters, parsing and results
		// through getParameters, json2Object, onSucess and onError in this class.
		generalRestful = new GeneralRestful(this, this);
		TAG = this.getClass().getName();
		findViewsByIds();
		addListeners();
		initializeFacebookLoginButton();
	}

	private void findViewsByIds() {
		// btnLoginFacebook is an inherited field, so it is looked up here before
		// initializeFacebookLoginButton runs on the last step of onCreate.
		btnLoginFacebook = findViewById(R.id.btnLoginFacebook);
		btnLogin = findViewById(R.id.btnLogin);
		btnCreateAccount = findViewById(R.id.btnCreateAccount);
		txtCancel = findViewById(R.id.txtCancel);
	}

	private void addListeners() {
		btnLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginOrSignUpActivity.this, LoggedActivity.class);
				intent.putExtra("calling-activity", "LoginOrSignUpActivity");
				// Both task flags together clear the back stack, so Back from LoggedActivity
				// cannot return to this screen.
				intent.putExtra("shouldLogin",false);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		btnCreateAccount.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginOrSignUpActivity.this, CreateAccountActivity.class);
				startActivity(intent);
			}
		});

		txtCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An anonymous caller gets this screen simply closed; any other caller is sent to
				// LoginActivity with shouldLogin true.
				boolean anonymousUser = LoginOrSignUpActivity.this.getIntent().getExtras().getBoolean("anonymousUser");
				if(anonymousUser){
					LoginOrSignUpActivity.this.finish();
				}else{
					Intent intent = new Intent(LoginOrSignUpActivity.this, LoginActivity.class);
					intent.putExtra("shouldLogin",true);
					startActivity(intent);
				}

			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// faceAlreadyIn is set when insert-user is sent and isShowingTermsAndConditions while the terms
		// step is open, so coming back from the terms step does not repeat the auto-login path.
		if(!faceAlreadyIn && !BizzappApplication.isShowingTermsAndConditions) {
			Boolean networkAvailable = verifyInternet();
			// verifyInternet has already opened OfflineActivity, so the token step is simply
			// skipped.
			if (!networkAvailable) {
				return;
			}
			currentUser
					= auth.getCurrentUser();
			if(currentUser != null){
				// isUserDeleted is raised when the terms were refused, and it suppresses exactly
				// one updateToken before being cleared. This keeps an account that is being
				// deleted from being logged back in.
				if (!BizzappApplication.isUserDeleted) {
					updateToken();
				}
				BizzappApplication.isUserDeleted = false;
			}else if(BizzappApplication.getInstance().isInitialLoginOptional()){
				updateToken();
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Retorno do login com o Google
		if (requestCode == RC_SIGN_IN) {
			// The Google sign-in flow returned without an account.
			if(resultCode == RESULT_CANCELED){
				Toast.makeText(this, getString(R.string.login_whith_google_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);
				Log.i(TAG,getString(R.string.google_signin_success));
				firebaseAuthWithGoogle(account);
				// The stored logged user is cleared here; a new one is stored only when onSucess
				// receives the server's UserPojo.
				BizzappApplication.getInstance().setUsuarioLogado(null);
			} catch (ApiException e) {
				Log.e(TAG,getString(R.string.google_signin_failed), e);
				Toast.makeText(this, getString(R.string.google_signin_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();

			}
		} else if(requestCode == LOGIN_CODE_GOOGLE || requestCode == LOGIN_CODE_FACEBOOK){
			BizzappApplication.isShowingTermsAndConditions = false;
			if (resultCode == RESULT_OK) {
				// If generalRestful is null nothing is sent and the progress dialog is not shown.
				if (generalRestful != null){
					if (!progressDialog.isShowing()){
						progressDialog.show();
					}
					faceAlreadyIn = true;
					generalRestful.execute(Request.Method.POST, "auth/public/insert-user", SAVE_USER);
				}
			} else {
				// The Firebase delete runs asynchronously, and appSignOut below does not wait for
				// it to complete.
				BizzappApplication.isUserDeleted = true;
				Toast.makeText(LoginOrSignUpActivity.this, getString(R.string.terms_and_conditions_required), Toast.LENGTH_LONG).show();
				FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				if (user != null) {
					user.delete()
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(@NonNull Task<Void> task) {
									if (task.isSuccessful()) {
										Log.d(TAG, "User account deleted.");
									}
								}
							});
				}
				appSignOut();
			}
		} else {
			// Any other request code belongs to the Facebook login, so it goes to callbackManager.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Verifica se o aparelho esta conectado a internet
	private Boolean verifyInternet() {

		// Verifica se o dispositivo esta conectado a internet
		Boolean hasInternet = AndroidUtil.isNetworkAvailable(this);
		if (!hasInternet) {
			Intent it = new Intent(this, OfflineActivity.class);
			startActivity(it);
			// Returning false tells onStart that OfflineActivity was already started.
			return false;
		}
		return true;
	}

	@Override
	public JSONObject getParameters(Integer... requestCodes) throws JSONException {
		JSONObject jsonObject = null;
		// Only the first request code is read, and any code other than AUTH_USER or SAVE_USER
		// yields a null body.
		Integer requestCode = requestCodes[0];
		if (requestCode == AUTH_USER || requestCode == SAVE_USER) {
			jsonObject = UserHelper.setUserParam(this);
		}
		return jsonObject;
	}

	@Override
	public Object json2Object(Object objectFromServer, Integer... requestCodes) throws JSONException {
		Object objectUser = null;
		Integer requestCode = requestCodes[0];
		if (requestCode == AUTH_USER || requestCode == SAVE_USER) {
			// UserHelper turns the server object into a UserPojo, and other request codes give
			// null.
			objectUser =  UserHelper.getUserPojo(objectFromServer);
		}
		return objectUser;
	}

	@Override
	public void onSucess(Object result, Integer... requestCodes) {
		Integer requestCode = requestCodes[0];
		if (requestCode == AUTH_USER || requestCode == SAVE_USER) {
			if (requestCode == SAVE_USER){
				// For a new registration the previous user's stored data is cleared before the new
				// user is stored.
				clearLastUserData();
			}
			UserPojo usuario = ((UserPojo) result);
			BizzappApplication.getInstance().setUsuarioLogado(usuario);
			try {
				progressDialog.dismiss();
			} catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
				// A failed dismiss is logged and tried once more.
				progressDialog.dismiss();
			}
			// A SAVE_USER result is a freshly created account and continues to
			// PhoneNumberActivity, while AUTH_USER goes straight to the logged area.
			if(requestCode == SAVE_USER){
				Intent it = new Intent(LoginOrSignUpActivity.this,PhoneNumberActivity.class);
				startActivity(it);
			}else{
				callLoggedActivity();
			}
		}
	}

	@Override
	public void onError(RestResultPojo restResultPojo, Integer... requestCodes) {
		Integer requestCode = requestCodes[0];
		if (requestCode == SAVE_USER){
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null) {
				// The half-created login is undone: the logged user is cleared and the Firebase
				// account deleted. accountAlreadyCreated is reset only if that delete succeeds.
				BizzappApplication.getInstance().setUsuarioLogado(null);
				user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (task.isSuccessful()) {
							Log.d(TAG, "User account deleted.");
							accountAlreadyCreated = false;
						}
					}
				});
			}
			appSignOut();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Log.e(TAG, "Falha verifique se a API esta funcionando");
			Toast.makeText(this, getString(R.string.register_fail),
					Toast.LENGTH_LONG).show();
		}else {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			// With a null result nothing is shown for these request codes.
			if (restResultPojo != null) {
				// The server's detailed message text takes precedence over the plain status text.
				if (restResultPojo.getMessage() != null) {
					Toast.makeText(this,
							restResultPojo.getMessage().getDsMessage(),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, restResultPojo.getMsgStatus(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void isOffline() {
		Intent it = new Intent(LoginOrSignUpActivity.this, OfflineActivity.class);
		startActivity(it);
	}
}
