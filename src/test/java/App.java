import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        File jad = File.createTempFile("RetroRelay", ".jad");
        jad.deleteOnExit();
        Files.writeString(jad.toPath(), "MIDlet-1: RetroRelay, , Main\nMIDlet-Name: RetroRelay\n"
                + "MIDlet-Vendor: PhoneLink\nMIDlet-Version: 1.0.0\n");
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

    /** Presses the soft key or menu command with this label. */
    static void press(String label) {
        Displayable d = screen();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                CommandListener l = (CommandListener) call(Displayable.class, d, "getCommandListener");
                onUi(() -> l.commandAction(c, d));
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on screen:\n" + text());
    }

    /** Selects a list entry or opens a link whose text starts with the label. */
    static void select(String label) {
        Displayable d = screen();
        if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) {
                if (l.getString(i).startsWith(label)) {
                    int index = i;
                    CommandListener listener = (CommandListener) call(Displayable.class, d, "getCommandListener");
                    onUi(() -> {
                        l.setSelectedIndex(index, true);
                        listener.commandAction(List.SELECT_COMMAND, l);
                    });
                    return;
                }
            }
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item instanceof StringItem && ((StringItem) item).getText() != null
                        && ((StringItem) item).getText().startsWith(label)
                        && ((StringItem) item).getAppearanceMode() == Item.HYPERLINK) {
                    ItemCommandListener l = (ItemCommandListener) call(Item.class, item, "getItemCommandListener");
                    Command c = (Command) field(Item.class, item, "defaultCommand");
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
        Vector<Command> v = d == null ? null : (Vector<Command>) call(Displayable.class, d, "getCommands");
        return v == null ? new Vector<>() : new Vector<>(v);
    }

    private static Object call(Class<?> type, Object target, String method) {
        try {
            Method m = type.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Class<?> type, Object target, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
