// Stand-in helper for the Firebase stand-ins (not a Firebase API): the application context, found the one way
// that needs no set-up, android.app.ActivityThread.currentApplication(); null outside an app process.
package com.google.firebase;

import android.content.Context;

public class AppContext {

    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
