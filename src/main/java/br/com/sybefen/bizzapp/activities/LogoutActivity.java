/*
 * Signs the user out with the inherited appSignOut as soon as it is created, then finishes without
 * setting a layout.
 */
package br.com.sybefen.bizzapp.activities;

import android.os.Bundle;

public class LogoutActivity extends AccountsManager {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSignOut();
        finish();
    }
}
