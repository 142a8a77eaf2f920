/*
 * Drives a link's connect, retry and close cycle and reports it to a callbacks object and an
 * events listener. A backoff timer repeats connect attempts until the link opens or the limit is
 * reached; after an unexpected drop, only the initiating side retries. Close, shutdown and
 * identity messages set the closing flag, and the link is closed once every expected peer's
 * identity has arrived. setListener must be called before the link reports events.
 */
package transport.frames;

import transport.frames.messages.CloseMessage;
import transport.frames.messages.IdentityMessage;
import transport.frames.messages.ShutdownMessage;
import transport.protocol.ConnectionMessageType;
import transport.timing.BackoffTimer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Reconnector implements Link.LinkListener {
    private ConnectionEvents listener;
    private int attempts = 0;
    private final Set<UUID> connectedPeers = new HashSet<>();
    private final Link link;
    private final ConnectionCallbacks callbacks;
    private final UUID localId;
    private final Set<UUID> expectedPeers;
    private final BackoffTimer backoff;
    /**
     * Decides whether a later disconnect counts as a deliberate close or as a drop.
     */
    private boolean closing;
    private final boolean initiator;

    public Reconnector(Link link, ConnectionCallbacks callbacks, UUID localId, Set<UUID> expectedPeers,
                       boolean initiateConnection, Executor executor) {
        this.link = link;
        this.callbacks = callbacks;
        this.localId = localId;
        this.expectedPeers = expectedPeers;
        closing = false;
        this.initiator = initiateConnection;

        backoff = new BackoffTimer(new Runnable() {

            @Override
            public void run() {
                tryConnect();
            }
        }, 2.0, 1.0, executor);
        link.addListener(this);
    }

    private void onIdentity(IdentityMessage msg) {
        closing = true;
        // This is set equality: repeated identities from one peer count once, and an id outside
        // the expected set keeps the two sets unequal.
        connectedPeers.add(msg.peerId);

        // close the link once every expected peer has acknowledged
        if (connectedPeers.equals(expectedPeers)) {
            connectedPeers.clear();
            link.close();
        }
    }
    private void sendIdentity() {
        closing = true;
        link.send(new IdentityMessage(localId));
    }

    private void sendCloseRequest() {
        closing = true;
        link.send(new CloseMessage());
    }

    @Override
    public Set<ConnectionMessageType> getHandledTypes() {
        return new HashSet<>(Arrays.asList(ConnectionMessageType.CLOSE_REQUEST, ConnectionMessageType.CLOSE_ANNOUNCE, ConnectionMessageType.CLOSE_ACKNOWLEDGE));
    }

    @Override
    public void onMessage(ByteBuffer data, ConnectionMessageType type) {
        // A close request is answered with this side's own close message and an announce with this
        // side's identity; an acknowledgement is parsed as the sender's identity.
        switch (type) {
            case CLOSE_REQUEST:
                sendCloseRequest();
                break;
            case CLOSE_ANNOUNCE:
                sendIdentity();
                break;
            case CLOSE_ACKNOWLEDGE:
                onIdentity(IdentityMessage.parse(data));
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onConnecting(Link link) {}

    @Override
    public void onDisconnecting(Link link) {}

    @Override
    public void onDisconnected(Link endpoint) {
        attempts = 0;

        // A deliberate close stops retries and reports to both the callbacks and the listener; a
        // drop schedules a retry only on the initiator.
        if (closing) {
            backoff.cancel();
            callbacks.onClosed(link);
            listener.onClosed();
        } else if (initiator)
            backoff.schedule();
    }

    @Override
    public void onConnected(Link endpoint) {
        backoff.cancel();
        attempts = 0;
        listener.onOpened();
    }

    public void tryConnect() {
        if (link.isOpen())
            return;

        attempts++;
        // give up after 8 attempts
        if (attempts > 8) {
            // The ninth call without an intervening connect or disconnect reports failure, and
            // every later call reports it again, because the count keeps rising.
            backoff.cancel();
            listener.onFailed();
        } else {
            if (attempts > 1) {
                System.out.println("Attempting to connect (try " + attempts + ")...");
            }

            // The retry is scheduled before the callbacks are asked to connect, so if the link
            // does not open, the timer calls tryConnect again; onConnected cancels it.
            backoff.schedule();
            callbacks.onConnect(link);
        }
    }

    public void requestClose() {
        if (initiator)
            link.send(new CloseMessage());
        else
            link.send(new ShutdownMessage());
    }

    public void setListener(ConnectionEvents listener) {
        this.listener = listener;
    }

    public interface ConnectionCallbacks {
        void onConnect(Link link);

        void onClosed(Link link);
    }

    public interface ConnectionEvents {
        void onOpened();

        void onClosed();

        void onFailed();
    }
}
