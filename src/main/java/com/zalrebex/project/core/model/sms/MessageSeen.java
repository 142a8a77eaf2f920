/*
 * Plain holder for a message id and its to and from values; each starts null and is set and read
 * through its own getter and setter.
 */
package com.zalrebex.project.core.model.sms;

public class MessageSeen {

    private String msgId;

    private String to;

    private String from;

    public String getFrom() {
        return from;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setTo(String to) {
        this.to = to;
    }

}
