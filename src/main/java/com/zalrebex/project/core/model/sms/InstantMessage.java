/*
 * Serializable record of one instant-message event. It holds a message id, a sender, an integer
 * status, an alias, a message type, a last-activity time and a text date, and an integer E2E
 * support value. Every value is stored and returned as given; only lastActivity starts at
 * something other than its Java default.
 */
package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.InstMessageType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class InstantMessage implements Serializable {

    private static final String TAG = InstantMessage.class.getSimpleName();
    private String msgId;
    private String from;
    private int status;
    private String alias;
    private InstMessageType instMessageType;
    /**
     * Starts at -1 instead of 0, so a value that was never set reads as -1.
     */
    private long lastActivity = -1;
    private String lastActivitiDate;
    private int isE2ESupport;

    public String getAlias() {
        return alias;
    }

    public String getFrom() {
        return from;
    }

    public InstMessageType getInstMessageType() {
        return instMessageType;
    }

    public int getIsE2ESupport() {
        return isE2ESupport;
    }

    @JsonIgnore
    public String getLastActivitiDate() {
        return lastActivitiDate;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getStatus() {
        return status;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setInstMessageType(InstMessageType instMessageType) {
        this.instMessageType = instMessageType;
    }

    public void setIsE2ESupport(int isE2ESupport) {
        this.isE2ESupport = isE2ESupport;
    }

    @JsonIgnore
    public void setLastActivitiDate(String lastActivitiDate) {
        this.lastActivitiDate = lastActivitiDate;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
