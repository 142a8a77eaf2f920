package transport.core.modules;

import transport.peers.Peer;

import java.net.Socket;
import java.util.UUID;

/**
 * A way of finding peers and accepting their connections (a network medium).
 */
public interface Module {

    /** What a module reports to the connection factory. */
    interface Callbacks {
        void onPeerFound(Peer peer);

        void onPeerLost(Peer peer);

        /** A peer opened a connection to us; its id was the first thing it sent. */
        void onIncoming(UUID peerId, Socket socket);
    }

    void start(UUID localId, Callbacks callbacks) throws Exception;

    void stop();
}
