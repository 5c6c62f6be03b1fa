/*
 * Checks the habit rules by writing hand-built rows straight into the stored habits bundle and
 * reading them back through AppUtils, the Today lister and the habit and main menus. row builds a
 * 23-field record from defaults plus index overrides, load encodes the rows and invalidates the
 * store so the next read decodes them, and text, shown and routeOf flatten the returned records
 * for assertions. The app is started paired once, and after each test the outbox, large sync and
 * simple mode are reset so no test sees another's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the habit jobs (progress and done-today, streak fields, day parts, new day). */
public class HabitRulesTest {
    static final String H = ApiUrls.HABITS_URL;
    /**
     * 24*60*60 is the int 86,400, and multiplying by 1000L makes the result the long 86,400,000
     * ms.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
        App.go("/rmp/v1/habits");
        // Waiting for "Reasons" means the habits home has loaded before any test reads or replaces
        // the store.
        App.waitFor("Reasons");
    }

    @After
    public void restore() {
        OutboxStore.clearAll();
        Settings.setLargeSync(true);
        Settings.setSimpleMode(false);
    }

    /** Simple habits are done at 1, quantity ones at the target (0 counts as 1); today's queued log wins, another day's doesn't. */
    @Test
    public void progressAndDoneToday() {
        // s and d differ only in field 22: d, with 22=1, is done from the bundle alone, while s
        // isn't.
        String[] s = row("s", "S", 1, "9=1"), d = row("d", "D", 1, "9=1", "22=1");
        // q is a quantity habit (18=1) with target 8 in 19, unit in 20 and 6 already done in 22,
        // so it isn't done and its Today label reads 6/8 glasses.
        String[] q = row("q", "Q", 1, "9=1", "18=1", "19=8", "20=glasses", "21=3", "22=6");
        // z has a target of 0, which counts as 1, so with nothing logged it isn't done.
        String[] z = row("z", "Z", 1, "9=1", "18=1", "19=0");
        load(s, d, q, z);
        assertFalse(AppUtils.isDoneToday(s));
        assertTrue(AppUtils.isDoneToday(d));
        assertFalse(AppUtils.isDoneToday(q));
        assertFalse(AppUtils.isDoneToday(z));
        Vector today = today();
        // The tap route for Q carries amount=8, the target itself rather than the 2 still missing.
        assertTrue(routeOf(today, "Q \u00b7 6/8 glasses").endsWith("amount=8"));
        assertTrue(routeOf(today, "S").endsWith("amount=1"));

        String date = Main.utcDateString();
        // A queued log for today overrides the bundle: s logged 1 becomes done, d logged 0 is
        // undone despite 22=1, and q's log for another date is ignored, so its progress stays 6.
        OutboxStore.markLogged("s", date, 1);
        OutboxStore.markLogged("d", date, 0);
        OutboxStore.markLogged("q", "2000-01-01", 8);
        assertTrue(AppUtils.isDoneToday(s));
        assertFalse(AppUtils.isDoneToday(d));
        assertEquals(6, AppUtils.habitProgress(q));

        // With large sync off the log route queues instead of sending; amount=99 is stored as q's
        // target 8, which makes q done.
        Settings.setLargeSync(false);
        App.go("/rmp/v1/habits/log?id=q&amount=99");
        assertEquals("capped at the target", 8, OutboxStore.loggedAmount("q", date));
        assertTrue(AppUtils.isDoneToday(q));
    }

    /** The habit page's streak, best, challenge and week lines, and the Today streak badge. */
    @Test
    public void streakFields() {
        // Fields 11 to 17 feed the page lines: a has streak 1 and challenge day 5 of 21, and with
        // no best or week values it gets neither line; b adds best 9, week 2 of 3 and a completed
        // 30-day challenge.
        String[] a = row("a", "A", 1, "9=1", "3=21", "11=1", "15=5", "16=21");
        String[] b = row("b", "B", 1, "9=1", "3=30", "11=4", "12=9", "13=2", "14=3", "16=30", "17=1");
        load(a, b, row("c", "C", 1, "9=1"));
        String pa = text(AppUtils.habitMenuFor(HabitSection.habits, "a"));
        assertTrue(pa, pa.contains(" \u00b7 1 day\n") && pa.contains(" \u00b7 Day 5 of 21\n"));
        assertFalse(pa, pa.contains("Best") || pa.contains("This week"));
        String pb = text(AppUtils.habitMenuFor(HabitSection.habits, "b"));
        assertTrue(pb, pb.contains(" \u00b7 4 days\n") && pb.contains(" \u00b7 Best 9 days\n"));
        assertTrue(pb, pb.contains(" \u00b7 Complete (30 days)\n") && pb.contains("This week\n \u00b7 2 of 3\n"));
        String t = text(today());
        // The Today badge uses the short form (1d, 4d); C, with no streak, gets no badge.
        assertTrue(t, t.contains("\nA \u00b7 1d\n") && t.contains("\nB \u00b7 4d\n") && t.contains("\nC\n"));
    }

    /** Today: Morning, Afternoon, Evening, Anytime; headings only for more than one part; excluded habits; counts. */
    @Test
    public void dayPartGrouping() {
        // Only m, e and w are shown, in Morning, Evening, Anytime order: p is paused (5=1), x is
        // done, u has neither 9 nor 10 set, and r is deleted in the outbox.
        load(row("w", "Weekly", 0, "10=1"), row("e", "Eve", 3, "9=1"), row("m", "Morn", 1, "9=1"),
                row("p", "Paused", 2, "9=1", "5=1"), row("x", "Done", 2, "9=1", "22=1"),
                row("u", "Unscheduled", 2), row("r", "Removed", 1, "9=1"));
        OutboxStore.markDeleted("r");
        assertEquals("Today\nMorning\nMorn\nEvening\nEve\nAnytime\nWeekly\n", shown(today()));
        assertTrue(text(CachedTable.buildMainMenu(HabitSection.habits)).contains("Today (3)"));
        Settings.setSimpleMode(true);
        // Simple mode drops the part headings but keeps the same order.
        assertEquals("Today\nMorn\nEve\nWeekly\n", shown(today()));
        Settings.setSimpleMode(false);

        load(row("e", "Eve", 3, "9=1"), row("m", "Morn", 3, "9=1"));
        // Both rows share one part, so no heading appears and the load order stays.
        assertEquals("Today\nEve\nMorn\n", shown(today()));
        load(row("x", "Done", 2, "9=1", "22=1"));
        assertTrue(text(today()).contains("All done for today."));
        assertTrue(text(CachedTable.buildMainMenu(HabitSection.habits)).contains("\nToday\n"));
    }

    /** Habit data from an earlier day is fetched again; today's is kept. */
    @Test
    public void newDayRefetchesBundle() {
        load(row("n", "New", 1, "9=1"));
        App.main.refreshFeature(BundleConfig.HABITS);
        assertNotNull("same day: kept", HabitSection.habits.store.getRowByKey("n"));

        long now = System.currentTimeMillis();
        // The trusted clock reads a day earlier while this load writes, so the bundle belongs to
        // the previous day; after the clock is restored, refreshFeature refetches it and the
        // hand-built row n gives way to the server's h1.
        TrustedClock.setServerTime(now - DAY, now);
        load(row("n", "New", 1, "9=1"));
        TrustedClock.setServerTime(System.currentTimeMillis(), System.currentTimeMillis());
        App.main.refreshFeature(BundleConfig.HABITS);
        HabitSection.habits.store.invalidate();
        assertNull(HabitSection.habits.store.getRowByKey("n"));
        assertNotNull(HabitSection.habits.store.getRowByKey("h1"));
    }

    /** Offline, a tap in Today is queued and Today is shown again, without the habit. */
    @Test
    public void offlineTapRequeuesToday() {
        // Fetching first keeps a copy of the habits bundle, so Today still opens once the stub
        // stops.
        TransportClient.fetchText(BundleConfig.HABITS);
        App.stub.stop();
        try {
            App.go("/rmp/v1/habits/today");
            App.waitFor("Meditate \u00b7 ");
            App.select("Meditate");
            String t = App.waitFor("Offline \u00b7 Today");
            assertFalse(t, t.contains("Meditate"));
            assertEquals(1, OutboxStore.loggedAmount("h1", Main.utcDateString()));
        } finally {
            App.stub.start();
            OutboxStore.clearAll();
            // toggleOffline takes the app back out of offline mode for the next test.
            App.onUi(() -> App.main.toggleOffline());
        }
    }

    private static Vector today() {
        return BundleConfig.HABITS.lister.listItems(H + "/today");
    }

    /** A habit row of 23 fields: id, name, day part, then "index=value" overrides. */
    private static String[] row(String id, String name, int part, String... set) {
        // Defaults hold the day part at index 4 and "1" at 19 and 21; row("q","Q",1,"19=8") sets
        // r[19]="8". Each override splits at its first '=', so a value may itself contain '='.
        String[] r = {id, name, "", "0", "" + part, "0", "", "", "", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "1", "", "1", "0"};
        for (String kv : set) r[Integer.parseInt(kv.substring(0, kv.indexOf('=')))] = kv.substring(kv.indexOf('=') + 1);
        return r;
    }

    /** Stores rows as the habits bundle under the current token, as BundleDecoder does. */
    private static void load(String[]... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: a leading 2, then per row a -101 marker (write keeps only the low 8 bits), a
        // one-byte field count, and each field as a two-byte big-endian UTF-8 length followed by
        // its bytes.
        out.write(2);
        for (String[] r : rows) {
            out.write(-101);
            out.write(r.length);
            for (String f : r) {
                byte[] b = f.getBytes(StandardCharsets.UTF_8);
                out.write(b.length >> 8);
                out.write(b.length);
                out.write(b, 0, b.length);
            }
        }
        BundleSink sink = BundleSink.DEFAULT_SINK;
        // The entry is tagged with the selected account before writing, and the store is
        // invalidated so its next read decodes these rows.
        sink.setVersion(sink.getSelectedAccount());
        sink.writeEntry("__store/habits", out.toByteArray());
        sink.close();
        HabitSection.habits.store.invalidate();
    }

    /** The fields of a screen's records, one per line. */
    private static String text(Vector records) {
        StringBuilder sb = new StringBuilder();
        for (Object o : records) for (String f : (String[]) ((Object[]) o)[1]) sb.append(f).append('\n');
        return sb.toString();
    }

    /** The texts a user reads: no routes, soft keys or blank lines. */
    private static String shown(Vector records) {
        // Drops every line that starts with "/" or "__", is exactly Back or Sync, or is empty;
        // "Today\n/rmp/x\n\nMorn\n" becomes "Today\nMorn\n".
        return text(records).replaceAll("(?m)^((/|__).*|Back|Sync|)\n", "");
    }

    /**
     * Returns the last field, the route, of the first record whose first field equals label
     * exactly and which has more than one field; otherwise fails with the whole screen in the
     * message.
     */
    private static String routeOf(Vector records, String label) {
        for (Object o : records) {
            String[] f = (String[]) ((Object[]) o)[1];
            if (f.length > 1 && f[0].equals(label)) return f[f.length - 1];
        }
        throw new AssertionError("no '" + label + "' in\n" + text(records));
    }
}
