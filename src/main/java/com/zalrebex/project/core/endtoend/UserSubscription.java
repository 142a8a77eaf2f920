/*
 * Subscription record mapped by Jackson to the JSON keys "status" and "username". Setting the
 * status string also derives an int status, which starts as the OFF value before any status is
 * set.
 */
package com.zalrebex.project.core.endtoend;

import com.zalrebex.project.core.endtoend.enums.CryptSubscriptionStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserSubscription {

    @JsonProperty("status")
    private String status;
    @JsonProperty("username")
    private String username;

    private int mStatusInt = CryptSubscriptionStatus.OFF.getIntegerValue();

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    public int getStatusInt() {
        return mStatusInt;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
        // The comparison ignores case, so "on" or "On" map to the ON value, and anything else,
        // including null, maps to OFF.
        if (status != null && status.equalsIgnoreCase("ON")) {
            mStatusInt = CryptSubscriptionStatus.ON.getIntegerValue();
        } else {
            mStatusInt = CryptSubscriptionStatus.OFF.getIntegerValue();
        }
    }

    /**
     * Changes only the int status; the status string keeps its old value, so the two can disagree
     * afterwards.
     */
    public void setStatusInt(int _status) {
        this.mStatusInt = _status;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }
}
