/*
 * Reads an error flag and an error message from a failed join answer through Jackson's setters.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Why joining a virtual network failed. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualNetworkErrorMSG {
    /**
     * Boxed Boolean: null when the key is absent, so check it before unboxing.
     */
    private Boolean error;
    private String errorMessage;

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
