import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stream decoder for a bundle: a protocol version byte followed by typed
 * chunks, written out to a BundleSink. A stream whose first chunk is not a
 * version chunk (0x8f) is collected as plain bytes instead.
 *
 * Each chunk is a type byte and a count byte, followed by that many blocks
 * of a two-byte big-endian length and that many payload bytes.
 */
final class BundleDecoder extends OutputStream {

    private final BundleSink store;
    private final Action listener;

    // Parser state machine
    private static final int WAITING_FOR_TYPE = 0;
    private static final int WAITING_FOR_COUNT = 1;
    private static final int WAITING_FOR_LEN_HI = 2;
    private static final int WAITING_FOR_LEN_LO = 3;
    private static final int READING_PAYLOAD = 4;
    // Initial state: the single leading protocol version byte.
    private static final int WAITING_FOR_VERSION_BYTE = 5;

    private int state = WAITING_FOR_VERSION_BYTE;
    private byte currentByte;
    private int chunksLeft;
    private int blockLength;
    private int highByte;
    private int remaining;

    // Decided by the first type byte: anything but a version chunk (0x8f)
    // switches to plain mode, where the bytes are collected in plainBuffer.
    private boolean firstByteSeen = false;
    private boolean plainMode = false;

    // Setting chunks (0x8e): the payload names the key under which the
    // following plain bytes are stored.
    private boolean dataFlag;
    private final ByteArrayOutputStream settingBuffer = new ByteArrayOutputStream();
    private String settingKey = null;

    private final ByteArrayOutputStream plainBuffer = new ByteArrayOutputStream();

    private boolean versionFlag;

    // Version string from the first version chunk; versionReceived is set
    // once it has been seen.
    private String version = null;
    private boolean versionReceived = false;
    private final ByteArrayOutputStream versionBuffer = new ByteArrayOutputStream();

    // Set for chunks whose bytes are dropped: 0x8d chunks and any version
    // chunk after the first.
    private boolean skipFlag;

    // Set by the type-byte dispatch to route READING_PAYLOAD bytes into the
    // right per-type buffer (null for version, task and skipped chunks and
    // for types without a registered buffer).
    private ByteArrayOutputStream currentSubBuffer;

    // Task record chunks (0x9a)
    private boolean taskFlag = false;
    private final ByteArrayOutputStream taskBuffer = new ByteArrayOutputStream();
    // Payload of the first block of a task record, used as its key; taskBuffer
    // keeps the whole record including its framing.
    private final ByteArrayOutputStream taskHeaderBuffer = new ByteArrayOutputStream();
    private int taskCount = 0;
    // Key of the task records being accumulated in taskKeyBuffer; they are
    // stored when a record with another key arrives or on finish().
    private String currentTaskKey = null;
    private ByteArrayOutputStream taskKeyBuffer = null;

    // Per-type buffers for the type bytes given to the constructor
    private final Hashtable bufferByType;

    // Set once finish() has written everything
    private boolean finished = false;

    BundleDecoder(BundleSink store, byte[] updateTypes, Action listener) {
        this.store = store;
        this.listener = listener;
        if (updateTypes != null && updateTypes.length > 0) {
            bufferByType = new Hashtable();
            for (int i = 0; i < updateTypes.length; i++) {
                // A repeated type byte replaces the earlier entry, so each type gets one buffer.
                bufferByType.put(new Byte(updateTypes[i]), new ByteArrayOutputStream());
            }
        } else {
            // With no per-type buffers, every type other than the special ones falls through to
            // plainBuffer.
            bufferByType = null;
        }
    }

    // --- OutputStream interface ---

    public final void write(byte[] data, int offset, int length) throws IOException {
        // While a payload is being read, copy up to `remaining` bytes at once
        // into the current destination buffer; framing bytes go through
        // write(int).
        int i = offset;
        int end = offset + length;
        while (i < end) {
            if (state == READING_PAYLOAD && remaining > 0) {
                int avail = end - i;
                int run = avail > remaining ? remaining : avail;
                // This branch order matches the READING_PAYLOAD case of write(int), so bulk and
                // single-byte writes route payload bytes the same way.
                if (versionFlag) {
                    versionBuffer.write(data, i, run);
                } else if (skipFlag) {
                    // discard (skipped chunk)
                } else if (taskFlag) {
                    taskBuffer.write(data, i, run);
                    // Only the first block of a task record, where taskCount is still 0, feeds the
                    // record key.
                    if (taskCount == 0) taskHeaderBuffer.write(data, i, run);
                } else if (currentSubBuffer != null) {
                    currentSubBuffer.write(data, i, run);
                } else if (dataFlag) {
                    settingBuffer.write(data, i, run);
                } else {
                    plainBuffer.write(data, i, run);
                }
                i += run;
                remaining -= run;
                // A run that stops short of the block end leaves state and remaining as they are,
                // so a block may span several write calls.
                if (remaining == 0) advanceChunk();
                continue;
            }
            write(data[i] & 0xff);
            i++;
        }
    }

    public final void write(int b) throws IOException {
        // Callers may pass any int, and only the low 8 bits are a stream byte.
        b = b & 0xff;
        switch (state) {
            case WAITING_FOR_TYPE:
                currentByte = (byte) b;

                // The first type byte decides the mode: anything but a
                // version chunk (0x8f) is collected as plain bytes.
                if (!firstByteSeen) {
                    firstByteSeen = true;
                    // This is decided once. In plain mode the routing flags below are never set,
                    // so every later count, length and payload byte also lands in plainBuffer.
                    plainMode = currentByte != (byte) 0x8f;
                }
                if (plainMode) {
                    plainBuffer.write(b);
                    state = WAITING_FOR_COUNT;
                    break;
                }

                // Chunk framing is kept in the destination buffer for task and per-type chunks,
                // but setting and version framing is never stored.
                dataFlag = (currentByte == (byte) 0x8e);
                taskFlag = (currentByte == (byte) 0x9a);
                versionFlag = (currentByte == (byte) 0x8f);
                // Skip 0x8d chunks and any version chunk after the first.
                skipFlag = (currentByte == (byte) 0x8d) ||
                           (versionFlag && versionReceived);
                // Dup 0x8f - discard.
                if (skipFlag) versionFlag = false;

                if (versionFlag) {
                    versionBuffer.reset();
                    currentSubBuffer = null;
                } else if (taskFlag) {
                    taskBuffer.reset();
                    taskHeaderBuffer.reset();
                    taskCount = 0;
                    // The stored record keeps its type byte and framing, not just the payloads.
                    taskBuffer.write(b);
                    currentSubBuffer = null;
                } else if (skipFlag) {
                    currentSubBuffer = null;
                } else {
                    // Route any other type byte to its per-type buffer if
                    // the caller registered one; otherwise non-setting
                    // bytes go to plainBuffer.
                    currentSubBuffer = (bufferByType == null)
                            ? null
                            : (ByteArrayOutputStream) bufferByType.get(new Byte(currentByte));
                    if (currentSubBuffer != null) currentSubBuffer.write(b);
                    else if (!dataFlag) plainBuffer.write(b);
                }

                state = WAITING_FOR_COUNT;
                break;

            case WAITING_FOR_COUNT:
                // The count is 0 to 255. Zero ends the chunk at once with no blocks.
                chunksLeft = b;
                // For a setting chunk the count byte only clears settingBuffer, so the key comes
                // from this chunk alone.
                if (!versionFlag && !skipFlag) {
                    if (taskFlag) taskBuffer.write(b);
                    else if (currentSubBuffer != null) currentSubBuffer.write(b);
                    else if (!dataFlag) plainBuffer.write(b);
                    else settingBuffer.reset();
                }
                if (chunksLeft == 0) {
                    finishField();
                } else {
                    state = WAITING_FOR_LEN_HI;
                }
                break;

            case WAITING_FOR_LEN_HI:
                highByte = b;
                if (!versionFlag && !skipFlag) {
                    if (taskFlag) taskBuffer.write(b);
                    else if (currentSubBuffer != null) currentSubBuffer.write(b);
                    else if (!dataFlag) plainBuffer.write(b);
                }
                state = WAITING_FOR_LEN_LO;
                break;

            case WAITING_FOR_LEN_LO:
                // The length is 0 to 65535. For example, hi 0x01 and lo 0x02 give 258.
                blockLength = (highByte << 8) | b;
                if (!versionFlag && !skipFlag) {
                    if (taskFlag) taskBuffer.write(b);
                    else if (currentSubBuffer != null) currentSubBuffer.write(b);
                    else if (!dataFlag) plainBuffer.write(b);
                }
                remaining = blockLength;
                // A zero-length block moves to the next block without entering READING_PAYLOAD.
                if (remaining == 0) {
                    advanceChunk();
                } else {
                    state = READING_PAYLOAD;
                }
                break;

            case READING_PAYLOAD:
                if (versionFlag) versionBuffer.write(b);
                else if (skipFlag) { /* discard */ }
                else {
                    if (taskFlag) {
                        taskBuffer.write(b);
                        if (taskCount == 0) taskHeaderBuffer.write(b);
                    } else if (currentSubBuffer != null) {
                        currentSubBuffer.write(b);
                    } else {
                        if (dataFlag) settingBuffer.write(b);
                        else plainBuffer.write(b);
                    }
                }
                remaining--;
                if (remaining == 0) advanceChunk();
                break;

            case WAITING_FOR_VERSION_BYTE:
                // The stream starts with a protocol version byte, which must be 2.
                if ((byte) b != 2) {
                    throw new IOException("bundle: bad protocol version byte");
                }
                // An empty stream never gets past this state, so versionReceived stays false and
                // finish() writes nothing.
                state = WAITING_FOR_TYPE;
                break;
        }
    }

    private void advanceChunk() throws IOException {
        // Count finished blocks of a task record
        if (taskFlag) taskCount++;
        chunksLeft--;
        if (chunksLeft > 0) {
            state = WAITING_FOR_LEN_HI;
        } else {
            finishField();
        }
    }

    private void finishField() throws IOException {
        if (versionFlag) {
            // First version chunk: store the trimmed version string. Later
            // version chunks are skipped.
            String v;
            try {
                v = new String(versionBuffer.toByteArray(), "UTF-8");
            } catch(UnsupportedEncodingException ex) {
                // Should never happen
                v = new String(versionBuffer.toByteArray());
            }
            v = v.trim();
            // A version made only of whitespace fails the whole stream.
            if (v.length() == 0) {
                throw new IOException("bundle: empty CMD_BUNDLE_VERSION");
            }
            version = v;
            store.setVersion(v);
            versionReceived = true;
            versionBuffer.reset();
            versionFlag = false;
        } else if (dataFlag) {
            // Bytes gathered under the previous setting key must be stored before the key is
            // replaced. Clearing plainBuffer then starts the new key's value empty.
            flushSetting();
            String key;
            try {
                key = new String(settingBuffer.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                key = new String(settingBuffer.toByteArray());
            }
            settingKey = key;
            settingBuffer.reset();
            plainBuffer.reset();
        } else if (taskFlag) {
            // taskHeaderBuffer holds the first block's payload, the key of
            // this record. Records with the same key are accumulated in
            // taskKeyBuffer and stored once the key changes.
            String chunkHeader;
            try {
                chunkHeader = new String(taskHeaderBuffer.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                chunkHeader = new String(taskHeaderBuffer.toByteArray());
            }
            // A task record whose first block is empty is dropped.
            if (chunkHeader.length() != 0) {
                // A change of key stores the records collected for the previous key. A key that
                // comes back later starts a new buffer and is written again.
                if (currentTaskKey == null || !chunkHeader.equals(currentTaskKey)) {
                    flushTaskKey();
                    currentTaskKey = chunkHeader;
                    taskKeyBuffer = new ByteArrayOutputStream();
                }
                try {
                    byte[] whole = taskBuffer.toByteArray();
                    taskKeyBuffer.write(whole, 0, whole.length);
                } catch (java.lang.Exception ignore) {}
            }
            taskFlag = false;
        }
        // Per-chunk routing is cleared so the next type byte starts fresh.
        currentSubBuffer = null;
        skipFlag = false;
        state = WAITING_FOR_TYPE;
    }

    private void flushTaskKey() {
        if (currentTaskKey == null || taskKeyBuffer == null) return;
        byte[] buf = taskKeyBuffer.toByteArray();
        if (buf.length == 0) return;
        byte[] result = new byte[buf.length + 1];
        // The leading 2 is the same marker byte put before every stored entry and before the plain
        // bytes.
        result[0] = (byte) 2;
        System.arraycopy(buf, 0, result, 1, buf.length);
        store.writeEntry(AppUtils.listViewRowsKey(currentTaskKey), result);
    }

    /**
     * Writes all collected sections to the store and closes it. Returns the
     * bundle version, or null if no version chunk was seen or writing failed.
     */
    final String finish() {
        // Without a version chunk nothing is stored and the store is left open.
        if (!versionReceived) return null;
        try {
            // The last setting's value and the last task key are only stored here, because nothing
            // later in the stream triggers them.
            flushSetting();
            // Flush all per-type buffers
            if (bufferByType != null) {
                // Hashtable enumeration order is unspecified, so per-type entries are written in
                // no fixed order.
                Enumeration keys = bufferByType.keys();
                while (keys.hasMoreElements()) {
                    Byte key = (Byte) keys.nextElement();
                    ByteArrayOutputStream buf = (ByteArrayOutputStream) bufferByType.get(key);
                    byte[] data = buf.toByteArray();
                    if (data.length == 0) continue;
                    String storeKey = null;
                    switch (key.byteValue()) {
                        case (byte) 0x94: storeKey = "__store/tasks"; break;
                        case (byte) 0x95: storeKey = "__store/projects"; break;
                        case (byte) 0x96: storeKey = "__store/labels"; break;
                        case (byte) 0x97: storeKey = "__store/filters"; break;
                        case (byte) 0x9c: storeKey = "__store/steps"; break;
                        case (byte) 0x9d: storeKey = "__store/sections"; break;
                        case (byte) 0x99: storeKey = "__store/listviewheaders"; break;
                        case (byte) 0x9b: storeKey = "__store/habits"; break;
                        case (byte) 0x9e: storeKey = "__store/events"; break;
                        case (byte) 0x9f: storeKey = "__store/calendars"; break;
                    }
                    // Registered types with no case above are collected but never stored.
                    if (storeKey != null) {
                        byte[] result = new byte[data.length + 1];
                        result[0] = (byte) 2;
                        System.arraycopy(data, 0, result, 1, data.length);
                        store.writeEntry(storeKey, result);
                    }
                }
            }
            flushTaskKey();
            // The store is closed only after every entry is written. The listener fires after
            // that.
            store.close();
            if (listener != null) {
                listener.onComplete();
            }
            finished = true;
            return version;
        } catch (Exception e) {
            // Any failure while writing aborts the store, and versionReceived is still true at
            // this point, so abort() acts.
            abort();
            return null;
        }
    }

    /**
     * Returns the plain-mode bytes prefixed with a 2 byte, or null when the
     * stream was a versioned bundle or no bytes were collected.
     */
    final byte[] toPlainBytes() {
        if (!plainMode) return null;
        byte[] data = plainBuffer.toByteArray();
        if (data.length == 0) return null;
        byte[] result = new byte[data.length + 1];
        result[0] = (byte) 2;
        System.arraycopy(data, 0, result, 1, data.length);
        return result;
    }

    final void abort() {
        // This makes abort() act at most once, and never after a successful finish() or before a
        // version was seen.
        if (!versionReceived || finished) {
            return;
        }
        store.abortWrite();
        if (listener != null) {
            listener.onComplete();
        }
        // Clearing versionReceived makes a later finish() or abort() do nothing.
        versionReceived = false;
    }

    private void flushSetting() {
        if (settingKey == null) {
            return;
        }
        // In versioned mode plainBuffer also holds the type, count, length and payload bytes of
        // unregistered chunk types seen since the key.
        byte[] data = plainBuffer.toByteArray();
        if (data.length == 0) {
            return;
        }
        // Store the bytes collected since the last setting chunk under that
        // setting's key.
        byte[] result = new byte[data.length + 1];
        result[0] = (byte) 2;
        System.arraycopy(data, 0, result, 1, data.length);
        // This does not clear plainBuffer, and the caller in finishField does that.
        store.writeEntry(ApiUrls.BASE_URL + settingKey, result);
    }
}
