/*
 * Shows the login layout and, only when the initial login is mandatory, requests permissions
 * through the inherited helpers if they are not yet granted.
 */
package br.com.sybefen.bizzapp.activities;

import android.os.Bundle;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;

/**
 * Activity para a tela de Login do usuário
 */
public class LoginActivity extends AccountsManager {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (!BizzappApplication.isInitialLoginOptional()) {
            if (!checkIfAlreadyHavePermission()) {
                requestForSpecificPermission();
            }
        }
    }
}
