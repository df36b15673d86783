/*
 * Shows the logged user's account screen and keeps it in step with the server. Each time the
 * fragment becomes visible it loads the user through GeneralRestful (operation 0), stores the
 * result as the application's logged user and fills the labels from it. Edits made in other
 * activities, and a new photo uploaded to Firebase Storage, are first placed on that same logged
 * user object and then sent with save() (operation 1). Results come back through the
 * CallbackRestful methods, which use the operation code to tell the load and the update apart. The
 * dialog, logout and offline handling also go through this fragment.
 */
package br.com.sybefen.bizzapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.BackToLoginActivity;
import br.com.sybefen.bizzapp.activities.ChangePasswordActivity;
import br.com.sybefen.bizzapp.activities.ChangePhoneNumberActivity;
import br.com.sybefen.bizzapp.activities.ChangeUserDataActivity;
import br.com.sybefen.bizzapp.activities.MapAddressActivity;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.helpers.UserHelper;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;
import br.com.sybefen.bizzapp.utils.ImagePickerUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Fragment} subclass.
 */
public class AccountFragment extends AbstractFragment implements CallbackRestful, View.OnFocusChangeListener {

    private static final String TAG = AccountFragment.class.getName();

    private TextView txtEmail;
    private TextView txtVersionApp;
    private TextView txtVersionCode;

    private TextView txtBi;
    private TextView txtPhone;

    private TextView txtAddress;
    private ImageButton ibtnEditAddress;

    private ImageButton ibtnEditPhone;

    private ImageButton ibtnEditUserData;
    private TextView txtFullNameUser;
    private TextView txtRatingUser;
    private TextView lblChangePassword;

    /**
     * Request codes that onActivityResult uses to tell which started activity returned; each one
     * is handled in its own branch.
     */
    private static final int RC_MAP_ADDRESS = 1;

    private static final int RC_PICK_PHOTO = 2;

    private static final int RC_CHANGE_PHONE_NUMBER = 3;

    private static final int RC_CHANGE_USER_DATA = 4;

    private TextView lblLogout;
    protected ImageView imgUserPhoto;
    private ProgressBar imgUserPhotoProgressBar;

    /**
     * Picker file name: starts as the bare prefix and becomes "image_" plus the click time in
     * milliseconds, for example "image_1500000000000", each time the picker is opened on Jelly
     * Bean or later. getUriFromIntent passes the same name to ImagePickerUtil.getImageUri, so it
     * must not change between the click and the result.
     */
    private String imageName = "image_";
    /** The photo that a new one replaces, until the server has saved the new one. */
    private String oldPhotoUrl;

    protected GeneralRestful generalRestful;

    private SharedPreferencesUtil preference;

    private FirebaseStorage mStorage;
    private StorageReference mStorageRef;

    /**
     * False while a photo upload is running, so that the photo click shows a toast instead of
     * starting a second pick; the upload's success and failure listeners set it back to true.
     */
    private boolean controlImageGalery = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The dialog and the GeneralRestful client are created here, and onHiddenChanged, save()
        // and the callbacks use them later. generalRestful is only built when an activity is
        // attached.
        viewRoot = inflater.inflate(R.layout.fragment_account, container, false);
        preference = SharedPreferencesUtil.getInstance(getActivity());
        this.progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.loading), true);
        findViewsByIds(viewRoot);
        addListeners();
        if (getActivity() != null) {
            generalRestful = new GeneralRestful(getActivity(), this);
        }

        return viewRoot;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the fragment is shown again, not when it is hidden. It shows the loading
        // dialog, which onSucess or onError dismisses, and requests the logged user by chvUsuario
        // as operation 0. The parameters go in the request itself, so getParameters returns null
        // for operation 0.
        if (!hidden) {
            this.progressDialog.show();
            UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();

            Map<String, String> params = new HashMap<>();
            params.put("chvUsuario", usuario.getChvUsuario());
            generalRestful.executeWithParams(Request.Method.GET, "auth/find-by-id", params, 0);
        }
    }


    /**
     * Relaciona os elementos da tela (XML) com os atributos do objeto
     *
     * @param v tela parent
     */
    private void findViewsByIds(View v) {
        // The Storage instance is created together with the view lookup; onActivityResult and
        // onSucess depend on it for uploads and deletions.
        mStorage = FirebaseStorage.getInstance();
        imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
        txtFullNameUser = v.findViewById(R.id.txtFullNameUser);
        txtRatingUser = v.findViewById(R.id.txtRatingUser);
        lblLogout = v.findViewById(R.id.lblLogout);
        imgUserPhotoProgressBar = v.findViewById(R.id.imgUserPhotoProgressBar);

        txtEmail = v.findViewById(R.id.txtEmail);

        txtBi = v.findViewById(R.id.txtBi);

        txtAddress = v.findViewById(R.id.txtAddress);
        txtPhone = v.findViewById(R.id.txtPhone);

        txtVersionApp = v.findViewById(R.id.txtVersionApp);
        txtVersionCode = v.findViewById(R.id.txtVersionCode);

        lblChangePassword = v.findViewById(R.id.lblChangePassword);
        ibtnEditUserData = v.findViewById(R.id.ibtnEditUserData);
        ibtnEditAddress = v.findViewById(R.id.ibtnEditAddress);
        ibtnEditPhone = v.findViewById(R.id.ibtnEditPhone);
    }

    /**
     * Adiciona os listeners
     */
    private void addListeners() {

        ibtnEditUserData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToChangeUserData = new Intent(getActivity(), ChangeUserDataActivity.class);
                goToChangeUserData.putExtra("actualFullName", txtFullNameUser.getText().toString());
                goToChangeUserData.putExtra("actualBI", txtBi.getText().toString());
                startActivityForResult(goToChangeUserData, RC_CHANGE_USER_DATA);
            }
        });
        ibtnEditAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMapAddress = new Intent(getActivity(), MapAddressActivity.class);
                goToMapAddress.putExtra("source", "account");
                startActivityForResult(goToMapAddress, RC_MAP_ADDRESS);
            }
        });
        ibtnEditPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToChangePhone = new Intent(getActivity(), ChangePhoneNumberActivity.class);
                goToChangePhone.putExtra("actualPhone", txtPhone.getText().toString());
                startActivityForResult(goToChangePhone, RC_CHANGE_PHONE_NUMBER);

            }
        });

        lblChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToChangePassword = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(goToChangePassword);
            }
        });
        lblLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns off the stay-logged preference before leaving, so that the login screen
                // does not sign in again on its own. CLEAR_TASK with NEW_TASK removes the existing
                // back stack, and finish() closes the host activity as well.
                preference.setValue("inStayLogged", false);
                Intent backToLoginActivity = new Intent(getActivity(), BackToLoginActivity.class);
                backToLoginActivity.putExtra("calling-activity", AccountFragment.class.getSimpleName());
                backToLoginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(backToLoginActivity);
                getActivity().finish();
            }
        });

        imgUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blocks a new pick while an upload is running; the flag is reset by the upload
                // listeners in addListenersFirebasePhoto.
                if (!controlImageGalery) {
                    Toast.makeText(getActivity(), getString(R.string.loading_photos), Toast.LENGTH_SHORT).show();
                } else {
                    Intent photoPickerIntent;
                    // On Jelly Bean or later the helper builds the intent with a fresh timestamped
                    // file name; on older versions only the plain camera capture intent is used,
                    // and imageName keeps its previous value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageName = "image_" + new Date().getTime();
                        photoPickerIntent = ImagePickerUtil.getPickImageIntent(getActivity(), imageName);
                    } else {
                        photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    }

                    startActivityForResult(photoPickerIntent, RC_PICK_PHOTO);
                }

            }
        });
    }

    private void setLabels() {
        try {

            // A failure to read the package info is only logged, so the user fields below are
            // still filled.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = getString(R.string.app_version) + " " + pInfo.versionName;
            txtVersionApp.setText(version);
            String versionCode = getString(R.string.version_code) + " " + pInfo.versionCode;
            txtVersionCode.setText(versionCode);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();
        // Each field is shown untrimmed, unless it is null or only whitespace, in which case it is
        // shown as "". For example "  Rua A " is displayed as is, while "   " becomes "".
        String userAddress = StringUtils.trimToNull(usuario.getDesStringEndereco()) != null ? usuario.getDesStringEndereco() : "";
        String userName = StringUtils.trimToNull(usuario.getDesNome()) != null ? usuario.getDesNome() : "";

        String userBi = StringUtils.trimToNull(usuario.getDesBi()) != null ? usuario.getDesBi() : "";
        String userPhoneNumber = StringUtils.trimToNull(usuario.getDesTelefonePrin()) != null ? usuario.getDesTelefonePrin() : "";
        String userEmail = StringUtils.trimToNull(usuario.getDesEmail()) != null ? usuario.getDesEmail() : "";
        // The rating's text is given the suffix "/5"; a rating whose toString is "4" is shown as
        // "4/5".
        String userRating = usuario.getRating().toString() + "/5";

        // The photo is loaded only when a URL exists; otherwise the image view keeps whatever it
        // showed before.
        if (usuario.getDesUrlImagem() != null) {
            FileUtils.processImageWithGlide(this.getActivity(), imgUserPhoto, usuario.getDesUrlImagem(), 300, 400, true);
        }

        txtAddress.setText(userAddress);
        txtFullNameUser.setText(userName);

        txtBi.setText(userBi);
        txtPhone.setText(userPhoneNumber);
        txtEmail.setText(userEmail);
        txtRatingUser.setText(userRating);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so nothing is saved and the labels are left as
        // they were.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == RC_MAP_ADDRESS) {

                // The new address is read from the logged user, not from the returned intent, so
                // whatever the logged user holds on return is shown and then sent by save().
                UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();

                String userAddress = StringUtils.trimToNull(usuario.getDesStringEndereco()) != null ? usuario.getDesStringEndereco() : "";
                txtAddress.setText(userAddress);

                this.save();
            } else if (requestCode == RC_PICK_PHOTO) {

                // The preview is set from the picked image before the upload starts, so the new
                // photo shows even while the upload is running.
                Uri imagemSelecionada = getUriFromIntent(data, resultCode);

                FileUtils.processImageWithGlide(this.getActivity(), imgUserPhoto, imagemSelecionada, 300, 400, true);

                UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();

                UploadTask uploadTask = null;
                StorageReference storageRef = null;
                if (imagemSelecionada != null) {

                    // Each user's photos are kept under a folder named by the user's code, and
                    // each upload gets a new "photo_" file named by the current time in
                    // milliseconds, so an earlier file is never overwritten.
                    mStorageRef = mStorage.getReference("cli_profile_photo/" + usuario.getCodUsuario().toString());

                    try {
                        // The compressed copy is what gets uploaded. If compression throws,
                        // uploadTask stays null, no listeners are added and only the error toast
                        // appears.
                        Uri uriCompress = FileUtils.compressImage(this.getContext(), imagemSelecionada);
                        storageRef = mStorageRef.child("photo_" + new Date().getTime());
                        uploadTask = storageRef.putFile(uriCompress);
                    } catch (IOException e) {
                        notifyError(getActivity().getString(R.string.error_message_proccess_image));
                    }

                } else {
                    notifyError(getActivity().getString(R.string.error_message_proccess_file));
                }

                // The gallery lock and the progress bar are switched on only when an upload has
                // really started, so a failed compression leaves the photo click usable.
                if (uploadTask != null) {
                    controlImageGalery = false;
                    imgUserPhotoProgressBar.setVisibility(View.VISIBLE);
                    //Adiciona os listeners de progress, sucesso e falha
                    addListenersFirebasePhoto(uploadTask, storageRef, getActivity().getString(R.string.error_message_proccess_image));
                }


            } else if (requestCode == RC_CHANGE_PHONE_NUMBER) {
                // As with the address, the phone number is taken from the logged user and then
                // saved with operation 1.
                UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();
                String userPhone = StringUtils.trimToNull(usuario.getDesTelefonePrin()) != null ? usuario.getDesTelefonePrin() : "";
                txtPhone.setText(userPhone);

                this.save();

            } else if (requestCode == RC_CHANGE_USER_DATA) {

                // Name and BI are refreshed together from the logged user before one save() sends
                // the whole user.
                UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();
                String userName = StringUtils.trimToNull(usuario.getDesNome()) != null ? usuario.getDesNome() : "";
                String userBi = StringUtils.trimToNull(usuario.getDesBi()) != null ? usuario.getDesBi() : "";

                txtFullNameUser.setText(userName);
                txtBi.setText(userBi);

                this.save();
            }
        }
    }

    /**
     * Metodo utilitario para capturar a Uri da imagem dado um objeto Intent
     *
     * @param data
     * @param resultCode
     * @return
     */
    private Uri getUriFromIntent(Intent data, int resultCode) {
        // A gallery pick returns the image in the intent's data. Otherwise, on Jelly Bean or
        // later, the helper finds the image, for example a camera capture, by the stored
        // imageName. On older versions it returns null, which onActivityResult reports as a file
        // error.
        if (data != null && data.getData() != null) {
            return data.getData();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return ImagePickerUtil.getImageUri(this.getActivity(), resultCode, data, imageName);
            }
        }
        return null;
    }

    /**
     * Adiciona os listeners de progresso para salvar uma foto no firebase
     *
     * @param uploadTask
     * @param photoRef
     */
    private void addListenersFirebasePhoto(UploadTask uploadTask, final StorageReference photoRef, final String error) {
        if (uploadTask != null) {
            try {
                uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @SuppressWarnings("VisibleForTests")
                    @Override
                    public void onProgress(final UploadTask.TaskSnapshot taskSnapshot) {
                        // Progress values are byte counts. For 2,000,000 total bytes and 500,000
                        // sent, the bar shows a quarter filled.
                        imgUserPhotoProgressBar.setMax((int) taskSnapshot.getTotalByteCount());
                        imgUserPhotoProgressBar.setProgress((int) taskSnapshot.getBytesTransferred());
                    }
                }).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        // Rethrowing the upload's exception makes the chained task fail, so the
                        // failure listener below handles both a failed upload and a failed
                        // download URL lookup.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        // The download URL is asked for from the same reference that was uploaded,
                        // so the URL saved on the user points to this new file.
                        return photoRef.getDownloadUrl();
                    }
                }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @SuppressWarnings("VisibleForTests")
                    @Override
                    public void onSuccess(@NonNull Uri downloadUri) {
                        // The bar is filled before it is hidden, and then reset to 0 so the next
                        // upload starts from empty.
                        imgUserPhotoProgressBar.setProgress(imgUserPhotoProgressBar.getMax());

                        String photoUrlToSave = downloadUri.toString();

                        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();

                        oldPhotoUrl = user.getDesUrlImagem();
                        // The new URL is put on the logged user before save(), so the update
                        // request carries it. The previous photo is deleted once the server has
                        // saved it (onSucess).
                        user.setDesUrlImagem(photoUrlToSave);

                        save();

                        imgUserPhotoProgressBar.setVisibility(View.GONE);
                        imgUserPhotoProgressBar.setProgress(0);

                        controlImageGalery = true;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // After any failure the bar is hidden and the lock is released, so the
                        // user can pick another photo; the logged user's URL is left unchanged
                        // here.
                        notifyError(error);
                        imgUserPhotoProgressBar.setVisibility(View.GONE);
                        controlImageGalery = true;
                    }
                });

            } catch (Exception e) {
                // Errors thrown while the listeners are being attached are reported with the same
                // message as an upload failure.
                notifyError(error);
            }
        } else {
            notifyError(error);
        }
    }

    private void notifyError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public JSONObject getParameters(Integer... operation) throws JSONException {
        // Only the update (operation 1) sends a body, which UserHelper builds from the activity.
        // The load (operation 0) sends its key as request parameters, so any other operation gets
        // null.
        if (operation[0] == 1) {
            return UserHelper.setUserParam(getActivity());
        } else {
            return null;
        }
    }

    @Override
    public Object json2Object(Object result, Integer... operation) throws JSONException {

        // The load and the update both answer with a user, so both are parsed into a UserPojo; any
        // other operation gives null.
        if (operation[0] == 0 || operation[0] == 1) {
            return UserHelper.getUserPojo(result);
        } else {
            return null;
        }

    }

    @Override
    public void onSucess(Object result, Integer... operation) {
        // Both operations replace the application's logged user with the server's copy before
        // setLabels, so the labels show what the server holds rather than the local edits.
        if (operation[0] == 0) {
            UserPojo user = (UserPojo) result;
            BizzappApplication.getInstance().setUsuarioLogado(user);
            setLabels();
        } else if (operation[0] == 1) {
            UserPojo user = (UserPojo) result;
            BizzappApplication.getInstance().setUsuarioLogado(user);
            setLabels();
            // The previous photo is deleted only once the server holds another one, and only if it
            // was not null or blank. The deletion result is not observed.
            if (StringUtils.trimToNull(oldPhotoUrl) != null && !oldPhotoUrl.equals(user.getDesUrlImagem())) {
                mStorage.getReferenceFromUrl(oldPhotoUrl).delete();
            }
            // Cleared after each update succeeds, so a later update that does not change the photo
            // does not delete the current one.
            oldPhotoUrl = null;
            Toast.makeText(getActivity(), getString(R.string.account_update_success), Toast.LENGTH_SHORT).show();
        }
        // The dialog is dismissed only if it is showing, because save() sends its request without
        // opening it.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onError(RestResultPojo resp, Integer... operation) {

        // The dialog is closed first, so an error never leaves the screen blocked by a spinner.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // The toast prefers the detailed message in the response, then its status text, and uses
        // the generic service error when there is no response at all.
        if (resp != null) {
            if (resp.getMessage() != null) {
                Toast.makeText(getActivity(), resp.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), resp.getMsgStatus(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void isOffline() {
        // When there is no connection, the offline screen is opened on top of this one; the
        // fragment's state is left as it is.
        Intent offlineActivity = new Intent(getActivity(), OfflineActivity.class);
        startActivity(offlineActivity);
    }


    /**
     * Sends the whole logged user, built by getParameters for operation 1, to the update endpoint;
     * its result comes back to onSucess or onError with operation 1.
     */
    private void save() {
        generalRestful.execute(Request.Method.POST, "auth/update-user", 1);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        changeBackgroundForm(v, hasFocus);
    }

    /**
     * Altera o background e o padding do elemento
     *
     * @param v        View
     * @param hasfocus Foco
     */
    private void changeBackgroundForm(View v, boolean hasfocus) {
        // Only EditText views change; focus changes on any other view are ignored.
        if (v instanceof EditText) {
            EditText editText = (EditText) v;
            // The 10dp padding is applied again after every background change, because setting a
            // background drawable can replace the view's padding.
            int padding = ConverterUtil.convertDpToPixels(10F, getActivity());
            // A disabled field keeps the unfocused background even when it has focus, and the soft
            // keyboard is only requested for an enabled field.
            if (hasfocus && editText.isEnabled()) {
                editText.setBackgroundResource(R.drawable.line_shape_white_translucent);
                editText.setPadding(padding, padding, padding, padding);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            } else {
                editText.setBackgroundResource(R.drawable.edit_round_shape_white_translucent_whithout_border);
                editText.setPadding(padding, padding, padding, padding);
            }
        }
    }
}
