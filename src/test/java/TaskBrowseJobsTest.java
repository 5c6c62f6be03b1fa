import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Open a task service, its lists, projects, labels, filters, task details and adding tasks. */
public class TaskBrowseJobsTest {

    /**
     * These tests do not fix their order. Each one navigates with App.go, so it does not depend on
     * the screen the previous test left.
     */
    @BeforeClass
    public static void up() throws Exception {
        App.startPaired();
    }

    /** The home comes from the bundle; a bundle that answers a server error gives "Couldn't load" with Back / Try. */
    @Test
    public void openServiceLoadsItsBundleOrSaysCouldntLoad() throws Exception {
        App.go("/rmp/v1/menu");
        App.waitFor("Authenticator");
        couldntLoadGoogleTasks();
        App.press("Back");
        App.waitFor("Authenticator");
        couldntLoadGoogleTasks();
        App.press("Try");
        App.waitFor("My Tasks (3)");
        App.waitFor("<Main Menu>");
    }

    /** Other failures of the bundle: stand-in unreachable, or the feature no longer linked. */
    @Test
    public void bundleThatCantBeHadShowsNoConnectionOrTheServersScreen() {
        App.stub.stop();
        try {
            forgetData(BundleSink.MS_TODO, ServiceProvider.microsoftToDo);
            App.go("/rmp/v1/mstodo");
            App.waitFor("This feature needs an internet connection");
        } finally {
            App.stub.start();
        }
        App.press("Try");
        App.waitFor("Tasks (2)");

        App.stub.setLinked("mstodo", false);
        try {
            forgetData(BundleSink.MS_TODO, ServiceProvider.microsoftToDo);
            App.go("/rmp/v1/mstodo");
            App.waitFor("Microsoft To Do isn't linked to PhoneLink.");
        } finally {
            // Linked again in finally so the other tests still find Microsoft To Do linked.
            App.stub.setLinked("mstodo", true);
        }
    }

    /** Each smart list from the home, tasks on two lines, and back to the home. */
    @Test
    public void smartListsShowTheirTasks() {
        String[][] lists = {
            {"Inbox", "Renew passport\n@waiting, @errands"},
            {"Today", "Call the plumber\nP1 (Urgent) · #Home · @phone"},
            {"Upcoming", "Write the quarterly report\nP2 (High) · #Work · by "},
            {"Overdue", "Call the plumber\nP1 (Urgent) · "},
            {"Completed", "Book the dentist\nInbox · @phone"}};
        App.go("/rmp/v1/todoist");
        for (String[] l : lists) {
            App.waitFor("Quick Add");
            App.select(l[0]);
            App.waitFor(l[1]);
            // "Lists" leads back to the service home for the next round.
            App.press("Lists");
        }
        App.waitFor("Quick Add");
    }

    /** A new list, opened, renamed and deleted. */
    @Test
    public void listsAreCreatedRenamedAndDeleted() {
        App.go("/rmp/v1/mstodo/projects");
        App.select("New List");
        App.waitFor("List name");
        App.type("List name", "Garage");
        App.press("Save");
        App.waitFor("List created");
        App.press("Lists");
        App.select("Garage (0)");
        App.waitFor("No tasks in this list.");
        assertFalse(App.text().contains("Sections"));
        App.select("Rename this list");
        App.waitFor("Rename List");
        App.type("List name", "Shed");
        App.press("Save");
        App.select("Shed (0)");
        App.select("Delete this list");
        App.waitFor("Delete Shed?");
        App.press("Delete");
        App.waitFor("Groceries (1)");
        assertFalse(App.text().contains("Shed"));
    }

    /** A new label, opened, renamed and deleted (only Todoist renames and deletes labels). */
    @Test
    public void labelsAreCreatedRenamedAndDeleted() {
        App.go("/rmp/v1/todoist/labels");
        App.select("New Label");
        App.waitFor("Label name");
        App.type("Label name", "home");
        App.press("Save");
        App.waitFor("Label created");
        App.press("Labels");
        App.select("@home (0)");
        App.select("Rename this label");
        App.waitFor("Rename Label");
        App.type("Label name", "house");
        App.press("Save");
        App.select("@house (0)");
        App.select("Delete this label");
        App.waitFor("Delete @house?");
        App.press("Delete");
        App.waitFor("@waiting (1)");
        assertFalse(App.text().contains("@house"));
    }

    /** Saved filters with counts, one opened. */
    @Test
    public void filtersListTheirTasks() {
        App.go("/rmp/v1/todoist");
        App.waitFor("Quick Add");
        App.select("Filters");
        App.select("Errands (2)");
        App.waitFor("Renew passport");
        App.waitFor("Buy milk");
    }

    /** Task details, Next Task along the list, Restart List at its end, back to the list. */
    @Test
    public void taskDetailsStepThroughTheList() {
        App.go("/rmp/v1/googletasks/inbox");
        App.select("Return the library books");
        App.waitFor("List\n · My Tasks");
        App.press("Next Task");
        App.waitFor("Pick up the dry cleaning");
        App.press("Next Task");
        App.waitFor("Repeat\n · Weekly");
        App.press("Restart List");
        App.waitFor("Return the library books");
        App.press("My Tasks");
        App.waitFor("3 tasks");
    }

    /** Add a task, a sub-task of it and another sub-task; the title is limited to the service's length. */
    @Test
    public void tasksAndSubTasksAreAdded() {
        App.go("/rmp/v1/todoist/add-task");
        App.waitFor("Add Task\nTitle");
        assertEquals(500, field("Title").getMaxSize());
        App.type("Title", "Fix bike");
        App.press("Save");
        App.waitFor("<Add another>");
        App.select("Add Sub-task");
        App.waitFor("Sub-task of Fix bike");
        App.type("Title", "Pump tyres");
        App.press("Save");
        App.waitFor("Parent\n · Fix bike");
        App.press("Add another");
        App.waitFor("Sub-task of Fix bike");
    }

    // ---- helpers

    /** The phone has none of the feature's data (as before its first load), once background syncs are done. */
    private static void forgetData(BundleSink sink, ServiceProvider provider) {
        // Waits first so that a background sync still running cannot bring the data back after it
        // is dropped.
        quiet();
        App.onUi(() -> {
            sink.invalidate();
            provider.onComplete();
        });
    }

    /** Opens Google Tasks, whose data the phone hasn't got, while the server answers every request with a server error (-109). */
    private static void couldntLoadGoogleTasks() throws Exception {
        quiet();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = {2, -109, 2, 0, 5, 'E', 'r', 'r', 'o', 'r', 0, 0};
        s.createContext("/", ex -> {
            // Answers with HTTP 200, so the failure comes only from the frame in the body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        // Points the app's HTTP proxy at this throwaway server so every request gets the same
        // error frame. The finally block restores the stub's port so later tests reach it again.
        System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
        try {
            forgetData(BundleSink.GOOGLE_TASKS, ServiceProvider.googleTasks);
            App.go("/rmp/v1/googletasks");
            App.waitFor("Couldn't load");
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(App.stub.port()));
            s.stop(0);
        }
    }

    /** Waits until no sync runs, then for the feature refreshes it started. */
    private static void quiet() {
        App.waitUntil("sync still running", () -> !App.flag("syncRunning"));
        // Allows half a second more for refreshes the finished sync may have started.
        App.sleep(500);
    }

    private static TextField field(String label) {
        Form f = (Form) App.screen();
        for (int i = 0; i < f.size(); i++) {
            // Matches the label exactly, and the first matching TextField wins.
            if (f.get(i) instanceof TextField && label.equals(f.get(i).getLabel())) return (TextField) f.get(i);
        }
        throw new AssertionError("no field " + label);
    }
}
