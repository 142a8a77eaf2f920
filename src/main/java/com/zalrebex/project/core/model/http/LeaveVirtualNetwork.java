/*
 * Jackson sets leave and ignores other keys; being a Boolean, it is null, not false, when the key
 * is absent.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The answer to leaving a virtual network. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LeaveVirtualNetwork {
    private Boolean leave;

    public Boolean getLeave() {
        return leave;
    }

    public void setLeave(Boolean leave) {
        this.leave = leave;
    }
}
