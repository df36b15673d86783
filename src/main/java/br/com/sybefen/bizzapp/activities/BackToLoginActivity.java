package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;

import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

/**
 * No layout: ends the session (log out, or a reply saying it expired), clears the user's stored
 * data and opens the login screen on a new task.
 */
public class BackToLoginActivity extends AccountsManager {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getName();
        preference = SharedPreferencesUtil.getInstance(this);
        appSignOut();
        clearLastUserData();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
