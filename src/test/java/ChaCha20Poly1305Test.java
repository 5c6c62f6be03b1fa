import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** RFC 8439 AEAD vector and the BundleCrypto framing around it. */
public class ChaCha20Poly1305Test {

    private static byte[] hex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Reads two hex digits per byte after whitespace is removed; an odd trailing digit is
            // dropped.
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    @Test
    public void sealMatchesRfc8439Section282() {
        byte[] plaintext = ("Ladies and Gentlemen of the class of '99: If I could offer you "
                + "only one tip for the future, sunscreen would be it.").getBytes(StandardCharsets.US_ASCII);
        byte[] aad = hex("50515253c0c1c2c3c4c5c6c7");
        byte[] key = hex("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f");
        byte[] nonce = hex("070000004041424344454647");
        // The expected value is the ciphertext followed by the 16-byte tag: 114 plaintext bytes
        // plus 16 gives 130 bytes.
        byte[] expected = hex(
                "d31a8d34648e60db7b86afbc53ef7ec2a4aded51296e08fea9e2b5a736ee62d6"
              + "3dbea45e8ca9671282fafb69da92728b1a71de0a9e060b2905d6a5b67ecd3b36"
              + "92ddbd7f2d778b8c9803aee328091b58fab324e4fad675945585808b4831d7bc"
              + "3ff4def08e4b7a9de576d26586cec64b6116"
              + "1ae10b594f09e26a7e902ecbd0600691");

        assertArrayEquals(expected, ChaCha20Poly1305.seal(plaintext, key, nonce, aad));
        // Opening the sealed bytes must give back the exact plaintext.
        assertArrayEquals(plaintext, ChaCha20Poly1305.open(expected, key, nonce, aad));
    }

    @Test
    public void bundleCryptoRoundTripAndTamperDetection() {
        byte[] key = new byte[32];
        // A non-zero key pattern, so a key that ends up zeroed or truncated would fail the round
        // trip.
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 7 + 3);
        byte[] aad = "rows-salt".getBytes(StandardCharsets.US_ASCII);
        // 150 bytes is two 64-byte blocks plus 22 bytes.
        byte[] plaintext = new byte[150]; // several ChaCha blocks plus a partial one
        for (int i = 0; i < plaintext.length; i++) plaintext[i] = (byte) i;

        byte[] sealed = BundleCrypto.seal(plaintext, key, aad, 5);
        // The sealed output starts with the last seal() argument as a 4-byte big-endian number.
        assertArrayEquals(new byte[] {0, 0, 0, 5}, java.util.Arrays.copyOf(sealed, 4));
        assertArrayEquals(plaintext, BundleCrypto.open(sealed, key, aad));

        for (int pos : new int[] {4, 16, sealed.length - 1}) { // nonce, ciphertext, tag
            byte[] tampered = sealed.clone();
            tampered[pos] ^= 0x01;
            // Flipping a single bit anywhere must make open() return null, not altered plaintext.
            assertNull("tampered byte " + pos, BundleCrypto.open(tampered, key, aad));
        }
        // The AAD is authenticated but not stored, so opening with a different AAD must fail too.
        assertNull("wrong aad", BundleCrypto.open(sealed, key, "other".getBytes(StandardCharsets.US_ASCII)));
    }
}
