import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Application utilities: menu composition, outbox rendering, persistent
 * record storage, bundle and URL encoding helpers, and the busy/error
 * screens.
 */
public class AppUtils {

    public final String name;
    public final byte[] data;

    AppUtils(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    // ---- Habit menus --------------------------------------------------

    /**
     * Builds the list of a section's habits: a Back link and one item per
     * habit not queued for deletion, paused ones marked. Returns null when
     * the section's key is empty.
     */
    public static Vector habitMenu(HabitSection section) {
        BundleSink hm = section.module;
        if (hm.getKey().length() == 0) return null;
        String[][] habits = section.store.getAllRows();
        // The first pass counts habits not queued for deletion. Both the grouped layout and the
        // empty message depend on this count.
        int liveCount = 0;
        for (int i = 0; i < habits.length; i++) {
            if (OutboxStore.isDeleted(habits[i][0])) continue;
            liveCount++;
        }
        // Reduced mode with no live habits still uses the plain title layout.
        boolean group = Settings.isReducedMode() && liveCount > 0;
        MenuBuilder b = new MenuBuilder();
        if (group) b.addItem(MenuBuilder.LIST_TITLE, "All Habits"); else b.setTitle("All Habits");
        b.addLink("Back", section.routes.baseUrl);
        if (liveCount == 0) {
            b.addNote("No habits yet.");
            b.addNote("Add one from the Habits screen.");
            return b.build();
        }
        for (int i = 0; i < habits.length; i++) {
            String[] h = habits[i];
            String hid = h[0];
            if (OutboxStore.isDeleted(hid)) continue;
            String label = h[1];
            if (RecordFields.isPaused(h)) label = label + " (paused)";
            String url = section.routes.habitUrlFor(hid);
            if (group) b.addItem(MenuBuilder.ENTRY, label, "", url);
            else b.addItem(label, url);
        }
        return b.build();
    }

    /** Convenience form: the habit's own menu with no add-entry link. */
    public static Vector habitMenuFor(HabitSection section, String habitId) {
        return buildHabitMenu(section, habitId, false, null);
    }

    /** The habit's own menu, returning to the section and offering "Add another". */
    public static Vector habitMenuWithAdd(HabitSection section, String habitId, String addUrl) {
        return buildHabitMenu(section, habitId, true, addUrl);
    }

    /**
     * Composes the per-habit screen: progress/goal, streak, optional notes,
     * the right actions for the habit's state today, and Edit/Pause/Delete.
     * With {@code addAnother} the back link leads to the section root, and
     * "Add another" ends the screen unless the amount input was shown.
     */
    private static Vector buildHabitMenu(HabitSection section, String habitId,
                                         boolean addAnother, String addUrl) {
        String[] row = section.store.getRowByKey(habitId);
        if (row == null) return null;
        // A habit with a queued delete is not shown.
        if (OutboxStore.isDeleted(habitId)) return null;
        boolean isQuantity = RecordFields.isQuantity(row);
        boolean doneMark = isDoneToday(row);
        boolean paused = RecordFields.isPaused(row);
        int current = habitProgress(row);
        boolean inputShown = false;

        MenuBuilder b = new MenuBuilder().setTitle(section.name);
        // With addAnother, the back link goes to the section root and is labelled with the section
        // name. Otherwise "Back" goes to baseUrl + "/all".
        b.addLink(addAnother ? section.name : "Back",
                addAnother ? section.routes.baseUrl : section.routes.baseUrl + "/all");
        b.addHeader(row[1]);

        if (isQuantity) {
            int target = RecordFields.getTarget(row);
            String unit = RecordFields.getUnit(row);
            // The shown amount is capped at the target: 12 of 10 km shows as "10 / 10 km".
            b.addText((current > target ? target : current) + " / "
                    + target + (unit.length() > 0 ? (" " + unit) : ""));
            if (doneMark) b.addText("Done today");
        } else if (doneMark) b.addText("Done today");

        b.addSpacer(8);

        // Streak and best streak.
        int streak = RecordFields.parseFieldInt(row, 11);
        // Fields 11 and 12 hold the current and best streak. A best of 0 hides the second line.
        int best = RecordFields.parseFieldInt(row, 12);
        b.addHeader("Streak");
        b.addText(" · " + streak + (streak == 1 ? " day" : " days"));
        if (best > 0) b.addText(" · Best " + best + (best == 1 ? " day" : " days"));

        // Challenge and weekly progress blocks.
        if (RecordFields.hasChallenge(row)) {
            // Field 16 is the challenge length, and field 15 is the current day.
            int length = RecordFields.parseFieldInt(row, 16);
            b.addHeader("Challenge");
            if (RecordFields.isChallengeComplete(row))
                b.addText(" · Complete (" + length + " days)");
            else b.addText(" · Day " + RecordFields.parseFieldInt(row, 15) + " of " + length);
        }
        if (RecordFields.hasWeeklyTarget(row)) {
            b.addHeader("This week");
            // Fields 13 and 14 are this week's count and the weekly target.
            b.addText(" · " + RecordFields.parseFieldInt(row, 13)
                    + " of " + RecordFields.parseFieldInt(row, 14));
        }

        // Free-text sub-blocks, shown only when non-empty.
        String cadence = row[7];
        if (cadence != null && cadence.length() > 0) {
            b.addHeader("Cadence");
            b.addText(" · " + cadence);
        }
        String reason = row[2];
        if (reason != null && reason.length() > 0) {
            b.addHeader("Reason");
            b.addText(" · " + reason);
        }
        if (paused) {
            b.addHeader("Status");
            b.addText(" · Paused");
        }

        b.addSpacer(8);
        // Actions show when the habit is scheduled today, already done, or
        // has progress today.
        boolean scheduled = RecordFields.isScheduledToday(row)
                || doneMark || current > 0;
        if (scheduled) {
            if (isQuantity) {
                int target = RecordFields.getTarget(row);
                if (doneMark) {
                    // A quantity habit that is done offers only a reset, which logs 0.
                    b.addItem("Reset today", section.routes.logUrlFor(habitId, null, 0));
                } else {
                    String unit = RecordFields.getUnit(row);
                    b.addInput("Set " + (unit.length() > 0 ? unit : "amount"),
                            "amount", Integer.toString(current));
                    b.addAction("Save", section.routes.logUrl
                            + "?id=" + AppUtils.urlEncode(habitId));
                    inputShown = true;
                    int inc = RecordFields.getStep(row);
                    String incText = "+" + inc;
                    // The +step link never goes past the target: at 8 with step 5 and target 10 it
                    // logs 10.
                    int plus = current + inc;
                    if (plus > target) plus = target;
                    b.addItem(incText, section.routes.logUrlFor(habitId, null, plus));
                    b.addSpacer(4);
                    b.addItem("Complete", section.routes.logUrlFor(habitId, null, target));
                    if (current > 0) {
                        b.addItem("Reset today", section.routes.logUrlFor(habitId, null, 0));
                    }
                }
            } else if (doneMark) {
                b.addItem("Reset today", section.routes.logUrlFor(habitId, null, 0));
            } else {
                b.addItem("Complete", section.routes.logUrlFor(habitId, null, 1));
            }
        } else if (!paused) {
            b.addText("Not scheduled today");
        }
        // This spacer is skipped only when the habit is paused and not scheduled, because then
        // nothing was written after the last spacer.
        if (scheduled || !paused) b.addSpacer(4);
        b.addItem("Edit", section.routes.editUrl + "/" + AppUtils.urlEncode(habitId));
        if (paused) b.addItem("Resume", section.routes.resumeUrlFor(habitId));
        else b.addItem("Pause", section.routes.pauseUrlFor(habitId));
        b.addSpacer(4);
        b.addItem("Delete", section.routes.deleteConfirmUrl
                + "?id=" + AppUtils.urlEncode(habitId));
        if (addAnother && !inputShown && addUrl != null && addUrl.length() > 0) {
            b.addAction("Add another", addUrl);
        }
        return b.build();
    }

    /**
     * Today's count for a habit. A pending local log for today wins over
     * the stored value.
     */
    public static int habitProgress(String[] row) {
        int pending = OutboxStore.loggedAmount(
                row[0], Main.utcDateString());
        // Any non-negative pending value wins, 0 included, so a pending reset shows as 0 instead
        // of the stored amount.
        if (pending >= 0) return pending;
        return RecordFields.getTodayAmount(row);
    }

    /** True when today's progress meets or passes the habit's goal. */
    public static boolean isDoneToday(String[] row) {
        int goal = RecordFields.getTarget(row);
        return habitProgress(row) >= goal;
    }

    /** Field 2 trimmed and lower-cased, or "" when absent. */
    public static String normalizedReason(String[] row) {
        String reason = row[2];
        if (reason == null) return "";
        return reason.trim().toLowerCase();
    }

    // ---- Outbox menus -------------------------------------------------

    /** One row per deferred action, local titles throughout. */
    public static Vector outboxMenu(ServiceProvider provider) {
        MenuBuilder b = new MenuBuilder().setTitle("Outbox")
                .addLink(provider.displayName, provider.viewConfig.base);
        Vector items = TaskOutbox.getPendingItems(provider);
        if (items.size() == 0) {
            b.addNote("Nothing waiting to send");
            return b.build();
        }
        b.addNote("Sends when sync");
        for (int i = 0; i < items.size(); i++) {
            String[] pe = (String[]) items.elementAt(i);
            String id = pe[2];
            // pe[1] is the action code and pe[2] is the item id.
            String label = TaskOutbox.actionLabel(pe[1]) + ": "
                    + outboxEntryLabel(provider, pe[1], id);
            b.addItem(label, provider.viewConfig.base + "/outbox/" + AppUtils.urlEncode(id));
        }
        return b.build();
    }

    /** Detail page for one pending item: heading + remove-from-Outbox. */
    public static Vector outboxItemMenu(ServiceProvider provider, String id) {
        String kind = TaskOutbox.getPendingAction(provider, id);
        if (kind == null) {
            // No longer pending: fall back to the whole outbox.
            return outboxMenu(provider);
        }
        // The remove item's target is a command string, "__OUTBOX_REMOVE__:" followed by the base
        // and the id joined by ':', rather than a page URL.
        MenuBuilder b = new MenuBuilder().setTitle("Outbox")
                .addLink("Outbox", provider.viewConfig.base + "/outbox")
                .addHeader(TaskOutbox.actionLabel(kind) + ": "
                        + outboxEntryLabel(provider, kind, id))
                .addItem("Remove from Outbox",
                        "__OUTBOX_REMOVE__:" + provider.viewConfig.base + ":" + id);
        return b.build();
    }

    private static String outboxEntryLabel(ServiceProvider provider,
            String code, String id) {
        // Toggle actions refer to a step row titled in field 2, and all other actions to a task
        // row titled in field 1. A missing row or title falls back to "Step" or "Task".
        if (TaskOutbox.isToggleAction(code)) {
            String[] st = provider.stepsStore.getRowByKey(id);
            if (st == null || st[2] == null
                    || st[2].length() <= 0) return "Step";
            return st[2];
        } else {
            String[] t = provider.tasksStore.getRowByKey(id);
            if (t == null || t[1] == null
                    || t[1].length() <= 0) return "Task";
            return t[1];
        }
    }

    // ---- Persistent storage -------------------------------------------

    /** True when field 3 is "1". */
    public static boolean isFlagged(String[] row) {
        return "1".equals(row[3]);
    }

    /**
     * Returns the id of the first record the store enumerates, or -1 if
     * the store has none.
     */
    static int firstRecordId(RecordStore rs) throws RecordStoreException {
        // The enumeration has no filter or order. It is destroyed in the finally block, even on
        // the early return.
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        try {
            if (re.hasNextElement()) return re.nextRecordId();
            return -1;
        } finally {
            re.destroy();
        }
    }

    /**
     * Stores a byte array in the named store, overwriting its first record
     * if there is one, else adding a record. Returns false on failure.
     */
    public static boolean saveRecord(String storeName, byte[] data) {
        boolean ok = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // Only one record per store is kept: an existing first record is overwritten rather
            // than a second one added.
            int id = firstRecordId(rs);
            if (id == -1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            // Any failure, including a null data array, reports false. The store is still closed.
            ok = false;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); }
                catch (Exception ignore) {}
            }
        }
        return ok;
    }

    /**
     * Reads the first record from the store, or null if the store is
     * empty or cannot be read.
     */
    public static byte[] loadRecord(String storeName) {
        RecordStore rs = null;
        try {
            // Opening with create set to true makes an empty store when none exists, and that case
            // returns null like any empty store.
            rs = RecordStore.openRecordStore(storeName, true);
            int id = firstRecordId(rs);
            if (id == -1) return null;
            return rs.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); }
                catch (Exception ignore) {}
            }
        }
    }

    /**
     * Deletes a record store. No-op if the store doesn't exist.
     */
    public static void deleteStore(String storeName) {
        try {
            // All failures are swallowed, so callers cannot tell a missing store from a failed
            // delete.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
            // Store doesn't exist, that's fine.
        } catch (Exception e) {
            // Other errors, silently ignore
        }
    }

    /**
     * Converts a String to a UTF-8 byte array, falling back to the
     * platform default encoding.
     */
    public static byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /**
     * Converts a UTF-8 byte array back to a String. Pairs with
     * toUtf8Bytes.
     */
    public static String fromUtf8Bytes(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /** Clears every cache and pending queue. */
    public static void clearAllCaches() {
        // Unlike checkAppVersion, this also clears AuthStore and TrustedClock and empties both
        // outbox queues.
        AuthStore.clear();
        Caches.clearCaches();
        WeatherCache.clearAll();
        BundleSink.clear();
        MenuCache.clear();
        PageSettingsStore.clear();
        TaskOutbox.flushOutbox();
        OutboxStore.clearAll();
        TrustedClock.reset();
    }

    /** Record key under which a list view's rows are cached. */
    public static String listViewRowsKey(String url) {
        return "__store/listviewrows/" + url;
    }

    // ---- Bundle records -----------------------------------------------

    private static final int FORMAT_VERSION = 2;

    /**
     * Parses a whole bundle into a Vector of NamedGroups. Parsing stops at
     * malformed input, dropping the group in progress.
     */
    public static Vector parseRecords(byte[] blob) {
        // The result is empty, never null, for null input, empty input or another format version.
        Vector result = new Vector();
        if (blob == null || blob.length == 0) return result;
        if (blob[0] != FORMAT_VERSION) return result;

        NamedGroup current = null;
        int recordStart = -1;
        int recordEnd = -1;
        String pendingName = null;

        int p = 1;
        int total = blob.length;

        while (p < total) {
            // This is the record's start, including its type byte. The first non-marker record
            // after a marker sets the start of the region that gets copied.
            int recordRegionStart = p;
            // A single byte left at the end cannot hold a type and a count, so it is treated as
            // truncation.
            if (p + 2 > total) { current = null; break; }
            byte type = blob[p];
            // The field count is one unsigned byte, so a record holds at most 255 fields.
            int fieldCount = blob[p + 1] & 0xFF;
            p += 2;

            // 0xA0 opens a group, 0x8E names the records that follow,
            // 0x8D ends the bundle.
            boolean wantFields = (type == (byte) 0xA0)
                              || (type == (byte) 0x8E)
                              || (type == (byte) 0x8D);
            // Only marker records have their text decoded. Other records are skipped here and
            // later copied raw.
            String[] fields = wantFields ? new String[fieldCount] : null;

            boolean malformed = false;
            for (int i = 0; i < fieldCount; i++) {
                if (p + 2 > total) { malformed = true; break; }
                // Each field length is two bytes, big-endian, from 0 to 65535. The bytes 0x01 0x02
                // give 258.
                int len = ((blob[p] & 0xFF) << 8) | (blob[p + 1] & 0xFF);
                p += 2;
                if (p + len > total) { malformed = true; break; }
                if (fields != null) {
                    fields[i] = decodeUtf8Slice(blob, p, len);
                }
                p += len;
            }

            // On truncated input the open group is discarded, but groups completed before it stay
            // in the result.
            if (malformed) { current = null; break; }
            // The end marker leaves current set, so the group in progress is still flushed and
            // added below.
            if (type == (byte) 0x8D) break;

            if (type == (byte) 0xA0) {
                // The previous group is closed before a new one opens, so its pending records go
                // to it and not to the new group.
                flushRecord(current, pendingName, blob, recordStart, recordEnd);
                if (current != null) result.addElement(current);
                String title = "";
                if (fieldCount > 0 && fields[0] != null) title = fields[0];
                String heading = "";
                if (fieldCount > 1 && fields[1] != null) heading = fields[1];
                // A group with an empty or missing title is not kept, and every record up to the
                // next 0xA0 is dropped with it.
                if (title.length() > 0) {
                    current = new NamedGroup(title, heading);
                } else {
                    current = null;
                }
                pendingName = null;
                recordStart = -1;
                recordEnd = -1;
            } else if (type == (byte) 0x8E) {
                flushRecord(current, pendingName, blob, recordStart, recordEnd);
                pendingName = (fieldCount > 0 && fields[0] != null) ? fields[0] : "";
                recordStart = -1;
                recordEnd = -1;
            } else {
                if (current != null) {
                    // Consecutive records after a marker form one contiguous region, and recordEnd
                    // follows the end of the latest one.
                    if (recordStart < 0) recordStart = recordRegionStart;
                    recordEnd = p;
                }
            }
        }

        flushRecord(current, pendingName, blob, recordStart, recordEnd);
        if (current != null) result.addElement(current);

        return result;
    }

    private static void flushRecord(NamedGroup current, String pendingName,
                                    byte[] blob, int recordStart, int recordEnd) {
        if (current == null) return;
        // Nothing is stored when no record followed the last marker or group start.
        if (recordStart < 0 || recordEnd <= recordStart) return;

        int len = recordEnd - recordStart;
        // Each stored payload gets the version byte in front, so it is itself a bundle that
        // parseRecords, readField and parseFields accept. A 12-byte record region becomes a
        // 13-byte payload.
        byte[] payload = new byte[len + 1];
        payload[0] = FORMAT_VERSION;
        System.arraycopy(blob, recordStart, payload, 1, len);

        // Records after a 0x8E marker become named items. Records between the group's opening and
        // its first marker become the group's own payload, and a later such run overwrites an
        // earlier one.
        if (pendingName != null) {
            current.items.addElement(new NamedData(pendingName, payload));
        } else {
            current.payload = payload;
        }
    }

    private static String decodeUtf8Slice(byte[] blob, int offset, int len) {
        String s;
        try {
            s = new String(blob, offset, len, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            byte[] tmp = new byte[len];
            System.arraycopy(blob, offset, tmp, 0, len);
            s = new String(tmp);
        }
        return s;
    }

    /**
     * Scans a bundle for a record with the given type, and returns the
     * offset where that record starts (i.e., pointing at the type byte),
     * or -1 if not found.
     */
    public static int findFieldOffset(byte[] blob, byte targetType) {
        if (blob == null || blob.length == 0) return -1;
        if (blob[0] != FORMAT_VERSION) return -1;

        int p = 1;
        int total = blob.length;
        while (p < total) {
            int recordStart = p;
            if (p + 2 > total) return -1;
            byte type = blob[p];
            int fieldCount = blob[p + 1] & 0xFF;
            p += 2;
            // Every record is walked field by field, even when its type does not match, because
            // records carry no total length.
            for (int i = 0; i < fieldCount; i++) {
                if (p + 2 > total) return -1;
                int len = ((blob[p] & 0xFF) << 8) | (blob[p + 1] & 0xFF);
                p += 2;
                if (p + len > total) return -1;
                p += len;
            }
            // A match is returned only after all its fields were checked to lie inside the blob.
            // readField relies on this.
            if (type == targetType) return recordStart;
        }
        return -1;
    }

    /**
     * Reads the Nth field (0-indexed) of the first record with the given
     * type in the bundle, as a UTF-8 string. Returns null if not found
     * or the field is out of range.
     */
    public static String readField(byte[] blob, byte targetType, int fieldIndex) {
        int recordStart = findFieldOffset(blob, targetType);
        if (recordStart < 0) return null;

        // No bounds checks are needed here, because findFieldOffset already walked this record's
        // fields to the end.
        int p = recordStart + 2;
        int fieldCount = blob[recordStart + 1] & 0xFF;
        // A negative index skips the loop below and also yields null.
        if (fieldIndex >= fieldCount) return null;

        for (int i = 0; i <= fieldIndex; i++) {
            int len = ((blob[p] & 0xFF) << 8) | (blob[p + 1] & 0xFF);
            p += 2;
            if (i == fieldIndex) {
                String s;
                try {
                    s = new String(blob, p, len, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    byte[] tmp = new byte[len];
                    System.arraycopy(blob, p, tmp, 0, len);
                    s = new String(tmp);
                }
                return s;
            }
            p += len;
        }
        return null;
    }

    /**
     * Replaces the earliest record whose type is one of the targets with
     * newRecord. Returns the bundle unchanged when no target is found or
     * that record is malformed.
     */
    public static byte[] replaceRecord(byte[] bundle, byte[] targetTypes,
                                        byte[] newRecord) {
        if (bundle == null || targetTypes == null || newRecord == null) {
            return bundle;
        }

        int firstOffset = -1;
        // Each target type costs a full scan. The smallest offset wins, so the replaced record is
        // the first record of any target type in bundle order.
        for (int i = 0; i < targetTypes.length; i++) {
            int off = findFieldOffset(bundle, targetTypes[i]);
            if (off >= 0) {
                if (firstOffset < 0 || off < firstOffset) {
                    firstOffset = off;
                }
            }
        }
        if (firstOffset < 0) return bundle;

        int recordStart = firstOffset;
        int removeLen = recordLength(bundle, recordStart);
        // A real record is at least two bytes long, so 0 can only mean malformed.
        if (removeLen == 0) return bundle; // malformed

        // Worked size: a 20-byte bundle, a 6-byte record at offset 5 and a 4-byte replacement give
        // 18 bytes. Bytes 0–4 are copied, the replacement fills 5–8, and bytes 11–19 move to 9–17.
        byte[] result = new byte[bundle.length - removeLen + newRecord.length];
        System.arraycopy(bundle, 0, result, 0, recordStart);
        // newRecord is inserted as is, with no version byte. buildRecord produces this shape.
        System.arraycopy(newRecord, 0, result, recordStart, newRecord.length);
        System.arraycopy(bundle, recordStart + removeLen, result,
                          recordStart + newRecord.length,
                          bundle.length - recordStart - removeLen);
        return result;
    }

    /**
     * Length in bytes of the record starting at offset, or 0 when it is
     * malformed.
     */
    private static int recordLength(byte[] bundle, int offset) {
        // A negative offset or a record too short for its type and count also counts as malformed.
        if (bundle == null || offset < 0 || offset + 2 > bundle.length) return 0;
        int fieldCount = bundle[offset + 1] & 0xFF;
        int p = offset + 2;
        for (int i = 0; i < fieldCount; i++) {
            if (p + 2 > bundle.length) return 0;
            int len = ((bundle[p] & 0xFF) << 8) | (bundle[p + 1] & 0xFF);
            p += 2;
            if (p + len > bundle.length) return 0;
            p += len;
        }
        return p - offset;
    }

    /**
     * Parses all records of a given type within a bundle, returning each
     * record's fields as a String[] table.
     */
    public static Vector parseFields(byte[] blob, byte targetType) {
        Vector results = new Vector();
        if (blob == null || blob.length == 0) return results;
        if (blob[0] != FORMAT_VERSION) return results;

        int p = 1;
        int total = blob.length;
        while (p < total) {
            if (p + 2 > total) break;
            byte type = blob[p];
            int fieldCount = blob[p + 1] & 0xFF;
            p += 2;

            String[] fields = null;
            // Fields are decoded only for records of the wanted type. All others are skipped.
            if (type == targetType) {
                fields = new String[fieldCount];
            }

            boolean malformed = false;
            for (int i = 0; i < fieldCount; i++) {
                if (p + 2 > total) { malformed = true; break; }
                int len = ((blob[p] & 0xFF) << 8) | (blob[p + 1] & 0xFF);
                p += 2;
                if (p + len > total) { malformed = true; break; }
                if (fields != null) {
                    try {
                        fields[i] = new String(blob, p, len, "UTF-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                        byte[] tmp = new byte[len];
                        System.arraycopy(blob, p, tmp, 0, len);
                        fields[i] = new String(tmp);
                    }
                }
                p += len;
            }
            // Truncation returns the records parsed so far and drops the broken one.
            if (malformed) return results;

            if (fields != null) {
                results.addElement(fields);
            }
        }
        return results;
    }

    /**
     * Builds a type-tagged record from a type byte and the first two field
     * values. Each field is length-prefixed with two bytes.
     */
    public static byte[] buildRecord(byte recordType, String[] fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(recordType & 0xFF);
        // The field count is always 2, and only fields[0] and fields[1] are written. The array
        // must therefore have at least two elements, and any extra elements are ignored.
        out.write(2);

        for (int i = 0; i < 2; i++) {
            byte[] valueBytes;
            // A null field is written as a zero-length field.
            if (fields[i] == null) {
                valueBytes = new byte[0];
            } else {
                try {
                    valueBytes = fields[i].getBytes("UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    valueBytes = fields[i].getBytes();
                }
            }
            int len = valueBytes.length;
            // The length must fit the two-byte prefix. A longer value throws instead of being cut
            // short.
            if (len > 0xFFFF) {
                throw new IllegalArgumentException("SynthUtils.buildRecord: field "
                        + i + " length " + len
                        + " exceeds the 2-byte cap (" + 0xFFFF
                        + "). Tag = 0x" + Integer.toHexString(recordType & 0xFF));
            }
            // For a type byte with {"ab", null} the record is the type, 02, 00 02 'a' 'b', 00 00:
            // eight bytes in all.
            out.write((len >> 8) & 0xFF);
            out.write(len & 0xFF);
            out.write(valueBytes, 0, len);
        }
        return out.toByteArray();
    }

    // ---- URL helpers --------------------------------------------------

    /**
     * Returns the raw (still percent-encoded) value of the first matching
     * query parameter in a url, or null when it is absent.
     */
    public static String queryParam(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) return null;
        String query = url.substring(q + 1);
        String prefix = name + "=";
        int len = query.length();
        int start = 0;
        // The <= lets a trailing empty segment after a final '&' be examined. The loop ends
        // through the break or the return.
        while (start <= len) {
            int amp = query.indexOf('&', start);
            int end = amp < 0 ? len : amp;
            // The name must start a segment, so looking up "id" does not match "xid=1".
            if (query.startsWith(prefix, start)) {
                // The value runs to the next '&' and may be empty: "a=&b=2" gives "" for a.
                return query.substring(start + prefix.length(), end);
            }
            if (amp < 0) break;
            start = amp + 1;
        }
        return null;
    }

    /** Every value of a repeated query parameter, in url order. */
    public static String[] queryParams(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) return new String[0];
        String query = url.substring(q + 1);
        String prefix = name + "=";
        Vector values = new Vector();
        int len = query.length();
        int start = 0;
        while (start <= len) {
            int amp = query.indexOf('&', start);
            int end = amp < 0 ? len : amp;
            if (query.startsWith(prefix, start)) {
                // Every matching segment is collected. No '?' or no match gives an empty array,
                // never null.
                values.addElement(query.substring(start + prefix.length(), end));
            }
            if (amp < 0) break;
            start = amp + 1;
        }
        String[] out = new String[values.size()];
        values.copyInto(out);
        return out;
    }

    /**
     * Splits a comma-separated field into its elements; a backslash
     * escapes the character after it, so "a\,b,c" is "a,b" and "c".
     * Null or empty input gives an empty array.
     */
    public static String[] splitEscapedCsv(String raw) {
        if (raw == null || raw.length() == 0) return new String[0];
        Vector out = new Vector();
        StringBuffer cur = new StringBuffer();
        int n = raw.length();
        for (int i = 0; i < n; i++) {
            char ch = raw.charAt(i);
            // A backslash as the last character has nothing to escape and is kept as a literal
            // backslash.
            if (ch == '\\' && i + 1 < n) {
                cur.append(raw.charAt(i + 1));
                i++;
                continue;
            }
            if (ch == ',') {
                out.addElement(cur.toString());
                cur = new StringBuffer();
                continue;
            }
            cur.append(ch);
        }
        // The last element is always added, so "a," yields "a" and "", and "," yields two empty
        // strings.
        out.addElement(cur.toString());
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Percent-encodes a string for use in a query parameter key or
     * value. Keeps unreserved characters (A-Z a-z 0-9 - _ . ~) as-is
     * and encodes everything else as UTF-8 bytes %XX.
     */
    public static String urlEncode(String s) {
        if (s == null) return "";
        StringBuffer out = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') ||
                (c >= 'a' && c <= 'z') ||
                (c >= '0' && c <= '9') ||
                c == '-' || c == '_' || c == '.' || c == '~') {
                out.append(c);
            } else if (c <= 0x7F) {
                appendPercentByte(out, c);
            } else if (c <= 0x7FF) {
                appendPercentByte(out, 0xC0 | (c >> 6));
                appendPercentByte(out, 0x80 | (c & 0x3F));
            } else if (c >= 0xD800 && c <= 0xDBFF && i + 1 < len
                    && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF) {
                // a surrogate pair is one character outside the basic plane: four bytes
                int cp = 0x10000 + ((c - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
                appendPercentByte(out, 0xF0 | (cp >> 18));
                appendPercentByte(out, 0x80 | ((cp >> 12) & 0x3F));
                appendPercentByte(out, 0x80 | ((cp >> 6) & 0x3F));
                appendPercentByte(out, 0x80 | (cp & 0x3F));
            } else {
                // All other characters, including a surrogate without its partner, take three
                // bytes: '€' (0x20AC) becomes %E2%82%AC.
                appendPercentByte(out, 0xE0 | (c >> 12));
                appendPercentByte(out, 0x80 | ((c >> 6) & 0x3F));
                appendPercentByte(out, 0x80 | (c & 0x3F));
            }
        }
        return out.toString();
    }

    private static void appendPercentByte(StringBuffer out, int value) {
        out.append('%');
        // The value is masked to one byte and padded to two upper-case hex digits, so 10 becomes
        // %0A.
        String hex = Integer.toHexString(value & 0xFF).toUpperCase();
        if (hex.length() == 1) out.append('0');
        out.append(hex);
    }

    /**
     * Reverses urlEncode: %XX escapes become bytes, and the bytes are read as UTF-8. A '+' is left
     * as is, and null stays null.
     */
    public static String urlDecode(String s) {
        if (s == null) return null;
        // Input without any '%' is returned unchanged.
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int i = 0;
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            // An escape needs two characters after the '%'. A '%' near the end, or one followed by
            // non-hex characters, is kept literally.
            if (c == '%' && i + 2 < len) {
                int hi = hexDigitValue(s.charAt(i + 1));
                int lo = hexDigitValue(s.charAt(i + 2));
                if (hi >= 0 && lo >= 0) {
                    buf.write((hi << 4) | lo);
                    i += 3;
                    continue;
                }
            }
            // Unescaped characters are written as their UTF-8 bytes, so they decode correctly
            // alongside the escaped bytes.
            if (c <= 0x7F) buf.write((byte) c);
            else {
                String ch = String.valueOf(c);
                try {
                    byte[] b = ch.getBytes("UTF-8");
                    buf.write(b, 0, b.length);
                } catch (Exception e) {
                    buf.write((byte) c);
                }
            }
            i++;
        }
        try {
            return new String(buf.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(buf.toByteArray());
        }
    }

    private static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    // ---- Task menus ---------------------------------------------------

    /**
     * Task screen reached from a list view; the chain defaults to the ids
     * of the tasks that view lists.
     */
    public static Vector listMenu(ServiceProvider provider, String listId, String fromParam, String chain) {
        return buildTaskListMenu(provider, listId, fromParam, chain, 0, null);
    }

    /** Task screen shown after adding a task, with an "Add another" link. */
    public static Vector listMenuWithAdd(ServiceProvider provider, String listId, String addUrl) {
        return buildTaskListMenu(provider, listId, null, null, 3, addUrl);
    }

    /** Task screen with its completed state fixed by metaCompleted. */
    public static Vector taskListMenu(ServiceProvider provider, String listId, String fromParam, String chain, boolean metaCompleted) {
        return buildTaskListMenu(provider, listId, fromParam, chain, metaCompleted ? 1 : 2, null);
    }

    /**
     * Builds a task's screen. sort 0: reached from a view; 1: shown as
     * completed; 2: shown as open; 3: after adding a task. Returns null
     * for an empty or unknown task id.
     */
    private static Vector buildTaskListMenu(ServiceProvider provider, String listId, String fromParam, String chain, int sort, String addUrl) {
        if (listId == null || listId.length() == 0) return null;
        String[] rec = provider.tasksStore.getRowByKey(listId);
        if (rec == null) return null;

        String from = fromParam;
        // A from value that cannot be navigated back to is replaced by the provider's default
        // view.
        if (!UrlBuilder.isNavigable(from)) from = provider.viewConfig.defaultView;
        String chainOut = chain;
        if (sort == 0) {
            // Reached from a view, the chain is rebuilt from that view's current rows and replaces
            // the passed chain. A known view with no task rows gives "", which also replaces it.
            String own = tagNamesFor(provider, from);
            if (own != null) chainOut = own;
        }
        String curId = rec[0];

        MenuBuilder b = new MenuBuilder().setTitle(provider.displayName);
        if (sort == 3) {
            b.addLink("Lists", provider.viewConfig.base);
            if (addUrl != null && addUrl.length() > 0) {
                b.addAction("Add another", addUrl);
            }
        } else {
            b.addLink(provider.viewConfig.backLabel(from),
                        provider.viewConfig.toUrl(from));
            // Next task in the chain behind this view, if any.
            boolean[] wrapRef = new boolean[1];
            // wrapRef[0] is set when the next id came from wrapping to the start of the chain. The
            // link then restarts the list instead of going to the next task.
            String nextId = UrlBuilder.nextInList(curId, chainOut, wrapRef);
            if (nextId != null) {
                if (wrapRef[0]) {
                    b.addAction("Restart List",
                            provider.viewConfig.buildTaskUrl(nextId, from, chainOut));
                } else {
                    b.addNext(provider.viewConfig.buildTaskUrl(nextId, from, chainOut));
                }
            } else {
                // With no next task, the current task's own URL is linked.
                b.addCurrent(provider.viewConfig.buildTaskUrl(curId, from, chainOut));
            }
        }

        boolean detailWritten = false;

        String title = rec[1];
        b.addHeader(title != null ? title : "");
        String desc = rec[2];
        if (desc != null && desc.length() > 0) b.addText(desc);
        b.addSpacer(8);

        // Due date: the provider's own string when it supplies one,
        // otherwise the formatted date and time.
        String dueDate = rec[4];
        String dueStr = null;
        String dueServer = rec[7];
        int thisYear = TrustedClock.getCurrentYear();
        // With supportsDueText the provider's own string wins. The local date and time are used
        // only as a fallback.
        if (provider.supportsDueText && dueServer != null && dueServer.length() > 0) {
            dueStr = dueServer;
        } else if (dueDate != null && dueDate.length() > 0) {
            dueStr = ItemRenderer.formatDate(dueDate, thisYear);
            String dueTime = rec[5];
            if (dueTime != null && dueTime.length() > 0) {
                dueStr = dueStr + " " + ItemRenderer.formatTime(dueTime);
            }
        }
        if (dueStr != null) {
            b.addHeader("Due");
            b.addText(" · " + dueStr);
            detailWritten = true;
        }
        String deadline = rec[8];
        if (deadline != null && deadline.length() > 0) {
            b.addHeader("Deadline");
            b.addText(" · " + ItemRenderer.formatDate(deadline, thisYear));
            detailWritten = true;
        }
        {
            String dur = rec[14];
            if (dur != null && dur.length() > 0) {
                b.addHeader("Duration");
                b.addText(" · " + dur);
                detailWritten = true;
            }
        }
        // Repeat is shown only when the provider does not supply its own due text.
        if (AppUtils.hasRepeat(rec) && !provider.supportsDueText) {
            String spec = rec[16];
            if (spec == null || spec.length() == 0) spec = "Yes";
            b.addHeader("Repeat");
            b.addText(" · " + spec);
            detailWritten = true;
        }
        {
            String prio = rec[3];
            // The default priority, and any priority whose label is empty, is not shown.
            if (prio != null && prio.length() > 0
                    && !prio.equals(provider.vocabulary.defaultPriority)) {
                String plabel = provider.vocabulary.priorityLabel(prio);
                if (plabel.length() > 0) {
                    b.addHeader(provider.vocabulary.priorityHeading);
                    b.addText(" · " + plabel);
                    detailWritten = true;
                }
            }
        }
        String parentRef = rec[12];
        if (parentRef != null && parentRef.length() > 0) {
            String[] prec = provider.tasksStore.getRowByKey(parentRef);
            if (prec != null && prec[1] != null
                    && prec[1].length() > 0) {
                b.addHeader("Parent");
                b.addText(" · " + prec[1]);
                detailWritten = true;
            }
        }
        {
            // Sub-tasks queued for deletion are skipped in both passes. The first pass only
            // decides whether the header appears.
            Vector subs = childTasks(provider.tasksStore, curId);
            int openSubs = 0;
            for (int i = 0; i < subs.size(); i++) {
                if (!TaskOutbox.isDeletePending(provider, ((String[]) subs.elementAt(i))[0])) openSubs++;
            }
            if (openSubs > 0) {
                b.addHeader("Sub-tasks");
                for (int i = 0; i < subs.size(); i++) {
                    String[] srec = (String[]) subs.elementAt(i);
                    if (TaskOutbox.isDeletePending(provider, srec[0])) continue;
                    String lbl = srec[1];
                    b.addText(" · " + (lbl != null ? lbl : ""));
                }
                detailWritten = true;
            }
        }

        String pid = rec[10];
        if (pid != null && pid.length() > 0) {
            String[] prec = provider.projectsStore.getRowByKey(pid);
            String pname = (prec != null) ? prec[1] : null;
            if (prec == null || pname == null || pname.length() == 0) {
                // The project is unknown locally.
                b.addHeader(provider.vocabulary.projectHeading);
                b.addText(" · " + provider.vocabulary.projectPrefix + "???");
            } else {
                String lbl;
                // Flagged projects are shown without the prefix.
                if (AppUtils.isFlagged(prec)) lbl = pname;
                else lbl = provider.vocabulary.projectPrefix + pname;
                b.addHeader(provider.vocabulary.projectHeading);
                b.addText(" · " + lbl);
            }
            detailWritten = true;
        }
        {
            String sid = rec[11];
            if (provider.supportsSections && sid != null
                    && sid.length() > 0) {
                String[] srec = provider.sectionsStore.getRowByKey(sid);
                String sname = (srec != null) ? srec[1] : null;
                if (sname != null && sname.length() > 0) {
                    b.addHeader("Section");
                    b.addText(" · " + sname);
                    detailWritten = true;
                }
            }
        }
        {
            String lbls = rec[9];
            String[] parts = splitEscapedCsv(lbls);
            // Non-empty raw labels always show the header, even when every name is empty, as with
            // ",".
            if (parts.length > 0) {
                b.addHeader(provider.vocabulary.tagsHeading);
                for (int i = 0; i < parts.length; i++) {
                    String name = parts[i];
                    if (name.length() > 0) {
                        b.addText(" · " + provider.vocabulary.tagPrefix + name);
                    }
                }
                detailWritten = true;
            }
        }
        if (detailWritten) b.addSpacer(8);

        // Checklist steps, each shown with any pending toggle applied.
        if ((sort == 0 || sort == 3) && provider.supportsSteps) {
            // Step rows keep their task's id in field 1, so this selects this task's steps. Step
            // names are in field 2.
            Vector stepRecs = tasksWithTitle(provider.stepsStore, curId);
            b.addHeader("Steps");
            int sn = stepRecs.size();
            for (int i = 0; i < sn; i++) {
                String[] srec = (String[]) stepRecs.elementAt(i);
                String sid = srec[0];
                String sname = srec[2];
                if (sname == null) sname = "";
                boolean sdone = AppUtils.isFlagged(srec);
                String pend = TaskOutbox.getPendingAction(provider, sid);
                // A pending toggle overrides the stored flag, and the toggle link requests the
                // opposite of what is shown.
                if ("SC".equals(pend)) sdone = true;
                else if ("SU".equals(pend)) sdone = false;
                b.addItem("[" + (sdone ? "x" : " ") + "] " + sname,
                        taskActionUrl(provider, "/step/toggle",
                                "step", sid, "check", sdone ? "0" : "1",
                                from, chainOut));
                // Rename carries the current name as the prefilled value, plus the owning task's
                // id.
                b.addItem("Rename", taskActionUrl(provider, "/step/rename",
                        "step", sid, "name", sname, from, chainOut)
                        + "&task=" + AppUtils.urlEncode(curId));
                b.addItem("Delete", taskActionUrl(provider, "/step/delete",
                        "step", sid, null, null, from, chainOut));
                b.addSpacer(4);
            }
            b.addItem("Add Step", taskActionUrl(provider, "/step/add",
                    "task", curId, null, null, from, chainOut));
            b.addSpacer(8);
        }

        // Modes 1 and 2 fix the state; otherwise the stored flag wins,
        // overridden by a pending complete or reopen.
        String pc = (sort == 0 || sort == 3)
            ? TaskOutbox.getPendingAction(provider, curId)
            : null;
        // Pending actions are read only in modes 0 and 3, so the "sends when sync" notes never
        // appear in modes 1 and 2.
        boolean showDone;
        if (sort == 1) {
            showDone = true;
        } else if (sort == 2) {
            showDone = false;
        } else {
            showDone = AppUtils.isArchived(rec);
            if ("C".equals(pc)) showDone = true;
            else if ("R".equals(pc)) showDone = false;
        }

        if (showDone) {
            b.addStatus("Task completed");
            if ("C".equals(pc)) {
                b.addNote("Complete sends when sync");
            }
            b.addItem("Reopen Task",
                    provider.viewConfig.reopenUrl(curId, from, chainOut));
        } else {
            if ("R".equals(pc)) {
                b.addNote("Reopen sends when sync");
            }
            b.addItem("Complete Task",
                    provider.viewConfig.completeUrl(curId, from, chainOut));
            b.addItem("Edit Task",
                    provider.viewConfig.buildEditUrl(curId, from, chainOut));
            if (deadline != null && deadline.length() > 0) {
                b.addItem("Remove Deadline",
                        provider.viewConfig.clearDeadlineUrl(
                                curId, from, chainOut));
            }

            boolean hasParent = parentRef != null && parentRef.length() > 0;
            // A task can take a sub-task only while its depth is below maxDepth. With maxDepth 2,
            // a root (0) and its child (1) qualify, but a grandchild (2) does not.
            boolean canSub = provider.supportsSubTasks && AppUtils.depthOf(provider.tasksStore,
                curId) < provider.maxDepth;
            // Only a task that has a parent can move to the top level.
            boolean canRoot = provider.supportsSubTasks && hasParent;
            // With a depth limit of one, only tasks without sub-tasks move.
            boolean singleLevel = provider.maxDepth <= 1;
            boolean canReparent = provider.supportsSubTasks && (!singleLevel
                || AppUtils.childTasks(provider.tasksStore, curId).size() == 0);
            // Section moves only where sections render.
            boolean canSection = provider.supportsSections
                && !hasParent && pid != null
                && pid.length() > 0;
            if (canSub || canRoot || canReparent || canSection) {
                b.addSpacer(4);
                if (canSub) {
                    b.addItem("Add Sub-task",
                            provider.viewConfig.buildAddTaskUrl(curId, rec[1]));
                }
                if (canRoot) {
                    b.addItem("Move to top level",
                            provider.viewConfig.unparentUrl(
                                    curId, from, chainOut));
                }
                if (canReparent) {
                    b.addItem("Move under another task", provider.viewConfig.buildReparentPickUrl(curId,
                            from, chainOut));
                }
                if (canSection) {
                    b.addItem("Move to section",
                            provider.viewConfig.buildSectionPickUrl(curId,
                                    pid, from, chainOut));
                }
            }
        }

        b.addSpacer(4);
        // Delete is offered in every state, completed or open.
        b.addItem("Delete Task",
                provider.viewConfig.deleteConfirmUrl(curId, from, chainOut));

        return b.build();
    }

    /**
     * URL for a checklist step action (toggle/rename/delete/add), carrying
     * the return view and the chain.
     */
    private static String taskActionUrl(ServiceProvider provider,
            String page, String idParam, String idValue,
            String extraParam, String extraValue,
            String from, String chain) {
        StringBuffer u = new StringBuffer(provider.viewConfig.base);
        u.append(page);
        u.append('?').append(idParam).append('=').append(AppUtils.urlEncode(idValue));
        // A null extra value is sent as an empty parameter rather than left out.
        if (extraParam != null) {
            u.append('&').append(extraParam).append('=')
             .append(AppUtils.urlEncode(extraValue != null ? extraValue : ""));
        }
        // from is always appended, while chain is added only when non-empty.
        u.append("&from=").append(AppUtils.urlEncode(from));
        if (chain != null && chain.length() > 0) {
            u.append("&chain=").append(AppUtils.urlEncode(chain));
        }
        return u.toString();
    }

    /** Counts open tasks per project. */
    public static Hashtable countSections(ServiceProvider provider) {
        CachedTable tasksStore = provider.tasksStore;
        Hashtable counts = new Hashtable();
        String[][] rows = tasksStore.getAllRows();
        // When nothing is pending, the per-row deletion lookup is skipped.
        boolean anyDelete = TaskOutbox.hasPendingChanges();
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            // Completed tasks and tasks without a project are not counted. The table maps each
            // project id to an int[1] counter.
            if (r == null || AppUtils.isArchived(r)) continue;
            // Tasks queued for deletion don't count.
            if (anyDelete && TaskOutbox.isDeletePending(provider,
                    r[0])) continue;
            String pid = r[10];
            if (pid == null || pid.length() == 0) continue;
            incrementCount(counts, pid);
        }
        return counts;
    }

    /** Counts open tasks per label. */
    public static Hashtable countLabels(ServiceProvider provider) {
        CachedTable tasksStore = provider.tasksStore;
        Hashtable counts = new Hashtable();
        String[][] rows = tasksStore.getAllRows();
        boolean anyDelete = TaskOutbox.hasPendingChanges();
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            if (r == null || AppUtils.isArchived(r)) continue;
            if (anyDelete && TaskOutbox.isDeletePending(provider,
                    r[0])) continue;
            String[] names = splitEscapedCsv(r[9]);
            for (int k = 0; k < names.length; k++) {
                // Empty names from the split, as in "a,,b", are not counted.
                if (names[k].length() > 0) {
                    incrementCount(counts, names[k]);
                }
            }
        }
        return counts;
    }

    /** Increments the counter for key in counts, creating it at 1. */
    private static void incrementCount(Hashtable counts, String key) {
        // Counters are one-element int arrays, so an increment changes the value in place instead
        // of replacing the map entry. Read them with getCount.
        int[] c = (int[]) counts.get(key);
        if (c == null) {
            c = new int[1];
            counts.put(key, c);
        }
        c[0]++;
    }

    /** Reads a count, defaulting to 0. */
    public static int getCount(Hashtable counts, String key) {
        // A missing key and a null key both read as 0.
        if (key == null) return 0;
        int[] c = (int[]) counts.get(key);
        return (c == null) ? 0 : c[0];
    }

    /** Returns the tasks whose stored parent id is parentId. */
    public static Vector childTasks(CachedTable table, String parentId) {
        Vector children = new Vector();
        if (parentId == null || parentId.length() == 0) return children;
        int n = table.rowCount();
        for (int i = 0; i < n; i++) {
            String[] row = table.getRowAt(i);
            // Field 12 holds the parent id. Null rows are skipped.
            if (row != null && parentId.equals(row[12])) {
                children.addElement(row);
            }
        }
        return children;
    }

    /** Returns the rows whose field 1 equals the given value. */
    public static Vector tasksWithTitle(CachedTable table, String title) {
        Vector matches = new Vector();
        if (title == null || title.length() == 0) return matches;
        int n = table.rowCount();
        for (int i = 0; i < n; i++) {
            String[] row = table.getRowAt(i);
            if (row != null && title.equals(row[1])) {
                matches.addElement(row);
            }
        }
        return matches;
    }

    /**
     * Candidate parents for taskId: open tasks in the same project,
     * excluding the task itself, its current parent and tasks queued for
     * deletion. topLevelOnly keeps only tasks without a parent; otherwise
     * the task's descendants are excluded.
     */
    public static Vector siblingTasks(ServiceProvider provider,
            String taskId, boolean topLevelOnly) {
        Vector sibs = new Vector();
        if (taskId == null || taskId.length() == 0) return sibs;
        CachedTable tasks = provider.tasksStore;
        String[] taskRec = tasks.getRowByKey(taskId);
        if (taskRec == null) return sibs;
        String pid = taskRec[10];
        // A task without a project has no candidates.
        if (pid == null || pid.length() == 0) return sibs;
        String selfParent = taskRec[12];

        int n = tasks.rowCount();
        for (int i = 0; i < n; i++) {
            String[] row = tasks.getRowAt(i);
            if (row == null) continue;
            String key = row[0];
            if (key == null || key.equals(taskId)) continue;
            if (!pid.equals(row[10])) continue;
            if (AppUtils.isArchived(row)) continue;
            // the current parent is skipped
            if (selfParent != null && selfParent.equals(key)) continue;
            // queued-for-delete tasks can't be a parent
            if (TaskOutbox.isDeletePending(provider, key)) continue;
            if (topLevelOnly) {
                String par = row[12];
                if (par != null && par.length() > 0) continue;
            } else if (AppUtils.isDescendantOf(tasks, row, taskId)) {
                // A descendant as parent would form a cycle.
                continue;
            }
            sibs.addElement(row);
        }
        return sibs;
    }

    /**
     * Depth of taskId = number of ancestors walked via parent_id. A root
     * task has depth 0, its sub-task depth 1, and so on.
     */
    public static int depthOf(CachedTable table, String taskId) {
        if (taskId == null || taskId.length() == 0) return 0;
        String[] rec = table.getRowByKey(taskId);
        if (rec == null) return 0;
        int depth = 0;
        String parent = rec[12];
        int guard = 0;
        // The guard caps the walk at 32 steps, so a cyclic parent chain cannot loop forever and
        // the depth never exceeds 32.
        while (parent != null && parent.length() > 0 && guard++ < 32) {
            depth++;
            String[] prec = table.getRowByKey(parent);
            // A parent id with no local row still counts as one level, and then the walk stops. A
            // task under A, which is under root B, has depth 2.
            if (prec == null) break;
            parent = prec[12];
        }
        return depth;
    }

    /** True when row's ancestor chain reaches ancestorId. */
    private static boolean isDescendantOf(CachedTable table,
            String[] row, String ancestorId) {
        String parent = row[12];
        int guard = 0;
        // The same 32-step cap applies. A broken chain, or a cycle that never reaches ancestorId,
        // gives false.
        while (parent != null && parent.length() > 0 && guard++ < 32) {
            if (parent.equals(ancestorId)) return true;
            String[] prec = table.getRowByKey(parent);
            if (prec == null) return false;
            parent = prec[12];
        }
        return false;
    }

    /**
     * Comma-separated ids of the tasks a view lists, skipping those queued
     * for deletion. Null when the view is empty or unknown.
     */
    public static String tagNamesFor(ServiceProvider provider, String view) {
        if (view == null || view.length() == 0) return null;
        ListEntry e = provider.bundleSpec.getEntry(view);
        if (e == null) return null;
        StringBuffer sb = new StringBuffer();
        int n = e.rows.size();
        for (int i = 0; i < n; i++) {
            Row rr = (Row) e.rows.elementAt(i);
            // Only rows of kind "T" with a non-empty primary id are listed, in view order, for
            // example "t1,t2".
            if (!"T".equals(rr.kind)) continue;
            if (rr.primary == null || rr.primary.length() == 0) continue;
            if (TaskOutbox.isDeletePending(provider,
                    rr.primary)) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(rr.primary);
        }
        return sb.toString();
    }

    /** True when field 16 names a repeat cadence. */
    public static boolean hasRepeat(String[] row) {
        String rep = row[16];
        return rep != null && rep.length() > 0;
    }

    /** True when field 17 marks the task completed. */
    public static boolean isArchived(String[] row) {
        return "1".equals(row[17]);
    }

    // ---- TOTP ---------------------------------------------------------

    /**
     * Generates a TOTP code from a Base32-encoded secret.
     * timeSlice is seconds since epoch (or whatever clock is used).
     * periodSec is the code validity window, usually 30.
     * digits is the number of output digits, usually 6.
     */
    public static String totpFromSecret(String secret, long timeSlice, String algorithm, int digits, int periodSec) {
        return totp(HashCodec.decodeBase32(secret), timeSlice, algorithm, digits, periodSec);
    }

    /**
     * Standard TOTP (RFC 6238) from raw key bytes: dynamic truncation
     * over an HmacSHA1 or HmacSHA256 (see {@link HashCodec#hmacSha1}).
     */
    public static String totp(byte[] key, long timeSlice, String algorithm,
                                int digits, int periodSec) {
        // An empty key throws. totpFromSecret passes the decoded secret through here.
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("Empty TOTP secret");
        }
        // Out-of-range settings fall back to 30 seconds and 6 digits. Ten digits would overflow
        // mod below, since 10^10 exceeds an int.
        if (periodSec <= 0) periodSec = 30;
        if (digits < 4 || digits > 9) digits = 6;

        // With a 30-second period, a timeSlice of 59 gives counter 1 and 60 gives counter 2.
        long counter = timeSlice / periodSec;

        // 8-byte big-endian counter
        byte[] counterBytes = new byte[8];
        // Counter 1 becomes 00 00 00 00 00 00 00 01.
        for (int i = 7; i >= 0; i--) {
            counterBytes[i] = (byte) (counter & 0xFF);
            counter >>>= 8;
        }

        byte[] hash;
        // Any other name, and null, selects HMAC-SHA1. The SHA-256 names match in any letter case.
        if (algorithm != null
            && (algorithm.toUpperCase().equals("SHA256")
                || algorithm.toUpperCase().equals("SHA-256"))) {
            hash = HashCodec.hmacSha256(key, counterBytes);
        } else {
            hash = HashCodec.hmacSha1(key, counterBytes);
        }

        // Dynamic truncation: offset = low nibble of last byte
        int offset = hash[hash.length - 1] & 0x0F;
        // The offset is at most 15, so bytes offset to offset+3 stay inside a 20-byte SHA-1 or
        // 32-byte SHA-256 hash. Masking the top byte with 0x7F keeps binCode non-negative.
        int binCode =
            ((hash[offset] & 0x7F) << 24) |
            ((hash[offset + 1] & 0xFF) << 16) |
            ((hash[offset + 2] & 0xFF) << 8) |
            (hash[offset + 3] & 0xFF);

        // Reduce to `digits` digits
        int mod = 1;
        for (int i = 0; i < digits; i++) mod *= 10;
        // With 6 digits, mod is 1,000,000 and code ranges from 0 to 999999.
        int code = binCode % mod;

        String codeStr = Integer.toString(code);
        StringBuffer sb = new StringBuffer(digits);
        // The code is left-padded with zeros: 42 with 6 digits gives "000042".
        for (int i = codeStr.length(); i < digits; i++) sb.append('0');
        sb.append(codeStr);
        return sb.toString();
    }

    /**
     * Insert a space into the middle of a TOTP secret so it's easier to
     * read and type on-screen.
     */
    public static String formatSecret(String secret) {
        if (secret == null) return "";
        int len = secret.length();
        if (len == 0) return secret;
        // With an odd length the extra character goes to the second half: "ABCDEFG" gives "ABC
        // DEFG".
        int mid = len / 2;
        return secret.substring(0, mid) + " " + secret.substring(mid);
    }

    // ---- Busy and error screens ---------------------------------------

    private static Form form;
    private static Gauge progressGauge;
    private static StringItem progressLabel;

    public static void showBusy(Display display, String message) {
        if (form == null) {
            // Built once and reused.
            form = new Form(ApiUrls.normalizeUrl("RetroRelay"));
            progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            // Some platforms show the message as text, others as the label.
            if (DevicePlatform.isNokia || DevicePlatform.isBlackBerry) {
                progressLabel = new StringItem(null, "");
            } else {
                progressLabel = new StringItem("", null);
            }
            progressLabel.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            progressGauge.setLayout(Item.LAYOUT_CENTER);
            form.append(progressLabel);
            form.append(progressGauge);
        }
        // The message must go where the item was built to show it: into the text on Nokia and
        // BlackBerry, into the label elsewhere.
        if (DevicePlatform.isNokia || DevicePlatform.isBlackBerry) {
            progressLabel.setText(message);
        } else {
            progressLabel.setLabel(message);
        }
        display.setCurrent(form);
    }

    /**
     * Clears the cached busy form so the next showBusy rebuilds it.
     */
    public static void resetScreens() {
        // Only form is tested before rebuilding, so all three are cleared together.
        form = null;
        progressGauge = null;
        progressLabel = null;
    }

    public static void showError(Display display, String title,
                                  String message, Displayable back) {
        Alert alert = new Alert(ApiUrls.normalizeUrl(title), message, null, AlertType.ERROR);
        // With FOREVER the alert stays until it is dismissed, after which back is shown.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, back);
    }

    // ---- Version check ------------------------------------------------

    /**
     * Checks whether the app version differs from the one stored last
     * time. If so, clears the bundle, menu, page-settings and weather
     * caches and stores the new version.
     */
    public static void checkAppVersion() {
        String current = ApiUrls.getClientVersion();
        if (current == null || current.length() == 0) {
            return; // No version configured; skip the check.
        }

        byte[] lastBytes = AppUtils.loadRecord("cache_last_midlet_ver");
        // A missing or empty stored version never equals a non-empty current one, so the first run
        // clears the caches too.
        String last = (lastBytes == null || lastBytes.length == 0) ? ""
                      : AppUtils.fromUtf8Bytes(lastBytes);
        if (current.equals(last)) {
            return; // Same version; nothing to do.
        }

        // Version changed: clear caches so fresh content reloads.
        // Auth is not cleared.
        clearCache(0); // BundleSink
        clearCache(1); // MenuCache
        clearCache(2); // PageSettingsStore
        clearCache(3); // WeatherCache

        // The new version is saved even if a clear failed, because clearCache swallows every
        // Throwable.
        AppUtils.saveRecord("cache_last_midlet_ver", AppUtils.toUtf8Bytes(current));
    }

    /**
     * Clears one cache, ignoring failures:
     * 0 = BundleSink.clear()
     * 1 = MenuCache.clear()
     * 2 = PageSettingsStore.clear()
     * 3 = WeatherCache.clearAll()
     */
    private static void clearCache(int phase) {
        try {
            switch (phase) {
                case 0:
                    BundleSink.clear();
                    break;
                case 1:
                    MenuCache.clear();
                    break;
                case 2:
                    PageSettingsStore.clear();
                    break;
                case 3:
                    WeatherCache.clearAll();
                    break;
            }
        } catch (Throwable t) {
            // Ignore - partial failures on cache clear are OK.
        }
    }

    /**
     * Compares two numeric version strings. Returns true if latest is
     * strictly newer than current, and also when current is empty or
     * either value is not a number.
     */
    public static boolean isNewerVersion(String latest, String current) {
        if (current == null || current.length() == 0) return true;
        try {
            // Versions compare as whole numbers, so "10" is newer than "9". A null or non-numeric
            // value on either side gives true.
            long latestCode = Long.parseLong(latest);
            long currentCode = Long.parseLong(current);
            return latestCode > currentCode;
        } catch (NumberFormatException e) {
            return true; // Be permissive on bad input
        }
    }
}
