/*
 * Shows one professional's public profile and lets the user start a service request with up to
 * four photos and one video attached. onCreate reads the professional's ids from the launching
 * intent and sends a GET for the profile; json2Object turns the reply into a ProfessionalPojo, and
 * onSucess fills the header, gallery, price table, attendance modes, ratings and links from it.
 * The schedule button slides up the day panel and asks for a request serial number; once it
 * arrives, a CalendarControl is built, and the serial also names the Firebase Storage folder for
 * attachments. Picked images and videos go through onActivityResult, optional compression in an
 * AsyncTask, and an upload whose listeners swap the local path for the download URL. The
 * controlImageGalery and controlVideoGalery flags are shared by all these steps: they block new
 * picks, and change how deletions behave, while an upload is running.
 */
package br.com.sybefen.bizzapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.helpers.LogHelper;
import br.com.sybefen.bizzapp.pojos.EvaluationPojo;
import br.com.sybefen.bizzapp.pojos.ImagesVideoSolicitationPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionalSchedulePojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.ServicePojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.ApplicationUtil;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;
import br.com.sybefen.bizzapp.utils.ImagePickerUtil;
import br.com.sybefen.bizzapp.utils.JSONUtil;
import br.com.sybefen.bizzapp.utils.VideoUtil;

import com.android.volley.Request;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.iceteck.silicompressorr.SiliCompressor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CallbackRestful and hands itself to its own GeneralRestful. The two requests it makes
 * are told apart by their index: 0 is the profile request and REQUEST_CODE_SERIAL_SOLICITAION is
 * the serial-number request.
 */
public class ProfessionalDetailActivity extends AppCompatActivity implements CallbackRestful {

    private static final String TAG = ProfessionalDetailActivity.class.getName();

    /**
     * Set once in onCreate from the launching intent's extras. codUsuarioProfissional is only used
     * to hide the footer when the logged user is viewing their own profile, and codProfissional is
     * the single parameter of the profile request.
     */
    private Integer         codUsuarioProfissional;
    private Integer         codProfissional;
    /**
     * When both are present, json2Object keeps only the services of this category and subcategory.
     */
    private Integer         codCategoria;
    private Integer         codSubCategoria;
    /**
     * indDisponibilityNow and distance come from the caller rather than from the profile reply.
     * json2Object copies them into the ProfessionalPojo, and setLabels shows them.
     */
    private Integer         indDisponibilityNow;
    private BigDecimal      distance;
    /**
     * Stays null until the serial-sequence request answers. Every upload path builds its storage
     * folder from it as scheduling_gallery/<serial>, e.g. scheduling_gallery/42 for serial 42.
     */
    private Integer         serialSeqSolicitation = null;
    /**
     * A REST request index, not an activity request code. json2Object and onSucess compare
     * integers[0] with it, and it differs from 0, the profile request's index.
     */
    private static final Integer REQUEST_CODE_SERIAL_SOLICITAION = 10;

    /**
     * Created by onCreate, one per screen, so no screen shows or dismisses another's.
     */
    private CustomProgressDialog progressDialog;

    private ImageView            imgPhotoProfessional;
    private ImageButton          ibtnBack;
    private TextView             txtProfessionalName;
    private TextView             txtProfessionalRating;
    private TextView             txtDistance;
    private TextView             txtRatings;
    private TextView             txtAbout;
    private TextView             txtQtdServices;

    private GridLayout  gridLayoutGallery;
    private Button      btnScheduleService;
    private LinearLayout      containerSiteAndSocialMedia;
    private LinearLayout      containerServicePrices;
    private LinearLayout      containerAttendance;
    private LinearLayout      containerListRatings;
    private ImageView         imgSite;
    private ImageView         imgTwitter;
    private ImageView         imgInstagram;
    private ImageView         imgFacebook;
    private ImageView         imgGooglePlus;
    private LinearLayout      layoutDayTable;
    private LinearLayout      layoutBlackTransparent;
    private TextView          txtImmediateAvailability;
    private LinearLayout      layoutAbout;
    private LinearLayout      layoutSocialNetwork;
    private RelativeLayout    layoutGallery;
    private RelativeLayout    layoutRatings;
    private TextView          txtCancelButton;
    private LinearLayout      layoutButtonFixedFooter;
    private LinearLayout      layoutBackSelectDay;

    private ProfessionalPojo professionalPojo;

    /**
     * Created with this activity both as its context and as its callback.
     */
    protected GeneralRestful generalRestful = new GeneralRestful(this, this);

    private LogHelper logHelper;

    private FirebaseStorage mStorage;
    private StorageReference mStorageRef;
    /**
     * Name passed to the image picker; addIntentForImage sets it on each pick.
     */
    private String imageName = "image_";
    /**
     * Cap on attached images. checkNewImageUpload refuses a fifth pick, and loadImages hides the
     * add tile once the list holds four.
     */
    private int maxPhotos = 4;
    /**
     * True when no image upload is running. It goes false right before an image upload's listeners
     * are attached, and back to true when that upload succeeds or fails. While it is false, new
     * picks and image deletions are refused with a toast.
     */
    private boolean controlImageGalery = true;
    /**
     * True when no video is being picked, compressed or uploaded. onActivityResult clears it as
     * soon as a video URI arrives. It returns to true when the video is too long, when its upload
     * ends, or when the user deletes the video mid-upload.
     */
    private boolean controlVideoGalery = true;
    /**
     * The single attached video. It starts as its content URI string, becomes a local file path
     * when one can be resolved, then the compressed file's path, and finally the download URL once
     * its upload succeeds. It is null after deletion.
     */
    private String urlVideo;
    /**
     * Last path segment of the picked video's URI, handed to the compression task together with
     * urlVideoToCompress.
     */
    private String videoLastPathSegment;
    private VideoUtil videoUtil;
    private PlayerView playerView;
    /**
     * Activity request codes for the image and video pickers. onActivityResult dispatches on them,
     * and any other code falls to its last branch.
     */
    private int RC_PICK_IMAGE = 1;
    private int RC_PICK_VIDEO = 2;
    /**
     * Input path for compressVideo, set just before it is called.
     */
    private String urlVideoToCompress;
    private TextView txtWait;
    private TextView txtAddVideo;
    private RelativeLayout layoutVideo;
    private LinearLayout layoutAddImage;
    private RelativeLayout layoutAddVideo;
    private LinearLayout containerImages;
    private LinearLayout layoutProgress;
    /**
     * Attachments in the order they were added, until a deletion sorts them. Each entry starts
     * with a local path or URI in desImagem, which addListenersFirebaseImage replaces with the
     * download URL after the upload.
     */
    private List<ImagesVideoSolicitationPojo> lsImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_professional_detail);

        progressDialog = new CustomProgressDialog(ProfessionalDetailActivity.this, getString(R.string.loading), true);

        logHelper = new LogHelper(ProfessionalDetailActivity.class, this);

        //Recupera os parâmetros passados na intent
        Intent intent = getIntent();
        // Each extra is cast straight to its type, so the keys and types must match what the
        // launching screen put in. A missing key gives null.
        codUsuarioProfissional = (Integer) intent.getExtras().get("codUsuarioProfissional");
        codProfissional        = (Integer) intent.getExtras().get("codProfissional");
        codCategoria           = (Integer) intent.getExtras().get("codCategoria");
        codSubCategoria        = (Integer) intent.getExtras().get("codSubCategoria");
        indDisponibilityNow    = (Integer) intent.getExtras().get("indDisponibilityNow");
        distance               = (BigDecimal) intent.getExtras().get("distance");

        mStorage = FirebaseStorage.getInstance();
        findViewsByIds();

        // Anonymous users see no site or social-media links at all, whatever the profile holds.
        if(BizzappApplication.getInstance().isAnonimousUser()){
            containerSiteAndSocialMedia.setVisibility(View.GONE);
        }
        addListeners();

        UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();
        // When the logged user is the professional shown, the fixed footer is hidden, which
        // removes the schedule button from their own profile. Integer.equals compares values, so
        // 15 and 15 match even as separate objects.
        if(usuario != null && usuario.getCodUsuario() != null && usuario.getCodUsuario().equals(codUsuarioProfissional)){
            layoutButtonFixedFooter.setVisibility(View.GONE);
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("codProfissional", codProfissional);
        // The dialog is shown before the request so that onSucess or onError can dismiss it. Index
        // 0 marks this as the profile request.
        progressDialog.show();
        generalRestful.executeWithParams(Request.Method.GET, "professional/find-by-id", parameters, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, meaning any result other than RESULT_OK, are ignored entirely and leave
        // the flags as they were.
        if (resultCode == RESULT_OK) {
            Uri uri = null;
            String filePath = null;
            if (requestCode == RC_PICK_IMAGE) {
                uri = getUriFromIntent(data, resultCode);

                if(uri == null){
                    return;
                }
                filePath = uri.toString();
                // When the external storage root is a directory, compression runs in
                // ImageCompressAsyncTask, which then adds and uploads the picture itself.
                // Otherwise the same add-and-upload steps run here on the picked URI.
                String innerPath = Environment.getExternalStorageDirectory().toString();
                File outPutDir = new File(innerPath);

                if(outPutDir.isDirectory()){
                    new ImageCompressAsyncTask(ProfessionalDetailActivity.this).execute(filePath, outPutDir);

                }else{
                    // The entry is added before the upload starts, so its tile appears right away
                    // with its progress bar. addListenersFirebaseImage later swaps desImagem for
                    // the download URL in this same object.
                    ImagesVideoSolicitationPojo img = new ImagesVideoSolicitationPojo();
                    img.setIndInativo(0);
                    img.setDesImagem(filePath);
                    img.setTipo(1);// 1 - imagem
                    lsImages.add(img);

                    // lsImages.size() right after the add is the new entry's 1-based position,
                    // e.g. 3 for the third picture. This matches the numbering loadImages uses.
                    View imagemAdicionada = addImageToGallery(img, lsImages, lsImages.size());
                    ProgressBar progressBar = imagemAdicionada.findViewById(R.id.imageProgressBar);
                    progressBar.setVisibility(View.VISIBLE);

                    UploadTask uploadTask = null;
                    StorageReference fileRef = null;
                    if(uri != null){
                        //Upload file to firebase
                        mStorageRef = mStorage.getReference("scheduling_gallery/"+serialSeqSolicitation.toString());
                        try {

                            Uri convertPicture = FileUtils.compressImage(ProfessionalDetailActivity.this, uri);

                            fileRef = mStorageRef.child("image_" + (new Date().getTime()));
                            uploadTask = fileRef.putFile(convertPicture);

                        } catch (IOException e) {
                            // On an IOException uploadTask stays null. The entry then remains in
                            // the list with its local path, and the image flag is left true.
                            notifyError(getString(R.string.error_message_proccess_image));
                        }
                    }else{
                        notifyError(getString(R.string.error_message_proccess_file));
                    }

                    if(uploadTask != null){
                        // The flag is set only once a task exists, so a failed compression never
                        // leaves it stuck at false.
                        controlImageGalery = false;
                        addListenersFirebaseImage(uploadTask, fileRef, img, progressBar, getString(R.string.error_message_proccess_image), false);
                    }

                    return;
                }
            }else if(requestCode == RC_PICK_VIDEO){
                uri = getUriFromIntent(data, resultCode);

                if(uri == null){
                    return;
                }

                urlVideo = uri.toString();
                // Cleared before any check, so no second pick can start while this one is handled.
                // The too-long branch below sets it back.
                controlVideoGalery = false;

                // First the URI itself is looked up in the media provider. A null result means no
                // _data value was found for it.
                filePath = getFilePathFromContentUri(uri);
                if(filePath == null){
                    //Tenta localizar o vídeo no MediaStore pelo id do último segmento
                    Uri contentUri = MediaStore.Video.Media.getContentUri("external");
                    // For a last segment like video:1234, everything after the first ':' is kept,
                    // so the lookup goes to the external video table with id 1234. A segment
                    // without ':' is used whole, because indexOf gives -1 and substring(0) returns
                    // the full string.
                    String vId = uri.getLastPathSegment();

                    if(vId != null){
                        vId = vId.substring(vId.indexOf(':') + 1);
                        filePath = getFilePathFromContentUri(Uri.parse(contentUri.toString() + "/" + vId));
                    }

                    // Without a file path there is nothing to compress or measure. The video is
                    // shown and uploaded straight from its content URI, and no duration limit is
                    // applied.
                    if(filePath == null){
                        logHelper.info("VIDEO SEM COMPRESSAO - PROVAVELMENTE RECENTES - SOLICITACAO");
                        layoutAddVideo.setVisibility(View.GONE);
                        txtAddVideo.setVisibility(View.GONE);
                        layoutVideo.setVisibility(View.VISIBLE);
                        addVideo();
                        txtWait.setText(R.string.wait_uploading_video_no_compression);
                        txtWait.setVisibility(View.VISIBLE);

                        ImagesVideoSolicitationPojo img = new ImagesVideoSolicitationPojo();
                        img.setIndInativo(0);
                        img.setDesImagem(urlVideo);
                        img.setTipo(2);// 2 - video

                        ProgressBar progressBar = layoutVideo.findViewById(R.id.imageProgressBar);
                        progressBar.setVisibility(View.VISIBLE);

                        UploadTask uploadTask = null;
                        StorageReference fileRef = null;
                        if(uri != null){
                            //Upload file to firebase
                            mStorageRef = mStorage.getReference("scheduling_gallery/"+serialSeqSolicitation.toString());
                            // Uncompressed uploads are named by epoch millis alone, with no
                            // prefix, under the same request folder.
                            fileRef = mStorageRef.child(String.valueOf(new Date().getTime()));
                            uploadTask = fileRef.putFile(uri);
                        }else{
                            notifyError(getString(R.string.error_message_proccess_file));
                        }

                        if(uploadTask != null){
                            addListenersFirebaseImage(uploadTask, fileRef, img, progressBar, getString(R.string.error_message_proccess_video), true);
                        }

                        return;
                    }
                }

                // From here on urlVideo is a local file path, used both for the size and as the
                // compressor's input.
                urlVideo = filePath;

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this, uri);
                // The duration arrives as milliseconds in a string, and Long.parseLong needs it to
                // be present and numeric.
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Long timeInMillisec = Long.parseLong( time );
                // release() declares IOException from API 33 on.
                try { retriever.release(); } catch (IOException ignored) { }

                // Integer division drops the fraction: 30,999 ms becomes 30 s and passes, while
                // 31,000 ms becomes 31 s and is refused.
                timeInMillisec = timeInMillisec / 1000;

                // Only videos of up to 30 seconds are accepted. The toast shows the actual length:
                // 45 s gives 45s, 60 s gives 1min, and 95 s gives 1min35s.
                if(timeInMillisec > 30){
                    String tempo = timeInMillisec + "s";

                    if(timeInMillisec > 59){
                        long minutos = timeInMillisec / 60;
                        long segundos = timeInMillisec % 60;

                        tempo = minutos + "min";
                        if(segundos > 0){
                            tempo += segundos + "s";
                        }
                    }

                    Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.time_video_allowed) + "\n" + getString(R.string.video_time) + " " + tempo, Toast.LENGTH_LONG).show();

                    // The pick is rejected. The flag goes back to true and no view changes, so the
                    // user can pick again.
                    controlVideoGalery = true;
                    return;
                }

                File videoCompactado = new File(urlVideo);
                // The size is only logged. 2,048 bytes gives 2.0 KB, while 3,145,728 bytes gives
                // 3072 KB, which at 1024 KB or more is shown as 3.0 MB.
                float sizeKb = videoCompactado.length() / 1024.0F;

                String size = sizeKb + " KB";
                if(sizeKb >= 1024.0F){
                    size = (sizeKb / 1024.0F) + " MB";
                }

                layoutAddVideo.setVisibility(View.GONE);
                txtAddVideo.setVisibility(View.GONE);
                // The progress layout covers the wait while VideoCompressAsyncTask runs. Its
                // onPostExecute hides the layout and shows the player.
                layoutProgress.setVisibility(View.VISIBLE);


                logHelper.info("VIDEO to compress - SOLICITACAO - Size not compressed: " + size);
                videoLastPathSegment = uri.getLastPathSegment();
                urlVideoToCompress = urlVideo;
                txtWait.setText(R.string.wait_compressing_video);
                txtWait.setVisibility(View.VISIBLE);
                compressVideo();
            }else{
                // Without extras there is no 'concluded' value to read, so nothing happens.
                if(data == null || data.getExtras() == null){
                    return;
                }
                // Results from other screens land here. When the condition holds, the 'concluded'
                // value is passed on to this screen's caller as RESULT_OK, and this screen closes.
                int concluido = data.getIntExtra("concluded", 0);
                if(concluido != 0 && requestCode == 1 || requestCode == 2 || requestCode == 3){
                    Intent intent = new Intent();
                    intent.putExtra("concluded", concluido);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the media provider's _data column;
     * MediaStore.Images.Media.DATA names the same column that video rows carry. A null cursor
     * falls back to the URI's encoded path, while a cursor with no rows gives null. The cursor is
     * closed whether or not a row was found.
     */
    private String getFilePathFromContentUri(Uri uri) {
        String filePath = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        Cursor cursor = getContentResolver().query(uri,
                filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();

        } else
            filePath = uri.getEncodedPath();

        return filePath;
    }

    /**
     * Compresses urlVideoToCompress into the public Movies directory, and the task's result then
     * drives display and upload. It runs only after the duration check in onActivityResult has
     * passed.
     */
    private void compressVideo(){
        String outPutDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        new VideoCompressAsyncTask(ProfessionalDetailActivity.this).execute(urlVideoToCompress, outPutDir, videoLastPathSegment);
    }

    /**
     * Encontra os views do Layout por seus IDs
     */
    private void findViewsByIds(){
        // Must run after setContentView and before addListeners or any load method, since all of
        // them use these fields.
        imgPhotoProfessional    = findViewById(R.id.imgPhotoProfessional);
        ibtnBack                = findViewById(R.id.ibtnBack);
        txtProfessionalName     = findViewById(R.id.txtProfessionalName);
        txtProfessionalRating   = findViewById(R.id.txtProfessionalRating);
        txtDistance             = findViewById(R.id.txtDistance);
        txtRatings             = findViewById(R.id.txtRatings);
        txtAbout                = findViewById(R.id.txtAbout);
        txtQtdServices          = findViewById(R.id.txtQtdServices);
        gridLayoutGallery       = findViewById(R.id.gridLayoutGallery);
        btnScheduleService      = findViewById(R.id.btnScheduleService);
        containerSiteAndSocialMedia    = findViewById(R.id.containerSiteAndSocialMedia);
        containerServicePrices          = findViewById(R.id.containerServicePrices);
        containerAttendance    = findViewById(R.id.containerAttendance);
        containerListRatings    = findViewById(R.id.containerListRatings);
        imgSite                 = findViewById(R.id.imgSite);
        imgTwitter              = findViewById(R.id.imgTwitter);
        imgInstagram            = findViewById(R.id.imgInstagram);
        imgFacebook             = findViewById(R.id.imgFacebook);
        imgGooglePlus           = findViewById(R.id.imgGooglePlus);
        layoutDayTable          = findViewById(R.id.layoutDayTable);
        layoutBlackTransparent  = findViewById(R.id.layoutBlackTransparent);
        layoutButtonFixedFooter = findViewById(R.id.layoutButtonFixedFooter);
        layoutBackSelectDay  = findViewById(R.id.layoutBackSelectDay);
        txtImmediateAvailability = findViewById(R.id.txtImmediateAvailability);
        txtCancelButton = findViewById(R.id.cancel_button);
        layoutAbout = findViewById(R.id.layoutAbout);
        layoutSocialNetwork = findViewById(R.id.layoutSocialNetwork);
        layoutGallery = findViewById(R.id.layoutGallery);
        layoutRatings = findViewById(R.id.layoutRatings);
        txtWait = findViewById(R.id.txtWait);
        txtAddVideo = findViewById(R.id.txtAddVideo);
        layoutVideo = findViewById(R.id.layoutVideo);
        layoutAddImage = findViewById(R.id.layoutAddImage);
        layoutAddVideo = findViewById(R.id.layoutAddVideo);
        containerImages = findViewById(R.id.containerImages);
        layoutProgress = findViewById(R.id.layoutProgress);
    }

    /**
     * Adiciona os listeners dos componentes do Layout
     */
    private void addListeners(){
        imgPhotoProfessional.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Until the professional is loaded (or when that failed) there is no photo.
                if(professionalPojo != null && StringUtils.trimToNull(professionalPojo.getUrlPhoto()) != null){
                    List<String> listPhotos = new ArrayList<>();
                    listPhotos.add(professionalPojo.getUrlPhoto());
                    Intent intent = new Intent(ProfessionalDetailActivity.this, PhotosGalleryPagerActivity.class);
                    // The single photo is sent as a one-item list at index 0, the same extras that
                    // the gallery grid uses.
                    intent.putExtra("listPhotos", (Serializable) listPhotos);
                    intent.putExtra("indexPhoto", 0);
                    startActivity(intent);
                }

            }
        });

        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnScheduleService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar needs the professional, so nothing starts until it is loaded.
                if(professionalPojo == null){
                    return;
                }
                // The serial request has no progress dialog of its own. The panel slides up at
                // once, and CalendarControl is only built when the serial arrives in onSucess.
                generalRestful.execute(Request.Method.GET, "solicitation/find-serial-sequence-solicitation", REQUEST_CODE_SERIAL_SOLICITAION);
                layoutButtonFixedFooter.setVisibility(View.GONE);
                slide(View.VISIBLE);
            }
        });

        // Both the back row and the cancel text close the day panel, and slide(View.GONE) also
        // brings the footer back.
        layoutBackSelectDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slide(View.GONE);
            }
        });

        txtCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slide(View.GONE);
            }
        });



        // Both add tiles first check the in-flight flags and the limits, and only then open a
        // picker.
        layoutAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNewImageUpload(RC_PICK_IMAGE);
            }
        });

        layoutAddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVideoUpload();
            }
        });
    }

    /**
     * Shows or hides the day panel and the dimming layer. Visibility is set first; then the panel
     * plays a 200 ms slide from one parent height below into place, and the layer a 200 ms
     * fade-in. The same two animations run whether the panel is shown or hidden. Hiding also
     * restores the footer that the schedule button hid.
     */
    private void slide(int visibilidade){
        layoutDayTable.setVisibility(visibilidade);
        // bringToFront raises the panel over its siblings in the parent.
        layoutDayTable.bringToFront();
        TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0f,Animation.RELATIVE_TO_PARENT,0f,Animation.RELATIVE_TO_PARENT,1f,Animation.RELATIVE_TO_PARENT,0f);
        animate.setDuration(200);
        layoutDayTable.startAnimation(animate);

        layoutBlackTransparent.setVisibility(visibilidade);

        Animation anim = AnimationUtils.loadAnimation(ProfessionalDetailActivity.this,android.R.anim.fade_in);
        anim.setDuration(200);
        layoutBlackTransparent.startAnimation(anim);

        if(View.GONE == visibilidade){
            layoutButtonFixedFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adiciana as informações no Layout
     */
    private void setLabels(){
        // Needs professionalPojo to be set. onSucess calls this first, before the list loaders.
        FileUtils.processImageWithGlide(ProfessionalDetailActivity.this, imgPhotoProfessional, professionalPojo.getUrlPhoto(), 300, 400, true);
        txtProfessionalName.setText(professionalPojo.getName());
        String rating = professionalPojo.getRating().toString();
        txtProfessionalRating.setText(rating);
        // The distance comes from the intent. Without one, the text stays at the literal 0,00 km;
        // otherwise ConverterUtil formats it with DF_2CASAS and adds " Km".
        String distanceValue = "0,00 km";
        if(professionalPojo.getDistance() != null){
            distanceValue = ConverterUtil.toString(professionalPojo.getDistance(), ConverterUtil.DF_2CASAS)+" Km";
        }
        txtDistance.setText(distanceValue);
        txtAbout.setText(professionalPojo.getTxtDescricao());
        txtQtdServices.setText(getString(R.string.this_professional_already_performed, professionalPojo.getServicesDone()));
        // Only the value 1 shows the immediate-availability badge. A null, 0 or any other value
        // hides it.
        if(professionalPojo.getIndDisponibilityNow() != null && professionalPojo.getIndDisponibilityNow() == 1){
            txtImmediateAvailability.setVisibility(View.VISIBLE);
        }else{
            txtImmediateAvailability.setVisibility(View.GONE);
        }
        // Sections with nothing to show are hidden: the about text when blank, the social row when
        // all five links are blank, the gallery without photos, and the ratings without
        // evaluations. Nothing here turns a section back on.
        if(StringUtils.trimToNull(professionalPojo.getTxtDescricao()) == null){
            layoutAbout.setVisibility(View.GONE);
        }

        if(StringUtils.trimToNull(professionalPojo.getDesLinkPortifolio()) == null
                && StringUtils.trimToNull(professionalPojo.getDesLinkFace()) == null
                && StringUtils.trimToNull(professionalPojo.getDesLinkGoog()) == null
                && StringUtils.trimToNull(professionalPojo.getDesLinkInst()) == null
                && StringUtils.trimToNull(professionalPojo.getDesLinkTwit()) == null){
            layoutSocialNetwork.setVisibility(View.GONE);
        }
        if(professionalPojo.getLsFotosProfissional() == null || professionalPojo.getLsFotosProfissional().isEmpty()){
            layoutGallery.setVisibility(View.GONE);
        }
        if(professionalPojo.getLsEvaluations() == null || professionalPojo.getLsEvaluations().isEmpty()){
            layoutRatings.setVisibility(View.GONE);
        }
    }

    /**
     * Carrega as fotos da galeria
     */
    private void loadGalleryPhotos(){
        final List<String> listPhotos = professionalPojo.getLsFotosProfissional();
        LayoutInflater inflater = getLayoutInflater();

        if(listPhotos != null && !listPhotos.isEmpty()){
            // The index is copied into a final variable for each photo. That way each tile's click
            // opens the viewer at its own 0-based position in the full list.
            Integer indexPhoto = 0;
            for (String urlPhoto : listPhotos) {
                final Integer indexPhotoFinal   = indexPhoto;
                // The grid is given as parent only for layout params (attach false), and the tile
                // is added explicitly below.
                ImageView imgGridGallery        = (ImageView) inflater.inflate(R.layout.img_grid_gallery, gridLayoutGallery, false);
                FileUtils.processImageWithGlide(ProfessionalDetailActivity.this, imgGridGallery, urlPhoto, 300, 400, false);
                imgGridGallery.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProfessionalDetailActivity.this, PhotosGalleryPagerActivity.class);
                        intent.putExtra("listPhotos", (Serializable) listPhotos);
                        intent.putExtra("indexPhoto", indexPhotoFinal);
                        startActivity(intent);
                    }
                });
                gridLayoutGallery.addView(imgGridGallery);
                indexPhoto++;
            }
        }
    }

    /**
     * Carrega a tabela de preços dos serviços
     */
    private void loadServicePrices(){
        List<ServicePojo> lsServices = professionalPojo.getLsServices();
        LayoutInflater inflater = getLayoutInflater();

        for (ServicePojo servicePojo : lsServices) {
            LinearLayout layoutServicePrices = (LinearLayout) inflater.inflate(R.layout.layout_service_prices, containerServicePrices, false);
            // Rows at even positions, meaning the first, third and so on, get the shaded
            // background, which gives alternating stripes.
            if(lsServices.indexOf(servicePojo) % 2 == 0){
                layoutServicePrices.setBackgroundColor(getResources().getColor(R.color.colorEditDisabled));
            }

            TextView txtServiceType = layoutServicePrices.findViewById(R.id.txtServicetype);
            txtServiceType.setText(servicePojo.getDesServico());

            // Anonymous users, and services without a price, see only the service name. Otherwise
            // price_services receives three arguments: the country's currency symbol, the
            // formatted price, and either an empty string or " / " plus the unit.
            if(servicePojo.getVlrPreco() == null || BizzappApplication.getInstance().isAnonimousUser()){
                layoutServicePrices.findViewById(R.id.txtServicePrice).setVisibility(View.GONE);
            }else{
                String preco = ConverterUtil.toString(servicePojo.getVlrPreco(), ConverterUtil.DF_2CASAS);
                String um = "";

                if(servicePojo.getCodUm() != null){
                    um = " / " + servicePojo.getCodUm();
                }

                TextView txtServicePrice = layoutServicePrices.findViewById(R.id.txtServicePrice);
                txtServicePrice.setText(getString(R.string.price_services, BizzappApplication.getInstance().getCountryCifrao(), preco, um));
            }

            containerServicePrices.addView(layoutServicePrices);
        }
    }

    /**
     * Carrega os tipos de atendimento
     */
    private void loadAttendance(){
        LayoutInflater inflater = getLayoutInflater();

        // Each mode flagged exactly 1 adds one row. A professional may therefore show both the
        // own-place and residence rows, one of them, or none.
        Integer indAtendeEstab = professionalPojo.getIndAtendeEstab();
        if(indAtendeEstab != null && indAtendeEstab == 1){
            LinearLayout layoutAttendance = (LinearLayout) inflater.inflate(R.layout.layout_attendance, containerAttendance, false);

            TextView txtRequestedService = layoutAttendance.findViewById(R.id.txtRequestedService);
            txtRequestedService.setText(R.string.local_attendance_own);

            ImageView iconLocalAttendance = layoutAttendance.findViewById(R.id.iconLocalAttendance);
            iconLocalAttendance.setImageResource(R.drawable.ic_local_proprio);

            containerAttendance.addView(layoutAttendance);
        }

        Integer indAtendeDom = professionalPojo.getIndAtendeDom();
        if(indAtendeDom != null && indAtendeDom == 1){
            LinearLayout layoutAttendance = (LinearLayout) inflater.inflate(R.layout.layout_attendance, containerAttendance, false);

            TextView txtRequestedService = layoutAttendance.findViewById(R.id.txtRequestedService);
            txtRequestedService.setText(R.string.local_attendance_residence);

            ImageView iconLocalAttendance = layoutAttendance.findViewById(R.id.iconLocalAttendance);
            iconLocalAttendance.setImageResource(R.drawable.ic_domicilio);

            containerAttendance.addView(layoutAttendance);
        }
    }

    /**
     * Carrega a lista de evaluações
     */
    private void loadRatings(){
        List<EvaluationPojo> lsEvaluations = professionalPojo.getLsEvaluations();
        LayoutInflater inflater = getLayoutInflater();
        // The heading count is the number of evaluations received, which is also the number of
        // rows added below.
        txtRatings.setText(getString(R.string.ratings_n, lsEvaluations.size()));

        for (EvaluationPojo evaluationPojo : lsEvaluations) {
            LinearLayout layoutRating = (LinearLayout) inflater.inflate(R.layout.item_list_ratings, containerListRatings, false);

            // Users without a photo URL get the bundled no_photo image instead.
            if(evaluationPojo.getUrlFotoUsuario() != null){
                FileUtils.processImageWithGlide(ProfessionalDetailActivity.this, layoutRating.findViewById(R.id.imgPhoto), evaluationPojo.getUrlFotoUsuario(), 300, 400, true);
            }else{
                ((ImageView) layoutRating.findViewById(R.id.imgPhoto)).setImageResource(R.drawable.no_photo);
            }
            String rating = evaluationPojo.getNumNota().toString();
            ((TextView)layoutRating.findViewById(R.id.txtRating)).setText(rating);
            ((TextView)layoutRating.findViewById(R.id.txtProfessionalName)).setText(evaluationPojo.getDesNome());
            ((TextView)layoutRating.findViewById(R.id.txtCommentary)).setText(evaluationPojo.getTxtObs());

            containerListRatings.addView(layoutRating);
        }
    }

    /**
     * Reveals only the icons whose link is non-blank, and gives each one a click that opens its
     * link with ACTION_VIEW. Any exception while building or starting the intent, such as no app
     * being able to open it, is caught and logged, so the click then does nothing.
     */
    private void loadLinks(){
        if(StringUtils.trimToNull(professionalPojo.getDesLinkPortifolio()) != null){
            imgSite.setVisibility(View.VISIBLE);
            imgSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String url = professionalPojo.getDesLinkPortifolio();
                        // A link that already names its scheme (https:// too) is opened as it is.
                        if(!url.contains("://")){
                            url = getString(R.string.http) + url;
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        if(StringUtils.trimToNull(professionalPojo.getDesLinkFace()) != null){
            imgFacebook.setVisibility(View.VISIBLE);
            imgFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String url = professionalPojo.getDesLinkFace();
                        // A link with a scheme is opened as it is. Otherwise, if the full-form
                        // resource string is absent but the short form is present, only the http_1
                        // prefix is added, else the full form is prepended. Instagram, Twitter and
                        // Google+ follow the same pattern.
                        if(!url.contains(getString(R.string.facebook_com)) && !url.contains("://")){
                            if(url.contains(getString(R.string.facebook_com_1))){
                                url = getString(R.string.http_1) + url;
                            }else{
                                url = getString(R.string.facebook_com) + url;
                            }
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        if(StringUtils.trimToNull(professionalPojo.getDesLinkInst()) != null){
            imgInstagram.setVisibility(View.VISIBLE);
            imgInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String url = professionalPojo.getDesLinkInst();
                        if(!url.contains(getString(R.string.instagram_com)) && !url.contains("://")){
                            if(url.contains(getString(R.string.instagram_com_1))) {
                                url = getString(R.string.http_1) + url;
                            } else {
                                url = getString(R.string.instagram_com) + url;
                            }
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        if(StringUtils.trimToNull(professionalPojo.getDesLinkTwit()) != null){
            imgTwitter.setVisibility(View.VISIBLE);
            imgTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String url = professionalPojo.getDesLinkTwit();
                        if(!url.contains(getString(R.string.twitter_com)) && !url.contains("://")){
                            if(url.contains(getString(R.string.twitter_com_1))) {
                                url = getString(R.string.http_1) + url;
                            } else {
                                url = getString(R.string.twitter_com) + url;
                            }
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        if(StringUtils.trimToNull(professionalPojo.getDesLinkGoog()) != null){
            imgGooglePlus.setVisibility(View.VISIBLE);
            imgGooglePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String url = professionalPojo.getDesLinkGoog();
                        if(!url.contains(getString(R.string.plus_google_com)) && !url.contains("://")){
                            if(url.contains(getString(R.string.plus_google_com_1))) {
                                url = getString(R.string.http_1) + url;
                            } else {
                                url = getString(R.string.plus_google_com) + url;
                            }
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns null for every index. The requests here pass their parameters as a map, or pass
     * none.
     */
    @Override
    public JSONObject getParameters(Integer... integer) {
        return null;
    }

    /**
     * Turns a REST reply into the object onSucess receives. Index 0 builds a ProfessionalPojo from
     * the profile JSON, REQUEST_CODE_SERIAL_SOLICITAION reads the serial number, and any other
     * index gives null.
     */
    @Override
    public Object json2Object(Object object, Integer... integers) throws JSONException {
        Integer indexRequest = integers[0];

        if(indexRequest == 0){
            JSONObject jsonObject = (JSONObject) object;

            ProfessionalPojo professional = new ProfessionalPojo();
            professional.setCodProfissional(JSONUtil.getInt(jsonObject, "codProfissional"));
            professional.setCodUsuario(JSONUtil.getInt(jsonObject,"codUsuario"));
            professional.setName(JSONUtil.getStringJSon(jsonObject, "desNome"));
            professional.setRating(ApplicationUtil.nvl(JSONUtil.getBigDecimalJSon(jsonObject, "numNota"), BigDecimal.ZERO));
            professional.setUrlPhoto(JSONUtil.getStringJSon(jsonObject, "fotoUsuario"));
            // distance and indDisponibilityNow come from the intent, not from this reply.
            professional.setDistance(distance);
            professional.setTxtDescricao(JSONUtil.getStringJSon(jsonObject, "txtDescricao"));
            professional.setIndAtendeDom(JSONUtil.getInt(jsonObject, "indAtendeDom"));
            professional.setIndAtendeEstab(JSONUtil.getInt(jsonObject, "indAtendeEstab"));
            professional.setIndInativo(JSONUtil.getInt(jsonObject, "indInativo"));
            professional.setServicesDone(JSONUtil.getInt(jsonObject, "servicesDone"));
            professional.setIndDisponibilityNow(indDisponibilityNow);
            professional.setNumLatitude(JSONUtil.getDouble(jsonObject, "numLatitude"));
            professional.setNumLongitude(JSONUtil.getDouble(jsonObject, "numLongitude"));
            professional.setDesEndereco(JSONUtil.getStringJSon(jsonObject, "desEndereco"));
            professional.setDesReferencia(JSONUtil.getStringJSon(jsonObject, "desReferencia"));

            String desLinkPortifolio    = JSONUtil.getStringJSon(jsonObject, "desLinkPortifolio");
            String desLinkFace        = JSONUtil.getStringJSon(jsonObject, "desLinkFace");
            String desLinkInst        = JSONUtil.getStringJSon(jsonObject, "desLinkInst");
            String desLinkTwit        = JSONUtil.getStringJSon(jsonObject, "desLinkTwit");
            String desLinkGoog        = JSONUtil.getStringJSon(jsonObject, "desLinkGoog");

            // Only non-blank links reach the pojo, so an empty or whitespace-only link in the
            // reply is handled like a missing one.
            if(StringUtils.trimToNull(desLinkPortifolio) != null){
                professional.setDesLinkPortifolio(desLinkPortifolio);
            }
            if(StringUtils.trimToNull(desLinkFace) != null){
                professional.setDesLinkFace(desLinkFace);
            }
            if(StringUtils.trimToNull(desLinkInst) != null){
                professional.setDesLinkInst(desLinkInst);
            }
            if(StringUtils.trimToNull(desLinkTwit) != null){
                professional.setDesLinkTwit(desLinkTwit);
            }
            if(StringUtils.trimToNull(desLinkGoog) != null){
                professional.setDesLinkGoog(desLinkGoog);
            }

            //Load list professions (subcategories)
            JSONArray lsSubcategories = JSONUtil.getJSONArray(jsonObject, "lsSubcategories");

            // Each list below is read only when its key is present. An absent array leaves that
            // list in the pojo unset.
            if (lsSubcategories != null) {//Caso possua professões
                List<ProfessionPojo> professionsProfessional = new ArrayList<ProfessionPojo>(0);

                for (int i = 0; i < lsSubcategories.length(); i++) {
                    JSONObject subcategory = lsSubcategories.getJSONObject(i);
                    ProfessionPojo professionPojo = new ProfessionPojo();
                    professionPojo.setIdProfession(JSONUtil.getInt(subcategory, "codSubcategoria"));
                    professionPojo.setDesProfession(JSONUtil.getStringJSon(subcategory, "desSubcategoria"));
                    professionPojo.setCodCategoria(JSONUtil.getInt(subcategory, "codCategoria"));
                    professionsProfessional.add(professionPojo);
                }

                professional.setLsProfessions(professionsProfessional);
            }
            //End load list professions

            //Load list of evaluations
            JSONArray lsEvaluations = JSONUtil.getJSONArray(jsonObject, "lsEvaluations");

            if(lsEvaluations != null){
                List<EvaluationPojo> lsEvaluationsProfessional = new ArrayList<>(0);

                for (int i = 0; i < lsEvaluations.length(); i++) {
                    JSONObject evaluationJson = lsEvaluations.getJSONObject(i);
                    EvaluationPojo evaluation = new EvaluationPojo();
                    evaluation.setDesNome(JSONUtil.getStringJSon(evaluationJson, "desNome"));
                    evaluation.setNumNota(JSONUtil.getInt(evaluationJson, "numNota"));
                    evaluation.setTxtObs(JSONUtil.getStringJSon(evaluationJson, "txtObs"));
                    evaluation.setUrlFotoUsuario(JSONUtil.getStringJSon(evaluationJson, "fotoUsuario"));

                    lsEvaluationsProfessional.add(evaluation);
                }

                professional.setLsEvaluations(lsEvaluationsProfessional);
            }
            //End load list of evaluations

            //Load list of services
            JSONArray lsServices = JSONUtil.getJSONArray(jsonObject, "lsServices");

            if(lsServices != null){
                List<ServicePojo> lsServicesPojo = new ArrayList<ServicePojo>(0);

                for (int i = 0; i < lsServices.length(); i++) {
                    JSONObject serviceJson = lsServices.getJSONObject(i);
                    ServicePojo service = new ServicePojo();
                    service.setSeqServico(JSONUtil.getInt(serviceJson, "seqServico"));
                    service.setDesServico(JSONUtil.getStringJSon(serviceJson, "desServico"));
                    service.setVlrPreco(JSONUtil.getBigDecimalJSon(serviceJson, "vlrPreco"));
                    service.setCodUm(JSONUtil.getStringJSon(serviceJson, "codUm"));
                    service.setCodCategoria(JSONUtil.getInt(serviceJson, "codCategoria"));
                    service.setCodSubCategoria(JSONUtil.getInt(serviceJson, "codSubCategoria"));

                    // Filters services to the screen's category. When both intent ids and both
                    // service ids are present, only an exact match is kept; if any of the four is
                    // null, the service is kept. With category 3 and subcategory 7 from the
                    // intent, (3,7) stays, (3,8) is dropped and (3,null) stays.
                    if(codCategoria != null && codSubCategoria != null && service.getCodCategoria() != null && service.getCodSubCategoria() != null){
                        if(codCategoria.equals(service.getCodCategoria()) && codSubCategoria.equals(service.getCodSubCategoria())){
                            lsServicesPojo.add(service);
                        }
                    }else{
                        lsServicesPojo.add(service);
                    }
                }

                professional.setLsServices(lsServicesPojo);
            }
            //End load list of services

            //Load list of professional photos
            JSONArray lsFotosProfissional = JSONUtil.getJSONArray(jsonObject, "lsFotosProfissional");

            if(lsFotosProfissional != null){
                for (int i = 0; i < lsFotosProfissional.length(); i++) {
                    // Photo URLs are appended to the list that the pojo already holds.
                    professional.getLsFotosProfissional().add(lsFotosProfissional.getString(i));
                }
            }
            //End load list of professional photos

            return professional;
        }else if(indexRequest.equals(REQUEST_CODE_SERIAL_SOLICITAION)){
            JSONObject serial = (JSONObject) object;
            // The serial reply is an object whose 'value' field holds the new request's sequence
            // number.
            return JSONUtil.getInt(serial, "value");
        }
        return null;
    }

    /**
     * Dispatches on integers[0]. The profile answer fills every section in order, with setLabels
     * first, so empty sections are hidden before the loaders add rows. The serial answer builds
     * the schedule and opens CalendarControl. In either case the progress dialog is dismissed if
     * it is still showing.
     */
    @Override
    public void onSucess(Object object, Integer... integers) {
        Integer indexRequest = integers[0];

        if(indexRequest == 0){
            professionalPojo = (ProfessionalPojo) object;
            setLabels();
            loadGalleryPhotos();
            loadServicePrices();
            loadAttendance();
            loadRatings();
            loadLinks();
        }

        if(indexRequest.equals(REQUEST_CODE_SERIAL_SOLICITAION)){
            serialSeqSolicitation = (Integer) object;
            // The calendar starts once the request number is known, so the request and the
            // attachments picked in its panels carry it.
            ProfessionalSchedulePojo professionalSchedulePojo = new ProfessionalSchedulePojo();
            // professionalPojo comes from the profile answer. The schedule button returns early
            // until it is set, so this branch runs after it.
            professionalSchedulePojo.setCodProfissional(professionalPojo.getCodProfissional());
            professionalSchedulePojo.setCodUsuario(professionalPojo.getCodUsuario());
            professionalSchedulePojo.setLsServices(professionalPojo.getLsServices());
            professionalSchedulePojo.setProfessional(professionalPojo);
            professionalSchedulePojo.setSerialSeqSolicitaiton(serialSeqSolicitation);
            new CalendarControl(ProfessionalDetailActivity.this, professionalSchedulePojo);
        }

        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Dismisses the dialog, then shows the most specific message available: the message's text,
     * else the status message, else the generic service error, which is shown longer.
     */
    @Override
    public void onError(RestResultPojo restResultPojo, Integer... integers) {
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        if(restResultPojo != null){
            if(restResultPojo.getMessage() != null){
                Toast.makeText(this,restResultPojo.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,restResultPojo.getMsgStatus(), Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the offline screen on top of this one, which stays in the back stack.
     */
    @Override
    public void isOffline() {
        Intent intent = new Intent(this, OfflineActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the URI from getData() when the result carries one. Otherwise, on Jelly Bean and
     * later, ImagePickerUtil resolves one from the result code, the intent and imageName. Below
     * that the result is null, and the callers then return. The video picker uses this too.
     */
    private Uri getUriFromIntent(Intent data, int result){
        Uri uri = null;
        if (data != null && data.getData() != null) {
            uri = data.getData();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uri = ImagePickerUtil.getImageUri(ProfessionalDetailActivity.this, result, data, imageName);
        }

        return uri;
    }

    /**
     * Attaches progress, success and failure handling to an upload. On success the entry's
     * desImagem, and urlVideo for a video, become the download URL. Both outcomes reset the
     * in-progress flags and hide the wait text, and a null task only shows errorMessage. A video
     * deleted while it uploaded is only removed from storage.
     */
    private void addListenersFirebaseImage(UploadTask uploadTask, final StorageReference fileRef, final ImagesVideoSolicitationPojo img, final ProgressBar progressBar, final String errorMessage, final boolean isVideo){
        if(uploadTask != null){
            try{
                uploadTask
                        .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                // Byte counts are cast to int for the progress bar. The max is set
                                // to the total on every tick, so the bar fills in proportion to
                                // the bytes sent.
                                progressBar.setMax((int) taskSnapshot.getTotalByteCount());
                                progressBar.setProgress((int) taskSnapshot.getBytesTransferred());
                            }

                        }).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        // Rethrowing sends a failed upload to the failure listener instead of
                        // asking for a download URL.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }

                        // The success listener receives this download URL, not the upload
                        // snapshot.
                        return fileRef.getDownloadUrl();
                    }
                })
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(@NonNull Uri downloadUri) {
                                // A video deleted while it uploaded is no longer urlVideo: its
                                // upload is removed from storage, and the screen stays as the
                                // deletion left it.
                                if(isVideo && !img.getDesImagem().equals(urlVideo)){
                                    fileRef.delete();
                                    return;
                                }
                                // The bar is filled, then hidden and reset to 0, which leaves the
                                // view ready if it is reused.
                                progressBar.setProgress(progressBar.getMax());
                                String url = downloadUri.toString();
                                // The URL is written into the same object that sits in lsImages,
                                // so a later deletion can turn it back into a storage reference.
                                img.setDesImagem(url);

                                if(isVideo){
                                    urlVideo = url;
                                }

                                progressBar.setVisibility(View.GONE);
                                progressBar.setProgress(0);
                                txtWait.setText(R.string.time_video_allowed);
                                txtWait.setVisibility(View.INVISIBLE);
                                // Both flags are reset, whatever kind of upload this was.
                                controlImageGalery = true;
                                controlVideoGalery = true;
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                notifyError(errorMessage);
                                txtWait.setText(R.string.time_video_allowed);
                                txtWait.setVisibility(View.INVISIBLE);
                                controlImageGalery = true;
                                controlVideoGalery = true;
                            }
                        });
            } catch(Exception e){
                // An exception raised while attaching the listeners only shows the error, and the
                // flags are left as they were.
                notifyError(errorMessage);
            }
        }else{
            notifyError(errorMessage);
        }
    }

    /**
     * Shows a long toast with the given text for processing and upload errors.
     */
    private void notifyError(String errorMessage){
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Overload that uses the activity's own inflater. loadImages instead passes one inflater for
     * all tiles.
     */
    private View addImageToGallery(final ImagesVideoSolicitationPojo img, final List<ImagesVideoSolicitationPojo> listPhotos, final int indexPhoto){
        return addImageToGallery(img, listPhotos, indexPhoto, getLayoutInflater());
    }

    /**
     * Inflates one attachment tile into containerImages and loads its picture with Glide. It wires
     * a tap to open the viewer at indexPhoto and a delete button with a confirmation dialog. The
     * tile is returned so callers can reach its progress bar.
     */
    private View addImageToGallery(final ImagesVideoSolicitationPojo img, final List<ImagesVideoSolicitationPojo> listPhotos, final int indexPhoto, LayoutInflater inflater) {
        View imagemAdicionada              = inflater.inflate(R.layout.img_grid_gallery_solicitation, containerImages, false);
        ImageView imgItemGridGalleryPhoto  = imagemAdicionada.findViewById(R.id.imgItemGridGalleryPhoto);
        ImageButton ibtnDeleteImage        = imagemAdicionada.findViewById(R.id.ibtnDeleteImage);

        FileUtils.processImageWithGlide(ProfessionalDetailActivity.this, imgItemGridGalleryPhoto, img.getDesImagem(), 300, 400, false);
        imgItemGridGalleryPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfessionalDetailActivity.this, PhotosGalleryPagerActivity.class);
                // The whole attachment list is passed as the viewer's listPhotos extra, together
                // with the 1-based index given by the caller.
                intent.putExtra("listPhotos", (Serializable) listPhotos);
                intent.putExtra("indexPhoto", indexPhoto);
                startActivity(intent);
            }
        });

        ibtnDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ProfessionalDetailActivity.this, R.style.AlertDialogStyle);
                builder1.setMessage(getString(R.string.confirm_image_deletion));
                builder1.setCancelable(true).setPositiveButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The entry this view shows is removed. The list is sorted by
                                // desImagem, and loadImages then rebuilds every view from the list
                                // in that sorted order, with fresh 1-based indexes.
                                Collections.sort(lsImages, new Comparator<ImagesVideoSolicitationPojo>() {
                                    @Override
                                    public int compare(ImagesVideoSolicitationPojo img1, ImagesVideoSolicitationPojo img2) {
                                        return img1.getDesImagem().compareTo(img2.getDesImagem());
                                    }
                                });

                                ImagesVideoSolicitationPojo imgRemoved = img;

                                StorageReference storageReference = null;
                                if(imgRemoved != null){
                                    // While an image upload runs, the deletion is refused: nothing
                                    // is removed and the tiles stay as they were.
                                    if(!controlImageGalery){
                                        Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.loading_photos), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // An entry whose upload failed keeps its local path, which
                                    // getReferenceFromUrl refuses: there is nothing in storage.
                                    try {
                                        storageReference = mStorage.getReferenceFromUrl(imgRemoved.getDesImagem());
                                    } catch (IllegalArgumentException ignored) { }
                                    // The storage reference is taken before the entry is removed,
                                    // and the removal uses the entry object itself.
                                    lsImages.remove(imgRemoved);
                                }

                                // The tiles are rebuilt before the storage delete starts, so the
                                // screen updates without waiting on the network.
                                loadImages();
                                controlImageGalery = true;
                                if(storageReference != null){
                                    // The delete runs without listeners, so its outcome is not
                                    // reported.
                                    storageReference.delete();
                                }
                            }
                        });
                builder1.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder1.create();
                alert.show();
            }
        });

        containerImages.addView(imagemAdicionada);

        return imagemAdicionada;
    }

    /**
     * Binds the player in layoutVideo to the current urlVideo, starting at position 0, and wires
     * the video's delete button. Each call creates a new VideoUtil and holds it in videoUtil,
     * which onDestroy releases.
     */
    private void addVideo(){
        playerView = layoutVideo.findViewById(R.id.exoplayer);
        videoUtil = new VideoUtil(playerView, urlVideo, ProfessionalDetailActivity.this);
        videoUtil.loadVideo(0);

        ImageButton btnDeleteVideo = layoutVideo.findViewById(R.id.ibtnDeleteVideo);
        btnDeleteVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ProfessionalDetailActivity.this, R.style.AlertDialogStyle);
                builder1.setMessage(getString(R.string.confirm_video_deletion));
                builder1.setCancelable(true).setPositiveButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deleting restores the add-video tile and caption and hides the
                                // player before any storage is touched.
                                txtWait.setText(R.string.time_video_allowed);
                                txtWait.setVisibility(View.VISIBLE);
                                layoutAddVideo.setVisibility(View.VISIBLE);
                                txtAddVideo.setVisibility(View.VISIBLE);
                                layoutVideo.setVisibility(View.GONE);

                                // Until its upload succeeds, urlVideo holds a local path or
                                // content URI rather than a storage URL. So while
                                // controlVideoGalery is false only the local state is cleared, and
                                // the upload's success listener removes the uploaded copy.
                                if(StringUtils.trimToNull(urlVideo) != null){
                                    if(!controlVideoGalery){
                                        controlVideoGalery = true;
                                        urlVideo = null;
                                        return;
                                    }

                                    // After a failed upload urlVideo keeps its local path or
                                    // content URI, which getReferenceFromUrl refuses: there is
                                    // nothing in storage.
                                    try {
                                        StorageReference storageReference = mStorage.getReferenceFromUrl(urlVideo);

                                        storageReference.delete();
                                    } catch (IllegalArgumentException ignored) { }
                                }

                                // Whether or not storage was touched, the video is gone and new
                                // picks are allowed.
                                urlVideo = null;
                                controlVideoGalery = true;
                            }
                        });
                builder1.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder1.create();
                alert.show();
            }
        });
    }

    /**
     * Rebuilds every attachment tile from lsImages in list order. The add tile is shown for one to
     * three entries and hidden at four. An empty list removes all tiles and leaves the add tile's
     * visibility as it was.
     */
    private void loadImages(){
        LayoutInflater inflater = getLayoutInflater();
        int index = 0;
        containerImages.removeAllViews();
        if(lsImages != null && !lsImages.isEmpty()){
            layoutAddImage.setVisibility(View.VISIBLE);
            if(lsImages.size() >= maxPhotos){
                layoutAddImage.setVisibility(View.GONE);
            }

            for (ImagesVideoSolicitationPojo img : lsImages) {
                addImageToGallery(img, lsImages, index + 1, inflater);
                index++;
            }
        }
    }

    /**
     * Compresses a picked image off the main thread, then adds and uploads it on the main thread.
     * args[0] is the picked URI's string and args[1] the output directory as a File. The result
     * holds the compressed path, or null on failure, followed by the original string.
     */
    class ImageCompressAsyncTask extends AsyncTask<Object, String, String[]> {

        Context mContext;

        public ImageCompressAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Object... args) {

            String filePath = (String) args[0];
            File outPutDir = (File) args[1];
            String compressedFilePath = null;
            try {
                 // Any compression exception is logged and leaves the compressed path null.
                 compressedFilePath = SiliCompressor.with(ProfessionalDetailActivity.this).compress(filePath, outPutDir);
            } catch (Exception e) {
                logHelper.error(e.getMessage(), e);
            }

            return new String[]{ compressedFilePath, filePath };
        }

        @Override
        protected void onPostExecute(String... paths) {
            super.onPostExecute(paths);
            // Falls back to the original string when compression failed, so the picture is still
            // added.
            String filePath = paths[0]; 

            if(filePath == null){
                filePath = paths[1];
            }

            ImagesVideoSolicitationPojo img = new ImagesVideoSolicitationPojo();
            img.setIndInativo(0);
            img.setDesImagem(filePath);
            img.setTipo(1);//1 - imagem
            lsImages.add(img);

            View imagemAdicionada = addImageToGallery(img, lsImages, lsImages.size());
            ProgressBar progressBar = imagemAdicionada.findViewById(R.id.imageProgressBar);
            progressBar.setVisibility(View.VISIBLE);

            UploadTask uploadTask = null;
            StorageReference fileRef = null;
            Uri uri = Uri.parse(filePath);
            if(uri != null){
                //Upload file to firebase
                mStorageRef = mStorage.getReference("scheduling_gallery/"+serialSeqSolicitation.toString());
                try {

                    Uri convertPicture = FileUtils.compressImage(ProfessionalDetailActivity.this, uri);

                    fileRef = mStorageRef.child("image_" + (new Date().getTime()));
                    uploadTask = fileRef.putFile(convertPicture);

                } catch (IOException e) {
                    notifyError(getString(R.string.error_message_proccess_image));
                }
            }else{
                notifyError(getString(R.string.error_message_proccess_file));
            }

            if(uploadTask != null){
                controlImageGalery = false;
                addListenersFirebaseImage(uploadTask, fileRef, img, progressBar, getString(R.string.error_message_proccess_image), false);
            }
        }
    }

    /**
     * Opens the image picker for the given request code. From Jelly Bean on it is
     * ImagePickerUtil's intent, built with a fresh imageName; below that it is a plain camera
     * capture.
     */
    public void addIntentForImage(int result){
        Intent cameraIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Each pick names its picture "image_" plus the current epoch milliseconds.
            // getUriFromIntent reads the same field back.
            imageName = "image_" + new Date().getTime();
            cameraIntent = ImagePickerUtil.getPickImageIntent(ProfessionalDetailActivity.this, imageName);
        }else {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        startActivityForResult(cameraIntent, result);
    }

    public void addIntentForVideo(){
        Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        Intent fromVideoFolder = new Intent();
        fromVideoFolder.setType("video/*");
        fromVideoFolder.setAction(Intent.ACTION_GET_CONTENT);

        fromVideoFolder.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_an_action));
        fromVideoFolder.putExtra(Intent.EXTRA_LOCAL_ONLY,true);

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fromVideoFolder);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_an_action));
        Intent[] intentArray = { videoCapture };
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, RC_PICK_VIDEO);
    }

    /**
     * Checks image picks in this order: an image upload running, a video being handled, then four
     * images already attached. Each refusal shows its own toast, and the request code passes
     * through to the picker.
     */
    private void checkNewImageUpload(int result) {

        if (!controlImageGalery) {
            Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.loading_photos), Toast.LENGTH_SHORT).show();
            return;
        } else if(!controlVideoGalery){
            Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.loading_video), Toast.LENGTH_SHORT).show();
            return;
        }

        if (lsImages.size() >= maxPhotos) {
            Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.max_upload_photos), Toast.LENGTH_SHORT).show();
            return;
        }

        addIntentForImage(result);
    }

    /**
     * Makes the same flag checks as for images, then allows one video at most: a visible player
     * means a video is already attached.
     */
    private void checkVideoUpload(){

        if (!controlImageGalery) {
            Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.loading_photos), Toast.LENGTH_SHORT).show();
            return;
        } else if(!controlVideoGalery){
            Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.loading_video), Toast.LENGTH_SHORT).show();
            return;
        }

        if(layoutVideo.getVisibility() == View.VISIBLE){
            Toast.makeText(ProfessionalDetailActivity.this, getString(R.string.one_video_permited), Toast.LENGTH_SHORT).show();
            return;
        }

        addIntentForVideo();
    }

    /**
     * Compresses the picked video off the main thread into the given output directory, then shows
     * it and uploads the result. paths[0] is the source and paths[1] the output directory. It
     * returns the compressed path (null on failure) followed by the source path.
     */
    class VideoCompressAsyncTask extends AsyncTask<String, String[], String[]> {

        Context mContext;

        public VideoCompressAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... paths) {
            String filePath = null;
            try {
                // The returned string is used as the compressed file's path, and any exception
                // leaves it null.
                filePath = SiliCompressor.with(mContext).compressVideo(paths[0], paths[1]);

            } catch (Exception e) {
                logHelper.error(e.getMessage(), e);
            }

            return new String[]{ filePath, paths[0] };
        }

        @Override
        protected void onPostExecute(String... paths) {
            super.onPostExecute(paths);
            String filePath = paths[0];

            // A failed compression leaves the first entry null, so the picked video is uploaded
            // as it is.
            if(filePath == null){
                filePath = paths[1];
            }

            // urlVideo switches to the file being uploaded before the player loads. That way
            // addVideo plays this file, and the success listener's urlVideo check matches img
            // below.
            urlVideo = filePath;

            layoutAddVideo.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.GONE);
            txtAddVideo.setVisibility(View.GONE);
            layoutVideo.setVisibility(View.VISIBLE);
            ProfessionalDetailActivity.this.addVideo();
            txtWait.setText(R.string.wait_uploading_video);

            // Uses the same KB/MB formatting as the log before compression, so the two sizes can
            // be compared, e.g. 3072 KB before and 512.0 KB after.
            File videoCompactado = new File(filePath);
            float sizeKb = videoCompactado.length() / 1024.0F;

            String size = sizeKb + " KB";
            if(sizeKb >= 1024.0F){
                size = (sizeKb / 1024.0F) + " MB";
            }
            logHelper.info("VIDEO COM COMPRESSAO - SOLICITACAO - Size compressed: " + size);

            ImagesVideoSolicitationPojo img = new ImagesVideoSolicitationPojo();
            img.setIndInativo(0);
            img.setDesImagem(urlVideo);
            img.setTipo(2);// 2 - video

            ProgressBar progressBar = layoutVideo.findViewById(R.id.imageProgressBar);
            progressBar.setVisibility(View.VISIBLE);

            // Compressed videos go to scheduling_gallery/<serial>/video_<epoch millis> with an
            // explicit video/mp4 content type.
            mStorageRef = mStorage.getReference("scheduling_gallery/"+serialSeqSolicitation.toString());

            StorageReference fileRef = mStorageRef.child("video_" + new Date().getTime());

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("video/mp4")
                    .build();

            // The upload reads a file: URI built from the path, so urlVideo must be a filesystem
            // path here. The uncompressed branch, by contrast, uploads the content URI.
            UploadTask uploadTask = fileRef.putFile(Uri.fromFile(new File(urlVideo)), metadata);

            if(uploadTask != null){
                addListenersFirebaseImage(uploadTask, fileRef, img, progressBar, getString(R.string.error_message_proccess_video), true);
            }
        }
    }

    /**
     * Read access to the attachment state: the list itself rather than a copy, the current video
     * URL or path, and the two in-flight flags.
     */
    public List<ImagesVideoSolicitationPojo> getLsImages() {
        return lsImages;
    }

    public String getUrlVideo() {
        return urlVideo;
    }

    public boolean isControlImageGalery() {
        return controlImageGalery;
    }

    public boolean isControlVideoGalery() {
        return controlVideoGalery;
    }

    /**
     * Releases the player created by the last addVideo call. Without a video there is nothing to
     * release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(videoUtil != null){
            videoUtil.release();
        }
    }
}
