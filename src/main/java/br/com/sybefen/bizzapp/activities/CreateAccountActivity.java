/*
 * Drives the account sign-up screen. It validates the name, BI, e-mail and password fields and
 * requires the terms to be accepted through the terms screen. It then either creates the account
 * through the inherited createAccount or, when accountAlreadyCreated is set, moves straight on to
 * PhoneNumberActivity. salvarUsuario posts the user to auth/public/insert-user under SAVE_USER,
 * and this class implements CallbackRestful to supply that request's body and handle its result.
 * Success replaces the logged user and opens the phone step; failure deletes the current Firebase
 * user, asks the backend to clear the e-mail and signs out. A Firebase Performance trace, shared
 * by startTrace, continueTrace and stopTrace, times the Firebase and backend stages of that flow.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.helpers.UserHelper;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity para a tela de criação de conta do usuário
 */
public class CreateAccountActivity extends AccountsManager implements CallbackRestful {

    /**
     * Request code for the follow-up clear-user GET sent from onError. getParameters and
     * json2Object return null for it, and neither onSucess nor onError reacts to it.
     */
    private static final Integer CLEAR_USER = -1;
    private EditTextBz editFullName, editBI;
    private ImageView imgLoginGooglePlus;
    private TextView txtFullNameRequired, txtBIRequired, txtTermsAndConditions, txtCheckTermsAndConditionsRequired;
    private CheckBox checkTermsAndConditions;
    private LinearLayout layoutCheckBox;
    private Button btnNext;
    private ScrollView scroll;

    /**
     * Created only in startTrace, so it stays null when Next skips account creation; continueTrace
     * and stopTrace do nothing while it is null.
     */
    private Trace traceFirebase;
    /**
     * Epoch milliseconds: tempoInicialFirebase marks the start of the whole flow, and
     * tempoInicialBackend marks the moment continueTrace hands over to the backend call.
     */
    private long tempoInicialFirebase, tempoInicialBackend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        // This activity is passed both as context and as the CallbackRestful that supplies
        // parameters and receives results for its requests.
        generalRestful = new GeneralRestful(this, this);
        preference = SharedPreferencesUtil.getInstance(this);
        TAG = getClass().getName();
        // One dialog instance is reused: salvarUsuario shows it, and onSucess or onError dismisses
        // it.
        progressDialog = new CustomProgressDialog(this, getString(R.string.loading), true);

        // Views must be bound before addListeners and configEditTextBzLabels dereference them.
        findViewsByIds();
        addListeners();
        configEditTextBzLabels();
        initializeFacebookLoginButton();

        // The checkbox stays disabled until TermsAndConditionsActivity returns RESULT_OK, so the
        // user cannot tick it without opening the terms.
        checkTermsAndConditions.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once an account exists, the e-mail and password fields are locked and greyed out, and
        // Next skips account creation and carries the form on to PhoneNumberActivity.
        if (accountAlreadyCreated) {
            editEmail.setEnabled(false);
            editConfirmEmail.setEnabled(false);
            editPassword.setEnabled(false);
            editRepeatPassword.setEnabled(false);
            editEmail.setBackground(getResources().getDrawable(R.drawable.edit_disabled));
            editConfirmEmail.setBackground(getResources().getDrawable(R.drawable.edit_disabled));
            editPassword.setBackground(getResources().getDrawable(R.drawable.edit_disabled));
            editRepeatPassword.setBackground(getResources().getDrawable(R.drawable.edit_disabled));
            editEmail.setTextColor(getResources().getColor(R.color.colorEditDisabled));
            editConfirmEmail.setTextColor(getResources().getColor(R.color.colorEditDisabled));
            editPassword.setTextColor(getResources().getColor(R.color.colorEditDisabled));
            editRepeatPassword.setTextColor(getResources().getColor(R.color.colorEditDisabled));
        }
    }

    private void findViewsByIds() {
        imgLoginGooglePlus = findViewById(R.id.imgLoginGooglePlus);
        editFullName = findViewById(R.id.editFullName);
        editBI = findViewById(R.id.editBI);
        editEmail = findViewById(R.id.editEmail);
        editConfirmEmail = findViewById(R.id.editConfirmEmail);
        editPassword = findViewById(R.id.editPassword);
        editRepeatPassword = findViewById(R.id.editRepeatPassword);
        txtFullNameRequired = findViewById(R.id.txtFullNameRequired);
        txtBIRequired = findViewById(R.id.txtBIRequired);
        txtEmailRequired = findViewById(R.id.txtEmailRequired);
        txtConfirmEmailRequired = findViewById(R.id.txtConfirmEmailRequired);
        txtPasswordRequired = findViewById(R.id.txtPasswordRequired);
        txtRepeatPasswordRequired = findViewById(R.id.txtRepeatPasswordRequired);
        layoutCheckBox = findViewById(R.id.layoutCheckBox);
        checkTermsAndConditions = findViewById(R.id.checkTermsAndConditions);
        txtCheckTermsAndConditionsRequired = findViewById(R.id.txtCheckTermsAndConditionsRequired);
        txtTermsAndConditions = findViewById(R.id.txtTermsAndConditions);
        btnNext = findViewById(R.id.btnNext);
        btnLoginFacebook = findViewById(R.id.btnLoginFacebook);
        scroll = findViewById(R.id.scroll);
    }

    /**
     * Resets the four e-mail and password labels to their default required texts; it runs at the
     * start of each Next press, before validation.
     */
    private void setLabels() {
        txtEmailRequired.setText(getString(R.string.email_required));
        txtPasswordRequired.setText(getString(R.string.password_required));
        txtConfirmEmailRequired.setText(getString(R.string.email_required));
        txtRepeatPasswordRequired.setText(getString(R.string.password_required));
    }

    private void addListeners() {

        /**
         * Botão de cadastro com Google
         */
        imgLoginGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleSignIn();
            }
        });

        /**
         * Listener que captura quando o checkbox Termos e Condições foi mudado
         */
        checkTermsAndConditions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (txtCheckTermsAndConditionsRequired.getVisibility() == View.VISIBLE && checkTermsAndConditions.isChecked()) {
                    // A transparent color removes the red warning background.
                    // Unchecking never brings the warning back; it only reappears when Next is
                    // pressed.
                    layoutCheckBox.setBackgroundColor(Color.TRANSPARENT);
                    txtCheckTermsAndConditionsRequired.setVisibility(View.INVISIBLE);
                }
                // Also fires on the programmatic setChecked(true) in checkTermsAndConditionsCheck
                // when the box was unticked.
                if (checkTermsAndConditions.isChecked())
                    scroll.fullScroll(View.FOCUS_DOWN);
            }
        });

        /**
         * TextView que leva o usuário para ler os Termos e Condições
         */
        txtTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateAccountActivity.this, TermsAndConditionsActivity.class);
                // The result comes back under LOGIN_CODE_FIREBASE, and onActivityResult treats
                // RESULT_OK for that code as acceptance of the terms.
                CreateAccountActivity.this.startActivityForResult(intent, LOGIN_CODE_FIREBASE);
            }
        });

        /**
         * Botão de próximo
         */
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setLabels();

                /**
                 * Validando os campos
                 */
                if (validateForm()) {
                    // Validation runs first, so the terms warning only appears once every field
                    // passes.
                    if (checkTermsAndConditions.isChecked()) {

                        // The form data becomes the application's logged user now. onSucess later
                        // replaces it with the server's user, and onError sets it to null when a
                        // Firebase user exists.
                        UserPojo pojo = new UserPojo();
                        pojo.setDesNome(editFullName.getText().toString());
                        pojo.setDesBi(editBI.getText().toString());
                        pojo.setDesEmail(editEmail.getText().toString());
                        BizzappApplication.getInstance().setUsuarioLogado(pojo);
                        preference.setValue("emailLogin", editEmail.getText().toString());

                        if (!accountAlreadyCreated) {
                            // The trace starts only for a new account, which is why the trace
                            // methods tolerate a null trace.
                            startTrace();
                            createAccount(editEmail.getText().toString(), editPassword.getText().toString(), CreateAccountActivity.this);
                        } else {
                            Intent intent = new Intent(CreateAccountActivity.this, PhoneNumberActivity.class);
                            startActivity(intent);
                        }

                    } else {
                        // Red background plus a visible message; the checkbox listener clears both
                        // once the box is ticked.
                        layoutCheckBox.setBackgroundColor(getResources().getColor(R.color.colorRedAlertCheckBox));
                        txtCheckTermsAndConditionsRequired.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void configEditTextBzLabels() {
        editFullName.setLabel(txtFullNameRequired);
        editBI.setLabel(txtBIRequired);
        editEmail.setLabel(txtEmailRequired);
        editConfirmEmail.setLabel(txtConfirmEmailRequired);
        editPassword.setLabel(txtPasswordRequired);
        editRepeatPassword.setLabel(txtRepeatPasswordRequired);
    }

    /**
     * Salva o usuário
     */
    public void salvarUsuario() {
        // Closes the Firebase stage of the trace and starts timing the backend stage; this does
        // nothing if startTrace never ran.
        continueTrace(STATUS_SUCCESS);
        // Guarded so a dialog already on screen is not shown a second time.
        if (!progressDialog.isShowing())
            progressDialog.show();
        // Request code SAVE_USER selects the UserHelper body in getParameters and the UserHelper
        // parsing in json2Object.
        generalRestful.execute(Request.Method.POST, "auth/public/insert-user", SAVE_USER);
    }

    /**
     * Validando campos
     */
    private boolean validateForm() {
        boolean valid = true;

        // trimToNull yields null for null, empty or whitespace-only text, so "   " counts as
        // blank. Every field is checked even after an earlier one fails, so all blank fields are
        // marked in one pass.
        if (StringUtils.trimToNull(editFullName.getText().toString()) == null) {
            editFullName.setInvalid();
            valid = false;
        } else
            editFullName.setValid();

        if (StringUtils.trimToNull(editBI.getText().toString()) == null) {
            // BI may be left blank only when the application allows the initial login to be
            // skipped.
            if (!BizzappApplication.getInstance().isInitialLoginOptional()) {
                editBI.setInvalid();
                valid = false;
            } else
                editBI.setValid();
        } else
            editBI.setValid();

        String email = editEmail.getText().toString();
        if (StringUtils.trimToNull(email) == null) {
            editEmail.setInvalid();
            valid = false;
        } else
            editEmail.setValid();

        String confirmEmail = editConfirmEmail.getText().toString();
        if (StringUtils.trimToNull(confirmEmail) == null) {
            editConfirmEmail.setInvalid();
            valid = false;
        } else
            editConfirmEmail.setValid();

        String password = editPassword.getText().toString();
        if (StringUtils.trimToNull(password) == null) {
            editPassword.setInvalid();
            valid = false;
        } else
            editPassword.setValid();

        String repeatPassword = editRepeatPassword.getText().toString();
        if (StringUtils.trimToNull(repeatPassword) == null) {
            editRepeatPassword.setInvalid();
            valid = false;
        } else
            editRepeatPassword.setValid();

        if (valid) {
            if (email.compareTo(confirmEmail) != 0) {
                editEmail.setInvalid(getString(R.string.emails_should_be_equals));
                editConfirmEmail.setInvalid(getString(R.string.emails_should_be_equals));
                valid = false;
            }

            if (password.compareTo(repeatPassword) != 0) {
                editPassword.setInvalid(getString(R.string.passwords_should_be_equals));
                editRepeatPassword.setInvalid(getString(R.string.passwords_should_be_equals));
                valid = false;
            }
        } else {
            // When any field was blank, the four labels go back to the required wording.
            txtEmailRequired.setText(getString(R.string.email_required));
            txtConfirmEmailRequired.setText(getString(R.string.email_required));
            txtPasswordRequired.setText(getString(R.string.password_required));
            txtRepeatPasswordRequired.setText(getString(R.string.password_required));
        }

        if (valid) {
            // Only reached when the fields are filled and match. Length counts untrimmed
            // characters: "abcde" (5) fails and "abcdef" (6) passes.
            if (password.length() < 6) {
                editPassword.setInvalid(getString(R.string.password_should_have_min_6_characters));
                editRepeatPassword.setInvalid(getString(R.string.password_should_have_min_6_characters));
                valid = false;
            } else {
                txtEmailRequired.setText(getString(R.string.email_required));
                txtConfirmEmailRequired.setText(getString(R.string.email_required));
                txtPasswordRequired.setText(getString(R.string.password_required));
                txtRepeatPasswordRequired.setText(getString(R.string.password_required));
            }
        }
        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RC_SIGN_IN is handled as a Google sign-in result. A successful account continues
        // into firebaseAuthWithGoogle.
        if (requestCode == RC_SIGN_IN) {

            // A cancelled Google picker returns quietly, with no message.
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            // getResult throws ApiException when the sign-in did not succeed; the catch logs it
            // and shows its message in a toast.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Log.i(TAG, getString(R.string.google_signin_success));

                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Log.e(TAG, getString(R.string.google_signin_failed), e);
                Toast.makeText(this, getString(R.string.google_signin_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == LOGIN_CODE_FIREBASE) {
            if (resultCode == RESULT_OK) {
                checkTermsAndConditionsCheck();
            }
        } else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the terms screen returns RESULT_OK. It is the only place that enables the
     * checkbox; it also ticks the box and clears any warning.
     */
    public void checkTermsAndConditionsCheck() {
        checkTermsAndConditions.setEnabled(true);
        checkTermsAndConditions.setChecked(true);
        layoutCheckBox.setBackgroundColor(Color.TRANSPARENT);
        txtCheckTermsAndConditionsRequired.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSucess(Object result, Integer... requestCodes) {
        // Only SAVE_USER results are handled; CLEAR_USER responses are ignored.
        if (requestCodes[0] == SAVE_USER) {
            stopTrace(STATUS_SUCCESS, false);
            // Order: the trace stops, the previous user data is cleared, then the returned
            // UserPojo becomes the logged user before the phone screen opens. The cast expects the
            // object json2Object builds for SAVE_USER.
            clearLastUserData();

            UserPojo pojo = (UserPojo) result;
            BizzappApplication.getInstance().setUsuarioLogado(pojo);
            progressDialog.dismiss();
            startActivity(new Intent(this, PhoneNumberActivity.class));
        }
    }

    @Override
    public JSONObject getParameters(Integer... requestCodes) throws JSONException {
        if (requestCodes[0] == SAVE_USER) {
            // Builds the JSON body for the insert-user POST.
            return UserHelper.setUserParam(this);
        }
        // Null for every other request code, including CLEAR_USER.
        return null;
    }

    @Override
    public Object json2Object(Object result, Integer... requestCodes) throws JSONException {
        if (requestCodes[0] == SAVE_USER) {
            return UserHelper.getUserPojo(result);
        }
        return null;
    }

    @Override
    public void onError(RestResultPojo restResultPojo, Integer... requestCodes) {

        if (requestCodes[0] == SAVE_USER) {

            // On a failed save, the current Firebase user, if any, is deleted, and the app signs
            // out in every case.
            stopTrace(STATUS_ERROR, false);

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                BizzappApplication.getInstance().setUsuarioLogado(null);
                // The listener runs when deletion completes, which need not happen before
                // appSignOut and the toast below. Only a successful delete resets
                // accountAlreadyCreated and sends the clear-user GET with desEmail.
                user.delete()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "User account deleted.");
                                    accountAlreadyCreated = false;

                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("desEmail", editEmail.getText().toString());

                                    generalRestful.executeWithParams(Request.Method.GET,
                                            "auth/public/clear-user",
                                            params,
                                            CLEAR_USER);
                                }
                            }
                        });
            }

            // Sign-out and dialog dismissal happen whether or not a Firebase user existed.
            appSignOut();

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Log.e(TAG, "Falha verifique se a API esta funcionando");
            Toast.makeText(this, getString(R.string.register_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Métodos firebase
     */
    private void startTrace() {
        traceFirebase = FirebasePerformance.getInstance().newTrace("startup_trace");
        Log.d(TAG, "Starting trace");
        traceFirebase.start();

        // The same timestamp starts both the Firebase stage and the whole request, which stopTrace
        // measures from.
        tempoInicialFirebase = System.currentTimeMillis();
        // Attribute names keep to what Performance Monitoring accepts (up to 40 letters, digits or
        // underscores) and carry no personal data.
        traceFirebase.putAttribute("tempo_inicial_firebase", " " + tempoInicialFirebase);
        traceFirebase.putAttribute("tempo_inicial_requisicao", " " + tempoInicialFirebase);
    }

    private void continueTrace(String status) {
        if (traceFirebase != null) {
            // Stage time is written in ms and seconds, so a 1500 ms stage reads "1500 ms = 1.5 s".
            // The key carries the status suffix.
            long tempoFinalFirebase = System.currentTimeMillis();
            long tempoTotalFirebase = tempoFinalFirebase - tempoInicialFirebase;
            traceFirebase.putAttribute("tempo_final_firebase_" + status,
                    " " + tempoFinalFirebase + " - Tempo Total Firebase: " + tempoTotalFirebase + " ms = " + (float)tempoTotalFirebase / 1000 + " s");

            // The backend timer starts here, so the backend time in stopTrace covers only the span
            // from this point.
            tempoInicialBackend = System.currentTimeMillis();
            traceFirebase.putAttribute("tempo_inicial_backend", " " + tempoInicialBackend);
        }
    }

    public void stopTrace(String status, boolean isError) {
        if (traceFirebase != null) {
            long tempoFinalBackend = System.currentTimeMillis();
            long tempoTotalBackend = tempoFinalBackend - tempoInicialBackend;
            // isError picks the "firebase_" or "backend_" key prefix; both calls in this class
            // pass false.
            traceFirebase.putAttribute("tempo_final_" + (isError ? "firebase_" : "backend_") + status,
                    " " + tempoFinalBackend + " - Tempo Total Backend: " + tempoTotalBackend + " ms = " + (float)tempoTotalBackend / 1000 + " s");

            // Whole-flow time is measured from startTrace: a start at 1000 and an end at 4500 give
            // 3500 ms = 3.5 s.
            long tempoTotalRequisicao = tempoFinalBackend - tempoInicialFirebase;
            traceFirebase.putAttribute("tempo_final_requisicao",
                    " " + tempoFinalBackend + " - Tempo Total da Requisição: " + tempoTotalRequisicao + " ms = " + (float)tempoTotalRequisicao / 1000 + " s");

            Log.d(TAG, "Stopping trace");
            traceFirebase.stop();
        }
    }

}
