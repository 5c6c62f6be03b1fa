import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The outbox rules (limit, sealed storage, replay order, removal) and the offline
 * decision of Main.routeWhenOffline, against the stand-in (stopped = offline, state kept).
 */
public class OutboxRulesTest {
    static final String TD = "/rmp/v1/todoist", HB = "/rmp/v1/habits";
    /**
     * P is the provider for task rows unless a test names another.
     */
    static final ServiceProvider P = ServiceProvider.todoist;

    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
        App.go(HB + "/today");
        App.waitFor("Meditate");
        App.go(TD);
        App.waitFor("Inbox");
    }

    @After
    public void reset() {
        App.stub.start();
        App.idle();
        App.onUi(() -> Settings.setLargeSync(true));
        TaskOutbox.flushOutbox();
        OutboxStore.clearAll();
        if (App.flag("offline")) {
            App.go("/rmp/v1/totp");
            App.waitFor("<Reconnect>");
            App.press("Reconnect");
            // Waiting for the offline flag to clear and Sync to show makes sure the reconnect has
            // finished before the next test.
            App.waitUntil(() -> !App.flag("offline") && App.text().contains("<Sync>"));
        }
        App.idle();
    }

    /** 16 rows per outbox; a duplicate is a no-op, opposites cancel, delete is final; a full outbox says so. */
    @Test
    public void limitAndQueueRules() {
        // Sixteen distinct completes fit, a seventeenth is refused, and repeating x0 returns true
        // while the count stays 16.
        for (int i = 0; i < 16; i++) assertTrue(TaskOutbox.queueComplete(P, "x" + i));
        assertFalse(TaskOutbox.queueComplete(P, "x16"));
        assertTrue(TaskOutbox.queueComplete(P, "x0"));
        assertEquals(16, TaskOutbox.countPending(P));
        App.onUi(() -> Settings.setLargeSync(false));
        // With large sync off, this complete has to queue, so the full outbox shows its message
        // with Open Outbox.
        App.go(TD + "/complete?id=t8&back=inbox");
        assertTrue(App.waitFor("Outbox is full").contains("Open Outbox"));
        // Reopening x0 cancels its queued complete rather than adding a row, so the count drops to
        // 15.
        assertTrue(TaskOutbox.queueReopen(P, "x0"));
        assertEquals(15, TaskOutbox.countPending(P));
        // After a delete, a reopen still returns true, but the row's action stays D.
        assertTrue(TaskOutbox.queueDelete(P, "x1") && TaskOutbox.queueReopen(P, "x1"));
        assertEquals("D", TaskOutbox.getPendingAction(P, "x1"));

        for (int i = 0; i < 16; i++) assertTrue(OutboxStore.markLogged("h" + i, "2026-01-01", 1));
        assertFalse(OutboxStore.markLogged("h16", "2026-01-01", 1));
        // Logging h0 again replaces its amount with 5 and adds no row, so the habit outbox also
        // stays at its limit of 16.
        assertTrue(OutboxStore.markLogged("h0", "2026-01-01", 5));
        assertEquals(16, OutboxStore.size());
        assertEquals(5, OutboxStore.loggedAmount("h0", "2026-01-01"));
    }

    /**
     * Rows are stored sealed with BundleCrypto under a key of the account; a changed byte loses nothing else;
     * a store keeps the columns and the number of rows it is made with.
     */
    @Test
    public void outboxesAreSealed() {
        assertTrue(TaskOutbox.queueComplete(P, "secret-task-42"));
        assertTrue(OutboxStore.markLogged("secret-habit-7", "2026-01-02", 3));
        String account = AuthStore.getAccountId();
        // Per store: record name, the int expected at the start of the raw record, key label,
        // second open argument, and the id searched for.
        String[][] stores = {{"task_outbox", "1381125938", "task-outbox-v1", "rr/v1/task-outbox", "secret-task-42"},
                {"habit_outbox", "1381124147", "habit-outbox-v1", "rr/v1/habit-outbox", "secret-habit-7"}};
        for (String[] s : stores) {
            byte[] raw = AppUtils.loadRecord(s[0]);
            assertEquals(Integer.parseInt(s[1]), BundleCrypto.readInt(raw));
            // The id isn't in the raw bytes, opens with a key derived from the account, and gives
            // null under any other account's key.
            assertFalse(latin(raw).contains(s[4]));
            byte[] plain = BundleCrypto.open(raw, BundleCrypto.encryptString(account, s[2].getBytes()), s[3].getBytes());
            assertTrue(latin(plain).contains(s[4]));
            assertNull(BundleCrypto.open(raw, BundleCrypto.encryptString(account + "x", s[2].getBytes()), s[3].getBytes()));
        }
        RowStore reader = new RowStore("task_outbox", 1381125938, "task-outbox-v1", "rr/v1/task-outbox", 4, 2, 16);
        String[] row = (String[]) reader.getRows().elementAt(0);
        assertEquals("secret-task-42", row[2]);
        // row[2] holds the task id, and row[3] goes out as aid with each send of the row.
        assertTrue(TaskOutbox.buildActionUrl(row).endsWith("&aid=" + row[3]));
        byte[] raw = AppUtils.loadRecord("task_outbox");
        // Flipping the lowest bit of the last byte makes the sealed record fail to open, so the
        // reader reports 0 rows instead of partial data.
        raw[raw.length - 1] ^= 1;
        AppUtils.saveRecord("task_outbox", raw);
        reader.invalidate();
        assertEquals(0, reader.getRowCount());
        RowStore wide = new RowStore("wide_rows", 7, "wide-v1", "rr/v1/wide", 6, 5, 20);
        for (int i = 0; i < 17; i++) wide.getRows().addElement(new String[]{"a", "b", "c", "d", "e", "k" + i});
        // wide is made with 20 where the outboxes use 16, so 17 rows still leave it not full and
        // all of them read back after invalidate.
        assertTrue(!wide.isFull() && wide.saveRows());
        wide.invalidate();
        assertEquals("k16", ((String[]) wide.getRows().elementAt(16))[5]);
        wide.reset();
    }

    /**
     * A drain that can't reach the server keeps every row; sending waits for Sync Large Features;
     * rows go in queue order, and a row whose answer was lost is applied once when replayed.
     */
    @Test
    public void drainKeepsRowsAndReplaysInOrderOnce() {
        App.onUi(() -> Settings.setLargeSync(false));
        assertTrue(TaskOutbox.queueComplete(P, "t1") && TaskOutbox.queueComplete(P, "t3")
                && TaskOutbox.queueReopen(P, "t4"));
        assertTrue(OutboxStore.markLogged("h3", Main.utcDateString(), 10));
        App.stub.stop();
        // With the stub stopped, both drains fail to reach the server, and every row is kept: 3
        // task rows and 1 habit row.
        App.main.processOutbox();
        App.main.processHabitOutbox();
        assertEquals(3, TaskOutbox.getAllPending().size());
        assertEquals(1, OutboxStore.size());
        App.stub.start();
        // The first row, t1's complete, is sent directly and its answer thrown away, and t1 is
        // then reopened on the server; if the replay applied it again, t1 would end completed,
        // which the check on t1 below rules out.
        TransportClient.fetchBytes(TaskOutbox.buildActionUrl((String[]) TaskOutbox.getAllPending().elementAt(0)));
        App.server(TD + "/reopen?id=t1");
        // Going online with large sync off sends nothing; the 3 rows stay until the second toggle,
        // with large sync on, drains both outboxes.
        App.onUi(() -> App.main.toggleOffline());
        App.idle();
        assertEquals(3, TaskOutbox.getAllPending().size());
        App.onUi(() -> Settings.setLargeSync(true));
        App.onUi(() -> App.main.toggleOffline());
        App.waitUntil(() -> !TaskOutbox.hasPendingChanges() && OutboxStore.size() == 0);
        assertTrue("t1 reopened after its lost answer stays open", App.server(TD + "/task/t1").contains("Complete Task"));
        assertTrue(App.server(TD + "/task/t4").contains("Complete Task"));
        assertTrue("t5 completed with t3, before t4 reopened", App.server(TD + "/task/t5").contains("Reopen Task"));
        assertTrue(App.server(HB + "/today").contains("10/20"));
    }

    /** Removal takes one provider's row (malformed data is ignored) and one habit row of one date. */
    @Test
    public void removal() {
        assertTrue(TaskOutbox.queueComplete(P, "t2") && TaskOutbox.queueComplete(ServiceProvider.googleTasks, "t2"));
        App.onUi(() -> App.main.handleSpecialRoute("__OUTBOX_REMOVE__:" + TD));
        assertEquals(1, TaskOutbox.countPending(P));
        App.onUi(() -> App.main.handleSpecialRoute("__OUTBOX_REMOVE__:" + TD + ":t2"));
        App.waitFor("Nothing waiting to send");
        assertEquals(0, TaskOutbox.countPending(P));
        assertEquals(1, TaskOutbox.countPending(ServiceProvider.googleTasks));
        assertTrue(OutboxStore.markLogged("h2", "2026-01-01", 2) && OutboxStore.markLogged("h2", "2026-01-02", 3));
        App.go(HB + "/outbox/remove/h2?d=2026-01-01");
        App.waitFor("Log: Drink water");
        assertEquals(1, OutboxStore.size());
        // Only the row for the given date goes; loggedAmount with a null date still finds the
        // remaining row's 3.
        assertEquals(3, OutboxStore.loggedAmount("h2", null));
    }

    /** routeWhenOffline: unsent save, cached menu/settings/codes, queued action, local pages, else No connection. */
    @Test
    public void offlineDecision() {
        App.stub.stop();
        // Each route is paired with the text that the offline decision shows for it.
        String[][] cases = {{"/rmp/v1/settings/weather-city?q=Par", "Offline · Settings"},
                {TD + "/edit/submit?id=t8&title=X", "Your changes weren't saved"},
                {"/version?v=1.0.0", "Offline · PhoneLink"}, {"/rmp/v1/settings/weather-units", "Offline · Settings"},
                {"/rmp/v1/weather/hourly", "needs an internet connection"}, {"/rmp/v1/totp", "Offline · Authenticator"},
                {TD + "/filters", "needs an internet connection"}, {TD + "/today", "Offline · Today"},
                {TD + "/complete?id=t8&back=inbox", "Complete sends when sync"},
                {TD + "/outbox/t8", "Remove from Outbox"}, {HB + "/outbox/remove/h1?d=", "Nothing waiting to send"}};
        for (String[] c : cases) {
            App.go(c[0]);
            App.waitFor(c[1]);
        }
        // Of all the routes, only the complete route queues a row: t8's.
        assertEquals(1, TaskOutbox.countPending(P));
    }

    // ---- helpers

    private static String latin(byte[] b) {
        // ISO-8859-1 maps each byte to exactly one char, so contains() searches the raw bytes
        // without any decoding loss.
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
