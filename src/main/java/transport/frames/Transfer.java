package transport.frames;

import java.util.UUID;

/**
 * A block of bytes of known size sent over a link, tracked by how far it got. Reaching the end is
 * reported to the host, which decides when the transfer counts as finished.
 */
public abstract class Transfer {

    /** Owner of transfers (the transfer manager of a link). */
    public interface Host {
        void onTransferEnd(Transfer transfer);
    }

    public interface CompleteListener {
        void onComplete(Transfer transfer);
    }

    private final Host host;
    private final int size;
    private final UUID id;
    private int offset;
    private CompleteListener completeListener;
    private boolean finished;

    public Transfer(Host host, int maxCapacity, UUID transferId) {
        this.host = host;
        this.size = maxCapacity;
        this.id = transferId;
    }

    public int getSize() {
        return size;
    }

    public int getOffset() {
        return offset;
    }

    public UUID getId() {
        return id;
    }

    public boolean isDone() {
        return offset >= size;
    }

    public void advance(int amount) {
        offset += amount;
        if (isDone() && host != null) {
            host.onTransferEnd(this);
        }
    }

    /** A listener set after the transfer finished (a short one can end before sendBuffer returns) is told at once. */
    public synchronized void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
        if (finished && completeListener != null) {
            completeListener.onComplete(this);
        }
    }

    synchronized void onFinished() {
        finished = true;
        if (completeListener != null) {
            completeListener.onComplete(this);
        }
    }

    void release() {
    }
}
