/*
 * Passes incoming frames and connection state changes from a link implementation to the listeners
 * added with addListener. Subclasses call dispatch with each frame and the fire methods as the
 * link's state changes.
 */
package transport.frames;

import transport.frames.messages.Message;
import transport.peers.Peer;
import transport.protocol.ConnectionMessageType;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel to one or more peers that carries typed frames. Each listener gets the frames of the
 * types it handles, and hears when the link connects and disconnects.
 */
public abstract class Link {

    public interface LinkListener {
        Set<ConnectionMessageType> getHandledTypes();

        void onMessage(ByteBuffer data, ConnectionMessageType type);

        void onConnecting(Link link);

        void onDisconnecting(Link link);

        void onDisconnected(Link link);

        void onConnected(Link link);
    }

    /**
     * Copy-on-write, so a listener can be added while a dispatch or fire loop is running. Each
     * loop walks a snapshot, so a listener added mid-loop is first called on the next event.
     */
    private final List<LinkListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(LinkListener listener) {
        listeners.add(listener);
    }

    public abstract Iterable<Peer> getPeers();

    public abstract void send(Message message);

    public abstract void close();

    public abstract boolean isOpen();

    protected void dispatch(ConnectionMessageType type, ByteBuffer data) {
        for (LinkListener listener : listeners) {
            // getHandledTypes is asked again for every frame and every listener.
            if (listener.getHandledTypes().contains(type)) {
                // Each matching listener gets its own duplicate, so one that reads the buffer
                // moves only its own position, and the next still sees the frame from the start.
                // The bytes themselves are shared.
                listener.onMessage(data.duplicate(), type);
            }
        }
    }

    protected void fireConnecting() {
        for (LinkListener listener : listeners) {
            listener.onConnecting(this);
        }
    }

    protected void fireConnected() {
        for (LinkListener listener : listeners) {
            listener.onConnected(this);
        }
    }

    protected void fireDisconnecting() {
        for (LinkListener listener : listeners) {
            listener.onDisconnecting(this);
        }
    }

    protected void fireDisconnected() {
        for (LinkListener listener : listeners) {
            listener.onDisconnected(this);
        }
    }
}
