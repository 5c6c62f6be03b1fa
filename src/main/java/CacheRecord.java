/**
 * Cached payload bytes with the account version and millisecond time they were saved under.
 */
public final class CacheRecord {
    public final byte[] bytes;
    public final String accountVersion;
    public final long savedAt;

    CacheRecord(byte[] bytes, String accountVersion, long savedAt) {
        this.bytes = bytes;
        this.accountVersion = accountVersion;
        this.savedAt = savedAt;
    }
}
