/*
 * Shows one scheduled service solicitation and lets the user cancel it, report that the
 * professional did not show up, open its chat or navigate to its address. onCreate asks the REST
 * layer for the solicitation by id. That layer calls back into json2Object to turn the response
 * into a RequestPojo, then into onSucess or onError with the same request code. The find response
 * (code 2) is stored in requestPojo and drives loadScreen, which fills the views, map and buttons;
 * every later handler reads that shared field. Cancel and no-show send a status change (codes 0
 * and 1), and their parsed result is handed back to the caller as the activity result before the
 * screen closes.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.ImagesVideoSolicitationPojo;
import br.com.sybefen.bizzapp.pojos.RequestPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.ScheduleMessagePojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.types.SolicitationStatusTypes;
import br.com.sybefen.bizzapp.utils.ChatNotificationsUtil;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;
import br.com.sybefen.bizzapp.utils.JSONUtil;
import br.com.sybefen.bizzapp.utils.VideoUtil;

import com.android.volley.Request;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledServiceActivity extends AppCompatActivity implements OnMapReadyCallback, CallbackRestful {

    private static final String TAG = ScheduledServiceActivity.class.getName();
    private SupportMapFragment mapFragment;
    private ImageButton ibtnBack;
    private ImageView imgPhoto;
    private ImageView imgChat;
    private TextView txtProfessionalName;
    private TextView txtProfession;
    private TextView txtRating;
    private TextView txtStatus;
    private TextView txtDateInclusion;
    private TextView txtServiceType;
    private TextView txtServiceValue;
    private LinearLayout layoutAttachments;
    private TextView txtClientCommentary;
    private TextView txtAddress;
    private TextView txtReference;
    private TextView txtNotifications;
    private TextView txtDataHoraAgendamento;
    private LinearLayout containerListNotifications;
    private LinearLayout btnDidntShowUpBox;
    private Button btnDidntShowUp;
    private LinearLayout btnCancelServiceBox;
    private Button btnCancelService;
    private Button btnGmaps;
    private Button btnWaze;
    private FloatingActionButton fbChat;
    private TextView txtQtdNotificationEdit;
    /**
     * Solicitation read by every view and handler. It stays null until the find-by-id response
     * reaches onSucess, so loadScreen and the listeners it installs can only run after that.
     */
    private RequestPojo requestPojo;
    protected GeneralRestful generalRestful;
    private CustomProgressDialog progressDialog;
    /**
     * getServiceLocation fills latLng, address and reference only when the solicitation carries
     * them, with strings counted only if non-blank. Otherwise they stay null, which setLabels uses
     * to hide the address rows and onMapReady uses to skip the marker.
     */
    private LatLng latLng;
    private String address;
    private String reference;
    /**
     * Created at the end of loadScreen. The chat button's listener uses it, and that listener can
     * only fire after loadScreen has returned.
     */
    private ChatNotificationsUtil chatNotificationsUtil;
    private HorizontalScrollView imagesGallery;
    private GridLayout gridLayoutGallery;
    private PlayerView playerView;
    /**
     * Set only when the solicitation has a video attachment; onDestroy releases it when set.
     */
    private VideoUtil videoUtil;

    /**
     * Request codes passed to executeWithParams and echoed back to json2Object and onSucess. Those
     * methods switch on the literal values 0, 1 and 2, so renumbering these constants means
     * changing those cases as well.
     */
    private static final Integer CANCEL = 0;
    private static final Integer DIDNT_SHOW_UP = 1;
    private static final Integer FIND_SOLICITATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_service);
        // A missing extra yields -1, and that value is still sent as the id.
        Integer seqSolicitacao = getIntent().getIntExtra("seqSolicitacao", -1);
        // The activity acts as both context and callback, so responses come back through
        // json2Object, onSucess, onError or isOffline.
        generalRestful = new GeneralRestful(this, this);
        progressDialog = new CustomProgressDialog(this, getString(R.string.loading), false);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("seqSolicitacao", seqSolicitacao);
        // The dialog stays up until onSucess handles code 2 or onError dismisses it.
        progressDialog.show();
        generalRestful.executeWithParams(Request.Method.GET, "solicitation/find-by-id", parameters, FIND_SOLICITATION);
    }

    private void loadScreen() {
        // Order matters here. getServiceLocation must fill latLng and address before the map
        // callback and setLabels read them. findViewsByIds must run before addListeners, setLabels
        // and loadNotifications touch any view.
        getServiceLocation();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, once the map is ready; by then latLng has already been set.
        mapFragment.getMapAsync(this);
        findViewsByIds();
        addListeners();
        setLabels();
        loadNotifications();
        // The navigation buttons appear only when indAtendeEstab is 1. Waze also needs the
        // com.waze package to be installed, while the Maps button relies on its own fallback to
        // the store page.
        if (requestPojo.getIndAtendeEstab() != null && requestPojo.getIndAtendeEstab() == 1) {
            btnGmaps.setVisibility(View.VISIBLE);
            if (isPackageInstalled("com.waze")) {
                btnWaze.setVisibility(View.VISIBLE);
            } else {
                btnWaze.setVisibility(View.GONE);
            }
        } else {
            btnWaze.setVisibility(View.GONE);
            btnGmaps.setVisibility(View.GONE);
        }
        // The cancel box is shown only for ACCEPTED or INCLUDED status.
        btnCancelServiceBox.setVisibility(View.GONE);
        if (requestPojo.getStatus().equals(SolicitationStatusTypes.ACCEPTED.getId()) || requestPojo.getStatus().equals(SolicitationStatusTypes.INCLUDED.getId())) {
            btnCancelServiceBox.setVisibility(View.VISIBLE);
        }
        btnDidntShowUpBox.setVisibility(View.GONE);
        // No-show is offered only for an ACCEPTED solicitation whose scheduled time has passed,
        // and then it replaces cancel, so at most one of the two boxes is visible. Example:
        // ACCEPTED and scheduled yesterday gives no-show visible and cancel hidden; INCLUDED and
        // scheduled yesterday gives cancel visible.
        if (requestPojo.getDateSchedule() != null && requestPojo.getDateSchedule().before(new Date()) && requestPojo.getStatus().equals(SolicitationStatusTypes.ACCEPTED.getId())) {
            btnDidntShowUpBox.setVisibility(View.VISIBLE);
            btnCancelServiceBox.setVisibility(View.GONE);
        }
        // Built after findViewsByIds because it is handed txtQtdNotificationEdit, which must
        // already be looked up.
        chatNotificationsUtil = new ChatNotificationsUtil(this);
        chatNotificationsUtil.processGetNotifications(txtQtdNotificationEdit, requestPojo);
        chatNotificationsUtil.setCountQtdNotify(0);
    }

    private void getServiceLocation() {
        Double lat = requestPojo.getNumLatitude();
        Double lng = requestPojo.getNumLongitude();
        // Both coordinates are needed to build a position. A lone latitude or longitude leaves
        // latLng null, and the map then gets no marker.
        if (lat != null && lng != null) {
            this.latLng = new LatLng(lat, lng);
        }
        String address = requestPojo.getDesStringEndereco();
        // Whitespace-only text counts as absent, so the row is hidden instead of showing blanks. A
        // non-blank value is stored as received, without trimming.
        if (StringUtils.trimToNull(address) != null) {
            this.address = address;
        }
        String reference = requestPojo.getDesStringReferencia();
        if (StringUtils.trimToNull(reference) != null) {
            this.reference = reference;
        }
    }

    private void findViewsByIds() {
        // Every view used by the other methods is looked up here from the layout set in onCreate;
        // a view missing from that layout would surface later as a null when it is used.
        ibtnBack = findViewById(R.id.ibtnBack);
        imgPhoto = findViewById(R.id.imgPhoto);
        imgChat = findViewById(R.id.imgChat);
        txtProfessionalName = findViewById(R.id.txtProfessionalName);
        txtProfession = findViewById(R.id.txtProfession);
        txtRating = findViewById(R.id.txtRating);
        txtStatus = findViewById(R.id.txtStatus);
        txtDateInclusion = findViewById(R.id.txtDateInclusion);
        txtServiceType = findViewById(R.id.txtServiceType);
        txtServiceValue = findViewById(R.id.txtServiceValue);
        layoutAttachments = findViewById(R.id.layoutAttachments);
        txtClientCommentary = findViewById(R.id.txtClientCommentary);
        txtAddress = findViewById(R.id.txtAddress);
        txtReference = findViewById(R.id.txtReference);
        txtNotifications = findViewById(R.id.txtNotifications);
        containerListNotifications = findViewById(R.id.containerListNotifications);
        btnDidntShowUpBox = findViewById(R.id.btnDidntShowUpBox);
        btnDidntShowUp = findViewById(R.id.btnDidntShowUp);
        btnCancelServiceBox = findViewById(R.id.btnCancelServiceBox);
        btnCancelService = findViewById(R.id.btnCancelService);
        fbChat = findViewById(R.id.fbChat);
        txtQtdNotificationEdit = findViewById(R.id.txtQtdNotificationEdit);
        btnGmaps = findViewById(R.id.btnGmaps);
        btnWaze = findViewById(R.id.btnWaze);
        txtDataHoraAgendamento = findViewById(R.id.txtDataHoraAgendamento);
        imagesGallery = findViewById(R.id.imagesGallery);
        gridLayoutGallery = findViewById(R.id.gridLayoutGallery);
        playerView = findViewById(R.id.exoplayer);
    }

    private void addListeners() {
        // Back simply finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fbChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification helper's flag and counter update are applied to the badge and
                // solicitation before the chat opens. The global isShowingChat flag is set before
                // ChatActivity starts, and the whole requestPojo travels under the extra
                // "parametro".
                chatNotificationsUtil.setGetNotify(false);
                chatNotificationsUtil.processUpdateNotifications(txtQtdNotificationEdit, requestPojo);
                BizzappApplication.isShowingChat = true;
                Intent intent = new Intent(ScheduledServiceActivity.this, ChatActivity.class);
                intent.putExtra("parametro", requestPojo);
                startActivity(intent);
            }
        });
        btnCancelService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a DELETE to change-status with CANCELED as the new status under request
                // code 0. json2Object parses the response, and onSucess then closes the screen
                // with that result.
                progressDialog.show();
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("seqSolicitation", requestPojo.getSeqSolicitacao());
                parameters.put("indStatus", SolicitationStatusTypes.CANCELED.getId());
                generalRestful.executeWithParams(Request.Method.DELETE, "solicitation/change-status", parameters, CANCEL);
            }
        });
        btnDidntShowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as cancel, but with DIDNT_SHOW_UP as the status and request code 1.
                progressDialog.show();
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("seqSolicitation", requestPojo.getSeqSolicitacao());
                parameters.put("indStatus", SolicitationStatusTypes.DIDNT_SHOW_UP.getId());
                generalRestful.executeWithParams(Request.Method.DELETE, "solicitation/change-status", parameters, DIDNT_SHOW_UP);
            }
        });
        btnGmaps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both navigation buttons search for this solicitation's address. An absent value
                // gives an empty query.
                String address = StringUtils.defaultString(ScheduledServiceActivity.this.address);
                try {
                    // Uri.encode percent-encodes the address so spaces and commas cannot break the
                    // query. For example, "Rua A, 10" becomes geo:0,0?q=Rua%20A%2C%2010.
                    String uri = String.format(Locale.ENGLISH, "geo:0,0?q=");
                    uri += Uri.encode(String.format("%s", address), "UTF-8");
                    Intent gmaps = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // Pinning the package makes startActivity throw ActivityNotFoundException when
                    // Google Maps is absent. The catch turns that into opening the app's store
                    // page.
                    gmaps.setPackage("com.google.android.apps.maps");
                    startActivity(gmaps);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.apps.maps"));
                    startActivity(intent);
                }
            }
        });
        btnWaze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String address = StringUtils.defaultString(ScheduledServiceActivity.this.address);
                try {
                    String uri = String.format(Locale.ENGLISH, "https://waze.com/ul?q=");
                    uri += Uri.encode(String.format("%s", address), "UTF-8");
                    Intent waze = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    waze.setPackage("com.waze");
                    startActivity(waze);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.waze"));
                    startActivity(intent);
                }
            }
        });
    }

    private void setLabels() {
        fillFirstChart();
        // Joins profession and requested service with a slash, e.g. "Plumber" and "Leak repair"
        // give "Plumber / Leak repair".
        txtServiceType.setText(String.format("%s / %s", requestPojo.getProfession(), requestPojo.getDescServicoSolicitado()));
        txtServiceValue.setVisibility(View.GONE);
        txtClientCommentary.setText(requestPojo.getTxtObs());
        // Visibility of layoutAttachments follows the commentary text alone, not whether any
        // photos or video exist.
        if (StringUtils.trimToNull(requestPojo.getTxtObs()) == null) {
            layoutAttachments.setVisibility(View.GONE);
        }
        if (requestPojo.getImagesVideoSolicitationPojoList() != null && !requestPojo.getImagesVideoSolicitationPojoList().isEmpty()) {
            String videoUrl = null;
            List<String> urlsPhotos = null;
            for (ImagesVideoSolicitationPojo obj : requestPojo.getImagesVideoSolicitationPojoList()) {
                // An item with tipo 2 is the video; if several such items exist, the last one
                // wins. Any other tipo, including null, is collected as a photo in list order; the
                // equals call on the constant keeps a null tipo from throwing.
                if (Integer.valueOf(2).equals(obj.getTipo())) {
                    videoUrl = obj.getDesImagem();
                } else {
                    if (urlsPhotos == null) {
                        urlsPhotos = new ArrayList<>();
                    }
                    urlsPhotos.add(obj.getDesImagem());
                }
            }
            // The player and gallery start hidden and are revealed only for the media actually
            // present.
            if (videoUrl != null) {
                playerView.setVisibility(View.VISIBLE);
                videoUtil = new VideoUtil(playerView, videoUrl, this);
                videoUtil.loadVideo(0L);
            }
            if (urlsPhotos != null) {
                imagesGallery.setVisibility(View.VISIBLE);
                loadGalleryPhotos(urlsPhotos);
            }
        }
        if (address != null) {
            txtAddress.setText(address);
        } else {
            txtAddress.setVisibility(View.GONE);
        }
        if (reference != null) {
            // The reference is shown after the reference label and a colon.
            txtReference.setText(getString(R.string.reference) + ": " + reference);
        } else {
            txtReference.setVisibility(View.GONE);
        }
        btnGmaps.setText(getString(R.string.label_btnGmaps));
        btnWaze.setText(getString(R.string.label_btnWaze));
        // For INCLUDED status the chat button is hidden and both button boxes get 15dp of padding,
        // converted to pixels and rounded. For example, density 2.0 gives 30.5, truncated to 30
        // px; density 1.5 gives 22.5 + 0.5 = 23 px.
        if (requestPojo.getStatus().equals(SolicitationStatusTypes.INCLUDED.getId())) {
            fbChat.hide();
            int fontPadding = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
            btnCancelServiceBox.setPadding(fontPadding, fontPadding, fontPadding, fontPadding);
            btnDidntShowUpBox.setPadding(fontPadding, fontPadding, fontPadding, fontPadding);
        }

    }

    private void loadNotifications() {
        LayoutInflater inflater = getLayoutInflater();
        // One row per message, in server order. Each row is inflated with attachToRoot false so it
        // takes the container's layout params, then added explicitly.
        for (ScheduleMessagePojo obj : requestPojo.getMensagensLista()) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.item_list_notifications, containerListNotifications, false);
            TextView date = layout.findViewById(R.id.txtDate);
            date.setText(ConverterUtil.toString(obj.getDtaMensagem(), ConverterUtil.DIA_MES_MEIOANO_HIFEN_HORAS_MINUTOS));
            TextView message = layout.findViewById(R.id.txtMsgNotification);
            message.setText(obj.getTxtMensagem());
            containerListNotifications.addView(layout);
        }
        txtNotifications.setText(getString(R.string.notifications));
    }

    /**
     * referente ao primeiro chart
     */
    private void fillFirstChart() {
        // Fills the header card. imgChat is always hidden, and the status line picks its color and
        // text from the status.
        imgChat.setVisibility(View.GONE);
        if (requestPojo != null) {
            FileUtils.processImageWithGlide(this, imgPhoto, requestPojo.getUrlPhoto(), 300, 400, true);
            txtRating.setText(String.valueOf(requestPojo.getRating()));
            txtProfessionalName.setText(requestPojo.getProfessionalName());
            txtProfession.setText(String.format("%s / %s", requestPojo.getProfession(), requestPojo.getDescServicoSolicitado()));
            String dataHoraAgendamento = "";
            try {
                // If the schedule date cannot be formatted, the exception is only logged and the
                // label is set to an empty string.
                dataHoraAgendamento = ConverterUtil.toString(requestPojo.getDateSchedule(), ConverterUtil.DATA_HIFEN_HORA_COMPLETA);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
            txtDataHoraAgendamento.setText(dataHoraAgendamento);
            if (requestPojo.getDateSolicitation() != null) {
                // The inclusion date is written only when present; otherwise the label keeps
                // whatever the layout gave it.
                txtDateInclusion.setText(ConverterUtil.toString(requestPojo.getDateSolicitation(), ConverterUtil.DIA_MES_ANO));
            }
            // Only ACCEPTED shows the confirmed text in green; any other status, INCLUDED
            // included, shows the waiting text in the primary color.
            if (requestPojo.getStatus().equals(SolicitationStatusTypes.ACCEPTED.getId())) {
                txtStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                txtStatus.setText(getString(R.string.schedule_confirmed));
            } else {
                txtStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                txtStatus.setText(getString(R.string.waiting_confirmation));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Without coordinates the map is left untouched. Otherwise it is cleared, gets a single
        // marker titled with the address or an empty string, and the camera animates to that point
        // at zoom 15.
        if (latLng != null) {
            map.clear();
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            markerOptions = address != null ? markerOptions.title(address) : markerOptions.title("");
            map.addMarker(markerOptions);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(15).build()));
        }
    }

    private boolean isPackageInstalled(String packagename) {
        try {
            // Flag 0 asks for no extra package details; only the presence check matters, with
            // absence signalled by NameNotFoundException.
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * No JSON body is supplied for any request code.
     */
    @Override
    public JSONObject getParameters(Integer... codigoServico) throws JSONException {
        return null;
    }

    @Override
    public Object json2Object(Object jsonObject, Integer... codigoServico) throws JSONException {
        // Codes 0 and 1 share one parser for the status-change response. Code 2 parses find-by-id
        // and also reads coordinates, user fields and the solicitation date, which the other
        // parser leaves unset. Any other code returns null.
        switch (codigoServico[0]) {
            case 0:
            case 1: {
                JSONObject jsonObj = (JSONObject) jsonObject;
                RequestPojo request = new RequestPojo();
                request.setSeqSolicitacao(JSONUtil.getInt(jsonObj, "seqSolicitacao"));
                request.setCodProfissional(JSONUtil.getInt(jsonObj, "codProfissional"));
                request.setProfessionalName(JSONUtil.getStringJSon(jsonObj, "nomeProfissional"));
                request.setUrlPhoto(JSONUtil.getStringJSon(jsonObj, "imagemProfissional"));
                request.setProfession(JSONUtil.getStringJSon(jsonObj, "descSubcategoria"));
                request.setDescServicoSolicitado(JSONUtil.getStringJSon(jsonObj, "descServicoSolicitado"));
                request.setRating(JSONUtil.getBigDecimalJSon(jsonObj, "notaProfissional"));
                request.setStatus(JSONUtil.getInt(jsonObj, "indStatus"));
                request.setTxtObs(JSONUtil.getStringJSon(jsonObj, "txtObs"));
                request.setDesStringEndereco(JSONUtil.getStringJSon(jsonObj, "desStringEndereco"));
                request.setIndAtendeDom(JSONUtil.getInt(jsonObj, "indAtendeDom"));
                request.setIndAtendeEstab(JSONUtil.getInt(jsonObj, "indAtendeEstab"));
                request.setDesStringReferencia(JSONUtil.getStringJSon(jsonObj, "desStringReferencia"));
                request.setFinished(false);
                request.setHeaderItemList(getString(R.string.scheduled_services));
                // Any of these five statuses marks the solicitation finished and switches its
                // header text. For example, CANCELED gives finished true with the
                // finished_services header; ACCEPTED keeps false and scheduled_services.
                if (SolicitationStatusTypes.NOT_ACCEPTED.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.DONE.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.DIDNT_SHOW_UP.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.CANCELED.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.AUTO_CANCELED.getId().equals(request.getStatus())) {
                    request.setFinished(true);
                    request.setHeaderItemList(getString(R.string.finished_services));
                }
                // Only ParseException is caught here. A bad date is logged and leaves dateSchedule
                // unset.
                try {
                    request.setDateSchedule(ConverterUtil.toDate(JSONUtil.getStringJSon(jsonObj, "dtaAgendamento"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                } catch (ParseException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                // A missing array leaves the message list unset. A message whose date fails to
                // parse is still added, just without a date.
                JSONArray messagesObj = JSONUtil.getJSONArray(jsonObj, "mensagensLista");
                if (messagesObj != null) {
                    List<ScheduleMessagePojo> messagesList = new ArrayList<>(0);
                    for (int i = 0; i < messagesObj.length(); i++) {
                        JSONObject notification = messagesObj.getJSONObject(i);
                        ScheduleMessagePojo messagePojo = new ScheduleMessagePojo();
                        messagePojo.setSeqMensagem(JSONUtil.getInt(notification, "seqMensagem"));
                        messagePojo.setTxtMensagem(JSONUtil.getStringJSon(notification, "txtMensagem"));
                        messagePojo.setIndLeitura(JSONUtil.getInt(notification, "indLeitura"));
                        try {
                            messagePojo.setDtaMensagem(ConverterUtil.toDate(JSONUtil.getStringJSon(notification, "dtaMensagem"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                        } catch (ParseException ex) {
                        }
                        messagesList.add(messagePojo);
                    }
                    request.setMensagensLista(messagesList);
                }
                // Builds the attachment list that setLabels later splits into the video and
                // photos; a missing array leaves it unset.
                JSONArray imagesVideos = JSONUtil.getJSONArray(jsonObj, "imgsvideoSolicitationPresenterList");
                if (imagesVideos != null) {
                    List<ImagesVideoSolicitationPojo> imagesVideoList = new ArrayList<>(0);
                    for (int i = 0; i < imagesVideos.length(); i++) {
                        JSONObject image = imagesVideos.getJSONObject(i);
                        ImagesVideoSolicitationPojo pojo = new ImagesVideoSolicitationPojo();
                        pojo.setSeqImagem(JSONUtil.getInt(image, "seqImagem"));
                        pojo.setDesImagem(JSONUtil.getStringJSon(image, "desImagem"));
                        pojo.setIndInativo(JSONUtil.getInt(image, "indInativo"));
                        pojo.setSeqSolicitacao(JSONUtil.getInt(image, "seqSolicitacao"));
                        pojo.setTipo(JSONUtil.getInt(image, "tipo"));
                        imagesVideoList.add(pojo);
                    }
                    request.setImagesVideoSolicitationPojoList(imagesVideoList);
                }
                return request;
            }
            case 2: {
                JSONObject jsonObj = (JSONObject) jsonObject;
                RequestPojo request = new RequestPojo();
                request.setSeqSolicitacao(JSONUtil.getInt(jsonObj, "seqSolicitacao"));
                request.setCodProfissional(JSONUtil.getInt(jsonObj, "codProfissional"));
                request.setProfessionalName(JSONUtil.getStringJSon(jsonObj, "nomeProfissional"));
                request.setUrlPhoto(JSONUtil.getStringJSon(jsonObj, "imagemProfissional"));
                request.setProfession(JSONUtil.getStringJSon(jsonObj, "descSubcategoria"));
                request.setDescServicoSolicitado(JSONUtil.getStringJSon(jsonObj, "descServicoSolicitado"));
                request.setRating(JSONUtil.getBigDecimalJSon(jsonObj, "notaProfissional"));
                request.setStatus(JSONUtil.getInt(jsonObj, "indStatus"));
                request.setTxtObs(JSONUtil.getStringJSon(jsonObj, "txtObs"));
                request.setDesStringEndereco(JSONUtil.getStringJSon(jsonObj, "desStringEndereco"));
                request.setIndAtendeDom(JSONUtil.getInt(jsonObj, "indAtendeDom"));
                request.setIndAtendeEstab(JSONUtil.getInt(jsonObj, "indAtendeEstab"));
                request.setNumLatitude(JSONUtil.getDouble(jsonObj, "numLatitude"));
                request.setNumLongitude(JSONUtil.getDouble(jsonObj, "numLongitude"));
                request.setCodUsuario(JSONUtil.getInt(jsonObj, "codUsuario"));
                request.setChvUsuario(JSONUtil.getStringJSon(jsonObj, "chvUsuario"));
                request.setDesStringReferencia(JSONUtil.getStringJSon(jsonObj, "desStringReferencia"));
                request.setFinished(false);
                request.setHeaderItemList(getString(R.string.scheduled_services));
                if (SolicitationStatusTypes.NOT_ACCEPTED.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.DONE.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.DIDNT_SHOW_UP.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.CANCELED.getId().equals(request.getStatus())
                        || SolicitationStatusTypes.AUTO_CANCELED.getId().equals(request.getStatus())) {
                    request.setFinished(true);
                    request.setHeaderItemList(getString(R.string.finished_services));
                }
                // Both dates share one try that catches any Exception. If dtaAgendamento fails,
                // dtaSolicitacao is never parsed and stays unset.
                try {
                    request.setDateSchedule(ConverterUtil.toDate(JSONUtil.getStringJSon(jsonObj, "dtaAgendamento"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                    request.setDateSolicitation(ConverterUtil.toDate(JSONUtil.getStringJSon(jsonObj, "dtaSolicitacao"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                JSONArray messagesObj = JSONUtil.getJSONArray(jsonObj, "mensagensLista");
                if (messagesObj != null) {
                    List<ScheduleMessagePojo> messagesList = new ArrayList<>(0);
                    for (int i = 0; i < messagesObj.length(); i++) {
                        JSONObject notification = messagesObj.getJSONObject(i);
                        ScheduleMessagePojo messagePojo = new ScheduleMessagePojo();
                        messagePojo.setSeqMensagem(JSONUtil.getInt(notification, "seqMensagem"));
                        messagePojo.setTxtMensagem(JSONUtil.getStringJSon(notification, "txtMensagem"));
                        messagePojo.setIndLeitura(JSONUtil.getInt(notification, "indLeitura"));
                        try {
                            messagePojo.setDtaMensagem(ConverterUtil.toDate(JSONUtil.getStringJSon(notification, "dtaMensagem"), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
                        } catch (ParseException ex) {
                        }
                        messagesList.add(messagePojo);
                    }
                    request.setMensagensLista(messagesList);
                }
                // Builds the attachment list setLabels splits by tipo; a missing array leaves the
                // list unset and no media is shown.
                JSONArray imagesVideos = JSONUtil.getJSONArray(jsonObj, "imgsvideoSolicitationPresenterList");
                if (imagesVideos != null) {
                    List<ImagesVideoSolicitationPojo> imagesVideoList = new ArrayList<>(0);
                    for (int i = 0; i < imagesVideos.length(); i++) {
                        JSONObject image = imagesVideos.getJSONObject(i);
                        ImagesVideoSolicitationPojo pojo = new ImagesVideoSolicitationPojo();
                        pojo.setSeqImagem(JSONUtil.getInt(image, "seqImagem"));
                        pojo.setDesImagem(JSONUtil.getStringJSon(image, "desImagem"));
                        pojo.setIndInativo(JSONUtil.getInt(image, "indInativo"));
                        pojo.setSeqSolicitacao(JSONUtil.getInt(image, "seqSolicitacao"));
                        pojo.setTipo(JSONUtil.getInt(image, "tipo"));
                        imagesVideoList.add(pojo);
                    }
                    request.setImagesVideoSolicitationPojoList(imagesVideoList);
                }
                return request;
            }
        }
        return null;
    }

    @Override
    public void onSucess(Object returnObject, Integer... requestCode) {
        switch (requestCode[0]) {
            case 0:
            case 1: {
                // Keeps the dialog showing while the result is handed back, until the activity
                // closes.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // The parsed status-change response replaces requestPojo and is returned under
                // "requestPojo" with RESULT_OK. finish only schedules the close, so the dismiss
                // after it still runs.
                requestPojo = (RequestPojo) returnObject;
                Intent intent = new Intent();
                intent.putExtra("requestPojo", requestPojo);
                setResult(RESULT_OK, intent);
                finish();
                progressDialog.dismiss();
                break;
            }
            case 2: {
                // Builds the whole screen from the found solicitation, then dismisses the dialog
                // opened in onCreate.
                requestPojo = (RequestPojo) returnObject;
                loadScreen();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            }
        }
    }

    @Override
    public void onError(RestResultPojo restResultPojo, Integer... requestCode) {
        // Handles every request code the same way. A failed find therefore leaves the layout
        // unfilled but open, and a failed cancel or no-show keeps the screen open.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (restResultPojo != null) {
            // The server's own message text is preferred, then the status message; a null result
            // falls back to the generic error shown for longer.
            if (restResultPojo.getMessage() != null) {
                Toast.makeText(this, restResultPojo.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, restResultPojo.getMsgStatus(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.generic_service_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void isOffline() {
        // Opens the offline screen on top; this activity is not finished.
        startActivity(new Intent(this, OfflineActivity.class));
    }

    private void loadGalleryPhotos(List<String> listPhotos) {
        LayoutInflater inflater = getLayoutInflater();
        // Returns before adding anything when there are no photos.
        if (listPhotos == null || listPhotos.isEmpty()) return;
        int i = 0;
        for (String foto : listPhotos) {
            // Each listener captures its own index, so tapping the third photo sends indexPhoto 2.
            // The pager always receives the full list; the cast holds because setLabels builds an
            // ArrayList.
            final Integer indexPhoto = i;
            ImageView image = (ImageView) inflater.inflate(R.layout.img_grid_gallery, gridLayoutGallery, false);
            FileUtils.processImageWithGlide(this, image, foto, 300, 400, false);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ScheduledServiceActivity.this, PhotosGalleryPagerActivity.class);
                    intent.putExtra("listPhotos", (Serializable) listPhotos);
                    intent.putExtra("indexPhoto", indexPhoto);
                    ScheduledServiceActivity.this.startActivity(intent);
                }
            });
            gridLayoutGallery.addView(image);
            i++;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the video player only if one was created in setLabels.
        super.onDestroy();
        if (videoUtil != null) {
            videoUtil.release();
        }
    }
}
