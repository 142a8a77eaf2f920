// Stand-in for the Play in-app billing v3 helper (Purchase of the IAB sample code); see IabHelper.
package com.zalrebex.project.billing.utils;

/** An owned product: its id, purchase token and the developer payload sent with it. */
public class Purchase {
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String sku, String token, String developerPayload) {
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
