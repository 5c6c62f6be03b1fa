/*
 * Keeps a persisted, capped queue of task actions (complete, reopen, delete, step check and
 * uncheck) for later sending. Each row is {provider base path, action code, item id, entry id},
 * and enqueue merges a new action with any row already queued for the same base path and id.
 * Callers read rows back with getPendingItems or getAllPending, turn each into a request with
 * buildActionUrl, and drop it with removeSent once sent. Every public method that touches the
 * store is synchronized on the class, so merging and saving never interleave.
 */
import java.util.Random;
import java.util.Vector;

public final class TaskOutbox {

    private static final RowStore outbox = new RowStore(
        "task_outbox",
        1381125938,
        "task-outbox-v1",
        "rr/v1/task-outbox",
        4, 2, 16
    );

    // Entry ID components: random per-run prefix + time + counter
    private static final long idPrefix = new Random(System.currentTimeMillis() ^ 
        Runtime.getRuntime().freeMemory()).nextLong() & 0x7FFFFFFFFFFFFFFFL;
    private static int idCounter = 0;

    /**
     * Builds "<run prefix>-<time>-<counter>", all in base 36; the pre-increment makes the first
     * counter value 1, so two ids made in the same millisecond still differ.
     */
    private static String newEntryId() {
        return Long.toString(idPrefix, 36)
            + "-" + Long.toString(System.currentTimeMillis(), 36)
            + "-" + Integer.toString(++idCounter, 36);
    }

    /**
     * When set, a row whose base path and id match elements 0 and 2 of this array is rewritten in
     * place by a differing action instead of being cancelled.
     */
    private static String[] pendingOverride = null;

    public static boolean isToggleAction(String act) {
        return "SC".equals(act) || "SU".equals(act);
    }

    public static synchronized boolean queueComplete(ServiceProvider p, String id) {
        return enqueue(p, "C", id);
    }

    public static synchronized boolean queueReopen(ServiceProvider p, String id) {
        return enqueue(p, "R", id);
    }

    public static synchronized boolean queueDelete(ServiceProvider p, String id) {
        return enqueue(p, "D", id);
    }

    public static synchronized boolean queueCheck(ServiceProvider p, String id) {
        return enqueue(p, "SC", id);
    }

    public static synchronized boolean queueUncheck(ServiceProvider p, String id) {
        return enqueue(p, "SU", id);
    }

    // === Core enqueue logic ===

    private static boolean enqueue(ServiceProvider p, String act, String id) {
        // Rejects a missing provider or an empty id, and also requires a signed-in account.
        if (p == null || id == null || id.length() == 0) {
            return false;
        }

        if (AuthStore.getAccountId() == null) {
            return false;
        }

        Vector outboxRows = outbox.getRows();
        String prefix = p.viewConfig.base;
        String[] override = pendingOverride;

        // A delete first drops queued step toggles under the item, matched by an id prefix:
        // deleting "42" removes toggles for "42|a" and "42|b" but not for "421". The loop runs
        // backwards so removals don't shift unvisited rows.
        if ("D".equals(act)) {
            String idKey = id + "|";
            for (int i = outboxRows.size() - 1; i >= 0; i--) {
                String[] row = (String[]) outboxRows.elementAt(i);
                if (row[0].equals(prefix) && isToggleAction(row[1]) && row[2].startsWith(idKey)) {
                    outboxRows.removeElementAt(i);
                }
            }
        }

        // enqueue only adds a row when none exists for this base path and id, so each pair holds
        // one row and this finds it.
        int idx = indexOfEntry(outboxRows, prefix, id);
        if (idx >= 0) {
            String[] existing = (String[]) outboxRows.elementAt(idx);
            String prev = existing[1];
            if (prev.equals(act)) {
                // exact duplicate; no-op
            } else if ("D".equals(prev)) {
                // delete is terminal
            } else if ("D".equals(act)) {
                // The row is re-added at the end with a fresh entry id instead of being edited, so
                // the delete sorts after rows queued earlier.
                outboxRows.removeElementAt(idx);
                outboxRows.addElement(new String[] { prefix, "D", id, newEntryId() });
            } else if (override != null
                    && prefix.equals(override[0])
                    && id.equals(override[2])) {
                // Keeps the row's place in the queue but gives it a new entry id, so the action is
                // sent as a new one.
                existing[1] = act;
                existing[3] = newEntryId();
            } else {
                // opposite actions on the same item cancel out
                outboxRows.removeElementAt(idx);
            }
        } else if (outboxRows.size() >= 16) {
            return false;
        } else {
            outboxRows.addElement(new String[] { prefix, act, id, newEntryId() });
        }

        // A failed save invalidates the store and reports false, so callers treat the action as
        // not queued.
        if (!outbox.saveRows()) {
            outbox.invalidate();
            return false;
        }
        return true;
    }

    // === Query methods ===

    public static synchronized String getPendingAction(ServiceProvider p, String id) {
        if (p == null || id == null) return null;
        Vector outboxRows = outbox.getRows();
        int idx = indexOfEntry(outboxRows, p.viewConfig.base, id);
        if (idx < 0) return null;
        return ((String[]) outboxRows.elementAt(idx))[1];
    }

    public static synchronized boolean isDeletePending(ServiceProvider p, String id) {
        if (p == null || id == null || id.length() == 0) return false;
        if (!outbox.hasRows()) return false;

        // Besides the item's own row, walks up to 8 parent links (column 12 of the task row) and
        // reports true if any ancestor has a delete queued.
        if ("D".equals(getPendingAction(p, id))) return true;

        String[] item = p.tasksStore.getRowByKey(id);
        int depth = 0;
        while (item != null && depth < 8) {
            String parentId = item[12];
            if (parentId == null || parentId.length() == 0) break;

            if ("D".equals(getPendingAction(p, parentId))) {
                return true;
            }

            item = p.tasksStore.getRowByKey(parentId);
            depth++;
        }

        return false;
    }

    public static synchronized int countPending(ServiceProvider p) {
        if (p == null) return 0;
        int n = 0;
        Vector outboxRows = outbox.getRows();
        for (int i = 0; i < outboxRows.size(); i++) {
            if (((String[]) outboxRows.elementAt(i))[0].equals(p.viewConfig.base)) n++;
        }
        return n;
    }

    public static synchronized boolean hasPendingChanges() {
        return outbox.hasRows();
    }

    public static synchronized boolean isFull() {
        return outbox.isFull();
    }

    /**
     * Returns a new Vector of this provider's rows in queue order.
     */
    public static synchronized Vector getPendingItems(ServiceProvider p) {
        Vector items = new Vector();
        if (p == null) return items;
        Vector outboxRows = outbox.getRows();
        for (int i = 0; i < outboxRows.size(); i++) {
            String[] row = (String[]) outboxRows.elementAt(i);
            if (row[0].equals(p.viewConfig.base)) {
                items.addElement(RowStore.copyRow(row));
            }
        }
        return items;
    }

    public static synchronized Vector getAllPending() {
        return outbox.getRowsCopy();
    }

    // === Mutation methods ===

    public static synchronized void removePending(ServiceProvider p, String id) {
        if (p == null) return;
        removeEntry(p.viewConfig.base, id);
    }

    private static synchronized void removeEntry(String prefix, String id) {
        Vector outboxRows = outbox.getRows();
        int idx = indexOfEntry(outboxRows, prefix, id);
        if (idx < 0) return;
        outboxRows.removeElementAt(idx);
        if (!outbox.saveRows()) {
            outbox.invalidate();
        }
    }

    /**
     * Removes the entry from the outbox store. Returns false for a null entry.
     */
    public static synchronized boolean removeSent(String[] entry) {
        if (entry == null) return false;
        return outbox.removeRow(entry);
    }

    // === Override entry ===

    public static synchronized void setPendingOverride(String[] entry) {
        pendingOverride = entry;
    }

    public static synchronized void clearPendingOverride() {
        pendingOverride = null;
    }

    // === Flush ===

    public static synchronized void flushOutbox() {
        outbox.reset();
    }

    // === URL builder ===

    /**
     * Full URL including base, prefix, action path, and params.
     */
    public static String buildActionUrl(String[] row) {
        String act = row[1];

        if (isToggleAction(act)) {
            return new StringBuffer()
                .append(ApiUrls.BASE_URL).append(row[0]).append("/step/toggle?step=")
                .append(AppUtils.urlEncode(row[2]))
                .append("&check=")
                .append("SC".equals(act) ? "1" : "0")
                .append(buildAidParam(row))
                .toString();
        }

        return new StringBuffer()
            .append(ApiUrls.BASE_URL)
            .append(row[0])
            .append("C".equals(act) ? "/complete"
                : "R".equals(act) ? "/reopen" : "/delete")
            .append("?id=").append(AppUtils.urlEncode(row[2]))
            .append(buildAidParam(row))
            .toString();
    }

    private static String buildAidParam(String[] row) {
        // Rows without a fourth column, or with an empty entry id, send no aid parameter.
        if (row.length <= 3) return "";
        String aid = row[3];
        if (aid == null || aid.length() == 0) return "";
        return new StringBuffer("&aid=").append(AppUtils.urlEncode(aid)).toString();
    }

    /**
     * Unknown codes are labelled "Delete", matching the path buildActionUrl picks for them.
     */
    public static String actionLabel(String act) {
        if ("C".equals(act))  return "Complete";
        if ("R".equals(act))  return "Reopen";
        if ("SC".equals(act)) return "Check";
        if ("SU".equals(act)) return "Uncheck";
        return "Delete";
    }

    // === Private helpers ===

    private static int indexOfEntry(Vector outboxRows, String prefix, String id) {
        for (int i = 0; i < outboxRows.size(); i++) {
            String[] row = (String[]) outboxRows.elementAt(i);
            if (row[0].equals(prefix) && row[2].equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
