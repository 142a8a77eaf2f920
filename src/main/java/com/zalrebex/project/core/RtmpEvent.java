/*
 * Holds the fields of one signaling event as a Serializable value: call identifiers, stream
 * publish and play names, caller profile text, timestamps and flags. Constructors that take
 * Strings and an already resolved SignalingEventType mark the event local. Constructors that take
 * raw byte arrays or an integer event code decode the text and map the code through
 * SignalingEventTypeKt.signalingEventTypeValueOf, and they leave local false. Most fields are read
 * through plain getters and a few can be changed by setters; the rest can only be set by a
 * constructor. getCallNumber differs from the other getters because it may rewrite the stored
 * number when it is read.
 */
package com.zalrebex.project.core;

import java.io.Serializable;

public class RtmpEvent implements Serializable {
    private String messageType;
    private String callNumber;
    private String firstName;
    private String lastName;
    private String avatarHash;

    private String displayName;
    private String playName;
    private String publishName;
    private int bData;
    private String settings;
    private String callId;
    private String stunIp;
    private String callType;
    private String incomingCallId;

    /**
     * True only when the object is built by one of the two String constructors that take a
     * SignalingEventType object; every other constructor leaves it false.
     */
    private boolean local;

    private SignalingEventType eventType;
    private long callTime;
    private long registerTime;
    private int isVoip;
    private String syncNumber;
    private int isXmppConnect;

    private int reason;
    private byte[] activeUsersData;

    /**
     * Sets only the event type and the payload array, so every other field keeps its default of
     * null, zero or false, and the text getters return null for events built here.
     */
    public RtmpEvent(byte[] activeUsersData, int eventType) {
        // The integer code is turned into the enum by the Kotlin helper, the same mapping used by
        // the two other constructors that take an int code.
        this.eventType = SignalingEventTypeKt.signalingEventTypeValueOf(eventType);
        this.activeUsersData = activeUsersData;
    }

    public byte[] getActiveUsersData() {
        return activeUsersData;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public String getCallId() {
        return callId;
    }

    // Strips a "sip:" URI down to its user part and keeps the result
    public String getCallNumber() {
        // Any '@' must lie at index 4 or later because the prefix holds none, so the substring
        // bounds are always valid. "sip:1001@host" gives indexOf 8, and substring(4, 8) yields
        // "1001". "sip:1001" has no '@' and is cut at its length, which gives the same "1001".
        if (callNumber != null && callNumber.startsWith("sip:")) {
            int indexOf = callNumber.indexOf("@");
            callNumber = callNumber.substring(4, indexOf >= 0 ? indexOf : callNumber.length());
        }
        // Because the stripped value is written back, later calls see no prefix and return it
        // unchanged, and a copy serialized after the first call holds the short form.
        return callNumber;
    }

    public long getCallTime() {
        return callTime;
    }

    public String getCallType() {
        return callType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SignalingEventType getEventType() {
        return eventType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getIncomingCallId() {
        return incomingCallId;
    }

    public int getIsVoip() {
        return isVoip;
    }

    public int getIsXmppConnect() {
        return isXmppConnect;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPlayName() {
        return playName;
    }

    public String getPublishName() {
        return publishName;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public String getSettings() {
        return settings;
    }

    public String getStunIp() {
        return stunIp;
    }

    public String getSyncNumber() {
        return syncNumber;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Returns the raw int stored by a constructor; no setter exists, so the value is fixed at
     * construction.
     */
    public int isbData() {
        return bData;
    }

    public void setActiveUsersData(byte[] activeUsersData) {
        this.activeUsersData = activeUsersData;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setIncomingCallId(String incomingCallId) {
        this.incomingCallId = incomingCallId;
    }

    public void setIsVoip(int isVoip) {
        this.isVoip = isVoip;
    }

    public void setIsXmppConnect(int isXmppConnect) {
        this.isXmppConnect = isXmppConnect;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Used for locally created events: only the six given fields are set and local becomes true,
     * while names, timestamps and flags stay at their defaults until a setter runs.
     */
    public RtmpEvent(String messageType, String callNumber, String callId, String publishName, String playName, SignalingEventType eventType) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
    }

    /**
     * Same as the six-argument constructor with the sync number added; it is the only constructor
     * that sets syncNumber.
     */
    public RtmpEvent(String messageType, String callNumber, String callId, String publishName, String playName, SignalingEventType eventType, String syncNumber) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
        this.syncNumber = syncNumber;
    }

    /**
     * Decodes each non-null byte array with new String(bytes), which uses the platform default
     * charset, and leaves the field null when the array is null; int and long values are copied as
     * given. activeUsersData is not set here, and this is the only constructor that sets reason.
     */
    public RtmpEvent(byte[] messageType, byte[] callNumber, byte[] displayName, byte[] incomingCallId, byte[] callId, byte[] publishName, byte[] playName, byte[] stunIp, byte[] settings, byte[] callType, int bData, int eventType, long callTime, long registerTime, byte[] firstName, byte[] lastName, byte[] avatarHash, int isVoip, int isXmppConnect, int reason) {
        if (messageType != null) {
            this.messageType = new String(messageType);
        }
        if (callNumber != null) {
            this.callNumber = new String(callNumber);
        }
        if (displayName != null) {
            this.displayName = new String(displayName);
        }
        if (callId != null) {
            this.callId = new String(callId);
        }
        if (publishName != null) {
            this.publishName = new String(publishName);
        }
        if (playName != null) {
            this.playName = new String(playName);
        }
        if (stunIp != null) {
            this.stunIp = new String(stunIp);
        }
        if (settings != null) {
            this.settings = new String(settings);
        }
        if (callType != null) {
            this.callType = new String(callType);
        }
        this.bData = bData;
        this.eventType = SignalingEventTypeKt.signalingEventTypeValueOf(eventType);
        this.local = false;
        this.callTime = callTime;
        this.registerTime = registerTime;
        if (firstName != null) {
            this.firstName = new String(firstName);
        }
        if (lastName != null) {
            this.lastName = new String(lastName);
        }
        if (avatarHash != null) {
            this.avatarHash = new String(avatarHash);
        }
        this.isVoip = isVoip;
        this.isXmppConnect = isXmppConnect;
        this.reason = reason;
        if (incomingCallId != null) {
            this.incomingCallId = new String(incomingCallId);
        }
    }

    /**
     * String form of the decoding constructor: it sets the call fields, stream fields and times,
     * but not the profile fields, incomingCallId or reason. isVoip is assigned 0, the same value
     * an int field holds by default.
     */
    public RtmpEvent(String messageType, String callNumber, String displayName, String callId, String publishName, String playName, String stunIp, String settings, String callType, int bData, int eventType, long callTime, long registerTime) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.displayName = displayName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.stunIp = stunIp;
        this.bData = bData;
        this.eventType = SignalingEventTypeKt.signalingEventTypeValueOf(eventType);
        this.local = false;
        this.settings = settings;
        this.callType = callType;
        this.callTime = callTime;
        this.registerTime = registerTime;
        this.isVoip = 0;
    }
}
