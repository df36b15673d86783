/*
 * Serializable holder for one message record: a sequence number, a timestamp, the text and an
 * integer indicator, each exposed through a plain getter and setter with no checks.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;
import java.util.Date;

public class ScheduleMessagePojo implements Serializable {

    private Integer seqMensagem;
    /**
     * Date is mutable, and the accessors pass the same instance in and out, so a caller that
     * changes it also changes this record.
     */
    private Date dtaMensagem;
    private String txtMensagem;
    private Integer indLeitura;

    public Integer getSeqMensagem() {
        return seqMensagem;
    }

    public void setSeqMensagem(Integer seqMensagem) {
        this.seqMensagem = seqMensagem;
    }

    public Date getDtaMensagem() {
        return dtaMensagem;
    }

    public void setDtaMensagem(Date dtaMensagem) {
        this.dtaMensagem = dtaMensagem;
    }

    public String getTxtMensagem() {
        return txtMensagem;
    }

    public void setTxtMensagem(String txtMensagem) {
        this.txtMensagem = txtMensagem;
    }

    public Integer getIndLeitura() {
        return indLeitura;
    }

    public void setIndLeitura(Integer indLeitura) {
        this.indLeitura = indLeitura;
    }

}
