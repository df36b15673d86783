/*
 * Mutable holder pairing a log type and a directory with a StringBuilder that accumulates log
 * text; unlike the other pojos here it is not Serializable.
 */
package br.com.sybefen.bizzapp.pojos;

public class LogPojo {

    private String logType;
    private String directory;
    private StringBuilder log;

    /**
     * Starts with an empty builder, so callers can append through getLog() without a null check.
     */
    public LogPojo(){
        log = new StringBuilder();
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Returns the live builder rather than a copy, so a caller's appends change this object's log.
     */
    public StringBuilder getLog() {
        return log;
    }

    public void setLog(StringBuilder log) {
        this.log = log;
    }
}
