import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persists menu state between sessions.
 * <p>
 * The saved record uses a {@code 0x52524D33} magic header to identify it
 * as a MenuCache page, followed by the menu version, encoded page data,
 * and a save timestamp.
 * </p>
 */
public final class MenuCache {

    /**
     * null means not yet loaded. An empty string means loaded with nothing stored.
     */
    private static String menuVersion = null;

    // ---- Page persist ----

    public static synchronized void savePage(final byte[] encoded) {
        if (encoded == null || encoded.length == 0) return;
        // The record holds the Codec.encode output. Empty input or empty encoded output leaves any
        // earlier record in place.
        final byte[] enc = Codec.encode(encoded);
        if (enc.length == 0) return;
        // getMenuVersion never returns null, which writeUTF requires.
        final String version = getMenuVersion();
        final byte[] record;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(0x52524D33);
            dos.writeUTF(version);
            dos.writeInt(enc.length);
            dos.write(enc);
            // 0 is written when the clock is not synced, so readers must treat 0 as an unknown
            // save time.
            dos.writeLong(TrustedClock.isSynced() ? TrustedClock.getTrustedTimeMillis() : 0L);
            record = bos.toByteArray();
        } catch (Exception e) {
            // A serialization failure returns before saving, so the previous record survives.
            return;
        }
        AppUtils.saveRecord("menu_page", record);
    }

    /**
     * Loads a saved menu page, or null if none exists.
     */
    public static synchronized byte[] getPageData() {
        final PageRecord page = loadPage();
        if (page == null) return null;
        // Returns the bytes as stored, which are the Codec.encode output rather than the input to
        // savePage.
        return page.data;
    }

    /**
     * Loads a saved MenuCache record, returning null for missing,
     * corrupt, or records without the {@code 0x52524D33} magic header.
     */
    public static synchronized PageRecord loadPage() {
        final byte[] raw = AppUtils.loadRecord("menu_page");
        if (raw == null) return null;
        try {
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));
            // Check magic header
            final int magic = dis.readInt();
            if (magic != 0x52524D33) return null;
            final String version = dis.readUTF();
            final int encLen = dis.readInt();
            // Rejecting a negative or overlong length before allocating keeps a corrupt record
            // from causing a huge array allocation.
            if (encLen < 0 || encLen > dis.available()) return null;
            final byte[] data = new byte[encLen];
            dis.readFully(data);
            // The timestamp is optional. A record without 8 trailing bytes loads with timestamp 0.
            final long timestamp = dis.available() >= 8 ? dis.readLong() : 0L;
            return new PageRecord(version, data, timestamp);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Version tracking ----

    /**
     * Records the menu version, only persisting when the new version
     * is different from, and newer than, the current one.
     */
    public static synchronized void setMenuVersion(final String version) {
        if (version == null || version.length() == 0) return;
        // Loads the stored version first so the comparisons below see the persisted value rather
        // than null.
        loadVersion();
        if (version.equals(menuVersion)) return;
        if (!AppUtils.isNewerVersion(version, menuVersion)) return;
        // The cached version changes only after the store write succeeds, keeping memory and
        // storage in step.
        if (AppUtils.saveRecord("menu_ver", AppUtils.toUtf8Bytes(version))) {
            menuVersion = version;
        }
    }

    /**
     * Returns the current tracked menu version, or an empty string.
     */
    public static synchronized String getMenuVersion() {
        loadVersion();
        return menuVersion != null ? menuVersion : "";
    }

    private static void loadVersion() {
        if (menuVersion != null) return;
        final byte[] raw = AppUtils.loadRecord("menu_ver");
        if (raw == null || raw.length == 0) { menuVersion = ""; return; }
        menuVersion = AppUtils.fromUtf8Bytes(raw);
    }

    /**
     * Resets all cached menu data (page and version).
     */
    public static synchronized void clear() {
        // Setting an empty string rather than null marks the version as loaded, so no reload of
        // the deleted store occurs.
        menuVersion = "";
        AppUtils.deleteStore("menu_page");
        AppUtils.deleteStore("menu_ver");
    }
}
