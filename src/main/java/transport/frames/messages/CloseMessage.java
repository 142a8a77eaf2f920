package transport.frames.messages;

import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;

/** The initiator asks the other side to close. */
public class CloseMessage extends Message {
    @Override
    public ConnectionMessageType getType() {
        return ConnectionMessageType.CLOSE_REQUEST;
    }

    @Override
    public ByteBuffer getPayload() {
        return ByteBuffer.allocate(0);
    }
}
