/*
 * Keeps one Volley request queue for the whole process; the first getInstance call creates it, and
 * every later call returns it whatever context is passed.
 */
package br.com.sybefen.bizzapp.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley queue, bound to the application context.
 */
public class RequestUtil {

    private static RequestUtil instance;

    private RequestQueue requestQueue;

    private RequestUtil(Context context) {
        // The application context is used, so the queue does not keep the first caller's activity
        // alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized, so two threads that call it first at the same time still share one queue.
     */
    public static synchronized RequestUtil getInstance(Context context) {
        if (instance == null) {
            instance = new RequestUtil(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
