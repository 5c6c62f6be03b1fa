/**
 * Device pairing credentials (account id + secret) and a monotonic counter, persisted in the
 * 'auth' store as "accountId|secret|counter", plus the offline TOTP flag ('totp_offline_flag').
 */
public final class AuthStore {

    /** Cached credentials. */
    private static String accountId, secret;
    /**
     * The last counter handed out. It starts from the stored value on load, and from 0 after
     * authenticate.
     */
    private static long counter;
    /** High-water mark of the counter persisted to the store. Counters are reserved in batches of 32
     *  so the store is written at most once per batch. */
    private static long reservedCounter;
    /**
     * loadAttempted makes loadAuth one-shot. valid is true only while both credentials are
     * present.
     */
    private static boolean loadAttempted, valid;

    /** 0 = unset, 1 = disabled, 2 = enabled. */
    private static int totpOfflineMode = 0; // cached — loaded lazily on first access
    private static boolean flagsLoaded;

    /** Validate + store credentials. Returns true only on confirmed storage (fail-closed). */
    public static synchronized boolean authenticate(String aid, String sec) {
        // Field separator is '|': reject it (and empty) in either credential so the stored record
        // parses unambiguously in applyAuth.
        if (aid == null || sec == null || aid.length() == 0 || sec.length() == 0
                || aid.indexOf('|') >= 0 || sec.indexOf('|') >= 0) {
            return false;
        }
        // This record has no counter field yet, so parseCounter reads it as counter 0.
        final String stored = aid + "|" + sec;
        // Persist first, fail closed: only apply the credentials once they're stored.
        if (!storeAuth(stored)) {
            return false;
        }
        applyAuth(stored, 0);
        // Marks the store as loaded, so a later loadAuth can't replace these fresh credentials
        // with the stored ones.
        loadAttempted = true;
        valid = accountId != null && secret != null;
        return valid;
    }

    /** Persist the serialized auth record to the store, replacing any prior one. */
    private static boolean storeAuth(String stored) {
        return AppUtils.saveRecord("auth", stored.getBytes());
    }

    /** Lazy-load credentials from the store. One-shot: a prior load — including an absent record —
     *  is never redone. */
    private static synchronized void loadAuth() {
        if (loadAttempted) return;
        loadAttempted = true;
        final byte[] data;
        if ((data = AppUtils.loadRecord("auth")) == null) {
            valid = false;
            return;
        }
        final String stored = new String(data);
        // An invalid stored counter (malformed or negative) purges the whole record.
        final long loaded;
        if ((loaded = parseCounter(stored)) < 0L) {
            valid = false;
            clear();
            return;
        }
        applyAuth(stored, loaded);
        valid = accountId != null && secret != null;
    }

    /** Adopt a serialized auth record as the internal state. `loaded` seeds BOTH the usable counter and
     *  reservedCounter. */
    private static void applyAuth(String stored, long loaded) {
        if (stored == null) {
            accountId = null;
            secret = null;
            counter = 0L;
            reservedCounter = 0L;
            return;
        }
        final int i;
        // authenticate never writes such a record. secret stays null here, so valid ends up false.
        if ((i = stored.indexOf('|')) == -1) {
            // No field separator => the whole record is the account id; no secret.
            accountId = stored;
            secret = null;
            counter = 0L;
            reservedCounter = 0L;
            return;
        }
        final int j;
        j = stored.indexOf('|', i + 1);
        accountId = stored.substring(0, i);
        // With only two fields, the rest of the record after the first '|' is the secret.
        secret = j == -1 ? stored.substring(i + 1) : stored.substring(i + 1, j);
        counter = loaded;
        reservedCounter = loaded;
    }

    /** Parse the counter field out of a persisted auth record: 0 when the field is absent, -1 when it
     *  is malformed, otherwise the stored value (which may be negative). */
    private static long parseCounter(String stored) {
        final int i;
        if ((i = stored.indexOf('|')) == -1) return 0L;
        final int j;
        if ((j = stored.indexOf('|', i + 1)) == -1) return 0L;
        try {
            // Everything after the second '|' is the counter, so any further '|' makes the field
            // malformed.
            return Long.parseLong(stored.substring(j + 1));
        } catch (NumberFormatException nfe) {
            return -1L;
        }
    }

    public static String getAccountId() {
        loadAuth();
        // Returns null when not paired or when the stored record was purged.
        return valid ? accountId : null;
    }

    /** {accountId, secret}, or null when not paired. */
    public static synchronized String[] getCredentials() {
        loadAuth();
        if (!valid || accountId == null || secret == null) return null;
        return new String[]{accountId, secret};
    }

    /** Next monotonic counter value. Returns -1 if not paired or if the store write fails (caller
     *  must fail-closed). */
    public static synchronized long nextCounter() {
        loadAuth();
        if (!valid || accountId == null || secret == null) return -1;
        if (counter < 0) return -1;
        final long next;
        // Reserve forward only when the counter crosses the reserved high-water mark, so a restart
        // never reuses a counter; otherwise no write happens at all.
        if ((next = counter + 1) > reservedCounter) {
            // This reserves 32 values ahead. From counter 0, next = 1 stores 32; the calls
            // returning 2..32 write nothing, and 33 stores 64.
            final long target = next + 32L - 1L;
            if (!storeAuth(accountId + "|" + secret + "|" + target)) {
                return -1; // write failed — fail-closed (don't hand out a counter we can't persist)
            }
            reservedCounter = target;
        }
        counter = next;
        return next;
    }

    /** Clear credentials, counters, and offline-login state (e.g. on unpair or reset). */
    public static synchronized void clear() {
        AppUtils.deleteStore("auth");
        AppUtils.deleteStore("totp_offline_flag");
        accountId = null;
        secret = null;
        counter = 0L;
        reservedCounter = 0L;
        // Marking both caches as loaded keeps later reads from going back to the deleted stores.
        loadAttempted = true;
        valid = false;
        totpOfflineMode = 0;
        flagsLoaded = true;
    }

    /** Persist the offline TOTP flag (1 = disabled, 2 = enabled). The in-memory mode only advances on
     *  a confirmed write. */
    public static synchronized void setTotpOffline(boolean enabled) {
        final int desired = enabled ? 2 : 1;
        // Load first, so a value equal to the stored flag is recognised and no write happens.
        if (!flagsLoaded) loadTotpFlag();
        if (totpOfflineMode == desired) return; // unchanged; nothing to write
        if (AppUtils.saveRecord("totp_offline_flag", new byte[]{(byte) desired})) {
            totpOfflineMode = desired; // advance only once persisted
            flagsLoaded = true;
        }
    }

    /** True if the offline-login flag is stored as disabled. */
    public static synchronized boolean isTotpFlagOff() {
        if (!flagsLoaded) loadTotpFlag();
        return totpOfflineMode == 1;
    }

    /** True if the offline-login flag is stored as enabled. */
    public static synchronized boolean isTotpFlagOn() {
        if (!flagsLoaded) loadTotpFlag();
        return totpOfflineMode == 2;
    }

    private static void loadTotpFlag() {
        if (flagsLoaded) return;
        flagsLoaded = true;
        // Absent, empty or unrecognized => unset (0).
        final byte[] data;
        if ((data = AppUtils.loadRecord("totp_offline_flag")) == null || data.length == 0) {
            totpOfflineMode = 0;
            return;
        }
        final int mode;
        // The byte is read as unsigned, and only 1 and 2 count as set.
        mode = data[0] & 0xFF;
        totpOfflineMode = (mode == 1 || mode == 2) ? mode : 0;
    }
}
