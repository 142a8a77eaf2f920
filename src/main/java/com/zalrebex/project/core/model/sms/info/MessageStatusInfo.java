/*
 * A read-only record of one member's delivery state for one message in a conversation. All fields
 * are set once in the constructor and then only read, and toString prints every field for logging.
 */
package com.zalrebex.project.core.model.sms.info;

import java.io.Serializable;

/** The delivery state of a group message for one member (row of t_msg_status). */
public class MessageStatusInfo implements Serializable {
    /**
     * The message, conversation and user ids together pick out one row; the same message has a row
     * per member.
     */
    private String msgId;
    private String convJid;
    private String userId;
    /**
     * Status is carried as a raw int code, and this class gives it no meaning.
     */
    private int msgStatus;
    private long statusTime;

    public MessageStatusInfo(String msgId, String convJid, String userId, int msgStatus, long statusTime) {
        this.msgId = msgId;
        this.convJid = convJid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getConvJid() {
        return convJid;
    }

    public String getUserId() {
        return userId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public long getStatusTime() {
        return statusTime;
    }

    @Override
    public String toString() {
        return "MessageStatusInfo{msgId=" + msgId + ", convJid=" + convJid + ", userId=" + userId + ", msgStatus=" + msgStatus + ", statusTime=" + statusTime + "}";
    }
}
