/*
 * Carries frames over a single socket. The socket is either connected by this side in open, which
 * first writes the local id as two longs, or accepted from a peer whose id was already read, then
 * started with connected. Once attached, a daemon thread reads frames and dispatches them by
 * message type, while send writes frames under the object's lock. A read or write failure, or
 * close, drops the socket once and fires the disconnected event.
 */
package transport.core;

import transport.frames.Link;
import transport.frames.messages.Message;
import transport.peers.Peer;
import transport.protocol.ConnectionMessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

/**
 * A link over one TCP socket. Frames are written as [length][type][payload]. The side that opens
 * the socket first sends its own id.
 */
class TcpLink extends Link {
    /**
     * A peer that does not accept the TCP connect within five seconds makes open return false.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Peer peer;
    private final UUID localId;
    /**
     * The reader thread, senders and closeSocket read or clear this from different threads, hence
     * volatile. Null means not open.
     */
    private volatile Socket socket;
    private DataOutputStream out;

    /** A link that will connect to the peer when opened. */
    TcpLink(Peer peer, UUID localId) {
        this.peer = peer;
        this.localId = localId;
    }

    /** A link over a socket a peer has opened to us. */
    TcpLink(Peer peer, Socket socket) throws IOException {
        this.peer = peer;
        // The accepting side never sends its own id, so no local id is kept.
        this.localId = null;
        attach(socket);
    }

    private void attach(Socket socket) throws IOException {
        this.socket = socket;
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Starts reading frames: only once the link is reported connected, when its listeners are all set. */
    private void read() {
        Thread reader = new Thread(this::readLoop, "TcpLinkReader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects to the peer; true when the link is open afterwards. */
    boolean open() {
        if (isOpen()) {
            return true;
        }
        fireConnecting();
        Socket s = new Socket();
        try {
            // The id goes out as the most significant bits, then the least, which is the order the
            // accepting side reads with two readLong calls.
            s.connect(new InetSocketAddress(peer.getAddress().getAddress(), peer.getAddress().getPort()), CONNECT_TIMEOUT_MS);
            DataOutputStream stream = new DataOutputStream(s.getOutputStream());
            stream.writeLong(localId.getMostSignificantBits());
            stream.writeLong(localId.getLeastSignificantBits());
            stream.flush();
            // The socket is attached only after the id is written, so send cannot slip a frame in
            // ahead of the id.
            attach(s);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
            // A failed connect returns false without a disconnected event, since no socket was
            // attached.
            return false;
        }
        read();
        fireConnected();
        return true;
    }

    void connected() {
        read();
        fireConnected();
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // A header is a four-byte length, then one unsigned type byte used as an index
                // into ConnectionMessageType.values(). A negative length or an out-of-range type
                // throws, and the link is closed.
                int length = in.readInt();
                int type = in.readUnsignedByte();
                byte[] payload = new byte[length];
                in.readFully(payload);
                dispatch(ConnectionMessageType.values()[type], ByteBuffer.wrap(payload));
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // Catching OutOfMemoryError as well means that even a huge announced length ends in
            // closeSocket.
            closeSocket();
        }
    }

    @Override
    public Iterable<Peer> getPeers() {
        return Collections.singletonList(peer);
    }

    @Override
    public synchronized void send(Message message) {
        if (!isOpen()) {
            return;
        }
        ByteBuffer payload = message.getPayload();
        byte[] bytes = new byte[payload.remaining()];
        // get advances the payload buffer's position, so sending consumes the message's buffer.
        payload.get(bytes);
        try {
            out.writeInt(bytes.length);
            out.writeByte(message.getType().ordinal());
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            closeSocket();
        }
    }

    @Override
    public void close() {
        fireDisconnecting();
        closeSocket();
    }

    private void closeSocket() {
        Socket s;
        // Swapping the socket out under the lock lets only the first caller close it and fire
        // disconnected, even when the reader and a sender fail together.
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
            fireDisconnected();
        }
    }

    @Override
    public boolean isOpen() {
        Socket s = socket;
        // isConnected stays true after a socket is closed, so isClosed is checked as well.
        return s != null && s.isConnected() && !s.isClosed();
    }
}
