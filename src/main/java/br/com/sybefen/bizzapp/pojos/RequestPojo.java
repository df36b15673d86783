/*
 * Serializable model of one request shown in a list, carrying its description, status, dates,
 * professional, location, notification count, attached media and exchanged messages. Equality and
 * hashing use professionalName alone, and the natural order puts unfinished requests before
 * finished ones and then sorts by scheduled date. It also keeps a transient TextView, and its
 * accessors store and return objects by reference.
 */
package br.com.sybefen.bizzapp.pojos;

import android.support.annotation.NonNull;
import android.widget.TextView;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Typed Comparable, so Collections.sort on a List<RequestPojo> uses compareTo below with no cast.
 */
public class RequestPojo implements Serializable,Comparable<RequestPojo> {

    private String headerItemList;
    private String descServicoSolicitado;
    private Integer status;
    private BigDecimal rating;
    private String profession;
    private String professionalName;
    private Date dateSolicitation;
    private Date dateSchedule;
    /**
     * Boxed Boolean read by compareTo; it must be non-null on every request that gets sorted.
     */
    private Boolean finished;
    private Integer seqSolicitacao;
    private Integer codUsuario;

    private String chvUsuario;
    private Integer codProfissional;

    private List<ScheduleMessagePojo> mensagensLista; //Lista de mensagens trocadas através do Agendamento(solicitação)

    private String txtObs;
    private String desStringEndereco;
    private String desStringReferencia;
    /**
     * Boxed coordinates, stored as given with no range check.
     */
    private Double numLatitude;
    private Double numLongitude;
    private Integer indAtendeDom;
    private Integer indAtendeEstab;

    /**
     * Starts at 0 from the no-argument constructor but stays null from the TextView constructor.
     */
    private Integer qtdNotify;

    private String urlPhoto;
    /**
     * transient, so Java serialization skips it and a deserialized copy has a null view until
     * setTextView is called.
     */
    private transient TextView textView;

    private List<ImagesVideoSolicitationPojo> imagesVideoSolicitationPojoList;

    /**
     * Initialises only the notify count; every other field starts null.
     */
    public RequestPojo(){
        this.qtdNotify = 0;
    }

    /**
     * Sets the view and the finished flag; qtdNotify is not initialised here and stays null, so
     * unboxing it would throw NullPointerException.
     */
    public RequestPojo(TextView textView, Boolean finished) {
        this.textView = textView;
        this.finished = finished;
    }

    public String getProfessionalName() {
        return professionalName;
    }

    public void setProfessionalName(String professionalName) {
        this.professionalName = professionalName;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public BigDecimal getRating() {
        return rating;
    }

    public void setRating(BigDecimal rating) {
        this.rating = rating;
    }

    public Date getDateSchedule() {
        return dateSchedule;
    }

    public void setDateSchedule(Date dateSchedule) {
        this.dateSchedule = dateSchedule;
    }

    public Date getDateSolicitation() {
        return dateSolicitation;
    }

    public void setDateSolicitation(Date dateSolicitation) {
        this.dateSolicitation = dateSolicitation;
    }

    /**
     * Returns the boxed flag, which may be null.
     */
    public Boolean isFinished() {
        return this.finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getHeaderItemList() {
        return headerItemList;
    }

    public void setHeaderItemList(String headerItemList) {
        this.headerItemList = headerItemList;
    }

    public List<ScheduleMessagePojo> getMensagensLista() {
        return mensagensLista;
    }

    public void setMensagensLista(List<ScheduleMessagePojo> mensagensLista) {
        this.mensagensLista = mensagensLista;
    }

    public Integer getSeqSolicitacao() {
        return seqSolicitacao;
    }

    public void setSeqSolicitacao(Integer seqSolicitacao) {
        this.seqSolicitacao = seqSolicitacao;
    }

    public Integer getCodProfissional() {
        return codProfissional;
    }

    public void setCodProfissional(Integer codProfissional) {
        this.codProfissional = codProfissional;
    }

    public String getDescServicoSolicitado() {
        return descServicoSolicitado;
    }

    public void setDescServicoSolicitado(String descServicoSolicitado) {
        this.descServicoSolicitado = descServicoSolicitado;
    }

    public String getTxtObs() {
        return txtObs;
    }

    public void setTxtObs(String txtObs) {
        this.txtObs = txtObs;
    }

    public String getDesStringEndereco() {
        return desStringEndereco;
    }

    public void setDesStringEndereco(String desStringEndereco) {
        this.desStringEndereco = desStringEndereco;
    }

    /**
     * Equal when professionalName matches, so two different requests to the same professional name
     * are equal whatever their seqSolicitacao or dates; this.professionalName must be non-null,
     * while a null on the other side yields false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestPojo)) return false;

        RequestPojo that = (RequestPojo) o;

        return professionalName.equals(that.professionalName);

    }

    public Integer getIndAtendeDom() {
        return indAtendeDom;
    }

    public void setIndAtendeDom(Integer indAtendeDom) {
        this.indAtendeDom = indAtendeDom;
    }

    public Integer getIndAtendeEstab() {
        return indAtendeEstab;
    }

    public void setIndAtendeEstab(Integer indAtendeEstab) {
        this.indAtendeEstab = indAtendeEstab;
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

    public String getDesStringReferencia() {
        return desStringReferencia;
    }

    public void setDesStringReferencia(String desStringReferencia) {
        this.desStringReferencia = desStringReferencia;
    }

    /**
     * Hashes professionalName, consistent with equals.
     */
    @Override
    public int hashCode() {
        return this.professionalName.hashCode();
    }

    /**
     * Boolean.compareTo orders false before true, so unfinished requests come first, and ties fall
     * back to dateSchedule ascending. Example: A unfinished on a later day and B finished on an
     * earlier day gives -1, so A comes first; two unfinished requests on day 3 and day 5 put day 3
     * first. finished and dateSchedule must be non-null on both sides.
     */
    @Override
    public int compareTo(@NonNull RequestPojo another) {
        int finishedCompare = this.isFinished().compareTo(another.isFinished());
        if (finishedCompare != 0)
            return finishedCompare;
        return this.getDateSchedule().compareTo(another.getDateSchedule());
    }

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

    public Integer getQtdNotify() {
        return qtdNotify;
    }

    public void setQtdNotify(Integer qtdNotify) {
        this.qtdNotify = qtdNotify;
    }

    public String getUrlPhoto() {
        return this.urlPhoto;
    }

    public void setUrlPhoto(String urlPhoto) {
        this.urlPhoto = urlPhoto;
    }

    /**
     * Returns the stored list, or null if it was never set; unlike ProfessionalPojo's photo list,
     * no empty default is created.
     */
    public List<ImagesVideoSolicitationPojo> getImagesVideoSolicitationPojoList() {
        return imagesVideoSolicitationPojoList;
    }

    public void setImagesVideoSolicitationPojoList(List<ImagesVideoSolicitationPojo> imagesVideoSolicitationPojoList) {
        this.imagesVideoSolicitationPojoList = imagesVideoSolicitationPojoList;
    }

    public TextView getTextView() {
        return this.textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }


}
