package br.com.sybefen.bizzapp.utils;

import android.content.Context;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Date, number and size conversions. The formats are shared instances, so the helpers below lock
 * on the format they use.
 */
public class ConverterUtil {

    private static final Locale PT_BR = new Locale("pt", "BR");

    /** The server's dates. */
    public static final SimpleDateFormat ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", PT_BR);
    /** Dates sent with a new request. */
    public static final SimpleDateFormat DIA_MES_ANO_T_HORAS_MINUTOS_SEGUNDOS = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss", PT_BR);
    public static final SimpleDateFormat DIA_MES_ANO = new SimpleDateFormat("dd/MM/yyyy", PT_BR);
    public static final SimpleDateFormat DATA_E_HORA_COMPLETA = new SimpleDateFormat("dd/MM/yyyy HH:mm", PT_BR);
    public static final SimpleDateFormat DATA_HIFEN_HORA_COMPLETA = new SimpleDateFormat("dd/MM/yyyy - HH:mm", PT_BR);
    public static final SimpleDateFormat DIA_MES_MEIOANO_HIFEN_HORAS_MINUTOS = new SimpleDateFormat("dd/MM/yy - HH:mm", PT_BR);
    public static final SimpleDateFormat HORAS_MINUTOS = new SimpleDateFormat("HH:mm", PT_BR);

    /** Two decimals with a comma, e.g. "1.234,50". */
    public static final DecimalFormat DF_2CASAS = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(PT_BR));

    public static int convertDpToPixels(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Empty text for a null date.
     */
    public static String toString(Date date, SimpleDateFormat format) {
        if (date == null) {
            return "";
        }
        synchronized (format) {
            return format.format(date);
        }
    }

    /**
     * Empty text for a null value.
     */
    public static String toString(BigDecimal value, DecimalFormat format) {
        if (value == null) {
            return "";
        }
        synchronized (format) {
            return format.format(value);
        }
    }

    /**
     * Null for a blank text; a text that does not match the whole format throws.
     */
    public static Date toDate(String text, SimpleDateFormat format) throws ParseException {
        if (StringUtils.trimToNull(text) == null) {
            return null;
        }
        synchronized (format) {
            format.setLenient(false);
            return format.parse(text.trim());
        }
    }
}
