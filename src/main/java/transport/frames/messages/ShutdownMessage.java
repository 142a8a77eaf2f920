package transport.frames.messages;

import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;

/** The accepting side announces that it closes; the other side answers with its identity. */
public class ShutdownMessage extends Message {
    @Override
    public ConnectionMessageType getType() {
        return ConnectionMessageType.CLOSE_ANNOUNCE;
    }

    @Override
    public ByteBuffer getPayload() {
        return ByteBuffer.allocate(0);
    }
}
