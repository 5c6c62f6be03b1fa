/**
 * Holds a saved menu page loaded from {@link MenuCache}.
 */
public final class PageRecord {
    /**
     * version, data and timestamp hold the values read from the record. data is still encoded, and
     * timestamp is 0 when unknown or absent.
     */
    public final String version;
    public final byte[] data;
    public final long timestamp;
    PageRecord(final String version, final byte[] data, final long timestamp) {
        this.version = version;
        this.data = data;
        this.timestamp = timestamp;
    }
}
