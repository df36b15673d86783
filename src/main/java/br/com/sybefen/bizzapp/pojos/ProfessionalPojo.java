/*
 * Serializable model of one professional that gathers codes, text, links, location, indicator
 * flags and nested lists of evaluations, services, photos and professions. Equality and hashing
 * use name alone, while the natural order sorts by profession description and then by distance,
 * with nulls last. It also holds an Android TextView marked transient. Getters return the stored
 * objects and lists themselves, so changes made through them alter this instance.
 */
package br.com.sybefen.bizzapp.pojos;

import android.support.annotation.NonNull;
import android.widget.TextView;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it; passing anything but a
 * ProfessionalPojo throws ClassCastException.
 */
public class ProfessionalPojo implements Serializable, Comparable {

    private Integer codProfissional;
    private Integer codUserProfissional;
    private String name;
    /**
     * Its getDesProfession() value is the primary key in compareTo, so profession and its
     * description must be non-null on every instance that gets sorted.
     */
    private ProfessionPojo profession;
    private BigDecimal rating;
    private String commentary;
    private CategoryPojo category;
    private String headerRatingList;
    private Integer codUsuario;
    private Integer servicesDone;
    private String desTelefoneAlt;
    private String txtDescricao;
    private String desLinkTwit;
    private String desLinkInst;
    private String desLinkFace;
    private String desLinkGoog;
    private String desLinkPortifolio;
    /**
     * Boxed Integer indicators, null until set; this class does not map their values.
     */
    private Integer indAtendeDom;
    private Integer indAtendeEstab;
    private Integer indInativo;
    /**
     * Boxed coordinates, kept exactly as given with no range check.
     */
    private Double numLatitude;
    private Double numLongitude;
    private List<EvaluationPojo> lsEvaluations;
    private List<ServicePojo> lsServices;
    private List<String> lsFotosProfissional;
    private List<ProfessionPojo> lsProfessions;
    private String desEndereco;
    private String desReferencia;
    /**
     * Date is mutable and is stored and returned by reference.
     */
    private Date dtaAgendamento;
    private Integer indDisponibilityNow;

    /**
     * Secondary sort key in compareTo, ascending; a null distance sorts after any non-null one.
     */
    private BigDecimal distance;
    private Integer seqSolicitacao;

    private String urlPhoto;
    /**
     * A deserialized copy has no view, so the caller must attach one again through setTextView
     * before using it.
     */
    private transient TextView textView;
    /**
     * Boxed Boolean, null until set.
     */
    private Boolean ratedByClient;

    /**
     * Leaves every field null, the lists included.
     */
    public ProfessionalPojo() {
    }

    /**
     * Sets only the view and the rated flag; name must still be set before equals or hashCode is
     * called.
     */
    public ProfessionalPojo(TextView textView, Boolean ratedByClient) {
        this.textView = textView;
        this.ratedByClient = ratedByClient;
    }

    public Integer getSeqSolicitacao() {
        return this.seqSolicitacao;
    }

    public void setSeqSolicitacao(Integer seqSolicitacao) {
        this.seqSolicitacao = seqSolicitacao;
    }

    public Integer getCodUserProfissional() {
        return this.codUserProfissional;
    }

    public void setCodUserProfissional(Integer codUserProfissional) {
        this.codUserProfissional = codUserProfissional;
    }

    public Integer getCodProfissional() {
        return this.codProfissional;
    }

    public void setCodProfissional(Integer codProfissional) {
        this.codProfissional = codProfissional;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProfessionPojo getProfession() {
        return this.profession;
    }

    public void setProfession(ProfessionPojo profession) {
        this.profession = profession;
    }

    public BigDecimal getRating() {
        return this.rating;
    }

    public void setRating(BigDecimal rating) {
        this.rating = rating;
    }

    public String getCommentary() {
        return this.commentary;
    }

    public void setCommentary(String commentary) {
        this.commentary = commentary;
    }

    public CategoryPojo getCategory() {
        return this.category;
    }

    public void setCategory(CategoryPojo category) {
        this.category = category;
    }

    public String getHeaderRatingList() {
        return this.headerRatingList;
    }

    public void setHeaderRatingList(String headerRatingList) {
        this.headerRatingList = headerRatingList;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it in a condition then throws
     * NullPointerException.
     */
    public Boolean isRatedByClient() {
        return this.ratedByClient;
    }

    public void setRatedByClient(Boolean ratedByClient) {
        this.ratedByClient = ratedByClient;
    }

    public BigDecimal getDistance() {
        return distance;
    }

    public void setDistance(BigDecimal distance) {
        this.distance = distance;
    }

    /**
     * Reads the same field as isRatedByClient, so both accessors always return the same result.
     */
    public Boolean getRatedByClient() {
        return ratedByClient;
    }

    public Integer getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(Integer codUsuario) {
        this.codUsuario = codUsuario;
    }

    public Integer getServicesDone() {
        return servicesDone;
    }

    public void setServicesDone(Integer servicesDone) {
        this.servicesDone = servicesDone;
    }

    public String getDesTelefoneAlt() {
        return desTelefoneAlt;
    }

    public void setDesTelefoneAlt(String desTelefoneAlt) {
        this.desTelefoneAlt = desTelefoneAlt;
    }

    public String getTxtDescricao() {
        return txtDescricao;
    }

    public void setTxtDescricao(String txtDescricao) {
        this.txtDescricao = txtDescricao;
    }

    public String getDesLinkTwit() {
        return desLinkTwit;
    }

    public void setDesLinkTwit(String desLinkTwit) {
        this.desLinkTwit = desLinkTwit;
    }

    public String getDesLinkInst() {
        return desLinkInst;
    }

    public void setDesLinkInst(String desLinkInst) {
        this.desLinkInst = desLinkInst;
    }

    public String getDesLinkFace() {
        return desLinkFace;
    }

    public void setDesLinkFace(String desLinkFace) {
        this.desLinkFace = desLinkFace;
    }

    public String getDesLinkGoog() {
        return desLinkGoog;
    }

    public void setDesLinkGoog(String desLinkGoog) {
        this.desLinkGoog = desLinkGoog;
    }

    public String getDesLinkPortifolio() {
        return desLinkPortifolio;
    }

    public void setDesLinkPortifolio(String desLinkPortifolio) {
        this.desLinkPortifolio = desLinkPortifolio;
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

    public Integer getIndInativo() {
        return indInativo;
    }

    public void setIndInativo(Integer indInativo) {
        this.indInativo = indInativo;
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

    public List<EvaluationPojo> getLsEvaluations() {
        return lsEvaluations;
    }

    public void setLsEvaluations(List<EvaluationPojo> lsEvaluations) {
        this.lsEvaluations = lsEvaluations;
    }

    public List<ServicePojo> getLsServices() {
        return lsServices;
    }

    public void setLsServices(List<ServicePojo> lsServices) {
        this.lsServices = lsServices;
    }

    /**
     * Creates and stores an empty ArrayList on first access when the field is null, so callers
     * always get a non-null list they can add to; a list passed to the setter comes back as that
     * same object.
     */
    public List<String> getLsFotosProfissional() {
        if (this.lsFotosProfissional == null) {
            this.lsFotosProfissional = new ArrayList<>();
        }
        return lsFotosProfissional;
    }

    /**
     * Accepts null; the next getLsFotosProfissional call then replaces it with a new empty list.
     */
    public void setLsFotosProfissional(List<String> lsFotosProfissional) {
        this.lsFotosProfissional = lsFotosProfissional;
    }

    public List<ProfessionPojo> getLsProfessions() {
        return lsProfessions;
    }

    public void setLsProfessions(List<ProfessionPojo> lsProfessions) {
        this.lsProfessions = lsProfessions;
    }

    public Integer getIndDisponibilityNow() {
        return indDisponibilityNow;
    }

    public void setIndDisponibilityNow(Integer indDisponibilityNow) {
        this.indDisponibilityNow = indDisponibilityNow;
    }

    public Date getDtaAgendamento() {
        return dtaAgendamento;
    }

    public void setDtaAgendamento(Date dtaAgendamento) {
        this.dtaAgendamento = dtaAgendamento;
    }

    public String getDesEndereco() {
        return desEndereco;
    }

    public void setDesEndereco(String desEndereco) {
        this.desEndereco = desEndereco;
    }

    public String getDesReferencia() {
        return desReferencia;
    }

    public void setDesReferencia(String desReferencia) {
        this.desReferencia = desReferencia;
    }

    /**
     * Two instances are equal when their names are equal, whatever their codes, profession or
     * distance; this.name must be non-null or the call throws NullPointerException, while a null
     * name on the other side gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProfessionalPojo)) return false;

        ProfessionalPojo that = (ProfessionalPojo) o;

        return this.name.equals(that.name);

    }

    /**
     * Hashes name only, matching equals. Because compareTo uses other fields, two equal objects
     * can compare nonzero and two unequal ones can compare 0, so a TreeSet and a HashSet filled
     * with the same items can end up with different sizes.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    /**
     * Example: both professions have the description "Chef", with distances 2.5 and null; the
     * descriptions tie at 0, d2 is null, so this returns -1 and the 2.5 one sorts first. With 2.5
     * against 1.0 it returns 1. Differing descriptions such as "Baker" and "Chef" decide alone and
     * give a negative value.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        ProfessionalPojo anotherPojo = (ProfessionalPojo) another;
        // String natural order is case-sensitive, so uppercase letters sort before lowercase ones.
        int compareProfessionName = this.getProfession().getDesProfession().compareTo(anotherPojo.getProfession().getDesProfession());
        if (compareProfessionName == 0) {
            BigDecimal d1 = this.getDistance();
            BigDecimal d2 = anotherPojo.getDistance();
            if (d1 == null && d2 == null) {
                return 0;
            }
            else if (d1 == null) {
                return 1;
            }
            else if (d2 == null) {
                return -1;
            }
            // BigDecimal.compareTo ignores scale, so 2.5 and 2.50 tie and return 0.
            return d1.compareTo(d2);
        }
        return compareProfessionName;
    }

    public String getUrlPhoto() {
        return this.urlPhoto;
    }

    public void setUrlPhoto(String urlPhoto) {
        this.urlPhoto = urlPhoto;
    }

    public TextView getTextView() {
        return this.textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
