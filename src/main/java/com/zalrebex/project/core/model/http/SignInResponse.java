/*
 * Carries a sign-in answer as Jackson reads it; each row of the network list is mapped by
 * VirtualNetwork's own setters.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/** The answer to a sign-in, registration or password setting: access token, number, dummy flag and virtual networks. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignInResponse {
    private String accessToken;
    private String number;
    /**
     * Primitive boolean, so an answer without the key leaves it false, not null; Jackson maps it
     * through isDummy and setDummy.
     */
    private boolean dummy;
    /**
     * Null when the answer has no network list.
     */
    private List<VirtualNetwork> virtualNetworkList;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public List<VirtualNetwork> getVirtualNetworkList() {
        return virtualNetworkList;
    }

    public void setVirtualNetworkList(List<VirtualNetwork> virtualNetworkList) {
        this.virtualNetworkList = virtualNetworkList;
    }
}
