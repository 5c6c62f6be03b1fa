package phonelinkstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Backend stand-in (stands in for the PhoneLink server): builds answer frames in the record
 * format the RetroRelay client reads: byte 2, then records of type byte, field count and
 * fields of a 2-byte big-endian length plus UTF-8 bytes.
 */
public final class Frame {
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();

    /** Appends one record; type is the signed record byte (e.g. -128, 20, -126). */
    public Frame rec(int type, String... fields) {
        records.write(type & 0xFF);
        records.write(fields.length);
        for (String f : fields) {
            byte[] b = (f == null ? "" : f).getBytes(StandardCharsets.UTF_8);
            records.write((b.length >> 8) & 0xFF);
            records.write(b.length & 0xFF);
            records.write(b, 0, b.length);
        }
        return this;
    }

    /** Appends the records of another frame. */
    public Frame append(Frame other) {
        byte[] b = other.records.toByteArray();
        records.write(b, 0, b.length);
        return this;
    }

    public boolean isEmpty() {
        return records.size() == 0;
    }

    /** The whole frame, version byte first. */
    public byte[] bytes() {
        byte[] body = records.toByteArray();
        byte[] out = new byte[body.length + 1];
        out[0] = 2;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }
}
