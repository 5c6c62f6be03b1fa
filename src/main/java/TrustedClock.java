import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Server-anchored wall clock. The HTTP layer reports the server time after
 * each response; the offset to the phone clock is kept in the "trusted_clock"
 * record store. Going back in time on the phone clock marks the clock
 * untrusted until the next server time arrives.
 */
final class TrustedClock {

    /**
     * Record layout written by save() and read back by load(): magic, offset, lastLocal, synced,
     * trusted, tzMinutes.
     */
    private static final String STORE = "trusted_clock";
    private static final int MAGIC = 0x54434C31; // "TCL1"
    /** How far the phone clock may step back before it counts as a jump. */
    private static final long JUMP_TOLERANCE = 2 * 60 * 1000L;
    /** Latest local time seen is persisted at most this often. */
    private static final long SAVE_INTERVAL = 60 * 60 * 1000L;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static boolean loaded;
    private static boolean synced;
    private static boolean trusted;
    private static long offset;
    /** Latest phone time seen: the anchor or a later observation. */
    private static long lastLocal;
    /** lastLocal as last written to the store. */
    private static long savedLocal;
    private static int tzMinutes;

    private TrustedClock() { }

    /** Anchors the clock to the server time received at local time localMillis. */
    static synchronized void setServerTime(long serverMillis, long localMillis) {
        load();
        long newOffset = serverMillis - localMillis;
        // The store is written only on first sync, on recovery from untrusted, on an offset change
        // over 2 s, or an hour after the last write. For example, offsets of 5000 then 6500 differ
        // by 1500 ms, so the new anchor stays in memory only.
        boolean changed = !synced || !trusted
                || Math.abs(newOffset - offset) > 2000L
                || localMillis - savedLocal > SAVE_INTERVAL;
        offset = newOffset;
        lastLocal = localMillis;
        synced = true;
        trusted = true;
        if (changed) save();
    }

    /** True once a server time has been received (persisted). */
    static synchronized boolean isSynced() {
        load();
        return synced;
    }

    /** True when synced and the phone clock has not jumped back since. */
    static synchronized boolean isTimeTrusted() {
        load();
        observe();
        return synced && trusted;
    }

    /** Phone time corrected by the server offset (plain phone time if never synced). */
    static synchronized long getTrustedTimeMillis() {
        load();
        observe();
        // The offset is 0 until the first server time, so this is plain phone time then.
        return System.currentTimeMillis() + offset;
    }

    /** Minutes east of UTC, from the server config tz_offset. */
    static synchronized int getTimezoneOffset() {
        load();
        return tzMinutes;
    }

    static synchronized void setTimezoneOffset(int minutes) {
        load();
        if (minutes == tzMinutes) return;
        tzMinutes = minutes;
        save();
    }

    /** True when t is unset or falls on an earlier local day than now. */
    static synchronized boolean isNewDaySince(long t) {
        // A value of 0 or below means "never", so it always counts as a new day.
        if (t <= 0) return true;
        // Shifting both instants by the zone offset makes the UTC day boundaries fall on local
        // midnight. For example, +120 minutes adds 7,200,000 ms.
        long tz = getTimezoneOffset() * 60000L;
        return dayIndex(t + tz) < dayIndex(getTrustedTimeMillis() + tz);
    }

    /** Local year of the trusted time, or 0 when never synced. */
    static synchronized int getCurrentYear() {
        if (!isSynced()) return 0;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Adding the zone offset and reading the result in UTC gives the local calendar year
        // without relying on the phone's own zone.
        cal.setTime(new Date(getTrustedTimeMillis() + getTimezoneOffset() * 60000L));
        return cal.get(Calendar.YEAR);
    }

    /** Forgets the anchor and time zone (unpair). */
    static synchronized void reset() {
        AppUtils.deleteStore(STORE);
        synced = false;
        trusted = false;
        offset = 0L;
        lastLocal = 0L;
        savedLocal = 0L;
        tzMinutes = 0;
        // Marks the clock as loaded so the cleared values are not replaced by a later load().
        loaded = true;
    }

    private static long dayIndex(long millis) {
        long d = millis / DAY;
        // Integer division truncates toward zero, so negative times need flooring. For example, -1
        // ms gives day -1, not day 0.
        return (millis < 0 && millis % DAY != 0) ? d - 1 : d;
    }

    /** Checks the phone clock against the latest time seen. */
    private static void observe() {
        if (!synced || !trusted) return;
        long now = System.currentTimeMillis();
        // Only a step back of more than 2 minutes counts as a jump. Smaller steps back leave
        // lastLocal unchanged, so lastLocal never moves backward here.
        if (now < lastLocal - JUMP_TOLERANCE) {
            trusted = false;
            save();
        } else if (now > lastLocal) {
            lastLocal = now;
            // Forward progress is written at most hourly; after a restart the saved value may lag
            // by up to SAVE_INTERVAL.
            if (now - savedLocal > SAVE_INTERVAL) save();
        }
    }

    private static void load() {
        if (loaded) return;
        // Set before reading so a missing or unreadable record is not read again on every call.
        loaded = true;
        byte[] raw = AppUtils.loadRecord(STORE);
        if (raw == null) return;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));
            // A record with another magic is ignored and the clock starts unsynced.
            if (dis.readInt() != MAGIC) return;
            long off = dis.readLong();
            long local = dis.readLong();
            boolean syn = dis.readBoolean();
            boolean tru = dis.readBoolean();
            int tz = dis.readInt();
            // Fields are assigned only after the whole record has been read, so a short record
            // leaves every default in place.
            offset = off;
            lastLocal = local;
            // Starts the save throttle from the stored value, not from zero.
            savedLocal = local;
            synced = syn;
            trusted = tru;
            tzMinutes = tz;
        } catch (Exception e) {
            // Unreadable record: start unsynced.
        }
    }

    private static void save() {
        savedLocal = lastLocal; // also throttles retries when the store fails
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The write order must match the read order in load().
            dos.writeInt(MAGIC);
            dos.writeLong(offset);
            dos.writeLong(lastLocal);
            dos.writeBoolean(synced);
            dos.writeBoolean(trusted);
            dos.writeInt(tzMinutes);
            AppUtils.saveRecord(STORE, bos.toByteArray());
        } catch (Exception e) {
            // Keep working from memory.
        }
    }
}
