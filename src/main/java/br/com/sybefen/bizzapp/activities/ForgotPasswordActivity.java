/*
 * Password-reset request screen. It prefills the e-mail from the launching intent, checks on Send
 * that it is not blank, and passes it to the inherited sendResetPasswordEmail. Back leaves for
 * LoggedActivity or LoginActivity, depending on whether the initial login is optional.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordActivity extends AccountsManager {

    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        TAG = getClass().getName();
        progressDialog = new CustomProgressDialog(this, getString(R.string.loading), true);

        findViewsByIds();
        configEditTextBzLabels();
        addListeners();

        // getExtras is used without a null check, so the launching intent must carry extras. The
        // "email" value itself may be missing or blank, in which case the soft keyboard opens for
        // typing.
        Bundle bundle = getIntent().getExtras();
        String email = (String) bundle.get("email");
        if (StringUtils.trimToNull(email) != null) {
            editEmail.setText(email);
            // Places the cursor after the prefilled text.
            editEmail.setSelection(editEmail.getText().length());
        } else
            showSoftKeyboard(this);
    }

    private void findViewsByIds() {
        editEmail = findViewById(R.id.editEmail);
        txtEmailRequired = findViewById(R.id.txtEmailRequired);
        btnSend = findViewById(R.id.btnSend);
    }

    private void setLabels() {
        txtEmailRequired.setText(getString(R.string.email_required));
    }

    private void configEditTextBzLabels() {
        editEmail.setLabel(txtEmailRequired);
    }

    private void addListeners() {

        // Botão para enviar o e-mail de redefinição de senha
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Labels reset to the required wording before each validation.
                setLabels();

                if (validateForm()) {
                    sendResetPasswordEmail(editEmail.getText().toString());
                }
            }
        });

    }

    /**
     * Validando campos
     */
    private boolean validateForm() {
        boolean valid = true;

        // Only blankness is checked here: whitespace-only text fails, and any other text is
        // accepted as is.
        if (StringUtils.trimToNull(editEmail.getText().toString()) == null) {
            editEmail.setInvalid();
            valid = false;
        } else
            editEmail.setValid();

        return valid;
    }

    @Override
    public void onBackPressed() {
        // Unlike EmailSentSuccessActivity, no e-mail extra is passed back.
        Intent intent;
        if (BizzappApplication.isInitialLoginOptional()) {
            intent = new Intent(this, LoggedActivity.class);
            intent.putExtra("shouldLogin", false);
        } else
            intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

}
