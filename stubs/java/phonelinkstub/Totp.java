// Backend stand-in for the PhoneLink Authenticator (accounts of totp.txt, RFC 6238 codes).
package phonelinkstub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backend stand-in (stands in for the PhoneLink Authenticator): the accounts of totp.txt and
 * RFC 6238 codes for them.
 */
final class Totp {
    private Totp() { }

    /** Entries as the -104 record wants them: issuer, account, base32 secret, algorithm, digits, period. */
    static List<String[]> load() {
        return StubServer.dataLines("totp.txt", 6);
    }

    /** The code of an entry at the given time, formatted like the client's AppUtils.formatSecret. */
    static String formattedCode(String[] e, long millis) {
        String code = code(e[2], e[3], Integer.parseInt(e[4]), Integer.parseInt(e[5]), millis);
        int mid = code.length() / 2;
        return code.substring(0, mid) + " " + code.substring(mid);
    }

    static String code(String base32, String algorithm, int digits, int period, long millis) {
        try {
            // Any algorithm other than SHA256 (with or without the dash) gets HMAC-SHA1 in this
            // stub, while RFC 6238 also defines HMAC-SHA512.
            String alg = algorithm.toUpperCase().replace("-", "").equals("SHA256") ? "HmacSHA256" : "HmacSHA1";
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(base32(base32), alg));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000L / period).array());
            int o = h[h.length - 1] & 0x0F;
            long bin = ((h[o] & 0x7FL) << 24) | ((h[o + 1] & 0xFFL) << 16) | ((h[o + 2] & 0xFFL) << 8) | (h[o + 3] & 0xFFL);
            String s = Long.toString(bin % (long) Math.pow(10, digits));
            while (s.length() < digits) s = "0" + s;
            return s;
        } catch (Exception ex) {
            throw new IllegalStateException("TOTP failed", ex);
        }
    }

    private static byte[] base32(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char c : s.toUpperCase().toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (v < 0) continue; // '=', spaces and '-' are ignored, as on the phone
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buf >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
