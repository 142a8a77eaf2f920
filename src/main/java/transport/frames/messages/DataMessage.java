/*
 * Wraps a buffer of chunk bytes as a DATA frame.
 */
package transport.frames.messages;

import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;

/** A chunk of the transfer being sent. */
public class DataMessage extends Message {
    private final ByteBuffer data;

    public DataMessage(ByteBuffer data) {
        this.data = data;
    }

    @Override
    public ConnectionMessageType getType() {
        return ConnectionMessageType.DATA;
    }

    @Override
    public ByteBuffer getPayload() {
        // Returns a duplicate, so reading the payload leaves this message's own position and limit
        // untouched for later reads.
        return data.duplicate();
    }
}
