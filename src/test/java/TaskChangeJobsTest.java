import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Changing tasks on Todoist, Microsoft To Do and Google Tasks, run through
 * Main in MicroEmulator against the stand-in. Each test works on its own tasks of the stand-in's
 * starting data (stubs/data/tasks-*.txt).
 */
public class TaskChangeJobsTest {
    static final String TD = "/rmp/v1/todoist", MS = "/rmp/v1/mstodo", GT = "/rmp/v1/googletasks";

    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
    }

    @After
    public void reset() {
        // Waits up to 15 s (300 × 50 ms) for the app to go idle, then resets regardless. Large
        // sync goes back on and the outbox is emptied, so actions queued by one test never reach
        // the next.
        for (int i = 0; i < 300 && App.flag("busy"); i++) App.sleep(50);
        App.onUi(() -> {
            Settings.setLargeSync(true);
            TaskOutbox.flushOutbox();
        });
    }

    /** Quick Add's tokens (due and time, priority, #project, @label, // note) reach the task. */
    @Test
    public void quickAddTokensReachTheTask() {
        App.go(TD);
        App.select("Quick Add");
        App.waitFor("What needs doing?");
        App.type("What needs doing?", "Buy eggs tomorrow 5pm p1 #Home @errands // free range");
        App.press("Save");
        App.waitFor("Task added");
        String id = idOf(ServiceProvider.todoist, "Buy eggs");
        App.go(TD + "/task/" + id + "?from=upcoming");
        String t = App.waitFor("free range");
        assertTrue(t, t.contains("tomorrow 17:00") && t.contains("P1 (Urgent)") && t.contains("#Home")
                && t.contains("@errands"));
    }

    /** Edit Task saves through the server (not bounced back to the list); Remove Deadline clears it. */
    @Test
    public void editTaskThenRemoveDeadline() {
        App.go(TD + "/task/t8?from=inbox");
        App.waitFor("Renew passport");
        App.select("Edit Task");
        App.waitFor("Deadline");
        App.type("Title", "Renew the passport");
        App.type("Deadline", "tomorrow");
        App.press("Save");
        String t = App.waitFor("Remove Deadline");
        assertTrue(t, t.contains("Renew the passport"));
        App.select("Remove Deadline");
        App.waitFor("Edit Task", "Deadline");
    }

    /** Complete and reopen go to the server; with Sync Large Features off they queue, 16 at most. */
    @Test
    public void completeAndReopenSentOrQueued() {
        App.go(GT + "/task/k2?from=inbox");
        App.waitFor("Pick up the dry cleaning");
        App.select("Complete Task");
        App.waitFor("Reopen Task");
        // Completing marks the local row archived straight away.
        assertTrue(AppUtils.isArchived(ServiceProvider.googleTasks.tasksStore.getRowByKey("k2")));
        App.select("Reopen Task");
        App.waitFor("Complete Task");
        assertFalse(AppUtils.isArchived(ServiceProvider.googleTasks.tasksStore.getRowByKey("k2")));

        App.onUi(() -> Settings.setLargeSync(false));
        App.go(GT + "/task/k5?from=inbox");
        App.waitFor("Take the recycling out");
        App.select("Complete Task");
        App.waitFor("Complete sends when sync");
        assertEquals("C", TaskOutbox.getPendingAction(ServiceProvider.googleTasks, "k5"));
        App.onUi(() -> {
            // Tops the outbox up to exactly 16 pending actions, the limit, so the next completion
            // is refused. If 16 or more are already pending, nothing is added.
            for (int i = TaskOutbox.getAllPending().size(); i < 16; i++) TaskOutbox.queueComplete(ServiceProvider.todoist, "x" + i);
        });
        App.go(GT + "/task/k2?from=inbox");
        App.waitFor("Pick up the dry cleaning");
        App.select("Complete Task");
        App.waitFor("Outbox is full");
        // Still null because the full outbox refused the completion for k2.
        assertEquals(null, TaskOutbox.getPendingAction(ServiceProvider.googleTasks, "k2"));
    }

    /** Delete confirmed on the phone (queued, task gone from its list) or on the server's page. */
    @Test
    public void deleteConfirmedOnPhoneOrServer() {
        App.onUi(() -> Settings.setLargeSync(false));
        App.go(GT + "/task/k1?from=inbox");
        App.waitFor("Return the library books");
        App.select("Delete Task");
        App.waitFor("This also deletes any subtasks");
        App.press("Delete");
        App.waitFor("My Tasks", "Return the library books");
        // With large sync off, the delete is queued as "D" instead of being sent.
        assertEquals("D", TaskOutbox.getPendingAction(ServiceProvider.googleTasks, "k1"));

        App.onUi(() -> Settings.setLargeSync(true));
        // %3A is a URL-encoded colon, so this reads from=project:g2.
        App.go(GT + "/task/k7?from=project%3Ag2");
        App.waitFor("Bread");
        App.select("Delete Task");
        App.waitFor("Delete this task?");
        App.press("Delete");
        App.waitFor("<Main Menu>");
        // With large sync on, the server page confirms the delete and the row is gone from the
        // local store.
        assertEquals(null, ServiceProvider.googleTasks.tasksStore.getRowByKey("k7"));
    }

    /** A Google sub-task moves to the top level and back under its task. */
    @Test
    public void moveToTopLevelAndUnderAnotherTask() {
        App.go(GT + "/task/k4?from=project%3Ag3");
        App.waitFor("Sort the shelves");
        App.select("Move to top level");
        App.waitFor("Add Sub-task");
        // Column 12 of a Google Tasks row holds the parent task id, and an empty value means top
        // level.
        assertEquals("", ServiceProvider.googleTasks.tasksStore.getRowByKey("k4")[12]);
        App.select("Move under another task");
        App.waitFor("<Task>");
        App.select("Clear out the garage");
        App.waitFor("Parent");
        assertEquals("k3", ServiceProvider.googleTasks.tasksStore.getRowByKey("k4")[12]);
    }

    /** A Todoist task moves to a section; sections are created, renamed and deleted. */
    @Test
    public void sectionsMoveNewRenameDelete() {
        App.go(TD + "/task/t6?from=project%3Ap2");
        App.waitFor("Review pull requests");
        App.select("Move to section");
        App.waitFor("(No section)");
        App.select("Planning");
        App.waitFor(" · Planning");
        assertEquals("s1", ServiceProvider.todoist.tasksStore.getRowByKey("t6")[11]);

        App.go(TD + "/sections?project=p3");
        App.waitFor("Delete Garden");
        App.select("New section");
        App.waitFor("Section name");
        App.type("Section name", "Kitchen");
        App.press("Save");
        App.waitFor("Section created");
        App.go(TD + "/sections?project=p3");
        App.select("Rename Kitchen");
        App.waitFor("Section name");
        App.type("Section name", "Shed");
        App.press("Save");
        App.select("Delete Shed");
        App.waitFor("Delete Shed?");
        App.press("Delete");
        App.waitFor("Delete Garden", "Shed");
    }

    /** Microsoft To Do steps: ticks queue (and untick cancels); add, rename, delete reach the server. */
    @Test
    public void checklistStepsTickQueuedAndEdited() {
        App.onUi(() -> Settings.setLargeSync(false));
        App.go(MS + "/task/m2?from=today");
        App.select("[ ] Bread");
        App.waitFor("[x] Bread");
        assertEquals("SC", TaskOutbox.getPendingAction(ServiceProvider.microsoftToDo, "m2|3"));
        App.select("[x] Bread");
        App.waitFor("[ ] Bread");
        // The untick cancels the queued tick instead of queueing a second action. This relies on
        // the outbox being empty when the test starts, which reset ensures.
        assertEquals(0, TaskOutbox.getAllPending().size());

        App.onUi(() -> Settings.setLargeSync(true));
        App.select("Add Step");
        App.waitFor("<Task>");
        App.type("Step", "Butter");
        App.press("Save");
        App.waitFor("[ ] Butter");
        App.select("Rename", 4);
        App.waitFor("Rename Step");
        App.type("Step", "Salted butter");
        App.press("Save");
        App.waitFor("[ ] Salted butter");
        App.select("Delete", 4);
        App.waitFor("Add Step", "Salted butter");
    }

    // ---- helpers

    /** The id of the task with this title, once the refreshed bundle has it. */
    private static String idOf(ServiceProvider p, String title) {
        // Retries for up to 15 s, since the new task appears only once the refreshed bundle is
        // stored. Null rows are skipped, and r[1] is matched as the title while r[0] is returned
        // as the id.
        for (int k = 0; k < 300; k++, App.sleep(50)) {
            for (int i = 0; i < p.tasksStore.rowCount(); i++) {
                String[] r = p.tasksStore.getRowAt(i);
                if (r != null && title.equals(r[1])) return r[0];
            }
        }
        throw new AssertionError("no task " + title);
    }
}
