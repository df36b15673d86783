/*
 * Drives the app's discovery screens through Robolectric: each test logs in with the form, picks a
 * category and a subcategory, and checks the list of professionals, a profile, its photo gallery
 * and the request video. The helpers chain: logIn waits for the categories, pick waits for the
 * subcategories, and discover waits until every professional row is laid out, so each test starts
 * from a settled screen. KnownPlacesGeocoder keeps a static list of places that knownPlaces
 * refills before each test. The geocoder answers reverse lookups by coordinates and searches by
 * name from that list. Tests that need a failing server swap the default ProxySelector and restore
 * it in a finally block.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.sybefen.bizzapp.activities.BackToLoginActivity;
import br.com.sybefen.bizzapp.activities.LoggedActivity;
import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.MapAddressActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.activities.PhotosGalleryPagerActivity;
import br.com.sybefen.bizzapp.activities.ProfessionalDetailActivity;
import br.com.sybefen.bizzapp.activities.ScheduledServiceActivity;
import br.com.sybefen.bizzapp.activities.SubmenuActivity;
import br.com.sybefen.bizzapp.activities.VideoActivity;
import br.com.sybefen.bizzapp.adapters.ProfessionalsHeaderAdapter;
import br.com.sybefen.bizzapp.pojos.ImagesVideoSolicitationPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionalPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding a professional: categories, subcategories, the professionals near the user, a
 * professional's profile with photos and links, and the fullscreen video.
 */
@Config(shadows = {DiscoverJobsTest.KnownPlacesGeocoder.class, RobolectricBase.WorkerThreadFilter.class})
public class DiscoverJobsTest extends RobolectricBase {

    // PLACES is static and outlives a test, so it is cleared before it is refilled. The first
    // place matches the GPS fix of the anonymous test (-8.8160, 13.2350); the second is the one
    // the map search finds by name.
    @Before
    public void knownPlaces() {
        KnownPlacesGeocoder.PLACES.clear();
        KnownPlacesGeocoder.PLACES.add(place("Largo da Mutamba, Ingombota, Luanda", -8.8160, 13.2350));
        KnownPlacesGeocoder.PLACES.add(place("Talatona, Luanda", -8.9160, 13.1850));
    }

    // Row 1 is the second category. The pick stores its code (2), its name and its drawable id in
    // the preferences, and the next start skips both lists because a category is stored.
    @Test
    public void categoriesShowIconAndNameAndAPickOpensItsSubcategoriesThenTheMainScreen() throws Exception {
        MenuActivity menu = logIn("cat.menu@exemplo.ao");
        ListView list = (ListView) menu.findViewById(R.id.listView);
        assertEquals(R.drawable.ic_cat_reformas, drawableOf((ImageView) row(list, 1).findViewById(R.id.imgCategory)));
        assertEquals("Reformas", ((TextView) row(list, 1).findViewById(R.id.txtCategory)).getText().toString());

        // The row view, its position and the adapter's id go in, as a real tap would pass them.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(menu);
        assertEquals(2, preference.getValue("codCategoria", -1));
        assertEquals("Reformas", preference.getValue("desCategoria", ""));
        assertEquals(R.drawable.ic_cat_reformas, preference.getValue("image", 0));
        next(SubmenuActivity.class);

        // The next start goes past the stored category to the main screen.
        startApp();
        next(LoginActivity.class);
        next(MenuActivity.class);
        Intent main = nextIntent();
        assertEquals(LoggedActivity.class.getName(), main.getComponent().getClassName());
        // The flags are compared whole, so any extra flag fails. CLEAR_TASK with NEW_TASK makes
        // the main screen the task's only activity.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
    }

    @Test
    public void subcategoriesAreFilteredWithTheMatchHighlightedAndAPickOpensTheMainScreen() throws Exception {
        // The header shows the name of the picked category.
        SubmenuActivity submenu = pick(logIn("sub.menu@exemplo.ao"), 0);
        ListView list = (ListView) submenu.findViewById(R.id.sublistView);
        assertEquals("Beleza", ((TextView) submenu.findViewById(R.id.backToMenu)).getText().toString());

        ((EditText) submenu.findViewById(R.id.edtFilter)).setText("MA");
        // The filter ignores case: "MA" keeps two of the three subcategories, and the match sits
        // at the start of the second one.
        awaitRows(list, 2);
        TextView title = (TextView) row(list, 1).findViewById(R.id.sub_item_text);
        assertEquals("Maquilhagem", title.getText().toString());
        // Characters 0 to 2 of the title are highlighted, which covers the two typed letters.
        assertHighlighted(title, 0, 2);

        row(list, 1).performClick();
        // The code and the name are stored before the main screen opens.
        assertEquals(3, SharedPreferencesUtil.getInstance(submenu).getValue("codSubcategoria", -1));
        assertEquals("Maquilhagem", SharedPreferencesUtil.getInstance(submenu).getValue("desSubcategoria", ""));
        next(LoggedActivity.class);
        // back on the list, the filter cleared: the check stays on the chosen one
        ((EditText) submenu.findViewById(R.id.edtFilter)).setText("");
        // With the filter cleared, the chosen item moves from filtered position 1 to position 2.
        // The check moves with it, so the check follows the item and not the row position.
        awaitRows(list, 3);
        assertFalse(((CheckBox) row(list, 1).findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.checkbox)).isChecked());

        // The back button finishes the subcategory list, and the menu comes back with its four
        // categories.
        submenu.findViewById(R.id.ibtnBack).performClick();
        assertTrue(submenu.isFinishing());
        awaitRows((ListView) next(MenuActivity.class).findViewById(R.id.listView), 4);
    }

    @Test
    public void discoverListsTheNearestProfessionalsFiltersThemAndSearchesAgainFromANewAddress() throws Exception {
        LoggedActivity logged = discover("disc.perto@exemplo.ao", 0, 0);
        ListView list = (ListView) logged.findViewById(R.id.listProfessionals);
        // The same search the app sends, made directly, gives the availability flags to compare
        // row by row.
        JSONArray found = post("professional/find",
                new JSONObject("{codCategoria:1,codSubcategoria:1,page:1,numLatitude:-8.8147,numLongitude:13.2302}"),
                BizzappApplication.getInstance().getUsuarioLogado().getDsToken()).getJSONObject("data").getJSONArray("lsProfessional");
        // Distances show a decimal comma and two places, and the rating shows over 5.
        assertEquals("[Ana Luísa Cabeleireira, 4.5/5, 1,40 Km]", texts(row(list, 0)).subList(0, 3).toString());
        assertEquals("[Helena Salão de Beleza, 0/5, 12,33 Km]", texts(row(list, 1)).subList(0, 3).toString());
        // A row shows the "available now" label only when its flag is 1; any other value hides it.
        for (int i = 0; i < 2; i++) {
            assertEquals(found.getJSONObject(i).getInt("indDisponibilityNow") == 1 ? View.VISIBLE : View.GONE,
                    row(list, i).findViewById(R.id.txtDisponibilityNow).getVisibility());
            awaitPhoto((ImageView) row(list, i).findViewById(R.id.imgPhoto));
        }
        assertEquals(R.drawable.ic_cat_beleza, drawableOf((ImageView) logged.findViewById(R.id.categoryImage)));
        assertEquals("Rua Rainha Ginga 12, Luanda", ((TextView) logged.findViewById(R.id.txtAddress)).getText().toString());
        // Two professionals: one page of ten.
        assertEquals(View.GONE, logged.findViewById(R.id.more).getVisibility());

        // "HEL" leaves one row with its first three characters highlighted. "zz" matches nothing
        // and shows the empty view. An empty filter restores both rows.
        EditText filter = (EditText) logged.findViewById(R.id.edtFilter);
        filter.setText("HEL");
        awaitRows(list, 1);
        assertHighlighted((TextView) row(list, 0).findViewById(R.id.txtProfessionalName), 0, 3);
        filter.setText("zz");
        assertEquals(View.VISIBLE, logged.findViewById(R.id.emptyProfessionalsList).getVisibility());
        filter.setText("");
        awaitRows(list, 2);
        assertEquals(View.GONE, logged.findViewById(R.id.emptyProfessionalsList).getVisibility());

        // One tap opens one profile.
        list.performItemClick(row(list, 0), 0, 0);
        Intent profile = nextIntent();
        assertEquals(ProfessionalDetailActivity.class.getName(), profile.getComponent().getClassName());
        Bundle extras = profile.getExtras();
        assertEquals("[1, 2, 1, 1]", Arrays.asList(extras.get("codProfissional"), extras.get("codUsuarioProfissional"),
                extras.get("codCategoria"), extras.get("codSubCategoria")).toString());
        // The profile gets the raw distance, 1.4, while the row shows it formatted as 1,40 Km.
        assertEquals("1.4", String.valueOf(extras.get("distance")));
        // The started-activities queue is now empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        logged.findViewById(R.id.layoutAddress).performClick();
        Intent mapIntent = nextIntent();
        // The map screen is launched from the very intent the list sent, so its result can be
        // handed back against that intent below.
        MapAddressActivity map = launch(MapAddressActivity.class, mapIntent);
        AutoCompleteTextView address = (AutoCompleteTextView) map.findViewById(R.id.autoCompleteAddress);
        address.requestFocus();
        address.setText("Talatona");
        await("the address suggestions", () -> address.getAdapter().getCount() == 1);
        // A tap on the suggestion, as the drop-down (which Robolectric does not show) hands it on.
        address.setText(((Filterable) address.getAdapter()).getFilter().convertResultToString(address.getAdapter().getItem(0)), false);
        // Only the position is meaningful here: the parent and the view are null.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The confirm button is pressed only after the place search has answered.
        awaitPlaceSearch();
        map.findViewById(R.id.btnConfirm).performClick();
        assertTrue(map.isFinishing());
        // receiveResult delivers the map screen's result code and intent to the list as the result
        // of mapIntent.
        shadowOf(logged).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The new search runs from Talatona's coordinates, so the order changes and the former
        // second professional comes first at 0,25 Km.
        await("the professionals near Talatona", () -> list.getChildCount() == 2
                && texts(row(list, 0)).subList(0, 3).toString().equals("[Helena Salão de Beleza, 0/5, 0,25 Km]"));
        assertEquals("Talatona, Luanda", ((TextView) logged.findViewById(R.id.txtAddress)).getText().toString());

        // Each header label leads back a level: the subcategory label to the subcategory list, the
        // category label to the menu.
        logged.findViewById(R.id.backToSubmenu).performClick();
        assertEquals(SubmenuActivity.class.getName(), nextIntent().getComponent().getClassName());
        logged.findViewById(R.id.backToMenu).performClick();
        awaitRows((ListView) next(MenuActivity.class).findViewById(R.id.listView), 4);
    }

    @Test
    public void moreFetchesTheNextPageOfProfessionals() throws Exception {
        // The fourth category's third subcategory has eleven professionals. The first page holds
        // ten, so the "more" button is shown.
        LoggedActivity logged = discover("disc.mais@exemplo.ao", 3, 2);
        ListView list = (ListView) logged.findViewById(R.id.listProfessionals);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, logged.findViewById(R.id.more).getVisibility());
        // The second page adds the eleventh row. It is the last page, so the button hides.
        logged.findViewById(R.id.more).performClick();
        awaitRows(list, 11);
        assertEquals(View.GONE, logged.findViewById(R.id.more).getVisibility());
    }

    @Test
    public void aProfessionalsProfileShowsTheSubcategoryPricesOpensLinksAndSwipesThroughThePhotos() throws Exception {
        ListView list = (ListView) discover("perfil.ana@exemplo.ao", 0, 0).findViewById(R.id.listProfessionals);
        list.performItemClick(row(list, 0), 0, 0);
        ProfessionalDetailActivity profile = awaitProfile(next(ProfessionalDetailActivity.class));
        List<String> texts = visibleTexts(profile);
        // Index 0 is skipped. The next four texts are the name, the rating label, the rating and
        // the formatted distance.
        assertEquals("[Ana Luísa Cabeleireira, Nota:, 4.5, 1,40 Km]", texts.subList(1, 5).toString());
        assertTrue(texts.contains("Este profissional já realizou 2 serviços"));
        assertTrue(texts.contains("Cabeleireira há 12 anos. Cortes, tranças, desfrisagem e penteados para festas, "
                + "no salão ou em sua casa."));
        // Only the services of the chosen subcategory (Cabeleireiro), with their prices.
        assertEquals("[Corte feminino, AOA 5.000,00 / UN, Tranças, AOA 15.000,00 / UN]",
                texts(profile.findViewById(R.id.containerServicePrices)).toString());
        assertEquals("[Atende no próprio local, Atende em domicílio]", texts(profile.findViewById(R.id.containerAttendance)).toString());
        assertTrue(texts.contains("Avaliações (2)"));
        assertTrue(texts.contains("Excelente atendimento, muito pontual."));
        awaitPhoto((ImageView) profile.findViewById(R.id.imgPhotoProfessional));

        // Each visible link icon opens its page with ACTION_VIEW. An icon without a link is gone,
        // as the fourth one is here.
        assertEquals("https://portfolio.example/ana", openedLink(profile, R.id.imgSite));
        assertEquals("https://facebook.com/ana.cabeleireira", openedLink(profile, R.id.imgFacebook));
        assertEquals("https://instagram.com/ana.cabeleireira", openedLink(profile, R.id.imgInstagram));
        assertEquals(View.GONE, profile.findViewById(R.id.imgTwitter).getVisibility());

        GridLayout gallery = (GridLayout) profile.findViewById(R.id.gridLayoutGallery);
        // The grid holds three photos. Tapping the second one opens the pager on item 1, and a
        // swipe left moves it to item 2.
        assertEquals(3, gallery.getChildCount());
        gallery.getChildAt(1).performClick();
        ViewPager pager = (ViewPager) next(PhotosGalleryPagerActivity.class).findViewById(R.id.pagerPhotosGallery);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void theFullscreenButtonOfARequestsVideoPlaysItFullScreenFromTheSamePosition() throws Exception {
        logIn("video.pedido@exemplo.ao");
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        // Tomorrow at 10:00 keeps the booking in the future whatever the hour of the test.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        String video = backend.getBaseUrl() + "media/pedido.mp4";
        // The request as the booking sends it, with its video.
        JSONObject request = post("solicitation/save-solicitation", new JSONObject().put("codUsuario", user.getCodUsuario())
                .put("codProfissional", 6).put("seqServico", 11)
                .put("dtaAgendamento", new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss", Locale.ROOT).format(tomorrow.getTime()))
                .put("lstImagens", new JSONArray().put(new JSONObject().put("desImagem", video).put("tipo", 2).put("indInativo", 0))),
                user.getDsToken()).getJSONObject("data");

        // My requests opens it, with the video inline.
        ScheduledServiceActivity scheduled = launch(ScheduledServiceActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ScheduledServiceActivity.class).putExtra("seqSolicitacao", request.getInt("seqSolicitacao")));
        PlayerView inline = (PlayerView) scheduled.findViewById(R.id.exoplayer);
        await("the video", () -> inline.getVisibility() == View.VISIBLE && inline.getPlayer() != null);
        inline.getPlayer().setPlayWhenReady(true);
        inline.getPlayer().seekTo(12000);
        // Going full screen pauses the inline player and resets it to 0. The full-screen player
        // then plays from the 12000 ms the inline player had reached.
        inline.findViewById(R.id.exo_fullscreen).performClick();
        assertFalse(inline.getPlayer().getPlayWhenReady());
        assertEquals(0, inline.getPlayer().getCurrentPosition());

        VideoActivity fullScreen = next(VideoActivity.class);
        assertEquals(video, fullScreen.getIntent().getStringExtra("urlVideo"));
        PlayerView player = (PlayerView) fullScreen.findViewById(R.id.exoplayerFullScreen);
        await("the video ready", () -> player.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getPlayer().getPlayWhenReady());
        assertEquals(12000, player.getPlayer().getCurrentPosition());
        // The full-screen window carries FLAG_FULLSCREEN, its button shows the shrink icon, and
        // tapping that button finishes the screen.
        assertTrue((fullScreen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(R.drawable.ic_fullscreen_shrink, drawableOf((ImageView) player.findViewById(R.id.exo_fullscreen)));
        player.findViewById(R.id.exo_fullscreen).performClick();
        assertTrue(fullScreen.isFinishing());
    }

    // ------------------------------------------------------------------ rules and branches

    @Test
    @Config(shadows = RuntimePermissionsPackageManager.class)
    public void anonymousVisitorsPositionIsStoredWithItsAddressAndProfilesHidePricesAndLinks() throws Exception {
        System.setProperty("remoteconfig.initial_login_optional", "true");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-8.8160);
        fix.setLongitude(13.2350);
        // The fix is stamped with the current time, so it is as recent as the test.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        startApp();
        next(LoginActivity.class);
        MenuActivity menu = next(MenuActivity.class);
        // The system asks for the location; the user allows it.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The permission request reaches Robolectric as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals("[" + Manifest.permission.ACCESS_FINE_LOCATION + "]", Arrays.toString(asked));
        // The grant is recorded first, so the RuntimePermissionsPackageManager shadow reports it.
        // The result is then delivered to the menu as the system would deliver it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadowOf(menu).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));

        SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(menu);
        // The fix is stored with the address the geocoder gives for it; -8.8160 prints as -8.816.
        assertEquals("[-8.816, 13.235, Largo da Mutamba, Ingombota, Luanda]", Arrays.asList(preference.getValue("latitude", null),
                preference.getValue("longitude", null), preference.getValue("address", null)).toString());
        assertEquals("Largo da Mutamba, Ingombota, Luanda", BizzappApplication.getInstance().getUsuarioLogado().getDesStringEndereco());
        assertTrue(BizzappApplication.getInstance().isAnonimousUser());

        awaitRows((ListView) menu.findViewById(R.id.listView), 4);
        ListView sublist = (ListView) pick(menu, 0).findViewById(R.id.sublistView);
        row(sublist, 0).performClick();
        LoggedActivity logged = next(LoggedActivity.class);
        ListView list = (ListView) logged.findViewById(R.id.listProfessionals);
        awaitRows(list, 2);
        // Texts 4 to 8 are the stored address, the search button, and the first row. Its distance,
        // 1,24 Km, is measured from the GPS fix.
        assertEquals("[Largo da Mutamba, Ingombota, Luanda, [Buscar profissional], Ana Luísa Cabeleireira, 4.5/5, 1,24 Km]",
                visibleTexts(logged).subList(4, 9).toString());
        list.performItemClick(row(list, 0), 0, 0);
        ProfessionalDetailActivity profile = awaitProfile(next(ProfessionalDetailActivity.class));
        // For an anonymous visitor the profile lists the service names without prices and hides
        // the whole link area.
        assertEquals("[Corte feminino, Tranças]", texts(profile.findViewById(R.id.containerServicePrices)).toString());
        assertEquals(View.GONE, profile.findViewById(R.id.containerSiteAndSocialMedia).getVisibility());
    }

    @Test
    public void categoriesWithAnUnknownIconAreLeftOutAndAFailedListLeadsBackToLogin() throws Exception {
        MenuActivity menu = logIn("cat.falha@exemplo.ao");
        // desImagem must name a drawable of the app.
        menu.onSucess(menu.json2Object(new JSONArray("[{codCategoria:1,desCategoria:'Beleza',desImagem:'ic_cat_beleza'},"
                + "{codCategoria:9,desCategoria:'Jardinagem',desImagem:'ic_cat_jardim'},"
                + "{desCategoria:'Sem código',desImagem:'ic_cat_aulas'}]"), 1), 1);
        assertEquals(1, ((ListView) menu.findViewById(R.id.listView)).getAdapter().getCount());

        // Inside the try block every connection is refused. The finally block puts the usual
        // selector back, so later tests reach the server again.
        ProxySelector usual = unreachableServer();
        try {
            // When the categories cannot be loaded, the menu shows an error toast, and back leads
            // to the screen that returns to the login and finishes the menu.
            MenuActivity again = launch(MenuActivity.class, new Intent(menu, MenuActivity.class).putExtra("origem", "SubmenuActivity"));
            await("the error message", () -> again.getString(R.string.find_categories_error).equals(ShadowToast.getTextOfLatestToast()));
            again.onBackPressed();
            assertEquals(BackToLoginActivity.class.getName(), nextIntent().getComponent().getClassName());
            assertTrue(again.isFinishing());
        } finally {
            ProxySelector.setDefault(usual);
        }

        // With no active network the menu opens the offline screen.
        shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(MenuActivity.class, new Intent(menu, MenuActivity.class).putExtra("origem", "DiscoverFragment"));
        assertEquals(OfflineActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void aSecondTapOnTheChosenSubcategoryUndoesItAndAFailedListLeadsBackToTheCategories() throws Exception {
        MenuActivity menu = logIn("sub.falha@exemplo.ao");
        SubmenuActivity submenu = pick(menu, 0);
        ListView list = (ListView) submenu.findViewById(R.id.sublistView);
        row(list, 0).performClick();
        next(LoggedActivity.class);
        // The first tap stores the subcategory and opens the main screen. On return its row is
        // checked.
        await("the chosen row", () -> ((CheckBox) row(list, 0).findViewById(R.id.checkbox)).isChecked());
        // A second tap on the checked row unchecks it and starts no activity.
        row(list, 0).performClick();
        await("no chosen row", () -> !((CheckBox) row(list, 0).findViewById(R.id.checkbox)).isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((EditText) submenu.findViewById(R.id.edtFilter)).setText("canalizador");
        awaitRows(list, 0);

        ProxySelector usual = unreachableServer();
        try {
            // When the subcategories cannot be loaded, an error toast is shown, and back finishes
            // the list and returns to the menu.
            SubmenuActivity failed = launch(SubmenuActivity.class, new Intent(menu, SubmenuActivity.class));
            await("the error message",
                    () -> failed.getString(R.string.find_subcategories_error).equals(ShadowToast.getTextOfLatestToast()));
            failed.onBackPressed();
            assertTrue(failed.isFinishing());
        } finally {
            ProxySelector.setDefault(usual);
        }
        awaitRows((ListView) next(MenuActivity.class).findViewById(R.id.listView), 4);
    }

    @Test
    public void professionalRowsShowDistanceAndAvailabilityOnlyWhenKnownAndAnEmptyFilterRestoresAll() {
        // The adapter is built directly on a plain activity, with no server involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout empty = new LinearLayout(activity);
        List<ProfessionalPojo> professionals = new ArrayList<>(Arrays.asList(professional("Ana", "1.5", 1),
                professional("Bruno", null, null), professional("Carla", "3", 0)));
        // The empty view is handed to the adapter, which shows it whenever the filter leaves no
        // rows.
        ProfessionalsHeaderAdapter adapter = new ProfessionalsHeaderAdapter(activity, professionals, empty);
        View ana = adapter.getView(0, null, null);
        // Distance "1.5" becomes "1,50 Km", and availability 1 adds the "available now" label.
        assertEquals("[Ana, 4.5/5, 1,50 Km, Disponível agora]", texts(ana).toString());
        // A recycled row drops the distance and the availability of the one before.
        assertEquals("[Bruno, 4.5/5]", texts(adapter.getView(1, ana, null)).toString());
        // A distance of "3" is padded to "3,00 Km". Availability 0 shows no label.
        assertEquals("[Carla, 4.5/5, 3,00 Km]", texts(adapter.getView(2, null, null)).toString());

        adapter.filter("xyz");
        assertEquals(0, adapter.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        adapter.filter("");
        assertEquals(3, adapter.getCount());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void profilePricesFollowTheChosenSubcategoryAndLinksGetTheMissingPrefix() throws Exception {
        logIn("perfil.regras@exemplo.ao");
        ProfessionalDetailActivity profile = awaitProfile(launch(ProfessionalDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfessionalDetailActivity.class)
                .putExtra("codUsuarioProfissional", 9).putExtra("codProfissional", 8).putExtra("codCategoria", 1).putExtra("codSubCategoria", 2).putExtra("indDisponibilityNow", 0)));
        // Subcategory 2 is chosen, so only its service and price are listed. With no distance
        // extra, the distance reads "0,00 km".
        assertEquals("[Pedicure, AOA 3.500,00 / UN]", texts(profile.findViewById(R.id.containerServicePrices)).toString());
        assertEquals("0,00 km", ((TextView) profile.findViewById(R.id.txtDistance)).getText().toString());

        // A reply with services of another subcategory, without one, without a price or unit, and links as typed.
        profile.onSucess(profile.json2Object(new JSONObject("{codProfissional:8,desNome:'Helena',lsServices:["
                + "{desServico:'Escova',vlrPreco:2000,codUm:'UN',codCategoria:1,codSubCategoria:1},"
                + "{desServico:'Unhas',codCategoria:1,codSubCategoria:2},"
                + "{desServico:'Consulta',vlrPreco:1000}],lsEvaluations:[],desLinkPortifolio:'helena.example',desLinkFace:'helena.salao',"
                + "desLinkInst:'instagram.com/helena.salao',desLinkTwit:'https://twitter.com/helena',"
                + "desLinkGoog:'http://g.page/helena'}"), 0), 0);
        List<String> prices = texts(profile.findViewById(R.id.containerServicePrices));
        // The first two texts are skipped. The service without a price shows only its name. The
        // one without a unit shows the price alone.
        assertEquals("[Unhas, Consulta, AOA 1.000,00]", prices.subList(2, prices.size()).toString());
        assertEquals("http://helena.example", openedLink(profile, R.id.imgSite));
        assertEquals("https://www.facebook.com/helena.salao", openedLink(profile, R.id.imgFacebook));
        assertEquals("https://instagram.com/helena.salao", openedLink(profile, R.id.imgInstagram));
        assertEquals("https://twitter.com/helena", openedLink(profile, R.id.imgTwitter));
        assertEquals("http://g.page/helena", openedLink(profile, R.id.imgGooglePlus));
    }

    @Test
    public void aProfileThatCouldNotBeLoadedLeavesItsPhotoAndBookingButtonAlone() throws Exception {
        logIn("perfil.ausente@exemplo.ao");
        // The toast record is reset, so the wait below sees this screen's toast and not one from
        // the login.
        ShadowToast.reset();
        ProfessionalDetailActivity profile = launch(ProfessionalDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfessionalDetailActivity.class)
                .putExtra("codUsuarioProfissional", 99).putExtra("codProfissional", 99).putExtra("codCategoria", 1).putExtra("codSubCategoria", 1).putExtra("indDisponibilityNow", 0));
        await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // Neither the photo nor the booking button opens anything, and the booking footer stays
        // visible.
        profile.findViewById(R.id.imgPhotoProfessional).performClick();
        profile.findViewById(R.id.btnScheduleService).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutButtonFixedFooter).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mediaScreensKeepThePositionAcrossRecreationAndCountRequestPhotosFromOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("urlVideo", "file:///v.mp4")
                .putExtra("playbackPosition", 3000L);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        ((PlayerView) video.get().findViewById(R.id.exoplayerFullScreen)).getPlayer().seekTo(5000);
        video.recreate();
        assertEquals(5000, ((PlayerView) video.get().findViewById(R.id.exoplayerFullScreen)).getPlayer().getCurrentPosition());
        // The first screen is torn down before the next launch.
        video.pause().stop().destroy();
        VideoActivity noVideo = launch(VideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class));
        // Without a urlVideo extra, no player is attached.
        assertNull(((PlayerView) noVideo.findViewById(R.id.exoplayerFullScreen)).getPlayer());

        List<ImagesVideoSolicitationPojo> attached = new ArrayList<>();
        for (String url : new String[] {"file:///a.jpg", "file:///b.jpg"}) {
            ImagesVideoSolicitationPojo image = new ImagesVideoSolicitationPojo();
            image.setDesImagem(url);
            attached.add(image);
        }
        Intent photos = new Intent(RuntimeEnvironment.getApplication(), PhotosGalleryPagerActivity.class);
        // For a list of attached images, indexPhoto counts from one: index 2 of two images opens
        // item 1.
        assertEquals(1, ((ViewPager) launch(PhotosGalleryPagerActivity.class, new Intent(photos)
                .putExtra("listPhotos", (Serializable) attached).putExtra("indexPhoto", 2))
                .findViewById(R.id.pagerPhotosGallery)).getCurrentItem());
        // A list of plain strings with no index opens on item 0. Each launch copies photos, so its
        // extras never carry over.
        assertEquals(0, ((ViewPager) launch(PhotosGalleryPagerActivity.class, new Intent(photos).putExtra("listPhotos",
                new ArrayList<>(Arrays.asList("file:///a.jpg", "file:///b.jpg")))).findViewById(R.id.pagerPhotosGallery)).getCurrentItem());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in with the form, as LoginJobsTest does, and waits for the categories. */
    private MenuActivity logIn(String email) throws Exception {
        // Every account gets the same password and name, so each test needs its own e-mail.
        createAccount(email, "segredo1", "Cliente Teste");
        MenuActivity menu = logInWithTheForm(email);
        // Every caller expects four categories on the menu.
        awaitRows((ListView) menu.findViewById(R.id.listView), 4);
        return menu;
    }

    /** Picks the category at that position and waits for its subcategories. */
    private SubmenuActivity pick(MenuActivity menu, int position) {
        ListView list = (ListView) menu.findViewById(R.id.listView);
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        SubmenuActivity submenu = next(SubmenuActivity.class);
        // Every category these tests pick has three subcategories.
        awaitRows((ListView) submenu.findViewById(R.id.sublistView), 3);
        return submenu;
    }

    /** Logs in, picks the category and the subcategory at those positions, and waits for the professionals. */
    private LoggedActivity discover(String email, int category, int subcategory) throws Exception {
        SubmenuActivity submenu = pick(logIn(email), category);
        row((ListView) submenu.findViewById(R.id.sublistView), subcategory).performClick();
        LoggedActivity logged = next(LoggedActivity.class);
        ListView list = (ListView) logged.findViewById(R.id.listProfessionals);
        // The wait needs no fixed count: it holds once every adapter item has a laid-out row,
        // whether there are two or ten.
        await("the professionals", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return logged;
    }

    private static ProfessionalDetailActivity awaitProfile(ProfessionalDetailActivity profile) {
        // A non-empty name shows that the profile reply has been applied to the screen.
        await("the profile", () -> ((TextView) profile.findViewById(R.id.txtProfessionalName)).length() > 0);
        return profile;
    }

    /** From now on the server cannot be reached: connections go to a closed port. Returns the usual selector. */
    private static ProxySelector unreachableServer() throws IOException {
        // Port 0 lets the system pick a free port. Once the socket is closed nothing listens
        // there, so every proxied connection is refused.
        ServerSocket closed = new ServerSocket(0);
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort()));
        closed.close();
        return proxyEverything(nowhere);
    }

    /** The Places stand-in looks places up on AsyncTask's serial executor: waits until it is done. */
    private static void awaitPlaceSearch() {
        boolean[] done = new boolean[1];
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker runs only after
        // the search queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        await("the place search", () -> done[0]);
        // The second wait, whose condition holds at once, is for the answer the search hands back.
        await("its answer", () -> true);
    }

    private static void awaitRows(ListView list, int count) {
        // Both counts are checked, so the rows are laid out on screen and not only present in the
        // adapter; a count of 0 works the same way.
        await(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
    }

    private static View row(ListView list, int position) {
        // A ListView's children are only the rows on screen, so the position is shifted by the
        // first visible one. A row scrolled off fails the assertion instead of returning null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is shown", row);
        return row;
    }

    /** The texts shown inside a part of the screen. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only visible, non-empty text views count, in depth-first order.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // A hidden group adds nothing from its children, and the loop stops at once for a view
        // that is not a group.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static int drawableOf(ImageView image) {
        // Robolectric records the resource id a drawable was created from, so the result can be
        // compared with R.drawable ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Waits until Glide has put the downloaded photo in place of the placeholder. */
    private static void awaitPhoto(ImageView image) {
        // A null drawable or the no_photo resource means the download has not landed yet.
        await("the photo", () -> image.getDrawable() != null && drawableOf(image) != R.drawable.no_photo);
    }

    private static void assertHighlighted(TextView text, int start, int end) {
        Spanned spanned = (Spanned) text.getText();
        BackgroundColorSpan[] spans = spanned.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Exactly one highlight span must exist. The range is compared as "start-end" text, so a
        // failure shows both ends.
        assertEquals(1, spans.length);
        assertEquals(start + "-" + end, spanned.getSpanStart(spans[0]) + "-" + spanned.getSpanEnd(spans[0]));
    }

    /** Taps a link icon and gives the address of the page it opens outside the app. */
    private static String openedLink(Activity activity, int icon) {
        // The icon must be visible before it is tapped. The next started activity must be an
        // ACTION_VIEW, and its data string is the page address.
        assertEquals(View.VISIBLE, activity.findViewById(icon).getVisibility());
        activity.findViewById(icon).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** A finger moving fast from the right edge to the left one. */
    private static void swipeLeft(View view) {
        // For a view 1000 px wide, the finger goes down at 900 and moves eight times to 800, 700,
        // … 100, one move every 10 ms. It lifts at 100 after 90 ms.
        long start = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            float x = view.getWidth() * (0.9f - i * 0.1f);
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 90, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
    }

    private static ProfessionalPojo professional(String name, String distance, Integer availableNow) {
        ProfessionalPojo professional = new ProfessionalPojo();
        professional.setName(name);
        // Every row gets the rating 4.5. A null distance or availability leaves that value
        // unknown, and an empty profession is set rather than null.
        professional.setRating(new BigDecimal("4.5"));
        professional.setDistance(distance == null ? null : new BigDecimal(distance));
        professional.setIndDisponibilityNow(availableNow);
        professional.setProfession(new ProfessionPojo());
        return professional;
    }

    private static Address place(String line, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** A geocoder that knows a few places of Luanda (Robolectric's keeps its answers per instance). */
    @Implements(Geocoder.class)
    public static class KnownPlacesGeocoder {

        /**
         * Shared by every geocoder instance, and refilled by knownPlaces before each test.
         */
        static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // The app sees a geocoder as present.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address address : PLACES) {
                // A place matches when both coordinates lie within 0.001 degrees. The fix at
                // -8.8160 matches the first place, while the list search at -8.8147 differs by
                // 0.0013 and would not. At most maxResults places are kept.
                if (Math.abs(address.getLatitude() - latitude) < 0.001 && Math.abs(address.getLongitude() - longitude) < 0.001
                        && found.size() < maxResults) {
                    found.add(address);
                }
            }
            return found;
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            for (Address address : PLACES) {
                // The match is a substring test ignoring case under Locale.ROOT: "Talatona" finds
                // only the second place.
                if (address.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))
                        && found.size() < maxResults) {
                    found.add(address);
                }
            }
            // The listener is called before the method returns, so the answer is never late.
            listener.onGeocode(found);
        }
    }

    /**
     * Android's package manager answers for the app's runtime permissions as the user left them;
     * Robolectric's counts every permission of the manifest as granted.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class RuntimePermissionsPackageManager extends ShadowApplicationPackageManager {

        @Implementation
        @Override
        protected int checkPermission(String permission, String packageName) {
            // The answer comes from the application's own permission state, which grantPermissions
            // changes. The package name is not used.
            return RuntimeEnvironment.getApplication().checkSelfPermission(permission);
        }
    }
}
