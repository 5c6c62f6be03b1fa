import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the task-changing jobs rest on: which tasks a task may move under (AppUtils.siblingTasks,
 * depthOf, Poly1305State.moveUnderMenu, the move actions of a task) and how the task outbox holds
 * and merges actions (TaskOutbox). Data: the stand-in's starting tasks, loaded through the app.
 */
public class TaskMoveRulesTest {
    static final ServiceProvider TD = ServiceProvider.todoist, GT = ServiceProvider.googleTasks, MS = ServiceProvider.microsoftToDo;

    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
        // Open both services and wait for their menus so their task stores are loaded before the
        // rules read them.
        App.go("/rmp/v1/todoist");
        App.waitFor("Quick Add");
        App.go("/rmp/v1/googletasks");
        App.waitFor("My Tasks");
    }

    @After
    public void reset() {
        // Empty the outbox after each test, or the 16-entry limit and the merges would carry over
        // into the next one.
        TaskOutbox.flushOutbox();
    }

    /** Candidates: same project, open, not the task, its parent or its descendants; queued deletes (and their sub-tasks) drop out. */
    @Test
    public void moveCandidates() {
        assertEquals(List.of("Review pull requests"), titles(AppUtils.siblingTasks(TD, "t4", false)));
        assertEquals(List.of("Renew passport"), titles(AppUtils.siblingTasks(TD, "t1", false)));
        assertEquals(List.of("Write the quarterly report", "Outline the sections", "Collect the sales figures"),
                titles(AppUtils.siblingTasks(TD, "t6", false)));
        // With true, only one of the three candidates remains.
        assertEquals(List.of("Write the quarterly report"), titles(AppUtils.siblingTasks(TD, "t6", true)));
        TaskOutbox.queueDelete(TD, "t3");
        // Once t3 is queued for deletion, every candidate of t6 is gone.
        assertEquals(List.of(), titles(AppUtils.siblingTasks(TD, "t6", false)));
    }

    /** The depth limit decides: Google Tasks (1 level) offers top-level tasks only, Todoist any level; none left gives the note. */
    @Test
    public void moveUnderMenuFollowsDepthLimit() {
        App.go("/rmp/v1/googletasks/add-task/submit?parent=k2&title=Fold%20the%20shirts");
        // Poll up to 300 × 50 ms = 15 s until the new sub-task of k2 is in the store, so the menu
        // below sees it.
        for (int i = 0; i < 300 && AppUtils.childTasks(GT.tasksStore, "k2").isEmpty(); i++) App.sleep(50);
        List<String> google = links(Poly1305State.moveUnderMenu(GT, "k1", "inbox", null));
        assertEquals(List.of("Pick up the dry cleaning", "Take the recycling out"), google);
        List<String> todoist = links(Poly1305State.moveUnderMenu(TD, "t6", "today", null));
        assertEquals(3, todoist.size());
        assertTrue(texts(Poly1305State.moveUnderMenu(GT, "k4", "today", null)).contains("No tasks to move under."));
    }

    /** depthOf counts ancestors; the task's move actions follow it and the depth limit. */
    @Test
    public void depthDecidesTheMoveActions() {
        assertEquals(2, AppUtils.depthOf(TD.tasksStore, "t5"));
        assertEquals(0, AppUtils.depthOf(TD.tasksStore, "t3"));
        // An unknown id gives depth 0, not an error.
        assertEquals(0, AppUtils.depthOf(TD.tasksStore, "nope"));
        List<String> t5 = links(AppUtils.listMenu(TD, "t5", "today", null));
        assertTrue(t5.toString(), t5.containsAll(List.of("Add Sub-task", "Move to top level", "Move under another task")));
        assertFalse(t5.contains("Move to section"));
        List<String> k4 = links(AppUtils.listMenu(GT, "k4", "today", null));
        // On Google Tasks the one-level limit shows on both sides: k4 gets no Add Sub-task, and k3
        // gets no Move under.
        assertFalse(k4.contains("Add Sub-task"));
        assertTrue(k4.contains("Move to top level"));
        List<String> k3 = links(AppUtils.listMenu(GT, "k3", "today", null));
        assertFalse(k3.contains("Move under another task"));
        assertTrue(k3.contains("Add Sub-task"));
    }

    /** 16 entries at most over all services; a change to a queued task still fits when full. */
    @Test
    public void outboxHoldsSixteenAtMost() {
        for (int i = 0; i < 8; i++) {
            assertTrue(TaskOutbox.queueComplete(TD, "a" + i));
            assertTrue(TaskOutbox.queueCheck(MS, "b" + i + "|1"));
        }
        assertTrue(TaskOutbox.isFull());
        assertFalse(TaskOutbox.queueDelete(GT, "c"));
        // Reopening a0 while full is accepted and cancels its queued complete, leaving 15, so the
        // delete of c then fits.
        assertTrue(TaskOutbox.queueReopen(TD, "a0"));
        assertTrue(TaskOutbox.queueDelete(GT, "c"));
        assertEquals(16, TaskOutbox.getAllPending().size());
        assertEquals("D", TaskOutbox.getPendingAction(GT, "c"));
    }

    /** Opposite actions cancel, repeats count once, delete is terminal and drops that task's step toggles only. */
    @Test
    public void outboxMergesActionsPerTask() {
        TaskOutbox.queueComplete(TD, "t1");
        TaskOutbox.queueReopen(TD, "t1");
        TaskOutbox.queueReopen(TD, "t9");
        // Reopen then complete cancels as well, so nothing is left.
        TaskOutbox.queueComplete(TD, "t9");
        assertEquals(0, TaskOutbox.getAllPending().size());
        TaskOutbox.queueComplete(TD, "t2");
        TaskOutbox.queueComplete(TD, "t2");
        assertEquals("C", TaskOutbox.getPendingAction(TD, "t2"));
        TaskOutbox.queueDelete(TD, "t2");
        // The reopen after the delete is ignored, because delete is terminal.
        TaskOutbox.queueReopen(TD, "t2");
        TaskOutbox.queueCheck(MS, "m2|1");
        TaskOutbox.queueUncheck(MS, "m2|2");
        TaskOutbox.queueCheck(MS, "m20|1");
        TaskOutbox.queueCheck(TD, "m2|1");
        TaskOutbox.queueDelete(MS, "m2");
        assertEquals("D", TaskOutbox.getPendingAction(TD, "t2"));
        assertEquals(null, TaskOutbox.getPendingAction(MS, "m2|1"));
        assertEquals(null, TaskOutbox.getPendingAction(MS, "m2|2"));
        assertEquals("SC", TaskOutbox.getPendingAction(MS, "m20|1"));
        assertEquals("SC", TaskOutbox.getPendingAction(TD, "m2|1"));
        assertEquals(4, TaskOutbox.getAllPending().size());
    }

    // ---- helpers

    private static List<String> titles(Vector rows) {
        List<String> out = new ArrayList<>();
        // Each row is a String[] with the title at index 1.
        for (Object r : rows) out.add(((String[]) r)[1]);
        return out;
    }

    /** Labels of the links (record 15) of a screen built on the phone. */
    private static List<String> links(Vector menu) {
        List<String> out = new ArrayList<>();
        for (Object r : menu) {
            Object[] rec = (Object[]) r;
            if (((Byte) rec[0]).byteValue() == 15) out.add(((String[]) rec[1])[0]);
        }
        return out;
    }

    private static String texts(Vector menu) {
        StringBuilder b = new StringBuilder();
        for (Object r : menu) b.append(Arrays.toString((String[]) ((Object[]) r)[1])).append('\n');
        return b.toString();
    }
}
