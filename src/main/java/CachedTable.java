import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lazily loaded, in-memory copy of one named store section. It keeps the rows in stored order plus
 * a lookup by first column. Every public accessor is synchronized and loads on demand, so a reload
 * never interleaves with a read.
 */
public class CachedTable {

    private final BundleSink store;

    private final String tableName;

    private final byte recordType;

    private final int minColumns;

    private final int keyIndex;

    private final int valueIndex;

    private Hashtable rowsByKey = null;

    private Vector rows = null;

    private boolean loaded = false;

    public CachedTable(BundleSink store, String tableName,
                       byte recordType, int minColumns,
                       int keyIndex, int valueIndex) {
        this.store      = store;
        this.tableName  = tableName;
        this.recordType = recordType;
        this.minColumns = minColumns;
        // The key is always taken from the first column.
        this.keyIndex   = 0;
        this.valueIndex = valueIndex;
    }

    public final synchronized void invalidate() {
        // Force a reload on next access.
        rowsByKey = null;
        rows      = null;
        loaded    = false;
    }

    /**
     * Returns null for a null key, a missing key or a table that failed to load. The array handed
     * back is the cached row itself, so changes to it show up in later reads.
     */
    public final synchronized String[] getRowByKey(String key) {
        if (key == null) return null;
        load();
        if (rowsByKey != null) {
            return (String[]) rowsByKey.get(key);
        }
        return null;
    }

    public final synchronized int rowCount() {
        load();
        return rows != null ? rows.size() : 0;
    }

    /**
     * An out-of-range index gives null rather than an exception.
     */
    public final synchronized String[] getRowAt(int index) {
        load();
        if (rows != null && index >= 0 && index < rows.size()) {
            return (String[]) rows.elementAt(index);
        }
        return null;
    }

    /**
     * Never returns null: an empty or failed load gives a zero-length array. Only the outer array
     * is new; the rows inside are the cached arrays.
     */
    public final synchronized String[][] getAllRows() {
        load();
        if (rows == null) return new String[0][];
        String[][] all = new String[rows.size()][];
        rows.copyInto(all);
        return all;
    }

    /**
     * Builds into locals and publishes them only after the whole section parses, so a failure part
     * way through leaves no half-filled cache. A null section still counts as loaded and gives an
     * empty table until invalidate is called.
     */
    private void load() {
        if (loaded) return;
        Hashtable map = new Hashtable();
        Hashtable byValue =
            (valueIndex >= 0) ? new Hashtable() : null;
        Vector list = new Vector();
        try {
            AppUtils section =
                    store.loadStoreData(tableName);
            if (section != null) {
                Vector parsed =
                        AppUtils.parseFields(section.data, recordType);
                Enumeration e = parsed.elements();
                while (e.hasMoreElements()) {
                    String[] row = (String[]) e.nextElement();
                    // Dropping short rows keeps the column reads below in range, as long as
                    // minColumns covers both keyIndex and valueIndex.
                    if (row.length < minColumns) continue;
                    String key = row[keyIndex];
                    // Rows with no key are left out of both the map and the ordered list.
                    if (key == null || key.length() == 0) continue;
                    // With a duplicate key the later row wins in the map while the list keeps
                    // both, so rowCount can exceed the number of distinct keys.
                    map.put(key, row);
                    if (byValue != null) {
                        String v = row[valueIndex];
                        if (v != null && v.length() > 0) {
                            byValue.put(v, row);
                        }
                    }
                    list.addElement(row);
                }
            }
        } catch (Throwable ignored) {
            // Leave the cache unloaded so the next access tries again.
            return;
        }
        this.rowsByKey = map;
        this.rows      = list;
        this.loaded    = true;
    }

    /**
     * Returns null when the module has no name. With large sync on, the plain Sync command is
     * replaced by a feature entry for the same base URL.
     */
    public static Vector buildMainMenu(HabitSection habit) {
        if (habit.module.name().length() == 0) return null;
        MenuBuilder menu = new MenuBuilder()
                .start((byte)0x80, habit.name)
                .setBack("Main Menu",
                         "/rmp/v1/menu");
        if (!Settings.isLargeSync()) {
            menu.addCommand("Sync",
                    "__FEATURE_SYNC__:" + habit.routes.baseUrl);
        } else {
            menu.addFeature(habit.routes.baseUrl);
        }
        int pending = OutboxStore.size();
        // The outbox entry appears only while something is queued; 3 pending gives "Outbox (3)".
        if (pending > 0) {
            menu.addEntry((byte)0x14,
                    "Outbox (" + pending + ")",
                    "/Tasks/Outbox.png",
                    habit.routes.outboxUrl);
        }
        int todayCount = Poly1305State.countTodayHabits(habit);
        menu.addEntry((byte)0x14,
                todayCount > 0
                    ? "Today (" + todayCount + ")"
                    : "Today",
                "/Habits/Today.png",
                habit.routes.baseUrl + "/today");
        menu.addEntry((byte)0x14, "Add Habit",
                "/Habits/AddHabit.png",
                habit.routes.addHabitUrl);
        menu.addEntry((byte)0x14, "All Habits",
                "/Habits/AllHabits.png",
                habit.routes.baseUrl + "/all");
        menu.addEntry((byte)0x14, "Reasons",
                "/Habits/Reasons.png",
                habit.routes.baseUrl + "/reasons");
        return menu.build();
    }

    /**
     * Returns null when the module has no name or the key is null. The key "__none__" selects
     * habits whose normalized reason is empty. The title falls back to "No reason" whenever the
     * lookup gives null or an empty string.
     */
    public static Vector buildReasonsMenu(HabitSection habit,
    									  String reasonKey) {
        if (habit.module.name().length() == 0) return null;
        if (reasonKey == null) return null;
        if ("__none__".equals(reasonKey)) {
            reasonKey = "";
        }
        String[][] all = habit.store.getAllRows();
        String reasonTitle = reasonKey.length() == 0
                ? "No reason"
                : HabitRoutes.reasonOf(all, reasonKey);
        if (reasonTitle == null || reasonTitle.length() == 0) {
            reasonTitle = "No reason";
        }
        // Reduced mode builds a flat list ordered by DAY_PART_ORDER, with no headers and no
        // empty-state note.
        if (Settings.isReducedMode()) {
            MenuBuilder menu = new MenuBuilder()
                    .start((byte)0x80, reasonTitle)
                    .setBack("Back",
                            habit.routes.baseUrl + "/reasons");
            for (int slot = 0;
                 slot < RecordFields.DAY_PART_ORDER.length;
                 slot++) {
                for (int i = 0; i < all.length; i++) {
                    String[] row = all[i];
                    if (!matchesHabit(row, reasonKey,
                                      RecordFields.DAY_PART_ORDER[slot])) continue;
                    String label = habitLabel(row);
                    menu.addEntry((byte)0x14, label, "",
                            habit.routes.habitUrlFor(row[0]));
                }
            }
            return menu.build();
        }
        return buildReasonHabitsMenu(habit, all, reasonKey, reasonTitle);
    }

    /**
     * Groups matching habits by day part in DAY_PART_ORDER. DAY_PART_NAMES is read with the same
     * slot index, so the two arrays must line up.
     */
    private static Vector buildReasonHabitsMenu(HabitSection habit,
                                                 String[][] all,
                                                 String reasonKey,
                                                 String title) {
        MenuBuilder menu = new MenuBuilder()
                .setTitle(title)
                .setBack("Back",
                         habit.routes.baseUrl + "/reasons");
        int dayPartCount = 0;
        boolean[] present = new boolean[RecordFields.DAY_PART_ORDER.length];
        for (int slot = 0;
             slot < RecordFields.DAY_PART_ORDER.length;
             slot++) {
            for (int i = 0; i < all.length; i++) {
                if (matchesHabit(all[i], reasonKey,
                                 RecordFields.DAY_PART_ORDER[slot])) {
                    present[slot] = true;
                    dayPartCount++;
                    // Stopping at the first match makes dayPartCount count day parts that have
                    // habits, not habits.
                    break;
                }
            }
        }
        if (dayPartCount == 0) {
            menu.addNote("No habits here.");
            return menu.build();
        }
        // Headers appear only when there is more than one group. Habits in two day parts give 2
        // and get headers; habits in a single day part get none.
        boolean heading = dayPartCount > 1;
        for (int slot = 0;
             slot < RecordFields.DAY_PART_ORDER.length;
             slot++) {
            if (!present[slot]) continue;
            if (heading) {
                menu.addHeader(
                        RecordFields.DAY_PART_NAMES[slot]);
            }
            for (int i = 0; i < all.length; i++) {
                String[] row = all[i];
                if (!matchesHabit(row, reasonKey,
                                  RecordFields.DAY_PART_ORDER[slot])) continue;
                String label = habitLabel(row);
                menu.addItem(label,
                    habit.routes.habitUrlFor(row[0]));
            }
        }
        return menu.build();
    }

    /**
     * A row matches only if its day part is the one asked for, it is not marked deleted in the
     * outbox, and its normalized reason equals the key exactly, case included.
     */
    private static boolean matchesHabit(String[] row, String reasonName, int wantDayPart) {
        if (RecordFields.getDayPart(row) != wantDayPart) {
            return false;
        }
        if (OutboxStore.isDeleted(row[0])) {
            return false;
        }
        return AppUtils.normalizedReason(row).equals(reasonName);
    }

    /**
     * Column 1 is the display name, so rows need at least two columns.
     */
    private static String habitLabel(String[] row) {
        String label = row[1];
        if (RecordFields.isPaused(row)) {
            label += " (paused)";
        }
        return label;
    }
}
