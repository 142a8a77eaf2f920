/*
 * Carries what a message notification shows: display name, number and email, the JID, text, group
 * flag, timestamp, the message itself and a list of offline messages. As a Parcelable it can be
 * written to and rebuilt from a Parcel, but only six of its fields go through that path.
 */
package com.zalrebex.project.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MsgNotification  implements Parcelable {

    private ZangiMessage realMessage;
    private List<ZangiMessage> offlineMessageList;
    private String displayName;
    private String displayNumber;
    private String displayEmail;
    private String jid;
    private String message;
    private boolean isGroup;
    private long timesTamp;
    public MsgNotification() {

    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getJid() {
        return jid;
    }

    public String getMessage() {
        return message;
    }

    public List<ZangiMessage> getOfflineMessageList() {
        return offlineMessageList;
    }

    public ZangiMessage getRealMessage() {
        return realMessage;
    }

    public long getTimesTamp() {
        return timesTamp;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOfflineMessageList(List<ZangiMessage> offlineMessageList) {
        this.offlineMessageList = offlineMessageList;
    }

    public void setRealMessage(ZangiMessage realMessage) {
        this.realMessage = realMessage;
    }

    public void setTimesTamp(long timesTamp) {
        this.timesTamp = timesTamp;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only jid, displayNumber, displayName, message, isGroup and displayEmail.
        // realMessage, offlineMessageList and timesTamp are left out, so a copy rebuilt from the
        // parcel has them as null, null and 0.
        dest.writeString(jid);
        dest.writeString(displayNumber);
        dest.writeString(displayName);
        dest.writeString(message);
        // The boolean is written as a byte, 1 for true and 0 for false; readFromParcel treats only
        // 1 as true.
        dest.writeByte((byte)(isGroup ? 1 : 0));
        dest.writeString(displayEmail);
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds instances; it is
     * declared with the raw Creator type.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MsgNotification createFromParcel(Parcel source) {
            return new MsgNotification(source);
        }

        @Override
        public MsgNotification[] newArray(int i) {
            return new MsgNotification[i];
        }
    };

    public MsgNotification(Parcel source) {
        readFromParcel(source);
    }

    /**
     * The reads must follow the exact order of writeToParcel; swapping any two would put values
     * into the wrong fields.
     */
    private void readFromParcel(Parcel source) {
        this.jid = source.readString();
        this.displayNumber = source.readString();
        this.displayName = source.readString();
        this.message = source.readString();
        this.isGroup = source.readByte() == 1;
        this.displayEmail = source.readString();
    }
}
