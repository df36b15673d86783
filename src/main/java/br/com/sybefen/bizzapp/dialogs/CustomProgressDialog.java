/*
 * A ProgressDialog themed with the app style, with its spinner tinted black. Its show and dismiss
 * do nothing once ApplicationUtil.isDestroyed reports the owning activity as destroyed, so late
 * calls from async callbacks are ignored.
 */
package br.com.sybefen.bizzapp.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;

public class CustomProgressDialog extends ProgressDialog {

    private Activity activity;

    public CustomProgressDialog(Activity activity, String message, Boolean cancelable) {
        super(activity, R.style.CustomProgressDialog);
        this.activity = activity;

        this.setMessage(message);
        this.setCancelable(cancelable);

        ProgressBar progressBar = new ProgressBar(activity);
        // mutate gives this drawable its own state, so the black tint does not spread to other
        // progress bars sharing it.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorBlack), PorterDuff.Mode.SRC_IN);
        this.setIndeterminateDrawable(drawable);
    }

    @Override
    public void show(){

        if (!ApplicationUtil.isDestroyed(activity)) {
            super.show();
        }
    }

    @Override
    public void dismiss() {

        if (!ApplicationUtil.isDestroyed(activity)) {
            super.dismiss();
        }
    }
}
