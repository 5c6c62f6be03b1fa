import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Buffers response bytes up to the cap it is given, throwing once a
 * response would exceed it.
 */
final class LimitedOutputStream extends OutputStream {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final int limit;

    LimitedOutputStream(final int maxResponseBytes) {
        this.limit = maxResponseBytes;
    }

    public final void write(final int b) {
        // Checked before writing, so the buffer never exceeds limit. With limit 4, four
        // single-byte writes succeed and the fifth throws.
        if (buffer.size() + 1 > limit) throw new RuntimeException("Response too large");
        buffer.write(b);
    }

    public final void write(final byte[] b, final int off, final int len) {
        // An oversized block is rejected whole, so no part of it is buffered.
        if (buffer.size() + len > limit) throw new RuntimeException("Response too large");
        buffer.write(b, off, len);
    }

    final byte[] toBytes() { return buffer.toByteArray(); }
}
