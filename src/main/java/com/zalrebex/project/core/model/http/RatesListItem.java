/*
 * Holds one country's rates as Jackson reads them: code, phone code, description, a landline price
 * as a string, a mobile price as a Double and a list of Price entries. Jackson builds each element
 * of prices through the nested class's setters and skips unknown keys there too. RateResponse uses
 * this type both for its local rate and for each entry of its top list.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/** The call rates of one country: landline and mobile prices, and its price list. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RatesListItem {
    private String code;
    private String phoneCode;
    private String description;
    /**
     * String here while mobile is a Double, so the two prices need different handling.
     */
    private String landline;
    private Double mobile;
    /**
     * Null when the JSON has no prices key.
     */
    private List<Price> prices;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    /** The price per minute to one operator or code of the country. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Price {
        private String destination;
        private String code;
        /**
         * Boxed, so an entry that has no price keeps null rather than 0.0.
         */
        private Double price;

        public String getDestination() {
            return destination;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }
    }
}
