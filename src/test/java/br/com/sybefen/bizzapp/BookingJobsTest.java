/*
 * Robolectric tests that drive the booking flow on a professional's profile screen from end to
 * end. Each test logs a client in, or starts as the anonymous user, opens the professionals list
 * in LoggedActivity and taps a row to reach ProfessionalDetailActivity. It then walks the
 * calendar, hour, service and observation panels by clicking view ids. recordRequests installs a
 * Volley listener that copies every queued body into the shared list `sent`, tagged with its URL
 * path, and last() and awaitCalendar read that list. Photos and videos are written into the app's
 * files directory and returned through receiveResult on the intents the profile launched. Waiting
 * steps the main looper until a condition holds, so each assertion comes after the state it checks
 * has been reached.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.sybefen.bizzapp.activities.CalendarControl;
import br.com.sybefen.bizzapp.activities.LoggedActivity;
import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.LoginOrSignUpActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.activities.PhotosGalleryPagerActivity;
import br.com.sybefen.bizzapp.activities.ProfessionalDetailActivity;
import br.com.sybefen.bizzapp.activities.RequestSendSuccessActivity;
import br.com.sybefen.bizzapp.activities.VideoActivity;
import br.com.sybefen.bizzapp.adapters.ServiceTypeAdapter;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.fragments.DiscoverFragment;
import br.com.sybefen.bizzapp.fragments.RequestsFragment;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.ServicePojo;
import br.com.sybefen.bizzapp.utils.RequestUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.RequestQueue;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Booking a service from a professional's profile, opened from the professionals list: calendar,
 * hour, service, place and observation, with photos and a video, and the request the app sends.
 */
public class BookingJobsTest extends RobolectricBase {

    /**
     * Authority of the documents provider. It is registered to MediaProvider next to
     * MediaStore.AUTHORITY, so content Uris the tests build under it reach that provider and have
     * no file path.
     */
    private static final String DOCUMENTS = "com.android.providers.media.documents";

    /**
     * Stand-in for the device's media provider (and a documents provider): a scanned file gets a
     * content Uri (SCANNED keeps its path); a query finds no file path.
     */
    public static class MediaProvider extends MediaScanner {

        /**
         * Maps each content Uri string that call() hands out to the path it was given. It is
         * static, so both registrations share it, and the numbering keeps growing from its size.
         */
        static final Map<String, String> SCANNED = new HashMap<>();

        /**
         * Ignores the method name and returns a Bundle whose Intent.EXTRA_STREAM holds a fresh
         * Uri. For example, the first call gives ".../file/1" and the second gives ".../file/2".
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = Uri.parse("content://media/external/file/" + (SCANNED.size() + 1));
            // Kept so the camera step can turn the chooser's EXTRA_OUTPUT Uri back into the real
            // file path to write the picture to.
            SCANNED.put(uri.toString(), arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        /**
         * Returns an empty cursor with only the DATA column. Any lookup of a file path for a
         * content Uri therefore finds zero rows, which is the case the document-Uri video tests
         * rely on.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The column list must name DATA, or reading that column would fail instead of simply
            // finding no row.
            return new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        }
    }

    /**
     * The professionals list, set by openFromDiscover. relay() delivers the profile's result to
     * it.
     */
    private LoggedActivity logged;
    /**
     * The profile screen under test. view() and click() read from it, so they work only after
     * openFromDiscover has run.
     */
    private ProfessionalDetailActivity detail;
    /** The bodies the app hands to its Volley queue, each with its "path". */
    private final List<JSONObject> sent = new ArrayList<>();
    /**
     * Set on the first recordRequests call. A test that opens a profile twice would otherwise add
     * a second listener and record every body twice.
     */
    private boolean recording;

    /**
     * Runs before each test, so both authorities resolve to MediaProvider before any screen
     * starts.
     */
    @Before
    public void deviceProviders() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, DOCUMENTS);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void bookAnHourWithAnaAndOpenMyRequests() throws Exception {
        // Creates and logs in a fresh client, then opens the first subcategory's list and the
        // named professional's profile.
        openProfessional("cliente.agenda@exemplo.ao", "Ana");
        // Opening the calendar makes the first "schedule/professional" request, which
        // awaitCalendar(1) waits for.
        click(R.id.btnScheduleService);
        assertEquals(View.VISIBLE, view(R.id.layoutDayTable).getVisibility());
        awaitCalendar(1);
        // The calendar's arrow views are found by their "next" and "previous" tags. Turning the
        // month asks for a second month of free days.
        view(R.id.calendarView).findViewWithTag("next").performClick();
        awaitCalendar(2);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        // The body of the second request names next month as a two-digit month, a dash and a
        // four-digit year.
        assertEquals(new SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(month.getTime()),
                last("schedule/professional").getString("monthYear"));

        // Ana has no free hours on Sundays: the day is refused. A Monday shows her free hours.
        clickDay(day(month, Calendar.SUNDAY));
        // Choosing a refused day shows the warning and hides the next button.
        assertEquals(View.VISIBLE, view(R.id.layoutWarningDate).getVisibility());
        assertEquals(View.GONE, view(R.id.next_button).getVisibility());
        // day() gives the first Monday of next month as a "yyyy-MM-dd" tag. That tag is both what
        // clickDay finds and the date part of the saved timestamp.
        String monday = day(month, Calendar.MONDAY);
        clickDay(monday);
        assertEquals(View.GONE, view(R.id.layoutWarningDate).getVisibility());
        click(R.id.next_button);
        assertEquals(View.VISIBLE, view(R.id.layoutTimeTable).getVisibility());
        assertEquals("[08:00, 09:00, 10:00, 11:00, 14:00, 15:00, 16:00, 17:00]", hours().toString());
        // Index 4 of the list above is 14:00, which is the time asserted in dtaAgendamento below.
        chooseHour(4);
        click(R.id.next_button_hour);

        assertEquals(View.VISIBLE, view(R.id.layoutServicesTypes).getVisibility());
        // The second service row, index 1, as laid out by services().
        View braids = services().get(1);
        assertEquals("Tranças", ((TextView) braids.findViewById(R.id.serviceType)).getText().toString());
        // The price text is built from the service's value: 15000 shows as "AOA 15.000,00 / UN"
        // and is saved as vlrPreco 15000.0.
        assertEquals("AOA 15.000,00 / UN", ((TextView) braids.findViewById(R.id.serviceValue)).getText().toString());
        braids.findViewById(R.id.container).performClick();
        assertEquals(View.VISIBLE, view(R.id.layoutRadioLocal).getVisibility());
        // Picking the professional's place means the professional's address, not the client's
        // stored one, is saved with the request.
        click(R.id.radioProfessionalLocal);
        click(R.id.next_button_type);

        assertEquals(View.VISIBLE, view(R.id.layoutObs).getVisibility());
        ((EditTextBz) view(R.id.editObservation)).setText("Tranças compridas, por favor.");
        click(R.id.btnSchedule);
        // next() takes the activity the profile started. Here that is the success screen that
        // follows a send.
        RequestSendSuccessActivity success = next(RequestSendSuccessActivity.class);

        // The request number reserved when "schedule" was pressed is the one saved.
        JSONObject saved = backend.getSolicitation(4);
        // The day tag plus the chosen hour: "yyyy-MM-dd" + " 14:00:00".
        assertEquals(monday + " 14:00:00", saved.getString("dtaAgendamento"));
        assertEquals("Tranças", saved.getString("descServicoSolicitado"));
        assertEquals(15000.0, saved.getDouble("vlrPreco"), 0.001);
        assertEquals("Rua Major Kanhangulo 51, Maianga, Luanda", saved.getString("desStringEndereco"));
        assertEquals("Tranças compridas, por favor.", saved.getString("txtObs"));
        assertEquals(1, saved.getInt("indStatus"));

        // This button closes the success screen with a result that relay() then passes on to the
        // profile and the list.
        success.findViewById(R.id.btnAccessRequests).performClick();
        relay(success);
        // "concluded" is 1 on this path. Leaving the success screen with back gives 2 instead.
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("concluded", 0));
        for (Fragment tab : logged.getSupportFragmentManager().getFragments()) {
            // Every fragment except RequestsFragment must be hidden. The class name labels a
            // failing assertion.
            assertEquals(tab.getClass().getSimpleName(), !(tab instanceof RequestsFragment), tab.isHidden());
        }
    }

    @Test
    public void aScrolledServiceListKeepsTheCheckAndThePriceWithTheirService() {
        // A bare activity is enough to host the adapter, so this test needs no login.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ServicePojo> services = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            ServicePojo service = new ServicePojo();
            service.setDesServico("Serviço " + i);
            // Only the first service has a price (2500). Every other service has none.
            service.setVlrPreco(i == 0 ? new BigDecimal("2500") : null);
            services.add(service);
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // With no item view cache, rows that scroll off are recycled and rebound at once. A row
        // that kept the first service's check or price would then show it on a later service.
        list.setItemViewCacheSize(0);
        list.setAdapter(new ServiceTypeAdapter(activity, services, (v, service) -> { }));
        // layOut() uses a 300 px high list, so only a few rows exist and the others reuse them.
        View first = layOut(list).get(0);
        first.findViewById(R.id.container).performClick();

        // row by row to the end: the views that leave show later services, unchecked and without a price
        for (int step = 0; step < services.size(); step++) {
            for (View row : layOut(list)) {
                // Only adapter position 0 was checked. Its row is also the only one with a price,
                // so both columns must equal this flag.
                boolean chosen = list.getChildAdapterPosition(row) == 0;
                assertEquals(chosen, ((RadioButton) row.findViewById(R.id.checkbox)).isChecked());
                assertEquals(chosen, ((TextView) row.findViewById(R.id.serviceValue)).length() > 0);
            }
            // The first row's height stays the row height even after that view has been reused for
            // another position.
            list.scrollBy(0, first.getHeight());
        }
        // Back at the top, the first service is rebound and must still show as checked.
        list.scrollToPosition(0);
        assertTrue(((RadioButton) layOut(list).get(0).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void anAnonymousUserIsSentToLogInAtTheHourStep() throws Exception {
        // Set before startApp. The test then expects the app to go from LoginActivity to
        // MenuActivity as the "anonimo" user.
        System.setProperty("remoteconfig.initial_login_optional", "true");
        startApp();
        next(LoginActivity.class);
        next(MenuActivity.class);
        assertEquals("anonimo", BizzappApplication.getInstance().getUsuarioLogado().getChvUsuario());
        // openFromDiscover runs recordRequests and opens the profile without any account being
        // created.
        openFromDiscover(1, "Ana");
        toHours();
        chooseHour(1);
        // For an anonymous user, this button leads to LoginOrSignUpActivity instead of the
        // services panel.
        click(R.id.next_button_hour);

        LoginOrSignUpActivity login = next(LoginOrSignUpActivity.class);
        // The login screen is told the user was anonymous, and a toast explains why login is
        // needed.
        assertTrue(login.getIntent().getBooleanExtra("anonymousUser", false));
        assertEquals(detail.getString(R.string.login_required_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.layoutServicesTypes).getVisibility());
    }

    @Test
    public void attachPhotosViewOneDeleteOneAndSendTheirUrls() throws Exception {
        openProfessional("cliente.fotos@exemplo.ao", "Ana");
        toObservation();

        // From the gallery: the strip shows it with its upload progress, then the uploaded copy.
        ViewGroup strip = (ViewGroup) view(R.id.containerImages);
        // Adding an image launches a chooser. nextIntent() takes it so a result can be returned
        // for it.
        click(R.id.layoutAddImage);
        // The gallery result carries a file Uri of a 2000x1500 JPEG.
        shadowOf(detail).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("galeria.jpg", 2000, 1500))));
        // runUntil steps one task at a time, so the strip is checked while the progress bar is
        // still showing.
        runUntil(() -> strip.getChildCount() == 1);
        View progress = strip.getChildAt(0).findViewById(R.id.imageProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        await("the upload", () -> progress.getVisibility() == View.GONE);

        // From the camera: it writes the picture where the chooser's camera option asked.
        click(R.id.layoutAddImage);
        // The chooser's first initial intent is the camera one. Its EXTRA_OUTPUT is a Uri that
        // MediaProvider handed out, and SCANNED maps it back to the file path behind it.
        Intent chooser = nextIntent();
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        String output = MediaProvider.SCANNED.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        Files.copy(jpeg("camera.jpg", 1000, 800).toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A camera result carries no data, so the app must read the file it asked to be written.
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, null);
        await("the second upload", () -> strip.getChildCount() == 2 && uploaded(strip));

        // Tapping the first photo opens the pager with both photos, starting at the tapped one
        // (index 0).
        strip.getChildAt(0).findViewById(R.id.imgItemGridGalleryPhoto).performClick();
        PhotosGalleryPagerActivity pager = next(PhotosGalleryPagerActivity.class);
        ViewPager pages = pager.findViewById(R.id.pagerPhotosGallery);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());

        // answer() returns the dialog's message, which is compared with the deletion question, and
        // then confirms.
        strip.getChildAt(1).findViewById(R.id.ibtnDeleteImage).performClick();
        assertEquals(detail.getString(R.string.confirm_image_deletion), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, strip.getChildCount());

        click(R.id.btnSchedule);
        // Consumes the success screen's start.
        nextIntent();
        // Both photos and videos go in lstImagens. tipo is 1 for a photo here and 2 for a video in
        // the video tests.
        JSONArray images = last("solicitation/save-solicitation").getJSONArray("lstImagens");
        assertEquals(1, images.length());
        String url = images.getJSONObject(0).getString("desImagem");
        assertEquals(1, images.getJSONObject(0).getInt("tipo"));
        // The path holds the request number reserved for this booking, 4.
        assertTrue(url, url.contains("/firebase-storage/scheduling_gallery/4/image_"));
        // Made smaller: the 2000x1500 picture is kept at 1280x960.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the bounds are decoded. The stored file is read from the path part of the returned
        // file URL.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Uri.parse(url).getPath(), bounds);
        // 2000x1500 scaled by 0.64 gives 1280x960, so the 4:3 shape is kept.
        assertEquals(1280, bounds.outWidth);
        assertEquals(960, bounds.outHeight);
        // The backend's saved record lists the same URL the app sent.
        assertEquals(url, backend.getSolicitation(4).getJSONArray("imgsvideoSolicitationPresenterList")
                .getJSONObject(0).getString("desImagem"));
    }

    @Test
    public void attachAVideoPlayItDeleteItAndSendItsUrl() throws Exception {
        openProfessional("cliente.video@exemplo.ao", "Ana");
        toObservation();

        // The duration is given in milliseconds, so 12000 is 12 s.
        pickVideo(Uri.fromFile(video("clip.mp4")), "12000");
        TextView wait = (TextView) view(R.id.txtWait);
        // The message says the video is being made smaller first. Once the video panel shows, it
        // says the video is being uploaded.
        assertEquals(detail.getString(R.string.wait_compressing_video), wait.getText().toString());
        runUntil(() -> view(R.id.layoutVideo).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.wait_uploading_video), wait.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.layoutVideo).findViewById(R.id.imageProgressBar).getVisibility());
        // txtWait turning INVISIBLE is the signal that the upload has ended.
        await("the upload", () -> wait.getVisibility() == View.INVISIBLE);
        // The add-video button stays hidden while a video is attached, so only one video can be
        // attached.
        assertEquals(View.GONE, view(R.id.layoutAddVideo).getVisibility());

        // The inline player must have loaded the uploaded file.
        Player inline = ((PlayerView) view(R.id.exoplayer)).getPlayer();
        assertEquals(Player.STATE_READY, inline.getPlaybackState());
        view(R.id.exo_fullscreen).performClick();
        VideoActivity fullScreen = next(VideoActivity.class);
        // The full-screen activity gets the video's URL in "urlVideo".
        assertTrue(fullScreen.getIntent().getStringExtra("urlVideo").endsWith(".mp4"));
        await("the full screen player", () -> ((PlayerView) fullScreen.findViewById(R.id.exoplayerFullScreen))
                .getPlayer().getPlaybackState() == Player.STATE_READY);

        // Deleting asks for confirmation. Once confirmed, the add-video button is back and the
        // video panel is gone.
        view(R.id.ibtnDeleteVideo).performClick();
        assertEquals(detail.getString(R.string.confirm_video_deletion), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, view(R.id.layoutAddVideo).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutVideo).getVisibility());

        // A second clip is picked after the delete, and it is the one that must be sent.
        File clip = video("clip2.mp4");
        pickVideo(Uri.fromFile(clip), "20000");
        await("the upload", () -> wait.getVisibility() == View.INVISIBLE);
        click(R.id.btnSchedule);
        nextIntent();
        JSONArray attachments = last("solicitation/save-solicitation").getJSONArray("lstImagens");
        assertEquals(1, attachments.length());
        assertEquals(2, attachments.getJSONObject(0).getInt("tipo"));
        String url = attachments.getJSONObject(0).getString("desImagem");
        assertTrue(url, url.contains("/firebase-storage/scheduling_gallery/4/video_"));
        // The uploaded file has the same byte count as the picked clip.
        assertEquals(clip.length(), new File(Uri.parse(url).getPath()).length());
        assertEquals(url, backend.getSolicitation(4).getJSONArray("imgsvideoSolicitationPresenterList")
                .getJSONObject(0).getString("desImagem"));
    }

    // ------------------------------------------------------------------ calendar turns and uploads

    @Test
    public void aVideoWithoutAFilePathIsUploadedAsItIsAndSentOnceWhenSendIsPressedAgain() throws Exception {
        openProfessional("cliente.recente@exemplo.ao", "Ana");
        toObservation();
        File clip = video("recente.mp4");
        // A document Uri under DOCUMENTS. MediaProvider's query finds no file path for it.
        Uri recent = Uri.parse("content://" + DOCUMENTS + "/document/video%3A77");
        // The resolver serves the clip's bytes for that Uri, which is the only way the app can
        // read it.
        shadowOf(detail.getContentResolver()).registerInputStream(recent, new FileInputStream(clip));
        pickVideo(recent, "12000");
        // Without a file path, the message says the video is uploaded without being made smaller.
        assertEquals(detail.getString(R.string.wait_uploading_video_no_compression),
                ((TextView) view(R.id.txtWait)).getText().toString());
        await("the upload", () -> view(R.id.txtWait).getVisibility() == View.INVISIBLE);

        // Someone else takes that hour first: the first send is refused, the second goes through.
        String token = post("auth/public/auth-user", new JSONObject().put("chvUsuario", "cli-maria"), null)
                .getJSONObject("data").getString("dsToken");
        // chosenDay is "yyyy-MM-dd". The request below wants "dd-MM-yyyy" followed by "T09:00:00",
        // the hour toObservation chose.
        String[] ymd = chosenDay.split("-");
        String taken = ymd[2] + "-" + ymd[1] + "-" + ymd[0] + "T09:00:00";
        // Another client's request takes that Tuesday's 09:00 before this client sends.
        post("solicitation/save-solicitation", new JSONObject().put("codUsuario", 10).put("codProfissional", 1)
                .put("seqServico", 1).put("dtaAgendamento", taken), token);
        click(R.id.btnSchedule);
        // The backend refuses the send and the app shows this toast.
        await("the refusal", () -> "Horário indisponível. Escolha outro horário.".equals(ShadowToast.getTextOfLatestToast()));
        // Back to the hour panel through the service panel. The chosen service is kept, so
        // next_button_type works without choosing it again.
        click(R.id.cancel_button_obs);
        click(R.id.cancel_button_type);
        // Index 2 is a later hour than the one that was taken.
        chooseHour(2);
        click(R.id.next_button_hour);
        click(R.id.next_button_type);
        click(R.id.btnSchedule);
        nextIntent();
        JSONArray attachments = last("solicitation/save-solicitation").getJSONArray("lstImagens");
        assertEquals(1, attachments.length());
        assertEquals(2, attachments.getJSONObject(0).getInt("tipo"));
        File uploaded = new File(Uri.parse(attachments.getJSONObject(0).getString("desImagem")).getPath());
        // The file was uploaded byte for byte, without being made smaller.
        assertTrue(Arrays.equals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(uploaded.toPath())));
    }

    @Test
    public void aDayChosenOnOneMonthIsDroppedWhenTheCalendarTurnsTheMonth() throws Exception {
        openProfessional("cliente.meses@exemplo.ao", "Ana");
        click(R.id.btnScheduleService);
        awaitCalendar(1);
        // Request 2: the calendar's first Tuesday of next month is chosen and the hours panel
        // opens.
        toHoursOfThisCalendar(2);
        // Back on the calendar with the Tuesday still chosen.
        click(R.id.cancel_button_hour);
        view(R.id.calendarView).findViewWithTag("next").performClick();
        // Turning to the month after drops the chosen day, so the next button hides.
        awaitCalendar(3);
        assertEquals(View.GONE, view(R.id.next_button).getVisibility());
        view(R.id.calendarView).findViewWithTag("previous").performClick();
        awaitCalendar(4);
        // Back on next month, choosing the Tuesday again shows the next button.
        clickDay(chosenDay);
        assertEquals(View.VISIBLE, view(R.id.next_button).getVisibility());
        view(R.id.calendarView).findViewWithTag("previous").performClick();
        // Turning back to this month drops the day again.
        awaitCalendar(5);
        assertEquals(View.GONE, view(R.id.next_button).getVisibility());
    }

    @Test
    public void deletingAPhotoDeletesThatOneWhenTheRequestNumberGrewFrom9To10() throws Exception {
        // other clients take the numbers 4 to 8
        String token = post("auth/public/auth-user", new JSONObject().put("chvUsuario", "cli-maria"), null)
                .getJSONObject("data").getString("dsToken");
        // Each call reserves the next request number for the other client, so numbers 4 to 8 are
        // taken. Every call must answer 200.
        for (int i = 4; i <= 8; i++) {
            HttpURLConnection other = (HttpURLConnection) new URL(backend.getBaseUrl() + "solicitation/find-serial-sequence-solicitation").openConnection();
            other.setRequestProperty("Authorization", token);
            assertEquals(200, other.getResponseCode());
        }
        openProfessional("cliente.dez@exemplo.ao", "Ana");
        ViewGroup strip = (ViewGroup) view(R.id.containerImages);
        File picture = jpeg("foto.jpg", 300, 200);
        // a photo under request 9, then back to the calendar, which takes 10, and one more
        for (int photos = 1; photos <= 2; photos++) {
            // A final copy of the loop counter so the lambda can read it.
            final int count = photos;
            toObservation();
            click(R.id.layoutAddImage);
            shadowOf(detail).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            await("the upload", () -> strip.getChildCount() == count && uploaded(strip));
            // Closes the observation, service, hour and calendar panels in that order, back to the
            // profile.
            for (int close : new int[] {R.id.cancel_button_obs, R.id.cancel_button_type, R.id.cancel_button_hour, R.id.cancel_button}) {
                click(close);
            }
        }
        // Deletes the second photo, the one uploaded under request 10.
        strip.getChildAt(1).findViewById(R.id.ibtnDeleteImage).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, strip.getChildCount());
        // Back through the panels. The remaining photo must still be the one stored under request
        // 9.
        toObservation();
        click(R.id.btnSchedule);
        nextIntent();
        JSONArray images = last("solicitation/save-solicitation").getJSONArray("lstImagens");
        assertEquals(1, images.length());
        String url = images.getJSONObject(0).getString("desImagem");
        // The file behind the URL must still exist, so the delete removed the other photo's file.
        assertTrue(url, url.contains("/scheduling_gallery/9/image_") && new File(Uri.parse(url).getPath()).isFile());
    }

    @Test
    public void aVideoDeletedWhileItUploadsIsNotSentAndOnesThatFailedCanBeDeleted() throws Exception {
        openProfessional("cliente.apagar@exemplo.ao", "Ana");
        toObservation();
        // deleted before its upload ends: neither attached nor left in storage
        Uri recent = Uri.parse("content://" + DOCUMENTS + "/document/video%3A80");
        // A readable document Uri, deleted before its upload can end.
        shadowOf(detail.getContentResolver()).registerInputStream(recent, new FileInputStream(video("apagado.mp4")));
        pickVideo(recent, "12000");
        view(R.id.ibtnDeleteVideo).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Uploaded files land in this folder under the files directory. Its URLs contain
        // "/firebase-storage/".
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage");
        assertEquals(0, Files.walk(storage.toPath()).filter(Files::isRegularFile).count());

        // its upload fails (the document cannot be read), or its file is gone before it is made smaller
        String failed = detail.getString(R.string.error_message_proccess_video);
        // Two failures: a document Uri with no stream registered, and a file Uri of a file that is
        // never written.
        Uri[] videos = {Uri.parse("content://" + DOCUMENTS + "/document/video%3A81"),
                Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sumido.mp4"))};
        for (Uri uri : videos) {
            // Clears old toasts so the await below sees the toast from this pick.
            ShadowToast.reset();
            pickVideo(uri, "12000");
            await("the failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // After a failure, the video panel stays on screen so the video can still be deleted.
            assertEquals(View.VISIBLE, view(R.id.layoutVideo).getVisibility());
            view(R.id.ibtnDeleteVideo).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(View.VISIBLE, view(R.id.layoutAddVideo).getVisibility());
        }
        click(R.id.btnSchedule);
        nextIntent();
        // Neither deleted video nor failed video goes with the request.
        assertEquals(0, last("solicitation/save-solicitation").getJSONArray("lstImagens").length());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void panelsCloseWithBackCancelAndSwipeAndTheCalendarWaitsForTheRequestNumber() throws Exception {
        openProfessional("cliente.paineis@exemplo.ao", "Ana");
        // Until the request number arrives (the backend is held), the calendar takes no day.
        synchronized (backend) {
            click(R.id.btnScheduleService);
            // Runs the posted work so the calendar panel opens before the day is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            // The first Wednesday of this month is clicked too early, so it shows neither the next
            // button nor the warning.
            clickDay(day(Calendar.getInstance(), Calendar.WEDNESDAY));
            assertEquals(View.GONE, view(R.id.next_button).getVisibility());
            assertEquals(View.GONE, view(R.id.layoutWarningDate).getVisibility());
        }
        // Once the monitor is released, the first month of free days arrives.
        awaitCalendar(1);
        // Closing the calendar brings back the fixed footer with the schedule button.
        click(R.id.layoutBackSelectDay);
        assertEquals(View.GONE, view(R.id.layoutDayTable).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layoutButtonFixedFooter).getVisibility());
        click(R.id.btnScheduleService);
        awaitCalendar(2);
        click(R.id.cancel_button);
        assertEquals(View.GONE, view(R.id.layoutDayTable).getVisibility());
        click(R.id.btnScheduleService);
        awaitCalendar(3);
        // Request 4: next month's first Tuesday and the hours panel.
        toHoursOfThisCalendar(4);
        // A downward drag on the hours panel closes it.
        swipeDown(view(R.id.layoutTimeTable));
        assertEquals(View.GONE, view(R.id.layoutTimeTable).getVisibility());
        // Each closer on the hours panel goes back to the calendar. next_button reopens the hours
        // panel for the next closer.
        for (int close : new int[] {R.id.cancel_button_hour, R.id.layoutBackCalendar}) {
            click(R.id.next_button);
            click(close);
            assertEquals(View.GONE, view(R.id.layoutTimeTable).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.layoutDayTable).getVisibility());
        }
        click(R.id.next_button);
        chooseHour(0);
        // Each closer on the service panel goes back to the hours panel with the hour still
        // chosen.
        for (int close : new int[] {R.id.cancel_button_type, R.id.layoutBackCalendarType}) {
            click(R.id.next_button_hour);
            click(close);
            assertEquals(View.GONE, view(R.id.layoutServicesTypes).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.layoutTimeTable).getVisibility());
        }
        click(R.id.next_button_hour);
        services().get(0).findViewById(R.id.container).performClick();
        // Each closer on the observation panel goes back to the service panel.
        for (int close : new int[] {R.id.cancel_button_obs, R.id.layoutBackCalendarObs}) {
            click(R.id.next_button_type);
            click(close);
            assertEquals(View.GONE, view(R.id.layoutObs).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.layoutServicesTypes).getVisibility());
        }
        // Closing panels never sends the request.
        assertNull(last("solicitation/save-solicitation"));
    }

    @Test
    public void thePlaceFollowsTheAttendanceFlagsAndBackEndsTheBookingOnTheList() throws Exception {
        // Ana attends at home and at her place: the client's place is chosen unless changed.
        openProfessional("cliente.local@exemplo.ao", "Ana");
        toObservation();
        click(R.id.btnSchedule);
        RequestSendSuccessActivity success = next(RequestSendSuccessActivity.class);
        // Defaults to the client's place, taken from the address, reference and coordinates that
        // openFromDiscover stored.
        JSONObject body = last("solicitation/save-solicitation");
        assertEquals("Rua Rainha Ginga 12, Luanda", body.getString("desStringEndereco"));
        assertEquals("Prédio azul", body.getString("desStringReferencia"));
        assertEquals(-8.83, body.getDouble("numLatitude"), 1e-9);
        assertEquals(13.23, body.getDouble("numLongitude"), 1e-9);
        assertTrue(((RadioButton) view(R.id.radioMyLocal)).isChecked());

        // Leaving the success screen with back gives "concluded" 2, and the list shows only
        // DiscoverFragment.
        success.onBackPressed();
        relay(success);
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("concluded", 0));
        for (Fragment tab : logged.getSupportFragmentManager().getFragments()) {
            assertEquals(tab.getClass().getSimpleName(), tab.getClass() != DiscoverFragment.class, tab.isHidden());
        }

        // Beatriz attends only at her place: no choice, her address goes with the request.
        openFromDiscover(2, "Beatriz");
        toObservation();
        click(R.id.btnSchedule);
        nextIntent();
        // This professional offers only one place, so there is no place choice.
        assertEquals(View.GONE, view(R.id.layoutRadioLocal).getVisibility());
        body = last("solicitation/save-solicitation");
        assertEquals("Largo do Kinaxixi 8, Ingombota, Luanda", body.getString("desStringEndereco"));
        assertEquals(-8.816, body.getDouble("numLatitude"), 1e-9);
    }

    @Test
    public void photosAreAtMostFourAndWaitForTheUploadInProgress() throws Exception {
        openProfessional("cliente.quatro@exemplo.ao", "Ana");
        toObservation();
        ViewGroup strip = (ViewGroup) view(R.id.containerImages);
        File picture = jpeg("foto.jpg", 300, 200);
        click(R.id.layoutAddImage);
        shadowOf(detail).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Steps until the photo appears while its upload is still running.
        runUntil(() -> strip.getChildCount() == 1);
        // While it uploads, neither another photo nor the request can go.
        click(R.id.layoutAddImage);
        // A second photo is refused with a toast, and no chooser starts.
        assertEquals(detail.getString(R.string.loading_photos), ShadowToast.getTextOfLatestToast());
        click(R.id.btnSchedule);
        // The schedule button neither starts an activity nor sends a body while a photo uploads.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(last("solicitation/save-solicitation"));
        // Adds photos 2 to 4, each only after the previous upload has ended.
        for (int n = 2; n <= 4; n++) {
            final int count = n;
            await("the upload", () -> uploaded(strip));
            click(R.id.layoutAddImage);
            shadowOf(detail).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            await("the photo", () -> strip.getChildCount() == count);
        }
        await("the upload", () -> uploaded(strip));
        // With four photos, the fifth is refused with a toast and no chooser.
        click(R.id.layoutAddImage);
        assertEquals(detail.getString(R.string.max_upload_photos), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Cancelling the confirmation keeps the photo; deleting one lets a fourth be added again.
        strip.getChildAt(0).findViewById(R.id.ibtnDeleteImage).performClick();
        // Answering no keeps all four photos.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, strip.getChildCount());
        strip.getChildAt(0).findViewById(R.id.ibtnDeleteImage).performClick();
        // Answering yes leaves three, and the add button works again: the chooser launches.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, strip.getChildCount());
        assertEquals(View.VISIBLE, view(R.id.layoutAddImage).getVisibility());
        click(R.id.layoutAddImage);
        assertEquals(Intent.ACTION_CHOOSER, nextIntent().getAction());
    }

    @Test
    public void aVideoLongerThanThirtySecondsIsRefusedAndOnlyOneIsAttached() throws Exception {
        openProfessional("cliente.longo@exemplo.ao", "Ana");
        toObservation();
        // The refusal toast joins two strings with a newline, then a space, then the length.
        String limit = detail.getString(R.string.time_video_allowed) + "\n" + detail.getString(R.string.video_time) + " ";
        pickVideo(Uri.fromFile(video("longo.mp4")), "31000");
        // 31000 ms is shown as "31s".
        assertEquals(limit + "31s", ShadowToast.getTextOfLatestToast());
        pickVideo(Uri.fromFile(video("maislongo.mp4")), "95000");
        // 95000 ms is 95 s, shown as "1min35s".
        assertEquals(limit + "1min35s", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.layoutAddVideo).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutVideo).getVisibility());

        // 30.9 s counts as 30 s. While it is made smaller and uploaded, photos wait.
        pickVideo(Uri.fromFile(video("trinta.mp4")), "30900");
        click(R.id.layoutAddImage);
        // While this video is being processed, both adding a photo and sending show the
        // loading_video toast.
        assertEquals(detail.getString(R.string.loading_video), ShadowToast.getTextOfLatestToast());
        click(R.id.btnSchedule);
        assertEquals(detail.getString(R.string.loading_video), ShadowToast.getTextOfLatestToast());
        await("the upload", () -> view(R.id.txtWait).getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, view(R.id.layoutAddVideo).getVisibility());
        // The refused send was never queued.
        assertNull(last("solicitation/save-solicitation"));
    }

    // ------------------------------------------------------------------ helpers

    /** No photo of the strip shows an upload in progress. */
    private static boolean uploaded(ViewGroup strip) {
        // An empty strip counts as uploaded, so callers also check the child count.
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i).findViewById(R.id.imageProgressBar).getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Answers the confirmation on screen with that button; returns its question. */
    private static String answer(int button) {
        // The most recent dialog is the confirmation just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, while the dialog is still showing.
        String question = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        // Runs what the click posted, so the photo or video is already removed when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return question;
    }

    private View view(int id) {
        return detail.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** The last body the app sent to that path, or null. */
    private JSONObject last(String path) {
        // Scans the whole list so the latest match wins. Returns null when nothing went to that
        // path, which tests use to assert a request was never sent.
        JSONObject last = null;
        for (JSONObject body : sent) {
            last = body.optString("path").equals(path) ? body : last;
        }
        return last;
    }

    /** Waits for the n-th month of free days the calendar asked for. */
    private void awaitCalendar(int n) {
        // Counts are cumulative over the test, so callers pass a running number. The calendar's
        // static progress dialog must also be closed, meaning that month's reply has been applied.
        await("the free days", () -> sent.stream().filter(b -> b.optString("path").equals("schedule/professional"))
                .count() >= n && !CalendarControl.progressDialog.isShowing());
    }

    /** Runs the main looper one message at a time until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // A 15 s limit. When the looper is idle, the test sleeps 5 ms so background work can post.
        // Otherwise it runs exactly one task, so short-lived states can be observed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /**
     * The Tuesday that toHoursOfThisCalendar chose, as a "yyyy-MM-dd" tag. Tests reuse it to click
     * it again or to book its hour.
     */
    private String chosenDay;

    /** The first day of that weekday in the month, as the calendar tags it. */
    private static String day(Calendar month, int weekday) {
        // A clone, so the caller's Calendar is not moved.
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Steps forward from the 1st, at most six days. For example, if the 1st is a Thursday and
        // Tuesday is wanted, it steps through Friday, Saturday, Sunday and Monday and stops on the
        // 6th.
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Locale.US keeps the digits ASCII, as the calendar's tags are.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private void clickDay(String tag) {
        // Each calendar day view is tagged with its date.
        view(R.id.calendarView).findViewWithTag(tag).performClick();
    }

    private List<Object> hours() {
        GridView grid = (GridView) view(R.id.gridViewHours);
        List<Object> hours = new ArrayList<>();
        // The adapter's items in grid order, so index 0 is the first hour.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            hours.add(grid.getAdapter().getItem(i));
        }
        return hours;
    }

    /**
     * performItemClick with no view. The position is also passed as the item id.
     */
    private void chooseHour(int position) {
        ((GridView) view(R.id.gridViewHours)).performItemClick(null, position, position);
    }

    /** The rows of the service list, laid out as on a phone screen. */
    private List<View> services() {
        RecyclerView list = (RecyclerView) view(R.id.servicesTypeslist);
        // A full-width, up-to-screen-high layout makes the RecyclerView create its rows. Before
        // layout it has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Lays the list out a few rows high; returns its rows. */
    private static List<View> layOut(RecyclerView list) {
        // An exact 300 px height keeps only a few rows alive, so scrolling reuses them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** "schedule", next month, its first Tuesday, "next": the hours panel. */
    private void toHours() {
        // Counts the months already asked for, so it also works when a test comes back for a
        // second booking. Opening the calendar asks once (asked + 1) and turning to next month
        // asks again (asked + 2).
        int asked = (int) sent.stream().filter(b -> b.optString("path").equals("schedule/professional")).count();
        click(R.id.btnScheduleService);
        awaitCalendar(asked + 1);
        toHoursOfThisCalendar(asked + 2);
    }

    /** Next month's page (the calendar's n-th month asked for), its first Tuesday, "next". */
    private void toHoursOfThisCalendar(int n) {
        // Next month's first Tuesday, taken from the device clock, matches the page the calendar
        // turned to.
        view(R.id.calendarView).findViewWithTag("next").performClick();
        awaitCalendar(n);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        chosenDay = day(month, Calendar.TUESDAY);
        clickDay(chosenDay);
        click(R.id.next_button);
    }

    /** On to the observation panel with the second hour (09:00 or 10:00) and the second service. */
    private void toObservation() {
        // Reaches the service panel with hour index 1, then the observation panel with the second
        // service.
        toHours();
        chooseHour(1);
        click(R.id.next_button_hour);
        services().get(1).findViewById(R.id.container).performClick();
        click(R.id.next_button_type);
    }

    private static void swipeDown(View view) {
        // One drag inside the view: down at y 100, move to 300, up at 500, over 100 ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 300, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 300, 500, 0));
    }

    /** Delivers the closed screen's result to the profile, and the profile's to the list. */
    private void relay(Activity closed) {
        // The success screen must have finished before its result is delivered to the profile as
        // the answer to its own intent.
        assertTrue(closed.isFinishing());
        shadowOf(detail).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        // The profile must then finish with RESULT_OK, and that result goes to the list.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(logged).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    /** Through the video chooser, a video of that duration in milliseconds. */
    private void pickVideo(Uri uri, String duration) {
        // Registers the duration for this Uri's data source, so MediaMetadataRetriever reports it
        // when the app reads the picked video.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(detail, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        click(R.id.layoutAddVideo);
        // The chooser result carries the video's Uri.
        shadowOf(detail).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A real JPEG of that size. */
    private static File jpeg(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A solid-colour bitmap compressed at quality 90, so the file decodes to exactly the given
        // size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A video file (its bytes are only copied, never decoded). */
    private static File video(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // 200 KiB of bytes seeded by the name's hash, so the same name always gives the same
        // bytes.
        byte[] bytes = new byte[200 * 1024];
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * A client account logged in through the form, then the professional opened from the list.
     */
    private void openProfessional(String email, String name) throws Exception {
        // The same password and display name are used for every account. Only the e-mail differs.
        createAccount(email, "segredo1", "Cliente Agenda");
        logInWithTheForm(email);
        openFromDiscover(1, name);
    }

    /**
     * Keeps the choices the menu, submenu and address screens store, opens the professionals list
     * as the submenu does and taps the professional's row.
     */
    private void openFromDiscover(int codSubcategoria, String name) throws Exception {
        // Stores the choices the menu, submenu and address screens would store. The address,
        // reference and coordinates are what a booking at the client's place sends.
        SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        preference.setValue("codCategoria", 1);
        preference.setValue("desCategoria", "Beleza");
        preference.setValue("image", R.drawable.ic_cat_beleza);
        preference.setValue("codSubcategoria", codSubcategoria);
        preference.setValue("desSubcategoria", "Subcategoria " + codSubcategoria);
        preference.setValue("address", "Rua Rainha Ginga 12, Luanda");
        preference.setValue("reference", "Prédio azul");
        preference.setValue("latitude", "-8.83");
        preference.setValue("longitude", "13.23");
        // Starts recording before the list opens, so its first request is kept too.
        recordRequests();

        logged = launch(LoggedActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoggedActivity.class));
        ListView list = logged.findViewById(R.id.listProfessionals);
        // A one-element array lets the lambda report the row it found.
        int[] row = {-1};
        await("the professionals", () -> {
            // Waits for the adapter and goes through every row. A later matching row replaces an
            // earlier one.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof ProfessionalPojo && ((ProfessionalPojo) item).getName().startsWith(name)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // Tapping the row starts the profile screen, which next() then takes.
        list.performItemClick(null, row[0], row[0]);
        detail = next(ProfessionalDetailActivity.class);
        // The profile counts as loaded once its name text starts with the name.
        await("the profile", () -> ((TextView) view(R.id.txtProfessionalName)).getText().toString().startsWith(name));
    }

    /** Keeps each body the app hands to its Volley queue, with its path. */
    private void recordRequests() throws Exception {
        if (recording) {
            return;
        }
        recording = true;
        // Reaches the private requestQueue of the RequestUtil singleton, the queue the app's
        // requests go through.
        Field field = RequestUtil.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(RequestUtil.getInstance(RuntimeEnvironment.getApplication()));
        queue.addRequestEventListener((request, event) -> {
            // Only the queued event is kept, so each request is recorded once.
            if (event != RequestQueue.RequestEvent.REQUEST_QUEUED) {
                return;
            }
            try {
                byte[] body = request.getBody();
                // A request with no body is recorded as an empty object, which still carries its
                // path.
                JSONObject json = body == null ? new JSONObject() : new JSONObject(new String(body, "UTF-8"));
                // Strips the backend base URL and any query string. For example,
                // ".../schedule/professional?x=1" becomes "schedule/professional". The "path" key
                // is written into the parsed body itself.
                String path = request.getUrl().substring(backend.getBaseUrl().length());
                sent.add(json.put("path", path.contains("?") ? path.substring(0, path.indexOf('?')) : path));
            } catch (Exception e) {
                // A body that is not JSON fails as an AssertionError instead of being skipped.
                throw new AssertionError(e);
            }
        });
    }
}
