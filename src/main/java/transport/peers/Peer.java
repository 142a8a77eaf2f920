package transport.peers;

import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Another device running the transport: its id and the address its connections are accepted on.
 */
public class Peer {
    private final UUID id;
    private final InetSocketAddress address;

    public Peer(UUID id, InetSocketAddress address) {
        this.id = id;
        this.address = address;
    }

    public UUID getId() {
        return id;
    }

    public InetSocketAddress getAddress() {
        return address;
    }
}
