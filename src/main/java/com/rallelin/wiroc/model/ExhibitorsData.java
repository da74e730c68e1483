/*
 * Carries one exhibitor product's id, name, description, image string, product id and link between
 * the database layer and the screens. The no-argument constructor leaves every field null, to be
 * filled through the setters. The full constructor takes the values in field order. id has no
 * setter, so only the full constructor can give it a value.
 */
package com.rallelin.wiroc.model;

/**
 * One exhibitor product. The product id is stored in the exhibitors table's contact column.
 */
public class ExhibitorsData {

    private String id;
    private String name;
    private String description;
    private String images;
    private String productId;
    private String url;

    public ExhibitorsData() {
    }

    public ExhibitorsData(String id, String name, String description, String images, String productId,
                          String url) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.images = images;
        this.productId = productId;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
