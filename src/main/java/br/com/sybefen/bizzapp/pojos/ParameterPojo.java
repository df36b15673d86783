/*
 * Serializable holder for one parameter entry whose identity for equals and hashCode is the pair
 * dsKey and nuParameter; the description and the value fields take no part, so entries that differ
 * only in value are equal and collide in hash-based collections.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class ParameterPojo implements Serializable{

    private String dsParameter;
    private String dsKey;
    private String dsValue;
    private Integer nuParameter;
    private String teValue;
    private Integer tpValue;

    public String getDsKey() {
        return dsKey;
    }

    public void setDsKey(String dsKey) {
        this.dsKey = dsKey;
    }

    public String getDsValue() {
        return dsValue;
    }

    public void setDsValue(String dsValue) {
        this.dsValue = dsValue;
    }

    public String getDsParameter() {
        return dsParameter;
    }

    public void setDsParameter(String dsParameter) {
        this.dsParameter = dsParameter;
    }

    public Integer getNuParameter() {
        return nuParameter;
    }

    public void setNuParameter(Integer nuParameter) {
        this.nuParameter = nuParameter;
    }

    public Integer getTpValue() {
        return tpValue;
    }

    public void setTpValue(Integer tpValue) {
        this.tpValue = tpValue;
    }

    public String getTeValue() {
        return teValue;
    }

    public void setTeValue(String teValue) {
        this.teValue = teValue;
    }

    /**
     * Needs dsKey and nuParameter set on this object, because a null in either throws
     * NullPointerException; a null in the other object's fields only yields false.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof ParameterPojo)) {
            return false;
        }
        ParameterPojo that = (ParameterPojo) o;
        if( !dsKey.equals(that.dsKey) ) {
            return false;
        }
        return nuParameter.equals(that.nuParameter);
    }

    /**
     * Combines the two identity fields as dsKey.hashCode()*31 + nuParameter.hashCode(), wrapping
     * on int overflow; for key "a" (hash 97) and nuParameter 5 this gives 97*31+5 = 3012.
     */
    @Override
    public int hashCode() {
        return dsKey.hashCode() * 31 + nuParameter.hashCode();
    }
}
