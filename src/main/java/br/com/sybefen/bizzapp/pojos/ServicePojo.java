/*
 * Serializable holder for one service entry: an identifier, a description, a BigDecimal price, a
 * unit code and category and subcategory codes, with plain accessors. toString returns only the
 * description.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;
import java.math.BigDecimal;

public class ServicePojo implements Serializable {

    private Integer seqServico;
    private String desServico;
    /**
     * Keeps the price as BigDecimal, so decimal amounts are stored exactly rather than as binary
     * floating point.
     */
    private BigDecimal vlrPreco;
    private String codUm;
    private Integer codCategoria;
    private Integer codSubCategoria;

    public Integer getSeqServico() {
        return seqServico;
    }

    public void setSeqServico(Integer seqServico) {
        this.seqServico = seqServico;
    }

    public String getDesServico() {
        return desServico;
    }

    public void setDesServico(String desServico) {
        this.desServico = desServico;
    }

    public BigDecimal getVlrPreco() {
        return vlrPreco;
    }

    public void setVlrPreco(BigDecimal vlrPreco) {
        this.vlrPreco = vlrPreco;
    }

    public String getCodUm() {
        return codUm;
    }

    public void setCodUm(String codUm) {
        this.codUm = codUm;
    }

    public Integer getCodCategoria() {
        return codCategoria;
    }

    public void setCodCategoria(Integer codCategoria) {
        this.codCategoria = codCategoria;
    }

    public Integer getCodSubCategoria() {
        return codSubCategoria;
    }

    public void setCodSubCategoria(Integer codSubCategoria) {
        this.codSubCategoria = codSubCategoria;
    }

    /**
     * Returns desServico alone, so anything that displays this object through toString shows just
     * the description; it returns null while the description is unset.
     */
    @Override
    public String toString() {
        return this.desServico;
    }
}
