/*
 * Wraps a payload of type T with a numeric status code, a status text, an optional MessagePojo and
 * two lists of RestStatus and RestField entries, and renders all of it as a multi-line text block.
 * The header and fields getters create an empty list the first time they are read, so callers can
 * add entries without null checks. The setters can still put null back. Serializing an instance
 * whose data is not Serializable fails with NotSerializableException.
 */
package br.com.sybefen.bizzapp.pojos;

import br.com.sybefen.bizzapp.utils.ApplicationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RestResultPojo<T> implements Serializable {

    /**
     * Starts at 0 rather than null, so a freshly built result reports 0 until a caller sets
     * another code, and toString prints that 0.
     */
    private Integer cdStatus = 0;
    private List<RestStatus> header;
    private List<RestField> fields;
    private MessagePojo message;
    private T data;
    private String msgStatus;

    public RestResultPojo() {

    }

    /**
     * Runs the no-argument constructor first so any defaults set there still apply; only data is
     * set here, and everything else keeps its initial value.
     */
    public RestResultPojo(T data) {
        this();
        this.data = data;
    }

    public Integer getCdStatus() {
        return cdStatus;
    }

    public void setCdStatus(Integer cdStatus) {
        this.cdStatus = cdStatus;
    }

    /**
     * Creates an empty list when header is null and stores it, so the returned list is never null
     * and entries added through it stay in this object; later calls return that same list.
     */
    public List<RestStatus> getHeader() {
        if (this.header == null) {
            this.header = new ArrayList<>(0);
        }
        return header;
    }

    public void setHeader(List<RestStatus> header) {
        this.header = header;
    }

    /**
     * Same lazy creation as getHeader: a null fields list is replaced by a stored empty list, so
     * additions made through the returned reference are kept.
     */
    public List<RestField> getFields() {
        if (this.fields == null) {
            this.fields = new ArrayList<>(0);
        }
        return fields;
    }

    public void setFields(List<RestField> fields) {
        this.fields = fields;
    }

    public MessagePojo getMessage() {
        return message;
    }

    public void setMessage(MessagePojo message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    @Override
    public String toString() {
        // The separator lines appended without a trailing newline make the next line of text start
        // on the same output line, so the block is not one entry per line throughout.
        StringBuilder sb = new StringBuilder();

        sb.append("*******************************");
        sb.append("** cdStatus......: ").append(this.cdStatus).append(" \n");
        sb.append("** msgStatus.....: ").append(this.msgStatus).append(" \n");
        // Checks message for null before calling getDsMessage, so a missing message prints as
        // "null" instead of throwing.
        sb.append("** message.......: ").append(this.message != null ? this.message.getDsMessage() : null).append(" \n");
        sb.append("*******************************");

        // Reads the field directly rather than through getHeader, so printing never creates the
        // list as a side effect; when it counts as empty, a fixed placeholder line is printed
        // instead of entries.
        if (ApplicationUtil.isEmpty(this.header)) {
            sb.append("** Sem erros nos header ***** \n");
            sb.append("*******************************");
        } else {
            // Prints each header entry's code and message, followed by a separator line that does
            // end with a newline.
            for (RestStatus restStatus : this.header) {
                sb.append("** status.cdStatus.......: ").append(restStatus.getCdStatus()).append(" \n");
                sb.append("** status.dsMessage......: ").append(restStatus.getDsMessage()).append(" \n");
                sb.append("******************************* \n");
            }
        }

        if (ApplicationUtil.isEmpty(this.fields)) {
            sb.append("** Sem erros nos fields ***** \n");
            sb.append("*******************************");
        } else {
            for (RestField restField : this.fields) {
                sb.append("** fields.naField.......: ").append(restField.getNaField()).append(" \n");
                sb.append("** fields.dsDetail......: ").append(restField.getDsDetail()).append(" \n");
                sb.append("******************************* \n");
            }
        }

        return sb.toString();
    }

}
