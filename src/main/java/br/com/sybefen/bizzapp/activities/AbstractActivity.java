/*
 * Provides the base screen behaviour for the app's activities: highlighting input fields in red,
 * turning a server error result into marked fields and a toast, hiding or showing the soft
 * keyboard, moving to the offline screen and handling runtime permissions. onError is the entry
 * point for failed requests; it calls setFields, which maps each server field name to a view id
 * and a matching label id through reflection on R.id and marks them with setFieldRed. Every error
 * path dismisses the shared static progress dialog, so a subclass is expected to have created and
 * shown it before a request. The permission check and request feed onRequestPermissionsResult,
 * which may start another request.
 */
package br.com.sybefen.bizzapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.MessagePojo;
import br.com.sybefen.bizzapp.pojos.RestField;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.utils.ConverterUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity abstrata
 */
public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * A single static dialog shared by every activity that extends this class; each error path and
     * isOffline dismiss whatever instance is stored here.
     */
    public static CustomProgressDialog progressDialog;

    /**
     * Only EditText and Spinner are handled; any other view is left untouched and its label stays
     * hidden.
     */
    public void setFieldRed (Object view, TextView label) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setBackgroundResource(R.drawable.edit_round_shape_white_translucent_border_red);
            int padding = ConverterUtil.convertDpToPixels(10.0F, this);
            // Padding is set again after the background swap because a background drawable can
            // replace the view's padding; 10dp is converted to pixels for the current screen
            // density.
            editText.setPadding(padding, padding, padding, padding);
            label.setVisibility(View.VISIBLE);
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.setBackgroundResource(R.drawable.edit_round_shape_white_translucent_border_red);
            int padding = ConverterUtil.convertDpToPixels(10.0F, this);
            spinner.setPadding(padding, padding, padding, padding);
            label.setVisibility(View.VISIBLE);
        }
    }

    public void unsetFieldRed (Object view, TextView label) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setBackgroundResource(R.drawable.default_edittext_empty_background);
            int padding = ConverterUtil.convertDpToPixels(10.0F, this);
            editText.setPadding(padding, padding, padding, padding);
            // INVISIBLE rather than GONE keeps the label's space in the layout, so clearing an
            // error does not make the form jump.
            label.setVisibility(View.INVISIBLE);
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.setBackgroundResource(R.drawable.default_edittext_empty_background);
            int padding = ConverterUtil.convertDpToPixels(10.0F, this);
            spinner.setPadding(padding, padding, padding, padding);
            label.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the text for fields that could not be shown on screen, each as "[name] - detail; ",
     * plus bare "detail; " entries for items without a field name; mapped fields are marked in
     * place and add nothing to the result.
     */
    public String setFields(List<RestField> restFields) {
        StringBuilder fields = new StringBuilder("");
        for (RestField restField : restFields) {
            if (restField.getNaField() != null) {
                try {
                    // Field names from the server map to view ids in R.id
                    View view = findViewById((Integer) R.id.class.getDeclaredField(restField.getNaField())
                            .get(Integer.class));
                    // The label id is the field name prefixed with "lbl", so a field "x" needs
                    // both R.id.x and R.id.lblx to exist; the argument to get is ignored because
                    // R.id fields are static.
                    TextView label = findViewById((Integer) R.id.class.getDeclaredField("lbl" + restField.getNaField())
                            .get(Integer.class));
                    label.setText(restField.getDsDetail());
                    if (view instanceof Spinner) {
                        setFieldRed(view, label);
                    } else {
                        setFieldRed(view, label);
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing id, a missing label view or a failed cast,
                    // drops the field back into the returned text, so a server error is never
                    // silently lost.
                    fields.append("[" + restField.getNaField() + "] - " + restField.getDsDetail());
                    fields.append("; ");
                }
            } else {
                fields.append(restField.getDsDetail());
                fields.append("; ");
            }
        }
        return fields.toString();
    }

    /**
     * The focused view's window token is preferred; the passed view is the fallback, and with
     * neither nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity, View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } else if (inputMethodManager != null && v != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    v.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // toggleSoftInput flips the current state, so calling this while the keyboard is
            // already open can close it.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void onError(RestResultPojo result, Integer...requestCodes) {
        // A null result only closes the dialog and shows nothing to the user.
        if (result == null) {
            progressDialog.dismiss();
            return;
        }
        // A status message wins outright: it is shown alone and any message or field errors in the
        // same result are ignored.
        if (result.getMsgStatus() != null) {
            progressDialog.dismiss();
            Toast.makeText(this, result.getMsgStatus(), Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder dsDetail = new StringBuilder();
        String fields = "";
        if (result.getFields() != null && !result.getFields().isEmpty()) {
            // setFields is called here for its side effect as well, so fields are marked red even
            // when the toast below ends up showing nothing else.
            fields = setFields(result.getFields());
        }
        MessagePojo message = result.getMessage();
        if (message != null || StringUtils.trimToNull(fields) != null) {
            progressDialog.dismiss();
            if (message != null) {
                if (StringUtils.trimToNull(message.getDsMessage()) != null) {
                    dsDetail.append(message.getDsMessage());
                }
            }
            if (StringUtils.trimToNull(fields) != null) {
                dsDetail.append(fields);
            }
            // The message text and the field text are joined with no separator, for example
            // "Invalid data" and "[x] - required; " give "Invalid data[x] - required; ".
            Toast.makeText(this, dsDetail.toString(), Toast.LENGTH_LONG).show();
        } else {
            progressDialog.dismiss();
        }
    }

    public void isOffline() {
        // Unlike onError, this checks the dialog for null and visibility first, so it can be
        // called before any dialog was created.
        if (AbstractActivity.progressDialog != null && AbstractActivity.progressDialog.isShowing()) {
            AbstractActivity.progressDialog.dismiss();
        }
        Intent intent = new Intent(this, OfflineActivity.class);
        startActivity(intent);
    }

    /**
     * Verifica se já possui ou não permissões para os itens
     */
    protected boolean checkIfAlreadyHavePermission() {
        // Returns false at the first permission not granted and true only when every permission in
        // the chain has been granted.
        boolean hasInternetPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        if (!hasInternetPermission) {
            return false;
        } else {
            boolean hasNetworkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!hasNetworkPermission) {
                return false;
            } else {
                boolean hasWakePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
                if (!hasWakePermission) {
                    return false;
                } else {
                    boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (!hasCameraPermission) {
                        return false;
                    } else {
                        boolean hasVibratePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
                        if (!hasVibratePermission) {
                            return false;
                        } else {
                            boolean hasLocation1Permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                            if (!hasLocation1Permission) {
                                return false;
                            } else {
                                boolean hasLocation2Permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                                if (!hasLocation2Permission) {
                                    return false;
                                } else {
                                    boolean hasReadStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                                    if (!hasReadStatePermission) {
                                        return false;
                                    } else {
                                        boolean hasMediaPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                        if (!hasMediaPermission) {
                                            return false;
                                        } else {
                                            boolean readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                            if (!readPermission) {
                                                return false;
                                            } else {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected void requestForSpecificPermission() {
        // Request code 101 is passed, but onRequestPermissionsResult does not read the request
        // code and handles every result the same way.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.CAMERA,
                Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Re-checks live permission state instead of reading grantResults, and asks again while
        // anything is still missing and the user can still be asked for one of them; a permission
        // refused for good is answered at once, so asking again would never end.
        if (!checkIfAlreadyHavePermission()) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    requestForSpecificPermission();
                    return;
                }
            }
        }
    }
}
