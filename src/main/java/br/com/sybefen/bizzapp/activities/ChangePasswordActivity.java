/*
 * Lets the signed-in user change their Firebase password. save() checks the three fields in a
 * fixed order and stops at the first problem. Once they pass, it re-authenticates with the current
 * email and password, and it starts the password update only after that succeeds. The back arrow,
 * the system back key and the save button all run save(); only the cancel label closes the screen
 * without any checks. The progress dialog is shown before the network chain starts and is
 * dismissed when that chain ends.
 */
package br.com.sybefen.bizzapp.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseUser;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class ChangePasswordActivity extends
        AbstractActivity {

    private EditTextBz editPassword;
    private EditTextBz editNewPassword;
    private EditTextBz editConfirmNewPassword;
    private TextView txtPasswordRequired;
    private TextView txtNewPasswordRequired;
    private TextView txtConfirmNewPasswordRequired;
    private TextView lblCancel;
    private ImageButton ibtnBack;
    private Button btnSave;
    /**
     * Gives the fallback login email when the in-memory user has no email.
     */
    private SharedPreferencesUtil preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        preference = SharedPreferencesUtil.getInstance(this);

        // progressDialog is not declared here, so it is the field inherited from AbstractActivity;
        // save() shows and dismisses it.
        progressDialog = new CustomProgressDialog(this, getString(R.string.loading), true);
        findViewsByIds();
        configEditTextBzLabels();
        addListeners();

        showSoftKeyboard(this);
    }

    private void findViewsByIds() {
        ibtnBack = findViewById(R.id.ibtnBack);
        editPassword = findViewById(R.id.editPassword);
        editNewPassword = findViewById(R.id.editNewPassword);
        editConfirmNewPassword = findViewById(R.id.editConfirmNewPassword);
        txtPasswordRequired = findViewById(R.id.txtPasswordRequired);
        txtNewPasswordRequired = findViewById(R.id.txtNewPasswordRequired);
        txtConfirmNewPasswordRequired = findViewById(R.id.txtConfirmNewPasswordRequired);
        lblCancel = findViewById(R.id.lblCancel);
        btnSave = findViewById(R.id.btnSave);
    }

    private void configEditTextBzLabels() {
        editPassword.setLabel(txtPasswordRequired);
        editNewPassword.setLabel(txtNewPasswordRequired);
        editConfirmNewPassword.setLabel(txtConfirmNewPasswordRequired);
    }

    private void addListeners() {
        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and then runs the same path as the save button, so the back
                // arrow can also start the password change.
                hideSoftKeyboard(ChangePasswordActivity.this, null);
                save();
            }
        });

        lblCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        final String actualPassword = editPassword.getText().toString();
        final String newPassword = editNewPassword.getText().toString();
        final String confirmNewPassword = editConfirmNewPassword.getText().toString();

        // trimToNull turns blank or whitespace-only text into null, so "   " in all three fields
        // counts as nothing typed and the screen just closes.
        if (StringUtils.trimToNull(actualPassword) == null &&
                StringUtils.trimToNull(newPassword) == null &&
                StringUtils.trimToNull(confirmNewPassword) == null) {
            finish();
        } else if (StringUtils.trimToNull(actualPassword) == null) {
            editPassword.setInvalid();
        } else if (StringUtils.trimToNull(newPassword) == null) {
            editNewPassword.setInvalid();
        } else if (StringUtils.trimToNull(confirmNewPassword) == null) {
            editConfirmNewPassword.setInvalid();
        } else if (newPassword.length() < 6) {
            editNewPassword.setInvalid(getString(R.string.password_should_have_min_6_characters));
            editConfirmNewPassword.setInvalid(getString(R.string.password_should_have_min_6_characters));
        } else if (newPassword.compareTo(confirmNewPassword) != 0) {
            editNewPassword.setInvalid(getString(R.string.passwords_should_be_equals));
            editConfirmNewPassword.setInvalid(getString(R.string.passwords_should_be_equals));
        } else {
            progressDialog.show();
            UserPojo userLogged = BizzappApplication.getInstance().getUsuarioLogado();
            final String emailActualDatabasePreferences = preference.getValue("emailLogin", "");
            // Prefers the logged user's email when it is not blank and otherwise uses the stored
            // "emailLogin" preference.
            final String emailActual = StringUtils.trimToNull(userLogged.getDesEmail()) != null ? userLogged.getDesEmail() : emailActualDatabasePreferences;
            final FirebaseUser user = BizzappApplication.getInstance().getAuth().getCurrentUser();

            // Firebase requires a recent sign-in before the password can be changed
            AuthCredential credential = EmailAuthProvider.getCredential(emailActual, actualPassword);
            user.reauthenticate(credential)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // A wrong current password or a failed request ends here: the screen
                            // stays open and the update is never started.
                            if (!task.isSuccessful()) {
                                progressDialog.dismiss();
                                Toast.makeText(ChangePasswordActivity.this,
                                        getString(R.string.password_update_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            user.updatePassword(newPassword)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // Only success is handled here; a failed update
                                            // reaches the failure listener below, which keeps the
                                            // screen open so the user can retry.
                                            if (task.isSuccessful()) {
                                                progressDialog.dismiss();
                                                Toast.makeText(ChangePasswordActivity.this,
                                                        getString(R.string.password_updated), Toast.LENGTH_SHORT).show();
                                                ChangePasswordActivity.this.finish();
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Toast.makeText(ChangePasswordActivity.this,
                                                    getString(R.string.password_update_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Back runs the same checks as saving, so with all fields blank it closes, and with a partly
     * filled form it stays open and flags the fields.
     */
    @Override
    public void onBackPressed() {
        save();
    }
}
