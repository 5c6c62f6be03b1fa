/*
 * Keeps a persisted queue of pending habit changes in a RowStore, capped at MAX_ENTRIES rows. Each
 * row is {habit id, status, date, amount}, where status "S" is a log and "D" is a delete.
 * saveEntry merges new changes: a queued delete absorbs any later change for that id, a delete
 * removes older rows for the id, and a log for the same id and date overwrites the stored amount.
 * Every change is saved right away, and a failed save invalidates the store. entryUrl turns a row
 * into its request URL, and the public methods are synchronized on the class.
 */
import java.util.Vector;

public final class OutboxStore {

    /**
     * When the queue is full, new rows are refused: saveEntry returns false. Updates to existing
     * rows are still accepted.
     */
    private static final int MAX_ENTRIES = 16;

    private static final RowStore store = new RowStore("habit_outbox",
            1381124147,
            "habit-outbox-v1", "rr/v1/habit-outbox",
            4, 0, MAX_ENTRIES);

    public static synchronized boolean markLogged(String habitId, String date, int amount) {
        // A null date is stored as "", and a negative amount is clamped to 0.
        return saveEntry("S", habitId, date == null ? "" : date, amount < 0 ? 0 : amount);
    }

    public static synchronized boolean markDeleted(String habitId) {
        return saveEntry("D", habitId, "", 0);
    }

    private static boolean saveEntry(String status, String habitId, String date, int amount) {
        if (habitId == null || habitId.length() == 0) return false;
        // Entries are refused when there is no account id.
        if (AuthStore.getAccountId() == null) return false;

        Vector entries = store.getRows();
        int idx = indexOfId(entries, habitId);

        boolean handled;
        // Only the first row for the id is checked. The delete branch keeps any "D" row first and
        // removes later rows, so once a delete is queued, logs and repeat deletes for that id are
        // reported as handled without being added.
        if (idx >= 0 && "D".equals(((String[]) entries.elementAt(idx))[1])) {
            handled = true;
        } else if ("D".equals(status)) {
            if (idx < 0) {
                // A delete for an id that is not yet queued is refused when the queue is full.
                if (entries.size() >= MAX_ENTRIES) {
                    handled = false;
                } else {
                    entries.addElement(new String[]{habitId, "D", "", "0"});
                    handled = true;
                }
            } else {
                String[] e = (String[]) entries.elementAt(idx);
                e[1] = "D";
                e[2] = "";
                e[3] = "0";
                // The loop walks backwards so each removeElementAt does not shift rows it has yet
                // to visit.
                for (int j = entries.size() - 1; j > idx; j--) {
                    if (((String[]) entries.elementAt(j))[0].equals(habitId)) {
                        entries.removeElementAt(j);
                    }
                }
                handled = true;
            }
        } else {
            int sameIdx = indexOfIdDate(entries, habitId, date);
            if (sameIdx >= 0) {
                ((String[]) entries.elementAt(sameIdx))[3] = Integer.toString(amount);
                handled = true;
            } else if (entries.size() >= MAX_ENTRIES) {
                handled = false;
            } else {
                entries.addElement(new String[]{habitId, status, date, Integer.toString(amount)});
                handled = true;
            }
        }

        if (!handled) return false;

        // A failed save returns false, the same result as a refused entry, after invalidating the
        // store.
        if (!store.saveRows()) {
            store.invalidate();
            return false;
        }
        return true;
    }

    private static synchronized String statusOf(String habitId) {
        if (habitId == null) return null;
        Vector entries = store.getRows();
        int idx = indexOfId(entries, habitId);
        return idx >= 0 ? ((String[]) entries.elementAt(idx))[1] : null;
    }

    /**
     * Returns -1 when the id has no rows or when any of its rows is not "S". Otherwise the last
     * matching row wins, where a row matches if its date equals the given date, its date is empty,
     * or the given date is null. For example, with rows for h1 on d1 with 2 and on d2 with 4,
     * loggedAmount("h1", null) returns 4.
     */
    public static synchronized int loggedAmount(String habitId, String date) {
        if (habitId == null) return -1;
        Vector entries = store.getRows();
        int amount = -1;
        for (int i = 0; i < entries.size(); i++) {
            String[] e = (String[]) entries.elementAt(i);
            if (e[0].equals(habitId)) {
                if (!"S".equals(e[1])) return -1;
                String d = e[2];
                if (date == null || d.length() == 0 || d.equals(date)) amount = parseAmount(e[3]);
            }
        }
        return amount;
    }

    public static synchronized boolean isDeleted(String habitId) {
        return "D".equals(statusOf(habitId));
    }

    public static synchronized int size() {
        return store.getRowCount();
    }

    public static synchronized boolean hasPendingChanges() {
        return store.hasRows();
    }

    public static synchronized boolean isFull() {
        return store.isFull();
    }

    public static synchronized Vector pendingRows() {
        return store.getRowsCopy();
    }

    public static synchronized void removeEntry(String habitId, String date) {
        if (habitId == null) return;
        Vector entries = store.getRows();
        // A null date is looked up as "", which matches how markLogged stores a missing date.
        int idx = indexOfIdDate(entries, habitId, date == null ? "" : date);
        if (idx < 0) return;
        entries.removeElementAt(idx);
        if (!store.saveRows()) store.invalidate();
    }

    public static synchronized boolean removeSent(String[] row) {
        if (row == null) return false;
        return store.removeRow(row);
    }

    public static synchronized void clearAll() {
        store.reset();
    }

    public static String entryUrl(String[] row) {
        StringBuffer sb = new StringBuffer(ApiUrls.HABITS_URL);
        // For example, {"h1","D","","0"} gives HABITS_URL + "/delete?id=h1". An "S" row adds a
        // date when it has one, and always adds the amount.
        sb.append("S".equals(row[1]) ? "/log" : "/delete");
        char sep = '?';
        sb.append(sep).append("id=").append(AppUtils.urlEncode(row[0])); sep = '&';
        if ("S".equals(row[1])) {
            String date = row[2];
            if (date != null && date.length() > 0) sb.append(sep).append("date=").append(date);
            sb.append(sep).append("amount=").append(parseAmount(row[3]));
        }
        return sb.toString();
    }

    public static String statusLabel(String status) {
        // Any status other than "S" is labelled "Delete".
        return "S".equals(status) ? "Log" : "Delete";
    }

    private static int indexOfId(Vector entries, String habitId) {
        for (int i = 0; i < entries.size(); i++) {
            if (((String[]) entries.elementAt(i))[0].equals(habitId)) return i;
        }
        return -1;
    }

    private static int indexOfIdDate(Vector entries, String habitId, String date) {
        for (int i = 0; i < entries.size(); i++) {
            String[] e = (String[]) entries.elementAt(i);
            if (e[0].equals(habitId) && e[2].equals(date)) return i;
        }
        return -1;
    }

    private static int parseAmount(String s) {
        // Values that are blank or not numeric parse as 0. Surrounding spaces are trimmed before
        // parsing.
        if (s == null || s.length() == 0) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
