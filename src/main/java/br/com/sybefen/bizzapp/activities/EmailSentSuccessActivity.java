/*
 * Confirmation screen whose button and Back key both leave through backToLogin, passing on the
 * "email" extra it was started with (null when absent).
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;

public class EmailSentSuccessActivity extends AppCompatActivity {

    private String email;
    private Button btnBackLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sent_success);
        findViewsByIds();
        addListeners();
        // Read after the listeners are set, but before any click can run.
        email = getIntent().getStringExtra("email");
    }

    private void findViewsByIds() {
        btnBackLogin = findViewById(R.id.btnBackLogin);
    }

    private void addListeners() {
        btnBackLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLogin();
            }
        });
    }

    /**
     * With optional initial login, the user goes to LoggedActivity with shouldLogin false;
     * otherwise to LoginActivity. finish removes this screen so it is not returned to.
     */
    private void backToLogin() {
        Intent intent;
        if (BizzappApplication.isInitialLoginOptional()) {
            intent = new Intent(this, LoggedActivity.class);
            intent.putExtra("shouldLogin", false);
        } else
            intent = new Intent(this, LoginActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        backToLogin();
    }
}
