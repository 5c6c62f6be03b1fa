import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Feature bundles in their sinks, and how feature routes are classified. */
public class BundleStoreTest {
    private static final BundleConfig TODOIST = BundleConfig.FEATURES[0], MS_TODO = BundleConfig.FEATURES[1];

    @BeforeClass
    public static void startApp() throws Exception {
        App.start();
    }

    @Test
    public void bundlesStayApartPerServiceAndAnAbortKeepsTheOldData() throws Exception {
        // Both bundles use the task key t1, so the asserts below show each service keeps its own
        // tasks store.
        assertEquals("v1", decode(TODOIST, bundle("v1", "t1", "Todoist task"), true));
        assertEquals("w1", decode(MS_TODO, bundle("w1", "t1", "To Do task"), true));
        assertEquals("Todoist task", ServiceProvider.todoist.tasksStore.getRowByKey("t1")[1]);
        assertEquals("To Do task", ServiceProvider.microsoftToDo.tasksStore.getRowByKey("t1")[1]);
        assertEquals(1, ServiceProvider.todoist.bundleSpec.getEntry("today").rows.size());
        // The version string becomes the name of the feature's store record.
        assertEquals("v1", TODOIST.store.findRecord(TODOIST.storeKey).name);

        // Writes a whole newer bundle and then aborts. Nothing from v2 may show up: the version,
        // the old row and the missing t2 are all checked.
        decode(TODOIST, bundle("v2", "t2", "Newer task"), false);
        assertEquals("v1", TODOIST.store.getSyncedAccount());
        assertEquals("Todoist task", ServiceProvider.todoist.tasksStore.getRowByKey("t1")[1]);
        assertNull(ServiceProvider.todoist.tasksStore.getRowByKey("t2"));
    }

    @Test
    public void routesAreClassifiedByTheirLists() {
        String bp = ApiUrls.TODOIST_URL;
        assertTrue(TODOIST.acceptsPath(bp + "/today"));
        // Action routes and the bundle route itself are not served from the bundle.
        assertFalse(TODOIST.acceptsPath(bp + "/complete?id=t1"));
        assertFalse(TODOIST.acceptsPath(bp + "/bundle"));
        assertTrue(TODOIST.isUncached(bp + "/add-task?added=1"));
        assertTrue(TODOIST.isUncached(bp + "/edit/t1?from=today"));
        assertFalse(TODOIST.isUncached(bp + "/today"));
        assertTrue(TODOIST.isReturnTarget(bp + "/task/t1?from=today"));
        assertTrue(TODOIST.isDeferred(bp + "/outbox"));
        assertTrue(TODOIST.isOfflineViewable(bp + "/project/p1"));
        assertTrue(BundleConfig.HABITS.isOfflineViewable(ApiUrls.HABITS_URL + "/today"));
        assertTrue(TODOIST.isLoading(bp + "/projects/new"));
        // Submitting an edit goes through the outbox; completing a task does not.
        assertTrue(BundleConfig.isOutboxRoute(bp + "/edit/submit?id=t1"));
        assertFalse(BundleConfig.isOutboxRoute(bp + "/complete?id=t1"));
        assertSame(MS_TODO, BundleConfig.find("/rmp/v1/mstodo/today"));
        assertSame(BundleConfig.HABITS, BundleConfig.find(ApiUrls.HABITS_URL + "/all"));
        assertNull(BundleConfig.find(ApiUrls.WEATHER_URL));
    }

    /** Streams a bundle into the feature's sink; finishes it, or aborts half way. */
    private static String decode(BundleConfig f, byte[] bundle, boolean finish) throws Exception {
        BundleDecoder decoder = new BundleDecoder(f.store, f.updateTypes, f.onRefresh);
        decoder.write(bundle, 0, bundle.length);
        if (finish) return decoder.finish();
        decoder.abort();
        return null;
    }

    private static byte[] bundle(String version, String taskId, String title) {
        // The record type comes first, followed by 18 string fields, with the id at 1 and the
        // title at 2.
        Object[] task = new Object[19];
        task[0] = -108;
        for (int i = 1; i < 19; i++) task[i] = "";
        task[1] = taskId;
        task[2] = title;
        // The version record comes first, so decode() can return it once the bundle is finished.
        return CodecTest.frame(new Object[][] {
                { -113, version }, task,
                { -103, "today", "Today", "", "", "", "1 task", "", "", "", "", "0" },
                { -102, "today", "T", taskId, "", "0", "" },
                { -114, "/rmp/v1/todoist/today" }, { -128, "Today" } });
    }
}
