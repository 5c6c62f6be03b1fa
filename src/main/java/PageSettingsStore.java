import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Client-persisted settings pages plus the page-set version they were stored under.
 *
 * <p>Each page is mapped to a FIXED internal store (set_pg_0..), so it is re-findable with no
 * in-memory index. All public methods are synchronized.
 */
public final class PageSettingsStore {

    /** Stores of the settings pages, one fixed store per page. */
    private static final String[] pageKeys = {
        "set_pg_0",
        "set_pg_1",
        "set_pg_2",
        "set_pg_3",
        "set_pg_4"
    };

    /** Cached versions, loaded lazily. `version` = the current page-set version; `compatVersion` =
     *  the version that was current when a settings page was last saved. Both "" = unset. */
    private static String version = null;
    private static String compatVersion = null;

    /** The store a settings page is kept in, or null if the path is not a settings page. */
    private static String pageKeyFor(String loc) {
        if (loc == null) {
            return null;
        }
        if (loc.equals(ApiUrls.SETTINGS_URL)) return pageKeys[0];
        if (loc.equals(ApiUrls.SETTINGS_URL + "/weather-city")) return pageKeys[1];     // ..?back=weather is the same view
        // Both weather-city paths share set_pg_1, so saving either one replaces the other.
        if (loc.equals(ApiUrls.SETTINGS_URL + "/weather-city?back=weather")) return pageKeys[1];
        if (loc.equals(ApiUrls.SETTINGS_URL + "/weather-units")) return pageKeys[2];
        if (loc.equals(ApiUrls.SETTINGS_URL + "/totp-offline")) return pageKeys[3];     // offline TOTP flag toggle
        if (loc.equals(ApiUrls.SETTINGS_URL + "/unpair-confirm")) return pageKeys[4];   // unpair confirmation
        return null;
    }

    /** True if loc is one of the settings pages kept by this store. */
    public static boolean isPagePath(String loc) {
        return pageKeyFor(loc) != null;
    }

    /** Remember the settings-page body for `loc`. Ignores non-page paths, null/empty bodies, and
     *  bodies that encode to nothing. A successful save records the current version as the pages'
     *  version. */
    public static synchronized void savePage(String loc, byte[] body) {
        String key;
        if ((key = pageKeyFor(loc)) == null) return;
        if (body == null || body.length == 0) return;

        byte[] small;
        // Pages are kept encoded, and loadPage hands back the encoded bytes as stored.
        if ((small = Codec.encode(body)).length == 0) {
            return; // can't store
        }
        // Record layout: int magic | int encodedLength | encoded data
        final byte[] record;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bos);
            // Must equal the value loadPage checks; a record with any other header is treated as
            // absent.
            out.writeInt(1381126963);
            out.writeInt(small.length);
            out.write(small);
            record = bos.toByteArray();
        } catch (Exception e) {
            return; // best-effort
        }
        if (AppUtils.saveRecord(key, record)) {
            // The version cache may not be loaded yet. compatVersion is rewritten only when it
            // differs from the current version.
            loadSettings();
            final String currentVer = version == null ? "" : version;
            if (!currentVer.equals(compatVersion)) {
                compatVersion = currentVer;
                saveSettings();
            }
        }
    }

    /** Return the stored (encoded) settings-page data for `loc`, or null if none. */
    public static synchronized byte[] loadPage(String loc) {
        String key;
        if ((key = pageKeyFor(loc)) == null) return null;
        byte[] stored;
        if ((stored = AppUtils.loadRecord(key)) == null) return null;
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
            if (in.readInt() != 1381126963) return null;
            final int len;
            // Bounds the allocation by the bytes actually present. Trailing bytes after the data
            // are ignored.
            if ((len = in.readInt()) < 0 || len > in.available()) return null;
            final byte[] encoded = new byte[len];
            in.readFully(encoded);
            return encoded;
        } catch (Exception e) {
            return null; // best-effort
        }
    }

    /** Version the persisted settings pages were last stored under, "" if unset. */
    public static synchronized String getCompatVersion() {
        loadSettings();
        return compatVersion == null ? "" : compatVersion;
    }

    /** Store a new page-set version and drop the now-stale settings pages. A null/empty version is
     *  ignored. No-op when unchanged. */
    public static synchronized void setVersion(String newVersion) {
        if (newVersion == null || newVersion.length() == 0) return;
        loadSettings();
        if (newVersion.equals(version)) return;
        // Only replace the stored version (and drop the cached pages) when the new one is accepted
        // as newer than the stored one.
        if (!AppUtils.isNewerVersion(newVersion, version)) return;

        // Existing pages belong to the old version. compatVersion "" marks that no page has been
        // saved under the new one.
        for (int i = 0; i < pageKeys.length; i++) {
            AppUtils.deleteStore(pageKeys[i]);
        }
        compatVersion = "";
        version = newVersion;
        saveSettings();
    }

    /** Currently recorded page-set version, "" if unset. */
    public static synchronized String getVersion() {
        loadSettings();
        return version == null ? "" : version;
    }

    /**
     * A null version means not loaded yet. Setting "" first makes this run at most once per
     * process.
     */
    private static void loadSettings() {
        if (version != null) return;
        version = "";
        compatVersion = "";
        final byte[] data;
        if ((data = AppUtils.loadRecord("settings_ver")) == null || data.length == 0) return;
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            version = in.readUTF();
            compatVersion = in.readUTF();
        } catch (Exception e) {
            // A truncated or unreadable record resets both values to unset.
            version = "";
            compatVersion = ""; // best-effort
        }
    }

    private static void saveSettings() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(version == null ? "" : version);
            out.writeUTF(compatVersion == null ? "" : compatVersion);
            AppUtils.saveRecord("settings_ver", bos.toByteArray());
        } catch (Exception e) {
            // best-effort
        }
    }

    /** Drop all stored settings pages and the page-set version (e.g. on unpair). */
    public static synchronized void clear() {
        // Set to "" rather than null, so loadSettings does not go back to the deleted store.
        version = "";
        compatVersion = "";
        for (int i = 0; i < pageKeys.length; i++) {
            AppUtils.deleteStore(pageKeys[i]);
        }
        AppUtils.deleteStore("settings_ver");
        AppUtils.deleteStore("settings_cver");
    }
}
