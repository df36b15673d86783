/*
 * Appends timestamped INFO and ERROR lines to two text files in a folder on external storage, and
 * reads a file back as one text block. Building an instance with a class and context points the
 * shared static directory at that folder, then deletes either file whose first entry is three or
 * more days old, so the files roll over at startup. Each write first checks a preference flag that
 * defaults to on, and file errors are caught and sent to the Android log.
 */
package br.com.sybefen.bizzapp.helpers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import br.com.sybefen.bizzapp.pojos.LogPojo;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class LogHelper {
    private static final String TAG = LogHelper.class.getName();
    public final static String FILE_NAME_INFO = "logInfo.txt";
    public final static String FILE_NAME_ERROR = "logError.txt";
    private final static int daysToReplaceFile = 3;
    /**
     * Static, so every instance shares the directory set by the most recent two-argument
     * constructor.
     */
    private static String defaultDirectory;

    private String className;
    private Context context;

    /**
     * Leaves className and context unset; the directory keeps whatever value an earlier instance
     * set.
     */
    public LogHelper() {
    }

    public LogHelper(Class clazz, Context context) {
        className = clazz.getName();
        this.context = context;
        defaultDirectory = Environment.getExternalStorageDirectory() + "/logsBizzapp";

        // Rotation runs here, before this instance writes anything, so its entries go into the
        // kept or freshly created files.
        verifyCreationDate(FILE_NAME_INFO);
        verifyCreationDate(FILE_NAME_ERROR);
    }

    public void info(String value) {
        generateLog("INFO",FILE_NAME_INFO, value);
    }

    public void error(String value, Throwable error) {
        generateLog("ERROR",FILE_NAME_ERROR,value + ":" + ExceptionUtils.getStackTrace(error));
    }

    public void error(String value) {
        generateLog("ERROR",FILE_NAME_ERROR,value);
    }

    private void generateLog(String type, String fileName, String value) {

        // Logging stays on unless the supportLog.isChecked preference was stored as false.
        if (SharedPreferencesUtil.getInstance(context).getValue("supportLog.isChecked", true)) {
            // Line layout is timestamp | type | class name | message; verifyCreationDate expects
            // the timestamp to fill the first 19 characters.
            String log = ConverterUtil.toString(new Date(), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS)
                    + " | " + type + " | " + className + " | " + value;

            writeFile(fileName, log, type);
        }

    }

    private void writeFile(String fileName, String value, String type) {

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;

        File directory = new File(defaultDirectory);

        directory.mkdirs();

        try {
            File arquivo = new File(defaultDirectory + "/" + fileName);

            if (!arquivo.exists()) {
                arquivo.createNewFile();
            }

            // The true flag opens the file in append mode, so each call adds one line after the
            // existing ones.
            fileWriter = new FileWriter(defaultDirectory + "/" + fileName, true);
            bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.write(value);
            bufferedWriter.newLine();

        } catch (Exception e) {
            Log.e(TAG, "Erro na gravação do log", e);
        } finally {
            // Close failures are ignored, including when the writer was never created because an
            // earlier step threw.
            try {
                bufferedWriter.close();
            } catch (Exception e) {
            }
            try {
                fileWriter.close();
            } catch (Exception e) {
            }
        }
    }

    public LogPojo readFile(String fileName) {

        File file = null;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        LogPojo log = new LogPojo();

        String currentLine;
        try {
            log.setDirectory(defaultDirectory + "/" + fileName);
            file = new File(defaultDirectory, fileName);
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);

            // A file matching neither name gets no log type.
            if (StringUtils.contains(fileName, LogHelper.FILE_NAME_INFO)) {
                log.setLogType("performance");
            } else if (StringUtils.contains(fileName, LogHelper.FILE_NAME_ERROR)) {
                log.setLogType("logs");
            }

            while ((currentLine = bufferedReader.readLine()) != null) {
                // A separator is added only once the buffer holds text, so lines are joined with
                // \n and no trailing newline; blank lines before the first non-empty line add
                // nothing.
                if (!log.getLog().toString().equals("")) {
                    log.getLog().append("\n");
                }
                log.getLog().append(currentLine);
            }

        } catch (Exception e) {
            // The result is still returned on failure, with the path set and any lines read so
            // far.
            Log.e(TAG, "Erro na leitura do log", e);
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
            }
        }
        return log;
    }

    private void verifyCreationDate(String fileName) {
        BufferedReader bufferedReader = null;

        File directory = new File(defaultDirectory);

        directory.mkdirs();

        try {
            File file = new File(defaultDirectory, fileName);

            // A freshly created file is empty, so readLine returns null and no age check happens.
            if (!file.exists()) {
                file.createNewFile();
            }

            bufferedReader = new BufferedReader(new FileReader(file));

            String firstLine = bufferedReader.readLine();

            if (firstLine != null) {
                Date currentDate = new Date();
                // A first line shorter than 19 characters makes substring throw; the exception is
                // logged below and the file is kept.
                Date createDate = ConverterUtil.toDate(firstLine.substring(0, 19), ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS);

                long diff = currentDate.getTime() - createDate.getTime();

                // Integer division truncates: 71 hours gives 2 days and keeps the file, 72 hours
                // gives 3 and deletes it.
                int diffDays = (int) (diff / (24 * 60 * 60 * 1000));

                if (diffDays >= daysToReplaceFile) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Erro na verificaçao da data de criaçao", e);
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
            }
        }
    }

}
