/*
 * Drives GeneralRestful as a screen would, through a Screen callback that records what it is told,
 * and polls with await until onSucess or onError sets done. Some tests talk to the shared
 * BackendServer that RobolectricBase starts, which needs a token for paths outside /public/.
 * Others call answering(), which points the default ProxySelector at a local HttpServer that gives
 * every request one fixed reply and records the URI it was asked. stopAnswering runs after each
 * test and restores the earlier selector.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import br.com.sybefen.bizzapp.activities.BackToLoginActivity;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * GeneralRestful's handling of the backend stand-in's replies, called as the screens call it.
 */
public class RestTest extends RobolectricBase {

    /** A screen's side of a request: what it sends and what it is told. */
    private static class Screen implements CallbackRestful {
        /**
         * Returned by getParameters as the request body; the GET-style calls leave it null.
         */
        JSONObject body;
        Object data;
        RestResultPojo error;
        /**
         * Set by both outcomes, so call() and await can stop on either a success or an error.
         */
        boolean done;
        boolean offline;

        @Override
        public JSONObject getParameters(Integer... requestCodes) {
            return body;
        }

        @Override
        public void isOffline() {
            offline = true;
        }

        @Override
        public Object json2Object(Object jObject, Integer... requestCodes) {
            // Passes the reply through unchanged, so data holds the raw JSON value and the tests
            // can cast it to JSONArray or JSONObject.
            return jObject;
        }

        @Override
        public void onSucess(Object result, Integer... requestCodes) {
            data = result;
            done = true;
        }

        @Override
        public void onError(RestResultPojo exception, Integer... requestCodes) {
            error = exception;
            done = true;
        }
    }

    /**
     * Null when no local server is running, which is how stopAnswering knows there is nothing to
     * restore.
     */
    private HttpServer server;
    /**
     * The selector from before the test's first answering(); JUnit makes a new instance for each
     * test, so it starts null every time.
     */
    private ProxySelector usual;
    /** What the server of answering() was asked. */
    private final List<URI> asked = new CopyOnWriteArrayList<>();

    /** From now on every request reaches a server that answers with that status and body. */
    private void answering(int status, String body) throws IOException {
        // A second answering() in the same test (as in the three replies below) closes the
        // previous server first.
        stopAnswering();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so whatever GeneralRestful asks for gets the same
        // reply.
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is in UTF-8 bytes, not chars: "Serviço em manutenção" has two two-byte
            // letters, so it is sent as its char count plus 2.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        ProxySelector before = proxyEverything(new Proxy(Proxy.Type.HTTP, server.getAddress()));
        // Keeps the first selector, so stopAnswering never restores a proxy set by an earlier
        // answering().
        usual = usual != null ? usual : before;
    }

    @After
    public void stopAnswering() {
        if (server != null) {
            ProxySelector.setDefault(usual);
            server.stop(0);
            server = null;
        }
    }

    private Screen call(int method, String path, JSONObject body) {
        final Screen screen = new Screen();
        screen.body = body;
        new GeneralRestful(RuntimeEnvironment.getApplication(), screen).execute(method, path, 1);
        // Fails the test, naming the path, if neither callback arrives within await's 15 seconds.
        await(path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.done;
            }
        });
        return screen;
    }

    @Test
    public void dataComesAsAnArrayOrAnObjectAndBusinessErrorsCarryTheirMessage() throws Exception {
        Screen categories = call(0, "category/public/list", null);
        assertEquals(4, ((JSONArray) categories.data).length());

        String uid = createAccount("rest@exemplo.ao", "segredo1", "Rest");
        Screen auth = call(1, "auth/public/auth-user", new JSONObject().put("chvUsuario", uid));
        // subcategory/find is outside /public/, so the backend answers 401 unless the logged user
        // carries this token.
        String token = ((JSONObject) auth.data).getString("dsToken");
        BizzappApplication.getInstance().getUsuarioLogado().setDsToken(token);
        Screen subcategories = call(1, "subcategory/find", new JSONObject().put("codCategoria", 1).put("page", 1));
        assertEquals(3, ((JSONObject) subcategories.data).getJSONArray("lsSubcategoria").length());

        // An unknown uid is a business error: HTTP 200 with cdStatus 400 and message.dsMessage,
        // which must arrive through onError.
        Screen unknownUser = call(1, "auth/public/auth-user", new JSONObject().put("chvUsuario", "ninguem"));
        assertNull(unknownUser.data);
        assertEquals(Integer.valueOf(400), unknownUser.error.getCdStatus());
        assertFalse(unknownUser.error.getMessage().getDsMessage().isEmpty());
    }

    @Test
    public void aReplyWithoutStatusAnErrorStatusWithAMessageAndTextParametersReachTheScreen() throws Exception {
        // HTTP 200 with data but no cdStatus must still count as an error, with a null status.
        answering(200, "{\"data\":{}}");
        Screen noStatus = call(0, "category/public/list", null);
        assertNull(noStatus.data);
        assertNull(noStatus.error.getCdStatus());

        answering(500, "{\"cdStatus\":500,\"message\":{\"cdStatus\":500,\"dsMessage\":\"Serviço em manutenção\"}}");
        Screen failed = call(0, "category/public/list", null);
        assertEquals("Serviço em manutenção", failed.error.getMessage().getDsMessage());

        answering(200, "{\"cdStatus\":200}");
        Screen screen = new Screen();
        new GeneralRestful(RuntimeEnvironment.getApplication(), screen).executeWithParams(0, "auth/public/clear-user",
                Collections.singletonMap("desEmail", "ana+loja@exemplo.ao"), 0);
        await("the reply", () -> screen.done);
        // URLDecoder turns a literal '+' into a space, so this holds only if the client sent the
        // '+' as %2B.
        assertEquals("desEmail=ana+loja@exemplo.ao", URLDecoder.decode(asked.get(asked.size() - 1).getRawQuery(), "UTF-8"));
    }

    @Test
    public void anUnknownServiceGivesTheFixed404Text() {
        // The backend replies to an unknown route with only {cdStatus:404}, so there is no message
        // and the screen gets the fixed text instead.
        Screen screen = call(0, "category/public/nao-existe", null);
        assertNull(screen.error.getMessage());
        assertEquals("Erro 404: Serviço não encontrado.", screen.error.getMsgStatus());
    }

    @Test
    public void anExpiredSessionOpensTheWayBackToLogin() {
        // A token the backend never issued makes the non-public auth/find-by-id reply 401.
        BizzappApplication.getInstance().getUsuarioLogado().setDsToken("token-vencido");
        final Screen screen = new Screen();
        new GeneralRestful(RuntimeEnvironment.getApplication(), screen).executeWithParams(0, "auth/find-by-id", null, 0);
        assertEquals(BackToLoginActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals("Sessão expirada", ShadowToast.getTextOfLatestToast());
        // The expired session goes to the login screen and never reaches the screen's callbacks.
        assertFalse(screen.done);
    }

    @Test
    public void offlineOnlyTellsTheScreenAndSendsNothing() throws Exception {
        StartTest.setOffline();
        Screen screen = new Screen();
        new GeneralRestful(RuntimeEnvironment.getApplication(), screen).execute(0, "category/public/list", 1);
        // Checked straight after execute, before the looper runs, so isOffline has to be called
        // during execute itself.
        assertTrue(screen.offline);
        // The wait and the looper drain give any request that had gone out time to be answered;
        // done must still be false.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(screen.done);
    }
}
