import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The habit jobs, run through Main in MicroEmulator against the stand-in. */
public class HabitJobsTest {
    /**
     * Base route of the habits feature; the tests append page paths to it.
     */
    static final String H = "/rmp/v1/habits";

    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
    }

    /**
     * Several tests turn Sync Large Features off so that taps queue instead of sending. Turning it
     * back on and emptying the outbox keeps each test independent of the order JUnit runs them in.
     */
    @After
    public void restore() {
        App.onUi(() -> App.main.handleSpecialRoute("__SYNCLARGE_SET__:on"));
        OutboxStore.clearAll();
    }

    /** Home, All Habits, one habit, Reasons. */
    @Test
    public void browseHabits() {
        App.go(H);
        App.waitFor("Reasons");
        App.select("All Habits");
        App.select("Meditate");
        App.waitFor("Every day at 7am");
        App.waitFor("Challenge");
        App.press("Back");
        App.waitFor("All Habits");
        App.go(H + "/reasons");
        App.select("Calm mind (2)");
        App.waitFor("Meditate");
    }

    /** Today grouped by day part; a tap logs (queued) and leaves the list; "All done" at the end. */
    @Test
    public void workThroughToday() {
        // With Sync Large Features off, each log waits in the outbox, which is what the assertion
        // at the end reads.
        App.onUi(() -> App.main.handleSpecialRoute("__SYNCLARGE_SET__:off"));
        App.go(H + "/today");
        App.waitFor("Meditate \u00b7 ");
        App.select("Meditate");
        // Each tap logs one habit and takes it off the list. The loop is bounded at 40 taps, 100
        // ms apart, so an item that never leaves cannot hang the test; the wait below still fails
        // in that case.
        for (int i = 0; i < 40 && !App.text().contains("All done for today."); i++) {
            // An empty label matches the first link on the form, whatever its text.
            click("");
            App.sleep(100);
        }
        App.waitFor("All done for today.");
        // A simple habit's tap logs 1, and that tap queues exactly one log for today.
        assertEquals(1, OutboxStore.loggedAmount("h1", Main.utcDateString()));
    }

    /** Set amount, blank and non-numeric amounts, +step, Complete, Reset; one outbox row. */
    @Test
    public void logProgressIntoOutbox() {
        App.onUi(() -> App.main.handleSpecialRoute("__SYNCLARGE_SET__:off"));
        App.go(H + "/habit/h2");
        App.waitFor("Set glasses");
        App.type("Set glasses", "5");
        App.press("Save");
        App.waitFor("5 / 8 glasses");
        // The text "5 / 8 glasses" may already be on screen, so the test waits for a different
        // Displayable instead of for text.
        Displayable before = App.screen();
        App.type("Set glasses", " ");
        App.press("Save");
        while (App.screen() == before) App.sleep(20);
        // A blank amount leaves the queued amount at 5; a non-numeric one below sets it to 0.
        assertEquals(5, OutboxStore.loggedAmount("h2", Main.utcDateString()));
        App.type("Set glasses", "lots");
        App.press("Save");
        App.waitFor("0 / 8 glasses");
        App.select("+1");
        App.waitFor("1 / 8 glasses");
        App.select("Complete");
        App.waitFor("Done today");
        App.select("Reset today");
        App.waitFor("0 / 8 glasses");
        App.go(H + "/outbox");
        String t = App.waitFor("Log: Drink water");
        // Set, +1, Complete and Reset on the same habit and day update one outbox row, so "Log:"
        // must appear exactly once; the page text is the failure message.
        assertEquals(t, t.indexOf("Log:"), t.lastIndexOf("Log:"));
    }

    /** Add a quantity and a simple habit; "Add another" opens the add screen again. */
    @Test
    public void addHabits() {
        App.go(H);
        App.select("Add Habit");
        App.select("Quantity");
        App.waitFor("Target");
        App.type("Name", "Push-ups");
        App.type("Target", "30");
        App.choose("Unit", "reps", true);
        App.press("Save");
        App.waitFor("0 / 30 reps");
        App.go(H + "/add-habit");
        App.select("Simple");
        App.waitFor("Goal");
        // The escaped pair is one character outside the basic plane; the server must receive the
        // whole pair.
        App.type("Name", "Floss \uD83E\uDDB7");
        App.press("Save");
        App.waitFor("<Add another>");
        assertTrue("a name outside the basic plane arrives whole", App.server(H + "/today").contains("Floss \uD83E\uDDB7"));
        App.press("Add another");
        App.waitFor("What kind of habit?");
    }

    /** Edit a habit from its page; the form is prefilled and the habit changes. */
    @Test
    public void editHabit() {
        App.go(H + "/habit/h3");
        App.waitFor("Weekdays at 9pm");
        App.select("Edit");
        App.waitFor("Target 20");
        App.type("Name", "Read books");
        App.type("Target", "25");
        App.press("Save");
        App.waitFor("0 / 25 pages");
        App.waitFor("Read books");
    }

    /** Pause and resume go to the server; with Sync Large Features off they ask to sync first. */
    @Test
    public void pauseAndResume() {
        App.go(H + "/habit/h1");
        App.waitFor("Every day at 7am");
        App.select("Pause");
        App.waitFor("Paused");
        // Pause above was sent with Sync Large Features on; with it off, Resume must ask for a
        // sync first.
        App.onUi(() -> App.main.handleSpecialRoute("__SYNCLARGE_SET__:off"));
        App.go(H + "/habit/h1");
        App.waitFor("Every day at 7am");
        App.select("Resume");
        App.waitFor("This needs a sync");
        App.press("Sync & Save");
        App.waitFor("Pause");
        assertFalse(App.text().contains("Paused"));
    }

    /** Delete after confirming; the delete is queued and the habit is gone at once. */
    @Test
    public void deleteHabit() {
        App.onUi(() -> App.main.handleSpecialRoute("__SYNCLARGE_SET__:off"));
        App.go(H + "/habit/h2");
        App.waitFor("Set glasses");
        App.select("Delete");
        App.waitFor("Delete this habit?");
        App.press("Delete");
        // The count shows the delete was queued rather than sent.
        App.waitFor("Outbox (1)");
        App.select("All Habits");
        App.waitFor("Meditate");
        assertFalse(App.text().contains("Drink water"));
    }

    /** Activates the first link of the current Form whose text starts with label; false if there is none. */
    private static boolean click(String label) {
        // Only Form screens have links to click.
        if (!(App.screen() instanceof Form)) return false;
        Form f = (Form) App.screen();
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            // Item exposes neither its listener nor its default command publicly, so both are read
            // by name.
            ItemCommandListener l = (ItemCommandListener) App.member(Item.class, it, "getItemCommandListener");
            if (l != null && it instanceof StringItem && ((StringItem) it).getText().startsWith(label)) {
                Command c = (Command) App.member(Item.class, it, "defaultCommand");
                // The command runs on the UI thread, the same as a key press.
                App.onUi(() -> l.commandAction(c, it));
                return true;
            }
        }
        return false;
    }
}
