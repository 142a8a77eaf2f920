/*
 * Carries the result for one checked number or e-mail as Jackson reads it, and builds the nested
 * profile as a ProfileInfo with the same mapping.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One checked number or e-mail: whether it is a user, with its profile. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultBody {
    private String username;
    private String email;
    /**
     * Boolean with three states: true, false, or null when the key is missing; unboxing null
     * throws.
     */
    private Boolean registered;
    /**
     * Null when the answer has no profile for this entry.
     */
    private ProfileInfo profileInfo;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }

    public void setProfileInfo(ProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }
}
