/*
 * Serializable user profile record. It holds coordinates, a numeric code and a string key, contact
 * and display fields, integer flags, language and country strings, a token, a BigDecimal rating
 * and a nested DevicePojo. Every accessor is a plain pass-through with no validation. Serializing
 * an instance with a non-null device requires DevicePojo to be Serializable, otherwise
 * NotSerializableException is thrown.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;
import java.math.BigDecimal;

public class UserPojo implements Serializable {

    /**
     * Stored as Double, unlike the BigDecimal coordinates in SolicitationPojo, so values moved
     * between the two classes must be converted and may pick up binary rounding.
     */
    private Double numLatitude;
    private Double numLongitude;
    /**
     * Same name and type as codUsuario in SolicitationPojo, so a request can be matched to its
     * user by direct comparison.
     */
    private Integer codUsuario;
    private String chvUsuario;
    private String desEmail;
    private String desNome;
    private String desTelefonePrin;
    private String desReferencia;
    private String desBi;
    private String desStringEndereco;
    private String desUrlImagem;
    /**
     * Both indicators are boxed Integer, so null (unset) stays distinct from 0; unboxing an unset
     * value throws NullPointerException.
     */
    private Integer indAceite;
    private Integer indInativo;
    /**
     * Language and country are kept as two separate strings, so anything building a locale from
     * them has to combine them itself and handle either being null.
     */
    private String dsLanguage;
    private String dsCountry;
    private String dsToken;
    /**
     * Rating is BigDecimal, so fractional scores keep their exact decimal digits.
     */
    private BigDecimal rating;
    /**
     * The device is held by reference, so changes made to the DevicePojo after setDevice are seen
     * through getDevice.
     */
    private DevicePojo device;

    public Integer getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(Integer codUsuario) {
        this.codUsuario = codUsuario;
    }

    public String getChvUsuario() {
        return chvUsuario;
    }

    public void setChvUsuario(String chvUsuario) {
        this.chvUsuario = chvUsuario;
    }

    public String getDesEmail() {
        return desEmail;
    }

    public void setDesEmail(String desEmail) {
        this.desEmail = desEmail;
    }

    public String getDesNome() {
        return desNome;
    }

    public void setDesNome(String desNome) {
        this.desNome = desNome;
    }

    public String getDesReferencia() {
        return desReferencia;
    }

    public void setDesReferencia(String desReferencia) {
        this.desReferencia = desReferencia;
    }

    public String getDesBi() {
        return desBi;
    }

    public void setDesBi(String desBi) {
        this.desBi = desBi;
    }

    public String getDesStringEndereco() {
        return desStringEndereco;
    }

    public void setDesStringEndereco(String desStringEndereco) {
        this.desStringEndereco = desStringEndereco;
    }

    public String getDesTelefonePrin() {
        return desTelefonePrin;
    }

    public void setDesTelefonePrin(String desTelefonePrin) {
        this.desTelefonePrin = desTelefonePrin;
    }

    public Double getNumLatitude() {
        return numLatitude;
    }

    public void setNumLatitude(Double numLatitude) {
        this.numLatitude = numLatitude;
    }

    public Double getNumLongitude() {
        return numLongitude;
    }

    public void setNumLongitude(Double numLongitude) {
        this.numLongitude = numLongitude;
    }

    public Integer getIndAceite() {
        return indAceite;
    }

    public void setIndAceite(Integer indAceite) {
        this.indAceite = indAceite;
    }

    public Integer getIndInativo() {
        return indInativo;
    }

    public void setIndInativo(Integer indInativo) {
        this.indInativo = indInativo;
    }

    public String getDsLanguage() {
        return dsLanguage;
    }

    public void setDsLanguage(String dsLanguage) {
        this.dsLanguage = dsLanguage;
    }

    public String getDsCountry() {
        return dsCountry;
    }

    public void setDsCountry(String dsCountry) {
        this.dsCountry = dsCountry;
    }

    public String getDsToken() {
        return dsToken;
    }

    public void setDsToken(String dsToken) {
        this.dsToken = dsToken;
    }

    public BigDecimal getRating() {
        return rating;
    }

    public void setRating(BigDecimal rating) {
        this.rating = rating;
    }

    public DevicePojo getDevice() {
        return device;
    }

    public void setDevice(DevicePojo device) {
        this.device = device;
    }

    public String getDesUrlImagem() {
        return desUrlImagem;
    }

    public void setDesUrlImagem(String desUrlImagem) {
        this.desUrlImagem = desUrlImagem;
    }
}
