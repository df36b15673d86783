/*
 * Base for dialog classes, holding a root view, a context and a progress dialog for subclasses to
 * fill. Static helpers hide or toggle the soft keyboard. isOffline closes any showing progress
 * dialog and opens OfflineActivity. It reads viewRoot and context, so both must be assigned before
 * it runs.
 */
package br.com.sybefen.bizzapp.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import br.com.sybefen.bizzapp.activities.OfflineActivity;

public abstract class AbstractDialog {

    protected View viewRoot;
    protected Context context;
    /**
     * Each dialog's own, made by the subclass constructor; isOffline dismisses it.
     */
    protected CustomProgressDialog progressDialog;

    public static void hideSoftKeyboard(Activity activity, View view){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // toggleSoftInput flips the keyboard, so calling this while it is already shown hides
            // it.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void isOffline() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Throws if viewRoot or context is still null, which a subclass leaves unset until its
        // views exist.
        Intent it = new Intent(viewRoot.getContext(), OfflineActivity.class);
        context.startActivity(it);
    }
}
