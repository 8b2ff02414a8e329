/*
 * Holds a header's id, name, image and expanded flag, which callers read and change through
 * getters and setExpanded. The category id, description and order have setters only.
 */
package app.models;

/**
 * A section header: a category (CategoryListFragment, ItemAdapter) or a brand heading the cart's
 * article lists (CartFragment, SectionedArticleAdapter), which can be expanded or collapsed.
 */
public class KitchenItem {

    private int id;
    private String name;
    private boolean expanded;
    private String imageUrl;
    private int categoryId;
    private String description;
    private int order;

    public KitchenItem() {
    }

    /**
     * Builds a header ready for display; with this constructor, categoryId and order stay 0 and
     * description stays null.
     */
    public KitchenItem(int id, String name, boolean expanded, String imageUrl) {
        this.id = id;
        this.name = name;
        this.expanded = expanded;
        this.imageUrl = imageUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Only stores the flag; nothing here redraws the list or notifies anyone.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
