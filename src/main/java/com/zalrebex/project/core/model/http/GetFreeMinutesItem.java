/*
 * GetFreeMinutesItem holds a count, a country and an id as strings, and orders items by country
 * name ignoring case.
 */
package com.zalrebex.project.core.model.http;

public class GetFreeMinutesItem implements Comparable<GetFreeMinutesItem> {
    private String count;
    private String country;
    private String id;

    public String getCount() {
        return this.count;
    }

    public String getCountry() {
        return this.country;
    }

    public String getId() {
        return this.id;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int compareTo(GetFreeMinutesItem another) {
        return getCountry().compareToIgnoreCase(another.getCountry());
    }
}
