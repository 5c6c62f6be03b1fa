/*
 * Collects screen records in a Vector in the order the methods are called, and each method returns
 * this so calls chain. Every public method ends in add(byte, String[]), which wraps the type and
 * fields as Object[]{Byte, String[]}. The other methods only choose the type and the field order,
 * and many of them are pure aliases. The builder keeps no other state and checks no order, so a
 * caller must itself close a choice group with endChoice after its options.
 */
import java.util.Vector;

/**
 * Builds a screen as a list of records, the same records a server frame
 * carries, so {@link Codec} renders local and server screens alike. Each
 * element of {@link #build()} is {@code Object[]{Byte type, String[] fields}}.
 *
 * The files that build screens call the same operation under several
 * names; each operation is written once and the other names delegate.
 */
public final class MenuBuilder {

    // Record types; the bytes the code fixes are -128, 20, 13, 16, -120,
    // 4, 10, 11, 12 and 21, the others are shared with the server.
    static final byte LIST_TITLE = -128;
    static final byte TITLE = 1;
    static final byte HEADING = 3;
    static final byte LINES = 4;
    static final byte TEXT = 5;
    static final byte NOTE = 6;
    static final byte BOLD = 7;
    static final byte STATUS = 8;
    static final byte HINT = 9;
    /**
     * The three BLOCK_ bytes, LINES, INDENTED_LINK, ENTRY, APP_INFO and LIST_TITLE have no named
     * writer here; callers reach them through the generic add(byte, ...) overloads.
     */
    static final byte BLOCK_BEGIN = 10;
    static final byte BLOCK_ROW = 11;
    static final byte BLOCK_END = 12;
    static final byte INDENTED_LINK = 13;
    static final byte SPACER = 14;
    static final byte LINK = 15;
    static final byte ACTION_KEY = 16;
    static final byte SELF = 17;
    static final byte NEXT = 18;
    static final byte SUBHEADING = 19;
    static final byte ENTRY = 20;
    static final byte APP_INFO = 21;
    static final byte TEXT_FIELD = 22;
    static final byte CHOICE_BEGIN = 23;
    static final byte OPTION = 24;
    static final byte CHOICE_END = 25;
    static final byte CAPTION = 26;
    static final byte BACK_KEY = -120;

    /**
     * Holds the records in call order; it is the only state, so one builder builds one screen.
     */
    private final Vector records = new Vector();

    public MenuBuilder() {
    }

    /** The records built so far. */
    public Vector build() {
        // Returns the live Vector, not a copy, so records added after build() still show up in the
        // Vector already handed out.
        return records;
    }

    /** Appends one record of any type. */
    public MenuBuilder add(byte type, String[] fields) {
        // The type is boxed with new Byte, and the fields array is stored by reference, so later
        // changes a caller makes to that array change the record.
        records.addElement(new Object[] { new Byte(type), fields });
        return this;
    }

    // ---- Generic typed records ------------------------------------------

    public MenuBuilder add(byte type) { return add(type, new String[0]); }
    /**
     * Writes an empty array rather than null, so a record made here always has a fields array,
     * even one of length zero.
     */
    public MenuBuilder raw(byte type) { return add(type, new String[0]); }
    public MenuBuilder addList(byte type, String[] fields) { return add(type, fields); }

    /**
     * A one-field record: fields[0] is the text, and a null text is stored as a null element.
     */
    public MenuBuilder add(byte type, String text) { return add(type, new String[] { text }); }
    public MenuBuilder styledTitle(byte type, String text) { return add(type, text); }
    public MenuBuilder start(byte type, String text) { return add(type, text); }
    public MenuBuilder addItem(byte type, String text) { return add(type, text); }
    public MenuBuilder begin(byte type, String text) { return add(type, text); }

    /**
     * The three strings keep their argument order: a, b, c become fields 0, 1 and 2.
     */
    public MenuBuilder add(byte type, String a, String b, String c) { return add(type, new String[] { a, b, c }); }
    public MenuBuilder styledItem(byte type, String a, String b, String c) { return add(type, a, b, c); }
    public MenuBuilder addEntry(byte type, String a, String b, String c) { return add(type, a, b, c); }
    public MenuBuilder addItem(byte type, String a, String b, String c) { return add(type, a, b, c); }

    // ---- Title ------------------------------------------------------------

    public MenuBuilder title(String text) { return add(TITLE, text); }
    public MenuBuilder setTitle(String text) { return title(text); }
    /**
     * The add overloads differ by argument count and type. add("Inbox") writes a TITLE record,
     * while add("Inbox", "/p/1") writes a LINK record.
     */
    public MenuBuilder add(String text) { return title(text); }
    public MenuBuilder begin(String text) { return title(text); }

    // ---- Soft keys and routes -----------------------------------------------

    /** Back (left) soft key. */
    public MenuBuilder leftKey(String label, String route) { return add(BACK_KEY, new String[] { label, route }); }
    public MenuBuilder backCommand(String label, String route) { return leftKey(label, route); }
    public MenuBuilder back(String label, String route) { return leftKey(label, route); }
    /**
     * Despite its name, addLink writes a BACK_KEY record; link, addItem(String, String),
     * add(String, String) and addPair write LINK records.
     */
    public MenuBuilder addLink(String label, String route) { return leftKey(label, route); }
    public MenuBuilder setBack(String label, String route) { return leftKey(label, route); }

    /** Action (right) soft key; its route gets the form's fields. */
    public MenuBuilder rightKey(String label, String route) { return add(ACTION_KEY, new String[] { label, route }); }
    public MenuBuilder actionCommand(String label, String route) { return rightKey(label, route); }
    public MenuBuilder action(String label, String route) { return rightKey(label, route); }
    public MenuBuilder addAction(String label, String route) { return rightKey(label, route); }
    public MenuBuilder addCommand(String label, String route) { return rightKey(label, route); }

    /** The screen's own route, refreshed by Sync. */
    public MenuBuilder setPrimary(String route) { return add(SELF, route); }
    public MenuBuilder addFeature(String route) { return setPrimary(route); }
    public MenuBuilder addCurrent(String route) { return setPrimary(route); }

    /** Route of the "Next Task" command. */
    public MenuBuilder addNext(String route) { return add(NEXT, route); }

    // ---- Links --------------------------------------------------------------

    public MenuBuilder link(String label, String route) { return add(LINK, new String[] { label, route }); }
    public MenuBuilder addItem(String label, String route) { return link(label, route); }
    public MenuBuilder add(String label, String route) { return link(label, route); }
    public MenuBuilder addPair(String label, String route) { return link(label, route); }

    // ---- Text ---------------------------------------------------------------

    public MenuBuilder heading(String text) { return add(HEADING, text); }
    public MenuBuilder addHeader(String text) { return heading(text); }
    public MenuBuilder addHeading(String text) { return heading(text); }
    public MenuBuilder subheading(String text) { return add(SUBHEADING, text); }
    public MenuBuilder bold(String text) { return add(BOLD, text); }
    public MenuBuilder text(String text) { return add(TEXT, text); }
    public MenuBuilder addText(String text) { return text(text); }
    public MenuBuilder addSingle(String text) { return text(text); }
    public MenuBuilder note(String text) { return add(NOTE, text); }
    public MenuBuilder addNote(String text) { return note(text); }
    public MenuBuilder addStatus(String text) { return add(STATUS, text); }
    public MenuBuilder hint(String text) { return add(HINT, text); }
    public MenuBuilder addHint(String text) { return hint(text); }

    /** Two-part caption under the title. */
    public MenuBuilder addLine(String a, String b) { return add(CAPTION, new String[] { a, b }); }
    public MenuBuilder addTime(String a, String b) { return addLine(a, b); }

    // ---- Spacing ------------------------------------------------------------

    public MenuBuilder spacer(int height) { return add(SPACER, Integer.toString(height)); }
    public MenuBuilder addSpacer(int height) { return spacer(height); }
    public MenuBuilder addMarker(int height) { return spacer(height); }
    /** Space of the given height after the previous record. */
    public MenuBuilder style(int height) { return spacer(height); }
    public MenuBuilder setSpacing(int height) { return spacer(height); }

    // ---- Form fields ----------------------------------------------------------

    public MenuBuilder limitedTextField(String label, String name, String value, int maxLength) {
        // Writes a four-field TEXT_FIELD record. For example, limitedTextField("Name", "n", "",
        // 80) gives {"Name", "n", "", "80"}.
        return add(TEXT_FIELD, new String[] { label, name, value, Integer.toString(maxLength) });
    }
    /**
     * The int argument picks this four-field overload, while add(label, name, value) without it
     * picks the three-field textField.
     */
    public MenuBuilder add(String label, String name, String value, int maxLength) { return limitedTextField(label, name, value, maxLength); }

    /**
     * Writes the same type as limitedTextField but with only three fields, so the presence of a
     * fourth field is the only difference between the two.
     */
    public MenuBuilder textField(String label, String name, String value) { return add(TEXT_FIELD, new String[] { label, name, value }); }
    public MenuBuilder input(String label, String name, String value) { return textField(label, name, value); }
    public MenuBuilder addInput(String label, String name, String value) { return textField(label, name, value); }
    public MenuBuilder addField(String label, String name, String value) { return textField(label, name, value); }
    public MenuBuilder add(String label, String name, String value) { return textField(label, name, value); }

    /** Choice group; mode "" is exclusive, "M" multiple. */
    public MenuBuilder beginChoice(String label, String name, String mode) { return add(CHOICE_BEGIN, new String[] { label, name, mode }); }
    public MenuBuilder addChoiceGroup(String label, String name, String mode) { return beginChoice(label, name, mode); }

    public MenuBuilder option(String value, String label, boolean selected) {
        // The selection flag becomes "1" or "0" in field 2. option("h", "High", true) gives {"h",
        // "High", "1"}.
        return add(OPTION, new String[] { value, label, selected ? "1" : "0" });
    }
    /**
     * The boolean parameter separates this overload from add(label, name, value), which writes a
     * text field.
     */
    public MenuBuilder add(String value, String label, boolean selected) { return option(value, label, selected); }

    /**
     * Writes a CHOICE_END record with no fields. Nothing pairs it with beginChoice, so an extra or
     * missing call goes into the records unchecked.
     */
    public MenuBuilder endChoice() { return add(CHOICE_END); }
    public MenuBuilder endSection() { return endChoice(); }
}
