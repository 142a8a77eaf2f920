/*
 * Receives a transfer's bytes chunk by chunk. Each chunk goes either straight to a partial-data
 * listener or into one gathered buffer, which goes to a complete-data listener when the transfer
 * finishes.
 */
package transport.frames;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IncomingTransfer extends Transfer {
	private CompleteDataListener dataListener;
	private PartialDataListener partialDataListener;
	private ChunkBuffer chunkBuffer;

	public IncomingTransfer(Host host, int maxCapacity, UUID transferId) {
		super(host, maxCapacity, transferId);
	}

	@Override
	void onFinished() {
		if (dataListener != null) {
			dataListener.onData(this, chunkBuffer.getBuffer());
		}

		super.onFinished();
	}

	@Override
	void release() {
		chunkBuffer = null;
		super.release();
	}

	public void setDataListener(CompleteDataListener dataListener) {
		this.dataListener = dataListener;
	}

	public void setPartialDataListener(PartialDataListener partialDataListener) {
		this.partialDataListener = partialDataListener;
	}

	void receiveData(ByteBuffer data) {
		// Measured before any listener runs, because the partial listener or the append may
		// consume the buffer; the transfer then advances by the full chunk on every path.
		int amountConsumed = data.remaining();

		if (partialDataListener != null)
			partialDataListener.onPartialData(this, data);

		else if (dataListener != null) {
			// Created on the first chunk and sized to the whole transfer, so a chunk beyond the
			// declared size makes append throw.
			if (chunkBuffer == null)
				chunkBuffer = new ChunkBuffer(getSize());
			chunkBuffer.append(data);
		} else
			System.err.println(
					"You need to set either onCompleteData or onPartialData on incoming transfers (affected instance: "
							+ this);

		advance(amountConsumed);
	}

	public interface CompleteDataListener {
		void onData(IncomingTransfer transfer, ByteBuffer data);
	}

	public interface PartialDataListener {
		void onPartialData(IncomingTransfer transfer, ByteBuffer partialData);
	}
}
