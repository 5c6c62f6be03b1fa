/**
 * ChaCha20-Poly1305 AEAD (RFC 8439). Output of seal is ciphertext followed by
 * the 16-byte tag. The MAC is computed with {@link Poly1305State}.
 */
public final class ChaCha20Poly1305 {

    private static final int TAG_LEN = 16;

    private ChaCha20Poly1305() { }

    /** Encrypts plaintext and returns ciphertext || tag. */
    public static byte[] seal(byte[] plaintext, byte[] key32, byte[] nonce12, byte[] aad) {
        checkParams(key32, nonce12);
        // The last 16 bytes of the output are left for the tag.
        byte[] out = new byte[plaintext.length + TAG_LEN];
        xorStream(key32, nonce12, plaintext, 0, plaintext.length, out);
        // The tag is taken over the ciphertext already in out, so encryption must come first.
        computeTag(key32, nonce12, aad, out, plaintext.length, out, plaintext.length);
        return out;
    }

    /**
     * Verifies the tag and returns the plaintext. Throws IllegalStateException
     * when the input is shorter than a tag or the tag does not match.
     */
    public static byte[] open(byte[] ciphertextAndTag, byte[] key, byte[] nonce, byte[] aad) {
        checkParams(key, nonce);
        if (ciphertextAndTag == null || ciphertextAndTag.length < TAG_LEN) {
            throw new IllegalStateException("ciphertext too short");
        }
        int ctLen = ciphertextAndTag.length - TAG_LEN;
        byte[] tag = new byte[TAG_LEN];
        // The tag is checked before anything is decrypted; a bad tag yields no plaintext.
        computeTag(key, nonce, aad, ciphertextAndTag, ctLen, tag, 0);
        int diff = 0;
        // All 16 bytes are compared without stopping at the first difference.
        for (int i = 0; i < TAG_LEN; i++) {
            diff |= tag[i] ^ ciphertextAndTag[ctLen + i];
        }
        if (diff != 0) {
            throw new IllegalStateException("bad tag");
        }
        byte[] plain = new byte[ctLen];
        xorStream(key, nonce, ciphertextAndTag, 0, ctLen, plain);
        return plain;
    }

    private static void checkParams(byte[] key, byte[] nonce) {
        if (key == null || key.length != 32 || nonce == null || nonce.length != 12) {
            throw new IllegalArgumentException("key must be 32 bytes, nonce 12 bytes");
        }
    }

    /** Poly1305 over aad, pad16, ct[0..ctLen), pad16, le64(aadLen), le64(ctLen). */
    private static void computeTag(byte[] key, byte[] nonce, byte[] aad,
                                   byte[] ct, int ctLen, byte[] tagOut, int tagOff) {
        byte[] block = new byte[64];
        // Block counter 0 gives the one-time Poly1305 key; the key stream starts at counter 1, so
        // the two never overlap.
        chachaBlock(key, 0, nonce, block);
        byte[] otk = new byte[32];
        System.arraycopy(block, 0, otk, 0, 32);
        int aadLen = aad == null ? 0 : aad.length;

        Poly1305State mac = new Poly1305State((byte) 0);
        mac.setKey(otk);
        if (aadLen > 0) mac.update(aad, 0, aadLen);
        mac.flushPartial();
        mac.update(ct, 0, ctLen);
        mac.flushPartial();
        byte[] lens = new byte[16];
        // Each length is a 64-bit little-endian value; the upper four bytes stay zero from the new
        // array, as int lengths fit in 32 bits.
        ByteWords.storeWord(aadLen, lens, 0);
        ByteWords.storeWord(ctLen, lens, 8);
        mac.update(lens, 0, 16);
        mac.finalizeTag(tagOut, tagOff);
    }

    /** XORs in[inOff..inOff+len) with the key stream from counter 1 into out[0..len). */
    private static void xorStream(byte[] key, byte[] nonce, byte[] in, int inOff, int len, byte[] out) {
        byte[] block = new byte[64];
        int counter = 1;
        for (int pos = 0; pos < len; pos += 64) {
            chachaBlock(key, counter++, nonce, block);
            // The last block is used in part: for len 100, block 1 covers 64 bytes and block 2 the
            // remaining 36.
            int n = len - pos < 64 ? len - pos : 64;
            for (int i = 0; i < n; i++) {
                out[pos + i] = (byte) (in[inOff + pos + i] ^ block[i]);
            }
        }
    }

    /** One ChaCha20 block (RFC 8439 section 2.3) written to out[0..64). */
    private static void chachaBlock(byte[] key, int counter, byte[] nonce, byte[] out) {
        int[] s = new int[16];
        s[0] = 0x61707865;
        s[1] = 0x3320646e;
        s[2] = 0x79622d32;
        s[3] = 0x6b206574;
        for (int i = 0; i < 8; i++) {
            s[4 + i] = ByteWords.loadWord(key, i * 4);
        }
        s[12] = counter;
        s[13] = ByteWords.loadWord(nonce, 0);
        s[14] = ByteWords.loadWord(nonce, 4);
        s[15] = ByteWords.loadWord(nonce, 8);

        int[] x = new int[16];
        System.arraycopy(s, 0, x, 0, 16);
        // Ten double rounds, columns then diagonals, make the 20 ChaCha20 rounds.
        for (int i = 0; i < 10; i++) {
            quarterRound(x, 0, 4, 8, 12);
            quarterRound(x, 1, 5, 9, 13);
            quarterRound(x, 2, 6, 10, 14);
            quarterRound(x, 3, 7, 11, 15);
            quarterRound(x, 0, 5, 10, 15);
            quarterRound(x, 1, 6, 11, 12);
            quarterRound(x, 2, 7, 8, 13);
            quarterRound(x, 3, 4, 9, 14);
        }
        for (int i = 0; i < 16; i++) {
            // The input state is added back word by word, wrapping mod 2^32.
            ByteWords.storeWord(x[i] + s[i], out, i * 4);
        }
    }

    private static void quarterRound(int[] x, int a, int b, int c, int d) {
        x[a] += x[b]; x[d] = rotl(x[d] ^ x[a], 16);
        x[c] += x[d]; x[b] = rotl(x[b] ^ x[c], 12);
        x[a] += x[b]; x[d] = rotl(x[d] ^ x[a], 8);
        x[c] += x[d]; x[b] = rotl(x[b] ^ x[c], 7);
    }

    private static int rotl(int v, int n) {
        return (v << n) | (v >>> (32 - n));
    }
}
