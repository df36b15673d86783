/*
 * Starts the app from its launcher with startApp, which lets the splash run its two seconds, then
 * uses next() to wait for the screen the splash opens. With a network this is the login form.
 * Without one (setOffline) it is the offline screen.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.OfflineActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts from its launcher: the splash, then the login form, or the offline screen.
 */
public class StartTest extends RobolectricBase {

    @Test
    public void onlineTheSplashLeadsToTheLoginForm() {
        startApp();
        LoginActivity login = next(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.editEmail).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void offlineTheSplashOpensTheOfflineScreen() {
        // Cut before startApp, so the splash finds no network when it runs.
        setOffline();
        startApp();
        OfflineActivity offline = next(OfflineActivity.class);
        List<String> texts = visibleTexts(offline);
        // texts.toString() is the failure message and shows every visible text that was found, so
        // a miss is easy to diagnose.
        assertTrue(texts.toString(), texts.contains(offline.getString(R.string.you_are_offline)));
        assertTrue(texts.toString(), texts.contains(offline.getString(R.string.activate_the_internet)));
        assertTrue(texts.toString(), texts.contains(offline.getString(R.string.ops)));
    }

    static void setOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo is how the shadow reports no connection; tapOffline restores
        // the earlier one.
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
