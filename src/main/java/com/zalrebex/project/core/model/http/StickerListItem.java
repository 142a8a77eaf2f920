/*
 * StickerListItem describes one sticker package entry: its name, author, description, category,
 * country, price, product id and url, plus a count, a list position, a package id and three flags.
 * It has only plain getters and setters and implements Serializable, so it can be passed as a
 * whole object.
 */
package com.zalrebex.project.core.model.http;

import java.io.Serializable;

public class StickerListItem implements Serializable {
    private String author;
    private int count;
    private String country;
    private String desc;
    /**
     * featured, free and purchased are Boolean objects and stay null until set. Unboxing one of
     * their getter results straight into a boolean throws NullPointerException, so check for null
     * first.
     */
    private Boolean featured;
    private Boolean free;
    private String name;
    /**
     * The int fields count, position and stickerPackageId default to 0, so an unset value cannot
     * be told apart from a real 0.
     */
    private int position;
    /**
     * price is kept as text exactly as given, with no parsing, currency handling or arithmetic in
     * this class.
     */
    private String price;
    private String prodId;
    private Boolean purchased;
    private String stickerCategory;
    private int stickerPackageId;
    private String url;

    public String getAuthor() {
        return this.author;
    }

    public int getCount() {
        return this.count;
    }

    public String getCountry() {
        return this.country;
    }

    public String getDesc() {
        return this.desc;
    }

    public Boolean getFeatured() {
        return this.featured;
    }

    public Boolean getFree() {
        return this.free;
    }

    public String getName() {
        return this.name;
    }

    public int getPosition() {
        return this.position;
    }

    public String getPrice() {
        return this.price;
    }

    public String getProdId() {
        return this.prodId;
    }

    public Boolean getPurchased() {
        return this.purchased;
    }

    public String getStickerCategory() {
        return this.stickerCategory;
    }

    public int getStickerPackageId() {
        return this.stickerPackageId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public void setFree(Boolean free) {
        this.free = free;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
