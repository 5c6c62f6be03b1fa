/*
 * Drives the MIDlet end to end in the emulator against a stub HTTP server: a cold start while
 * offline, pairing, the cached main menu, sync throttling, cached settings, performance toggles,
 * pause and resume, unpair, and update. Tests run in name order and share one app, so each test
 * starts from the phone state the previous test left: the paired account, the records and whether
 * the stub is running. Renaming or reordering tests changes what they see. Request paths are
 * captured from the HTTP server's log into a shared list, which count and exact filter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import phonelinkstub.StubServer;

/** Start, update, pairing, main menu, settings, performance, unpair: run through Main against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {
    /** Paths of the requests the stand-in answered, read from its HTTP server's log. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Kept in a static field so the logger stays strongly reachable, because java.util.logging may
     * drop an unreferenced logger along with its level and handler.
     */
    static final Logger http = Logger.getLogger("com.sun.net.httpserver");

    static {
        // Lowers the threshold so records of every level reach the handler below, including
        // fine-grained request records.
        http.setLevel(Level.ALL);
        http.addHandler(new Handler() {
            public void publish(LogRecord r) {
                String m = r.getMessage();
                // Only messages starting with "GET " plus BASE_URL are kept; the second
                // space-separated token is the URL, and cutting BASE_URL off leaves the path and
                // query, e.g. BASE_URL + "/rmp/v1/menu" is stored as "/rmp/v1/menu".
                if (m != null && m.startsWith("GET " + ApiUrls.BASE_URL)) requests.add(m.split(" ")[1].substring(ApiUrls.BASE_URL.length()));
            }
            public void flush() {}
            public void close() {}
        });
    }

    /** App.start(), but with the stand-in down when the MIDlet starts. */
    @BeforeClass
    public static void startWithServerDown() throws Exception {
        // The stub is started only to be stopped at once, so launch finds a server object that
        // does not answer; a later test calls start() on this same object to bring it back.
        App.stub = new StubServer(0).start();
        App.stub.stop();
        App.launch();
    }

    /**
     * Prefix match, so queries and longer paths also count, e.g. "/rmp/v1/sync" also counts
     * "/rmp/v1/sync?want=menu".
     */
    static long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * Whole-path match, so "/rmp/v1/settings" does not count "/rmp/v1/settings/unpair".
     */
    static long exact(String path) {
        return requests.stream().filter(path::equals).count();
    }

    static String record(String store) {
        byte[] b = AppUtils.loadRecord(store);
        // Returns null when the store has no record, which lets tests assert that a record was
        // wiped.
        return b == null ? null : new String(b);
    }

    /** Opens the Turn On/Turn Off link under a heading of the Performance screen, as the select key does. */
    static void toggle(String heading) {
        App.waitFor(heading);
        Form f = (Form) App.screen();
        // seen becomes true at the first StringItem starting with the heading and stays true, so
        // the link chosen is the first item at or after the heading that has a default command.
        boolean seen = false;
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            // String.valueOf turns a null text into "null" instead of throwing.
            seen |= it instanceof StringItem && String.valueOf(((StringItem) it).getText()).startsWith(heading);
            // Reads Item's defaultCommand member reflectively; an item that has one is treated as
            // the link.
            if (seen && App.member(Item.class, it, "defaultCommand") != null) {
                // Invokes Item's select member on the UI thread.
                App.onUi(() -> App.member(Item.class, it, "select"));
                return;
            }
        }
        throw new AssertionError("no link under '" + heading + "':\n" + App.text());
    }

    static void lifecycle(boolean resume) {
        App.onUi(() -> {
            try {
                // Pausing and resuming go through MIDletAccess on the UI thread; checked
                // exceptions become an AssertionError so the test fails.
                if (resume) MIDletBridge.getMIDletAccess(App.main).startApp();
                else MIDletBridge.getMIDletAccess(App.main).pauseApp();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void a1_coldStartWithoutConnectionShowsNoConnectionAndRetryChecksVersion() {
        String t = App.waitFor("No connection");
        assertTrue(t, t.contains("the first time you pair"));
        assertTrue(t, t.contains("<Retry>"));
        App.stub.start();
        App.press("Retry");
        App.waitFor("Your code: ");
        // Retry makes exactly one version check for client version 1.0.0 and one auth start.
        assertEquals(1, count("/version?v=1.0.0"));
        assertEquals(1, count("/rmp/v1/auth/start"));
    }

    @Test
    public void a2_firstRunProbeOnThisPhoneTakesTheFastPathAndLeavesTheSettings() {
        // After the first run, perf_eval holds "1", simple_mode is not "1", and both sync settings
        // remain on.
        assertEquals("1", record("perf_eval"));
        assertNotEquals("1", record("simple_mode"));
        assertTrue(Settings.isBackgroundSync() && Settings.isLargeSync());
    }

    @Test
    public void b_pairingPollsUntilApprovedOnTheStandInPageThenSetsUpAndShowsTheMenu() throws Exception {
        String code = App.stub.lastCode();
        App.waitFor("Your code: " + code);
        // At least two check polls for the shown code must happen before approval, which proves
        // that polling repeats.
        App.waitUntil("two polls", () -> count("/rmp/v1/auth/check?code=" + code) >= 2);
        // Fetching the stub's approve page acts as the approval on the server side.
        String page = new String(new java.net.URL("http://127.0.0.1:" + App.stub.port() + "/approve?code=" + code)
                .openStream().readAllBytes());
        assertTrue(page, page.contains("Approved"));
        App.waitFor("Settings");
        assertNotNull(AuthStore.getAccountId());
        // Setup after approval must make exactly one menu sync and one menu fetch.
        App.waitUntil("setup sync and menu", () -> count("/rmp/v1/sync?want=menu") == 1 && count("/rmp/v1/menu") == 1);
    }

    @Test
    public void c_mainMenuComesFromCacheAndDropsAFeatureMissingFromIt() {
        BundleConfig habits = BundleConfig.find(ApiUrls.HABITS_URL);
        App.go("/rmp/v1/habits");
        App.waitFor("All Habits");
        // Opening Habits records a synced account in its store.
        assertNotEquals("", habits.store.getSyncedAccount());
        App.go("/rmp/v1/menu");
        App.waitFor("Habits");
        // Returning to the menu adds no request, so the menu came from the cache.
        assertEquals(1, count("/rmp/v1/menu"));

        App.stub.setLinked("habits", false);
        App.go("/rmp/v1/nowhere");  // any server page carries the new menu version
        App.waitFor("Not found");
        // The new menu version without Habits makes the app flush the Habits store, which empties
        // its synced account.
        App.waitUntil("habits flushed", () -> habits.store.getSyncedAccount().isEmpty());
        App.go("/rmp/v1/habits");
        // Opening the Habits path now ends on the menu, and the menu no longer lists Habits.
        String t = App.waitFor("Settings");
        assertFalse(t, t.contains("Habits"));
        // The bundle was fetched once in total, so the unlinked feature is not fetched again.
        assertEquals(1, count("/rmp/v1/habits/bundle"));
    }

    @Test
    public void d_syncCommandSendsOpenedPagesUnlessTheLastSyncWasUnderTenSecondsAgo() {
        App.go("/rmp/v1/nowhere");
        App.waitFor("Not found");
        // Time mark just after the Not found page, which is counted as the last sync.
        long synced = System.currentTimeMillis();
        App.go("/rmp/v1/menu");
        App.select("Todoist");
        App.waitFor("<Sync>");
        long syncs = count("/rmp/v1/sync");
        App.press("Sync");
        App.sleep(800);
        App.waitFor("<Sync>");
        // Pressing Sync within ten seconds of that mark adds no sync request.
        assertEquals(syncs, count("/rmp/v1/sync"));
        // Sleeps until 10.5 s after the mark; e.g. if 3 s have passed, it sleeps 7.5 s, so the
        // next press falls past the limit.
        App.sleep(synced + 10500 - System.currentTimeMillis());
        App.press("Sync");
        App.waitUntil("sync with opened", () -> count("/rmp/v1/sync?opened=/rmp/v1/todoist:1") == 1);
        App.waitFor("Quick Add");  // shown again once synced
    }

    @Test
    public void e_settingsPagesShowFromCacheAndAreFetchedAgainForANewVersion() {
        App.go("/rmp/v1/settings");
        App.select("Weather units: Metric");
        App.select("Imperial");
        App.waitFor("Weather units: Imperial");
        // The Imperial choice needs no request for the weather-units page, so that page came from
        // the cache.
        assertEquals(0, exact("/rmp/v1/settings/weather-units"));
        assertEquals(1, exact("/rmp/v1/settings"));
        App.go("/rmp/v1/menu");
        App.go("/rmp/v1/settings");
        App.waitFor("Weather units: Imperial");
        // Reopening Settings still shows the new value and adds no fetch.
        assertEquals(1, exact("/rmp/v1/settings"));
    }

    static void performance() {
        App.go("/rmp/v1/settings");
        App.select("Performance");
    }

    @Test
    public void f_performanceTogglesPersistAndChangeWhatTheyGovern() {
        App.go("/rmp/v1/todoist");
        App.waitFor("Quick Add");
        assertNotNull(((javax.microedition.lcdui.List) App.screen()).getImage(0));
        performance();
        App.waitFor("Simple UI: Off");
        toggle("Simple UI");
        App.waitFor("Simple UI: On");
        toggle("Sync in Background");
        App.waitFor("Sync in Background: Off");
        toggle("Sync Large Features");
        App.waitFor("Sync Large Features: Off");
        // Records concatenated in order simple_mode, sync_bg, sync_large, so "100" means only
        // Simple UI is on.
        assertEquals("100", record("simple_mode") + record("sync_bg") + record("sync_large"));

        App.go("/rmp/v1/totp");
        App.waitFor("octocat");
        // With Simple UI on, codes show as a list row starting with "-"; with it off they show as
        // a Form.
        assertTrue(((javax.microedition.lcdui.List) App.screen()).getString(0).startsWith("-"));
        App.go("/rmp/v1/todoist");
        App.waitFor("Quick Add");
        assertNull(((javax.microedition.lcdui.List) App.screen()).getImage(0));
        long syncs = count("/rmp/v1/sync");
        // Pause then resume with background sync off must add no sync request.
        lifecycle(false);
        lifecycle(true);
        App.go("/rmp/v1/todoist/complete?id=t1");
        // Completing queues either with an outbox count or with a notice, so either text is
        // accepted.
        App.waitUntil("queued", () -> App.text().contains("Outbox (1)") || App.text().contains("Complete sends when sync"));
        App.go("/rmp/v1/todoist/edit/submit?id=t1&content=Milk");
        App.waitFor("This needs a sync");
        App.sleep(1000);
        assertEquals(syncs, count("/rmp/v1/sync"));
        // Neither the queued complete nor the edit reaches the server while the sync settings are
        // off.
        assertEquals(0, count("/rmp/v1/todoist/complete") + count("/rmp/v1/todoist/edit"));

        performance();
        toggle("Simple UI");
        toggle("Sync in Background");
        toggle("Sync Large Features");
        App.waitFor("Sync Large Features: On");
        // Each toggle flips its setting back, giving "011".
        assertEquals("011", record("simple_mode") + record("sync_bg") + record("sync_large"));
        App.go("/rmp/v1/todoist/complete?id=t2");
        // With syncing on again, t2's complete is sent, and the queued t1 complete goes out with
        // an aid parameter.
        App.waitUntil("complete sent, outbox drained", () -> count("/rmp/v1/todoist/complete?id=t2") == 1
                && count("/rmp/v1/todoist/complete?id=t1&aid=") == 1);
        App.waitFor("Task completed");
        App.go("/rmp/v1/totp");
        App.waitFor("octocat");
        assertTrue(App.screen() instanceof Form);
    }

    static Gauge gauge() {
        Form f = (Form) App.screen();
        // Returns the first Gauge on the current Form.
        for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof Gauge) return (Gauge) f.get(i);
        throw new AssertionError("no gauge:\n" + App.text());
    }

    @Test
    public void g_pauseStopsTheCodesAndResumeRestartsThemAndSyncs() {
        App.go("/rmp/v1/totp");
        App.waitFor("octocat");
        // Pausing closes a request still under way (the app then counts as offline): pause when idle,
        // with the 30 s code period not about to roll over.
        long s = 0;
        // n starts at -1, so the loop runs at least once and sleeps 1 s each turn. It stops only
        // when no request arrived during the last second and the second within the 30 s period is
        // between 2 and 24; e.g. at second 27 it waits until second 2.
        for (int n = -1; n != requests.size() || (s = System.currentTimeMillis() / 1000 % 30) < 2 || s > 24; App.sleep(1000)) {
            n = requests.size();
        }
        lifecycle(false);
        // Remembered so that, after resume, a different displayable proves the codes were fetched
        // again.
        javax.microedition.lcdui.Displayable codes = App.screen();
        int paused = gauge().getValue();
        App.sleep(2200);
        // The gauge value stays frozen for 2.2 s while paused.
        assertEquals(paused, gauge().getValue());
        long syncs = count("/rmp/v1/sync");
        lifecycle(true);
        App.waitUntil("codes fetched again, ticking, and a sync", () -> App.screen() != codes
                && App.text().contains("octocat") && gauge().getValue() != paused && count("/rmp/v1/sync") > syncs);
    }

    @Test
    public void h_unpairOnlineAndOfflineWipesThePhoneAndReturnsToPairing() {
        App.go("/rmp/v1/settings");
        App.select("Unpair");
        App.waitFor("Unpair this phone?");
        App.press("Unpair");
        App.waitFor("Your code: ");
        // Online unpair sends one unpair request, then wipes the account and menu cache but keeps
        // perf_eval.
        assertEquals(1, exact("/rmp/v1/settings/unpair"));
        assertNull(AuthStore.getAccountId());
        assertNull(record("menu_page"));
        assertEquals("1", record("perf_eval"));
        App.pair();

        // With the stub down, any page shows No connection, and the unpair dialog warns that the
        // server will still show this device.
        App.stub.stop();
        App.go("/rmp/v1/nowhere");
        App.waitFor("No connection");
        App.go("/rmp/v1/settings");
        App.select("Unpair");
        App.waitFor("still show this device");
        App.press("Unpair");
        App.waitFor("the first time you pair");
        // Offline unpair wipes the same data and returns to the pairing screen; restarting the
        // stub and pressing Retry pairs again.
        assertNull(AuthStore.getAccountId());
        assertNull(record("menu_page"));
        App.stub.start();
        App.press("Retry");
        App.pair();
    }

    @Test
    public void z_updateFromTheStandInOpensTheLiteJadAndExits() {
        // The stub advertises a newer version with a .jad link, and the version check is then
        // started on the UI thread.
        App.stub.setLatest("9.9.9", "http://backend.example/dl/RetroRelay.jad");
        App.onUi(() -> App.main.beginSync(ApiUrls.versionUrl()));
        String t = App.waitFor("Update available");
        assertTrue(t, t.contains("1.0.0 -> 9.9.9"));
        List<String> shown = new CopyOnWriteArrayList<>();
        // Collects texts of emulator messages; the platform request for the "-lite" JAD URL shows
        // up among them.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> shown.add(text));
        App.press("Update");
        App.waitUntil("browser asked for the lite JAD", () -> shown.toString().contains(
                "handle the following URL: http://backend.example/dl/RetroRelay-lite.jad"));
        // After the update request the MIDlet exits, so the emulator's current MIDlet changes.
        App.waitUntil("app closed", () -> MIDletBridge.getCurrentMIDlet() != App.main);
    }
}
