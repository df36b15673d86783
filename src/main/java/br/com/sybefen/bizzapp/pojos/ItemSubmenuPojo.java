package br.com.sybefen.bizzapp.pojos;

/**
 * A row of the subcategory menu.
 */
public class ItemSubmenuPojo {

    private Integer id;
    private String title;

    public ItemSubmenuPojo(Integer id, String title) {
        this.id = id;
        this.title = title;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
