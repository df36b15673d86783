package br.com.sybefen.bizzapp.pojos;

/**
 * A row of the category menu.
 */
public class ItemMenuPojo {

    private Integer id;
    private Integer image;
    private String title;

    public ItemMenuPojo(Integer id, Integer image, String title) {
        this.id = id;
        this.image = image;
        this.title = title;
    }

    public Integer getId() {
        return id;
    }

    public Integer getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
