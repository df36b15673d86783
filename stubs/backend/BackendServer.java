// Stand-in for the Bizzapp REST backend that rest/GeneralRestful calls: an HTTP server on loopback that
// serves the app's paths from the in-memory Store with the envelope the app reads ({cdStatus:200, data};
// a business error as HTTP 200 with cdStatus 400 and message.dsMessage; HTTP 401 for a missing or unknown
// token), the seed photos under media/, and POST professional-side/solicitation for the professional's moves.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {

    private interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A rule the request breaks: replied as HTTP 200 with cdStatus 400 and the Portuguese text. */
    private static final class BusinessError extends Exception {
        BusinessError(String message) {
            super(message);
        }
    }

    private static final class Request {
        final Map<String, String> query = new HashMap<>();
        JSONObject body;
        String language, country;
    }

    private static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy'T'HH:mm:ss");
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MM-yyyy");
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy 'às' HH:mm");
    private static final String[] DETAIL_KEYS = {"codProfissional", "codUsuario", "txtDescricao", "indAtendeDom",
            "indAtendeEstab", "indInativo", "numNota", "numLatitude", "numLongitude", "desEndereco", "desReferencia",
            "desLinkPortifolio", "desLinkFace", "desLinkInst", "desLinkTwit", "desLinkGoog"};

    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, Handler> routes = new HashMap<>();
    private Store store;

    private BackendServer(int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        store = new Store(baseUrl);
        routes.put("POST auth/public/insert-user", this::insertUser);
        routes.put("POST auth/public/auth-user", this::authUser);
        routes.put("GET auth/find-by-id", this::findUser);
        routes.put("POST auth/update-user", this::updateUser);
        routes.put("GET auth/public/clear-user", this::clearUser);
        routes.put("GET category/public/list", this::categories);
        routes.put("POST subcategory/find", this::subcategories);
        routes.put("POST professional/find", this::findProfessionals);
        routes.put("GET professional/find-by-id", this::professional);
        routes.put("GET solicitation/find-serial-sequence-solicitation", this::serial);
        routes.put("POST schedule/professional", this::schedule);
        routes.put("POST solicitation/save-solicitation", this::saveSolicitation);
        routes.put("GET solicitation/find-by-id", this::findSolicitation);
        routes.put("DELETE solicitation/change-status", this::changeStatus);
        routes.put("GET solicitation/v2/find-solicitations-active", r -> solicitations(r, true));
        routes.put("GET solicitation/v2/find-solicitations-inactive", r -> solicitations(r, false));
        routes.put("GET evaluation/v2/find-evaluations-to-do", r -> evaluations(r, false));
        routes.put("GET evaluation/v2/find-evaluations-done", r -> evaluations(r, true));
        routes.put("POST evaluation/save", this::saveEvaluation);
        routes.put("POST chat-notif-ios/send-chat-notif", this::chatNotification);
        routes.put("POST professional-side/solicitation", this::professionalSide);
        server.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port). */
    public static BackendServer start(int port) throws IOException, JSONException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.getBaseUrl());
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/" */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Puts the state back to the seed (users, tokens, requests, evaluations, notifications). */
    public synchronized void reset() throws IOException, JSONException {
        store = new Store(baseUrl);
    }

    /** The chat notifications received so far: {chvUsuario, codUsuario, userSenderName, message, dtaEnvio}. */
    public synchronized List<JSONObject> getChatNotifications() throws JSONException {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject n : store.chatNotifications) {
            copy.add(new JSONObject(n.toString()));
        }
        return copy;
    }

    /** The user with that Firebase uid as the server replies it (without token), or null. */
    public synchronized JSONObject getUser(String chvUsuario) throws JSONException {
        JSONObject user = store.userByUid(chvUsuario);
        return user == null ? null : new JSONObject(user.toString());
    }

    /** The solicitation as solicitation/find-by-id replies it, or null. */
    public synchronized JSONObject getSolicitation(int seqSolicitacao) throws JSONException {
        Store.Solicitation s = store.solicitations.get(seqSolicitacao);
        return s == null ? null : store.solicitationJson(s);
    }

    // ---------------------------------------------------------------- transport

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            if (path.startsWith("media/") && "GET".equals(exchange.getRequestMethod())) {
                serveMedia(exchange, path.substring("media/".length()));
                return;
            }
            Handler handler = routes.get(exchange.getRequestMethod() + " " + path);
            if (handler == null) {
                // An unknown service is told in the envelope, which the app shows as its fixed 404 text.
                sendJson(exchange, 200, new JSONObject().put("cdStatus", 404));
                return;
            }
            Request request = new Request();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // Only %XX escapes are decoded, the app's encoding of its values, so a '+' stays a '+'.
                    String value = URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
                    request.query.put(pair.substring(0, eq), value);
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            request.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            request.language = exchange.getRequestHeaders().getFirst("language");
            request.country = exchange.getRequestHeaders().getFirst("country");
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            boolean open = path.contains("/public/") || path.startsWith("professional-side/");
            JSONObject reply;
            synchronized (this) {
                if (!open && (token == null || !store.tokens.containsKey(token))) {
                    sendJson(exchange, 401, failure(401, "Sessão expirada. Entre novamente."));
                    return;
                }
                try {
                    Object data = handler.handle(request);
                    reply = new JSONObject();
                    reply.put("cdStatus", 200);
                    reply.put("data", data);
                } catch (BusinessError e) {
                    reply = failure(400, e.getMessage());
                }
            }
            sendJson(exchange, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(exchange, 500, failure(500, "Erro interno: " + e));
            } catch (JSONException ignored) {
                exchange.close();
            }
        }
    }

    private static JSONObject failure(int status, String text) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("cdStatus", status);
        message.put("dsMessage", text);
        JSONObject reply = new JSONObject();
        reply.put("cdStatus", status);
        reply.put("message", message);
        return reply;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void serveMedia(HttpExchange exchange, String name) throws IOException, JSONException {
        InputStream in = name.matches("[\\w.-]+") ? BackendServer.class.getResourceAsStream("media/" + name) : null;
        if (in == null) {
            sendJson(exchange, 404, failure(404, "Arquivo não encontrado: " + name));
            return;
        }
        try (in) {
            send(exchange, 200, "image/png", in.readAllBytes());
        }
    }

    // ---------------------------------------------------------------- parameters

    /** A query value as an int; absent, empty or the text "null" (a null map value) gives null. */
    private static Integer queryInt(Request r, String key) throws BusinessError {
        String value = r.query.get(key);
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new BusinessError("Parâmetro inválido: " + key + "=" + value + ".");
        }
    }

    private static Integer bodyInt(JSONObject body, String key) throws JSONException {
        return body.isNull(key) ? null : body.getInt(key);
    }

    private static String bodyString(JSONObject body, String key) throws JSONException {
        return body.isNull(key) ? null : body.getString(key);
    }

    private static Double bodyDouble(JSONObject body, String key) throws JSONException {
        return body.isNull(key) ? null : body.getDouble(key);
    }

    /** A date as the app sends it ("dd-MM-yyyy'T'HH:mm:ss") or as the server writes it. */
    private static LocalDateTime parseDate(String value) throws BusinessError {
        if (value == null) {
            return null;
        }
        for (DateTimeFormatter format : new DateTimeFormatter[] {APP_DATE, Store.DATE}) {
            try {
                return LocalDateTime.parse(value.trim(), format);
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        throw new BusinessError("Data inválida: " + value + ".");
    }

    private static JSONObject page(List<JSONObject> items, Integer page, String listKey) throws JSONException {
        int current = page == null || page < 1 ? 1 : page;
        int pageCount = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min(items.size(), (current - 1) * PAGE_SIZE);
        JSONObject o = new JSONObject();
        o.put("page", current);
        o.put("pageCount", pageCount);
        o.put(listKey, new JSONArray(items.subList(from, Math.min(items.size(), from + PAGE_SIZE))));
        return o;
    }

    // ---------------------------------------------------------------- users

    /** The user with a fresh token; language and country come from the request headers. */
    private JSONObject login(Request r, JSONObject user) throws JSONException {
        if (r.language != null) {
            user.put("dsLanguage", r.language);
        }
        if (r.country != null) {
            user.put("dsCountry", r.country);
        }
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, user.getInt("codUsuario"));
        JSONObject reply = new JSONObject(user.toString());
        reply.put("dsToken", token);
        return reply;
    }

    /** Upsert by chvUsuario. */
    private Object insertUser(Request r) throws Exception {
        String uid = bodyString(r.body, "chvUsuario");
        if (uid == null || uid.trim().isEmpty()) {
            throw new BusinessError("Identificador do usuário não informado.");
        }
        JSONObject user = store.userByUid(uid);
        if (user == null) {
            // One user per e-mail: clear-user frees an e-mail that a half-done sign-up left behind.
            String email = bodyString(r.body, "desEmail");
            for (JSONObject other : store.users.values()) {
                if (email != null && email.equalsIgnoreCase(other.optString("desEmail"))) {
                    throw new BusinessError("Já existe um usuário com este e-mail.");
                }
            }
            user = store.newUser(uid, store.nextCodUsuario);
            Store.copy(r.body, user, new String[] {"tipApp"});
        }
        Store.copy(r.body, user, Store.USER_EDITABLE);
        return login(r, user);
    }

    private Object authUser(Request r) throws Exception {
        String uid = bodyString(r.body, "chvUsuario");
        JSONObject user = uid == null ? null : store.userByUid(uid);
        if (user == null && Store.ANONYMOUS_UID.equals(uid)) {
            user = store.newUser(uid, store.nextCodUsuario);
            user.put("desNome", "Anónimo");
        }
        if (user == null) {
            throw new BusinessError("Usuário não cadastrado. Crie uma conta para continuar.");
        }
        Store.copy(r.body, user, new String[] {"numLatitude", "numLongitude"});
        return login(r, user);
    }

    private Object findUser(Request r) throws Exception {
        JSONObject user = store.userByUid(r.query.get("chvUsuario"));
        if (user == null) {
            throw new BusinessError("Usuário não encontrado.");
        }
        return new JSONObject(user.toString());
    }

    /** Keys absent from the body leave the fields unchanged. */
    private Object updateUser(Request r) throws Exception {
        Integer cod = bodyInt(r.body, "codUsuario");
        JSONObject user = cod == null ? null : store.users.get(cod);
        if (user == null) {
            user = store.userByUid(bodyString(r.body, "chvUsuario"));
        }
        if (user == null) {
            throw new BusinessError("Usuário não encontrado.");
        }
        Store.copy(r.body, user, Store.USER_EDITABLE);
        return new JSONObject(user.toString());
    }

    /**
     * Removes the client users with that e-mail (a sign-up that failed half-way) and their tokens; users
     * with requests are kept.
     */
    private Object clearUser(Request r) throws Exception {
        String email = r.query.get("desEmail");
        List<Integer> removed = new ArrayList<>();
        for (JSONObject user : store.users.values()) {
            if (email != null && email.equalsIgnoreCase(user.optString("desEmail"))
                    && !"PRO".equals(user.optString("tipApp"))) {
                removed.add(user.getInt("codUsuario"));
            }
        }
        for (Store.Solicitation s : store.solicitations.values()) {
            removed.remove(Integer.valueOf(s.codUsuario));
        }
        store.users.keySet().removeAll(removed);
        store.tokens.values().removeAll(removed);
        return null;
    }

    // ---------------------------------------------------------------- catalogue

    private Object categories(Request r) {
        return new JSONArray(store.categories);
    }

    /** All subcategories of the category in one page. */
    private Object subcategories(Request r) throws Exception {
        Integer codCategoria = bodyInt(r.body, "codCategoria");
        Integer page = bodyInt(r.body, "page");
        JSONArray list = new JSONArray();
        for (JSONObject s : store.subcategories.values()) {
            if (codCategoria != null && s.getInt("codCategoria") == codCategoria) {
                list.put(s);
            }
        }
        JSONObject o = new JSONObject();
        o.put("page", page == null ? 1 : page);
        o.put("pageCount", 1);
        o.put("lsSubcategoria", list);
        return o;
    }

    /** Active professionals of the subcategory (else of the category), nearest first, 10 a page. */
    private Object findProfessionals(Request r) throws Exception {
        Integer codCategoria = bodyInt(r.body, "codCategoria");
        Integer codSubcategoria = bodyInt(r.body, "codSubcategoria");
        Double lat = bodyDouble(r.body, "numLatitude");
        Double lon = bodyDouble(r.body, "numLongitude");
        boolean located = lat != null && lon != null;
        LocalDateTime now = LocalDateTime.now();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject prof : store.professionals.values()) {
            JSONObject match = null;
            JSONArray subs = prof.getJSONArray("subcategorias");
            for (int i = 0; i < subs.length() && match == null; i++) {
                JSONObject sub = store.subcategories.get(subs.getInt(i));
                if (codSubcategoria != null ? sub.getInt("codSubcategoria") == codSubcategoria
                        : codCategoria == null || sub.getInt("codCategoria") == codCategoria) {
                    match = sub;
                }
            }
            if (match == null || prof.getInt("indInativo") == 1) {
                continue;
            }
            JSONObject user = store.users.get(prof.getInt("codUsuario"));
            JSONObject item = new JSONObject();
            item.put("codProfissional", prof.getInt("codProfissional"));
            item.put("codUsuario", user.getInt("codUsuario"));
            item.put("desNome", user.getString("desNome"));
            item.put("fotoUsuario", user.opt("desFoto"));
            item.put("numNota", prof.get("numNota"));
            if (located) {
                double km = Store.distanceKm(lat, lon, prof.getDouble("numLatitude"), prof.getDouble("numLongitude"));
                item.put("distance", BigDecimal.valueOf(km).setScale(2, RoundingMode.HALF_UP));
            }
            item.put("indDisponibilityNow", store.availableNow(prof, now));
            item.put("codCategoria", match.getInt("codCategoria"));
            item.put("codSubcategoria", match.getInt("codSubcategoria"));
            item.put("desSubcategoria", match.getString("desSubcategoria"));
            found.add(item);
        }
        if (located) {
            found.sort(Comparator.comparingDouble(o -> o.optDouble("distance")));
        } else {
            found.sort(Comparator.comparingDouble(o -> -o.optDouble("numNota")));
        }
        return page(found, bodyInt(r.body, "page"), "lsProfessional");
    }

    private Object professional(Request r) throws Exception {
        Integer cod = queryInt(r, "codProfissional");
        JSONObject prof = cod == null ? null : store.professionals.get(cod);
        if (prof == null) {
            throw new BusinessError("Profissional não encontrado.");
        }
        JSONObject user = store.users.get(prof.getInt("codUsuario"));
        JSONObject o = new JSONObject();
        Store.copy(prof, o, DETAIL_KEYS);
        o.put("desNome", user.getString("desNome"));
        o.put("fotoUsuario", user.opt("desFoto"));
        JSONArray subs = new JSONArray();
        JSONArray codes = prof.getJSONArray("subcategorias");
        for (int i = 0; i < codes.length(); i++) {
            subs.put(store.subcategories.get(codes.getInt(i)));
        }
        o.put("lsSubcategories", subs);
        JSONArray services = new JSONArray();
        for (JSONObject s : Store.list(prof.getJSONArray("servicos"))) {
            JSONObject service = new JSONObject(s.toString());
            service.put("codCategoria", store.subcategories.get(s.getInt("codSubCategoria")).getInt("codCategoria"));
            services.put(service);
        }
        o.put("lsServices", services);
        int done = 0;
        List<Store.Solicitation> rated = new ArrayList<>();
        for (Store.Solicitation s : store.solicitations.values()) {
            if (s.codProfissional == cod && s.indStatus == Store.DONE) {
                done++;
            }
            if (s.codProfissional == cod && s.numNota != null && store.users.containsKey(s.codUsuario)) {
                rated.add(s);
            }
        }
        rated.sort(Comparator.comparing((Store.Solicitation s) -> s.dtaAvaliacao).reversed());
        JSONArray evaluations = new JSONArray();
        for (Store.Solicitation s : rated) {
            JSONObject client = store.users.get(s.codUsuario);
            JSONObject ev = new JSONObject();
            ev.put("seqSolicitacao", s.seqSolicitacao);
            ev.put("desNome", client.opt("desNome"));
            ev.put("fotoUsuario", client.opt("desFoto"));
            ev.put("numNota", s.numNota.setScale(0, RoundingMode.HALF_UP).intValue());
            ev.put("txtObs", s.txtAvaliacao);
            ev.put("dtaAvaliacao", Store.format(s.dtaAvaliacao));
            evaluations.put(ev);
        }
        o.put("lsEvaluations", evaluations);
        o.put("servicesDone", done);
        o.put("lsFotosProfissional", prof.getJSONArray("fotos"));
        return o;
    }

    // ---------------------------------------------------------------- solicitations

    /** Reserves the next solicitation number. */
    private Object serial(Request r) throws Exception {
        JSONObject o = new JSONObject();
        o.put("value", store.nextSeqSolicitacao++);
        return o;
    }

    /** Free slots of the month "MM-yyyy" after dataAtual. */
    private Object schedule(Request r) throws Exception {
        Integer cod = bodyInt(r.body, "codProfissional");
        JSONObject prof = cod == null ? null : store.professionals.get(cod);
        if (prof == null) {
            throw new BusinessError("Profissional não encontrado.");
        }
        String monthYear = bodyString(r.body, "monthYear");
        YearMonth month;
        try {
            month = YearMonth.parse(monthYear == null ? "" : monthYear, MONTH);
        } catch (DateTimeParseException e) {
            throw new BusinessError("Mês inválido: " + monthYear + ".");
        }
        LocalDateTime after = parseDate(bodyString(r.body, "dataAtual"));
        JSONArray dates = new JSONArray();
        for (LocalDateTime slot : store.freeSlots(prof, month, after == null ? LocalDateTime.now() : after)) {
            dates.put(Store.format(slot));
        }
        JSONObject o = new JSONObject();
        o.put("codProfissional", cod);
        o.put("monthYear", monthYear);
        o.put("scheduleDates", dates);
        return o;
    }

    private Object saveSolicitation(Request r) throws Exception {
        JSONObject b = r.body;
        Integer codUsuario = bodyInt(b, "codUsuario");
        JSONObject client = codUsuario == null ? null : store.users.get(codUsuario);
        if (client == null) {
            throw new BusinessError("Usuário não encontrado.");
        }
        if (Store.ANONYMOUS_UID.equals(client.getString("chvUsuario"))) {
            throw new BusinessError("Entre com a sua conta para agendar um serviço.");
        }
        Integer codProfissional = bodyInt(b, "codProfissional");
        JSONObject prof = codProfissional == null ? null : store.professionals.get(codProfissional);
        if (prof == null) {
            throw new BusinessError("Profissional não encontrado.");
        }
        LocalDateTime when = parseDate(bodyString(b, "dtaAgendamento"));
        if (when == null) {
            throw new BusinessError("Escolha o dia e o horário do atendimento.");
        }
        Integer seqServico = bodyInt(b, "seqServico");
        JSONObject service = store.service(prof, seqServico);
        if (seqServico != null && service == null) {
            throw new BusinessError("Serviço não oferecido por este profissional.");
        }
        LocalDateTime slot = when.truncatedTo(ChronoUnit.MINUTES);
        if (!store.freeSlots(prof, YearMonth.from(slot), LocalDateTime.now()).contains(slot)) {
            throw new BusinessError("Horário indisponível. Escolha outro horário.");
        }
        Integer seq = bodyInt(b, "seqSolicitacao");
        if (seq == null) {
            seq = store.nextSeqSolicitacao++;
        } else if (store.solicitations.containsKey(seq)) {
            throw new BusinessError("A solicitação " + seq + " já foi registrada.");
        }
        store.nextSeqSolicitacao = Math.max(store.nextSeqSolicitacao, seq + 1);

        Store.Solicitation s = new Store.Solicitation();
        s.seqSolicitacao = seq;
        s.codUsuario = codUsuario;
        s.codProfissional = codProfissional;
        s.seqServico = seqServico;
        s.codSubcategoria = service != null ? service.getInt("codSubCategoria")
                : prof.getJSONArray("subcategorias").getInt(0);
        s.dtaSolicitacao = parseDate(bodyString(b, "dtaSolicitacao"));
        if (s.dtaSolicitacao == null) {
            s.dtaSolicitacao = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        }
        s.dtaAgendamento = slot;
        s.txtObs = bodyString(b, "txtObs");
        s.vlrPreco = bodyDouble(b, "vlrPreco");
        if (s.vlrPreco == null && service != null) {
            s.vlrPreco = service.getDouble("vlrPreco");
        }
        s.desStringEndereco = bodyString(b, "desStringEndereco");
        s.desStringReferencia = bodyString(b, "desStringReferencia");
        s.numLatitude = bodyDouble(b, "numLatitude");
        s.numLongitude = bodyDouble(b, "numLongitude");
        s.indStatus = Store.INCLUDED;
        JSONArray images = b.optJSONArray("lstImagens");
        List<String> stored = new ArrayList<>();
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            String url = bodyString(image, "desImagem");
            if (url == null || stored.contains(url)) {
                continue;
            }
            stored.add(url);
            JSONObject attachment = new JSONObject();
            attachment.put("seqImagem", store.nextSeqImagem++);
            attachment.put("seqSolicitacao", seq);
            attachment.put("desImagem", url);
            attachment.put("indInativo", image.isNull("indInativo") ? 0 : image.getInt("indInativo"));
            attachment.put("tipo", image.isNull("tipo") ? 1 : image.getInt("tipo"));
            s.anexos.add(attachment);
        }
        store.addMessage(s, "Solicitação enviada ao profissional. Aguarde a confirmação.", LocalDateTime.now());
        store.solicitations.put(seq, s);
        return store.solicitationJson(s);
    }

    private Store.Solicitation solicitation(Integer seq) throws BusinessError {
        Store.Solicitation s = seq == null ? null : store.solicitations.get(seq);
        if (s == null) {
            throw new BusinessError("Solicitação não encontrada.");
        }
        return s;
    }

    private Object findSolicitation(Request r) throws Exception {
        return store.solicitationJson(solicitation(queryInt(r, "seqSolicitacao")));
    }

    /** The client's moves: cancel (from INCLUDED/ACCEPTED) and did-not-show-up (ACCEPTED, time passed). */
    private Object changeStatus(Request r) throws Exception {
        Store.Solicitation s = solicitation(queryInt(r, "seqSolicitation"));
        Integer status = queryInt(r, "indStatus");
        LocalDateTime now = LocalDateTime.now();
        if (status != null && status == Store.CANCELED) {
            if (s.indStatus != Store.INCLUDED && s.indStatus != Store.ACCEPTED) {
                throw new BusinessError("Esta solicitação não pode mais ser cancelada.");
            }
            store.addMessage(s, "Solicitação cancelada pelo cliente.", now);
        } else if (status != null && status == Store.DIDNT_SHOW_UP) {
            if (s.indStatus != Store.ACCEPTED || s.dtaAgendamento.isAfter(now)) {
                throw new BusinessError("Só é possível informar o não comparecimento de uma solicitação aceita, depois do horário agendado.");
            }
            store.addMessage(s, "O cliente informou que o profissional não compareceu.", now);
        } else {
            throw new BusinessError("Alteração de status não permitida.");
        }
        s.indStatus = status;
        return store.solicitationJson(s);
    }

    /** Active (INCLUDED, ACCEPTED; soonest first) or finished (latest first) requests of the client. */
    private Object solicitations(Request r, boolean active) throws Exception {
        Integer codUser = queryInt(r, "codUser");
        List<Store.Solicitation> found = new ArrayList<>();
        for (Store.Solicitation s : store.solicitations.values()) {
            boolean isActive = s.indStatus == Store.INCLUDED || s.indStatus == Store.ACCEPTED;
            if (codUser != null && s.codUsuario == codUser && isActive == active) {
                found.add(s);
            }
        }
        Comparator<Store.Solicitation> byDate = Comparator.comparing((Store.Solicitation s) -> s.dtaAgendamento);
        found.sort(active ? byDate : byDate.reversed());
        List<JSONObject> items = new ArrayList<>();
        for (Store.Solicitation s : found) {
            items.add(store.solicitationJson(s));
        }
        return page(items, queryInt(r, "page"), "lsSolicitation");
    }

    // ---------------------------------------------------------------- evaluations

    /** The client's DONE requests: without an evaluation (to do) or with one (done). */
    private Object evaluations(Request r, boolean done) throws Exception {
        Integer codUser = queryInt(r, "codUser");
        List<Store.Solicitation> found = new ArrayList<>();
        for (Store.Solicitation s : store.solicitations.values()) {
            if (codUser != null && s.codUsuario == codUser && s.indStatus == Store.DONE && (s.numNota != null) == done) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparing((Store.Solicitation s) -> done ? s.dtaAvaliacao : s.dtaAgendamento).reversed());
        List<JSONObject> items = new ArrayList<>();
        for (Store.Solicitation s : found) {
            items.add(store.evaluationJson(s));
        }
        return page(items, queryInt(r, "page"), "lsEvaluation");
    }

    /** Stores (or replaces) the evaluation and recomputes the professional's numNota. */
    private Object saveEvaluation(Request r) throws Exception {
        Store.Solicitation s = solicitation(bodyInt(r.body, "seqSolicitacao"));
        Integer codUsuario = bodyInt(r.body, "codUsuario");
        if (codUsuario == null || codUsuario != s.codUsuario) {
            throw new BusinessError("Esta solicitação não pertence ao usuário.");
        }
        if (s.indStatus != Store.DONE) {
            throw new BusinessError("Só é possível avaliar serviços concluídos.");
        }
        BigDecimal nota = r.body.isNull("numNota") ? null : new BigDecimal(r.body.get("numNota").toString());
        if (nota == null || nota.signum() <= 0 || nota.compareTo(BigDecimal.valueOf(5)) > 0) {
            throw new BusinessError("Escolha uma nota entre 0,5 e 5 estrelas.");
        }
        s.numNota = nota;
        s.txtAvaliacao = bodyString(r.body, "txtObs");
        s.dtaAvaliacao = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        store.updateRating(s.codProfissional);
        return store.evaluationJson(s);
    }

    // ---------------------------------------------------------------- chat and professional side

    /** Records the notification the professional's devices would get. */
    private Object chatNotification(Request r) throws Exception {
        JSONObject recipient = store.userByUid(bodyString(r.body, "chvUsuario"));
        if (recipient == null) {
            throw new BusinessError("Destinatário não encontrado.");
        }
        JSONObject n = new JSONObject();
        n.put("chvUsuario", recipient.getString("chvUsuario"));
        n.put("codUsuario", recipient.getInt("codUsuario"));
        n.put("userSenderName", bodyString(r.body, "userSenderName"));
        n.put("message", bodyString(r.body, "message"));
        n.put("dtaEnvio", Store.format(LocalDateTime.now()));
        store.chatNotifications.add(n);
        return new JSONObject(n.toString());
    }

    /**
     * What the professional's app would do (no token): body {seqSolicitacao, action: accept|decline|done,
     * dtaAgendamento (optional on accept, "yyyy-MM-dd HH:mm:ss": the time the professional confirms)}.
     */
    private Object professionalSide(Request r) throws Exception {
        Store.Solicitation s = solicitation(bodyInt(r.body, "seqSolicitacao"));
        String action = bodyString(r.body, "action");
        int from;
        int to;
        if ("accept".equals(action)) {
            from = Store.INCLUDED;
            to = Store.ACCEPTED;
        } else if ("decline".equals(action)) {
            from = Store.INCLUDED;
            to = Store.NOT_ACCEPTED;
        } else if ("done".equals(action)) {
            from = Store.ACCEPTED;
            to = Store.DONE;
        } else {
            throw new BusinessError("Ação inválida: " + action + " (use accept, decline ou done).");
        }
        if (s.indStatus != from) {
            throw new BusinessError("A solicitação " + s.seqSolicitacao + " está no status " + s.indStatus
                    + " e não permite a ação " + action + ".");
        }
        LocalDateTime now = LocalDateTime.now();
        if (to == Store.ACCEPTED) {
            LocalDateTime when = parseDate(bodyString(r.body, "dtaAgendamento"));
            if (when != null) {
                s.dtaAgendamento = when;
            }
            store.addMessage(s, "O profissional aceitou a solicitação para " + SHOWN_DATE.format(s.dtaAgendamento) + ".", now);
        } else if (to == Store.NOT_ACCEPTED) {
            store.addMessage(s, "O profissional não aceitou a solicitação.", now);
        } else {
            store.addMessage(s, "O profissional concluiu o serviço. Avalie o atendimento.", now);
        }
        s.indStatus = to;
        return store.solicitationJson(s);
    }
}
