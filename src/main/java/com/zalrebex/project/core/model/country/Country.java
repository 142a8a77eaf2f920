/*
 * A plain Serializable value with a setter for each of its four fields.
 */
package com.zalrebex.project.core.model.country;

import java.io.Serializable;

/** A country: ISO code, English name and calling code (row of the common table "countries"). */
public class Country implements Serializable {
    /**
     * Stays 0 until setId, since the three-argument constructor does not take it.
     */
    private int id;
    private String iso;
    private String title;
    /**
     * An int, so a calling code is kept as a number such as 44, without a plus sign.
     */
    private int code;

    public Country() {
    }

    public Country(String iso, String title, int code) {
        this.iso = iso;
        this.title = title;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
