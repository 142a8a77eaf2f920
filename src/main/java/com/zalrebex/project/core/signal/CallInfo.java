package com.zalrebex.project.core.signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Call details that the server sends with a call as JSON; internal marks a call inside the
 * app's network, callNumber is the number the call goes out to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallInfo {
    private boolean internal;
    private String callNumber;

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }
}
