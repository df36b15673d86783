/*
 * Collects the user's main phone number and, once it passes validation, opens MapAddressActivity.
 * onCreate binds the views and attaches the click handler. It pre-fills the field with the
 * application's country code and leaves the cursor after it, so typing continues the number. Each
 * Next press validates, then writes whatever text is in the field into the logged-in UserPojo held
 * by BizzappApplication. If no user is held yet, an empty one is created and registered first.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.pojos.UserPojo;

import org.apache.commons.lang3.StringUtils;

public class PhoneNumberActivity extends AbstractActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_number);

    findViewsByIds();
    addListeners();

    editPhoneNumber.setText(BizzappApplication.getInstance().getCountryCode());
    editPhoneNumber.setSelection(editPhoneNumber.getText().length());

    editPhoneNumber.setLabel(txtPhoneNumberRequired);
    editPhoneNumber.setHint(getString(R.string.type_phone_number_with_code));

    showSoftKeyboard(this);
  }

  private void findViewsByIds() {
    editPhoneNumber = findViewById(R.id.editPhoneNumber);
    txtPhoneNumberRequired = findViewById(R.id.txtPhoneNumberRequired);
    btnNext = findViewById(R.id.btnNext);
  }

  private void addListeners() {
    btnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (validateForm()) {
          Intent it = new Intent(PhoneNumberActivity.this, MapAddressActivity.class);
          startActivity(it);
        }

        UserPojo usuarioLogado = BizzappApplication.getInstance().getUsuarioLogado();

        if (usuarioLogado == null) {
          usuarioLogado = new UserPojo();
          BizzappApplication.getInstance().setUsuarioLogado(usuarioLogado);
        }

        usuarioLogado.setDesTelefonePrin(editPhoneNumber.getText().toString());
      }
    });
  }

  /**
   * Returns true and marks the field valid whenever initial login is optional, whatever the text.
   * Otherwise a blank entry or one of at most 4 characters counts as missing, 5 to 12 characters
   * as invalid, and 13 or more as valid. For example, a 10-character entry is rejected as invalid
   * while a 13-character one passes. The length includes the pre-filled country code.
   */
  private boolean validateForm() {

    String phoneNumber = editPhoneNumber.getText().toString();
    boolean ok = false;

    if (BizzappApplication.isInitialLoginOptional()) {
      editPhoneNumber.setValid();
      ok = true;
    }
    else if (StringUtils.trimToNull(phoneNumber) == null || phoneNumber.length() <= 4) {
      editPhoneNumber.setInvalid(getString(R.string.phone_number_required));
    }
    else if (phoneNumber.length() <= 12) {
      editPhoneNumber.setInvalid(getString(R.string.phone_number_invalid));
    }
    else {
      editPhoneNumber.setValid();
      ok = true;
    }

    return ok;
  }

  // Components
  private EditTextBz editPhoneNumber;
  private TextView txtPhoneNumberRequired;
  private Button btnNext;
}
