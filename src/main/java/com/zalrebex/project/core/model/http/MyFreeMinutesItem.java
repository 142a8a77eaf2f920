/*
 * Jackson binds country and count, ignoring other keys.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Free minutes the user has for one country. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFreeMinutesItem {
    private String country;
    /**
     * A Double, so fractional minutes such as 2.5 are kept, and it is null when the answer omits
     * it.
     */
    private Double count;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getCount() {
        return count;
    }

    public void setCount(Double count) {
        this.count = count;
    }
}
