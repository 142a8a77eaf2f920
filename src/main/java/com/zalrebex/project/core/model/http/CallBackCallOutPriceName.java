/*
 * Jackson fills it through the setters and skips keys it does not know; any field whose key is
 * absent stays null.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The price of calling one number, with its country. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallBackCallOutPriceName {
    private String countryName;
    /**
     * phoneCode is a String, unlike the int code of Country, so whatever text the answer gives is
     * kept as is.
     */
    private String phoneCode;
    private String currencyCode;
    /**
     * outCall and callBack share the RatesListItem.Price type, with currencyCode stored beside
     * them.
     */
    private RatesListItem.Price outCall;
    private RatesListItem.Price callBack;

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

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public RatesListItem.Price getOutCall() {
        return outCall;
    }

    public void setOutCall(RatesListItem.Price outCall) {
        this.outCall = outCall;
    }

    public RatesListItem.Price getCallBack() {
        return callBack;
    }

    public void setCallBack(RatesListItem.Price callBack) {
        this.callBack = callBack;
    }
}
