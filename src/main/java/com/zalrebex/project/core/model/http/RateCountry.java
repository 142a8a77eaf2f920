/*
 * Carries one country row of a call-rates list, which Jackson fills from JSON by setter name while
 * skipping unknown keys.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A country row of the call-rates list (prices per minute). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateCountry {
    private String countryCode;
    private String countryName;
    private String phoneCode;
    /**
     * The landline price is a String while mobile is a Double, so code that compares the two must
     * convert this one first.
     */
    private String landline;
    /**
     * Boxed so that a missing mobile price stays null rather than 0.0; unboxing it without a check
     * throws NullPointerException.
     */
    private Double mobile;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getLandline() {
        return landline;
    }

    public void setLandline(String landline) {
        this.landline = landline;
    }

    public Double getMobile() {
        return mobile;
    }

    public void setMobile(Double mobile) {
        this.mobile = mobile;
    }
}
