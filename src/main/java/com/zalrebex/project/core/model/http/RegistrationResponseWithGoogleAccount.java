/*
 * Receives the username, access token and e-mail returned after a Google sign-in; Jackson fills
 * them through the setters and drops extra keys.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The answer to signing in with a Google account. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationResponseWithGoogleAccount {
    private String username;
    /**
     * Held exactly as received; each field stays null if the answer lacks it.
     */
    private String accessToken;
    private String email;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
