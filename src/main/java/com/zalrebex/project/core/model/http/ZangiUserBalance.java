/*
 * Holds a balance amount and its currency code as Jackson reads them.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The user's credit balance. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiUserBalance {
    /**
     * Boxed Double, so a missing balance is null rather than 0.0; currencyCode names its currency.
     */
    private Double balance;
    private String currencyCode;

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
