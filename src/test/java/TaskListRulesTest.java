/*
 * Checks how list screens, task rows, dates, project and label counts and a task screen's place in
 * its list are built. loadMadeUpBundle pairs the app and waits for the first sync. It then
 * hand-builds one bundle with Frame, decodes it into the app's store and queues a delete for task
 * e. The list, count and place tests all read that shared store. Each screen is compared as one
 * string made by records. The year comes from TrustedClock so that the expected dates can tell
 * whether the year is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phonelinkstub.Frame;

/**
 * The rules the browsing jobs rest on: how ItemRenderer and AppUtils build task lists,
 * row descriptions, counts and the task screen's place in its list, from a bundle of made-up
 * Todoist data decoded into the app's store.
 */
public class TaskListRulesTest {

    private static final ServiceProvider TODOIST = ServiceProvider.todoist;
    /**
     * Current year per TrustedClock, read once after sync; the expected strings append a year only
     * to dates outside it, such as the deadline a year on.
     */
    private static int year;

    @BeforeClass
    public static void loadMadeUpBundle() throws Exception {
        App.startPaired();
        Settings.setLargeSync(false); // nothing is sent or refreshed behind the test's back
        // Waits until the synced account is the selected one and is not empty, so the bundle is
        // written for an account the store already holds.
        App.waitUntil("Todoist never synced", () -> BundleSink.TODOIST.getSyncedAccount().equals(
                BundleSink.TODOIST.getSelectedAccount()) && !BundleSink.TODOIST.getSyncedAccount().isEmpty());
        App.sleep(500);
        year = TrustedClock.getCurrentYear();
        // The due date is in this year and the deadline in the next, so one row shows a date
        // without its year and one with it.
        String due = year + "-03-05", deadline = (year + 1) + "-01-02";
        Frame f = new Frame().rec(-113, BundleSink.TODOIST.getSelectedAccount());
        // Task a fills every shown field: its '4' comes out as P1 (Urgent), and the escaped comma
        // keeps x,y as one label beside z.
        f.rec(-108, "a", "Alpha", "", "4", due, "09:05", "", "", deadline, "x\\,y,z", "p2", "", "", "", "", "", "", "0");
        // b names a and c names b in the same field, so in simple mode Beta gets one dot and c
        // gets two.
        f.rec(-108, "b", "Beta", "", "1", "", "", "", "", "", "", "p1", "", "a", "", "", "", "", "0");
        f.rec(-108, "c", "Gamma", "", "1", "", "", "", "", "", "", "p2", "", "b", "", "", "", "", "0");
        // d's final '1' keeps it out of the counts: #Work counts only a and c, and @z counts only
        // a once e is queued for deletion.
        f.rec(-108, "d", "Delta", "", "1", "", "", "", "", "", "z", "p2", "", "", "", "", "", "", "1");
        f.rec(-108, "e", "Eps", "", "1", "", "", "", "", "", "z", "p3", "", "", "", "", "", "", "0");
        f.rec(-108, "f", "Zeta", "", "1", "", "", "", "", "", "", "p3", "", "e", "", "", "", "", "0");
        f.rec(-108, "g", "Eta", "", "1", "", "", "", "", "", "", "p3", "", "f", "", "", "", "", "0");
        // Inbox (flag '1') is left out of the projects menu, and p3, which has an empty name, is
        // shown as #???.
        f.rec(-107, "p1", "Inbox", "", "1", "", "", "").rec(-107, "p2", "Work", "", "0", "", "", "")
                .rec(-107, "p3", "", "", "0", "", "", "");
        f.rec(-106, "l1", "z", "", "");
        f.rec(-103, "upcoming", "Upcoming", "Sub", "Cap", "", "Note", "", "", "", "", "1", "1");
        f.rec(-103, "overdue", "Overdue", "", "", "", "", "", "Nothing overdue.", "Well done.", "", "0", "0");
        // Traced against the expected upcoming rows: V 9 comes before any task and is dropped. Of
        // the two headings, only Heading B, the last one before a, stays. V 6 between a and b
        // stays as the "14 6" spacer. The D record becomes "4 l1,l2". "Only deleted" has only e, f
        // and g under it, and they go with the queued delete, so it goes too. "Trailing" heads no
        // task and is dropped. The P record stays as a 15 link.
        f.rec(-102, "upcoming", "V", "9", "", "", "").rec(-102, "upcoming", "S", "Heading A", "", "", "").rec(-102, "upcoming", "S", "Heading B", "", "", "")
                .rec(-102, "upcoming", "T", "a", "", "0", "").rec(-102, "upcoming", "V", "6", "", "", "")
                .rec(-102, "upcoming", "T", "b", "", "1", "").rec(-102, "upcoming", "D", "l1", "", "l2", "")
                .rec(-102, "upcoming", "T", "c", "Custom\\nline", "2", "").rec(-102, "upcoming", "S", "Only deleted", "", "", "")
                .rec(-102, "upcoming", "T", "e", "", "0", "").rec(-102, "upcoming", "T", "f", "", "1", "")
                .rec(-102, "upcoming", "T", "g", "", "2", "")
                .rec(-102, "upcoming", "S", "Trailing", "", "", "").rec(-102, "upcoming", "P", "Link", "/rmp/v1/x", "", "");
        byte[] bundle = f.bytes();
        BundleConfig feature = BundleConfig.find(TODOIST.basePath);
        BundleDecoder decoder = new BundleDecoder(BundleSink.TODOIST, feature.updateTypes, feature.onRefresh);
        decoder.write(bundle, 0, bundle.length);
        // finish is expected to return the account named in the bundle's first record.
        assertEquals(BundleSink.TODOIST.getSelectedAccount(), decoder.finish());
        // The delete is queued after decoding, so the rows and counts must drop e and, through it,
        // its sub-tasks f and g.
        assertTrue(TaskOutbox.queueDelete(TODOIST, "e"));
    }

    @AfterClass
    public static void restore() {
        // Puts back the settings this class changes, so later classes start from the defaults.
        Settings.setSimpleMode(false);
        Settings.setLargeSync(true);
    }

    /** Headings collapse to the last before a task, spacers only between tasks, queued deletes and their sub-tasks go. */
    @Test
    public void listRowsKeepTheServersOrderAndDropWhatIsGone() {
        // a, whose T record has 0, comes out as a 15 row with its details on a second line. b and
        // c, with 1 and 2, come out as 13 rows ending in that number.
        assertEquals("1 Upcoming|-120 Lists,/rmp/v1/todoist|26 Sub,Cap|6 Note|5 Heading B"
                + "|15 Alpha\nP1 (Urgent) · 5 Mar · 9:05 AM · #Work · by 2 Jan " + (year + 1) + " · @x,y, @z,/rmp/v1/todoist/task/a?from=upcoming"
                + "|14 6|13 Beta,/rmp/v1/todoist/task/b?from=upcoming,1"
                + "|4 l1,l2|13 Custom\nline,/rmp/v1/todoist/task/c?from=upcoming,2"
                + "|15 Link,/rmp/v1/x",
                records(ItemRenderer.buildLabelRows(TODOIST, "upcoming")));
        // Overdue has no rows, so its two empty-list lines each become a 5 row.
        assertEquals("1 Overdue|-120 Lists,/rmp/v1/todoist|5 Nothing overdue.|5 Well done.",
                records(ItemRenderer.buildLabelRows(TODOIST, "overdue")));
        // A list with no -103 record gives null, not an empty screen.
        assertEquals(null, ItemRenderer.buildLabelRows(TODOIST, "inbox"));
    }

    /** Simple UI: a native list of tasks and links only, the description on one line, sub-tasks marked by dots. */
    @Test
    public void simpleUiListsTasksOnOneLine() {
        Settings.setSimpleMode(true);
        try {
            // In simple mode, headings, spacers and D rows disappear. Details join the title with
            // " · ", and the newline in c's custom text becomes " · " as well.
            assertEquals("-128 Upcoming|-120 Lists,/rmp/v1/todoist|26 Sub,Cap|6 Note"
                    + "|20 Alpha · P1 (Urgent) · 5 Mar · 9:05 AM · #Work · by 2 Jan " + (year + 1) + " · @x,y, @z,,/rmp/v1/todoist/task/a?from=upcoming"
                    + "|20 · Beta,,/rmp/v1/todoist/task/b?from=upcoming|20 ·· Custom · line,,/rmp/v1/todoist/task/c?from=upcoming"
                    + "|20 Link,,/rmp/v1/x",
                    records(ItemRenderer.buildLabelRows(TODOIST, "upcoming")));
            assertEquals("1 Overdue|-120 Lists,/rmp/v1/todoist|5 Nothing overdue.|5 Well done.",
                    records(ItemRenderer.buildLabelRows(TODOIST, "overdue")));
        } finally {
            // Reset in finally so a failed assertion cannot leave simple mode on for the other
            // tests.
            Settings.setSimpleMode(false);
        }
    }

    /** Dates carry the year only when it isn't this one; times are 12-hour; anything else is shown as it came. */
    @Test
    public void datesAndTimesAreShortened() {
        assertEquals("5 Mar", ItemRenderer.formatDate(year + "-03-05", year));
        assertEquals("31 Dec " + (year - 1), ItemRenderer.formatDate((year - 1) + "-12-31", year));
        // With 0 passed as the current year, the year is still left out.
        assertEquals("5 Mar", ItemRenderer.formatDate("2030-03-05", 0));
        // Month 13 is not a date, so the input comes back unchanged, as does 24:00 below.
        assertEquals("2030-13-05", ItemRenderer.formatDate("2030-13-05", year));
        assertEquals("12:30 AM", ItemRenderer.formatTime("00:30"));
        assertEquals("12 PM", ItemRenderer.formatTime("12:00"));
        assertEquals("24:00", ItemRenderer.formatTime("24:00"));
    }

    /** Projects and labels count open tasks that aren't queued for deletion; the inbox project isn't listed. */
    @Test
    public void projectsAndLabelsCountOpenTasks() {
        // #Work (2) counts a and c. #??? (0) counts nothing, because e is queued for deletion and
        // f and g hang under it.
        assertEquals("1 Projects|-120 Lists,/rmp/v1/todoist|17 /rmp/v1/todoist/projects|15 New Project,/rmp/v1/todoist/projects/new"
                + "|15 #Work (2),/rmp/v1/todoist/project/p2|15 #??? (0),/rmp/v1/todoist/project/p3",
                records(Poly1305State.projectsMenu(TODOIST)));
        assertEquals("1 Labels|-120 Lists,/rmp/v1/todoist|17 /rmp/v1/todoist/labels|15 New Label,/rmp/v1/todoist/labels/new"
                + "|15 @z (1),/rmp/v1/todoist/label/z",
                records(Poly1305State.labelsMenu(TODOIST)));
    }

    /** A task screen steps through the open tasks of the list it came from and restarts at the end. */
    @Test
    public void taskScreenKnowsItsPlaceInTheList() {
        String a = records(AppUtils.listMenu(TODOIST, "a", "upcoming", null));
        // From a, the next open task b gets the 18 row, and the chain lists the open tasks a, b
        // and c with the comma escaped as %2C.
        assertTrue(a, a.startsWith("1 Todoist|-120 Upcoming,/rmp/v1/todoist/upcoming|18 /rmp/v1/todoist/task/b?from=upcoming&chain=a%2Cb%2Cc|"));
        String c = records(AppUtils.listMenu(TODOIST, "c", "upcoming", "stale"));
        // c is last, so the screen offers Restart List back to a, and the passed chain "stale" is
        // replaced by the rebuilt one.
        assertTrue(c, c.startsWith("1 Todoist|-120 Upcoming,/rmp/v1/todoist/upcoming|16 Restart List,/rmp/v1/todoist/task/a?from=upcoming&chain=a%2Cb%2Cc|"));
        String b = records(AppUtils.listMenu(TODOIST, "b", "nowhere", "b"));
        // An unknown list falls back to Today, whose chain holds only b.
        assertTrue(b, b.startsWith("1 Todoist|-120 Today,/rmp/v1/todoist/today|17 /rmp/v1/todoist/task/b?from=today&chain=b|"));
        String added = records(AppUtils.listMenuWithAdd(TODOIST, "b", "/rmp/v1/todoist/add-task?parent=a"));
        // listMenuWithAdd puts an Add another link with the given path before the task's title
        // row.
        assertTrue(added, added.startsWith("1 Todoist|-120 Lists,/rmp/v1/todoist|16 Add another,/rmp/v1/todoist/add-task?parent=a|3 Beta|"));
    }

    /** Records as "type field,field|..." for comparing whole screens. */
    private static String records(Vector v) {
        // A null screen passes through as null, so callers can compare it with assertEquals.
        if (v == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Object o : v) {
            Object[] r = (Object[]) o;
            if (sb.length() > 0) sb.append('|');
            // r[0] is the row's type and r[1] its String[] fields, joined with commas.
            sb.append(r[0]).append(' ').append(String.join(",", (String[]) r[1]));
        }
        return sb.toString();
    }
}
