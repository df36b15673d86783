/*
 * Robolectric tests that drive the logged-in screens against the test backend: the ratings tab and
 * the rating dialog, the account tab and its edit screens, the photo upload, the password change,
 * logout and an expired session, and then smaller rule checks on single screens and on the ratings
 * adapter. Most tests start with logIn, which creates an account and goes through the login form
 * to LoggedActivity. finishedRequests then books requests and completes them on the server so that
 * there is something to rate. The server is read and changed through get, post and backend, so the
 * assertions check both what the screen shows and what the server stored.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.sybefen.bizzapp.activities.BackToLoginActivity;
import br.com.sybefen.bizzapp.activities.ChangePasswordActivity;
import br.com.sybefen.bizzapp.activities.ChangePhoneNumberActivity;
import br.com.sybefen.bizzapp.activities.ChangeUserDataActivity;
import br.com.sybefen.bizzapp.activities.LoggedActivity;
import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.MapAddressActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.activities.SubmenuActivity;
import br.com.sybefen.bizzapp.adapters.RatingsHeaderAdapter;
import br.com.sybefen.bizzapp.fragments.RatingFragment;
import br.com.sybefen.bizzapp.pojos.ProfessionPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.GetOnClickMethods;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Ratings, my account (view, edit, photo, password) and the end of a session.
 */
public class AccountJobsTest extends RobolectricBase {

    /**
     * Every account that logIn creates uses this password, and the password-change and logout
     * tests type it back into the forms.
     */
    private static final String PASSWORD = "segredo1";

    @Test
    public void ratingAProfessionalMovesItToTheRatedSection() throws Exception {
        LoggedActivity logged = logIn("rita.avalia@exemplo.ao", "Rita Avalia");
        // Eleven of each: a section shows ten items and then a "more" row, so the eleventh needs a
        // second page.
        List<Integer> toRate = finishedRequests(11, false);
        finishedRequests(11, true);

        logged.findViewById(R.id.tabRatings).performClick();
        final StickyListHeadersListView list = logged.findViewById(R.id.listRatings);
        // 22 = 10 items plus a "more" row for each section. The headers are not positions, and the
        // rated header is read at position 11.
        await("the two sections", () -> list.getAdapter() != null && list.getAdapter().getCount() == 22);
        assertEquals("A avaliar", header(list, 0));
        assertTrue(isMore(list, 10));
        assertEquals("Profissionais avaliados por você", header(list, 11));
        assertTrue(isMore(list, 21));
        // the user scrolls past the first "more" to the last one, then comes back to the first
        row(list, 10);
        // "more" tapped offline, then the tab opened again: both sections come back
        tapOffline(() -> row(list, 10).findViewById(R.id.more).performClick());
        // The adapter on screen is kept, so the next condition can tell the rebuilt adapter from
        // the one shown before the offline tap.
        ListAdapter shown = list.getAdapter();
        logged.findViewById(R.id.tabDiscover).performClick();
        logged.findViewById(R.id.tabRatings).performClick();
        await("both sections again", () -> list.getAdapter() != shown && list.getAdapter().getCount() == 22);
        // The rated section's second page is loaded before the to-rate one. The count stays 22
        // because each eleventh item takes the place of its "more" row: 11 + 11.
        row(list, 21).findViewById(R.id.more).performClick();
        await("the second page of rated ones", () -> !isMore(list, 21) && item(list, 21).isRatedByClient());
        row(list, 10).findViewById(R.id.more).performClick();
        await("the second page to rate", () -> !isMore(list, 10));
        assertEquals(22, list.getAdapter().getCount());
        // The to-rate section keeps the order in which finishedRequests created the requests, from
        // the first one to the eleventh.
        assertEquals(toRate.get(0), item(list, 0).getSeqSolicitacao());
        assertEquals(toRate.get(10), item(list, 10).getSeqSolicitacao());

        View first = row(list, 0);
        ((RatingBar) first.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) first.findViewById(R.id.edtCommentary)).setText("Muito atencioso.");
        // Sending an evaluation rebuilds the adapter, so the condition below waits for a different
        // adapter object.
        final ListAdapter before = list.getAdapter();
        first.findViewById(R.id.btnEvaluate).performClick();
        await("the lists redrawn", () -> list.getAdapter() != before);
        // After rating, 10 remain to rate at positions 0 to 9, and the rated section holds 12 at
        // positions 10 to 21, with the new one last.
        assertEquals(toRate.get(1), item(list, 0).getSeqSolicitacao());
        assertFalse(item(list, 9).isRatedByClient());
        assertEquals(toRate.get(0), item(list, 21).getSeqSolicitacao());
        assertEquals("Profissionais avaliados por você", header(list, 21));
        // The server copy shows that stars and comment were sent with the request's own number.
        JSONObject done = evaluations("done").getJSONObject(0);
        assertEquals((int) toRate.get(0), done.getInt("seqSolicitacao"));
        assertEquals(4, done.getInt("numNota"));
        assertEquals("Muito atencioso.", done.getString("txtObs"));
    }

    @Test
    public void theMainScreenOffersAServiceToRateInTheRatingDialog() throws Exception {
        logIn("rui.dialogo@exemplo.ao", "Rui Dialogo");
        finishedRequests(2, false);
        // The dialog must offer the first item the server lists to do.
        int offered = evaluations("to-do").getJSONObject(0).getInt("seqSolicitacao");

        // the next time the main screen opens it offers the first one
        AlertDialog dialog = ratingDialog();
        assertEquals("Fernando Enfermeiro", text(dialog, R.id.txtProfessionalName));
        assertEquals("Enfermeiro ao domicílio", text(dialog, R.id.txtProfession));
        // The label follows the bar: 0 at first, then 3 once three stars are set.
        assertEquals("0 estrelas marcadas", text(dialog, R.id.txtRatingAppliedByClient));
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        assertEquals("3 estrelas marcadas", text(dialog, R.id.txtRatingAppliedByClient));
        ((EditText) dialog.findViewById(R.id.editCommentary)).setText("Pontual.");
        dialog.findViewById(R.id.btnSendRating).performClick();
        // A copy the lambda can use, since dialog is assigned again below and Java lambdas need an
        // effectively final variable.
        AlertDialog sent = dialog;
        await("the rating saved", () -> !sent.isShowing());
        JSONObject done = evaluations("done").getJSONObject(0);
        assertEquals(offered, done.getInt("seqSolicitacao"));
        assertEquals(3, done.getInt("numNota"));
        assertEquals("Pontual.", done.getString("txtObs"));

        // closed with its back arrow: nothing sent
        dialog = ratingDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        dialog.findViewById(R.id.ibtnBack).performClick();
        assertFalse(dialog.isShowing());
        // Two were created and one was rated through the dialog, so exactly one is still to do
        // after closing without sending.
        assertEquals(1, evaluations("to-do").length());

        // sent with no connection: the offline screen, and no spinner left over the dialog
        AlertDialog offline = ratingDialog();
        tapOffline(() -> offline.findViewById(R.id.btnSendRating).performClick());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(offline.isShowing());
    }

    /**
     * The dialog record is cleared first, so the latest dialog can only come from this launch. The
     * condition also requires a ratingBar, so a progress dialog shown while loading does not
     * match.
     */
    private AlertDialog ratingDialog() {
        ShadowDialog.reset();
        launch(LoggedActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoggedActivity.class));
        await("the rating dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void myAccountShowsTheServersDataEachTimeTheTabShows() throws Exception {
        LoggedActivity logged = logIn("sara.conta@exemplo.ao", "Sara Conta");
        openAccount(logged);
        List<String> texts = visibleTexts(logged);
        for (String shown : new String[] {"Sara Conta", "0/5", "004455667LA041", "+244923000111", "sara.conta@exemplo.ao",
                "Rua Rainha Ginga 12, Luanda", "Versão 2.2.4", "Código da versão 2002004"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // changed on the server meanwhile (another device): shown when the tab shows again
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        // The server's own user JSON is sent back with two fields changed, so every other field
        // stays as it was.
        post("auth/update-user", backend.getUser(user.getChvUsuario()).put("desNome", "Sara Conta Nova")
                .put("desTelefonePrin", "+244912345678"), user.getDsToken());
        // Moving to another tab and back makes the account tab read the server again.
        logged.findViewById(R.id.tabRatings).performClick();
        logged.findViewById(R.id.tabAccount).performClick();
        final TextView name = logged.findViewById(R.id.txtFullNameUser);
        await("my new name", () -> name.getText().toString().equals("Sara Conta Nova"));
        assertTrue(visibleTexts(logged).contains("+244912345678"));
    }

    @Test
    @Config(shadows = {ShadowPlacesGeocoder.class, WorkerThreadFilter.class})
    public void editingMyDataSavesItAndCancelLeavesItAsItWas() throws Exception {
        LoggedActivity logged = logIn("tiago.dados@exemplo.ao", "Tiago Dados");
        openAccount(logged);
        final String uid = BizzappApplication.getInstance().getUsuarioLogado().getChvUsuario();

        logged.findViewById(R.id.ibtnEditUserData).performClick();
        // The edit button starts the screen for a result. The same intent is used to launch it, so
        // returnResult can hand the result back to whoever started it.
        Intent intent = nextIntent();
        ChangeUserDataActivity userData = launch(ChangeUserDataActivity.class, intent);
        assertEquals("Tiago Dados", ((EditText) userData.findViewById(R.id.editFullName)).getText().toString());
        ((EditText) userData.findViewById(R.id.editFullName)).setText("Tiago Dados Novo");
        ((EditText) userData.findViewById(R.id.editBI)).setText("009988776LA042");
        userData.findViewById(R.id.btnSave).performClick();
        returnResult(logged, intent, userData);
        await("the saved data", () -> "Dados atualizados com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tiago Dados Novo", backend.getUser(uid).getString("desNome"));
        assertEquals("009988776LA042", backend.getUser(uid).getString("desBi"));

        logged.findViewById(R.id.ibtnEditPhone).performClick();
        intent = nextIntent();
        ChangePhoneNumberActivity phone = launch(ChangePhoneNumberActivity.class, intent);
        assertEquals("+244923000111", ((EditText) phone.findViewById(R.id.editPhoneNumber)).getText().toString());
        ((EditText) phone.findViewById(R.id.editPhoneNumber)).setText("+244923555666");
        phone.findViewById(R.id.btnSave).performClick();
        returnResult(logged, intent, phone);
        await("the saved phone", () -> "+244923555666".equals(backend.getUser(uid).getString("desTelefonePrin")));

        logged.findViewById(R.id.ibtnEditAddress).performClick();
        intent = nextIntent();
        MapAddressActivity map = launch(MapAddressActivity.class, intent);
        final AutoCompleteTextView address = map.findViewById(R.id.autoCompleteAddress);
        address.requestFocus();
        address.setText("Avenida 4 de Fevereiro");
        // Suggestions come only from the shadow geocoder, which knows this street.
        await("the suggestions", () -> address.getAdapter().getCount() > 0);
        // Android shows the list itself when the window has focus; Robolectric's window has none
        address.showDropDown();
        final ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        await("the suggestion rows", () -> suggestions.getChildCount() > 0);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        // the place id of a suggestion is its full address, looked up again for the position
        await("the place", () -> ShadowPlacesGeocoder.asked.contains("Avenida 4 de Fevereiro 100, Luanda"));
        // Lets the main-thread work posted by the lookup run before the address is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) map.findViewById(R.id.editReference)).setText("Edifício Azul");
        map.findViewById(R.id.btnConfirm).performClick();
        returnResult(logged, intent, map);
        await("the saved address", () -> "Avenida 4 de Fevereiro 100, Luanda".equals(backend.getUser(uid).getString("desStringEndereco")));
        JSONObject saved = backend.getUser(uid);
        assertEquals("Edifício Azul", saved.getString("desReferencia"));
        // These are the coordinates the shadow geocoder gives for this street, checked within
        // 1e-9.
        assertEquals(-8.8105, saved.getDouble("numLatitude"), 1e-9);
        assertEquals(13.2344, saved.getDouble("numLongitude"), 1e-9);
        List<String> texts = visibleTexts(logged);
        for (String shown : new String[] {"Tiago Dados Novo", "009988776LA042", "+244923555666", "Avenida 4 de Fevereiro 100, Luanda"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        // typed, then "cancel": nothing changes anywhere
        logged.findViewById(R.id.ibtnEditUserData).performClick();
        intent = nextIntent();
        userData = launch(ChangeUserDataActivity.class, intent);
        ((EditText) userData.findViewById(R.id.editFullName)).setText("Outro Nome");
        userData.findViewById(R.id.lblCancel).performClick();
        returnResult(logged, intent, userData);
        // The condition is already true. The call only gives anything the cancel queued a turn
        // before the server copy is compared.
        await("a moment", () -> true);
        // Comparing the whole JSON text catches a change to any field, not only the name.
        assertEquals(saved.toString(), backend.getUser(uid).toString());
        assertEquals("Tiago Dados Novo", BizzappApplication.getInstance().getUsuarioLogado().getDesNome());
        assertEquals("Tiago Dados Novo", ((TextView) logged.findViewById(R.id.txtFullNameUser)).getText().toString());
    }

    @Test
    public void myNewPhotoIsMadeSmallerUploadedSavedAndTheOldOneDeleted() throws Exception {
        LoggedActivity logged = logIn("ursula.foto@exemplo.ao", "Ursula Foto");
        openAccount(logged);
        final String uid = BizzappApplication.getInstance().getUsuarioLogado().getChvUsuario();
        ProgressBar progress = logged.findViewById(R.id.imgUserPhotoProgressBar);

        // no photo yet; from the camera, which writes where the chooser's camera intent says
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        logged.findViewById(R.id.imgUserPhoto).performClick();
        Intent chooser = nextIntent();
        // The chooser carries the gallery pick as EXTRA_INTENT and the camera as its first initial
        // intent, as ImagePickerUtil builds it.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the picture at the camera's EXTRA_OUTPUT path, as a camera app would. The result
        // data below is null, since ImagePickerUtil.getImageUri reads that file and not the data.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 2600, 1950);
        shadowOf(logged).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        await("the saved photo", () -> backend.getUser(uid).has("desFoto"));
        final File first = new File(Uri.parse(backend.getUser(uid).getString("desFoto")).getPath());
        BufferedImage stored = ImageIO.read(first);
        // The steps of FileUtils.compressImage give this: 2600 / 4 = 650 < 1280, so the sample
        // size is 2 and the decode gives 1300x975. It is then scaled by 1280/1300 to 1280x960.
        assertEquals(1280, stored.getWidth());
        assertEquals(960, stored.getHeight());
        // The progress bar's maximum is the uploaded file's size in bytes.
        assertEquals(first.length(), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());

        // then from the gallery: the photo from the first change is deleted
        logged.findViewById(R.id.imgUserPhoto).performClick();
        chooser = nextIntent();
        final File galleryFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "galeria.jpg");
        // 1000x800 is already under 1280, so compression keeps its size, as the width check below
        // expects.
        picture(galleryFile, 1000, 800);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The supplier builds a new stream on each open, which the decode needs because it opens
        // the image twice, once for the bounds and once for the pixels.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(galleryFile);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(logged).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The stored path changing is the sign that the second upload was saved.
        await("the second photo", () -> !first.getPath().equals(Uri.parse(backend.getUser(uid).getString("desFoto")).getPath()));
        File second = new File(Uri.parse(backend.getUser(uid).getString("desFoto")).getPath());
        assertEquals(1000, ImageIO.read(second).getWidth());
        // once the app has the server's reply
        await("the first photo deleted", () -> !first.exists());
        assertEquals(Uri.fromFile(second).toString(), BizzappApplication.getInstance().getUsuarioLogado().getDesUrlImagem());

        // a third one uploaded while the save cannot reach the server: the saved photo stays
        logged.findViewById(R.id.imgUserPhoto).performClick();
        Intent third = nextIntent();
        // The third pick reuses the gallery Uri while offline.
        tapOffline(() -> shadowOf(logged).receiveResult(third, Activity.RESULT_OK, new Intent().setData(picked)));
        assertTrue(second.exists());
        assertEquals(second.getPath(), Uri.parse(backend.getUser(uid).getString("desFoto")).getPath());
    }

    @Test
    public void changingMyPasswordReauthenticatesAndTheNewOneLogsIn() throws Exception {
        LoggedActivity logged = logIn("vera.senha@exemplo.ao", "Vera Senha");
        openAccount(logged);
        logged.findViewById(R.id.lblChangePassword).performClick();
        // The wrong current password comes first, so the refusal can be checked on a screen that
        // then stays open for the right one.
        ChangePasswordActivity change = next(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.editPassword)).setText("errada1");
        ((EditText) change.findViewById(R.id.editNewPassword)).setText("novasenha2");
        ((EditText) change.findViewById(R.id.editConfirmNewPassword)).setText("novasenha2");
        change.findViewById(R.id.btnSave).performClick();
        await("the refusal", () -> "Não foi possível alterar a senha.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());

        ((EditText) change.findViewById(R.id.editPassword)).setText(PASSWORD);
        change.findViewById(R.id.btnSave).performClick();
        await("the change", () -> "Senha alterada com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.isFinishing());
        // Signed out first, so each signIn below starts with no user.
        FirebaseAuth.getInstance().signOut();
        // The old password must fail, which proves the change reached the account and not only the
        // screen.
        assertFalse(signIn("vera.senha@exemplo.ao", PASSWORD));
        assertTrue(signIn("vera.senha@exemplo.ao", "novasenha2"));
    }

    @Test
    public void logOutAndAnExpiredSessionBothLeaveTheLoginFormWithNothingOfTheUser() throws Exception {
        LoggedActivity logged = logIn("xavier.sai@exemplo.ao", "Xavier Sai");
        openAccount(logged);
        logged.findViewById(R.id.lblLogout).performClick();
        next(BackToLoginActivity.class);
        LoginActivity login = next(LoginActivity.class);
        assertNothingOfTheUser(login);

        // logged in again; the server forgets its sessions, and the next request is refused (401)
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        ((CheckBox) login.findViewById(R.id.chkStayLogged)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        final MenuActivity menu = next(MenuActivity.class);
        final ListView categories = menu.findViewById(R.id.listView);
        await("the categories", () -> categories.getCount() == 4 && categories.getChildCount() > 0);
        backend.reset();
        // The first request after the reset is the category's submenu, so that request is the one
        // that meets the expired session.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        next(SubmenuActivity.class);
        next(BackToLoginActivity.class);
        // The toast tells why the login form is back.
        assertEquals("Sessão expirada", ShadowToast.getTextOfLatestToast());
        assertNothingOfTheUser(next(LoginActivity.class));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void ratingsRefuseZeroStarsAndTheSectionComesFromNumNota() throws Exception {
        LoggedActivity logged = logIn("zeca.regras@exemplo.ao", "Zeca Regras");
        finishedRequests(1, false);
        logged.findViewById(R.id.tabRatings).performClick();
        final StickyListHeadersListView list = logged.findViewById(R.id.listRatings);
        await("the professional to rate", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        RatingBar stars = row.findViewById(R.id.ratingBar);
        EditText comment = row.findViewById(R.id.edtCommentary);

        // no star marked; then marked and the form cleared: both refused, nothing sent
        row.findViewById(R.id.btnEvaluate).performClick();
        assertEquals("Marque pelo menos uma estrela.", ShadowToast.getTextOfLatestToast());
        stars.setRating(2);
        comment.setText("Razoável.");
        // Cancel must empty both the stars and the comment, so the second tap on evaluate meets a
        // blank form again.
        row.findViewById(R.id.btnCancel).performClick();
        assertEquals(0f, stars.getRating(), 0f);
        assertEquals("", comment.getText().toString());
        // Cleared so the second refusal has to be a new toast and not the first one left over.
        ShadowToast.reset();
        row.findViewById(R.id.btnEvaluate).performClick();
        assertEquals("Marque pelo menos uma estrela.", ShadowToast.getTextOfLatestToast());
        await("a moment", () -> true);
        // One request was finished, and it is still to do, so neither refusal reached the server.
        assertEquals(1, evaluations("to-do").length());
        assertFalse(item(list, 0).isRatedByClient());

        // offline when evaluating: nothing is saved, so the professional stays to rate
        stars.setRating(3);
        StartTest.setOffline();
        row.findViewById(R.id.btnEvaluate).performClick();
        assertEquals(OfflineActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertFalse(item(list, 0).isRatedByClient());
        assertEquals("A avaliar", item(list, 0).getHeaderRatingList());

        // an item without numNota is to rate; any numNota, zero too, is rated
        RatingFragment fragment = (RatingFragment) logged.getSupportFragmentManager().getFragments().get(BizzappApplication.EVALUATION);
        // org.json accepts unquoted keys and single-quoted strings, so this short text parses as
        // an ordinary reply.
        JSONObject reply = new JSONObject("{page:1,pageCount:1,lsEvaluation:[{seqSolicitacao:1,desNome:'A'},"
                + "{seqSolicitacao:2,desNome:'B',numNota:0},{seqSolicitacao:3,desNome:'C',numNota:4.5}]}");
        @SuppressWarnings("unchecked")
        List<ProfessionalPojo> items = (List<ProfessionalPojo>) fragment.json2Object(reply, 0);
        assertFalse(items.get(0).isRatedByClient());
        assertEquals("A avaliar", items.get(0).getHeaderRatingList());
        // numNota 0 still counts as rated: having the key, not its value, decides the section.
        assertTrue(items.get(1).isRatedByClient());
        assertTrue(items.get(2).isRatedByClient());
        assertEquals("Profissionais avaliados por você", items.get(2).getHeaderRatingList());
    }

    @Test
    public void aRecycledRatingRowShowsItsOwnItemAndItsOwnMoreButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView more = new TextView(activity);
        List<ProfessionalPojo> items = new ArrayList<>(List.of(toRate("Ana"), toRate("Bia"),
                new ProfessionalPojo(more, false), new ProfessionalPojo(more, true)));
        List<String> asked = new ArrayList<>();
        RatingsHeaderAdapter adapter = new RatingsHeaderAdapter(activity, new GetOnClickMethods() {
            @Override
            public void toRemove(ProfessionalPojo professional) {
            }

            @Override
            public void moreToDo() {
                asked.add("to do");
            }

            @Override
            public void moreDone() {
                asked.add("done");
            }
        }, items);

        // stars and a comment on Ana's row; the row then shows Bia, then Ana again
        View row = adapter.getView(0, null, null);
        ((RatingBar) row.findViewById(R.id.ratingBar)).setRating(3);
        ((EditText) row.findViewById(R.id.edtCommentary)).setText("Pontual.");
        // Passing the row as convertView reuses it, so stars and comment left over from the first
        // item would show if the adapter did not set them per item.
        assertSame(row, adapter.getView(1, row, null));
        assertEquals("Bia", ((TextView) row.findViewById(R.id.txtProfessionalName)).getText().toString());
        assertEquals(0f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("", ((EditText) row.findViewById(R.id.edtCommentary)).getText().toString());
        // Back on the first item, its 3 stars return, so the adapter keeps what was typed for each
        // item and not for each view.
        adapter.getView(0, row, null);
        assertEquals(3f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);

        // the "more" row of the to-rate section shown again for the rated section
        View button = adapter.getView(2, null, null);
        assertSame(button, adapter.getView(3, button, null));
        // The recycled button now belongs to the rated section and must ask for "done", not for
        // "to do".
        button.findViewById(R.id.more).performClick();
        assertEquals("[done]", asked.toString());
    }

    @Test
    public void changePasswordChecksEachFieldInTurn() {
        // all blank: nothing to change, the screen just closes (the system back too)
        ChangePasswordActivity change = launch(ChangePasswordActivity.class, new Intent());
        // All three fields are empty, so back just closes the screen.
        change.onBackPressed();
        assertTrue(change.isFinishing());

        assertInvalid(changePassword("", "novasenha2", "novasenha2"), R.id.txtPasswordRequired, "Senha obrigatória");
        // A single space counts as blank, the same as an empty field.
        assertInvalid(changePassword(PASSWORD, " ", "novasenha2"), R.id.txtNewPasswordRequired, "Senha obrigatória");
        assertInvalid(changePassword(PASSWORD, "novasenha2", ""), R.id.txtConfirmNewPasswordRequired, "Senha obrigatória");
        // "nova5" has 5 characters, below the minimum of 6, so both new-password labels show the
        // length rule.
        change = changePassword(PASSWORD, "nova5", "nova5");
        assertInvalid(change, R.id.txtNewPasswordRequired, "A senha deve ter no mínimo 6 caracteres");
        assertInvalid(change, R.id.txtConfirmNewPasswordRequired, "A senha deve ter no mínimo 6 caracteres");
        // Two valid passwords that differ mark both fields, so the user sees the mismatch on each.
        change = changePassword(PASSWORD, "novasenha2", "novasenha3");
        assertInvalid(change, R.id.txtNewPasswordRequired, "As senhas devem ser iguais");
        assertInvalid(change, R.id.txtConfirmNewPasswordRequired, "As senhas devem ser iguais");
        // the system back with text checks the same way and stays
        change.onBackPressed();
        assertFalse(change.isFinishing());
        // Back with text only shows the labels; no toast and no server call come of it.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editScreensCheckTheirFields() {
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        user.setDesNome("Ana Campos");
        user.setDesBi("001122334LA011");
        // The extras fill the fields, which are then blanked to trigger both required labels.
        ChangeUserDataActivity userData = launch(ChangeUserDataActivity.class, new Intent()
                .putExtra("actualFullName", "Ana Campos").putExtra("actualBI", "001122334LA011"));
        ((EditText) userData.findViewById(R.id.editFullName)).setText("  ");
        ((EditText) userData.findViewById(R.id.editBI)).setText("");
        userData.findViewById(R.id.btnSave).performClick();
        assertInvalid(userData, R.id.txtFullNameRequired, "Nome obrigatório");
        assertInvalid(userData, R.id.txtBIRequired, "BI obrigatório");
        assertEquals("Ana Campos", user.getDesNome());
        // the BI may stay empty when login is optional; the system back saves too
        BizzappApplication.setInitialLoginOptional(true);
        ((EditText) userData.findViewById(R.id.editFullName)).setText("Ana Campos Silva");
        userData.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(userData).getResultCode());
        assertEquals("Ana Campos Silva", user.getDesNome());
        // The empty BI is saved as "", not null.
        assertEquals("", user.getDesBi());
        BizzappApplication.setInitialLoginOptional(false);

        // no phone yet: the country code is there; up to 4 characters missing, up to 12 invalid
        ChangePhoneNumberActivity phone = launch(ChangePhoneNumberActivity.class, new Intent());
        EditText number = phone.findViewById(R.id.editPhoneNumber);
        assertEquals("+244", number.getText().toString());
        phone.findViewById(R.id.btnSave).performClick();
        assertInvalid(phone, R.id.txtPhoneNumberRequired, "Telefone obrigatório");
        // "+244" has 4 characters and counts as missing; this number has 12 and is invalid; the
        // 13-character number below passes.
        number.setText("+24492300011");
        phone.findViewById(R.id.btnSave).performClick();
        assertInvalid(phone, R.id.txtPhoneNumberRequired, "Número de telefone inválido");
        number.setText("+244923000111");
        phone.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        assertEquals("+244923000111", user.getDesTelefonePrin());

        // With no saved address and none chosen, confirm must refuse and keep the map screen open.
        user.setDesStringEndereco(null);
        MapAddressActivity map = launch(MapAddressActivity.class, new Intent().putExtra("source", "account"));
        map.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Endereço obrigatório", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
    }

    @Test
    public void aCameraThatLeftNoPictureIsToldAndNothingIsUploaded() throws Exception {
        LoggedActivity logged = logIn("bruna.camara@exemplo.ao", "Bruna Camara");
        openAccount(logged);
        String uid = BizzappApplication.getInstance().getUsuarioLogado().getChvUsuario();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        logged.findViewById(R.id.imgUserPhoto).performClick();
        // a camera app that ignores the output file
        shadowOf(logged).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent());
        assertEquals("Erro ao processar o arquivo.", ShadowToast.getTextOfLatestToast());
        await("a moment", () -> true);
        // The progress bar must be hidden again even though nothing was uploaded.
        assertEquals(View.GONE, logged.findViewById(R.id.imgUserPhotoProgressBar).getVisibility());
        assertFalse(backend.getUser(uid).has("desFoto"));
    }

    // ---------------------------------------------------------------- state

    private ChangePasswordActivity changePassword(String current, String chosen, String confirmation) {
        // A new screen for each call. The helper asserts that it stays open, so only input that
        // should be refused may be passed.
        ChangePasswordActivity change = launch(ChangePasswordActivity.class, new Intent());
        ((EditText) change.findViewById(R.id.editPassword)).setText(current);
        ((EditText) change.findViewById(R.id.editNewPassword)).setText(chosen);
        ((EditText) change.findViewById(R.id.editConfirmNewPassword)).setText(confirmation);
        change.findViewById(R.id.btnSave).performClick();
        assertFalse(change.isFinishing());
        return change;
    }

    /** The field's label shows this text, and the screen stays. */
    private static void assertInvalid(Activity screen, int label, String text) {
        TextView view = screen.findViewById(label);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
        assertFalse(screen.isFinishing());
    }

    /**
     * A JPEG of the given size, left half orange and right half black, the initial color of a
     * TYPE_INT_RGB image. The parent directories are made first, because the camera's output
     * directory may not exist yet.
     */
    private static void picture(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, width / 2, height);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
    }

    /** Places hands its searches to the Geocoder: one street of Luanda is known. */
    @Implements(Geocoder.class)
    public static class ShadowPlacesGeocoder {

        /**
         * A concurrent list, so a test condition can read it while lookups add to it.
         */
        static final List<String> asked = new CopyOnWriteArrayList<>();

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            // Any search that starts with this street gets its one address. Every other search
            // gets an empty list, and the listener is called either way.
            if (name.startsWith("Avenida 4 de Fevereiro")) {
                Address address = new Address(new Locale("pt", "AO"));
                address.setAddressLine(0, "Avenida 4 de Fevereiro 100, Luanda");
                address.setLatitude(-8.8105);
                address.setLongitude(13.2344);
                found.add(address);
            }
            listener.onGeocode(found);
            // The name is added after the listener has run, so a condition on asked holds only
            // once the result has been handed over.
            asked.add(name);
        }
    }

    private void openAccount(LoggedActivity logged) {
        logged.findViewById(R.id.tabAccount).performClick();
        final TextView name = logged.findViewById(R.id.txtFullNameUser);
        // The name is filled only once the account data has arrived.
        await("my data", () -> name.getText().length() > 0);
    }

    private static void assertNothingOfTheUser(LoginActivity login) {
        // Each getValue passes a default that the stored value must equal, so each key must be
        // gone or hold that same value.
        SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(login);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(BizzappApplication.getInstance().isUserLogged());
        assertEquals(-1, preference.getValue("codCategoria", -1));
        assertEquals(-1, preference.getValue("codSubcategoria", -1));
        assertNull(preference.getValue("senhaLogin", null));
        assertNull(preference.getValue("firebaseUserPassword", null));
        assertFalse(preference.getValue("inStayLogged", false));
        assertEquals("", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }

    private static boolean signIn(String email, String password) {
        final Task<AuthResult> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        // The task completes on its own, so the wait is for completion and the result is read
        // afterwards.
        await("the sign-in", () -> signIn.isComplete());
        return signIn.isSuccessful();
    }

    /** Android hands the screen's result to the fragment that started it. */
    private static void returnResult(LoggedActivity logged, Intent intent, Activity screen) {
        // Takes the code and the intent that the screen set on finishing and delivers them as an
        // activity result for intent.
        shadowOf(logged).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * A user who chose a category before logs in with the form (staying logged): the menu forwards to
     * the tabs.
     */
    private LoggedActivity logIn(String email, String name) throws Exception {
        createAccount(email, PASSWORD, name);
        SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        // With a category and a subcategory already saved, the menu forwards to the tabs, which is
        // why MenuActivity and then LoggedActivity follow.
        preference.setValue("codCategoria", 1);
        preference.setValue("codSubcategoria", 1);
        startApp();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        ((CheckBox) login.findViewById(R.id.chkStayLogged)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        next(MenuActivity.class);
        return next(LoggedActivity.class);
    }

    /**
     * Requests of the logged user with Fernando (works every day) booked on free slots, accepted and
     * done by the professional; rated ones also get an evaluation. Returns their numbers.
     */
    private static List<Integer> finishedRequests(int count, boolean rated) throws Exception {
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        String token = user.getDsToken();
        List<Integer> seqs = new ArrayList<>();
        // Starts with the current month. Each further month starts on its first day, so its whole
        // schedule is asked for.
        LocalDate month = LocalDate.now();
        while (seqs.size() < count) {
            JSONObject schedule = post("schedule/professional", new JSONObject().put("codProfissional", 6)
                    .put("monthYear", month.format(DateTimeFormatter.ofPattern("MM-yyyy"))), token);
            JSONArray slots = schedule.getJSONObject("data").getJSONArray("scheduleDates");
            for (int i = 0; i < slots.length() && seqs.size() < count; i++) {
                // The server hands out each request number, so the returned numbers follow its
                // sequence.
                int seq = get("solicitation/find-serial-sequence-solicitation", token).getJSONObject("data").getInt("value");
                JSONObject saved = post("solicitation/save-solicitation", new JSONObject().put("seqSolicitacao", seq)
                        .put("codUsuario", user.getCodUsuario()).put("codProfissional", 6).put("seqServico", 11)
                        .put("dtaAgendamento", slots.getString(i)), token);
                // Any refused save stops the test here, with the server's reply as the message.
                assertEquals(saved.toString(), 200, saved.getInt("cdStatus"));
                // The professional-side calls carry no token, since they act as the professional
                // and not as the logged user.
                post("professional-side/solicitation", new JSONObject().put("seqSolicitacao", seq).put("action", "accept"), null);
                post("professional-side/solicitation", new JSONObject().put("seqSolicitacao", seq).put("action", "done"), null);
                // A rated request gets 4 stars and a comment that carries its number, so each
                // rated row is distinct.
                if (rated) {
                    post("evaluation/save", new JSONObject().put("seqSolicitacao", seq).put("codUsuario", user.getCodUsuario())
                            .put("numNota", 4).put("txtObs", "Bom " + seq), token);
                }
                seqs.add(seq);
            }
            // One month's free slots may not be enough for count requests, so the loop moves on to
            // the next month.
            month = month.plusMonths(1).withDayOfMonth(1);
        }
        return seqs;
    }

    /**
     * Scrolls to the position, then returns the child view showing it. For example, with the first
     * visible position 8, position 10 is child 2.
     */
    private static View row(final StickyListHeadersListView list, final int position) {
        list.setSelection(position);
        await("row " + position, () -> list.getFirstVisiblePosition() <= position
                && position - list.getFirstVisiblePosition() < list.getListChildCount());
        return list.getListChildAt(position - list.getFirstVisiblePosition());
    }

    private static ProfessionalPojo toRate(String name) {
        ProfessionalPojo professional = new ProfessionalPojo();
        professional.setName(name);
        professional.setProfession(new ProfessionPojo());
        professional.setRatedByClient(false);
        return professional;
    }

    private static ProfessionalPojo item(StickyListHeadersListView list, int position) {
        return (ProfessionalPojo) list.getAdapter().getItem(position);
    }

    private static boolean isMore(StickyListHeadersListView list, int position) {
        // Only "more" rows carry a TextView, so a non-null one marks that row.
        return item(list, position).getTextView() != null;
    }

    private static String header(StickyListHeadersListView list, int position) {
        // Builds the header view for the position and reads its title, which is the section name.
        return ((TextView) list.getAdapter().getHeaderView(position, null, list).findViewById(R.id.txtTitle)).getText().toString();
    }

    /** The first page of the logged user's evaluations to do or done, as the server has them. */
    private static JSONArray evaluations(String which) throws Exception {
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        // Only the first page is read, so at most one page of evaluations is seen.
        return get("evaluation/v2/find-evaluations-" + which + "?codUser=" + user.getCodUsuario() + "&page=1",
                user.getDsToken()).getJSONObject("data").getJSONArray("lsEvaluation");
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sends the token as the Authorization header and reads the whole body: the \A delimiter makes
     * next() return everything up to the end of the stream.
     */
    private static JSONObject get(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", token);
        try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(reply.useDelimiter("\\A").next());
        }
    }
}
