/*
 * Holds one message's fields for a chat move, each with a getter and a setter. toString shows only
 * the id, chat, type and time, and leaves out the text, the addresses and the Base64 data.
 */
package com.zalrebex.project.screens.P2PConnection;

/**
 * A message as sent to the other phone when chats are moved; data holds a media file in Base64.
 */
public class ZangiMessageP2P {
    private String chat;
    private String from;
    private String to;
    private int isRecived;
    private String msg;
    private String msgId;
    private String msgInfo;
    private String msgType;
    private String seen;
    private long time;
    private long fileSize;
    /**
     * The whole media file goes in here as Base64 text, about four characters for every three
     * bytes, so a 3 MB file becomes about 4 MB of text.
     */
    private String data;
    /** "1" when an outgoing message had reached the other side. */
    private String delivery;

    public String getChat() { return chat; }
    public void setChat(String chat) { this.chat = chat; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public int getIsRecived() { return isRecived; }
    public void setIsRecived(int isRecived) { this.isRecived = isRecived; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }
    public String getMsgInfo() { return msgInfo; }
    public void setMsgInfo(String msgInfo) { this.msgInfo = msgInfo; }
    public String getMsgType() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getSeen() { return seen; }
    public void setSeen(String seen) { this.seen = seen; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getDelivery() { return delivery; }
    public void setDelivery(String delivery) { this.delivery = delivery; }

    @Override
    public String toString() {
        // Leaves out msg, data and the addresses, so logging a message does not print its text or
        // a whole media file.
        return "ZangiMessageP2P{msgId=" + msgId + ", chat=" + chat + ", msgType=" + msgType + ", time=" + time + "}";
    }
}
