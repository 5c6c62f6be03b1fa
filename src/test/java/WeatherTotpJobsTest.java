import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phonelinkstub.StubServer;

/** Weather, weather settings, offline Authenticator and 2FA codes, run through Main against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherTotpJobsTest {

    /**
     * Tests run in name order and rely on earlier state. e_ empties the stub server's accounts, so
     * it has to run last.
     */
    @BeforeClass
    public static void startPaired() throws Exception {
        App.startPaired();
    }

    @Test
    public void a_weatherTabsLastTabCacheAndOffline() {
        App.go("/rmp/v1/weather");
        App.waitFor("No city chosen yet."); // no city: weather opens the city form
        App.go("/rmp/v1/settings/weather-city/set?city=london&back=weather"); // a search result's link
        App.waitFor("Weather \u00b7 Now");
        App.select("Hourly");
        App.waitFor("Weather \u00b7 Hourly");
        App.waitUntil(() -> WeatherCache.loadWeatherAlerts() != null); // the other tabs arrive through sync
        // Keep the save time so that a later visit can be shown not to fetch again.
        long saved = WeatherCache.loadWeatherHourly().savedAt;

        App.go("/rmp/v1/menu");
        App.waitFor("Authenticator");
        App.go("/rmp/v1/weather");
        App.waitFor("Weather \u00b7 Hourly"); // the last tab
        assertEquals("a fresh page comes from the cache", saved, WeatherCache.loadWeatherHourly().savedAt);

        App.stub.stop();
        App.go("/rmp/v1/totp"); // fails: the app goes offline
        App.waitFor("Offline");
        App.go("/rmp/v1/weather");
        // Offline, the weather screen is built from the cache and says so.
        String t = App.waitFor("Cached ");
        assertTrue(t, t.startsWith("Offline \u00b7 Weather \u00b7 Hourly") && t.contains("London, UK"));
        App.stub.start();
        App.go("/rmp/v1/totp");
        // With the stub server back, the Reconnect key appears, and pressing it returns to Sync.
        App.waitFor("<Reconnect>");
        App.press("Reconnect");
        App.waitFor("<Sync>");
    }

    @Test
    public void b_weatherCityAndUnits() {
        App.go("/rmp/v1/settings/weather-city?back=weather");
        String t = App.waitFor("Weather city\n");
        assertTrue(t, t.contains("<Main Menu>")); // back=weather: the form's keys lead to the menu
        App.press("Search");
        t = App.waitFor("Type a city name to search.");
        assertTrue(t, t.contains("<Main Menu>"));
        App.type("City", "Paris");
        App.press("Search");
        // "Paris" finds no match on the stub server.
        App.waitFor("No city matches \"Paris\".");
        // Lowercase "york" still finds New York.
        App.type("City", "york");
        App.press("Search");
        App.select("New York");
        t = App.waitFor("Weather \u00b7");
        assertTrue(t, t.contains("New York, US") && t.contains("\u00b0C"));

        App.go("/rmp/v1/settings");
        App.select("Weather units");
        App.select("Imperial");
        App.waitFor("Weather units: Imperial");
        App.go("/rmp/v1/weather");
        t = App.waitFor("\u00b0F");
        assertTrue(t, t.contains("New York, US"));
    }

    @Test
    public void c_offlineAuthenticatorSetting() {
        setOfflineCodes("Turn on", "On");
        App.waitUntil(TotpStore::isLoaded); // secrets came down through sync want=totp
        assertTrue(AuthStore.isTotpFlagOn());
        Vector entries = TotpStore.getEntries();
        assertEquals(3, entries.size());
        // Field 2 of an entry holds the secret as sent.
        assertEquals("JBSWY3DPEHPK3PXP", ((String[]) entries.elementAt(1))[2]);

        setOfflineCodes("Turn off", "Off");
        App.waitUntil(() -> TotpStore.getEntries().isEmpty());
        assertTrue(AuthStore.isTotpFlagOff());
    }

    @Test
    public void d_codesFromStandInAndOnPhone() throws Exception {
        setOfflineCodes("Turn off", "Off");
        // Keep clear of a period change, so that the codes on screen and the ones computed in
        // assertCodes share a period.
        awayFromRollover();
        App.go("/rmp/v1/totp");
        assertCodes(App.waitFor("octocat")); // the stand-in's screen

        setOfflineCodes("Turn on", "On");
        App.waitUntil(TotpStore::isLoaded);
        App.stub.stop(); // codes now computed on the phone
        awayFromRollover();
        App.go("/rmp/v1/totp");
        assertCodes(App.waitFor("octocat"));
        Form codes = (Form) App.screen();
        Gauge gauge = (Gauge) codes.get(0);
        int left = gauge.getValue();
        // Just over 2 s, enough for the gauge to drop at least once.
        App.sleep(2100);
        assertTrue("gauge ticks", gauge.getValue() < left);

        // Sleep to 2.1 s past the next 30 s boundary, e.g. at 25 s into a period that is 5 s + 2.1
        // s. The same form must then show the new codes.
        App.sleep(30000 - System.currentTimeMillis() % 30000 + 2100); // past the next period
        assertEquals(codes, App.screen());
        assertCodes(App.text());
        App.stub.start();
    }

    @Test
    public void e_noAccountsShowTheEmptyScreenOnlineAndWithOfflineCodesOn() {
        ((List<?>) App.member(StubServer.class, App.stub, "totp")).clear(); // an account with no 2FA accounts
        setOfflineCodes("Turn off", "Off");
        App.go("/rmp/v1/totp");
        App.waitFor("No Authenticator accounts to show.");

        setOfflineCodes("Turn on", "On");
        App.waitUntil(TotpStore::isLoaded); // sync want=totp brought no secrets
        App.stub.stop();
        App.go("/rmp/v1/totp");
        App.waitFor("No Authenticator accounts to show.");
        // Main Menu leads to the menu, which lists Settings.
        App.press("Main Menu");
        App.waitFor("Settings");
        App.stub.start();
    }

    /** The screen shows the stand-in's code of every account (RFC 6238 SHA1/8, GitHub, SHA256/60 s) for now. */
    private static void assertCodes(String screen) throws Exception {
        Class<?> totp = Class.forName("phonelinkstub.Totp");
        Method code = totp.getDeclaredMethod("formattedCode", String[].class, long.class);
        code.setAccessible(true);
        long now = System.currentTimeMillis();
        // Every account the stub server loads must appear with its current code on a line of its
        // own.
        for (Object e : (List<?>) App.member(totp, null, "load")) {
            String expected = (String) code.invoke(null, e, now);
            assertTrue(expected + " missing:\n" + screen, screen.contains("\n" + expected + "\n"));
        }
    }

    /** Waits until the current 30 s period has at least 4 s to run and started 3 s ago (the phone's clock lags up to 1 s). */
    private static void awayFromRollover() {
        long inPeriod = System.currentTimeMillis() % 30000;
        // From 1 s into a period this sleeps (33000 − 1000) % 30000 = 2 s and lands at 3 s. From
        // 27 s it sleeps 6 s and lands at 3 s into the next period.
        if (inPeriod < 3000 || inPeriod > 26000) App.sleep((33000 - inPeriod) % 30000);
    }

    private static void setOfflineCodes(String choice, String state) {
        App.go("/rmp/v1/settings");
        App.select("Offline Authenticator");
        App.select(choice);
        // Wait for the new state so the change has taken effect before going on.
        App.waitFor("Offline Authenticator: " + state);
    }
}
