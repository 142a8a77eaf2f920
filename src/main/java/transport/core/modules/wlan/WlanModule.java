/*
 * Implements Module over UDP and TCP. start opens a TCP server on a free port and a datagram
 * socket on the discovery port, then starts three daemon threads named after the module. Announce
 * sends "id port" about once a second and expires peers not heard from for five seconds. Discover
 * reads other modules' announcements into lastSeen and peers and reports new ones. Accept takes
 * TCP connections, and each connection's peer id is read on its own Handshake thread before the
 * socket is handed on. stop clears running and closes both sockets, which ends the blocked
 * threads.
 */
package transport.core.modules.wlan;

import transport.core.modules.Module;
import transport.peers.Peer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds peers on the local network: every second it announces "id port" by UDP multicast and
 * listens for the announcements of others; a peer not heard for five seconds is lost. Peers
 * connect to the TCP port announced.
 */
public class WlanModule implements Module {
    /**
     * Address of the discovery: setting WLAN_GROUP (env, else system property wlan.group). A multicast
     * group is joined; any other address (a broadcast one, e.g. 127.255.255.255 on the loopback of a
     * machine without a multicast route) is only sent to. "address:port" uses that port instead of
     * 45445 (peers that should not see each other, e.g. two test runs on one machine, use two ports).
     */
    private static final String GROUP = System.getenv("WLAN_GROUP") != null ? System.getenv("WLAN_GROUP") : System.getProperty("wlan.group");
    /**
     * The port used when the setting has no port part.
     */
    private static final int DISCOVERY_PORT = 45445;
    private static final long ANNOUNCE_MS = 1000;
    private static final long LOST_AFTER_MS = 5000;

    private final String name;
    /**
     * lastSeen holds the time of each peer's latest announcement, and peers holds those already
     * reported as found, so both maps are updated together.
     */
    private final Map<UUID, Long> lastSeen = new ConcurrentHashMap<>();
    private final Map<UUID, Peer> peers = new ConcurrentHashMap<>();
    private volatile boolean running;
    private MulticastSocket discovery;
    private ServerSocket server;

    public WlanModule(String name) {
        this.name = name;
    }

    @Override
    public void start(UUID localId, Callbacks callbacks) throws IOException {
        // Without the setting, start fails with an IOException.
        if (GROUP == null) {
            throw new IOException("WLAN_GROUP is not set");
        }
        running = true;
        // Port 0 picks any free port. The announcement carries it, so peers know where to connect.
        server = new ServerSocket(0);
        int colon = GROUP.indexOf(':') == GROUP.lastIndexOf(':') ? GROUP.indexOf(':') : -1; // not in an IPv6 address
        int port = colon < 0 ? DISCOVERY_PORT : Integer.parseInt(GROUP.substring(colon + 1));
        InetAddress group = InetAddress.getByName(colon < 0 ? GROUP : GROUP.substring(0, colon));
        discovery = new MulticastSocket(port);
        // The argument is a disable flag, so false asks for loopback on, letting runs on one
        // machine hear each other. The module's own announcements are skipped by id in Discover.
        discovery.setLoopbackMode(false);
        if (group.isMulticastAddress()) {
            discovery.joinGroup(group);
        }
        // A 36-character UUID, a space and a port of at most five digits fit well inside the
        // 128-byte receive buffer.
        byte[] announcement = (localId + " " + server.getLocalPort()).getBytes(StandardCharsets.UTF_8);

        daemon("Announce", () -> {
            while (running) {
                try {
                    discovery.send(new DatagramPacket(announcement, announcement.length, group, port));
                    long now = System.currentTimeMillis();
                    // A ConcurrentHashMap allows removing entries while iterating. Dropping the
                    // peer from peers lets a later announcement report it as found again.
                    for (Map.Entry<UUID, Long> entry : lastSeen.entrySet()) {
                        if (now - entry.getValue() > LOST_AFTER_MS) {
                            lastSeen.remove(entry.getKey());
                            Peer lost = peers.remove(entry.getKey());
                            if (lost != null) {
                                callbacks.onPeerLost(lost);
                            }
                        }
                    }
                    Thread.sleep(ANNOUNCE_MS);
                } catch (IOException | InterruptedException e) {
                    // Any send failure or interrupt ends this thread, and with it the expiry of
                    // lost peers.
                    return;
                }
            }
        });
        daemon("Discover", () -> {
            byte[] buffer = new byte[128];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(packet);
                    // Part 0 is the id and part 1 is the TCP port; the peer's address comes from
                    // the packet's sender.
                    String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
                    UUID id = UUID.fromString(parts[0]);
                    if (id.equals(localId)) {
                        continue;
                    }
                    // Every announcement refreshes the time, but only a first one, or one after
                    // expiry, creates a Peer, so a known peer's new port is not picked up.
                    lastSeen.put(id, System.currentTimeMillis());
                    // A malformed datagram, such as a bad UUID or a missing or non-numeric port,
                    // throws a RuntimeException and is skipped.
                    if (!peers.containsKey(id)) {
                        Peer peer = new Peer(id, new InetSocketAddress(packet.getAddress(), Integer.parseInt(parts[1])));
                        peers.put(id, peer);
                        callbacks.onPeerFound(peer);
                    }
                } catch (IOException e) {
                    return;
                } catch (RuntimeException e) {
                    // not an announcement of ours
                }
            }
        });
        daemon("Accept", () -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    // Reading the id on its own thread stops a slow client from holding up accept.
                    // The id is the two longs that TcpLink.open writes first.
                    daemon("Handshake", () -> {
                        try {
                            DataInputStream in = new DataInputStream(socket.getInputStream());
                            UUID peerId = new UUID(in.readLong(), in.readLong());
                            callbacks.onIncoming(peerId, socket);
                        } catch (IOException e) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                                // already closed
                            }
                        }
                    });
                } catch (IOException e) {
                    // An accept error while still running is ignored, and accept is tried again.
                    if (!running) {
                        return;
                    }
                }
            }
        });
    }

    private void daemon(String what, Runnable body) {
        Thread thread = new Thread(body, name + what);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        // This is cleared first so the threads woken by the closed sockets see it and exit instead
        // of retrying.
        running = false;
        if (discovery != null) {
            discovery.close();
        }
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        // Known peers are forgotten without onPeerLost calls.
        lastSeen.clear();
        peers.clear();
    }

    @Override
    public String toString() {
        return name;
    }
}
