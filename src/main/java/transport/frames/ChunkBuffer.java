/*
 * Collects chunks into one fixed-size heap buffer and rejects any chunk that would overflow it.
 */
package transport.frames;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ChunkBuffer {
	private final ByteBuffer buffer;
	private final int capacity;

	public ChunkBuffer(int capacity) {
		this.capacity = capacity;
		buffer = ByteBuffer.allocate(capacity);
	}

	public void append(ByteBuffer part) {
		if (buffer.remaining() < part.remaining())
			throw new IllegalArgumentException("data contains " + part.remaining()
					+ " additional bytes, can consume " + buffer.remaining() + " bytes maximum.");

		buffer.put(part);
	}

	/**
	 * Rewinding resets the position to zero but keeps the limit at capacity, so the reader sees
	 * the whole buffer, whether or not it is filled.
	 */
	public ByteBuffer getBuffer() {
		((Buffer) buffer).rewind();
		return buffer;
	}
}
