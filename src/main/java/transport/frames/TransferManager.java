/*
 * Moves byte transfers over one link in both directions. Outgoing transfers are queued on one
 * sender thread, which waits for the link to open, writes a TRANSFER_START, then asks for DATA
 * chunks of FRAME_SIZE until the transfer is done or the link closes. Incoming frames come in
 * through onMessage: a TRANSFER_START creates the current IncomingTransfer and hands it to the
 * handler, and DATA frames feed it until its end is reported to onTransferEnd. Transfers in both
 * directions end in finish, which calls the complete listener and then releases.
 */
package transport.frames;

import transport.core.Connection;
import transport.frames.messages.TransferStartMessage;
import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends and receives transfers over one link, one after another: a TRANSFER_START frame with id
 * and size, then the DATA frames of its bytes in order. Outgoing transfers wait until the link is
 * open.
 */
public class TransferManager implements Link.LinkListener, Transfer.Host {
    /**
     * 16384 bytes are asked for per DATA chunk.
     */
    static final int FRAME_SIZE = 16 * 1024;

    public interface TransferDataHandler {
        void onIncomingTransfer(IncomingTransfer transfer);
    }

    private final Link link;
    /**
     * One thread, so outgoing transfers go out one after another and their DATA frames do not
     * interleave. It is a daemon thread, so it does not keep the JVM alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TransferSender");
        thread.setDaemon(true);
        return thread;
    });
    private TransferDataHandler transferHandler;
    /**
     * DATA frames go to this transfer. It is cleared when that transfer ends, when a zero-size one
     * starts, or on disconnect; while it is null, DATA frames are dropped.
     */
    private IncomingTransfer incoming;

    public TransferManager(Link link) {
        this.link = link;
        link.addListener(this);
    }

    public void setTransferHandler(TransferDataHandler transferHandler) {
        this.transferHandler = transferHandler;
    }

    public ReadTransfer createTransfer(int size, Connection.BufferProvider provider) {
        ReadTransfer transfer = new ReadTransfer(this, size, provider, UUID.randomUUID());
        // Returns at once. A complete listener set on the result later is still called, because
        // Transfer calls it at once if the transfer has already finished.
        sender.execute(() -> send(transfer));
        return transfer;
    }

    private void send(ReadTransfer transfer) {
        synchronized (this) {
            // Waits on this manager's monitor. onConnected's notifyAll wakes it early, and the 500
            // ms timeout checks again in case the link opened before the wait began.
            while (!link.isOpen()) {
                try {
                    wait(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        link.send(new TransferStartMessage(transfer.getId(), transfer.getSize()));
        // A zero-size transfer is complete with the start frame alone and sends no DATA frames.
        if (transfer.getSize() == 0) {
            finish(transfer);
            return;
        }
        // Also stops when the link closes. In that case the check below skips finish, so the
        // complete listener is not called.
        while (!transfer.isDone() && link.isOpen()) {
            link.send(transfer.readChunk(FRAME_SIZE));
        }
        if (transfer.isDone()) {
            finish(transfer);
        }
    }

    private void finish(Transfer transfer) {
        transfer.onFinished();
        transfer.release();
    }

    /** Outgoing transfers finish once their last frame is out (see send); incoming ones now. */
    @Override
    public void onTransferEnd(Transfer transfer) {
        // Outgoing transfers also report here once their offset reaches the size. send finishes
        // those after their last frame is written, so only incoming ones are finished here.
        if (transfer instanceof IncomingTransfer) {
            incoming = null;
            finish(transfer);
        }
    }

    @Override
    public Set<ConnectionMessageType> getHandledTypes() {
        // Builds a new set on each call, and Link.dispatch calls this for every frame.
        return new HashSet<>(Arrays.asList(ConnectionMessageType.TRANSFER_START, ConnectionMessageType.DATA));
    }

    @Override
    public void onMessage(ByteBuffer data, ConnectionMessageType type) {
        if (type == ConnectionMessageType.TRANSFER_START) {
            TransferStartMessage start = TransferStartMessage.parse(data);
            // A new start replaces whatever transfer was current.
            IncomingTransfer transfer = new IncomingTransfer(this, start.size, start.transferId);
            incoming = transfer;
            if (transferHandler != null) {
                // The handler hears of the transfer before any DATA arrives, so it can attach
                // listeners first.
                transferHandler.onIncomingTransfer(transfer);
            }
            // With size zero, advance is never called, so the end would never be reported; the
            // transfer is finished here instead.
            if (start.size == 0) {
                incoming = null;
                finish(transfer);
            }
        } else if (type == ConnectionMessageType.DATA && incoming != null) {
            incoming.receiveData(data);
        }
    }

    @Override
    public void onConnecting(Link link) {
    }

    @Override
    public void onDisconnecting(Link link) {
    }

    @Override
    public void onDisconnected(Link link) {
        // A transfer cut off by the disconnect gets no more DATA and is not finished.
        incoming = null;
    }

    @Override
    public synchronized void onConnected(Link link) {
        // Wakes a sender thread that is waiting in send for the link to open.
        notifyAll();
    }
}
