package transport.frames.messages;

import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;

/**
 * A frame sent over a link: its type and its payload.
 */
public abstract class Message {
    public abstract ConnectionMessageType getType();

    public abstract ByteBuffer getPayload();
}
