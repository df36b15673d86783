/*
 * Serializable record for one request. It links a user code, a professional code and a service
 * sequence number, and also holds request and scheduling dates, notes, an integer status, a price,
 * address and reference text, and coordinates. The accessors store and return values as given,
 * without checks or copies.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class SolicitationPojo implements Serializable {

    private Integer seqSolicitacao;
    private Integer codUsuario;
    private Integer codProfissional;
    /**
     * Has the same name and type as the identifier in ServicePojo, so the two can be matched
     * directly without conversion.
     */
    private Integer seqServico;
    /**
     * Both dates are mutable Date objects shared by reference with whoever sets or reads them.
     */
    private Date dtaSolicitacao;
    private Date dtaAgendamento;
    private String txtObs;
    /**
     * Boxed Integer, so an unset status reads as null rather than 0; callers comparing it must
     * handle null before unboxing.
     */
    private Integer indStatus;
    private BigDecimal vlrPreco;
    private String desStringEndereco;
    private String desStringReferencia;
    /**
     * The coordinates are BigDecimal here, while UserPojo uses Double for fields of the same
     * names. Copying between the two needs an explicit conversion such as BigDecimal.valueOf or
     * doubleValue.
     */
    private BigDecimal numLatitude;
    private BigDecimal numLongitude;

    public Integer getSeqSolicitacao() {
        return seqSolicitacao;
    }

    public void setSeqSolicitacao(Integer seqSolicitacao) {
        this.seqSolicitacao = seqSolicitacao;
    }

    public Integer getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(Integer codUsuario) {
        this.codUsuario = codUsuario;
    }

    public Integer getCodProfissional() {
        return codProfissional;
    }

    public void setCodProfissional(Integer codProfissional) {
        this.codProfissional = codProfissional;
    }

    public Integer getSeqServico() {
        return seqServico;
    }

    public void setSeqServico(Integer seqServico) {
        this.seqServico = seqServico;
    }

    public Date getDtaSolicitacao() {
        return dtaSolicitacao;
    }

    public void setDtaSolicitacao(Date dtaSolicitacao) {
        this.dtaSolicitacao = dtaSolicitacao;
    }

    public Date getDtaAgendamento() {
        return dtaAgendamento;
    }

    public void setDtaAgendamento(Date dtaAgendamento) {
        this.dtaAgendamento = dtaAgendamento;
    }

    public String getTxtObs() {
        return txtObs;
    }

    public void setTxtObs(String txtObs) {
        this.txtObs = txtObs;
    }

    public Integer getIndStatus() {
        return indStatus;
    }

    public void setIndStatus(Integer indStatus) {
        this.indStatus = indStatus;
    }

    public BigDecimal getVlrPreco() {
        return vlrPreco;
    }

    public void setVlrPreco(BigDecimal vlrPreco) {
        this.vlrPreco = vlrPreco;
    }

    public String getDesStringEndereco() {
        return desStringEndereco;
    }

    public void setDesStringEndereco(String desStringEndereco) {
        this.desStringEndereco = desStringEndereco;
    }

    public BigDecimal getNumLatitude() {
        return numLatitude;
    }

    public void setNumLatitude(BigDecimal numLatitude) {
        this.numLatitude = numLatitude;
    }

    public BigDecimal getNumLongitude() {
        return numLongitude;
    }

    public void setNumLongitude(BigDecimal numLongitude) {
        this.numLongitude = numLongitude;
    }

    public String getDesStringReferencia() {
        return desStringReferencia;
    }

    public void setDesStringReferencia(String desStringReferencia) {
        this.desStringReferencia = desStringReferencia;
    }
}
