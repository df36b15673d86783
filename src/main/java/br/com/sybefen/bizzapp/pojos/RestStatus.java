/*
 * Holds one status entry, an integer code paired with a message text, as collected in the header
 * list of RestResultPojo and printed by its toString.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class RestStatus implements Serializable {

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
