package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class SubcategoryPojo implements Serializable {

    private Integer idSubcategory;
    private String desSubcategory;

    public Integer getIdSubcategory() {
        return idSubcategory;
    }

    public void setIdSubcategory(Integer idSubcategory) {
        this.idSubcategory = idSubcategory;
    }

    public String getDesSubcategory() {
        return desSubcategory;
    }

    public void setDesSubcategory(String desSubcategory) {
        this.desSubcategory = desSubcategory;
    }
}
