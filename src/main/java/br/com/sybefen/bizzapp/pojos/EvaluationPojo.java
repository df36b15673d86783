/*
 * Mutable Serializable carrier of a name, a boxed integer grade, a text and a photo URL;
 * ProfessionalPojo keeps a list of these in lsEvaluations, and every field is set and read
 * directly with no checks.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class EvaluationPojo implements Serializable{

    private String desNome;
    /**
     * Boxed Integer, so null means unset; no range is enforced here.
     */
    private Integer numNota;
    private String txtObs;
    private String urlFotoUsuario;

    public String getDesNome() {
        return desNome;
    }

    public void setDesNome(String desNome) {
        this.desNome = desNome;
    }

    public Integer getNumNota() {
        return numNota;
    }

    public void setNumNota(Integer numNota) {
        this.numNota = numNota;
    }

    public String getTxtObs() {
        return txtObs;
    }

    public void setTxtObs(String txtObs) {
        this.txtObs = txtObs;
    }

    public String getUrlFotoUsuario() {
        return urlFotoUsuario;
    }

    public void setUrlFotoUsuario(String urlFotoUsuario) {
        this.urlFotoUsuario = urlFotoUsuario;
    }
}
