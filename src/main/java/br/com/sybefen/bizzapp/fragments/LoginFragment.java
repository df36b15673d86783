/*
 * Signs the user in with email and password, Google, or Facebook, and completes each sign-in
 * against the app's REST API through the CallbackRestful methods. A Google or Facebook result
 * first goes to a terms screen. If the terms are accepted, the user is posted to
 * "auth/public/insert-user" as SAVE_USER; otherwise the Firebase account is deleted and the app
 * signs out. A SAVE_USER success opens the phone number screen, and an AUTH_USER success opens the
 * logged area. onStart signs in again automatically when Firebase still has a current user. State
 * is shared through BizzappApplication's logged user, its isShowingTermsAndConditions and
 * isUserDeleted flags, and the faceAlreadyIn field.
 */
package br.com.sybefen.bizzapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.CreateAccountActivity;
import br.com.sybefen.bizzapp.activities.ForgotPasswordActivity;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.activities.PhoneNumberActivity;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment responsável pelo login,
 * chamadas ao Firebase, método para
 * logar e registrar usuário.
 */
public class LoginFragment extends AccountsManager implements CallbackRestful {

	private Button btnLogin;
	private Button btnLoginGooglePlus;
	private TextView txtVersionApp;
	private TextView txtForgotAccess;
	private TextView txtCreateAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited onCreateView result is discarded; the layout is inflated here instead. TAG
		// is set before setLabels, which logs with it, and the views are found before labels and
		// listeners use them.
		super.onCreateView(inflater, container, savedInstanceState);
		viewRoot = inflater.inflate(R.layout.fragment_login, container, false);
		preference = SharedPreferencesUtil.getInstance(getActivity());
		progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.loading), true);
		if (getActivity() != null) {
			// The REST helper is created only when an activity is attached. A SAVE_USER request is
			// sent only if the helper exists.
			generalRestful = new GeneralRestful(getActivity(), this);
		}
		TAG = this.getClass().getName();
		findViewsByIds(viewRoot);
		addListeners();
		setLabels();
		configEditTextBzLabels();
		initializeFacebookLoginButton();

		// An email passed in the intent wins over the saved "emailLogin". A blank value counts as
		// absent, and when an email is filled in, focus moves to the password field.
		String email = getActivity().getIntent().getStringExtra("email");
		if (StringUtils.trimToNull(email) != null) {
			editEmail.setText(email);
			editPassword.requestFocus();
		} else {
			String emailPreference = preference.getValue("emailLogin", null);
			if (StringUtils.trimToNull(emailPreference) != null) {
				editEmail.setText(emailPreference);
				editPassword.requestFocus();
			}
		}
		return viewRoot;
	}

	/**
	 * Define a referência para os componentes visuais
	 * de acordo com layout xml.
	 * 
	 * @param view
	 */
	private void findViewsByIds(View view) {
		editEmail = view.findViewById(R.id.editEmail);
		editPassword = view.findViewById(R.id.editPassword);
		btnLogin = view.findViewById(R.id.btnLogin);
		txtForgotAccess = view.findViewById(R.id.txtForgotAccess);
		btnLoginGooglePlus = view.findViewById(R.id.btnLoginGooglePlus);
		txtCreateAccount = view.findViewById(R.id.txtCreateAccount);
		txtEmailRequired = view.findViewById(R.id.txtEmailRequired);
		txtPasswordRequired = view.findViewById(R.id.txtPasswordRequired);
		btnLoginFacebook = view.findViewById(R.id.btnLoginFacebook);
		txtVersionApp = view.findViewById(R.id.txtVersionApp);
		chkStayLogged = view.findViewById(R.id.chkStayLogged);
	}

	private void setLabels() {
		try {
			// The label reads the app_version string, a space, then the package versionName. A
			// lookup failure is only logged, and the required-field texts are still set.
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			String textVersion = getString(R.string.app_version) + " " + pInfo.versionName;

			txtVersionApp.setText(textVersion);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

		txtEmailRequired.setText(getString(R.string.email_required));
		txtPasswordRequired.setText(getString(R.string.password_required));
	}

	private void configEditTextBzLabels() {
		editEmail.setLabel(this.txtEmailRequired);
		editPassword.setLabel(this.txtPasswordRequired);
	}

	/**
	 * If the device is offline, the offline screen opens and nothing else runs. If the form is
	 * valid, the email is saved and checked, the current logged user is cleared, and the "stay
	 * logged" choice is stored.
	 */
	private void actionLogar() {
		if(!verifyInternet()) {
			return;
		}
		// Re-applies the version and required-field texts before each attempt.
		setLabels();

		if (validateForm()) {
			preference.setValue("emailLogin", editEmail.getText().toString());
			emailIsRegistered(editEmail.getText().toString());

			BizzappApplication.getInstance().setUsuarioLogado(null);
			preference.setValue("inStayLogged", chkStayLogged.isChecked());
		}
	}

	/**
	 * Define ação ao clicar nas Views
	 */
	private void addListeners() {
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the Enter key or the keyboard's Done action submits the form. Returning
				// false leaves the event unconsumed.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					actionLogar();
				}
				return false;
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				actionLogar();
			}
		});

		txtForgotAccess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
				intent.putExtra("email", editEmail.getText().toString());
				startActivity(intent);
				// The typed email is passed to the forgot-password screen, and the login screen is
				// closed.
				getActivity().finish();
			}
		});

		btnLoginGooglePlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				if(!verifyInternet()) {
					return;
				}
				googleSignIn();
			}
		});

		txtCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewClick) {
				Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Define se os campos e-mail e senha,
	 * estão preechidos corretamente
	 * 
	 * @return true se ambos os campos estão preenchidos
	 */
	private boolean validateForm() {
		// Both fields are always checked, so both can be marked at once. Whitespace-only text
		// counts as empty: an email of " " with a password of "x" marks the email invalid, the
		// password valid, and returns false.
		boolean valid = true;

		if (StringUtils.trimToNull(editEmail.getText().toString()) == null) {
			editEmail.setInvalid();
			valid = false;
		} else {
			editEmail.setValid();
		}

		if (StringUtils.trimToNull(editPassword.getText().toString()) == null) {
			editPassword.setInvalid();
			valid = false;
		} else {
			editPassword.setValid();
		}
		return valid;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Skips automatic login while the terms screen is showing, or once a SAVE_USER request has
		// been sent (faceAlreadyIn).
		if (this.faceAlreadyIn || BizzappApplication.isShowingTermsAndConditions) {
			return;
		}

		if(!verifyInternet()) {
			return;
		}

		boolean shouldLogin = getActivity().getIntent().getBooleanExtra("shouldLogin", false);

		currentUser = auth.getCurrentUser();

		// With a surviving Firebase user that was not just deleted, the saved password is filled
		// in, "stay logged" is checked, and the token is refreshed. The deleted flag is then
		// reset, so it blocks only this one onStart.
		if (currentUser != null) {
			if(!BizzappApplication.isUserDeleted) {
				String senhaLogin = preference.getValue("senhaLogin", "");
				editPassword.setText(senhaLogin);
				chkStayLogged.setChecked(true);

				updateToken();
			}

			BizzappApplication.isUserDeleted = false;
		} else {
			BizzappApplication.getInstance();
			// Without a Firebase user, the token is refreshed only when initial login is optional
			// and the intent asked for a login.
			if (BizzappApplication.isInitialLoginOptional() && shouldLogin) {
				updateToken();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resultado do login com o Google
		if (requestCode == RC_SIGN_IN) {
			// Cancelling the Google picker shows a toast and stops here.
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), getString(R.string.login_whith_google_fail),  Toast.LENGTH_SHORT).show();
				return;
			}

			GoogleSignInAccount account;
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// getResult throws ApiException when Google sign-in failed; the error is logged
				// and shown in a long toast.
				account = task.getResult(ApiException.class);
				Log.i(TAG, getString(R.string.google_signin_success));
				firebaseAuthWithGoogle(account);
				BizzappApplication.getInstance().setUsuarioLogado(null);
			} catch (ApiException e) {
				Log.e(TAG, getString(R.string.google_signin_failed), e);
				Toast.makeText(getActivity(), getString(R.string.google_signin_failed) + "\n\n" + e.getMessage(),  Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == LOGIN_CODE_GOOGLE || requestCode == LOGIN_CODE_FACEBOOK) {
			// Under either terms request code, the terms screen has closed, so its flag is cleared
			// first.
			BizzappApplication.isShowingTermsAndConditions = false;
			if (resultCode == Activity.RESULT_OK) {
				if (generalRestful != null) {
					if (!progressDialog.isShowing()){
						progressDialog.show();
					}
					// Marks the user as already signed in, so onStart does not start another login
					// while the insert-user request is in flight.
					this.faceAlreadyIn = true;
					generalRestful.execute(Request.Method.POST, "auth/public/insert-user", SAVE_USER);
				}
			} else {
				// Declining the terms flags the user as deleted and removes the Firebase account.
				// appSignOut runs right away, without waiting for the asynchronous delete to
				// finish.
				BizzappApplication.isUserDeleted = true;
				Toast.makeText(getActivity(), getString(R.string.terms_and_conditions_required),  Toast.LENGTH_LONG).show();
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
			// Any other request code is passed to the Facebook callback manager.
			callbackManager.onActivityResult(requestCode, resultCode, data);
			BizzappApplication.getInstance().setUsuarioLogado(null);
		}
	}

	/**
	 * Opens the offline screen and returns false when no network is available.
	 */
	private Boolean verifyInternet() {
		if(!AndroidUtil.isNetworkAvailable(getActivity())) {
			Intent intent = new Intent(getActivity(), OfflineActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}

	@Override
	public JSONObject getParameters(Integer... type) throws JSONException {
		// Only AUTH_USER and SAVE_USER requests get a body, built by UserHelper; other types get
		// null. The first element of type must be present.
		if (type[0] != AUTH_USER && type[0] != SAVE_USER) {
			return null;
		}
		return UserHelper.setUserParam(getActivity());
	}

	@Override
	public Object json2Object(Object json, Integer... type) throws JSONException {
		// Only AUTH_USER and SAVE_USER responses are converted into a UserPojo; other types give
		// null.
		if (type[0] != AUTH_USER && type[0] != SAVE_USER) {
			return null;
		}
		return UserHelper.getUserPojo(json);
	}

	@Override
	public void onSucess(Object result, Integer... type) {
		if (type[0] == AUTH_USER || type[0] == SAVE_USER) {
			if (type[0] == SAVE_USER) {
				// A new registration clears the previous user's stored data before the new user is
				// set.
				clearLastUserData();
			}
			UserPojo user = (UserPojo) result;
			BizzappApplication.getInstance().setUsuarioLogado(user);
			// A failure to dismiss the dialog is only logged, so navigation still happens.
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}

			if (type[0] == SAVE_USER) {
				Intent intent = new Intent(getActivity(), PhoneNumberActivity.class);
				startActivity(intent);
			} else {
				callLoggedActivity();
			}
		}
	}

	@Override
	public void onError(RestResultPojo rest, Integer... type ) {
		// If registration fails, the logged user is cleared and the Firebase account is deleted.
		// Once that delete succeeds, accountAlreadyCreated is reset. The app then signs out and
		// shows the registration failure.
		if (type[0] == SAVE_USER) {
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null) {
				BizzappApplication.getInstance().setUsuarioLogado(null);

				//Excluindo registro no Firebase
				user.delete()
				.addOnCompleteListener(new OnCompleteListener<Void>() {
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
			Toast.makeText(getActivity(), getString(R.string.register_fail),  Toast.LENGTH_LONG).show();
		} else {
			// For other request types, when initial login is optional, the app signs out, clears
			// the user, and refreshes the token again. The toast shows the server's message text,
			// or the status message when there is none; a null result shows no toast.
			if(BizzappApplication.isInitialLoginOptional()) {
				appSignOut();
				BizzappApplication.getInstance().setUsuarioLogado(null);

				updateToken();
			}

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (rest != null) {
				if (rest.getMessage() != null) {
					Toast.makeText(getActivity(), rest.getMessage().getDsMessage(),  Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), rest.getMsgStatus(),  Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void isOffline() {
		Intent intent = new Intent(getActivity(), OfflineActivity.class);
		startActivity(intent);
	}
}
