/*
 * Encodes and decodes the TRANSFER_START frame: the transfer id as two longs, followed by the size
 * as an int.
 */
package transport.frames.messages;

import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Announces a transfer: its id and size; its DATA chunks follow in order. */
public class TransferStartMessage extends Message {
    public final UUID transferId;
    public final int size;

    public TransferStartMessage(UUID transferId, int size) {
        this.transferId = transferId;
        this.size = size;
    }

    /**
     * Reads the fields in the order getPayload writes them. If fewer than 20 bytes remain, the
     * relative gets throw BufferUnderflowException.
     */
    public static TransferStartMessage parse(ByteBuffer data) {
        UUID id = new UUID(data.getLong(), data.getLong());
        return new TransferStartMessage(id, data.getInt());
    }

    @Override
    public ConnectionMessageType getType() {
        return ConnectionMessageType.TRANSFER_START;
    }

    @Override
    public ByteBuffer getPayload() {
        // 16 bytes for the UUID plus 4 for the size.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.putLong(transferId.getMostSignificantBits()).putLong(transferId.getLeastSignificantBits()).putInt(size);
        buffer.flip();
        return buffer;
    }
}
