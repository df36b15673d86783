/*
 * Checks the helper rules the screens rely on, running under Robolectric. It covers JSONUtil's
 * reads of keys that are absent, null or of the wrong kind, and ConverterUtil's parsing of the
 * server's date pattern and its formatting of dates and decimals. It also covers GenericDAO's
 * paging of locally stored chat messages and how EditTextBz marks a field invalid through its
 * label and background. Each test builds its own input and asserts directly on the helper's
 * answer.
 */
package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import br.com.sybefen.bizzapp.chat.Messages;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.dao.GenericDAO;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.JSONUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the helper classes that the screens rest on.
 */
public class FoundationTest extends RobolectricBase {

    @Test
    public void jsonReadsGiveNullForAbsentOrNullKeysAndObjectRefusesOtherValues() throws JSONException, ParseException {
        // The object mixes a number, a decimal, an explicit null, a plain text and two date texts,
        // one in the server's pattern and one not.
        JSONObject json = new JSONObject("{\"cdStatus\":200,\"nota\":4.5,\"nulo\":null,\"message\":\"texto\","
                + "\"dta\":\"2026-12-17 09:30:00\",\"ruim\":\"17/12/2026\"}");
        assertEquals(Integer.valueOf(200), JSONUtil.getInt(json, "cdStatus"));
        assertEquals(new BigDecimal("4.5"), JSONUtil.getBigDecimalJSon(json, "nota"));
        // An absent key and a JSON null both read as null instead of throwing, for ints, strings,
        // arrays and objects alike.
        assertNull(JSONUtil.getInt(json, "ausente"));
        assertNull(JSONUtil.getStringJSon(json, "nulo"));
        assertNull(JSONUtil.getJSONArray(json, "nulo"));
        assertNull(JSONUtil.getJSONObject(json, "ausente"));
        // The expected value is parsed with the same converter and pattern, so this checks that
        // getDateJSon reads with that pattern.
        assertEquals(ConverterUtil.toDate("2026-12-17 09:30:00", ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS), JSONUtil.getDateJSon(json, "dta"));
        // "17/12/2026" does not fit the server pattern, and getDateJSon answers null for it
        // instead of throwing.
        assertNull(JSONUtil.getDateJSon(json, "ruim"));
        try {
            // A key that is present but holds a string is not treated as absent: getJSONObject
            // throws for it.
            JSONUtil.getJSONObject(json, "message");
            fail("a text is not an object");
        } catch (JSONException expected) {
            // GeneralRestful then reads "message" as a text
        }
    }

    @Test
    public void converterParsesTheServerPatternAndFormatsForTheScreens() throws ParseException {
        // 5 March 2026 14:07:09 is reformatted for each screen as "05-03-2026T14:07:09",
        // "05/03/2026" and "14:07".
        Date date = ConverterUtil.toDate("2026-03-05 14:07:09", ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS);
        assertEquals("05-03-2026T14:07:09", ConverterUtil.toString(date, ConverterUtil.DIA_MES_ANO_T_HORAS_MINUTOS_SEGUNDOS));
        assertEquals("05/03/2026", ConverterUtil.toString(date, ConverterUtil.DIA_MES_ANO));
        assertEquals("14:07", ConverterUtil.toString(date, ConverterUtil.HORAS_MINUTOS));
        // DF_2CASAS groups thousands with a dot and writes two decimals after a comma, so 1234.5
        // becomes "1.234,50".
        assertEquals("1.234,50", ConverterUtil.toString(new BigDecimal("1234.5"), ConverterUtil.DF_2CASAS));
        assertNull(ConverterUtil.toDate(" ", ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));
        assertEquals("", ConverterUtil.toString((Date) null, ConverterUtil.DIA_MES_ANO));
        try {
            // A date-only text throws ParseException rather than yielding a date at midnight.
            ConverterUtil.toDate("2026-03-05", ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS);
            fail("a date without the time does not match the server pattern");
        } catch (ParseException expected) {
            // callers leave the date empty
        }
    }

    @Test
    public void localChatStoreGivesNewestFirstPagesOlderThanABoundPerUserAndRequest() {
        GenericDAO dao = GenericDAO.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 5; i++) {
            // Five messages at 1000 to 5000 ms are stored for user "eu" under request 7.
            dao.insertMessageLocaDB(message(i * 1000L, "m" + i), "eu", 7);
        }
        dao.insertMessageLocaDB(message(3000L, "m3"), "eu", 7);
        dao.insertMessageLocaDB(message(9000L, "outro pedido"), "eu", 8);

        // A null bound gives the newest page. Request 8's message at 9000 ms would come first if
        // the request were ignored.
        List<Messages> newest = dao.findMessagesLocalDB("eu", 2, null, 7);
        assertEquals("m5", newest.get(0).getMessage());
        assertEquals("m4", newest.get(1).getMessage());
        assertEquals(2, newest.size());

        // With bound 3000 the page holds 3000, 2000 and 1000. The bound is inclusive, and the
        // repeated 3000 message counts once.
        List<Messages> older = dao.findMessagesLocalDB("eu", 10, 3000L, 7);
        assertEquals(3, older.size());
        assertEquals(3000L, older.get(0).getCreatedAt());
        assertEquals("m1", older.get(2).getMessage());
        assertEquals(0, dao.findMessagesLocalDB("outro", 10, null, 7).size());
    }

    @Test
    public void editTextShowsItsLabelAndRedBorderOnlyWhileInvalid() {
        EditTextBz edit = new EditTextBz(RuntimeEnvironment.getApplication());
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        label.setText("E-mail obrigatório");
        edit.setLabel(label);

        // With no argument, setInvalid keeps the label's own text and swaps in the red-bordered
        // drawable.
        edit.setInvalid();
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("E-mail obrigatório", label.getText().toString());
        assertEquals(R.drawable.edit_round_shape_white_translucent_border_red,
                org.robolectric.Shadows.shadowOf(edit.getBackground()).getCreatedFromResId());

        edit.setValid();
        // Hiding uses INVISIBLE, so the label keeps its space in the layout.
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertEquals(R.drawable.default_edittext_empty_background,
                org.robolectric.Shadows.shadowOf(edit.getBackground()).getCreatedFromResId());

        // Passing a text replaces the label's text as well as showing it.
        edit.setInvalid("E-mail inválido.");
        assertEquals("E-mail inválido.", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    /**
     * Only createdAt matters to the paging checks, since the DAO orders and bounds on it.
     */
    private static Messages message(long createdAt, String text) {
        Messages message = new Messages();
        message.setCreatedAt(createdAt);
        message.setMessage(text);
        message.setDevice("bizzapp");
        message.setUid("eu");
        message.setType("text");
        return message;
    }
}
