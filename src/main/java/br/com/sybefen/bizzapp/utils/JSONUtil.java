package br.com.sybefen.bizzapp.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a key of a JSON object; every getter gives null when the key is absent or JSON null.
 */
public class JSONUtil {

    public static Integer getInt(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getInt(key) : null;
    }

    public static String getStringJSon(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getString(key) : null;
    }

    public static Double getDouble(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getDouble(key) : null;
    }

    public static BigDecimal getBigDecimalJSon(JSONObject json, String key) throws JSONException {
        return has(json, key) ? new BigDecimal(json.getString(key)) : null;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getJSONArray(key) : null;
    }

    /**
     * Throws when the value is there but is not an object.
     */
    public static JSONObject getJSONObject(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getJSONObject(key) : null;
    }

    /**
     * A date in the server's format; null as well when it does not parse.
     */
    public static Date getDateJSon(JSONObject json, String key) throws JSONException {
        try {
            return ConverterUtil.toDate(getStringJSon(json, key), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean has(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }
}
