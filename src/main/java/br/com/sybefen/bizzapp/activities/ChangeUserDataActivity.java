/*
 * Edits the user's full name and BI. Both fields are prefilled from the "actualFullName" and
 * "actualBI" intent extras. validateForm() checks every field rather than stopping at the first
 * error, so all problems are marked in one pass. The BI may be left empty when the initial login
 * is optional. On success, save() writes both values onto the in-memory logged user, creating it
 * if needed, and closes with RESULT_OK.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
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
public class ChangeUserDataActivity extends
        AbstractActivity {

    private EditTextBz editFullName;
    private EditTextBz editBI;
    private TextView txtFullNameRequired;
    private TextView txtBIRequired;
    private TextView lblCancel;
    private ImageButton ibtnBack;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_data);

        findViewsByIds();
        addListeners();

        Intent intent = getIntent();
        String actualFullName = intent.getStringExtra("actualFullName");
        String actualBI = intent.getStringExtra("actualBI");

        // The text, the cursor position and the label are set only when the extra is not blank, so
        // a field with no prefill gets no setLabel call here.
        if (StringUtils.trimToNull(actualFullName) != null) {
            editFullName.setText(actualFullName);
            editFullName.setSelection(editFullName.getText().length());
            editFullName.setLabel(txtFullNameRequired);
        }

        if (StringUtils.trimToNull(actualBI) != null) {
            editBI.setText(actualBI);
            editBI.setSelection(editBI.getText().length());
            editBI.setLabel(txtBIRequired);
        }

        showSoftKeyboard(this);
    }

    private void findViewsByIds() {
        ibtnBack = findViewById(R.id.ibtnBack);
        editFullName = findViewById(R.id.editFullName);
        editBI = findViewById(R.id.editBI);
        txtFullNameRequired = findViewById(R.id.txtFullNameRequired);
        txtBIRequired = findViewById(R.id.txtBIRequired);
        lblCancel = findViewById(R.id.lblCancel);
        btnSave = findViewById(R.id.btnSave);
    }

    private void addListeners() {
        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(ChangeUserDataActivity.this, null);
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
        // Starts as true and is cleared by any failing field; the checks keep going, so each field
        // is still marked valid or invalid.
        boolean resul = true;

        if (StringUtils.trimToNull(editFullName.getText().toString()) == null) {
            editFullName.setInvalid();
            resul = false;
        } else {
            editFullName.setValid();
        }

        // When the initial login is optional, the BI is marked valid whatever was typed.
        if(BizzappApplication.isInitialLoginOptional()) {
            editBI.setValid();
        } else {
            if (StringUtils.trimToNull(editBI.getText().toString()) == null) {
                editBI.setInvalid();
                resul = false;
            } else {
                editBI.setValid();
            }
        }

        return resul;
    }

    private void save() {
        if (validateForm()) {
            UserPojo userLogged = BizzappApplication.getInstance().getUsuarioLogado();

            // With no logged user, a new one is created and registered so that the values below
            // are kept.
            if (userLogged == null) {
                userLogged = new UserPojo();
                BizzappApplication.getInstance().setUsuarioLogado(userLogged);
            }

            // The raw text is stored untrimmed, so leading or trailing spaces that passed
            // validation are kept.
            userLogged.setDesNome(editFullName.getText().toString());
            userLogged.setDesBi(editBI.getText().toString());
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Back saves rather than discarding, so an invalid form keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        save();
    }
}
