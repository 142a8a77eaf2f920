/*
 * Holds the peer that a connection should reach and asks the factory to create that connection.
 */
package transport.core;

import transport.peers.Peer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

public class ConnectionBuilder {
    private final ConnectionFactory factory;
    private ConnectionFactory.Listener listener;
    private Peer peer;

    ConnectionBuilder(ConnectionFactory factory, Peer peer) {
        this.factory = factory;
        this.peer = peer;
    }

    public Connection build() {
        // The factory takes a set of builders; here the set holds only this one.
        return factory.createConnection(new HashSet<>(Arrays.asList(this)));
    }

    public ConnectionFactory.Listener getListener() {
        return listener;
    }

    Peer getPeer() {
        return peer;
    }

    public UUID getPeerId() {
        return peer.getId();
    }
}
