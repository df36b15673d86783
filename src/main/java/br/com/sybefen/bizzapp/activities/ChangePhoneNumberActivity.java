/*
 * Edits the user's main phone number. The field is prefilled from the "actualPhone" extra, or with
 * the application's country code when that extra is blank. save() validates the length unless the
 * initial login is optional. It then writes the text onto the in-memory logged user, creating that
 * user if none exists, and closes with RESULT_OK. Cancel closes without a result, while back and
 * the back arrow both go through save().
 */
package br.com.sybefen.bizzapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.pojos.UserPojo;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class ChangePhoneNumberActivity extends
        AbstractActivity {

    private EditTextBz editPhoneNumber;
    private TextView txtPhoneNumberRequired;
    private TextView lblCancel;
    private ImageButton ibtnBack;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_number);

        findViewsByIds();
        addListeners();

        final String actualPhone = getIntent().getStringExtra("actualPhone");

        if (StringUtils.trimToNull(actualPhone) != null) {
            editPhoneNumber.setText(actualPhone);
        } else {
            editPhoneNumber.setText(BizzappApplication.getInstance().getCountryCode());
        }

        // Puts the cursor after the prefilled text so typing continues after it.
        editPhoneNumber.setSelection(editPhoneNumber.getText().length());
        editPhoneNumber.setLabel(txtPhoneNumberRequired);
        editPhoneNumber.setHint(getString(R.string.type_phone_number_with_code));

        showSoftKeyboard(this);
    }

    private void findViewsByIds() {
        ibtnBack = findViewById(R.id.ibtnBack);
        editPhoneNumber = findViewById(R.id.editPhoneNumber);
        txtPhoneNumberRequired = findViewById(R.id.txtPhoneNumberRequired);
        lblCancel = findViewById(R.id.lblCancel);
        btnSave = findViewById(R.id.btnSave);
    }

    private void addListeners() {
        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(ChangePhoneNumberActivity.this, null);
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

    private boolean validateForm() {
        final String phoneNumber = editPhoneNumber.getText().toString();

        // When the initial login is optional, any text is accepted, including an empty field.
        if(BizzappApplication.isInitialLoginOptional()) {
            editPhoneNumber.setValid();
            return true;
        } else {
            // Four characters or fewer count as no number at all, so a bare prefix such as "+351"
            // shows the required message.
            if (StringUtils.trimToNull(phoneNumber) == null || phoneNumber.length() <= 4) {
                editPhoneNumber.setInvalid(getString(R.string.phone_number_required));
                return false;
            } else if (phoneNumber.length() <= 12) {
                editPhoneNumber.setInvalid(getString(R.string.phone_number_invalid));
                return false;
            } else {
                editPhoneNumber.setValid();
                return true;
            }
        }
    }

    private void save() {
        if (validateForm()) {
            UserPojo userPojo = BizzappApplication.getInstance().getUsuarioLogado();

            // A new user is registered with the application so that later reads of the logged user
            // see this phone number.
            if (userPojo == null) {
                userPojo = new UserPojo();
                BizzappApplication.getInstance().setUsuarioLogado(userPojo);
            }

            userPojo.setDesTelefonePrin(editPhoneNumber.getText().toString());
            // The caller learns of the change only through RESULT_OK; the data itself lives on the
            // shared user object.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        save();
    }
}
