/*
 * Wraps a link with a transfer manager for data and a reconnector for the connection's lifecycle,
 * and turns their callbacks into listener calls on this object. The reconnector's open, close and
 * failure events update the connected flag and reach the open, close and error listeners. Incoming
 * transfers go to the transfer listener or, failing that, are buffered whole for the data
 * listener. Outgoing data is sent as transfers whose bytes are pulled from a buffer provider. A
 * listener left unset when its event fires is skipped, so set listeners before connect().
 */
package transport.core;

import transport.frames.BufferSlicer;
import transport.frames.IncomingTransfer;
import transport.frames.Link;
import transport.frames.ReadTransfer;
import transport.frames.Reconnector;
import transport.frames.TransferManager;
import transport.peers.Peer;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Connection {
	private TransferManager transferManager;
	private Reconnector reconnector;
	private boolean connected = false;
	private OpenListener openListener;
	private TransferListener transferListener;
	private DataListener dataListener;
	private CloseListener closeListener;
	private ErrorListener errorListener;
	private TransferManager.TransferDataHandler transferHandler = new TransferManager.TransferDataHandler() {

		@Override
		public void onIncomingTransfer(IncomingTransfer transfer) {
			handleTransfer(transfer);
		}
	};

	/**
	 * Maps the reconnector's events onto this connection; onFailed arrives only once tryConnect
	 * has used up its attempts.
	 */
	private Reconnector.ConnectionEvents connectionHandler = new Reconnector.ConnectionEvents() {
		@Override
		public void onOpened() {
			Connection.this.onOpened();
		}

		@Override
		public void onClosed() {
			Connection.this.onClosed();
		}

		@Override
		public void onFailed() {
			Connection.this.onReconnectFailed();
		}
	};

	Connection(Link link, UUID localPeerId, Executor linkExecutor, boolean shouldInitiate,
			Reconnector.ConnectionCallbacks callbacks) {
		transferManager = new TransferManager(link);
		// The reconnector closes the link only after every one of these ids has sent its identity,
		// so the set holds the link's peers as they are at construction.
		Set<UUID> expectedPeers = new HashSet<>();

		for (Peer p : link.getPeers())
			expectedPeers.add(p.getId());

		reconnector = new Reconnector(link, callbacks, localPeerId, expectedPeers, shouldInitiate, linkExecutor);
		transferManager.setTransferHandler(transferHandler);
		reconnector.setListener(connectionHandler);
	}

	private void deliverData(IncomingTransfer transfer, ByteBuffer data) {
		dataListener.onData(this, data);
	}

	private void onClosed() {
		connected = false;
		if (closeListener != null)
			closeListener.onClose(this);
	}

	private void onOpened() {
		connected = true;
		if (openListener != null)
			openListener.onOpen(this);
	}

	private void onReconnectFailed() {
		connected = false;
		if (errorListener != null)
			errorListener.onError(this, "The connection was closed unexpectedly and could not be reestablished.");
	}

	/**
	 * A transfer listener takes precedence. Otherwise the data listener gets the whole payload
	 * once the transfer finishes, because IncomingTransfer buffers everything when only a
	 * complete-data listener is set. With neither listener set, the transfer is only logged.
	 */
	private void handleTransfer(IncomingTransfer transfer) {
		if (transferListener != null)
			transferListener.onTransferAvailable(this, transfer);
		else if (dataListener != null) {
			transfer.setDataListener((t, d) -> deliverData(t, d));
		} else
			System.err.println("You need to set either onTransfer or onData on connection " + this);

	}

	public void connect() {
		reconnector.tryConnect();
	}

	/**
	 * The flag is cleared at once, before the close exchange completes; the close listener fires
	 * later, when the reconnector reports the link closed.
	 */
	public void disconnect() {
		connected = false;
		reconnector.requestClose();
	}

	public boolean isConnected() {
		return connected;
	}

	public ReadTransfer createTransfer(int size, BufferProvider provider) {
		return transferManager.createTransfer(size, provider);
	}

	public ReadTransfer sendBuffer(ByteBuffer data) {
		BufferSlicer slicer = new BufferSlicer(data);
		// The provider returns slices of the source buffer by offset and length, so each chunk the
		// transfer reads is taken from data at the requested position.
		return createTransfer(slicer.length(), (offset, length) -> slicer.slice(offset, length));
	}

	public void setTransferListener(TransferListener listener) {
		transferListener = listener;
	}

	public void setOpenListener(OpenListener listener) {
		openListener = listener;
	}

	public void setDataListener(DataListener listener) {
		dataListener = listener;
	}

	public void setCloseListener(CloseListener listener) {
		closeListener = listener;
	}

	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	public interface OpenListener {
		void onOpen(Connection connection);
	}

	public interface TransferListener {
		void onTransferAvailable(Connection connection, IncomingTransfer transfer);
	}

	public interface DataListener {
		void onData(Connection connection, ByteBuffer data);
	}

	public interface CloseListener {
		void onClose(Connection connection);
	}

	public interface ErrorListener {
		void onError(Connection connection, String s);
	}

	public interface BufferProvider {
		ByteBuffer provideBuffer(int offset, int maxCapacity);
	}
}
