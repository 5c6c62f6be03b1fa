/**
 * Little-endian 32-bit word helpers for ChaCha20 and Poly1305.
 * (The other byte helpers in the app, e.g. BundleCrypto.readInt, are big-endian.)
 */
final class ByteWords {

    private ByteWords() { }

    /** Reads the little-endian 32-bit word at b[off..off+3]. */
    static int loadWord(byte[] b, int off) {
        // Masking with 0xFF stops negative bytes sign-extending: bytes FF 00 00 00 read as 255,
        // not -1.
        return (b[off] & 0xFF)
                | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    /** Writes v as a little-endian 32-bit word to out[off..off+3]. */
    static void storeWord(int v, byte[] out, int off) {
        out[off] = (byte) v;
        out[off + 1] = (byte) (v >>> 8);
        out[off + 2] = (byte) (v >>> 16);
        out[off + 3] = (byte) (v >>> 24);
    }
}
