import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Persistent keyed store of one feature (a task service or habits): the
 * entries of its last bundle plus per-route screen caches, the feature token
 * the server selected and the version that is stored.
 *
 * Storage, for a sink with key K:
 *   "bs_K_m"           one meta record: selected token, synced version,
 *                      last update (ms), active slot (0/1);
 *   "bs_K_0", "bs_K_1" two slots, one record per entry [key, name, data].
 * A bundle is staged into the inactive slot; close() commits it by switching
 * the active slot in the meta record, so a failed or interrupted download
 * leaves the previous data in place.
 */
public final class BundleSink {

    public static final BundleSink TODOIST = new BundleSink("todoist");
    public static final BundleSink MS_TODO = new BundleSink("mstodo");
    public static final BundleSink GOOGLE_TASKS = new BundleSink("googletasks");
    /** The habits sink. */
    public static final BundleSink DEFAULT_SINK = new BundleSink("habits");

    /**
     * Every sink must be listed here, or clear() leaves its stores and token behind.
     */
    private static final BundleSink[] ALL = {TODOIST, MS_TODO, GOOGLE_TASKS, DEFAULT_SINK};

    private final String key;

    // Meta record, loaded lazily.
    private boolean loaded;
    /**
     * These defaults stand when there is no meta record or it can't be read.
     */
    private String selected = "";
    private String synced = "";
    private long updated;
    private int slot;

    /** Entry key -> record id in the active slot; null until read. */
    private Hashtable index;

    // Staged bundle write (inactive slot).
    private RecordStore staging;
    private Hashtable stagingIndex;
    private String stagedVersion;
    private boolean stagingFailed;

    private BundleSink(String key) {
        this.key = key;
    }

    /** Config parameter name of this feature. */
    public String key() {
        return key;
    }

    // ---- staged bundle writes (BundleDecoder, worker thread) ----

    /** Starts a staged write of a bundle with this version. */
    public synchronized void setVersion(String v) {
        // Loaded first so the inactive slot is known; dropStaging then deletes any staging slot
        // left from an earlier run.
        load();
        dropStaging();
        stagedVersion = v != null ? v : "";
        stagingIndex = new Hashtable();
        try {
            // On failure staging stays null, so writeEntry ignores entries and close discards the
            // write.
            staging = RecordStore.openRecordStore(slotName(1 - slot), true);
        } catch (Exception e) {
            stagingFailed = true;
        }
    }

    /**
     * A null key or data is skipped.
     */
    public synchronized void writeEntry(String entryKey, byte[] data) {
        if (staging == null || entryKey == null || data == null) return;
        try {
            // One failed entry marks the whole write failed, and close then keeps the old data.
            put(staging, stagingIndex, entryKey, stagedVersion, data);
        } catch (Exception e) {
            stagingFailed = true;
        }
    }

    /** Commits the staged entries: they replace every stored entry of this sink. */
    public synchronized void close() {
        // Also covers close without a preceding setVersion.
        if (staging == null || stagingFailed) {
            dropStaging();
            return;
        }
        closeStore(staging);
        staging = null;
        long now = TrustedClock.isSynced() ? TrustedClock.getTrustedTimeMillis()
                : System.currentTimeMillis();
        int newSlot = 1 - slot;
        // The meta record is the commit point: until it names the new slot the old slot stays
        // active, so a failed save here keeps the old data.
        if (!saveMeta(selected, stagedVersion, now, newSlot)) {
            dropStaging();
            return;
        }
        // The old slot is deleted only after the switch is saved.
        AppUtils.deleteStore(slotName(slot));
        slot = newSlot;
        synced = stagedVersion;
        updated = now;
        // The index built while staging already maps the new slot's keys, so no rescan is needed.
        index = stagingIndex;
        stagingIndex = null;
        stagedVersion = null;
    }

    /** Discards the staged entries; the stored data stays. */
    public synchronized void abortWrite() {
        dropStaging();
    }

    // ---- reads (UI thread) ----

    /** The entry stored under this key as (name, data), or null. */
    public synchronized AppUtils findRecord(String entryKey) {
        if (entryKey == null) return null;
        load();
        // With an index loaded, a missing key returns without opening the store; a null index is
        // built below.
        if (index != null && !index.containsKey(entryKey)) return null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(slotName(slot), false);
            Integer id = (Integer) index(rs).get(entryKey);
            return id == null ? null : unpack(rs.getRecord(id.intValue()));
        } catch (RecordStoreNotFoundException e) {
            // No active slot means no entries; the empty index avoids trying to open it again.
            index = new Hashtable();
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    public AppUtils loadStoreData(String entryKey) { return findRecord(entryKey); }

    public AppUtils readRecord(String entryKey) { return findRecord(entryKey); }

    /** Caches a server-rendered screen for a route, named by the account token. */
    public synchronized void saveRecord(String route, String account, byte[] frame) {
        if (route == null || frame == null) return;
        load();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(slotName(slot), true);
            // Route caches go straight into the active slot, so the next committed bundle replaces
            // them.
            put(rs, index(rs), route, account != null ? account : "", frame);
        } catch (Exception e) {
            // The cached index may no longer match the store; it is rebuilt on next use.
            index = null;
        } finally {
            closeStore(rs);
        }
    }

    // ---- tokens ----

    /** Feature token from the server config; "" when unset. */
    public synchronized String getSelectedAccount() {
        load();
        return selected;
    }

    /** Persists the feature token from the server config. */
    public synchronized void apply(String token) {
        load();
        if (token == null) token = "";
        if (token.equals(selected)) return;
        // The in-memory token changes only when the save succeeds.
        if (saveMeta(token, synced, updated, slot)) selected = token;
    }

    /** Version of the stored bundle; "" when none. */
    public synchronized String getSyncedAccount() {
        load();
        return synced;
    }

    public String name() { return getSyncedAccount(); }

    public String getId() { return getSyncedAccount(); }

    public String getUserId() { return getSyncedAccount(); }

    public String getKey() { return getSyncedAccount(); }

    /** Time of the last commit in ms, 0 if never. */
    public synchronized long lastUpdated() {
        load();
        return updated;
    }

    /** Drops the stored entries and synced version; the selected token stays. */
    public synchronized void invalidate() {
        load();
        dropStaging();
        AppUtils.deleteStore(slotName(0));
        AppUtils.deleteStore(slotName(1));
        index = null;
        synced = "";
        updated = 0;
        // The meta record is rewritten, not deleted, so the selected token survives.
        saveMeta(selected, synced, updated, slot);
    }

    /** Wipes every sink, tokens included (unpair, app-version change). */
    public static void clear() {
        for (int i = 0; i < ALL.length; i++) ALL[i].wipe();
        // The in-memory tables and headers still hold the old rows.
        BundleConfig[] features = BundleConfig.FEATURES;
        for (int i = 0; i < features.length; i++) {
            if (features[i].onRefresh != null) features[i].onRefresh.onComplete();
        }
    }

    private synchronized void wipe() {
        dropStaging();
        AppUtils.deleteStore(slotName(0));
        AppUtils.deleteStore(slotName(1));
        AppUtils.deleteStore(metaName());
        index = null;
        selected = "";
        synced = "";
        updated = 0;
        slot = 0;
        // The meta record is gone, so the defaults are the stored state and load() has nothing to
        // read.
        loaded = true;
    }

    // ---- helpers ----

    private String slotName(int s) {
        return "bs_" + key + "_" + s;
    }

    private String metaName() {
        return "bs_" + key + "_m";
    }

    private void load() {
        if (loaded) return;
        // Set before reading so an unreadable record is tried only once.
        loaded = true;
        byte[] raw = AppUtils.loadRecord(metaName());
        if (raw == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            String sel = in.readUTF();
            String syn = in.readUTF();
            long upd = in.readLong();
            int s = in.readByte();
            // Fields are assigned only after every read succeeds, so a short record leaves all
            // defaults.
            selected = sel;
            synced = syn;
            updated = upd;
            // Any slot byte other than 1 means slot 0.
            slot = s == 1 ? 1 : 0;
        } catch (IOException e) {
            // keep the defaults
        }
    }

    private boolean saveMeta(String sel, String syn, long upd, int s) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(sel);
            out.writeUTF(syn);
            out.writeLong(upd);
            out.writeByte(s);
            return AppUtils.saveRecord(metaName(), bos.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    /** Closes and deletes the staging slot (also any leftover from an interrupted write). */
    private void dropStaging() {
        closeStore(staging);
        staging = null;
        stagingIndex = null;
        stagedVersion = null;
        stagingFailed = false;
        // The inactive slot is deleted even with nothing staged, clearing what an interrupted
        // write left.
        AppUtils.deleteStore(slotName(1 - slot));
    }

    /** Index of the active slot, built on first use by reading each record's key. */
    private Hashtable index(RecordStore rs) throws Exception {
        if (index == null) {
            Hashtable h = new Hashtable();
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            try {
                while (e.hasNextElement()) {
                    int id = e.nextRecordId();
                    byte[] rec = rs.getRecord(id);
                    // Only the leading key of each record is read; for a duplicate key the last
                    // record enumerated wins.
                    h.put(new DataInputStream(new ByteArrayInputStream(rec)).readUTF(), new Integer(id));
                }
            } finally {
                e.destroy();
            }
            index = h;
        }
        return index;
    }

    /** Adds or overwrites the entry record [key, name, data]. */
    private static void put(RecordStore rs, Hashtable idx, String entryKey, String name, byte[] data)
            throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length + 64);
        DataOutputStream out = new DataOutputStream(bos);
        out.writeUTF(entryKey);
        out.writeUTF(name);
        out.write(data);
        byte[] rec = bos.toByteArray();
        Integer id = (Integer) idx.get(entryKey);
        // An existing key is overwritten in place, so the index holds one record per key.
        if (id != null) {
            rs.setRecord(id.intValue(), rec, 0, rec.length);
        } else {
            idx.put(entryKey, new Integer(rs.addRecord(rec, 0, rec.length)));
        }
    }

    private static AppUtils unpack(byte[] rec) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(rec);
        DataInputStream in = new DataInputStream(bis);
        in.readUTF();
        String name = in.readUTF();
        // Everything after the two strings is the data; its length is not stored.
        byte[] data = new byte[bis.available()];
        in.readFully(data);
        return new AppUtils(name, data);
    }

    private static void closeStore(RecordStore rs) {
        if (rs == null) return;
        try {
            rs.closeRecordStore();
        } catch (Exception ignore) {
        }
    }
}
