/*
 * Tries to start each module with one random local id and a shared set of callbacks, which keep a
 * map from peer id to ConnectionBuilder. A peer found for the first time gets a builder and a
 * discovered event, and a lost peer's builder is removed with a removed event. An incoming socket
 * is wrapped in a TcpLink and a Connection. The found and lost listeners run on the executor,
 * while the connection listener runs on the module's calling thread. createConnection opens
 * outgoing links, and it needs a builder, which only exists once start has run.
 */
package transport.core;

import transport.core.modules.Module;
import transport.frames.Link;
import transport.frames.Reconnector;
import transport.peers.Peer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The local end of the transport: it runs the modules that find peers, reports peers found and
 * lost, opens connections to peers and hands over the connections that peers open to it.
 */
public class ConnectionFactory {

    public enum State {
        STOPPED, STARTED
    }

    /** Listener of a connection builder (kept for the builder's callers). */
    public interface Listener {
    }

    public interface PeerDiscoveredListener {
        void onPeerDiscovered(ConnectionBuilder builder);
    }

    public interface PeerRemovedListener {
        void onPeerRemoved(ConnectionBuilder builder);
    }

    public interface ConnectionListener {
        void onConnection(ConnectionBuilder builder, Connection connection);
    }

    private final List<? extends Module> modules;
    private final Executor executor;
    /**
     * Fixed for the factory's life. Modules announce it, and an outgoing link sends it before
     * anything else.
     */
    private final UUID localId = UUID.randomUUID();
    private final Map<UUID, ConnectionBuilder> builders = new ConcurrentHashMap<>();
    /**
     * This field is volatile so getState sees the latest value from any thread. STARTED is set
     * even when some modules failed to start.
     */
    private volatile State state = State.STOPPED;
    private PeerDiscoveredListener discoveredListener;
    private PeerRemovedListener removedListener;
    private ConnectionListener connectionListener;

    public ConnectionFactory(List<? extends Module> modules, Executor executor) {
        this.modules = modules;
        this.executor = executor;
    }

    public UUID getLocalId() {
        return localId;
    }

    public State getState() {
        return state;
    }

    public void start(PeerDiscoveredListener discovered, PeerRemovedListener removed, ConnectionListener connection) {
        discoveredListener = discovered;
        removedListener = removed;
        connectionListener = connection;
        Module.Callbacks callbacks = new Module.Callbacks() {
            @Override
            public void onPeerFound(Peer peer) {
                ConnectionBuilder builder = new ConnectionBuilder(ConnectionFactory.this, peer);
                // putIfAbsent keeps the first builder for a peer id, so a peer reported twice is
                // announced once and the duplicate's new builder is discarded.
                if (builders.putIfAbsent(peer.getId(), builder) == null && discoveredListener != null) {
                    executor.execute(() -> discoveredListener.onPeerDiscovered(builder));
                }
            }

            @Override
            public void onPeerLost(Peer peer) {
                // Removing through the map turns a second loss report for the same peer into a
                // no-op.
                ConnectionBuilder builder = builders.remove(peer.getId());
                if (builder != null && removedListener != null) {
                    executor.execute(() -> removedListener.onPeerRemoved(builder));
                }
            }

            @Override
            public void onIncoming(UUID peerId, Socket socket) {
                accept(peerId, socket);
            }
        };
        for (Module module : modules) {
            try {
                module.start(localId, callbacks);
            } catch (Exception e) {
                System.err.println("Cannot start " + module + ": " + e);
            }
        }
        state = State.STARTED;
    }

    public void stop() {
        for (Module module : modules) {
            module.stop();
        }
        // Builders are dropped without removed events, so listeners hear nothing more of peers
        // still known at stop.
        builders.clear();
        state = State.STOPPED;
    }

    private void accept(UUID peerId, Socket socket) {
        ConnectionBuilder builder = builders.get(peerId);
        // An unknown peer, such as one that connected before its announcement arrived, gets a
        // builder addressed by the socket's remote address and port. That builder is not stored in
        // the map.
        if (builder == null) {
            builder = new ConnectionBuilder(this, new Peer(peerId, new InetSocketAddress(socket.getInetAddress(), socket.getPort())));
        }
        try {
            TcpLink link = new TcpLink(builder.getPeer(), socket);
            Connection connection = new Connection(link, localId, executor, false, callbacks());
            if (connectionListener != null) {
                // The listener gets the connection before connected() starts the reader thread, so
                // it can attach its own listeners before any frame is dispatched.
                connectionListener.onConnection(builder, connection);
            }
            link.connected();
        } catch (IOException e) {
            System.err.println("Cannot accept a connection from " + peerId + ": " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Reconnector.ConnectionCallbacks callbacks() {
        return new Reconnector.ConnectionCallbacks() {
            // Shared by incoming and outgoing connections: connecting opens a TcpLink, and closing
            // closes whatever link is given.
            @Override
            public void onConnect(Link link) {
                if (link instanceof TcpLink) {
                    ((TcpLink) link).open();
                }
            }

            @Override
            public void onClosed(Link link) {
                link.close();
            }
        };
    }

    /** A connection to the peer of the (first) builder, opened at once. */
    Connection createConnection(Set<ConnectionBuilder> connectionBuilders) {
        // Only the first builder in the set's iteration order is used. An empty set makes get(0)
        // throw IndexOutOfBoundsException.
        ConnectionBuilder builder = new ArrayList<>(connectionBuilders).get(0);
        TcpLink link = new TcpLink(builder.getPeer(), localId);
        Connection connection = new Connection(link, localId, executor, true, callbacks());
        connection.connect();
        return connection;
    }
}
