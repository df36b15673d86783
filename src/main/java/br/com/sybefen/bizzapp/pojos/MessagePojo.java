/*
 * Mutable Serializable pair of a status code and a message text, with plain accessors and no
 * logic.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class MessagePojo implements Serializable{

    private Integer cdStatus;
    private String dsMessage;

    public Integer getCdStatus() {
        return cdStatus;
    }

    public void setCdStatus(Integer cdStatus) {
        this.cdStatus = cdStatus;
    }

    public String getDsMessage() {
        return dsMessage;
    }

    public void setDsMessage(String dsMessage) {
        this.dsMessage = dsMessage;
    }
}
