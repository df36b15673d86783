/*
 * Serializable link between professional and user codes, a request sequence number, a
 * ProfessionalPojo and a list of services. Identity for equals and hashCode rests on
 * codProfissional alone, so a hash set keeps one entry per professional code.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;
import java.util.List;

public class ProfessionalSchedulePojo implements Serializable{

    private Integer codProfissional;
    private Integer codUsuario;

    private Integer serialSeqSolicitaiton;

    /**
     * Held apart from codProfissional; nothing here keeps the two in step, and equals reads only
     * codProfissional.
     */
    private ProfessionalPojo professional;
    private List<ServicePojo> lsServices;

    public Integer getCodProfissional() {
        return codProfissional;
    }

    public void setCodProfissional(Integer codProfissional) {
        this.codProfissional = codProfissional;
    }

    public Integer getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(Integer codUsuario) {
        this.codUsuario = codUsuario;
    }

    public List<ServicePojo> getLsServices() {
        return lsServices;
    }

    public void setLsServices(List<ServicePojo> lsServices) {
        this.lsServices = lsServices;
    }

    public ProfessionalPojo getProfessional() {
        return professional;
    }

    public void setProfessional(ProfessionalPojo professional) {
        this.professional = professional;
    }

    public Integer getSerialSeqSolicitaiton() {
        return serialSeqSolicitaiton;
    }

    public void setSerialSeqSolicitaiton(Integer serialSeqSolicitaiton) {
        this.serialSeqSolicitaiton = serialSeqSolicitaiton;
    }

    /**
     * Compares only codProfissional, ignoring the services and the nested professional;
     * this.codProfissional must be non-null or the call throws NullPointerException, while a null
     * on the other object gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProfessionalSchedulePojo)) return false;

        ProfessionalSchedulePojo that = (ProfessionalSchedulePojo) o;

        return codProfissional.equals(that.codProfissional);

    }

    /**
     * Integer.hashCode is the value itself, so codProfissional 42 hashes to 42, which agrees with
     * equals.
     */
    @Override
    public int hashCode() {
        return codProfissional.hashCode();
    }
}
