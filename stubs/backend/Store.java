// Stand-in for the Bizzapp REST backend's data: the state BackendServer serves, kept in memory and
// seeded from backend/seed.json on the class path.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    static final int INCLUDED = 1, ACCEPTED = 2, NOT_ACCEPTED = 3, DONE = 4, CANCELED = 5,
            DIDNT_SHOW_UP = 6, AUTO_CANCELED = 7;
    static final String ANONYMOUS_UID = "anonimo";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Keys of a user kept and replied (UserHelper.getUserPojo reads them). */
    static final String[] USER_KEYS = {"codUsuario", "chvUsuario", "desEmail", "desNome", "desBi",
            "desStringEndereco", "desReferencia", "desTelefonePrin", "desFoto", "numLatitude", "numLongitude",
            "indAceite", "indInativo", "dsLanguage", "dsCountry", "numNota", "tipApp"};
    /** Keys a client may change through insert-user/update-user. */
    static final String[] USER_EDITABLE = {"desEmail", "desNome", "desBi", "desStringEndereco", "desReferencia",
            "desTelefonePrin", "desFoto", "numLatitude", "numLongitude", "indAceite", "indInativo"};
    private static final String[] WEEKDAYS = {"seg", "ter", "qua", "qui", "sex", "sab", "dom"};
    private static final int SLOT_MINUTES = 60;

    static final class Solicitation {
        int seqSolicitacao, codUsuario, codProfissional, codSubcategoria, indStatus;
        Integer seqServico;
        LocalDateTime dtaSolicitacao, dtaAgendamento;
        String txtObs, desStringEndereco, desStringReferencia;
        Double vlrPreco, numLatitude, numLongitude;
        final List<JSONObject> mensagens = new ArrayList<>();
        final List<JSONObject> anexos = new ArrayList<>();
        /** The client's evaluation, null until evaluation/save. */
        BigDecimal numNota;
        String txtAvaliacao;
        LocalDateTime dtaAvaliacao;
    }

    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<JSONObject> categories = new ArrayList<>();
    final Map<Integer, JSONObject> subcategories = new LinkedHashMap<>();
    final Map<Integer, JSONObject> professionals = new LinkedHashMap<>();
    final Map<Integer, Solicitation> solicitations = new LinkedHashMap<>();
    final List<JSONObject> chatNotifications = new ArrayList<>();
    int nextCodUsuario, nextSeqSolicitacao, nextSeqImagem, nextSeqMensagem;

    /** Reads the seed, "{base}" in it replaced by the server's base URL. */
    Store(String baseUrl) throws IOException, JSONException {
        String text;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("backend/seed.json não está no class path");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject seed = new JSONObject(text.replace("{base}", baseUrl));
        nextCodUsuario = 1;
        nextSeqSolicitacao = 1;
        nextSeqImagem = 1;
        nextSeqMensagem = 1;
        for (JSONObject u : list(seed.getJSONArray("usuarios"))) {
            JSONObject user = newUser(u.getString("chvUsuario"), u.getInt("codUsuario"));
            copy(u, user, USER_KEYS);
        }
        categories.addAll(list(seed.getJSONArray("categorias")));
        for (JSONObject s : list(seed.getJSONArray("subcategorias"))) {
            subcategories.put(s.getInt("codSubcategoria"), s);
        }
        for (JSONObject p : list(seed.getJSONArray("profissionais"))) {
            professionals.put(p.getInt("codProfissional"), p);
        }
        for (JSONObject s : list(seed.getJSONArray("solicitacoes"))) {
            JSONObject prof = professionals.get(s.getInt("codProfissional"));
            JSONObject place = prof.getInt("indAtendeDom") == 1 ? users.get(s.getInt("codUsuario")) : prof;
            Solicitation sol = new Solicitation();
            sol.seqSolicitacao = s.getInt("seqSolicitacao");
            sol.codUsuario = s.getInt("codUsuario");
            sol.codProfissional = prof.getInt("codProfissional");
            sol.seqServico = s.getInt("seqServico");
            sol.codSubcategoria = service(prof, sol.seqServico).getInt("codSubCategoria");
            sol.vlrPreco = service(prof, sol.seqServico).getDouble("vlrPreco");
            sol.dtaSolicitacao = LocalDateTime.parse(s.getString("dtaSolicitacao"), DATE);
            sol.dtaAgendamento = LocalDateTime.parse(s.getString("dtaAgendamento"), DATE);
            sol.txtObs = s.optString("txtObs");
            sol.desStringEndereco = place.optString(place == prof ? "desEndereco" : "desStringEndereco", null);
            sol.desStringReferencia = place.optString("desReferencia", null);
            sol.numLatitude = place.has("numLatitude") ? place.getDouble("numLatitude") : null;
            sol.numLongitude = place.has("numLongitude") ? place.getDouble("numLongitude") : null;
            sol.indStatus = s.getInt("indStatus");
            addMessage(sol, "Solicitação enviada ao profissional.", sol.dtaSolicitacao);
            JSONObject ev = s.optJSONObject("avaliacao");
            if (ev != null) {
                sol.numNota = new BigDecimal(ev.get("numNota").toString());
                sol.txtAvaliacao = ev.optString("txtObs");
                sol.dtaAvaliacao = LocalDateTime.parse(ev.getString("dtaAvaliacao"), DATE);
            }
            solicitations.put(sol.seqSolicitacao, sol);
            nextSeqSolicitacao = Math.max(nextSeqSolicitacao, sol.seqSolicitacao + 1);
        }
        for (JSONObject p : professionals.values()) {
            updateRating(p.getInt("codProfissional"));
        }
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /** Copies the keys present (and not null) in from. */
    static void copy(JSONObject from, JSONObject to, String[] keys) throws JSONException {
        for (String key : keys) {
            if (!from.isNull(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    static String format(LocalDateTime date) {
        return date == null ? null : DATE.format(date);
    }

    JSONObject newUser(String chvUsuario, int codUsuario) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("codUsuario", codUsuario);
        user.put("chvUsuario", chvUsuario);
        user.put("numNota", 0);
        user.put("indAceite", 1);
        user.put("indInativo", 0);
        user.put("tipApp", "CLI");
        users.put(codUsuario, user);
        nextCodUsuario = Math.max(nextCodUsuario, codUsuario + 1);
        return user;
    }

    JSONObject userByUid(String chvUsuario) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("chvUsuario").equals(chvUsuario)) {
                return user;
            }
        }
        return null;
    }

    JSONObject service(JSONObject prof, Integer seqServico) throws JSONException {
        for (JSONObject s : list(prof.getJSONArray("servicos"))) {
            if (seqServico != null && s.getInt("seqServico") == seqServico) {
                return s;
            }
        }
        return null;
    }

    void addMessage(Solicitation s, String text, LocalDateTime when) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("seqMensagem", nextSeqMensagem++);
        m.put("seqSolicitacao", s.seqSolicitacao);
        m.put("txtMensagem", text);
        m.put("dtaMensagem", format(when));
        m.put("indLeitura", 0);
        s.mensagens.add(m);
    }

    /** The professional's numNota: the mean of its evaluations, one decimal, 0 without any. */
    void updateRating(int codProfissional) throws JSONException {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (Solicitation s : solicitations.values()) {
            if (s.codProfissional == codProfissional && s.numNota != null) {
                sum = sum.add(s.numNota);
                count++;
            }
        }
        BigDecimal mean = count == 0 ? BigDecimal.ZERO : sum.divide(BigDecimal.valueOf(count), 1, RoundingMode.HALF_UP);
        professionals.get(codProfissional).put("numNota", mean);
    }

    /** Start times of the working slots of a day, from the professional's "horarios" ("08:00-12:00"). */
    List<LocalDateTime> workingSlots(JSONObject prof, LocalDate day) throws JSONException {
        List<LocalDateTime> slots = new ArrayList<>();
        JSONArray ranges = prof.getJSONObject("horarios").optJSONArray(WEEKDAYS[day.getDayOfWeek().getValue() - 1]);
        for (int i = 0; ranges != null && i < ranges.length(); i++) {
            String[] range = ranges.getString(i).split("-");
            int end = minutes(range[1]);
            for (int m = minutes(range[0]); m + SLOT_MINUTES <= end; m += SLOT_MINUTES) {
                slots.add(day.atStartOfDay().plusMinutes(m));
            }
        }
        return slots;
    }

    private static int minutes(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** True when an INCLUDED or ACCEPTED request of the professional overlaps the slot. */
    boolean isBooked(int codProfissional, LocalDateTime slot) {
        for (Solicitation s : solicitations.values()) {
            if (s.codProfissional == codProfissional && s.dtaAgendamento != null
                    && (s.indStatus == INCLUDED || s.indStatus == ACCEPTED)) {
                long gap = Math.abs(Duration.between(s.dtaAgendamento.truncatedTo(ChronoUnit.MINUTES), slot).toMinutes());
                if (gap < SLOT_MINUTES) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Free slots of the month that start after the given moment. */
    List<LocalDateTime> freeSlots(JSONObject prof, YearMonth month, LocalDateTime after) throws JSONException {
        List<LocalDateTime> free = new ArrayList<>();
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            for (LocalDateTime slot : workingSlots(prof, month.atDay(d))) {
                if (slot.isAfter(after) && !isBooked(prof.getInt("codProfissional"), slot)) {
                    free.add(slot);
                }
            }
        }
        return free;
    }

    /** 1 when the professional works right now in a slot nobody booked. */
    int availableNow(JSONObject prof, LocalDateTime now) throws JSONException {
        for (LocalDateTime slot : workingSlots(prof, now.toLocalDate())) {
            if (!slot.isAfter(now) && now.isBefore(slot.plusMinutes(SLOT_MINUTES))
                    && !isBooked(prof.getInt("codProfissional"), slot)) {
                return 1;
            }
        }
        return 0;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The solicitation as ScheduledServiceActivity and RequestsFragment read it. */
    JSONObject solicitationJson(Solicitation s) throws JSONException {
        JSONObject prof = professionals.get(s.codProfissional);
        JSONObject proUser = users.get(prof.getInt("codUsuario"));
        JSONObject service = service(prof, s.seqServico);
        JSONObject o = new JSONObject();
        o.put("seqSolicitacao", s.seqSolicitacao);
        o.put("codUsuario", s.codUsuario);
        o.put("codProfissional", s.codProfissional);
        o.put("nomeProfissional", proUser.opt("desNome"));
        o.put("imagemProfissional", proUser.opt("desFoto"));
        o.put("chvUsuario", proUser.getString("chvUsuario"));
        o.put("notaProfissional", prof.get("numNota"));
        o.put("descSubcategoria", subcategories.get(s.codSubcategoria).getString("desSubcategoria"));
        o.put("seqServico", s.seqServico);
        o.put("descServicoSolicitado", service == null ? null : service.getString("desServico"));
        o.put("vlrPreco", s.vlrPreco);
        o.put("indStatus", s.indStatus);
        o.put("txtObs", s.txtObs);
        o.put("desStringEndereco", s.desStringEndereco);
        o.put("desStringReferencia", s.desStringReferencia);
        o.put("numLatitude", s.numLatitude);
        o.put("numLongitude", s.numLongitude);
        o.put("indAtendeDom", prof.getInt("indAtendeDom"));
        o.put("indAtendeEstab", prof.getInt("indAtendeEstab"));
        o.put("dtaSolicitacao", format(s.dtaSolicitacao));
        o.put("dtaAgendamento", format(s.dtaAgendamento));
        o.put("mensagensLista", new JSONArray(s.mensagens));
        o.put("imgsvideoSolicitationPresenterList", new JSONArray(s.anexos));
        return o;
    }

    /** An item of the evaluation lists (RatingFragment): numNota and txtObs only once evaluated. */
    JSONObject evaluationJson(Solicitation s) throws JSONException {
        JSONObject prof = professionals.get(s.codProfissional);
        JSONObject proUser = users.get(prof.getInt("codUsuario"));
        JSONObject o = new JSONObject();
        o.put("seqSolicitacao", s.seqSolicitacao);
        o.put("codProfissional", s.codProfissional);
        o.put("codUserProfissional", proUser.getInt("codUsuario"));
        o.put("desNome", proUser.getString("desNome"));
        o.put("desFoto", proUser.opt("desFoto"));
        o.put("desSubcategoria", subcategories.get(s.codSubcategoria).getString("desSubcategoria"));
        o.put("dtaAgendamento", format(s.dtaAgendamento));
        o.put("numNota", s.numNota);
        o.put("txtObs", s.numNota == null ? null : s.txtAvaliacao);
        o.put("dtaAvaliacao", format(s.dtaAvaliacao));
        return o;
    }
}
