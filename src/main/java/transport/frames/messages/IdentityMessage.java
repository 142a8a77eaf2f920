/*
 * Carries a peer's UUID as a CLOSE_ACKNOWLEDGE frame. The payload is the UUID's two halves as
 * longs, 16 bytes in all.
 */
package transport.frames.messages;

import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;
import java.util.UUID;

/** A peer acknowledges a close with its id. */
public class IdentityMessage extends Message {
    public final UUID peerId;

    public IdentityMessage(UUID peerId) {
        this.peerId = peerId;
    }

    public static IdentityMessage parse(ByteBuffer data) {
        // Reads 16 bytes from the buffer's position, most significant half first, matching
        // getPayload.
        return new IdentityMessage(new UUID(data.getLong(), data.getLong()));
    }

    @Override
    public ConnectionMessageType getType() {
        return ConnectionMessageType.CLOSE_ACKNOWLEDGE;
    }

    @Override
    public ByteBuffer getPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(peerId.getMostSignificantBits()).putLong(peerId.getLeastSignificantBits());
        // After the flip, position is 0 and limit is 16, so the reader gets the whole id.
        buffer.flip();
        return buffer;
    }
}
