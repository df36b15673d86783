package br.com.sybefen.bizzapp.pojos;

import java.io.Serializable;

public class CategoryPojo implements Serializable {

    private Integer idCategory;
    private String desCategory;
    private String desImagem;
    /**
     * Drawable id found by the name in desImagem.
     */
    private Integer imagem;

    public Integer getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(Integer idCategory) {
        this.idCategory = idCategory;
    }

    public String getDesCategory() {
        return desCategory;
    }

    public void setDesCategory(String desCategory) {
        this.desCategory = desCategory;
    }

    public String getDesImagem() {
        return desImagem;
    }

    public void setDesImagem(String desImagem) {
        this.desImagem = desImagem;
    }

    public Integer getImagem() {
        return imagem;
    }

    public void setImagem(Integer imagem) {
        this.imagem = imagem;
    }
}
