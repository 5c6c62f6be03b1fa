/*
 * Checks the rules behind the weather and Authenticator screens with the app paired. It covers
 * AppUtils.totp against the RFC 6238 vectors, base32 decoding of secrets, how old weather may be,
 * and how the no-city state changes the sync keys. It also covers the codes screen's error states.
 * Tests run in name order, so zAuthenticatorErrorScreens runs last. That test stops the server,
 * switches offline codes on and resets TrustedClock, then restarts the server and presses Retry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the weather and Authenticator jobs rest on: RFC 6238 codes, base32 secrets, weather freshness and no-city, Authenticator error screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherTotpRulesTest {

    @BeforeClass
    public static void startPaired() throws Exception {
        App.startPaired();
    }

    @Test
    public void rfc6238VectorsSha1AndSha256() {
        // Times are in seconds. With a 30 s step, 59 falls in counter 1.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] sha1 = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
        String[] sha256 = {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"};
        // As in the RFC vectors, the SHA1 key has 20 ASCII bytes and the SHA256 key has 32.
        byte[] key20 = "12345678901234567890".getBytes();
        byte[] key32 = "12345678901234567890123456789012".getBytes();
        for (int i = 0; i < times.length; i++) {
            assertEquals("SHA1 at " + times[i], sha1[i], AppUtils.totp(key20, times[i], "SHA1", 8, 30));
            assertEquals("SHA256 at " + times[i], sha256[i], AppUtils.totp(key32, times[i], "SHA256", 8, 30));
        }
        // Six digits keep the last six of the 8-digit code: 94287082 mod 1000000 is 287082.
        assertEquals("287082", AppUtils.totp(key20, 59L, "SHA1", 6, 30));
    }

    @Test
    public void base32SecretDecoding() {
        assertArrayEquals("12345678901234567890".getBytes(), HashCodec.decodeBase32("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        byte[] hello = {'H', 'e', 'l', 'l', 'o', '!', (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
        // Lower case, a space and a dash still decode, so secrets can be typed loosely.
        assertArrayEquals(hello, HashCodec.decodeBase32("jbsw y3dp-ehpk3pxp"));
        // Trailing '=' padding is skipped, and one byte decodes from the two characters before it.
        assertArrayEquals("1".getBytes(), HashCodec.decodeBase32("GE======"));
        // A three-character input is rejected, and so is '1', which lies outside the base32
        // alphabet A–Z, 2–7.
        for (String bad : new String[] {"GEZ", "JBSWY3D1"}) {
            try {
                HashCodec.decodeBase32(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // shown as "Error" on the codes screen
            }
        }
    }

    @Test
    public void weatherFreshnessAndNoCity() throws Exception {
        long now = System.currentTimeMillis();
        String version = WeatherCache.getAccountVersion();
        // Weather saved 14 minutes ago is fresh and 16 minutes is not, so the limit lies between
        // the two.
        assertTrue(WeatherCache.isFresh(new CacheRecord(new byte[1], version, now - 14 * 60000L)));
        assertFalse(WeatherCache.isFresh(new CacheRecord(new byte[1], version, now - 16 * 60000L)));
        // A save time ahead of now also counts as stale.
        assertFalse("saved in the future", WeatherCache.isFresh(new CacheRecord(new byte[1], version, now + 60000L)));

        // The stand-in has no city: the first sync marked it, and sync doesn't ask for weather.
        assertTrue("no city", WeatherCache.hasCity());
        // buildRefreshKeys is read through App.member, and without a city it asks for no weather.
        assertFalse(String.valueOf(App.member(Main.class, null, "buildRefreshKeys")).contains("weather"));
        // A new weather version (a city was chosen) ends the no-city state; the weather is then wanted.
        WeatherCache.setAccountVersion(String.valueOf(Long.parseLong(version) + 1));
        assertFalse(WeatherCache.hasCity());
        assertTrue(String.valueOf(App.member(Main.class, null, "buildRefreshKeys")).contains("weather"));
    }

    @Test
    public void zAuthenticatorErrorScreens() {
        App.stub.stop(); // the stand-in's config would turn offline codes off again
        try {
            AuthStore.setTotpOffline(true);
            // Offline codes with no entries show the empty screen.
            App.onUi(() -> TotpStore.setEntries(new Vector()));
            App.go("/rmp/v1/totp");
            App.waitFor("No Authenticator accounts to show.");

            Vector entries = new Vector();
            entries.addElement(new String[] {"Bad", "one", "GEZ1", "SHA1", "6", "30"});
            entries.addElement(new String[] {"Sealed", "two", "<<TOTP_ERROR>>", "SHA1", "6", "30"});
            // The bad secret shows "Error", the error marker shows "Error reading secret", and
            // only the last entry yields a code.
            entries.addElement(new String[] {"Good", "three", "GEZDGNBVGY3TQOJQ", "SHA1", "6", "30"});
            App.onUi(() -> TotpStore.setEntries(entries));
            Settings.setSimpleMode(true); // the list with the dash bar
            App.go("/rmp/v1/menu");
            App.go("/rmp/v1/totp");
            String t = App.waitFor("Good \u00b7 three");
            assertTrue(t, t.contains("Bad \u00b7 one\nError\nSealed \u00b7 two\nError reading secret\n"));
            String bar = ((javax.microedition.lcdui.List) App.screen()).getString(0);
            App.sleep(2100);
            String later = ((javax.microedition.lcdui.List) App.screen()).getString(0);
            // Row 0 is the time bar. After 2.1 s it must be shorter, or, if a new period began,
            // longer by more than 10 characters.
            assertTrue(bar + " -> " + later, later.length() < bar.length() || later.length() > bar.length() + 10);

            long now = System.currentTimeMillis();
            TrustedClock.setServerTime(now, now + 3600000L); // the phone clock went back an hour
            App.waitFor("Clock reset detected");
            // After reset, the codes screen shows "Set up Authenticator" instead of codes.
            TrustedClock.reset();
            App.go("/rmp/v1/menu");
            App.go("/rmp/v1/totp");
            App.waitFor("Set up Authenticator");
        } finally {
            Settings.setSimpleMode(false);
            App.stub.start();
        }
        // Reached only once the server is running again, so Retry fetches the account list with
        // "octocat".
        App.press("Retry");
        App.waitFor("octocat");
    }
}
