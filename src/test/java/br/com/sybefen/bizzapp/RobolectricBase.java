package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.activities.OfflineActivity;
import br.com.sybefen.bizzapp.activities.SplashActivity;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.dao.GenericDAO;
import br.com.sybefen.bizzapp.utils.RequestUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import backend.BackendServer;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as Android would under Robolectric, against the backend stand-in on loopback, and
 * follows the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {

    protected static final BackendServer backend;

    static {
        try {
            backend = BackendServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("bizzapp.endpoint", backend.getBaseUrl());
    }

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        // The app's singletons and flags outlive one Robolectric application; a new process has none.
        clearStatic(SharedPreferencesUtil.class, "instance");
        clearStatic(RequestUtil.class, "instance");
        clearStatic(GenericDAO.class, "instance");
        BizzappApplication.setInitialLoginOptional(false);
        BizzappApplication.setAnonimousUserId(null);
        BizzappApplication.isUserDeleted = false;
        BizzappApplication.isShowingTermsAndConditions = false;
        FirebaseAuth.getInstance().signOut();
        backend.reset();
        // Android creates the manifest's content providers (Facebook's SDK start among them)
        // before the app runs; Robolectric leaves that to the host.
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    @After
    public void endRun() throws Exception {
        System.clearProperty("remoteconfig.initial_login_optional");
        // Replies still on their way belong to this run's screens, not to the next test's.
        Field instance = RequestUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field queue = RequestUtil.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            RequestQueue requests = (RequestQueue) queue.get(instance.get(null));
            // A cancelled request's reply is dropped when it arrives, even after the queue stops.
            requests.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requests.stop();
        }
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * An account as sign-up leaves it: the Firebase account and the backend user with that uid,
     * then signed out. Returns the uid.
     */
    protected String createAccount(String email, String password, String name) throws Exception {
        final Task<AuthResult> created = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        await("the Firebase account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return created.isComplete();
            }
        });
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        JSONObject user = new JSONObject().put("chvUsuario", uid).put("desEmail", email).put("desNome", name)
                .put("desBi", "004455667LA041").put("desTelefonePrin", "+244923000111")
                .put("desStringEndereco", "Rua Rainha Ginga 12, Luanda").put("numLatitude", -8.8147)
                .put("numLongitude", 13.2302).put("indAceite", 1).put("tipApp", "CLI");
        post("auth/public/insert-user", user, null);
        return uid;
    }

    /** Calls the backend stand-in as the app does; returns the reply's envelope. */
    protected static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(reply.useDelimiter("\\A").next());
        }
    }

    /** Starts the app from its launcher and lets the splash run its two seconds. */
    protected SplashActivity startApp() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names a launcher", launcher);
        SplashActivity splash = launch(SplashActivity.class, launcher);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return splash;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** Starts the app and logs in with the form (password "segredo1") up to the category menu. */
    protected MenuActivity logInWithTheForm(String email) {
        startApp();
        LoginActivity login = next(LoginActivity.class);
        ((EditTextBz) login.findViewById(R.id.editEmail)).setText(email);
        ((EditTextBz) login.findViewById(R.id.editPassword)).setText("segredo1");
        login.findViewById(R.id.btnLogin).performClick();
        return next(MenuActivity.class);
    }

    /** Waits for the next screen the app opens, checks it is of that type, and opens it. */
    protected <T extends Activity> T next(final Class<T> type) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    protected Intent nextIntent() {
        final Intent[] next = new Intent[1];
        await("a new screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next[0] != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction())) {
                    // The system's permission dialog: the user allows what is asked.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                            next[0].getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                    next[0] = null;
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** From now on every connection goes through that proxy. Returns the selector in use before. */
    protected static ProxySelector proxyEverything(Proxy proxy) {
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return before;
    }

    /** The user taps while the device has no connection, sees the offline screen, and the connection comes back. */
    protected void tapOffline(Runnable tap) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        StartTest.setOffline();
        tap.run();
        assertEquals(OfflineActivity.class.getName(), nextIntent().getComponent().getClassName());
        shadowOf(manager).setActiveNetworkInfo(online);
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    protected static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** The texts a user sees on the screen, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            } else if (textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Robolectric's own Filter shadow filters on the calling (main) thread; Android filters on a
     * worker thread, where PlaceAutocompleteAdapter waits for Places. This empty one leaves Android's.
     */
    @Implements(Filter.class)
    public static class WorkerThreadFilter {
    }

    /**
     * The device's media provider, which Robolectric lacks: for apps targeting API 28, Android has
     * it scan a camera's file:// output before the camera starts. The file keeps its own Uri.
     */
    public static class MediaScanner extends ContentProvider {

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
