import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Screens built by MenuBuilder and sent as server frames, and form submission. */
public class CodecTest {

    @BeforeClass
    public static void startApp() throws Exception {
        App.start();
    }

    @Test
    public void localScreenAndServerFrameRenderAlike() {
        Vector local = new MenuBuilder().title("Edit").leftKey("Back", "/rmp/v1/menu")
                .rightKey("Save", "/rmp/v1/x/submit").heading("Task").text("Body")
                .link("Open", "/rmp/v1/x").textField("Title", "title", "Milk")
                .addChoiceGroup("Labels", "labels", "M").option("a", "@a", true).endChoice().build();
        // One record per builder call, in the same order. The selected flag travels as the string
        // "1", and the last record closes the choice group.
        byte[] frame = frame(new Object[][] {
                { 1, "Edit" }, { -120, "Back", "/rmp/v1/menu" }, { 16, "Save", "/rmp/v1/x/submit" },
                { 3, "Task" }, { 5, "Body" }, { 15, "Open", "/rmp/v1/x" }, { 22, "Title", "title", "Milk" },
                { 23, "Labels", "labels", "M" }, { 24, "a", "@a", "1" }, { 25 } });
        String[] shown = new String[2];
        // Screens are built on the UI thread, like in the running app.
        App.onUi(() -> {
            shown[0] = dump(Codec.buildScreen(local, App.main, new Vector(), null));
            shown[1] = dump(Codec.buildScreen(frame, App.main, new Vector(), null));
        });
        assertEquals(shown[0], shown[1]);
        // Dump format: the title, then one cell per item, with each option marked x for selected
        // or - for not selected. The option's second argument is what is shown.
        assertEquals("Edit|Task|Body|Open|Title=Milk|Labels:x@a|", shown[0]);
    }

    @Test
    public void frameOfControlRecordsOnlyShowsNothing() {
        Displayable[] screen = new Displayable[1];
        // A frame holding only a control record must not replace the screen, so buildScreen
        // returns null.
        App.onUi(() -> screen[0] = Codec.buildScreen(frame(new Object[][] { { -94 } }),
                App.main, new Vector(), null));
        assertNull(screen[0]);
    }

    @Test
    public void formValuesReachTheRoute() {
        Vector stack = new Vector();
        Vector form = new MenuBuilder().title("Add").textField("Title", "title", "Buy milk & eggs")
                .textField("Note", "description", "")
                .beginChoice("Labels", "labels", "M").option("home", "@home", true)
                .option("work", "@work", false).option("a b", "@a b", true).endChoice()
                .beginChoice("Priority", "priority", "").option("1", "P4", false).option("4", "P1", true).endChoice()
                .build();
        App.onUi(() -> Codec.buildScreen(form, App.main, stack, null));
        // Values are percent-encoded (space as %20, & as %26), and an empty field is still sent.
        // Each selected option adds its first argument under the group key, in option order.
        // Unselected options are left out.
        assertEquals("/rmp/v1/todoist/add-task/submit?parent=t1&title=Buy%20milk%20%26%20eggs"
                + "&description=&labels=home&labels=a%20b&priority=4",
                Codec.resolveTemplate("/rmp/v1/todoist/add-task/submit?parent=t1", stack));
    }

    private static String dump(Displayable d) {
        StringBuilder sb = new StringBuilder(d.getTitle()).append('|');
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof StringItem) sb.append(((StringItem) item).getText());
            if (item instanceof TextField) sb.append(item.getLabel()).append('=').append(((TextField) item).getString());
            if (item instanceof ChoiceGroup) {
                ChoiceGroup g = (ChoiceGroup) item;
                sb.append(g.getLabel()).append(':');
                for (int j = 0; j < g.size(); j++) sb.append(g.isSelected(j) ? "x" : "-").append(g.getString(j));
            }
            sb.append('|');
        }
        return sb.toString();
    }

    /** A frame of records {type, field...}. */
    static byte[] frame(Object[][] records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every frame starts with the byte 2.
        out.write(2);
        for (Object[] r : records) {
            // Only the low 8 bits are written, so a type of -120 becomes the byte 136.
            out.write((Integer) r[0]);
            // Field count is one byte, so at most 255 fields. Each field then gets a two-byte
            // big-endian length: "Edit" is written as 00 04 and then its four bytes.
            out.write(r.length - 1);
            for (int i = 1; i < r.length; i++) {
                byte[] b = ((String) r[i]).getBytes(StandardCharsets.UTF_8);
                out.write(b.length >> 8);
                out.write(b.length);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }
}
