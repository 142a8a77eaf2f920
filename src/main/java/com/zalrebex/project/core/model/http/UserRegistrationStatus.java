package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Whether an account exists for a number or e-mail, and whether it has a password. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRegistrationStatus {
    private Boolean userExist;
    private Boolean passwordExist;

    public Boolean getUserExist() {
        return userExist;
    }

    public void setUserExist(Boolean userExist) {
        this.userExist = userExist;
    }

    public Boolean getPasswordExist() {
        return passwordExist;
    }

    public void setPasswordExist(Boolean passwordExist) {
        this.passwordExist = passwordExist;
    }
}
