/*
 * Jackson fills username and deviceToken through the setters and drops any other key; a key
 * missing from the answer leaves its field null.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The answer to an e-mail registration. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailRegistrationResponse {
    private String username;
    private String deviceToken;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
