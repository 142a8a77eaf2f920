package com.zalrebex.project.core;

import java.io.Serializable;

/**
 * A messaging event from the native core: its SignalingEventType and InstMessageType values, the
 * signaling payload, the conference room payload (json) and an optional thumbnail.
 */
public class MessageEvent implements Serializable {
    private final int eventType;
    private final int instMessageType;
    private final byte[] message;
    private final byte[] json;
    private final byte[] thumb;

    public MessageEvent(int eventType, int instMessageType, byte[] message, byte[] json, byte[] thumb) {
        this.eventType = eventType;
        this.instMessageType = instMessageType;
        this.message = message;
        this.json = json;
        this.thumb = thumb;
    }

    public int getEventType() {
        return eventType;
    }

    public int getInstMessageType() {
        return instMessageType;
    }

    public byte[] getMessage() {
        return message;
    }

    public byte[] getJson() {
        return json;
    }

    public byte[] getThumb() {
        return thumb;
    }
}
