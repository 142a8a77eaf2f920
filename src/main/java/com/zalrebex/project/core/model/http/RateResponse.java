/*
 * Groups one call-rates answer as Jackson reads it: a currency-rate string, a local RatesListItem,
 * a list of RatesListItem for top destinations and a list of RateCountry rows. The nested objects
 * and the list elements are built by the same setter-based mapping, which ignores unknown keys.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/** The call-rates answer: currency rate, the caller's own country, the top destinations and all countries. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateResponse {
    /**
     * Kept as the raw string from the JSON; nothing here parses it.
     */
    private String currenciesRate;
    private RatesListItem localRate;
    /**
     * Null, not empty, when the key is absent from the answer; the setter stores the list it is
     * given.
     */
    private List<RatesListItem> topRateList;
    private List<RateCountry> countryList;

    public String getCurrenciesRate() {
        return currenciesRate;
    }

    public void setCurrenciesRate(String currenciesRate) {
        this.currenciesRate = currenciesRate;
    }

    public RatesListItem getLocalRate() {
        return localRate;
    }

    public void setLocalRate(RatesListItem localRate) {
        this.localRate = localRate;
    }

    public List<RatesListItem> getTopRateList() {
        return topRateList;
    }

    public void setTopRateList(List<RatesListItem> topRateList) {
        this.topRateList = topRateList;
    }

    public List<RateCountry> getCountryList() {
        return countryList;
    }

    public void setCountryList(List<RateCountry> countryList) {
        this.countryList = countryList;
    }
}
