import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Offline Authenticator entries: the TOTP version the server announces and
 * the entries synced for it. Each entry is String[6] {issuer, account,
 * base32 secret, algorithm, digits, period}.
 *
 * Stores: "totp_version" holds the server's version; "totp_entries" holds one
 * record [magic, account id, version, count, then per entry issuer, account,
 * algorithm, digits, period and the secret sealed on its own with a key
 * derived from the account id]. A secret that can't be opened reads as
 * "<<TOTP_ERROR>>". Nothing is stored or read while not paired.
 */
public final class TotpStore {

    private static final String VERSION_STORE = "totp_version";
    private static final String ENTRIES_STORE = "totp_entries";
    /**
     * MAGIC starts the entries record and is also handed to seal; openSecret checks for it in
     * front of each secret.
     */
    private static final int MAGIC = 0x52525431; // "RRT1"
    /**
     * The secret opens only with the same AAD bytes it was sealed with.
     */
    private static final byte[] AAD = "rr/v1/totp".getBytes();
    private static final String ERROR = "<<TOTP_ERROR>>";

    /** Server's version; null until loaded. */
    private static String version;

    // Header of the stored entries, loaded lazily.
    private static boolean headerLoaded;
    private static String storedAccount, storedVersion;
    private static int storedCount;

    private TotpStore() {
    }

    /** Records the TOTP version from the server config or a sync group. */
    public static synchronized void applyTotp(String v) {
        // null is kept as "", which isLoaded treats as having no version.
        if (v == null) v = "";
        // An unchanged version is not written again. The cached version changes only after the
        // save succeeds, so a failed save retries on the next call.
        if (v.equals(currentVersion())) return;
        if (AppUtils.saveRecord(VERSION_STORE, AppUtils.toUtf8Bytes(v))) version = v;
    }

    /** Entries are stored for the current version (and this account). */
    public static synchronized boolean isLoaded() {
        String v = currentVersion();
        // An empty version never counts as loaded, even when entries were stored under "".
        return ownsStored() && v.length() != 0 && v.equals(storedVersion);
    }

    /** The stored entries are not empty. */
    public static synchronized boolean isReady() {
        return ownsStored() && storedCount > 0;
    }

    /** The stored entries; never null, empty when none or not paired. */
    public static synchronized Vector getEntries() {
        Vector out = new Vector();
        String account = AuthStore.getAccountId();
        // While not paired, the store is not read and the result is empty.
        byte[] raw = account != null ? AppUtils.loadRecord(ENTRIES_STORE) : null;
        if (raw == null) return out;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            // A record of another format or account is ignored, not deleted.
            if (in.readInt() != MAGIC || !account.equals(in.readUTF())) return out;
            // The stored version is skipped, so entries come back whatever version they were saved
            // for.
            in.readUTF();
            int n = in.readInt();
            byte[] key = secretKey(account);
            for (int i = 0; i < n; i++) {
                String[] e = new String[6];
                e[0] = in.readUTF();
                e[1] = in.readUTF();
                // The stored order is fields 0, 1, 3, 4, 5, then the sealed secret; setEntries
                // writes the same order.
                e[3] = in.readUTF();
                e[4] = in.readUTF();
                e[5] = in.readUTF();
                // A negative or too-long length throws, which keeps the entries read before it.
                byte[] sealed = new byte[in.readInt()];
                in.readFully(sealed);
                // A secret that fails to open still gives an entry, with ERROR in place of the
                // secret.
                e[2] = openSecret(sealed, key);
                out.addElement(e);
            }
        } catch (Exception e) {
            // a damaged record: keep the entries read so far
        }
        return out;
    }

    /** Stores the entries (String[6] each) for the current version. */
    public static synchronized void setEntries(Vector entries) {
        String account = AuthStore.getAccountId();
        if (account == null) return;
        // null entries are stored as an empty list with count 0.
        int n = entries != null ? entries.size() : 0;
        String v = currentVersion();
        try {
            byte[] key = secretKey(account);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(MAGIC);
            out.writeUTF(account);
            out.writeUTF(v);
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                String[] e = (String[]) entries.elementAt(i);
                out.writeUTF(field(e, 0));
                out.writeUTF(field(e, 1));
                out.writeUTF(field(e, 3));
                out.writeUTF(field(e, 4));
                out.writeUTF(field(e, 5));
                byte[] sealed = BundleCrypto.seal(AppUtils.toUtf8Bytes(field(e, 2)), key, AAD, MAGIC);
                out.writeInt(sealed.length);
                out.write(sealed);
            }
            // The cached header below changes only after a successful save, so it always matches
            // the stored record.
            if (!AppUtils.saveRecord(ENTRIES_STORE, bos.toByteArray())) return;
        } catch (Exception e) {
            return;
        }
        headerLoaded = true;
        storedAccount = account;
        storedVersion = v;
        storedCount = n;
    }

    /** Deletes the stored entries. */
    public static synchronized void clearTotp() {
        AppUtils.deleteStore(ENTRIES_STORE);
        // With the header marked loaded and no owner, ownsStored returns false without reading the
        // deleted store.
        headerLoaded = true;
        storedAccount = null;
        storedVersion = null;
        storedCount = 0;
    }

    private static String currentVersion() {
        if (version == null) {
            byte[] raw = AppUtils.loadRecord(VERSION_STORE);
            version = raw != null ? AppUtils.fromUtf8Bytes(raw) : "";
        }
        return version;
    }

    /** Loads the header of the stored entries; true when they belong to the paired account. */
    private static boolean ownsStored() {
        if (!headerLoaded) {
            // Marked first, so a damaged record is read only once; the header then stays empty
            // until setEntries or clearTotp.
            headerLoaded = true;
            storedAccount = null;
            storedVersion = null;
            storedCount = 0;
            byte[] raw = AppUtils.loadRecord(ENTRIES_STORE);
            if (raw != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
                    if (in.readInt() == MAGIC) {
                        String a = in.readUTF();
                        String v = in.readUTF();
                        // Account and version are kept only once the count has been read, so a
                        // cut-off header leaves no owner.
                        storedCount = in.readInt();
                        storedAccount = a;
                        storedVersion = v;
                    }
                } catch (Exception e) {
                    storedCount = 0;
                }
            }
        }
        String account = AuthStore.getAccountId();
        // Compares with the account paired now, so entries of an earlier pairing don't count.
        return account != null && account.equals(storedAccount);
    }

    private static byte[] secretKey(String account) {
        // The key is derived again from the account id on every read and write and is never
        // stored.
        return BundleCrypto.encryptString(account, "totp-v1".getBytes());
    }

    private static String openSecret(byte[] sealed, byte[] key) {
        // Shorter than 32 bytes, or without MAGIC at the start: no open is attempted.
        if (sealed.length < 32 || BundleCrypto.readInt(sealed) != MAGIC) return ERROR;
        try {
            byte[] plain = BundleCrypto.open(sealed, key, AAD);
            return plain != null ? AppUtils.fromUtf8Bytes(plain) : ERROR;
        } catch (Exception e) {
            return ERROR;
        }
    }

    private static String field(String[] e, int i) {
        // A null array, a missing index or a null field reads as "", because writeUTF throws on
        // null.
        return e != null && i < e.length && e[i] != null ? e[i] : "";
    }
}
