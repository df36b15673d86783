/*
 * Mutable Serializable record of one media item that RequestPojo keeps in a list, holding its
 * sequence number, description, flags and parent link, all set and read directly with no
 * validation.
 */
package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class ImagesVideoSolicitationPojo implements Serializable{

    private Integer seqImagem;
    private String desImagem;
    /**
     * Boxed Integer flag, null until set; this class gives no meaning to its values.
     */
    private Integer indInativo;
    /**
     * Same name and type as RequestPojo.seqSolicitacao, the number the parent request carries.
     */
    private Integer seqSolicitacao;
    /**
     * Boxed Integer, null when never set; nothing here restricts or interprets its codes.
     */
    private Integer tipo;

    public Integer getSeqImagem() {
        return seqImagem;
    }

    public void setSeqImagem(Integer seqImagem) {
        this.seqImagem = seqImagem;
    }

    public String getDesImagem() {
        return desImagem;
    }

    public void setDesImagem(String desImagem) {
        this.desImagem = desImagem;
    }

    public Integer getIndInativo() {
        return indInativo;
    }

    public void setIndInativo(Integer indInativo) {
        this.indInativo = indInativo;
    }

    public Integer getSeqSolicitacao() {
        return seqSolicitacao;
    }

    public void setSeqSolicitacao(Integer seqSolicitacao) {
        this.seqSolicitacao = seqSolicitacao;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }
}
