/*
 * Base fragment with soft keyboard helpers, red-border field highlighting and shared REST error
 * handling. onError dismisses the shared progress dialog and shows msgStatus if one is present.
 * Otherwise setFields maps each field error to an input and label found by name through reflection
 * on R.id, and a toast shows the general message plus any errors that could not be mapped.
 * Subclasses must assign progressDialog and viewRoot before onError or isOffline runs.
 */
package br.com.sybefen.bizzapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.MessagePojo;
import br.com.sybefen.bizzapp.pojos.RestField;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.utils.ConverterUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFragment extends Fragment {

    public static final String PARAM_MENU = "menu";

    public View viewRoot;

    /**
     * Static, so a single dialog is shared by every fragment and the last one assigned is the one
     * dismissed. onError calls dismiss without a null check.
     */
    public static CustomProgressDialog progressDialog;

    public static void hideSoftKeyboard(Activity activity){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token to hide the keyboard from.
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Only EditText and Spinner are styled; any other object is ignored and its label stays
     * hidden.
     */
    public void setFieldRed(Object obj, TextView label){

        if (obj instanceof EditText) {
            EditText edit =((EditText)obj);
            edit.setBackgroundResource(R.drawable.edit_round_shape_white_translucent_border_red);

            int px = ConverterUtil.convertDpToPixels(10, getActivity());
            // Setting a background resource replaces the padding with the drawable's own, so 10dp
            // is applied again afterwards.
            edit.setPadding(px, px, px, px);
            label.setVisibility(View.VISIBLE);

        } else if (obj instanceof Spinner){
            Spinner spinner = ((Spinner)obj);
            spinner.setBackgroundResource(R.drawable.edit_round_shape_white_translucent_border_red);

            int px = ConverterUtil.convertDpToPixels(10, getActivity());
            spinner.setPadding(px, px, px, px);
            label.setVisibility(View.VISIBLE);
        }
    }

    public void unsetFieldRed(Object obj, TextView label) {

        if (obj instanceof EditText) {
            EditText edit =((EditText)obj);
            edit.setBackgroundResource(R.drawable.edit_round_shape_white_translucent_whithout_border);

            int px = ConverterUtil.convertDpToPixels(10, getActivity());
            edit.setPadding(px, px, px, px);
            // INVISIBLE keeps the label's space, so the form does not shift when errors are
            // cleared.
            label.setVisibility(View.INVISIBLE);

        } else if (obj instanceof Spinner) {
            Spinner spinner =((Spinner)obj);
            spinner.setBackgroundResource(R.drawable.edit_round_shape_white_translucent_whithout_border);

            int px = ConverterUtil.convertDpToPixels(10, getActivity());
            spinner.setPadding(px, px, px, px);
            label.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * For a field named Email, this looks up R.id.Email and R.id.lblEmail, puts the detail in the
     * label and marks the input red. If either id is missing, or a view is not in viewRoot, the
     * exception is caught and "[Email] - detail; " is returned for the toast. A null field name
     * adds "detail; ". The getInt argument is ignored because R.id fields are static.
     */
    public String setFields(List<RestField> listRestField) {

        StringBuilder outMsg = new StringBuilder("");

        for (RestField restField : listRestField) {

            if (restField.getNaField() == null) {
                outMsg.append(restField.getDsDetail());
                outMsg.append("; ");

            } else {

                try {
                    // Pega o ID do campo
                    int idField = R.id.class.getDeclaredField(restField.getNaField()).getInt(Integer.class);
                    View editText = viewRoot.findViewById(idField);

                    // Pega o ID da label
                    idField = R.id.class.getDeclaredField("lbl" + restField.getNaField()).getInt(Integer.class);
                    TextView label = viewRoot.findViewById(idField);

                    // Seta a mensagem na label
                    label.setText(restField.getDsDetail());

                    if (editText instanceof Spinner){
                        setFieldRed(editText, label);
                    } else {
                        setFieldRed(editText, label);
                    }
                } catch (Exception e) {
                    outMsg.append("[" + restField.getNaField() + "] - " + restField.getDsDetail());
                    outMsg.append("; ");
                }
            }
        }

        return outMsg.toString();
    }

    public void onError(RestResultPojo errorObj, Integer... calls) {

        // A null result only closes the progress dialog, with no message.
        if(errorObj==null) {
            progressDialog.dismiss();
                    return;
        }

        // msgStatus takes priority: it is shown alone and no field is highlighted.
        if (errorObj.getMsgStatus() != null) {
            progressDialog.dismiss();
            Toast.makeText(viewRoot.getContext(), errorObj.getMsgStatus(), Toast.LENGTH_LONG).show();
            return;
        }

        String outMsg = "";
        List<RestField> listRestField = errorObj.getFields();

        if (listRestField != null && !listRestField.isEmpty()) {
            outMsg = setFields(listRestField);
        }

        MessagePojo messagePojo = errorObj.getMessage();

        // Neither a general message nor leftover field text remains, so nothing is shown. Fields
        // mapped to labels are already marked by this point.
        if(messagePojo == null && StringUtils.trimToNull(outMsg) == null) {
            progressDialog.dismiss();
            return;

        } else {
            StringBuilder sMsgError = new StringBuilder();
            progressDialog.dismiss();

            // The message text comes first, with the unmapped field errors appended directly after
            // it and no separator.
            if (messagePojo != null && StringUtils.trimToNull(messagePojo.getDsMessage()) != null) {
                sMsgError.append(messagePojo.getDsMessage());
            }

            if (StringUtils.trimToNull(outMsg) != null) {
                sMsgError.append(outMsg);
            }

            Toast.makeText(viewRoot.getContext(), sMsgError.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void isOffline() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Throws if viewRoot is still null. Unlike the dialog base, it starts the activity through
        // the fragment itself.
        Intent it = new Intent(viewRoot.getContext(), OfflineActivity.class);
        startActivity(it);
    }
}
