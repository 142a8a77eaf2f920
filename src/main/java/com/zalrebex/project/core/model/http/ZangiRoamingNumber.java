/*
 * ZangiRoamingNumber holds a roaming number with its country, ids and an active flag. equals and
 * hashCode use only countryId, roamingNumber and zangiId. Two records that differ only in
 * isActive, countryName or id therefore count as equal and collapse into one entry in a HashSet or
 * HashMap.
 */
package com.zalrebex.project.core.model.http;

public class ZangiRoamingNumber {
    private Boolean isActive;
    private int countryId;
    private String countryName;
    private Long id;
    private String roamingNumber;
    private String zangiId;

    /**
     * The two strings are compared null-safely: both null counts as a match, and exactly one null
     * does not.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZangiRoamingNumber)) {
            return false;
        }
        ZangiRoamingNumber that = (ZangiRoamingNumber) o;
        if (this.countryId != that.countryId) {
            return false;
        }
        if (this.roamingNumber != null) {
            if (!this.roamingNumber.equals(that.roamingNumber)) {
                return false;
            }
        } else if (that.roamingNumber != null) {
            return false;
        }
        if (this.zangiId != null) {
            if (!this.zangiId.equals(that.zangiId)) {
                return false;
            }
        } else if (that.zangiId != null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the boxed flag, which is null until setActive is called.
     */
    public Boolean getActive() {
        return this.isActive;
    }

    public int getCountryId() {
        return this.countryId;
    }

    public String getCountryName() {
        return this.countryName;
    }

    public Long getId() {
        return this.id;
    }

    public String getRoamingNumber() {
        return this.roamingNumber;
    }

    public String getZangiId() {
        return this.zangiId;
    }

    /**
     * The hash is ((zangiId hash × 31) + roamingNumber hash) × 31 + countryId, with 0 for a null
     * string. It uses the same three fields as equals, so equal objects always share a hash. For
     * example, both strings null with countryId 5 gives 5.
     */
    public int hashCode() {
        int hashCode = (this.zangiId != null ? this.zangiId.hashCode() : 0) * 31;
        hashCode += (this.roamingNumber != null ? this.roamingNumber.hashCode() : 0);
        return (hashCode * 31) + this.countryId;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRoamingNumber(String roamingNumber) {
        this.roamingNumber = roamingNumber;
    }

    public void setZangiId(String zangiId) {
        this.zangiId = zangiId;
    }
}
