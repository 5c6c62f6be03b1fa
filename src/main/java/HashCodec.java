public final class HashCodec {

    /**
     * This is the URL-safe Base64 alphabet, with '-' and '_' in place of '+' and '/'.
     */
    private static final char[] ALPHABET
            = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();


    /**
     * Emits no '=' padding: 4 bytes give 6 characters, not 8. outLen is only the buffer's starting
     * capacity.
     */
    public static String encodeBase64(byte[] data) {
        int len = data.length;
        int outLen = ((len + 2) / 3) * 4;
        StringBuffer sb = new StringBuffer(outLen);
        int pad = 0;
        for (int i = 0; i < len; i += 3) {
            int b = (data[i] & 0xFF) << 16;
            // pad can become nonzero only on the last group, because every earlier group has both
            // following bytes.
            if (i + 1 < len) {
                b |= (data[i + 1] & 0xFF) << 8;
            } else {
                pad++;
            }
            if (i + 2 < len) {
                b |= data[i + 2] & 0xFF;
            } else {
                pad++;
            }
            // Output 4 chars per 3 bytes
            for (int j = 0; j < 4 - pad; j++) {
                // Takes the top 6 of the 24 group bits. Bits shifted past bit 23 are masked off on
                // the next pass.
                int index = (b & 0xFC0000) >> 18;
                sb.append(ALPHABET[index]);
                b <<= 6;
            }
        }
        return sb.toString();
    }

    /**
     * SHA-1 used by hmacSha1; returns the 20-byte big-endian digest.
     */
    private static byte[] sha1(byte[] msg) {
        int len = msg.length;
        // Makes room for the message, the 0x80 marker and the 8-byte bit length, rounded up to
        // 64-byte blocks: 55 bytes fit in 1 block, 56 need 2.
        int totalBlocks = (len + 9 + 63) / 64;
        byte[] padded = new byte[totalBlocks * 64];
        System.arraycopy(msg, 0, padded, 0, len);
        padded[len] = (byte) 0x80;
        // The bit length goes big-endian into the last 8 bytes; the bytes in between stay zero.
        long bitLen = (long) len * 8;
        for (int i = 0; i < 8; i++) {
            padded[padded.length - 1 - i] = (byte) (bitLen >>> (i * 8));
        }
        int h0 = 0x67452301;
        int h1 = 0xEFCDAB89;
        int h2 = 0x98BADCFE;
        int h3 = 0x10325476;
        int h4 = 0xC3D2E1F0;
        int[] w = new int[80];
        for (int chunk = 0; chunk < totalBlocks; chunk++) {
            int offset = chunk * 64;
            for (int i = 0; i < 16; i++) {
                w[i] = ((padded[offset + i * 4] & 0xFF) << 24)
                     | ((padded[offset + i * 4 + 1] & 0xFF) << 16)
                     | ((padded[offset + i * 4 + 2] & 0xFF) << 8)
                     | (padded[offset + i * 4 + 3] & 0xFF);
            }
            for (int i = 16; i < 80; i++) {
                int val = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
                // Rotate left by 1.
                w[i] = (val << 1) | (val >>> 31);
            }
            int a = h0;
            int b = h1;
            int c = h2;
            int d = h3;
            int e = h4;
            for (int i = 0; i < 80; i++) {
                int f;
                int k;
                if (i < 20) {
                    f = (b & c) | (~b & d);
                    k = 0x5A827999;
                } else if (i < 40) {
                    f = b ^ c ^ d;
                    k = 0x6ED9EBA1;
                } else if (i < 60) {
                    f = (b & c) | (b & d) | (c & d);
                    k = 0x8F1BBCDC;
                } else {
                    f = b ^ c ^ d;
                    k = 0xCA62C1D6;
                }
                // All sums wrap modulo 2^32 through int overflow, as the hash requires.
                int temp = ((a << 5) | (a >>> 27)) + f + e + k + w[i];
                e = d;
                d = c;
                c = (b << 30) | (b >>> 2);
                b = a;
                a = temp;
            }
            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;
        }
        byte[] result = new byte[20];
        writeInt(result, 0, h0);
        writeInt(result, 4, h1);
        writeInt(result, 8, h2);
        writeInt(result, 12, h3);
        writeInt(result, 16, h4);
        return result;
    }

    private static void writeInt(byte[] out, int offset, int value) {
        // The cast keeps only the low 8 bits, so >> and >>> give the same byte here.
        out[offset] = (byte) (value >> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }


    /**
     * HMAC-SHA1 per RFC 2104. Keys over 64 bytes are hashed to 20 first, and shorter keys are
     * zero-filled to 64. Neither argument may be null.
     */
    public static byte[] hmacSha1(byte[] key, byte[] data) {
        int blockSize = 64;
        byte[] k = key;
        if (k.length > blockSize) {
            k = sha1(k);
        }
        byte[] keyPadded = new byte[blockSize];
        System.arraycopy(k, 0, keyPadded, 0, k.length);
        byte[] innerInput = new byte[blockSize + data.length];
        byte[] outerInput = new byte[blockSize + 20];
        for (int i = 0; i < blockSize; i++) {
            innerInput[i] = (byte) (keyPadded[i] ^ 0x36);
            outerInput[i] = (byte) (keyPadded[i] ^ 0x5C);
        }
        System.arraycopy(data, 0, innerInput, blockSize, data.length);
        byte[] innerHash = sha1(innerInput);
        System.arraycopy(innerHash, 0, outerInput, blockSize, 20);
        return sha1(outerInput);
    }


    /**
     * Decodes RFC 4648 Base32 (A-Z, 2-7) case-insensitively, skipping '=', spaces, '-', tabs and
     * line breaks. Null or blank input gives an empty array; bad characters or lengths throw
     * IllegalArgumentException.
     */
    public static byte[] decodeBase32(String input) {
        if (input == null) return new byte[0];
        StringBuffer clean = new StringBuffer(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '=' || ch == ' ' || ch == '-'
                    || ch == '\t' || ch == '\n' || ch == '\r') {
                continue;
            }
            if (ch >= 'a' && ch <= 'z') {
                ch = (char) (ch - 'a' + 'A');
            }
            clean.append(ch);
        }
        int len = clean.length();
        if (len == 0) return new byte[0];
        int mod = len % 8;
        // Lengths ending in 1, 3 or 6 characters cannot come from any whole number of bytes.
        if (mod == 1 || mod == 3 || mod == 6) {
            throw new IllegalArgumentException("Invalid Base32 length: " + len);
        }
        // Only whole bytes are produced: 16 characters give 10 bytes, and 7 give 4 (35 bits, with
        // 3 left over and dropped).
        byte[] result = new byte[(len * 5) / 8];
        int buffer = 0;
        int bits = 0;
        int outIndex = 0;
        for (int i = 0; i < len; i++) {
            char ch = clean.charAt(i);
            int val;
            if (ch >= 'A' && ch <= 'Z') {
                val = ch - 'A';
            } else if (ch >= '2' && ch <= '7') {
                val = ch - '2' + 26;
            } else {
                throw new IllegalArgumentException("Invalid Base32 char: " + ch);
            }
            buffer = (buffer << 5) | val;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                result[outIndex++] = (byte) (buffer >>> bits);
                // Keeps only the bits not yet written, so buffer never grows past 12 bits.
                buffer &= (1 << bits) - 1;
            }
        }
        return result;
    }

    /**
     * SHA-256 used by hmacSha256, with the same padding as sha1; returns the 32-byte big-endian
     * digest.
     */
    private static byte[] sha256(byte[] msg) {
        int len = msg.length;
        int totalBlocks = (len + 9 + 63) / 64;
        byte[] padded = new byte[totalBlocks * 64];
        System.arraycopy(msg, 0, padded, 0, len);
        padded[len] = (byte) 0x80;
        long bitLen = (long) len * 8;
        for (int i = 0; i < 8; i++) {
            padded[padded.length - 1 - i] = (byte) (bitLen >>> (i * 8));
        }
        int[] k = {
                0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5,
                0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
                0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3,
                0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,
                0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC,
                0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
                0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7,
                0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967,
                0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13,
                0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
                0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3,
                0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
                0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5,
                0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,
                0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208,
                0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2
        };
        int h0 = 0x6A09E667;
        int h1 = 0xBB67AE85;
        int h2 = 0x3C6EF372;
        int h3 = 0xA54FF53A;
        int h4 = 0x510E527F;
        int h5 = 0x9B05688C;
        int h6 = 0x1F83D9AB;
        int h7 = 0x5BE0CD19;
        int[] w = new int[64];
        for (int chunk = 0; chunk < totalBlocks; chunk++) {
            int offset = chunk * 64;
            for (int i = 0; i < 16; i++) {
                w[i] = ((padded[offset + i * 4] & 0xFF) << 24)
                     | ((padded[offset + i * 4 + 1] & 0xFF) << 16)
                     | ((padded[offset + i * 4 + 2] & 0xFF) << 8)
                     | (padded[offset + i * 4 + 3] & 0xFF);
            }
            for (int i = 16; i < 64; i++) {
                int s0 = rotateRight(w[i - 15], 7) ^ rotateRight(w[i - 15], 18)
                        ^ (w[i - 15] >>> 3);
                int s1 = rotateRight(w[i - 2], 17) ^ rotateRight(w[i - 2], 19)
                        ^ (w[i - 2] >>> 10);
                w[i] = w[i - 16] + s0 + w[i - 7] + s1;
            }
            int a = h0;
            int b = h1;
            int c = h2;
            int d = h3;
            int e = h4;
            int f = h5;
            int g = h6;
            int h = h7;
            for (int i = 0; i < 64; i++) {
                int s1 = rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25);
                int ch = (e & f) ^ (~e & g);
                int temp1 = h + s1 + ch + k[i] + w[i];
                int s0 = rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22);
                int maj = (a & b) ^ (a & c) ^ (b & c);
                int temp2 = s0 + maj;
                h = g;
                g = f;
                f = e;
                e = d + temp1;
                d = c;
                c = b;
                b = a;
                a = temp1 + temp2;
            }
            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;
            h5 += f;
            h6 += g;
            h7 += h;
        }
        byte[] result = new byte[32];
        writeInt(result, 0, h0);
        writeInt(result, 4, h1);
        writeInt(result, 8, h2);
        writeInt(result, 12, h3);
        writeInt(result, 16, h4);
        writeInt(result, 20, h5);
        writeInt(result, 24, h6);
        writeInt(result, 28, h7);
        return result;
    }

    /**
     * Only called with shifts from 2 to 25, where both halves carry bits.
     */
    private static int rotateRight(int value, int shift) {
        return (value >>> shift) | (value << (32 - shift));
    }


    /**
     * Same construction as hmacSha1 but with SHA-256. Keys over 64 bytes hash to 32 bytes, and the
     * result is 32 bytes.
     */
    public static byte[] hmacSha256(byte[] key, byte[] data) {
        int blockSize = 64;
        byte[] k = key;
        if (k.length > blockSize) {
            k = sha256(k);
        }
        byte[] keyPadded = new byte[blockSize];
        System.arraycopy(k, 0, keyPadded, 0, k.length);
        byte[] innerInput = new byte[blockSize + data.length];
        byte[] outerInput = new byte[blockSize + 32];
        for (int i = 0; i < blockSize; i++) {
            innerInput[i] = (byte) (keyPadded[i] ^ 0x36);
            outerInput[i] = (byte) (keyPadded[i] ^ 0x5C);
        }
        System.arraycopy(data, 0, innerInput, blockSize, data.length);
        byte[] innerHash = sha256(innerInput);
        System.arraycopy(innerHash, 0, outerInput, blockSize, 32);
        return sha256(outerInput);
    }
}
