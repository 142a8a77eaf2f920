/*
 * An outgoing transfer that builds one data message per call, pulling its bytes from the buffer
 * provider and advancing its offset.
 */
package transport.frames;

import transport.core.Connection;
import transport.frames.messages.DataMessage;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ReadTransfer extends Transfer {
	private Connection.BufferProvider provider;

	public ReadTransfer(Host host, int maxCapacity, Connection.BufferProvider provider, UUID transferId) {
		super(host, maxCapacity, transferId);
		this.provider = provider;
	}

	public Connection.BufferProvider getProvider() {
		return provider;
	}

	DataMessage readChunk(int frameSize) {
		// A chunk holds at most four bytes less than the frame size. For example, frame 1024, size
		// 3000 and offset 2040 give min(960, 1020) = 960 bytes, which is the final chunk.
		int maxFrameSize = frameSize - 4;
		int bytesRemaining = getSize() - getOffset();
		int amountToRead = Math.min(bytesRemaining, maxFrameSize);

		ByteBuffer buffer = getProvider().provideBuffer(getOffset(), amountToRead);
		DataMessage msg = new DataMessage(buffer);
		advance(amountToRead);
		return msg;
	}
}
