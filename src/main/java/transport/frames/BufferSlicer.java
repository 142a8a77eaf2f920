package transport.frames;

import java.nio.ByteBuffer;

/**
 * Windows onto one buffer, so that a transfer can send it piece by piece without copying.
 */
public class BufferSlicer {
    private final ByteBuffer buffer;

    public BufferSlicer(ByteBuffer buffer) {
        this.buffer = buffer.duplicate();
    }

    public int length() {
        return buffer.remaining();
    }

    public ByteBuffer slice(int offset, int length) {
        ByteBuffer window = buffer.duplicate();
        window.position(buffer.position() + offset);
        window.limit(buffer.position() + offset + length);
        return window.slice();
    }
}
