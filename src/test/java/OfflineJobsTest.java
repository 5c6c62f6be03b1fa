import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Offline use, outbox and sync, run through Main in MicroEmulator against the stand-in.
 * "Offline" is the stand-in stopped (App.stub.stop(), state kept). Each test uses its own tasks.
 */
public class OfflineJobsTest {
    /**
     * Base routes of the task features and the habits feature.
     */
    static final String TD = "/rmp/v1/todoist", MS = "/rmp/v1/mstodo", GT = "/rmp/v1/googletasks",
            HB = "/rmp/v1/habits";

    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
        // The city and Offline Authenticator are set, then Weather and the codes are opened while
        // online so the tests can read them from cache.
        App.go("/rmp/v1/settings/weather-city/set?city=london");
        App.waitFor("Weather city: London");
        App.go("/rmp/v1/settings/totp-offline/set?on=1");
        App.waitFor("Offline Authenticator: On");
        App.go("/rmp/v1/weather");
        App.waitFor("Weather · Now");
        App.go("/rmp/v1/totp");
        App.waitFor("GitHub");
        // Each page and the text that shows it has loaded; opening them now caches them for
        // offline use.
        String[][] warm = {{HB + "/today", "Meditate"}, {GT, "My Tasks"}, {MS, "Categories"}, {TD, "Inbox"}};
        for (String[] w : warm) {
            App.go(w[0]);
            App.waitFor(w[1]);
        }
    }

    /** Back online with the default settings: Reconnect from the codes page if still marked offline. */
    @After
    public void online() {
        // The server is started before idling, so pending work can reach it.
        App.stub.start();
        App.idle();
        App.onUi(() -> {
            Settings.setLargeSync(true);
            Settings.setBackgroundSync(true);
        });
        // Reconnect is only pressed if a test left the app offline.
        if (App.flag("offline")) {
            App.go("/rmp/v1/totp");
            App.waitFor("<Reconnect>");
            pressAndWait("Reconnect", "<Sync>");
        }
        App.idle();
    }

    /** Cached pages open titled Offline, an action is queued (its task stays listed), a page never kept says No connection. */
    @Test
    public void offlineBrowsing() {
        App.go(TD + "/task/t1?from=inbox");
        App.waitFor("Buy milk");
        // The task page is already open, so the complete is queued instead of sent.
        App.stub.stop();
        App.select("Complete Task");
        assertTrue(App.waitFor("Complete sends when sync").startsWith("Offline · "));
        String[][] pages = {{"/rmp/v1/menu", "Offline · PhoneLink"}, {"/rmp/v1/settings", "Offline · Settings"},
                {"/rmp/v1/weather", "Offline · Weather · Now"}, {"/rmp/v1/totp", "Offline · Authenticator"},
                {HB + "/today", "Offline · Today"}, {TD + "/inbox", "Buy milk"}, {TD, "Offline · Todoist"}};
        for (String[] p : pages) {
            App.go(p[0]);
            App.waitFor(p[1]);
        }
        assertTrue(App.text().contains("Outbox (1)") && App.text().contains("<Reconnect>"));
        // With Offline Authenticator on, the codes still show without the server.
        App.go("/rmp/v1/totp");
        App.waitFor("GitHub");
        App.go(TD + "/filters");
        // Filters were never opened online, so nothing is cached for them.
        App.waitFor("This feature needs an internet connection");
    }

    /** Reconnect clears the Offline title, turns back into Sync and sends both outboxes. */
    @Test
    public void reconnectSendsBothOutboxes() {
        App.stub.stop();
        App.go(TD + "/task/t2?from=today");
        App.waitFor("Call the plumber");
        App.select("Complete Task");
        App.waitFor("Complete sends when sync");
        App.go(HB + "/today");
        App.select("Meditate");
        // The habit log goes to its own outbox; the tap is handled asynchronously, so the test
        // waits for it.
        App.waitUntil(() -> OutboxStore.size() == 1);
        App.go(TD);
        App.waitFor("Offline · Todoist");
        App.stub.start();
        App.press("Reconnect");
        App.waitFor("<Sync>", "Offline");
        App.waitUntil(() -> !TaskOutbox.hasPendingChanges() && OutboxStore.size() == 0);
        // The queued complete of t2 reached the server.
        assertTrue(App.server(TD + "/task/t2").contains("Reopen Task"));
    }

    /** Both outboxes viewed and an entry removed offline; the rest goes out by itself once online. */
    @Test
    public void outboxRemoveThenSent() {
        App.stub.stop();
        for (String id : new String[] {"k1", "k2"}) {
            App.go(GT + "/task/" + id + "?from=today");
            App.select("Complete Task");
            App.waitFor("Complete sends when sync");
        }
        App.go(GT);
        App.select("Outbox (2)");
        App.waitFor("Complete: Pick up the dry cleaning");
        App.select("Complete: Pick up");
        App.select("Remove from Outbox");
        // Only the dry-cleaning entry is removed; the other stays queued.
        App.waitFor("Complete: Return the library books", "Pick up");
        App.go(HB + "/today");
        App.select("Drink water");
        App.go(HB);
        App.select("Outbox (1)");
        App.waitFor("Log: Drink water");
        App.select("Remove from Outbox");
        App.waitFor("Nothing waiting to send");
        App.stub.start();
        App.go(GT);
        App.waitFor("Offline · Google Tasks");
        App.press("Reconnect");
        App.waitUntil(() -> !TaskOutbox.hasPendingChanges());
        // k1 was sent and k2 was removed, so k2 stays open on the server.
        assertTrue(App.server(GT + "/task/k1").contains("Reopen Task"));
        assertTrue(App.server(GT + "/task/k2").contains("Complete Task"));
        // The removed log was never sent, so the server still shows 3 of 8.
        assertTrue(App.server(HB + "/today").contains("Drink water · 3/8"));
    }

    /** The feature's Sync keeps its outbox while the server is away, then sends it and refetches. */
    @Test
    public void featureSyncSendsOutboxAndRefetches() {
        // With Sync Large Features off, the complete stays queued.
        App.onUi(() -> App.main.handleSpecialRoute("__SYNCLARGE_SET__:off"));
        App.go(TD + "/task/t6?from=today");
        App.waitFor("Review pull requests");
        App.select("Complete Task");
        App.waitFor("Complete sends when sync");
        App.go(TD);
        App.waitFor("Outbox (1)");
        // The bundle's token before Sync; a changed token after Sync shows the bundle was
        // refetched.
        String bundle = BundleSink.TODOIST.getSyncedAccount();
        App.stub.stop();
        // A Sync that cannot reach the server must keep the outbox.
        pressAndWait("Sync", "Quick Add");
        assertTrue("kept while unreachable:\n" + App.text(), App.text().contains("Outbox (1)"));
        App.stub.start();
        pressAndWait("Sync", "Quick Add");
        assertFalse(App.text(), App.text().contains("Outbox"));
        assertTrue(App.server(TD + "/task/t6").contains("Reopen Task"));
        assertNotEquals(bundle, BundleSink.TODOIST.getSyncedAccount());
    }

    /** A stale bundle is refreshed after a handled response, and on resume with Sync in Background. */
    @Test
    public void staleBundleRefreshed() {
        String token = BundleSink.MS_TODO.getSyncedAccount();
        // The task changes on the server only, so the cached bundle is stale.
        App.server(MS + "/complete?id=m1");  // changed elsewhere: the phone never sees this answer
        // Any handled response, here a city search, triggers the refresh.
        App.go("/rmp/v1/settings/weather-city?q=Par");
        App.waitFor("No city matches");
        // The wait also requires the synced token to equal the selected one, so the refresh has
        // finished.
        App.waitUntil(() -> !token.equals(BundleSink.MS_TODO.getSyncedAccount())
                && BundleSink.MS_TODO.getSyncedAccount().equals(BundleSink.MS_TODO.getSelectedAccount()));
        App.go(MS + "/project/L1");
        assertFalse(App.waitFor("Plan the summer holiday").contains("Pay the electricity bill"));
        App.idle();
        // Another change on the server only; the pause and start below act as a resume, with Sync
        // in Background on from the defaults.
        App.server(MS + "/complete?id=m6");
        App.onUi(() -> {
            App.main.pauseApp();
            App.main.startApp();
        });
        App.waitFor("Tasks", "Plan the summer holiday");
    }

    /** "This needs a sync" Back/Save, the server's save error with Edit, an unsent save with Retry. */
    @Test
    public void blockedOrFailedSave() {
        // Saves now ask for a sync first.
        App.onUi(() -> Settings.setLargeSync(false));
        App.go(TD + "/task/t7?from=today");
        App.waitFor("Water the plants");
        App.select("Edit Task");
        App.waitFor("Description");
        App.type("Title", "Water the ferns");
        App.press("Save");
        App.waitFor("This needs a sync");
        // Back keeps the edit in the form, so it can still be saved.
        App.press("Back");
        App.waitFor("Water the ferns");
        App.press("Save");
        App.waitFor("Sync & Save");
        App.press("Sync & Save");
        App.waitFor("Edit Task");
        assertTrue(App.server(TD + "/task/t7").contains("Water the ferns"));
        App.select("Edit Task");
        App.waitFor("Description");
        // An empty title is sent, and the server rejects it.
        App.type("Title", "");
        App.press("Save");
        App.waitFor("Sync & Save");
        App.press("Sync & Save");
        App.waitFor("The title can't be empty.");
        App.press("Edit");
        App.waitFor("Description");
        App.type("Title", "Water the palms");
        // The server is stopped before Save, so the save fails to send and Retry is offered.
        App.stub.stop();
        App.press("Save");
        App.waitFor("Sync & Save");
        App.press("Sync & Save");
        App.waitFor("Your changes weren't saved");
        App.stub.start();
        App.press("Retry");
        App.waitFor("Water the palms", "Description");
        assertTrue(App.server(TD + "/task/t7").contains("Water the palms"));
    }

    /** A page that can't load offers Try and Back; Try loads it once the server answers. */
    @Test
    public void failedLoadRetryAndBack() {
        App.stub.stop();
        App.go("/rmp/v1/settings/weather-city?q=Par");
        App.waitFor("Offline · Settings");
        App.go(MS + "/labels");
        App.waitFor("No connection");
        // Try while the server is away leads back to No connection.
        pressAndWait("Try", "No connection");
        App.press("Back");
        App.waitFor("Offline · Settings");
        App.go(MS + "/labels");
        App.waitFor("No connection");
        App.stub.start();
        App.press("Try");
        App.waitFor("Urgent", "Offline");
    }

    // ---- helpers

    /** Presses a key and waits for the next screen (past any busy screen) showing the text. */
    private static void pressAndWait(String label, String shown) {
        Displayable before = App.screen();
        App.press(label);
        // The new screen must differ from the old one, must not be busy and must contain no "..."
        // placeholder, so a passing loading screen does not count.
        App.waitUntil(() -> App.screen() != before && !App.flag("busy") && App.text().contains(shown)
                && !App.text().contains("..."));
    }
}
