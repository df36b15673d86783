/*
 * Shows the splash layout and, if the network is available, loads Firebase Remote Config before
 * moving on to LoginActivity with "shouldLogin" set. Two things must finish before entering: the
 * config fetch and a 2-second delay. Fetch completion copies "initial_login_optional" and
 * "anonimous_user_id" into BizzappApplication. The fetched and shouldEnter flags let whichever
 * finishes last call enter, so the login screen is never opened before those values are stored.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.utils.AndroidUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class SplashActivity extends AppCompatActivity {

  private static final String TAG = SplashActivity.class.getCanonicalName();
  private static final int SPLASH_DELAY = 2000;

  // Fields
  private FirebaseRemoteConfig mFirebaseRemoteConfig;
  private boolean fetched = false;
  /**
   * Set by the delayed runnable when it fires before the fetch completes, which tells initLogin to
   * call enter itself.
   */
  private boolean shouldEnter = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
  }

  private void init() {
    mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
      .setDeveloperModeEnabled(false)
      .setMinimumFetchIntervalInSeconds(3600L)
      .build();
    mFirebaseRemoteConfig.setConfigSettings(configSettings);

    // The defaults supply the values read in initLogin when nothing has been fetched or activated.
    mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

    fetchParameter();

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (fetched) {
          enter();
        }
        else {
          shouldEnter = true;
        }
      }
    }, SPLASH_DELAY);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on the first start and again when coming back from the offline screen.
    if (verifyInternet()) {
      init();
    }
  }

  private Boolean verifyInternet() {
    Boolean result = true;

    // When offline, OfflineActivity opens on top of this screen instead of config being loaded.
    if (!AndroidUtil.isNetworkAvailable(this)) {
      Intent it = new Intent(this, OfflineActivity.class);
      startActivity(it);

      result = false;
    }

    return result;
  }

  private void fetchParameter() {

    mFirebaseRemoteConfig.fetchAndActivate()
      .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
      @Override
      public void onComplete(@NonNull Task<Boolean> task) {
        if (task.isSuccessful()) {
          boolean updated = task.getResult();
          Log.d(TAG, "Config params updated: " + updated);
        } else {
          Log.d(TAG, "Fetch failed");
        }

        // Runs on failure too, so the login screen still opens using default or previously
        // activated values.
        initLogin();
      }
    });
  }

  private void initLogin() {
    boolean initialLoginOptional = mFirebaseRemoteConfig.getBoolean("initial_login_optional");
    String anonimousUserId = mFirebaseRemoteConfig.getString("anonimous_user_id");

    BizzappApplication.getInstance().setInitialLoginOptional(initialLoginOptional);
    BizzappApplication.getInstance().setAnonimousUserId(anonimousUserId);

    fetched = true;

    if (shouldEnter) {
      enter();
    }
  }

  private void enter() {
    Intent it = new Intent(this, LoginActivity.class);
    it.putExtra("shouldLogin", true);

    startActivity(it);
    finish();
  }
}
