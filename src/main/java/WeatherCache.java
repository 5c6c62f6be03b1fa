/*
 * Saves weather pages and a few small settings in record stores, each store holding one record,
 * and keeps lazily loaded in-memory copies of the settings. Pages are encoded, then framed with a
 * header value, the current account version and the save time; readRecord checks that frame and
 * returns a CacheRecord. Callers then use isFresh and isForAccount on that record to decide
 * whether to show it. The loaded settings (account version, city marker, last view) are read from
 * storage at most once, and clearAll resets them to loaded-but-empty so no old record is read
 * back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persists weather pages in record stores so they survive restarts.
 * Each store holds one record.
 */
public final class WeatherCache {

    // Persisted no-city marker.
    private static final String WEATHER_NOCITY_STORE = "weather_nocity";
    // In-memory mirror of WEATHER_NOCITY_STORE. Null = not loaded yet.
    private static String cachedCity = null;

    private static final String STORE_WEATHER_NOW      = "weather_now";
    private static final String STORE_WEATHER_FORECAST = "weather_forecast";
    private static final String STORE_WEATHER_HOURLY   = "weather_hourly";
    private static final String STORE_WEATHER_ALERTS   = "weather_alerts";

    private static final String STORE_WEATHER_LASTVIEW = "weather_lastview";

    private static String acctVersion = null;
    private static final String STORE_WEATHER_ACCTVER = "weather_acctver";

    /** Header magic written at the start of each cached record. */
    private static final int MAGIC = 1381127989;

    // Last tab viewed.
    private static boolean lastViewLoaded = false;
    private static int lastView = 0;

    /**
     * The stored version only moves forward: a value that AppUtils.isNewerVersion does not rank
     * above the current one is ignored. The in-memory value changes before the save, and a failed
     * save is swallowed, so it can differ from storage until restart.
     */
    public static synchronized void setAccountVersion(String version) {
        if (version == null || version.length() == 0) return;
        loadAccountVersion();
        if (version.equals(acctVersion)) return;
        // Advance and persist.
        if (!AppUtils.isNewerVersion(version, acctVersion)) return;
        acctVersion = version;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(bao);
            das.writeUTF(acctVersion == null ? "" : acctVersion);
            AppUtils.saveRecord(STORE_WEATHER_ACCTVER, bao.toByteArray());
        } catch (Exception e) {}
    }

    /** Current account version, or empty when nothing is stored yet. */
    public static synchronized String getAccountVersion() {
        loadAccountVersion();
        return (acctVersion == null) ? "" : acctVersion;
    }

    /**
     * Null means not loaded yet. The value is set to "" before reading, so a missing or unreadable
     * record leaves "" and is not read again.
     */
    private static void loadAccountVersion() {
        if (acctVersion != null) return;
        acctVersion = "";
        byte[] raw = AppUtils.loadRecord(STORE_WEATHER_ACCTVER);
        if (raw == null || raw.length == 0) return;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));
            acctVersion = dis.readUTF();
        } catch (Exception e) {
            acctVersion = "";
        }
    }

    public static synchronized void saveWeatherNow(byte[] plainBytes) {
        writeRecord(STORE_WEATHER_NOW, plainBytes);
    }

    public static synchronized void saveWeatherForecast(byte[] plainBytes) {
        writeRecord(STORE_WEATHER_FORECAST, plainBytes);
    }

    public static synchronized void saveWeatherHourly(byte[] plainBytes) {
        writeRecord(STORE_WEATHER_HOURLY, plainBytes);
    }

    public static synchronized void saveWeatherAlerts(byte[] plainBytes) {
        writeRecord(STORE_WEATHER_ALERTS, plainBytes);
    }

    public static synchronized CacheRecord loadWeatherNow() {
        return readRecord(STORE_WEATHER_NOW);
    }

    public static synchronized CacheRecord loadWeatherForecast() {
        return readRecord(STORE_WEATHER_FORECAST);
    }

    public static synchronized CacheRecord loadWeatherHourly() {
        return readRecord(STORE_WEATHER_HOURLY);
    }

    public static synchronized CacheRecord loadWeatherAlerts() {
        return readRecord(STORE_WEATHER_ALERTS);
    }

    /**
     * True if the record was saved within the last 15 minutes.
     */
    public static synchronized boolean isFresh(CacheRecord cached) {
        if (cached == null) return false;
        // Example: a record saved 10 minutes ago has age 600000, so it is fresh; at 16 minutes age
        // 960000 exceeds 900000. A negative age from a clock set back also counts as stale.
        long age = System.currentTimeMillis() - cached.savedAt;
        return (age >= 0 && age <= 900000L);
    }

    /** True only when the record was saved under the current account version. */
    public static synchronized boolean isForAccount(CacheRecord cached) {
        if (cached == null) return false;
        // Records saved with an empty version never match, even when the current version is also
        // empty.
        if (cached.accountVersion == null || cached.accountVersion.length() == 0) return false;
        return cached.accountVersion.equals(getAccountVersion());
    }

    // Persists the no-city marker when it changes.
    public static synchronized void setCity(String city) {
        if (city == null || city.length() == 0) return;
        loadCity();
        if (city.equals(cachedCity)) return;
        // The in-memory copy changes only after a successful save, so a failed save is retried on
        // the next call.
        if (AppUtils.saveRecord(WEATHER_NOCITY_STORE, AppUtils.toUtf8Bytes(city))) {
            cachedCity = city;
        }
    }

    // True when the stored marker matches the current account version.
    public static synchronized boolean hasCity() {
        loadCity();
        if (cachedCity == null || cachedCity.length() == 0) return false;
        return cachedCity.equals(getAccountVersion());
    }

    /** Last weather tab viewed, 0 to 2. */
    public static synchronized int getLastView() {
        loadLastView();
        return lastView;
    }

    public static synchronized void setLastView(int view) {
        if (view < 0 || view > 2) return;
        loadLastView();
        if (view == lastView) return;
        if (AppUtils.saveRecord(STORE_WEATHER_LASTVIEW, new byte[]{ (byte) view })) {
            lastView = view;
        }
    }

    private static void loadLastView() {
        if (lastViewLoaded) return;
        lastViewLoaded = true;
        byte[] b = AppUtils.loadRecord(STORE_WEATHER_LASTVIEW);
        if (b == null || b.length == 0) { lastView = 0; return; }
        // Only the first byte is used; values outside 0 to 2 read back as 0.
        int v = b[0];
        lastView = (v < 0 || v > 2) ? 0 : v;
    }

    private static void loadCity() {
        if (cachedCity != null) return;   // already loaded or just set
        byte[] b = AppUtils.loadRecord(WEATHER_NOCITY_STORE);
        if (b == null || b.length == 0) { cachedCity = ""; return; }
        cachedCity = AppUtils.fromUtf8Bytes(b);
    }

    public static synchronized void clearAll() {
        // Setting "" rather than null marks the values as loaded, so the lazy loaders don't read
        // records that are being deleted.
        acctVersion = "";
        cachedCity = "";
        lastView = 0;
        lastViewLoaded = true;   // we just set it; don't re-read an old record
        AppUtils.deleteStore(STORE_WEATHER_NOW);
        AppUtils.deleteStore(STORE_WEATHER_FORECAST);
        AppUtils.deleteStore(STORE_WEATHER_HOURLY);
        AppUtils.deleteStore(STORE_WEATHER_ALERTS);
        AppUtils.deleteStore(STORE_WEATHER_ACCTVER);
        AppUtils.deleteStore(WEATHER_NOCITY_STORE);
        AppUtils.deleteStore(STORE_WEATHER_LASTVIEW);
    }

    private static void writeRecord(String store, byte[] plainBytes) {
        // Empty input, or input that encodes to nothing, writes no record and leaves any earlier
        // one in place.
        if (plainBytes == null || plainBytes.length == 0) return;
        byte[] encoded = Codec.encode(plainBytes);
        if (encoded.length == 0) return;
        loadAccountVersion();
        String version = (acctVersion == null) ? "" : acctVersion;
        byte[] record;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(bao);
            // Frame layout: header int, account version as UTF, save time in milliseconds as long,
            // payload length as int, then the encoded payload.
            das.writeInt(MAGIC);
            das.writeUTF(version);
            das.writeLong(System.currentTimeMillis());
            das.writeInt(encoded.length);
            das.write(encoded);
            record = bao.toByteArray();
        } catch (Exception e) {
            return;
        }
        AppUtils.saveRecord(store, record);
    }

    private static CacheRecord readRecord(String store) {
        byte[] framed = AppUtils.loadRecord(store);
        if (framed == null) return null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(framed));
            int magic = dis.readInt();
            if (magic != MAGIC) return null;
            String version = dis.readUTF();
            long savedAt = dis.readLong();
            int len = dis.readInt();
            // A length that is negative or longer than the remaining bytes means a damaged record;
            // returning null avoids allocating a huge or short buffer.
            if (len < 0 || len > dis.available()) return null;
            byte[] payload = new byte[len];
            dis.readFully(payload);
            // The payload is returned as stored, still encoded; no decoding is done here.
            return new CacheRecord(payload, version, savedAt);
        } catch (Exception e) {
            return null;
        }
    }
}
