/*
 * Keeps a small table of string rows for the signed-in account, encrypted with a key derived from
 * the account id and saved as one record. Reads load the whole table lazily into a cached Vector,
 * and changes are written back by saveRows. invalidate drops the cache so the next read reloads it
 * from storage. A missing account, a wrong version header or any decode failure all yield an empty
 * table rather than an error.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

final class RowStore {

    private final String storeName;
    private final int version;

    private final byte[] key;
    private final byte[] salt;
    private final int columnCount;
    private final int keyColumn;  // column that must be non-empty for a row to load
    private final int maxRows;

    /**
     * A null value means the rows have not been loaded yet; every reader calls loadRows first.
     */
    private Vector rows = null;

    RowStore(final String name, final int version,
             final String keyA, final String keyB,
             final int columnCount, final int keyColumn, final int maxRows) {
        this.storeName = name;
        this.version = version;
        this.key = keyA.getBytes(); this.salt = keyB.getBytes();
        this.columnCount = columnCount;
        this.keyColumn = keyColumn;
        this.maxRows = maxRows;
    }

    /**
     * Returns the live cached Vector, so changes made through it only persist after saveRows.
     */
    final Vector getRows() { loadRows(); return rows; }

    final void invalidate() { rows = null; }

    final int getRowCount() { loadRows(); return rows.size(); }

    final boolean hasRows() { loadRows(); return rows.size() > 0; }

    final boolean isFull() { loadRows(); return rows.size() >= maxRows; }

    final Vector getRowsCopy() {
        loadRows(); final int sz = rows.size();
        // Capacity is at least one even for an empty table.
        final Vector copy = new Vector(sz == 0 ? 1 : sz);
        for (int i = 0; i < sz; i++) copy.addElement(copyRow((String[]) rows.elementAt(i)));
        return copy;
    }

    static String[] copyRow(final String[] src) {
        final String[] dst = new String[src.length];
        System.arraycopy(src, 0, dst, 0, src.length); return dst;
    }

    /**
     * Matches the first row whose cells are all equal, with null equal only to null. If the save
     * fails, the cache is dropped so the next read reloads the stored rows.
     */
    final boolean removeRow(final String[] row) {
        loadRows();
        for (int i = 0; i < rows.size(); i++) {
            final String[] e = (String[]) rows.elementAt(i);
            boolean eq = e.length == row.length;
            if (eq) for (int j = 0; j < e.length; j++) {
                if (!(e[j] == null ? row[j] == null : e[j].equals(row[j]))) { eq = false; break; }
            }
            if (eq) {
                rows.removeElementAt(i);
                if (!saveRows()) { rows = null; }
                return true;
            }
        }
        return false;
    }

    /**
     * The cache is set to an empty Vector rather than null, so no reload from storage follows.
     */
    final void reset() { rows = new Vector(); AppUtils.deleteStore(storeName); }

    private void loadRows() {
        if (rows != null) return;
        rows = new Vector();
        // With no account the empty Vector stays cached, and the table reads as empty until
        // invalidate is called.
        final String accountId = AuthStore.getAccountId();
        if (accountId == null) return;
        final byte[] raw = AppUtils.loadRecord(storeName);
        // Records shorter than 36 bytes are rejected before the version header is read.
        if (raw == null || raw.length < 36) return;
        if (BundleCrypto.readInt(raw) != version) return;
        try {
            final byte[] kB = BundleCrypto.encryptString(accountId, this.key);
            final byte[] data = BundleCrypto.open(raw, kB, this.salt);
            if (data == null) return;
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            final int count = dis.readInt();
            // A count above maxRows rejects the whole record rather than truncating it.
            if (count < 0 || count > this.maxRows) return;  // load cap limit
            for (int i = 0; i < count; i++) {
                final String[] row = new String[this.columnCount];
                for (int c = 0; c < this.columnCount; c++) row[c] = dis.readUTF();
                // Rows whose key column is empty are skipped, so the loaded count can be below the
                // stored count.
                if (row[this.keyColumn].length() != 0) rows.addElement(row);
            }
        } catch (Exception e) { rows = new Vector(); }
    }

    final boolean saveRows() {
        final String accountId = AuthStore.getAccountId();
        if (accountId == null) return false;
        // An empty table deletes the record rather than saving a zero count, and still reports
        // success.
        if (rows.size() == 0) { AppUtils.deleteStore(storeName); return true; }
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                final String[] row = (String[]) rows.elementAt(i);
                // Null cells are written as empty strings, so they read back as empty strings.
                for (int c = 0; c < this.columnCount; c++) { final String vc = row[c]; dos.writeUTF(vc != null ? vc : ""); }
            }
            final byte[] kB = BundleCrypto.encryptString(accountId, this.key);
            final byte[] payload = BundleCrypto.seal(bos.toByteArray(), kB, this.salt, this.version);
            return AppUtils.saveRecord(storeName, payload);
        } catch (Exception e) { return false; }
    }
}
