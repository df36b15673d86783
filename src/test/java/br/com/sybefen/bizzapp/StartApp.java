package br.com.sybefen.bizzapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * The start command (README): starts the app from its launcher against the backend stand-in and
 * prints the screen it reaches with its visible texts. -Dbizzapp.offline=true starts it offline.
 */
public class StartApp extends RobolectricBase {

    @Test
    public void start() throws ClassNotFoundException {
        if (Boolean.getBoolean("bizzapp.offline")) {
            StartTest.setOffline();
        }
        System.out.println("Backend stand-in: " + backend.getBaseUrl());
        startApp();
        Intent intent = nextIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = launch(screen, intent);
        await("the screen to settle", () -> true);
        System.out.println("Screen: " + screen.getSimpleName());
        for (String text : visibleTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
