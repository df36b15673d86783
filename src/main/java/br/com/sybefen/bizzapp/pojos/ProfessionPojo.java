package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

/**
 * A professional's profession: the subcategory, with the category it belongs to.
 */
public class ProfessionPojo implements Serializable {

    private Integer idProfession;
    private String desProfession;
    private Integer codCategoria;

    public Integer getIdProfession() {
        return idProfession;
    }

    public void setIdProfession(Integer idProfession) {
        this.idProfession = idProfession;
    }

    public String getDesProfession() {
        return desProfession;
    }

    public void setDesProfession(String desProfession) {
        this.desProfession = desProfession;
    }

    public Integer getCodCategoria() {
        return codCategoria;
    }

    public void setCodCategoria(Integer codCategoria) {
        this.codCategoria = codCategoria;
    }
}
