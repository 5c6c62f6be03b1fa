/*
 * Loads list headers from the store once, on the first getEntry call, and keeps one ListEntry per
 * list key. The headers record is parsed into Header objects. For each header key, a separate rows
 * record is then read and filtered to the rows carrying that key. Each header is paired with its
 * rows, or with an empty Vector if none survive. Both public methods are synchronized and share
 * the cache and loaded fields, and reset forces the next lookup to rebuild from the store.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HeaderCache {

    private final BundleSink store;

    /**
     * Maps a list key to its ListEntry. It stays null until a load completes and becomes null
     * again after reset.
     */
    private Hashtable cache = null;

    /**
     * Set to true only when a load finishes, including the case with no headers record. A thrown
     * error leaves it false, so the next getEntry reads the store again.
     */
    private boolean loaded = false;

    public HeaderCache(BundleSink store) {
        this.store = store;
    }

    public final synchronized void reset() {
        cache = null;
        loaded = false;
    }

    public final synchronized ListEntry getEntry(String labelName) {
        // An empty or null name returns null without starting a load.
        if (labelName == null || labelName.length() == 0) {
            return null;
        }
        if (!loaded) {
            // The table is built locally and assigned to cache only at the end, so a failure
            // partway through leaves cache null and lookups return null.
            Hashtable mutable = new Hashtable();
            try {
                AppUtils rec = store.readRecord("__store/listviewheaders");
                // A missing headers record counts as a finished load with no entries, so later
                // calls do not read the store again.
                if (rec == null) {
                    cache = mutable;
                    loaded = true;
                } else {
                    Vector headersUnit = AppUtils.parseFields(rec.data, (byte) -103);
                    Hashtable headerByKey = new Hashtable(headersUnit.size());
                    Enumeration e = headersUnit.elements();
                    while (e.hasMoreElements()) {
                        String[] fields = (String[]) e.nextElement();
                        // Records shorter than 11 fields are skipped. Index 11 is optional, and
                        // without it showDate is false.
                        if (fields.length < 11) {
                            continue;
                        }
                        Header h = new Header();
                        h.key = fields[0];
                        h.title = fields[1];
                        h.subtitle = fields[2];
                        h.providerKey = fields[3];
                        h.sortKey = fields[4];
                        h.providerName = fields[5];
                        h.note = fields[7];
                        h.assignee = fields[8];
                        h.labels = fields[9];
                        // Only the exact string "1" turns these flags on; any other value,
                        // including "true", leaves them off.
                        h.showProject = "1".equals(fields[10]);
                        h.showDate = fields.length > 11 && "1".equals(fields[11]);
                        // Headers with an empty key are dropped. A later record with the same key
                        // replaces the earlier one in the table.
                        if (h.key != null && h.key.length() != 0) {
                            headerByKey.put(h.key, h);
                        }
                    }

                    Hashtable rowsByKey = new Hashtable(headerByKey.size());
                    Enumeration keys = headerByKey.keys();
                    while (keys.hasMoreElements()) {
                        String listKey = (String) keys.nextElement();
                        // This is one store read per header key, made under the method's lock.
                        AppUtils rowsRec = store.readRecord(AppUtils.listViewRowsKey(listKey));
                        if (rowsRec != null) {
                            Vector rowsUnit = AppUtils.parseFields(rowsRec.data, (byte) -102);
                            Vector listRows = new Vector();
                            Enumeration re = rowsUnit.elements();
                            while (re.hasMoreElements()) {
                                String[] fields = (String[]) re.nextElement();
                                // Rows shorter than 6 fields or with an empty key are skipped.
                                // Only rows whose key equals this list key are kept, in record
                                // order.
                                if (fields.length < 6) {
                                    continue;
                                }
                                Row row = new Row();
                                row.key = fields[0];
                                row.kind = fields[1];
                                row.primary = fields[2];
                                row.secondary = fields[3];
                                row.indent = fields[4];
                                row.extra = fields[5];
                                if (row.key == null || row.key.length() == 0) {
                                    continue;
                                }
                                if (listKey.equals(row.key)) {
                                    listRows.addElement(row);
                                }
                            }
                            // A list with no kept rows is left out here, and the next loop gives
                            // it an empty Vector instead.
                            if (listRows.size() > 0) {
                                rowsByKey.put(listKey, listRows);
                            }
                        }
                    }

                    Enumeration ke = headerByKey.keys();
                    while (ke.hasMoreElements()) {
                        String listKey = (String) ke.nextElement();
                        Header h = (Header) headerByKey.get(listKey);
                        Vector rows = (Vector) rowsByKey.get(listKey);
                        // Every header gets an entry, so a header without rows still resolves to a
                        // ListEntry with an empty row list.
                        if (rows == null) {
                            rows = new Vector();
                        }
                        mutable.put(listKey, new ListEntry(h, rows));
                    }
                    cache = mutable;
                    loaded = true;
                }
            } catch (Throwable t) {
                // leave the cache unloaded so a later call tries again
            }
        }
        // Returns null when the label has no header or the load failed.
        return cache != null ? (ListEntry) cache.get(labelName) : null;
    }

}
