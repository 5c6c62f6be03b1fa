import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

import phonelinkstub.StubServer;

/**
 * Test helper: runs the MIDlet in MicroEmulator (headless) against the backend
 * stand-in in this JVM, reads the current screen and drives it like a user.
 * Each test class runs in its own JVM (surefire reuseForks=false).
 */
final class App {
    static StubServer stub;
    static Main main;

    /** Starts the stand-in and the MIDlet; the app shows its first screen. */
    static void start() throws Exception {
        stub = new StubServer(0).start();
        launch();
    }

    /** Starts the MIDlet headless against App.stub (running or stopped). */
    static void launch() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        File jad = File.createTempFile("RetroRelay", ".jad");
        jad.deleteOnExit();
        // A minimal descriptor whose MIDlet-1 entry names the class Main.
        Files.writeString(jad.toPath(), "MIDlet-1: RetroRelay, , Main\nMIDlet-Name: RetroRelay\n"
                + "MIDlet-Vendor: PhoneLink\nMIDlet-Version: 1.0.0\n");
        // The system class loader is used so the MIDlet is the same Main class that the cast below
        // and the reflective reads refer to.
        org.microemu.app.Headless.main(new String[] {
                "--appclassloader", "system", "Main", "--propertiesjad", jad.getPath() });
        main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts both and pairs the phone: the main menu is showing. */
    static void startPaired() throws Exception {
        start();
        pair();
    }

    /** From the pairing screen: approves the code on the stand-in and waits for the menu. */
    static void pair() {
        // The code from lastCode() is approved only after the pairing screen has appeared.
        waitFor("approve");
        stub.approve(stub.lastCode());
        waitFor("Settings");
    }

    /** Navigates to a route (a path such as "/rmp/v1/menu") as a link in the app would. */
    static void go(String route) {
        onUi(() -> main.navigate(ApiUrls.BASE_URL + route));
    }

    static Displayable screen() {
        return Display.getDisplay(main).getCurrent();
    }

    /** Title and every text on the current screen, one per line. */
    static String text() {
        Displayable d = screen();
        if (d == null) return "";
        // Uses String.valueOf so a screen without a title shows "null" instead of throwing.
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle())).append('\n');
        if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) sb.append(l.getString(i)).append('\n');
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item.getLabel() != null) sb.append(item.getLabel()).append(' ');
                if (item instanceof StringItem) sb.append(((StringItem) item).getText());
                if (item instanceof TextField) sb.append(((TextField) item).getString());
                if (item instanceof ChoiceGroup) {
                    ChoiceGroup g = (ChoiceGroup) item;
                    for (int j = 0; j < g.size(); j++) sb.append(g.isSelected(j) ? "[x] " : "[ ] ").append(g.getString(j)).append(' ');
                }
                sb.append('\n');
            }
        }
        // Commands are listed as <label>, so waitFor can also match soft keys.
        for (Command c : commands(d)) sb.append('<').append(c.getLabel()).append(">\n");
        return sb.toString();
    }

    /** Waits until the screen shows the text; fails with what it shows. */
    static String waitFor(String needle) {
        long end = System.currentTimeMillis() + 15000;
        String t = text();
        while (!t.contains(needle)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no '" + needle + "' on screen:\n" + t);
            sleep(50);
            t = text();
        }
        return t;
    }

    /** Waits until the screen shows one text and not the other. */
    static void waitFor(String shown, String gone) {
        waitUntil("no '" + shown + "' without '" + gone + "' on screen",
                () -> text().contains(shown) && !text().contains(gone));
    }

    /** Waits up to 15 s until done holds; fails with the screen. */
    static void waitUntil(BooleanSupplier done) {
        waitUntil("timed out on screen", done);
    }

    /** Waits up to 15 s until done holds; fails with what was awaited and the screen. */
    static void waitUntil(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + ":\n" + text());
        }
    }

    /** Waits until no fetch, sync or outbox/refresh worker runs and the UI queue has drained. */
    static void idle() {
        // Two passes, each followed by a pause and an empty UI call, so a worker that ends just as
        // another starts, or posts more UI work, is still awaited.
        for (int i = 0; i < 2; i++) {
            waitUntil(() -> !flag("busy") && !flag("syncRunning") && !guard("queueGuard")
                    && !guard("accountSyncGuard") && !guard("outboxSyncGuard"));
            sleep(200);
            // callSerially runs calls in order, so this returns once the earlier queued UI work
            // has run.
            onUi(() -> { });
        }
    }

    /** A boolean field of the running Main (busy, syncRunning, offline...). */
    static boolean flag(String name) {
        return (Boolean) member(Main.class, main, name);
    }

    private static boolean guard(String name) {
        // Guards are one-element boolean arrays, and element 0 holds the state.
        return ((boolean[]) member(Main.class, main, name))[0];
    }

    /** What the stand-in answers this phone for a route, as text. */
    static String server(String route) {
        byte[] b = TransportClient.fetchBytes(ApiUrls.BASE_URL + route);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Presses the soft key or menu command with this label. */
    static void press(String label) {
        Displayable d = screen();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                // Displayable has no field of that name, so member() calls the getter instead.
                CommandListener l = (CommandListener) member(Displayable.class, d, "getCommandListener");
                onUi(() -> l.commandAction(c, d));
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on screen:\n" + text());
    }

    /** Waits for the label, then selects the list entry or opens the Form link whose text starts with it. */
    static void select(String label) {
        select(label, 1);
    }

    /** Like select(label), but takes the nth (from 1) entry or link whose text starts with the label. */
    static void select(String label, int nth) {
        waitFor(label);
        Displayable d = screen();
        if (d instanceof List) {
            List l = (List) d;
            // n counts down on each entry that matches; when it reaches 0 that entry is the nth.
            for (int i = 0, n = nth; i < l.size(); i++) {
                if (l.getString(i).startsWith(label) && --n == 0) {
                    int index = i;
                    CommandListener listener = (CommandListener) member(Displayable.class, d, "getCommandListener");
                    onUi(() -> {
                        l.setSelectedIndex(index, true);
                        listener.commandAction(List.SELECT_COMMAND, l);
                    });
                    return;
                }
            }
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0, n = nth; i < f.size(); i++) {
                Item item = f.get(i);
                ItemCommandListener l = (ItemCommandListener) member(Item.class, item, "getItemCommandListener");
                // Only StringItems that have an item command listener count as links. Other texts
                // that start with the label neither match nor count toward nth.
                if (item instanceof StringItem && l != null && ((StringItem) item).getText() != null
                        && ((StringItem) item).getText().startsWith(label) && --n == 0) {
                    Command c = (Command) member(Item.class, item, "defaultCommand");
                    if (c == null) throw new AssertionError("link '" + label + "' has no default command:\n" + text());
                    onUi(() -> l.commandAction(c, item));
                    return;
                }
            }
        }
        throw new AssertionError("no entry '" + label + "' on screen:\n" + text());
    }

    /** Types into the text field with this label. */
    static void type(String label, String value) {
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField && label.equals(f.get(i).getLabel())) {
                ((TextField) f.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no field '" + label + "' on screen:\n" + text());
    }

    /** Sets one option of the choice group with this label. */
    static void choose(String label, String option, boolean selected) {
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup && label.equals(f.get(i).getLabel())) {
                ChoiceGroup g = (ChoiceGroup) f.get(i);
                for (int j = 0; j < g.size(); j++) {
                    if (g.getString(j).equals(option)) {
                        g.setSelectedIndex(j, selected);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no option '" + option + "' in '" + label + "':\n" + text());
    }

    /** Runs on the MIDlet's UI thread and waits for it. */
    static void onUi(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(main).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // Waits at most 15 s. If r has not finished by then, the caller continues anyway.
            done.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Vector<Command> commands(Displayable d) {
        Vector<Command> v = d == null ? null : (Vector<Command>) member(Displayable.class, d, "getCommands");
        // Copies the vector so later command changes on the screen do not affect the caller. A
        // null screen or vector gives an empty list.
        return v == null ? new Vector<>() : new Vector<>(v);
    }

    /** Reads a private field of type on target, or calls its no-arg method of that name (target null: static). */
    static Object member(Class<?> type, Object target, String name) {
        try {
            try {
                // Looks up a declared field first and falls back to a no-arg method. Any other
                // reflective failure becomes an AssertionError.
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                Method m = type.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(target);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
