/*
 * Mutable Serializable holder for four values of a device record, read and written only through
 * plain getters and setters, with no validation or other logic.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class DevicePojo implements Serializable{

    private Integer seqDispositivo;
    private Integer codUsuario;
    /**
     * Stored as a boxed Long, so it is null when unset and can hold values beyond the Integer
     * range the other identifiers use.
     */
    private Long numImei;
    private String numId;

    public Integer getSeqDispositivo() {
        return seqDispositivo;
    }

    public void setSeqDispositivo(Integer seqDispositivo) {
        this.seqDispositivo = seqDispositivo;
    }

    public Integer getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(Integer codUsuario) {
        this.codUsuario = codUsuario;
    }

    public Long getNumImei() {
        return numImei;
    }

    public void setNumImei(Long numImei) {
        this.numImei = numImei;
    }

    public String getNumId() {
        return numId;
    }

    public void setNumId(String numId) {
        this.numId = numId;
    }
}
