/*
 * Robolectric tests that drive the app's request list, request detail, chat screen and
 * push-notification service against a local backend and Firebase, then check what the screens show
 * and what the backend and database hold. Each flow test first calls logIn, which sets logged and
 * user; book, call, proMessage and the chat paths all read that state, so they work only after it.
 * book creates requests through the backend's HTTP API, professional moves them on as the
 * professional's side would, and proMessage writes chat messages straight into the user's copy of
 * a chat. openChat keeps each chat controller in chats, and closeChats destroys any still alive
 * after every test.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import br.com.sybefen.bizzapp.activities.ChatActivity;
import br.com.sybefen.bizzapp.activities.ChatVideoActivity;
import br.com.sybefen.bizzapp.activities.LoggedActivity;
import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.PhotosGalleryPagerActivity;
import br.com.sybefen.bizzapp.activities.ScheduledServiceActivity;
import br.com.sybefen.bizzapp.adapters.MessageAdapter;
import br.com.sybefen.bizzapp.adapters.RequestsHeaderAdapter;
import br.com.sybefen.bizzapp.chat.Messages;
import br.com.sybefen.bizzapp.dao.GenericDAO;
import br.com.sybefen.bizzapp.fcm.FCMIntentListenerService;
import br.com.sybefen.bizzapp.pojos.RequestPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.types.SolicitationStatusTypes;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import backend.BackendServer;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * My requests, a request's detail, the chat about a request and push notifications. The screen is
 * tall enough to show every row of the lists here.
 */
@Config(qualifiers = "w360dp-h8000dp")
public class RequestsJobsTest extends RobolectricBase {

    /**
     * SERVER is the date format the backend's schedule and professional-side endpoints use; APP is
     * the format book sends dtaAgendamento and dtaSolicitacao in, so a free slot read with SERVER
     * is rewritten with APP before saving.
     */
    private static final DateTimeFormatter SERVER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter APP = DateTimeFormatter.ofPattern("dd-MM-yyyy'T'HH:mm:ss");
    /** The client's home (the account's address) and Ana's salon, as a booking stores them. */
    private static final String HOME = "{desStringEndereco:'Rua Rainha Ginga 12, Luanda', numLatitude:-8.8147, numLongitude:13.2302}";
    /**
     * book parses these texts as the starting request object, so their keys sit at the top level
     * beside the booking's own fields; only ANA carries a reference line.
     */
    private static final String ANA = "{desStringEndereco:'Rua Major Kanhangulo 51, Maianga, Luanda',"
            + " desStringReferencia:'Ao lado da farmácia Central', numLatitude:-8.827, numLongitude:13.233}";

    /**
     * Controllers of every chat opened by openChat, in opening order; tests drive chats.get(0)
     * through pause, stop, restart or destroy, and closeChats ends those still alive.
     */
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();
    /** The professional of the chats that the tests write in. */
    private String pro = "pro-ana";
    /**
     * The tabs screen reached by logIn; openRequestsTab reads its request list and tests switch
     * tabs on it.
     */
    private LoggedActivity logged;
    /**
     * The logged-in user: its token authorises book and call, and its key forms both chat paths.
     */
    private UserPojo user;

    /**
     * Three requests, one waiting, one accepted with one unread message from the professional and
     * one declined, fill both sections; cancelling the waiting one from its detail reloads the
     * list with it moved below the confirmed one.
     */
    @Test
    public void myRequestsListsScheduledAndFinishedWithUnreadBadgeAndReloadAfterTheDetail() throws Exception {
        logIn("rita.pedidos@exemplo.ao", "Rita Pedidos");
        // book leaves a request at indStatus 1 until professional acts, so this one stays waiting.
        int waiting = book(1, 1, "Corte curto");
        int confirmed = book(1, 2, null);
        professional(confirmed, "accept", null);
        int finished = book(6, null, null);
        professional(finished, "decline", null);
        // The message is from the professional and unread, so the confirmed row (position 1) gets
        // a badge of 1.
        proMessage(confirmed, "Olá, até amanhã!", System.currentTimeMillis(), true, false);

        StickyListHeadersListView list = openRequestsTab(3);
        await("the badge", () -> "1".equals(badge(list, 1).getText().toString()) && badge(list, 1).isShown());
        assertEquals("[" + waiting + ", " + confirmed + ", " + finished + "]", seqs(list));
        assertInOrder(visibleTexts(logged), "Aguardando confirmação", "Serviços agendados", "Agendamento confirmado",
                "Não aceito", "Serviços finalizados");

        // Row 0 is the waiting request; the click only records the started intent, and launching
        // that intent here stands in for the real start.
        list.getWrappedList().performItemClick(row(list, 0), 0, 0);
        Intent detailIntent = nextIntent();
        ScheduledServiceActivity detail = loaded(launch(ScheduledServiceActivity.class, detailIntent));
        detail.findViewById(R.id.btnCancelService).performClick();
        await("the cancel", detail::isFinishing);
        // Hands the detail's result back to the tabs screen as if the detail had returned, which
        // is what makes the list load again.
        shadowOf(logged).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        await("the list again", () -> visibleTexts(logged).contains("Cancelado"));
        assertEquals("[" + confirmed + ", " + waiting + ", " + finished + "]", seqs(list));
    }

    /**
     * A confirmed request with a past time, a place with a reference and three attachments: the
     * detail shows its data, map marker, two photos and a video, opens the gallery, the maps app
     * and the chat, and reports a no-show that the backend stores as status 6.
     */
    @Test
    public void requestDetailShowsItAllNavigatesOpensTheChatAndReportsANoShow() throws Exception {
        logIn("sara.detalhe@exemplo.ao", "Sara Detalhe");
        int seq = book(1, 2, "Tranças compridas, por favor", ANA, true);
        // Three hours back and cut to the minute, so the time is past (the no-show button shows)
        // and its dd/MM/yyyy - HH:mm text matches the screen exactly.
        LocalDateTime past = LocalDateTime.now().minusHours(3).withSecond(0).withNano(0);
        professional(seq, "accept", past);
        StickyListHeadersListView list = openRequestsTab(1);
        list.getWrappedList().performItemClick(row(list, 0), 0, 0);
        Intent detailIntent = nextIntent();
        ScheduledServiceActivity detail = loaded(launch(ScheduledServiceActivity.class, detailIntent));

        assertInOrder(visibleTexts(detail), "Ana Luísa Cabeleireira", "Agendamento confirmado",
                past.format(DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm")), "Cabeleireiro / Tranças",
                "Tranças compridas, por favor", "Rua Major Kanhangulo 51, Maianga, Luanda",
                "Referência: Ao lado da farmácia Central", "Solicitação enviada ao profissional. Aguarde a confirmação.",
                "O profissional não compareceu");
        // The four boxes in order are cancel, no-show, maps and the second navigation app: cancel
        // is hidden for this past confirmed request and the second app is not installed here.
        assertEquals("-VV-", visible(detail, R.id.btnCancelServiceBox, R.id.btnDidntShowUpBox, R.id.btnGmaps, R.id.btnWaze));
        List<Marker> markers = new ArrayList<>();
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> markers.addAll(m.getMarkers()));
        await("the map", () -> !markers.isEmpty());
        assertEquals(-8.827, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("Rua Major Kanhangulo 51, Maianga, Luanda", markers.get(0).getTitle());

        ViewGroup photos = detail.findViewById(R.id.gridLayoutGallery);
        // Of the three uploads book made, the two with tipo 1 land in the photo grid and the one
        // with tipo 2 goes to the video player.
        assertEquals(2, photos.getChildCount());
        assertTrue(detail.findViewById(R.id.exoplayer).isShown() && ((PlayerView) detail.findViewById(R.id.exoplayer)).getPlayer() != null);
        photos.getChildAt(1).performClick();
        assertEquals(1, next(PhotosGalleryPagerActivity.class).getIntent().getIntExtra("indexPhoto", -1));

        detail.findViewById(R.id.btnGmaps).performClick();
        Intent maps = nextIntent();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The place's address goes URL-encoded (spaces as %20, commas as %2C) into a geo query
        // aimed at the maps app's package.
        assertEquals("geo:0,0?q=Rua%20Major%20Kanhangulo%2051%2C%20Maianga%2C%20Luanda", maps.getDataString());
        detail.findViewById(R.id.fbChat).performClick();
        assertEquals(Integer.valueOf(seq), seq(next(ChatActivity.class)));

        detail.findViewById(R.id.btnDidntShowUp).performClick();
        await("the no-show", detail::isFinishing);
        // The no-show is checked at the backend, not only on screen, before the list is checked
        // for its new label.
        assertEquals(6, backend.getSolicitation(seq).getInt("indStatus"));
        shadowOf(logged).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        await("the list again", () -> visibleTexts(logged).contains("Não compareceu"));
    }

    /**
     * Two unread professional messages on different days show as a badge of 2; the chat lists them
     * under day headers, a sent text reaches the professional's copy and a push notification, a
     * live reply appears, and returning to the list leaves no unread messages.
     */
    @Test
    public void chatShowsHistorySendsATextNotifiesTheProfessionalAndComingBackClearsTheBadge() throws Exception {
        logIn("tania.chat@exemplo.ao", "Tânia Chat");
        int seq = book(1, 1, null);
        professional(seq, "accept", null);
        // Exactly 24 hours back, so the history needs two day headers, one for each message.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        proMessage(seq, "Bom dia, recebi o pedido", yesterday, true, false);
        proMessage(seq, "Pode ser às 8h?", System.currentTimeMillis(), true, false);
        StickyListHeadersListView list = openRequestsTab(1);
        await("the badge", () -> "2".equals(badge(list, 0).getText().toString()));

        row(list, 0).findViewById(R.id.imgChat).performClick();
        // The badge is hidden as soon as the chat icon is tapped, before the chat screen exists.
        assertEquals(View.INVISIBLE, badge(list, 0).getVisibility());
        ChatActivity chat = openChat(nextIntent());
        await("the history", () -> visibleTexts(chat).contains("Pode ser às 8h?"));
        assertInOrder(visibleTexts(chat), day(yesterday), "Bom dia, recebi o pedido", day(System.currentTimeMillis()), "Pode ser às 8h?");

        ((EditText) chat.findViewById(R.id.edtChatMsg)).setText("Sim, até amanhã");
        chat.findViewById(R.id.ibtnSend).performClick();
        await("the sent text", () -> visibleTexts(chat).contains("Sim, até amanhã") && !backend.getChatNotifications().isEmpty());
        // The JSONObject(JSONObject, String[]) constructor copies only the three named keys, so
        // other fields of the notification don't affect the comparison; chvUsuario is the default
        // professional key from the pro field.
        assertEquals("{\"chvUsuario\":\"pro-ana\",\"userSenderName\":\"Tânia Chat\",\"message\":\"Sim, até amanhã\"}",
                new JSONObject(backend.getChatNotifications().get(0), new String[] {"chvUsuario", "userSenderName", "message"}).toString());
        // proMessage writes only to the user's copy, so the professional's copy holds just what
        // this app sent.
        assertEquals("[Sim, até amanhã]", values(proCopy(seq), Messages::getMessage).toString());

        proMessage(seq, "Combinado!", System.currentTimeMillis(), true, false);
        await("the live reply", () -> visibleTexts(chat).contains("Combinado!"));
        // Leaves the chat and comes back to it through the lifecycle, without creating a new
        // activity.
        chats.get(0).pause().stop().restart().resume();
        // Switching tabs first makes openRequestsTab wait for a fresh list rather than the one
        // already shown.
        logged.findViewById(R.id.tabDiscover).performClick();
        openRequestsTab(1);
        // the list asked for its count before this query, so that answer is in too
        await("no unread", () -> unread(seq) == 0 && !list.getWrappedList().isLayoutRequested());
        assertEquals(View.INVISIBLE, badge(list, 0).getVisibility());
    }

    /**
     * The microphone shadow writes a file on stop; an image from the camera, a video from the
     * gallery and a recorded audio each reach both chat copies and a notification, and each row
     * opens or plays its media.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void chatSendsAPhotoAVideoAndAnAudioThatOpenAndPlay() throws Exception {
        logIn("vera.media@exemplo.ao", "Vera Media");
        professional(book(1, 1, null), "accept", null);
        row(openRequestsTab(1), 0).findViewById(R.id.imgChat).performClick();
        ChatActivity chat = openChat(nextIntent());
        int seq = seq(chat);
        // 300 KiB of zeros, the size the upload progress is later checked against.
        Gallery.video = File.createTempFile("gallery", ".mp4");
        Files.write(Gallery.video.toPath(), new byte[300 * 1024]);
        // Registers Gallery under the media store's authority so the app's lookup of the picked
        // video resolves to this file.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        // a photo taken with the camera that the chooser offers
        chat.findViewById(R.id.iBtnAddImgVideo).performClick();
        Intent chooser = nextIntent();
        // The chooser wraps a picker, whose own initial intents start with the camera; its output
        // URI is where the app expects the photo.
        Intent picker = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Intent camera = (Intent) picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png());
        // Null data means nothing was picked, so the app takes the file the camera wrote.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, null);
        await("the photo", () -> values(myCopy(seq), Messages::getType).contains("image"));

        // a video from the gallery, made smaller, then uploaded with its progress on its row
        chat.findViewById(R.id.iBtnAddImgVideo).performClick();
        // The URI's id is arbitrary: Gallery answers every query with the same video.
        shadowOf(chat).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        RecyclerView messages = chat.findViewById(R.id.listMsgs);
        // Measuring and laying out by hand makes the new upload row a child now, so its progress
        // bar can be read while the upload runs.
        messages.measure(View.MeasureSpec.makeMeasureSpec(messages.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(messages.getHeight(), View.MeasureSpec.EXACTLY));
        messages.layout(messages.getLeft(), messages.getTop(), messages.getRight(), messages.getBottom());
        // The last child is the video being uploaded, its progress bar shown until the upload
        // ends.
        ProgressBar progress = messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.progress_indicator);
        assertEquals(View.VISIBLE, progress.getVisibility());
        await("the video", () -> values(myCopy(seq), Messages::getType).contains("video"));
        // The smaller copy is written to the public movies folder, exactly one file whose name
        // starts with VID_.
        File[] compressed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        assertTrue(compressed.length == 1 && compressed[0].getName().startsWith("VID_"));
        assertEquals(300 * 1024, progress.getMax());
        assertEquals(300 * 1024, progress.getProgress());

        // an audio: a long press asks for the microphone, the next one records, a tap sends it
        chat.findViewById(R.id.iBtnAddAudio).performLongClick();
        // Without the permission the long press asks for it, and Robolectric records that request
        // as a started activity carrying the permission names.
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.iBtnAddAudio).performLongClick();
        assertEquals("Gravando áudio…", ((EditText) chat.findViewById(R.id.edtChatMsg)).getText().toString());
        // The tap stops the recording, so Microphone writes 20 KiB to the output file and the app
        // sends it.
        chat.findViewById(R.id.iBtnAddAudio).performClick();
        await("the notifications", () -> backend.getChatNotifications().size() == 3);
        assertEquals("[Imagem, Vídeo, Áudio]", backend.getChatNotifications().stream().map(n -> n.optString("message"))
                .collect(Collectors.toList()).toString());
        assertEquals("[image, video, audio]", values(proCopy(seq), Messages::getType).toString());
        // toMap throws on a repeated key, so this also relies on each type being sent once; each
        // value is the stored download URL.
        Map<String, String> urls = messages(myCopy(seq)).stream().collect(Collectors.toMap(Messages::getType, Messages::getMessage));

        await("the rows", () -> rowWith(messages, R.id.ibtnPlayAudio) != null);
        rowWith(messages, R.id.image_view_send).performClick();
        assertEquals("[" + urls.get("image") + "]", next(PhotosGalleryPagerActivity.class).getIntent().getSerializableExtra("listPhotos").toString());
        rowWith(messages, R.id.video_view_send).performClick();
        VideoView videoView = next(ChatVideoActivity.class).findViewById(R.id.video_view_render_chat);
        assertEquals(urls.get("video"), shadowOf(videoView).getVideoURIString());
        // The prepared callback is called by hand, since nothing loads the URL here; the view then
        // starts.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        // the audio loads while the screen goes on; a second tap plays it in place of the first
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls.get("audio")), new ShadowMediaPlayer.MediaInfo(4000, 300));
        rowWith(messages, R.id.ibtnPlayAudio).performClick();
        MediaPlayer first = player(messages);
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(first).getState());
        // The second tap ends the first player, still preparing, and builds a new one.
        rowWith(messages, R.id.ibtnPlayAudio).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // 300 ms is the registered preparation delay, after which the new player starts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(messages)).getState());
        SeekBar seekBar = (SeekBar) rowWith(messages, R.id.seekBar);
        assertEquals(4000, seekBar.getMax());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one second of playback the seek bar sits near 1000 of 4000; the ±100 margin allows
        // for the update interval.
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 900 && seekBar.getProgress() <= 1100);
    }

    /**
     * One view holder is bound to the first upload and then reused for the second: a later
     * progress event of the first upload must not move the bar, while one of the second does.
     */
    @Test
    public void aRecycledUploadRowFollowsOnlyTheUploadItShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Messages first = upload();
        Messages second = upload();
        MessageAdapter adapter = new MessageAdapter(List.of(first, second), activity);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        ProgressBar progress = holder.itemView.findViewById(R.id.progress_indicator);
        // 80 of the first upload's 100 bytes would show as 80 if the holder still followed it.
        first.setBytesTransferred(80);
        assertEquals(0, progress.getProgress());
        second.setBytesTransferred(30);
        assertEquals(30, progress.getProgress());
    }

    /**
     * A row built for an accepted request with 2 unread and a date is reused for a waiting one
     * with none: its badge is hidden and its date empty.
     */
    @Test
    public void aRecycledScheduledRowShowsOnlyItsOwnBadgeAndDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RequestsHeaderAdapter adapter = new RequestsHeaderAdapter(activity,
                List.of(request(SolicitationStatusTypes.ACCEPTED, 2, new Date()), request(SolicitationStatusTypes.INCLUDED, 0, null)));
        View row = adapter.getView(0, null, null);
        TextView badge = row.findViewById(R.id.txtQtdNotification);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // assertSame proves the adapter reused the given view, so its old badge and date had to be
        // reset.
        assertSame(row, adapter.getView(1, row, null));
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.txtDateInclusion)).getText().toString());
    }

    /**
     * A data push with a text and a status shows a notification under that status's id that opens
     * the login screen; pushes without a text or without data show nothing, and a repeat of a
     * status replaces its notification.
     */
    @Test
    public void pushDataMessageShowsANotificationThatOpensTheLoginScreen() throws Exception {
        FCMIntentListenerService service = Robolectric.buildService(FCMIntentListenerService.class).create().get();
        service.onMessageReceived(push("Ana aceitou a sua solicitação", "2"));
        // The status "2" is also the notification id read back here.
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Bizzapp", shadowOf(notification).getContentTitle());
        assertEquals("Ana aceitou a sua solicitação", shadowOf(notification).getContentText());
        notification.contentIntent.send();
        next(LoginActivity.class);

        // no text, or no data: nothing; a new push of a status replaces the one shown for it
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(push(null, "4"));
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        service.onMessageReceived(push("Aceite de novo", "2"));
        // Status 4 without text and the empty bundle added nothing, and the second status-2 push
        // replaced the first, so one notification remains.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Aceite de novo", shadowOf(shadowOf(manager).getNotification(2)).getContentText());
        service.onMessageReceived(push("Concluído", "4"));
        // A status-4 push with text has a new id, so the count grows to 2.
        assertEquals(2, shadowOf(manager).size());
    }

    /**
     * 11 scheduled and 11 finished requests come in pages of 10 per side, each with a more row;
     * offline paging leaves the first page as it was, each side's more row loads the rest, and
     * only scheduled rows open the detail.
     */
    @Test
    public void requestsListGroupsStatusesPagesEachSideAndOpensOnlyScheduledRows() throws Exception {
        logIn("olga.lista@exemplo.ao", "Olga Lista");
        logged.findViewById(R.id.tabRequests).performClick();
        // The account starts with no requests, so the empty-list view shows first.
        await("the empty list", () -> logged.findViewById(R.id.emptyRequestList).isShown());

        List<Integer> active = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            active.add(book(1, 1, null));
        }
        int confirmed = book(1, 2, null);
        professional(confirmed, "accept", null);
        int done = book(6, null, null);
        professional(done, "accept", null);
        professional(done, "done", null);
        int canceled = book(6, null, null);
        // The status is set straight at the backend, with no screen involved.
        call("solicitation/change-status?seqSolicitation=" + canceled + "&indStatus=5", "DELETE");
        int noShow = book(6, null, null);
        // Accepted with yesterday's time before status 6 is set, so it is a past confirmed
        // request.
        professional(noShow, "accept", LocalDateTime.now().minusDays(1).withNano(0));
        call("solicitation/change-status?seqSolicitation=" + noShow + "&indStatus=6", "DELETE");
        for (int i = 0; i < 8; i++) {
            professional(book(6, null, null), "decline", null);
        }
        logged.findViewById(R.id.tabDiscover).performClick();
        // 10 scheduled rows, one more row, 10 finished rows and a second more row make 22.
        StickyListHeadersListView list = openRequestsTab(22);
        String firstPage = seqs(list);
        // The page starts with the 10 waiting requests then a more row (0) and ends with the
        // finished side's more row.
        assertTrue(firstPage, firstPage.startsWith(active.toString().replace("]", ", 0, ")) && firstPage.endsWith(", 0]"));

        // "more" tapped offline, then the tab opened again: both sides come back
        tapOffline(() -> list.getWrappedList().performItemClick(null, 10, 10));
        logged.findViewById(R.id.tabDiscover).performClick();
        assertEquals(firstPage, seqs(openRequestsTab(22)));
        list.getWrappedList().performItemClick(null, 10, 10);
        // The confirmed request replaces the more row: 11 scheduled rows, 10 finished and one more
        // row still make 22.
        await("the next scheduled page", () -> seqs(list).startsWith(active.toString().replace("]", ", " + confirmed + ", ")));
        assertTrue(seqs(list).endsWith(", 0]"));
        list.getWrappedList().performItemClick(null, 21, 21);
        // After the finished side's more row, 11 and 11 rows with no more rows again total 22.
        await("the next finished page", () -> !seqs(list).contains(" 0") && list.getAdapter().getCount() == 22);
        List<String> rows = visibleTexts(logged);
        assertInOrder(rows, "Serviços agendados", "Aguardando confirmação", "Agendamento confirmado", "Serviços finalizados");
        assertEquals(10, Collections.frequency(rows, "Aguardando confirmação"));
        assertEquals(8, Collections.frequency(rows, "Não aceito"));
        assertTrue(rows.containsAll(List.of("Concluído", "Cancelado", "Não compareceu")));

        // finished rows and the chat of a waiting request open nothing
        list.getWrappedList().performItemClick(null, 12, 12);
        row(list, 0).findViewById(R.id.imgChat).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * A waiting request at a place and a confirmed one at home: the detail shows different buttons
     * for each, falls back to the store when a navigation app can't take the address, reports a
     * cancel the server refuses, and counts and clears unread messages.
     */
    @Test
    public void detailButtonsFollowStatusTimeAndPlaceAndACancelTheServerRefusesIsTold() throws Exception {
        logIn("paula.botoes@exemplo.ao", "Paula Botões");
        int waiting = book(1, 1, null, ANA, false);
        int home = book(6, null, null);
        professional(home, "accept", null);
        // From here proMessage writes into the chat with a second professional key.
        pro = "pro-fernando";
        proMessage(home, "Chego cedo", System.currentTimeMillis() - 3000, true, false);
        proMessage(home, "Já lido", System.currentTimeMillis() - 2000, true, true);
        proMessage(home, "Minha resposta", System.currentTimeMillis() - 1000, false, false);
        // Of the four messages only the first and last are unread and from the professional, so
        // the badge later shows 2.
        proMessage(home, "Levo o material", System.currentTimeMillis(), true, false);
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        // Installing the second navigation app's package is what makes its button show.
        shadowOf(app().getPackageManager()).installPackage(waze);

        // waiting, at the professional's place, Waze present: cancel, navigation, no chat
        ScheduledServiceActivity detail = detail(waiting);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(visibleTexts(detail).contains("Aguardando confirmação"));
        // The five marks are cancel, no-show, the two navigation buttons and chat: a waiting
        // request can be cancelled and navigated to but has no chat yet.
        assertEquals("V-VV-", visible(detail, R.id.btnCancelServiceBox, R.id.btnDidntShowUpBox, R.id.btnGmaps, R.id.btnWaze, R.id.fbChat));
        detail.findViewById(R.id.btnWaze).performClick();
        assertEquals("https://waze.com/ul?q=Rua%20Major%20Kanhangulo%2051%2C%20Maianga%2C%20Luanda", nextIntent().getDataString());
        // the apps cannot take the address: the store opens
        shadowOf(app()).checkActivities(true);
        for (String app : new String[] {"com.waze", "com.google.android.apps.maps"}) {
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)), new ResolveInfo());
            detail.findViewById(app.equals("com.waze") ? R.id.btnWaze : R.id.btnGmaps).performClick();
            assertEquals("market://details?id=" + app, nextIntent().getDataString());
        }
        shadowOf(app()).checkActivities(false);
        // the professional declines meanwhile: the server's refusal is told and the screen stays
        professional(waiting, "decline", null);
        detail.findViewById(R.id.btnCancelService).performClick();
        await("the refusal", () -> "Esta solicitação não pode mais ser cancelada.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!detail.isFinishing());

        // confirmed, at the client's home, later: only cancel, no navigation; the badge counts the
        // professional's unread messages, and the chat button clears and marks them
        detail = detail(home);
        TextView badge = detail.findViewById(R.id.txtQtdNotificationEdit);
        await("the badge", () -> "2".equals(badge.getText().toString()) && badge.isShown());
        // At the client's home no navigation shows; the request is later than now, so cancel shows
        // and no-show does not.
        assertEquals("V---V", visible(detail, R.id.btnCancelServiceBox, R.id.btnDidntShowUpBox, R.id.btnGmaps, R.id.btnWaze, R.id.fbChat));
        detail.findViewById(R.id.fbChat).performClick();
        // The badge hides on the tap itself; the read marks reach the database afterwards, hence
        // the await.
        assertTrue(!badge.isShown());
        next(ChatActivity.class);
        await("all read", () -> unread(home) == 0);
    }

    /**
     * 35 read messages an hour apart: the chat shows the newest 30 and stores them, reopening
     * shows the stored ones plus only the newer one from the database, and pulling down adds the 5
     * older ones without repeats.
     */
    @Test
    public void chatReopenedShowsTheStoredHistoryThenWhatArrivedMeanwhileAndPullingDownLoadsOlderOnes() throws Exception {
        logIn("ursula.cache@exemplo.ao", "Úrsula Cache");
        int seq = book(1, 1, null);
        professional(seq, "accept", null);
        long twoDaysAgo = System.currentTimeMillis() - 48 * 3600 * 1000L;
        // Message i is i hours after twoDaysAgo, so m1 and m6 can fall on different days than m35.
        for (int i = 1; i <= 35; i++) {
            proMessage(seq, "m" + i, twoDaysAgo + i * 3600 * 1000L, true, true);
        }
        StickyListHeadersListView list = openRequestsTab(1);
        row(list, 0).findViewById(R.id.imgChat).performClick();
        ChatActivity chat = openChat(nextIntent());
        await("the newest 30", () -> visibleTexts(chat).contains("m35"));
        List<String> first = visibleTexts(chat);
        // The newest 30 are m6 to m35, with a day header above m6.
        assertTrue(first.contains("m6") && !first.contains("m5") && first.contains(day(twoDaysAgo + 6 * 3600 * 1000L)));

        // stored on the phone: shown from there, and only newer ones come from the database
        assertEquals(30, GenericDAO.getInstance(chat).findMessagesLocalDB(user.getChvUsuario(), 50, null, seq).size());
        chats.get(0).pause().stop().destroy();
        proMessage(seq, "Enquanto fechado", System.currentTimeMillis(), true, false);
        ChatActivity again = openChat(chat.getIntent());
        await("what arrived meanwhile", () -> visibleTexts(again).contains("Enquanto fechado"));
        List<String> texts = visibleTexts(again);
        // m35 was in storage and in Firebase, yet it shows once.
        assertEquals(1, Collections.frequency(texts, "m35"));
        assertInOrder(texts, "m34", "m35", "Enquanto fechado");

        pullDown(again.findViewById(R.id.layoutRefreshMsgs));
        await("the older ones", () -> visibleTexts(again).contains("m1"));
        texts = visibleTexts(again);
        // The older page brings m1 to m5 with m1's day header above them, ahead of what was shown.
        assertInOrder(texts, day(twoDaysAgo + 3600 * 1000L), "m1", "m2", "m3", "m4", "m5", "m6", "m35", "Enquanto fechado");
        assertEquals(1, Collections.frequency(texts, "m6"));
    }

    // ------------------------------------------------------------------ recording, paging and video size

    @Test
    @Config(shadows = Microphone.class)
    public void aRecordingGoesOnAfterTheLongPressUntilATapAndATextSentWithDoneIsAText() throws Exception {
        logIn("wanda.audio@exemplo.ao", "Wanda Audio");
        professional(book(1, 1, null), "accept", null);
        row(openRequestsTab(1), 0).findViewById(R.id.imgChat).performClick();
        ChatActivity chat = openChat(nextIntent());
        int seq = seq(chat);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // the finger rests on the button past the long press, then lifts: it still records
        View audio = chat.findViewById(R.id.iBtnAddAudio);
        long now = SystemClock.uptimeMillis();
        audio.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // One second is past the long-press timeout, so the long press fires while the finger is
        // down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        audio.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        EditText text = chat.findViewById(R.id.edtChatMsg);
        assertEquals("Gravando áudio…", text.getText().toString());
        audio.performClick();
        await("the audio", () -> values(myCopy(seq), Messages::getType).contains("audio"));

        text.setText("Obrigada");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("the text", () -> values(myCopy(seq), Messages::getMessage).contains("Obrigada"));
        assertEquals("[audio, text]", values(myCopy(seq), Messages::getType).toString());
    }

    @Test
    public void pullingDownOverAFullStoredPageShowsItFromThePhone() throws Exception {
        logIn("xenia.paginas@exemplo.ao", "Xénia Páginas");
        int seq = book(1, 1, null);
        professional(seq, "accept", null);
        long start = System.currentTimeMillis() - 3600 * 1000L;
        for (int i = 1; i <= 60; i++) {
            proMessage(seq, "m" + i, start + i * 1000L, true, true);
        }
        row(openRequestsTab(1), 0).findViewById(R.id.imgChat).performClick();
        ChatActivity chat = openChat(nextIntent());
        await("the newest 30", () -> visibleTexts(chat).contains("m60"));
        pullDown(chat.findViewById(R.id.layoutRefreshMsgs));
        await("the older 30", () -> visibleTexts(chat).contains("m1"));

        // all 60 are stored now: the next time, the older page is a full one from the phone
        chats.get(0).pause().stop().destroy();
        ChatActivity again = openChat(chat.getIntent());
        await("the newest 30 again", () -> visibleTexts(again).contains("m60"));
        // Only the newest 30 (m31 to m60) show on reopening, even though all 60 are stored.
        assertTrue(!visibleTexts(again).contains("m30"));
        pullDown(again.findViewById(R.id.layoutRefreshMsgs));
        await("the older 30 again", () -> visibleTexts(again).contains("m1"));
        assertInOrder(visibleTexts(again), "m1", "m30", "m31", "m60");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aChatVideoFitsThePhoneScreen() {
        // Height 540 is below 98% of 640 (about 627), so the screen's width of 360 sets the size.
        View video = launch(ChatVideoActivity.class, new Intent(app(), ChatVideoActivity.class)
                .putExtra("urlVideo", "file:///v.mp4")).findViewById(R.id.video_view_render_chat);
        // 3:2 upright in 360 x 640 less 2%: as wide as the screen and 540 high
        assertEquals("360x540", video.getLayoutParams().width + "x" + video.getLayoutParams().height);
    }

    /** The microphone: what was recorded is in the output file once the recording stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The recorder shadow otherwise leaves no data; writing 20 KiB on stop gives the app a
         * non-empty file to upload.
         */
        @Implementation
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[20 * 1024]);
            } catch (IOException e) {
                // stop declares no checked exception, so the write failure is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The media store, holding one video; scanning a file (a camera's output) keeps its file URI. */
    public static class Gallery extends MediaScanner {
        /**
         * Set by a test before the provider is registered; every query returns this path.
         */
        static File video;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // URI, projection and selection are all ignored: each query returns one row with the
            // DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[] {video.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as MP4 video, so any pick through this provider is handled as
            // a video.
            return "video/mp4";
        }
    }

    /** Signs up and logs in with the form, a category already chosen, up to the tabs. */
    private void logIn(String email, String name) throws Exception {
        // Every account gets the same password; the two preferences are set before the form so no
        // category has to be chosen.
        createAccount(email, "segredo1", name);
        SharedPreferencesUtil.getInstance(app()).setValue("codCategoria", 1);
        SharedPreferencesUtil.getInstance(app()).setValue("codSubcategoria", 1);
        logInWithTheForm(email);
        logged = next(LoggedActivity.class);
        // Read only after the tabs screen exists, when the application holds the logged user.
        user = BizzappApplication.getInstance().getUsuarioLogado();
    }

    /** Opens the tab and waits for the list that both of its new replies make (not the one shown before). */
    private StickyListHeadersListView openRequestsTab(int rows) {
        StickyListHeadersListView list = logged.findViewById(R.id.listRequests);
        // The adapter shown before the click; waiting for a different one keeps an old list from
        // passing.
        ListAdapter before = list.getAdapter();
        logged.findViewById(R.id.tabRequests).performClick();
        // The row count includes more rows, and children must exist so row() and badge() can find
        // views.
        await(rows + " rows", () -> list.getAdapter() != before && list.getAdapter().getCount() == rows
                && list.getWrappedList().getChildCount() > 0);
        return list;
    }

    private int book(int codProfissional, Integer seqServico, String obs) throws Exception {
        return book(codProfissional, seqServico, obs, HOME, false);
    }

    /** Books the first free slot at the place as the booking does, with 2 photos and a video if asked. */
    private int book(int codProfissional, Integer seqServico, String obs, String place, boolean attachments) throws Exception {
        // The request number comes from the backend first, because the storage paths and the saved
        // request both need it.
        int seq = call("solicitation/find-serial-sequence-solicitation", "GET").getJSONObject("data").getInt("value");
        JSONArray images = new JSONArray();
        File file = File.createTempFile("upload", ".png");
        Files.write(file.toPath(), png());
        // Runs only with attachments: i = 1 and 2 become photos (tipo 1) and i = 3 a video (tipo
        // 2), all uploaded from the same PNG.
        for (int i = 1; attachments && i <= 3; i++) {
            StorageReference ref = FirebaseStorage.getInstance().getReference("scheduling_gallery/" + seq + "/file_" + i);
            UploadTask task = ref.putFile(Uri.fromFile(file));
            await("the upload", task::isComplete);
            images.put(new JSONObject().put("desImagem", ref.getDownloadUrl().getResult().toString())
                    .put("indInativo", 0).put("seqSolicitacao", seq).put("tipo", i == 3 ? 2 : 1));
        }
        JSONArray slots = new JSONArray();
        // Starts at the current month and moves a month at a time until the professional's
        // schedule lists a date; the first listed date is booked.
        for (int month = 0; slots.length() == 0; month++) {
            JSONObject body = new JSONObject().put("codProfissional", codProfissional)
                    .put("monthYear", YearMonth.now().plusMonths(month).format(DateTimeFormatter.ofPattern("MM-yyyy")))
                    .put("dataAtual", LocalDateTime.now().format(SERVER));
            slots = post("schedule/professional", body, user.getDsToken()).getJSONObject("data").getJSONArray("scheduleDates");
        }
        // org.json's put with a null value removes the key, so a null seqServico or txtObs is left
        // out of the request.
        JSONObject request = new JSONObject(place).put("codUsuario", user.getCodUsuario()).put("codProfissional", codProfissional)
                .put("seqServico", seqServico).put("seqSolicitacao", seq).put("txtObs", obs).put("indStatus", 1)
                .put("dtaAgendamento", LocalDateTime.parse(slots.getString(0), SERVER).format(APP))
                .put("dtaSolicitacao", LocalDateTime.now().format(APP)).put("lstImagens", images);
        JSONObject reply = post("solicitation/save-solicitation", request, user.getDsToken());
        // The reply text is the failure message, so a rejected save shows why.
        assertEquals(reply.toString(), 200, reply.getInt("cdStatus"));
        return seq;
    }

    /** The professional's app moves the request on (accept may move its time). */
    private static void professional(int seq, String action, LocalDateTime when) throws Exception {
        JSONObject body = new JSONObject().put("seqSolicitacao", seq).put("action", action);
        // A null time removes the key, so the action then sends no time.
        body.put("dtaAgendamento", when == null ? null : when.format(SERVER));
        // Sent with no token, as the professional's side.
        JSONObject reply = post("professional-side/solicitation", body, null);
        assertEquals(reply.toString(), 200, reply.getInt("cdStatus"));
    }

    /** A message in the user's copy of the chat, from the professional's app or from this one. */
    private void proMessage(int seq, String text, long createdAt, boolean fromPro, boolean read) {
        // Map.of rejects null values, so text must not be null; the device decides whether unread
        // counts the message.
        Map<String, Object> message = Map.of("message", text, "displayName", fromPro ? "Profissional" : user.getDesNome(),
                "createdAt", createdAt, "uid", fromPro ? pro : user.getChvUsuario(), "device", fromPro ? "bizzapp-pro" : "bizzapp",
                "type", "text", "read", read);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        String path = myCopy(seq);
        // push() makes a new child key locally; the message is written under it only in the user's
        // copy, with no completion listener.
        root.updateChildren(Collections.singletonMap(path + "/" + root.child(path).push().getKey(), message), null);
    }

    private String myCopy(int seq) {
        // Uses the current pro field, so changing pro changes which chat is read and written.
        return "messages_bizzapp/" + user.getChvUsuario() + "_" + seq + "_" + pro;
    }

    private String proCopy(int seq) {
        // The professional key is fixed here, unlike myCopy, and the user's key comes last.
        return "messages_bizzapp_pro/pro-ana_" + seq + "_" + user.getChvUsuario();
    }

    /** The messages at a chat path, oldest first. */
    private static List<Messages> messages(String path) {
        List<Messages> messages = new ArrayList<>();
        // A one-element array lets the listener set a flag the await can read; if the read is
        // cancelled the flag stays false and the await does not pass.
        boolean[] read = new boolean[1];
        // One read, ordered by createdAt, so the list runs from oldest to newest.
        FirebaseDatabase.getInstance().getReference().child(path).orderByChild("createdAt").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                snapshot.getChildren().forEach(child -> messages.add(child.getValue(Messages.class)));
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        await("the chat " + path, () -> read[0]);
        return messages;
    }

    private static <T> List<T> values(String path, java.util.function.Function<Messages, T> value) {
        return messages(path).stream().map(value).collect(Collectors.toList());
    }

    private int unread(int seq) {
        // Counts messages not yet read from the professional's device; with the four messages of
        // the button test, two match.
        return (int) messages(myCopy(seq)).stream().filter(m -> !m.isRead() && "bizzapp-pro".equals(m.getDevice())).count();
    }

    /** Opens the chat the app asked for, keeping its controller to leave and come back. */
    private ChatActivity openChat(Intent intent) {
        // Fails early if the app started some other screen; setup then creates, starts and resumes
        // the chat with that intent.
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        chats.add(Robolectric.buildActivity(ChatActivity.class, intent).setup());
        return chats.get(chats.size() - 1).get();
    }

    @After
    public void closeChats() {
        // Chats a test already destroyed are skipped, since a controller can't be destroyed twice.
        chats.stream().filter(chat -> !chat.get().isDestroyed()).forEach(chat -> chat.pause().stop().destroy());
    }

    private static Messages upload() {
        // Marked as sent from this app with 100 bytes in all, so progress values are out of 100.
        Messages upload = new Messages();
        upload.setDevice("bizzapp");
        upload.setType("image");
        upload.setTotalByteCount(100);
        return upload;
    }

    private static RequestPojo request(SolicitationStatusTypes status, int unread, Date asked) {
        // The unread count feeds the badge and the date may be null, which the recycling test
        // uses.
        RequestPojo request = new RequestPojo();
        request.setFinished(false);
        request.setStatus(status.getId());
        request.setQtdNotify(unread);
        request.setDateSolicitation(asked);
        return request;
    }

    /** The chat's audio player. */
    private static MediaPlayer player(RecyclerView messages) throws Exception {
        // Reads the adapter's private player field, since the adapter replaces it on each play
        // tap.
        Field player = MessageAdapter.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(messages.getAdapter());
    }

    /** The first view with that id in the chat's rows. */
    private static View rowWith(RecyclerView messages, int id) {
        // Only attached rows are searched; null means no row has the view yet, which the await in
        // the media test relies on.
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (messages.getChildAt(i).findViewById(id) != null) {
                return messages.getChildAt(i).findViewById(id);
            }
        }
        return null;
    }

    /** V for each view shown, - for each hidden one. */
    private static String visible(Activity activity, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            // isShown needs the view and each ancestor visible; "V-VV-" means the 1st, 3rd and 4th
            // are shown.
            shown.append(activity.findViewById(id).isShown() ? "V" : "-");
        }
        return shown.toString();
    }

    private static Integer seq(ChatActivity chat) {
        // The chat receives its request as the serialized "parametro" extra.
        return ((RequestPojo) chat.getIntent().getSerializableExtra("parametro")).getSeqSolicitacao();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ScheduledServiceActivity loaded(ScheduledServiceActivity detail) {
        // A filled professional name is the sign the request has loaded.
        await("the request", () -> ((TextView) detail.findViewById(R.id.txtProfessionalName)).length() > 0);
        return detail;
    }

    /** The detail as my requests opens it. */
    private ScheduledServiceActivity detail(int seq) {
        // Only the request number goes in the intent, so the screen has to fetch the rest.
        return loaded(launch(ScheduledServiceActivity.class,
                new Intent(app(), ScheduledServiceActivity.class).putExtra("seqSolicitacao", seq)));
    }

    /**
     * A finger scrolls the list to its top and pulls it down. The layout then tells its listener at
     * the end of its spinner animation, which runs only when drawn; Robolectric does not draw.
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        ((RecyclerView) layout.findViewById(R.id.listMsgs)).scrollToPosition(0);
        // Lets the scroll to the top take effect before the gesture starts.
        ShadowLooper.idleMainLooper();
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Twenty moves, 30 px apart from y 30 to 600, each timed 1 ms per px after the down event.
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 100, 600, 0));
        // The gesture must already have set refreshing, so calling the listener by hand only
        // stands in for the animation's end.
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static RemoteMessage push(String msg, String status) {
        Bundle data = new Bundle();
        data.putString("from", "fcm");
        data.putString("msg", msg);
        // A null msg stays a null string in the bundle, which the service must treat as having no
        // text.
        data.putString("status", status);
        return new RemoteMessage(data);
    }

    private static byte[] png() throws Exception {
        // A PNG bundled beside BackendServer, used both for uploads and as the camera's photo.
        return BackendServer.class.getResourceAsStream("media/p1.png").readAllBytes();
    }

    /** Calls the backend with the user's token and no body. */
    private JSONObject call(String pathAndQuery, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        // The token goes as the raw Authorization value.
        connection.setRequestProperty("Authorization", user.getDsToken());
        try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \\A delimiter makes the whole stream one token, so next() returns the entire
            // reply.
            return new JSONObject(reply.useDelimiter("\\A").next());
        }
    }

    private static String day(long millis) {
        // Uses the default time zone, as the chat's day headers should.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(millis));
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        // Each expected text is searched only after the previous match, so gaps are allowed; with
        // texts [a, b, a] and expected (b, a), b is at 1, from becomes 2, and a is found there.
        int from = 0;
        for (String text : expected) {
            int at = texts.subList(from, texts.size()).indexOf(text);
            assertTrue(text + " after position " + from + " in " + texts, at >= 0);
            from += at + 1;
        }
    }

    /** The requests' numbers in list order, "more" rows as 0. */
    private static String seqs(StickyListHeadersListView list) {
        List<Integer> seqs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RequestPojo pojo = (RequestPojo) list.getAdapter().getItem(i);
            // A row carrying a TextView is a more row and counts as 0.
            seqs.add(pojo.getTextView() != null ? 0 : pojo.getSeqSolicitacao());
        }
        return seqs.toString();
    }

    private static View row(StickyListHeadersListView list, int position) {
        // A list's children are only its visible rows, so the position is offset by the first
        // visible one.
        return list.getWrappedList().getChildAt(position - list.getWrappedList().getFirstVisiblePosition());
    }

    private static TextView badge(StickyListHeadersListView list, int position) {
        return row(list, position).findViewById(R.id.txtQtdNotification);
    }
}
