/*
 * Serializable pair of a field name string and a detail text, each with a plain getter and setter
 * and no logic.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class RestField implements Serializable{

    private String naField;
    private String dsDetail;

    public String getNaField() {
        return naField;
    }

    public void setNaField(String naField) {
        this.naField = naField;
    }

    public String getDsDetail() {
        return dsDetail;
    }

    public void setDsDetail(String dsDetail) {
        this.dsDetail = dsDetail;
    }
}
