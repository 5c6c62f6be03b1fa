import java.io.UnsupportedEncodingException;

/**
 * Seals and opens byte blocks with {@link ChaCha20Poly1305}.
 *
 * Sealed layout:
 *
 *     [ 4-byte big-endian int ][ 12-byte nonce ][ ciphertext ]
 */
public final class BundleCrypto {

    /**
     * Encodes the string as UTF-8 and passes it with the key to
     * {@link HashCodec#hmacSha256}.
     */
    public static byte[] encryptString(String data, byte[] key) {
        byte[] raw;

        try {
            raw = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Should never happen
            raw = data.getBytes();
        }
        return HashCodec.hmacSha256(raw, key);
    }

    // Call counter mixed into the nonce seed so calls in the same
    // millisecond get different seeds.
    private static int counter = 0;

    /**
     * Builds a 12-byte nonce from the HMAC-SHA256, under the key, of a seed
     * (the wall-clock time, the free memory and the call counter) and the
     * plaintext, so two seals share a nonce only when they also share the
     * plaintext.
     */
    private static synchronized byte[] nextNonce(byte[] keyBytes, byte[] plaintext) {
        counter++;
        long seed =
            System.currentTimeMillis() ^
            Runtime.getRuntime().freeMemory() ^
            (((long) counter) << 32);
        byte[] input = new byte[8 + plaintext.length];
        // Writes the seed big-endian into the first 8 bytes, with shifts of 56, 48, … 0, and the
        // plaintext follows from offset 8.
        for (int i = 0; i < 8; i++) input[i] = (byte) (seed >>> (56 - (i << 3)));
        System.arraycopy(plaintext, 0, input, 8, plaintext.length);
        byte[] nonce = new byte[12];
        // Only the first 12 of the 32 HMAC bytes are kept, which is the nonce size the sealed
        // layout reserves.
        System.arraycopy(HashCodec.hmacSha256(keyBytes, input), 0, nonce, 0, 12);
        return nonce;
    }

    /** Encrypts with a fresh nonce; returns the big-endian int, the nonce and the ciphertext. */
    public static byte[] seal(byte[] plaintext, byte[] keyBytes, byte[] aad, int length) {
        byte[] nonce = nextNonce(keyBytes, plaintext);
        byte[] ciphertext = ChaCha20Poly1305.seal(plaintext, keyBytes, nonce, aad);

        // 16 is the 4-byte int plus the 12-byte nonce. The int is the caller's length argument as
        // given, so 258 is written as 00 00 01 02.
        byte[] result = new byte[16 + ciphertext.length];
        result[0] = (byte) (length >> 24);
        result[1] = (byte) (length >>> 16);
        result[2] = (byte) (length >>> 8);
        result[3] = (byte) length;
        System.arraycopy(nonce, 0, result, 4, 12);
        System.arraycopy(ciphertext, 0, result, 16, ciphertext.length);
        return result;
    }

    /**
     * Reads the leading big-endian int of a sealed block. Masking with 0xFF stops sign extension,
     * so 00 00 01 02 gives 258 and FF FF FF FF gives -1.
     */
    public static int readInt(byte [] buffer) {
        return ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) |
                ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
    }

    public static byte[] open(byte[] coded, byte[] keyBytes, byte[] aad) {
        byte[] iv = new byte[12];
        System.arraycopy(coded, 4, iv, 0, 12);

        // Everything after the 16-byte header is ciphertext. Input shorter than 16 bytes makes n
        // negative, and the array allocation then throws.
        int n = coded.length - 4 - 12;
        byte[] cipherText = new byte[n];
        System.arraycopy(coded, 16, cipherText, 0, n);

        try {
            return ChaCha20Poly1305.open(cipherText, keyBytes, iv, aad);
        } catch (IllegalStateException ex) {
            // A failed open yields null.
            return null;
        }
    }
}
