/*
 * Turns byte frames into lcdui screens and turns user input back into navigation. A frame is a 2
 * byte followed by records, each a type byte, a field count and length-prefixed UTF-8 fields.
 * buildScreen(byte[]) first acts on control records and then hands the screen records to
 * buildScreen(Vector), which builds a List or a Form. While building, it hands commands and routes
 * to Main and pushes each form field onto the nav stack. Later input comes back through
 * sendMenuCommand, sendMenuItem and sendNamedList, which resolve routes against ApiUrls.BASE_URL.
 * encode keeps only a frame's screen records so a cached page can be rebuilt without repeating its
 * side effects.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Turns screen records, built by {@link MenuBuilder} or received from the
 * server as a frame, into an lcdui Form or List wired to {@link Main}.
 * Frames also carry control records (config, redirect, pairing, update,
 * pending), which are acted on here. Form fields are kept on the nav stack
 * as {@code Object[]{name, Item, option values}} for {@link #resolveTemplate}.
 */
public final class Codec {

    /** Font style of the Authenticator code rows. */
    static final int ROW_STYLE = Font.STYLE_BOLD;

    // Control records of a server frame.
    static final byte PENDING = -127;
    static final byte CONFIG = -126;
    static final byte REDIRECT = -125;
    private static final byte CREDENTIALS = -123;
    private static final byte UPDATE = -122;
    private static final byte TOTP_ENTRY = -104;

    /** The MIDlet the last screen was built for; polls report to it. */
    static Main app;

    // ---- Building screens ---------------------------------------------------

    /**
     * Renders a server frame. Acts on its control records and returns null
     * when the frame holds no screen records.
     */
    public static Displayable buildScreen(byte[] frame, Main main, Vector navStack, Command exit) {
        app = main;
        Vector records = parse(frame);
        if (records == null) return null;
        boolean screen = false, pending = false, totp = false;
        String redirect = null;
        String[] credentials = null, update = null;
        for (int i = 0; i < records.size(); i++) {
            byte type = typeOf(records.elementAt(i));
            String[] f = fieldsOf(records.elementAt(i));
            // CONFIG is applied at once during the scan. The other control records are only noted
            // here and are acted on after the loop.
            if (type == CONFIG && f.length > 0) main.applyServerConfig(f[0]);
            else if (type == REDIRECT && f.length > 0) redirect = f[0];
            else if (type == CREDENTIALS && f.length > 1) credentials = f;
            else if (type == UPDATE && f.length > 1) update = f;
            else if (type == PENDING) pending = true;
            else if (type == TOTP_ENTRY) totp = true;
            else if (isScreenRecord(type)) screen = true;
        }
        // Checked in a fixed order: credentials, then update, then redirect. The first one present
        // ends the call with null, so a frame that carries credentials never reaches its redirect
        // or screen records.
        if (credentials != null) {
            main.resetBusyFlag(false);
            if (AuthStore.authenticate(credentials[0], credentials[1])) main.startSetup();
            return null;
        }
        if (update != null) {
            main.showUpdatePrompt(update[0], update[1]);
            return null;
        }
        if (redirect != null) {
            main.resetBusyFlag(false);
            // The session is gone: wipe this phone's data before pairing again.
            if (ApiUrls.AUTH_START_URL.equals(ApiUrls.BASE_URL + redirect)
                    && AuthStore.getAccountId() != null) {
                AppUtils.clearAllCaches();
            }
            main.homeRedirect(ApiUrls.BASE_URL + redirect);
            return null;
        }
        // A pending record does not end the call. After it is handled the frame can still render
        // its screen records, unless it also carries TOTP entries.
        if (pending) TransportClient.handlePendingResponse(frame);
        if (totp) {
            applyTotpPayload(frame, main);
            return null;
        }
        return screen ? buildScreen(records, main, navStack, exit) : null;
    }

    /** Renders screen records; a -128 title makes a native List, otherwise a Form. */
    public static Displayable buildScreen(Vector records, Main main, Vector navStack, Command exit) {
        app = main;
        if (records == null || records.size() == 0) return null;
        boolean isList = false;
        for (int i = 0; i < records.size(); i++) {
            // A LIST_TITLE anywhere in the records makes the whole screen a native List. Form-only
            // records such as spacers, text fields and choice groups are then dropped.
            if (typeOf(records.elementAt(i)) == MenuBuilder.LIST_TITLE) isList = true;
        }
        // Entry icons are loaded only outside reduced mode.
        boolean icons = !Settings.isReducedMode();
        List list = isList ? new List("", List.IMPLICIT) : null;
        Form form = isList ? null : new Form("");
        Displayable screen = isList ? list : form;

        // In a List, routes has one slot per appended row, with null for text rows, so a selected
        // index maps straight to its route. In a Form, only links add to routes, which keeps it
        // aligned with links.
        Vector routes = new Vector();   // route per list entry or per link item
        Vector links = new Vector();    // link items of a Form
        Vector fields = new Vector();   // text fields of a Form
        Vector menuItems = new Vector();
        Command back = null, action = null;
        String backRoute = null, actionRoute = null, nextRoute = null;
        boolean sync = false;
        ChoiceGroup group = null;
        Vector values = null;

        for (int i = 0; i < records.size(); i++) {
            byte type = typeOf(records.elementAt(i));
            String[] f = fieldsOf(records.elementAt(i));
            switch (type) {
                case MenuBuilder.LIST_TITLE:
                case MenuBuilder.TITLE:
                    screen.setTitle(field(f, 0));
                    break;
                case MenuBuilder.BACK_KEY:
                case MenuBuilder.ACTION_KEY: {
                    boolean isBack = type == MenuBuilder.BACK_KEY;
                    Command c = new Command(field(f, 0), isBack ? Command.BACK : Command.SCREEN, 1);
                    // Only the first back record and the first action record become the screen's
                    // back and action commands. Every later one becomes a menu item with priority
                    // 2.
                    if (isBack && back == null) {
                        back = c;
                        backRoute = field(f, 1);
                    } else if (!isBack && action == null) {
                        action = c;
                        actionRoute = field(f, 1);
                    } else {
                        c = new Command(field(f, 0), Command.SCREEN, 2);
                        // The Boolean is true for an extra action record and false for an extra
                        // back record.
                        menuItems.addElement(new Object[] { c, field(f, 1), new Boolean(!isBack) });
                    }
                    screen.addCommand(c);
                    break;
                }
                case MenuBuilder.SELF:
                    sync = true;
                    break;
                case MenuBuilder.NEXT:
                    nextRoute = field(f, 0);
                    break;
                case MenuBuilder.LINK:
                case MenuBuilder.ENTRY:
                case MenuBuilder.INDENTED_LINK: {
                    String label = field(f, 0);
                    // The route sits in a different field per type. LINK uses field 1, ENTRY uses
                    // field 2 because field 1 is its icon path, and INDENTED_LINK uses field 1
                    // because field 2 is its depth.
                    String route = field(f, type == MenuBuilder.LINK ? 1 : type == MenuBuilder.ENTRY ? 2 : 1);
                    if (type == MenuBuilder.INDENTED_LINK) {
                        int depth = parseIntOr(field(f, 2), 0);
                        // Each depth level adds two spaces, so depth 2 turns "Milk" into "
                        // Milk".
                        for (int d = 0; d < depth; d++) label = "  " + label;
                    }
                    if (list != null) {
                        list.append(label, type == MenuBuilder.ENTRY && icons ? loadIcon(field(f, 1)) : null);
                    } else {
                        StringItem link = new StringItem(null, label, Item.HYPERLINK);
                        link.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
                        link.setDefaultCommand(new Command("Open", Command.ITEM, 1));
                        form.append(link);
                        links.addElement(link);
                        // Where a phone can't focus a link in a Form, it is also in the menu.
                        int nl = label.indexOf('\n');
                        // The menu label stops at the first newline, so "Buy milk\nToday" becomes
                        // "Buy milk".
                        Command c = new Command(nl < 0 ? label : label.substring(0, nl), Command.SCREEN, 3);
                        screen.addCommand(c);
                        menuItems.addElement(new Object[] { c, route, Boolean.FALSE });
                    }
                    routes.addElement(route);
                    break;
                }
                case MenuBuilder.SPACER:
                    if (form != null) {
                        Spacer sp = new Spacer(0, parseIntOr(field(f, 0), 0));
                        sp.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(sp);
                    }
                    break;
                case MenuBuilder.TEXT_FIELD:
                    if (form != null) {
                        TextField tf = new TextField(field(f, 0), null,
                                parseIntOr(field(f, 3), 256), TextField.ANY);
                        // The field's max size comes from field 3 (256 when missing or not a
                        // number). The initial text in field 2 must fit within it.
                        tf.setString(field(f, 2));
                        form.append(tf);
                        fields.addElement(tf);
                        // The entry's third slot is null, which tells resolveTemplate this is a
                        // text field and not a choice group.
                        navStack.addElement(new Object[] { field(f, 1), tf, null });
                    }
                    break;
                case MenuBuilder.CHOICE_BEGIN:
                    group = new ChoiceGroup(field(f, 0),
                            "M".equals(field(f, 2)) ? ChoiceGroup.MULTIPLE : ChoiceGroup.EXCLUSIVE);
                    values = new Vector();
                    // The group is pushed before its options arrive. The values vector is the same
                    // object that OPTION records fill later, so its indexes match the group's item
                    // indexes.
                    if (form != null) navStack.addElement(new Object[] { field(f, 1), group, values });
                    break;
                case MenuBuilder.OPTION:
                    if (group != null) {
                        int index = group.append(field(f, 1), null);
                        values.addElement(field(f, 0));
                        // An option whose field 2 is "1" starts out selected.
                        if ("1".equals(field(f, 2))) group.setSelectedIndex(index, true);
                    }
                    break;
                case MenuBuilder.CHOICE_END:
                    // The group is appended to the Form only when CHOICE_END arrives, after all
                    // its options are in place.
                    if (group != null && form != null) form.append(group);
                    group = null;
                    break;
                default: {
                    // Record types that textOf does not know produce nothing. This covers types
                    // that only carry control data.
                    String text = textOf(type, f);
                    if (text == null) break;
                    if (list != null) {
                        list.append(text, null);
                        routes.addElement(null);
                    } else {
                        // A BLOCK_ROW shows field 0 as the item label and fields 1 and 2 as its
                        // text.
                        StringItem item = type == MenuBuilder.BLOCK_ROW
                                ? new StringItem(field(f, 0), text) : new StringItem(null, text);
                        item.setFont(fontOf(type));
                        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
                        form.append(item);
                    }
                }
            }
        }

        if (sync) screen.addCommand(main.getSyncCommand());
        if (nextRoute != null) screen.addCommand(main.getNextTaskCommand());
        if (exit != null) screen.addCommand(exit);
        main.setActions(back, backRoute, action, actionRoute);
        main.setMenuItems(menuItems);
        main.setNextTaskRoute(nextRoute);
        // Screens that offer sync label the home command with the back label, or "" when there is
        // no back command. Other screens pass null.
        main.setHomeCommandLabel(sync ? (back != null ? back.getLabel() : "") : null);
        if (list != null) {
            // List selections and commands go through a DispatchTask that holds the routes and the
            // nav stack. sendMenuCommand handles both kinds.
            list.setCommandListener(new DispatchTask(12, main, routes, navStack, null, null));
        } else {
            form.setCommandListener(main);
            DispatchTask opener = new DispatchTask(11, main, links, routes, null, null);
            for (int i = 0; i < links.size(); i++) {
                ((Item) links.elementAt(i)).setItemCommandListener(opener);
            }
            // A text field also offers the form's action, submitting the form.
            if (action != null) {
                // Each text field gets the form's action as an item command. Its listener submits
                // actionRoute together with the nav-stack fields.
                DispatchTask submit = new DispatchTask(13, main, actionRoute, navStack, null, null);
                for (int i = 0; i < fields.size(); i++) {
                    Item tf = (Item) fields.elementAt(i);
                    tf.addCommand(new Command(action.getLabel(), Command.ITEM, 1));
                    tf.setItemCommandListener(submit);
                }
            }
        }
        return screen;
    }

    /** Text shown for a text-like record, or null for records that show nothing. */
    private static String textOf(byte type, String[] f) {
        switch (type) {
            case MenuBuilder.HEADING:
            case MenuBuilder.SUBHEADING:
            case MenuBuilder.TEXT:
            case MenuBuilder.NOTE:
            case MenuBuilder.BOLD:
            case MenuBuilder.STATUS:
            case MenuBuilder.HINT:
                return field(f, 0);
            case MenuBuilder.CAPTION:
                return field(f, 0) + " \u00b7 " + field(f, 1);
            case MenuBuilder.BLOCK_ROW:
                return field(f, 1) + " " + field(f, 2);
            case MenuBuilder.APP_INFO:
                // The app name is joined with the client version from ApiUrls.
                return "RetroRelay " + ApiUrls.getClientVersion();
            case MenuBuilder.LINES: {
                StringBuffer sb = new StringBuffer();
                // Every field becomes its own line, so fields "a" and "b" give "a\nb".
                for (int i = 0; i < f.length; i++) {
                    if (i > 0) sb.append('\n');
                    sb.append(f[i]);
                }
                return sb.toString();
            }
            default:
                return null;
        }
    }

    private static Font fontOf(byte type) {
        switch (type) {
            case MenuBuilder.HEADING:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            case MenuBuilder.BOLD:
            case MenuBuilder.STATUS:
            case MenuBuilder.SUBHEADING:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            case MenuBuilder.NOTE:
            case MenuBuilder.HINT:
            case MenuBuilder.CAPTION:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            default:
                return Font.getDefaultFont();
        }
    }

    /** An icon from the jar, or null when it can't be read. */
    private static Image loadIcon(String path) {
        if (path == null || path.length() == 0) return null;
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- Input ----------------------------------------------------------------

    /** Appends the form's field values to the route as URL-encoded query parameters. */
    public static String resolveTemplate(String route, Vector navStack) {
        StringBuffer sb = new StringBuffer(route);
        // Each parameter is added with the right separator. For example, "/x?a=1" with a text
        // field q holding "hi" becomes "/x?a=1&q=hi", and "/x" becomes "/x?q=hi".
        char sep = route.indexOf('?') >= 0 ? '&' : '?';
        // Every nav-stack element must be an Object[] field entry. A null third slot marks a text
        // field and anything else is a choice group.
        for (int i = 0; i < navStack.size(); i++) {
            Object[] field = (Object[]) navStack.elementAt(i);
            String name = (String) field[0];
            if (field[1] instanceof TextField) {
                sb.append(sep).append(name).append('=')
                  .append(AppUtils.urlEncode(((TextField) field[1]).getString()));
                sep = '&';
            } else {
                ChoiceGroup group = (ChoiceGroup) field[1];
                Vector values = (Vector) field[2];
                // Each selected option adds its own name=value pair, so a multiple-choice group
                // with two picks repeats the name twice.
                for (int j = 0; j < group.size(); j++) {
                    if (!group.isSelected(j)) continue;
                    sb.append(sep).append(name).append('=')
                      .append(AppUtils.urlEncode((String) values.elementAt(j)));
                    sep = '&';
                }
            }
        }
        return sb.toString();
    }

    /** List screens: an entry opens its route, other commands go to Main. */
    static void sendMenuCommand(Main main, Vector routes, Vector navStack, Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int index = ((List) d).getSelectedIndex();
            // An index outside routes is ignored. A text row's null route reaches open, which
            // returns without navigating.
            if (index >= 0 && index < routes.size()) open(main, (String) routes.elementAt(index));
            return;
        }
        main.commandAction(c, d);
    }

    /** Link items: opens the route of the chosen item. */
    static void sendMenuItem(Main main, Vector items, Vector routes, Item item) {
        // The index of the item in links matches its route index, because a Form adds a route only
        // for each link.
        int index = items.indexOf(item);
        if (index >= 0) open(main, (String) routes.elementAt(index));
    }

    /** Text field commands: submits the form's fields to the route. */
    static void sendNamedList(Main main, String route, Vector navStack) {
        if (route == null) return;
        // Routes starting with "__" go to Main as they are, with no field values appended.
        if (route.startsWith("__")) {
            main.handleSpecialRoute(route);
            return;
        }
        String resolved = resolveTemplate(route, navStack);
        // The navigation state is saved before leaving, ahead of the request for the resolved URL.
        main.saveNavState();
        main.navigate(ApiUrls.BASE_URL + resolved);
    }

    private static void open(Main main, String route) {
        if (route == null || route.length() == 0) return;
        if (route.startsWith("__")) {
            main.handleSpecialRoute(route);
            return;
        }
        // The route is recorded without its query string. The full route, query included, is still
        // the one opened.
        main.recordOpened(UrlBuilder.stripQuery(route));
        main.navigate(ApiUrls.BASE_URL + route);
    }

    // ---- Authenticator ------------------------------------------------------

    /**
     * Reads the TOTP entry records of a frame. With a MIDlet they are the
     * server's current codes and are shown; without, they are the offline
     * secrets and go to {@link TotpStore}. An account with none sends one
     * entry record without fields.
     */
    static void applyTotpPayload(byte[] payload, Main main) {
        Vector rows = AppUtils.parseFields(payload, TOTP_ENTRY);
        Vector entries = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            // A row with no fields is skipped, so an account that sends only the empty entry
            // record yields an empty list, which is still shown or stored.
            if (row.length == 0) continue;
            String[] entry = new String[6];
            // Every entry is padded to six strings, with "" for fields the row lacks.
            for (int j = 0; j < 6; j++) entry[j] = field(row, j);
            entries.addElement(entry);
        }
        if (main != null) {
            main.showAuthenticatorCodes(entries, true, true);
        } else {
            TotpStore.setEntries(entries);
        }
    }

    static StringItem appendRow(Form f, String text, int style) {
        StringItem row = new StringItem(null, text);
        // Rows use the large monospace font in the given style, such as ROW_STYLE.
        row.setFont(Font.getFont(Font.FACE_MONOSPACE, style, Font.SIZE_LARGE));
        row.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        f.append(row);
        return row;
    }

    static void setItemText(StringItem item, String text) {
        item.setText(text);
    }

    // ---- Frames ---------------------------------------------------------------

    /**
     * A frame fit to be stored: its screen records only, still a valid frame;
     * empty when there is nothing to store.
     */
    public static byte[] encode(byte[] frame) {
        Vector records = parse(frame);
        if (records == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The leading 2 is the same marker byte that parse demands at offset 0.
        out.write(2);
        for (int i = 0; i < records.size(); i++) {
            Object[] rec = (Object[]) records.elementAt(i);
            if (!isScreenRecord(typeOf(rec))) continue;
            int[] span = (int[]) rec[2];
            // Each span covers a whole record, from its type byte to the end of its last field, so
            // the bytes are copied exactly as received.
            out.write(frame, span[0], span[1] - span[0]);
        }
        // A size of 1 means only the marker was written and no screen record was kept, so an empty
        // array is returned instead.
        return out.size() > 1 ? out.toByteArray() : new byte[0];
    }

    /**
     * Splits a frame into {@code Object[]{Byte type, String[] fields, int[]{start, end}}},
     * or null when it is not a well-formed frame.
     */
    private static Vector parse(byte[] frame) {
        if (frame == null || frame.length == 0 || frame[0] != 2) return null;
        Vector records = new Vector();
        int p = 1;
        while (p < frame.length) {
            int start = p;
            if (p + 2 > frame.length) return null;
            byte type = frame[p];
            // The field count is read as unsigned, from 0 to 255.
            String[] fields = new String[frame[p + 1] & 0xFF];
            p += 2;
            for (int i = 0; i < fields.length; i++) {
                if (p + 2 > frame.length) return null;
                // Each field length is a 2-byte big-endian value. For example, bytes 0x01 0x02
                // give 258.
                int len = ((frame[p] & 0xFF) << 8) | (frame[p + 1] & 0xFF);
                p += 2;
                // Any record or field that runs past the end of the frame rejects the whole frame
                // with null, including a single trailing stray byte.
                if (p + len > frame.length) return null;
                try {
                    fields[i] = new String(frame, p, len, "UTF-8");
                } catch (IOException e) {
                    // If UTF-8 is not available, the bytes are decoded with the platform's default
                    // encoding.
                    fields[i] = new String(frame, p, len);
                }
                p += len;
            }
            // The span runs from the record's type byte to the byte after its last field. encode
            // copies exactly this range.
            records.addElement(new Object[] { new Byte(type), fields, new int[] { start, p } });
        }
        return records;
    }

    private static boolean isScreenRecord(byte type) {
        // This range test compares byte values, so it depends on the numeric order of the
        // MenuBuilder constants from TITLE to CAPTION.
        return type == MenuBuilder.LIST_TITLE || type == MenuBuilder.BACK_KEY
                || (type >= MenuBuilder.TITLE && type <= MenuBuilder.CAPTION);
    }

    private static byte typeOf(Object record) {
        return ((Byte) ((Object[]) record)[0]).byteValue();
    }

    private static String[] fieldsOf(Object record) {
        return (String[]) ((Object[]) record)[1];
    }

    private static String field(String[] f, int i) {
        // A missing or null field reads as "", so every record can be indexed without checking its
        // length.
        return i < f.length && f[i] != null ? f[i] : "";
    }

    // ---- Small helpers ----------------------------------------------------------

    public static int parseIntOr(String s, int def) {
        if (s == null) return def;
        try {
            // Surrounding spaces are trimmed first, so " 12 " gives 12, while "x" or null gives
            // def.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Stamp for a page shown from cache; none, so Main writes the saved time. */
    public static String pendingLabel() {
        return null;
    }
}
