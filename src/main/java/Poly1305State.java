/*
 * Computes a Poly1305 tag incrementally and, in separate static methods, builds the app's menu
 * screens as Vectors from MenuBuilder. For the MAC, setKey must run first to clamp r, store the
 * pad and reset all state. update then streams bytes through a 16-byte staging buffer into
 * processBlock, and flushPartial zero-pads and absorbs any leftover. finalizeTag rejects a
 * non-empty buffer, so callers flush before it, and then reduces the accumulator and adds the pad.
 * The menu methods read rows from the stores on the passed-in provider, filter them with helpers
 * such as isRelevant, and use a compact list form when reduced mode is on and the list has rows.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * State machine for computing a Poly1305 authenticator tag over a stream of
 * bytes.
 *
 * <p>Field elements are stored in 32-bit {@code int} limbs, but every product
 * is widened to 64-bit (via {@code (long)} on one operand and explicit
 * unsigned carry handling) so the multiply-and-reduce step never silently
 * overflows. The modulus is {@code 2^130 - 5}.</p>
 *
 * <p>Updates can arrive in arbitrary-length chunks. {@code partialLen}
 * counts how many bytes are waiting in an internal partial-block buffer so
 * the next call can top up to a 16-byte boundary.</p>
 */
public class Poly1305State {
    /** Clamped first half of the Poly1305 key, in 26-bit limbs. */
    private int r0, r1, r2, r3, r4;
    /** Last 16 bytes of the Poly1305 key, added verbatim to the MAC */
    private int pad0, pad1, pad2, pad3;
    /** MAC accumulator in the 26-bit limb radix used by Poly1305. */
    private int h0, h1, h2, h3, h4;
    /** Precomputed {@code r * 5} shortcut used during field multiplication. */
    private int s1, s2, s3, s4;
    /** Partial-block buffer for {@code this.update} block streaming */
    private final byte[] buffer = new byte[16];
    /** Number of valid bytes already waiting in {@code buffer}. */
    private int partialLen = 0;

    /** Create an empty Poly1305 state ready for {@link #setKey(byte[])}. */
    private Poly1305State() { }

    /** Package-visible access to the private constructor; the argument is not used. */
    Poly1305State(byte unused) {
        this();
    }

    /**
     * Seed the MAC accumulators from a 32-byte one-time key. Clears any prior
     * accumulator state and partial-block backlog so this instance can be
     * reused.
     */
    final void setKey(byte[] key) {
        // The key must hold at least 32 bytes. Each r limb is read from the byte offset whose
        // right shift lines it up on a 26-bit boundary: offset 3 is bit 24, so shifting by 2
        // starts limb 1 at bit 26. The masks keep 26 bits and also apply the Poly1305 clamp,
        // clearing the bits the standard requires to be zero in r.
        r0 = ByteWords.loadWord(key, 0) & 0x3FFFFFF;
        r1 = (ByteWords.loadWord(key, 3)  >>> 2) & 0x3FFFF03;
        r2 = (ByteWords.loadWord(key, 6)  >>> 4) & 0x3FFC0FF;
        r3 = (ByteWords.loadWord(key, 9)  >>> 6) & 0x3F03FFF;
        r4 = (ByteWords.loadWord(key, 12) >>> 8) & 0x00FFFFF;

        // Bytes 16..31 become the four 32-bit pad words, which finalizeTag adds to the reduced
        // accumulator.
        this.pad0 = ByteWords.loadWord(key, 16);
        this.pad1 = ByteWords.loadWord(key, 20);
        this.pad2 = ByteWords.loadWord(key, 24);
        this.pad3 = ByteWords.loadWord(key, 28);

        // Since 2^130 is congruent to 5 modulo 2^130 - 5, a product whose limb indices sum to 5 or
        // more wraps back down multiplied by 5. Precomputing r*5 lets processBlock use these
        // directly. r0 needs no such value because no wrapped term uses it.
        this.s1 = r1 * 5;
        this.s2 = r2 * 5;
        this.s3 = r3 * 5;
        this.s4 = r4 * 5;

        // Resetting the accumulator, buffer and partialLen lets a single instance be rekeyed for a
        // new message without leftover state.
        this.h4 = 0;
        this.h3 = 0;
        this.h2 = 0;
        this.h1 = 0;
        this.h0 = 0;

        for (int i = 0; i < 16; ++i) {
            this.buffer[i] = 0;
        }
        this.partialLen = 0;

    }

    /**
     * Feed message bytes into the MAC. Partial-block leftovers from the
     * previous call are flushed first, and any remaining tail is left in the
     * internal buffer until the next update or {@link #finalizeTag}.
     */
    final void update(byte[] msg, int offset, int len) {
        // Top up the staged partial block first so blocks are absorbed in message order. Example:
        // with 10 bytes staged and len 30, fill is 6 and the buffer is processed. The loop below
        // then takes one full 16-byte block, and the last 8 bytes are staged.
        if (partialLen > 0) {
            int fill = 16 - partialLen;
            // A short input that cannot complete the staged block is appended whole and nothing is
            // processed yet.
            if (len < fill) fill = len;
            System.arraycopy(msg, offset, buffer, partialLen, fill);
            partialLen += fill;
            offset += fill;
            len    -= fill;
            if (partialLen == 16) {
                processBlock(buffer, 0);
                partialLen = 0;
            }
        }
        // Full blocks are read straight from msg without copying. Only the tail shorter than 16
        // bytes goes to the buffer, at index 0, because partialLen is 0 at this point.
        while (len >= 16) {
            processBlock(msg, offset);
            offset += 16;
            len -= 16;
        }
        if (len > 0) {
            System.arraycopy(msg, offset, buffer, 0, len);
            partialLen = len;
        }
    }

    /**
     * Zero-pad any buffered partial block and fold it into the accumulator.
     */
    final void flushPartial() {
        // The block is zero-filled from partialLen onward, and processBlock still adds the 2^128
        // bit. A short tail is therefore absorbed as if it were a full 16-byte block ending in
        // zeros.
        if (partialLen > 0) {
            for (int i = partialLen; i < 16; ++i) {
                buffer[i] = 0;
            }
            processBlock(buffer, 0);
            partialLen = 0;
        }
    }

    /**
     * Finish the MAC and write the 16-byte tag to
     * {@code out[outOff..outOff+15]}.
     */
    final void finalizeTag(byte[] out, int outOff) {
        // finalizeTag does not flush the buffer itself, so any staged bytes raise an exception
        // rather than being dropped. Call flushPartial first.
        if (partialLen != 0) {
            throw new IllegalStateException(
                    "Poly1305State.finalizeTag with partialLen=" + partialLen);
        }
        // Propagate h carries
        int cc = h1 >>> 26; h1 &= 0x3FFFFFF; h2 += cc;
        // The carry chain runs h1 through h4, wraps h4's overflow into h0 times 5, and carries h0
        // once more. This leaves every limb within 26 bits apart from a small remainder in h1.
        cc = h2 >>> 26; h2 &= 0x3FFFFFF; h3 += cc;
        cc = h3 >>> 26; h3 &= 0x3FFFFFF; h4 += cc;
        cc = h4 >>> 26; h4 &= 0x3FFFFFF; h0 += cc * 5;
        cc = h0 >>> 26; h0 &= 0x3FFFFFF; h1 += cc;
        // g is h + 5 - 2^130, computed limb by limb with carries. It is non-negative exactly when
        // h is at least the modulus 2^130 - 5.
        int g0 = h0 + 5;
        cc = g0 >>> 26; g0 &= 0x3FFFFFF;
        int g1 = h1 + cc;
        cc = g1 >>> 26; g1 &= 0x3FFFFFF;
        int g2 = h2 + cc;
        cc = g2 >>> 26; g2 &= 0x3FFFFFF;
        int g3 = h3 + cc;
        cc = g3 >>> 26; g3 &= 0x3FFFFFF;
        int g4 = h4 + cc - (1 << 26);
        // If g4 is negative its sign bit is 1, so mask becomes 0 and h is kept. Otherwise mask is
        // all ones and g replaces h. Example: h = 2^130 - 3 gives g = 2, so the tag uses 2.
        // Selecting with masks avoids a branch on the value.
        int mask = (g4 >>> 31) - 1;
        g0 &= mask; g1 &= mask; g2 &= mask; g3 &= mask; g4 &= mask;
        mask = ~mask;
        int f0 = (h0 & mask) | g0;
        int f1 = (h1 & mask) | g1;
        int f2 = (h2 & mask) | g2;
        int f3 = (h3 & mask) | g3;
        int f4 = (h4 & mask) | g4;
        // Repack the five 26-bit limbs into four 32-bit words. Bits shifted past bit 31 of tw3 are
        // dropped, so only the low 128 bits of the result survive.
        int tw0 = (f0 | (f1 << 26));
        int tw1 = ((f1 >>> 6) | (f2 << 20));
        int tw2 = ((f2 >>> 12) | (f3 << 14));
        int tw3 = ((f3 >>> 18) | (f4 << 8));
        long tmp;
        // The pad is added as a 128-bit unsigned number, with each carry moved up through the
        // long's upper half. The final carry out of fw3 is discarded, so the tag is (h + pad) mod
        // 2^128.
        tmp = (tw0 & 0xFFFFFFFFL) + (pad0 & 0xFFFFFFFFL);
        int fw0 = (int) tmp;
        tmp = (tw1 & 0xFFFFFFFFL) + (pad1 & 0xFFFFFFFFL) + (tmp >>> 32);
        int fw1 = (int) tmp;
        tmp = (tw2 & 0xFFFFFFFFL) + (pad2 & 0xFFFFFFFFL) + (tmp >>> 32);
        int fw2 = (int) tmp;
        tmp = (tw3 & 0xFFFFFFFFL) + (pad3 & 0xFFFFFFFFL) + (tmp >>> 32);
        int fw3 = (int) tmp;

        ByteWords.storeWord(fw0, out, outOff);
        ByteWords.storeWord(fw1, out, outOff + 4);
        ByteWords.storeWord(fw2, out, outOff + 8);
        ByteWords.storeWord(fw3, out, outOff + 12);
    }

    /** Fold one 16-byte Poly1305 block into the accumulator using high-bit padding. */
    private void processBlock(byte[] b, int off) {
        // The block is split into five 26-bit limbs with the same offsets and shifts as the key.
        // t4 needs no mask because a word read at byte 12 and shifted right by 8 holds only 24
        // bits.
        int t0 = ByteWords.loadWord(b, off) & 0x3FFFFFF;
        int t1 = (ByteWords.loadWord(b, off + 3) >>> 2) & 0x3FFFFFF;
        int t2 = (ByteWords.loadWord(b, off + 6) >>> 4) & 0x3FFFFFF;
        int t3 = (ByteWords.loadWord(b, off + 9) >>> 6) & 0x3FFFFFF;
        // Bit 24 of limb 4 is bit 128 overall, the 2^128 padding bit that Poly1305 adds to every
        // 16-byte block.
        int t4 = (ByteWords.loadWord(b, off + 12) >>> 8) | (1 << 24);
        h0 += t0;
        h1 += t1;
        h2 += t2;
        h3 += t3;
        h4 += t4;
        // Each d is one column of the schoolbook product h*r, with wrapped terms taken from s.
        // Casting one factor to long keeps every product in 64 bits. Limbs of about 26 bits times
        // s values under 2^29 give five terms well below 2^63.
        long d0 = (long) h0 * r0 + (long) h1 * s4 + (long) h2 * s3 + (long) h3 * s2 + (long) h4 * s1;
        long d1 = (long) h0 * r1 + (long) h1 * r0 + (long) h2 * s4+ (long) h3 * s3 + (long) h4 * s2;
        long d2 = (long) h0 * r2 + (long) h1 * r1 + (long) h2 * r0 + (long) h3 * s4 + (long) h4 * s3;
        long d3 = (long) h0 * r3 + (long) h1 * r2 + (long) h2 * r1 + (long) h3 * r0 + (long) h4 * s4;
        long d4 = (long) h0 * r4 + (long) h1 * r3 + (long) h2 * r2 + (long) h3 * r1 + (long) h4 * r0;
        // Carry each column into the next so that every h limb drops back to 26 bits. The overflow
        // from d4 has weight 2^130 and is folded into h0 times 5, followed by one more carry into
        // h1.
        long cc = d0 >>> 26; h0 = (int) d0 & 0x3FFFFFF;
        cc = (d1 += cc) >>> 26; h1 = (int) d1 & 0x3FFFFFF;
        cc = (d2 += cc) >>> 26; h2 = (int) d2 & 0x3FFFFFF;
        cc = (d3 += cc) >>> 26; h3 = (int) d3 & 0x3FFFFFF;
        cc = (d4 += cc) >>> 26; h4 = (int) d4 & 0x3FFFFFF;
        h0 += (int) cc * 5;
        cc = h0 >>> 26; h0 &= 0x3FFFFFF;
        h1 += (int) cc;
    }

    public static Vector todayMenu(HabitSection svc) {
        // No menu is built while the module id is empty, and callers get null.
        String id = svc.module.getId();
        if (id.length() == 0) return null;
        String[][] rows = svc.store.getAllRows();
        // In reduced mode the compact list is used only when at least one row is relevant today.
        // Otherwise control falls through to the standard menu below, which shows the "All done"
        // note when there are no rows.
        if (Settings.isReducedMode()) {
            boolean hasAny = false;
            for (int i = 0; i < rows.length; i++) {
                if (isRelevant(rows[i])) { hasAny = true; break; }
            }
            if (hasAny) {
                MenuBuilder menu = new MenuBuilder().add(MenuBuilder.LIST_TITLE, "Today").addLink("Back", svc.routes.baseUrl);
                addSyncItem(menu, svc);
                // Rows are listed grouped by the four DAY_PART_ORDER values in turn. A row appears
                // only if its day part equals one of those values and it passes isRelevant.
                for (int part = 0; part < 4; part++) {
                    for (int i = 0; i < rows.length; i++) {
                        if (matchesDayPart(rows[i], RecordFields.DAY_PART_ORDER[part])) {
                            menu.add(MenuBuilder.ENTRY, todayLabel(rows[i]), "",  todayLogUrl(svc, rows[i]));
                        }
                    }
                }
                return menu.build();
            }
        }
        MenuBuilder menu = new MenuBuilder().add("Today").addLink("Back", svc.routes.baseUrl);
        addSyncItem(menu, svc);
        boolean[] sections = new boolean[4];
        int sectionCount = 0;
        // sections marks each day part that has at least one matching row. The break makes
        // sectionCount count parts, not rows, so it ranges from 0 to 4.
        for (int part = 0; part < 4; part++) {
            for (int i = 0; i < rows.length; i++) {
                if (matchesDayPart(rows[i], RecordFields.DAY_PART_ORDER[part])) {
                    sections[part] = true;
                    sectionCount++;
                    break;
                }
            }
        }
        if (sectionCount == 0) {
            menu.addNote("All done for today.");
        } else {
            // Headings appear only when two or more day parts have rows. Example: if every pending
            // habit is in one part, the list is shown flat with no heading.
            boolean showHeaders = sectionCount > 1;
            for (int part = 0; part < 4; part++) {
                if (!sections[part]) continue;
                if (showHeaders) menu.addHeading(RecordFields.DAY_PART_NAMES[part]);
                for (int i = 0; i < rows.length; i++) {
                    if (matchesDayPart(rows[i], RecordFields.DAY_PART_ORDER[part])) {
                        menu.add(todayLabel(rows[i]), todayLogUrl(svc, rows[i]));
                    }
                }
            }
        }
        return menu.build();
    }

    /** Adds a Sync action, or makes the today page primary when large sync is on. */
    private static void addSyncItem(MenuBuilder menu, HabitSection svc) {
        if (!Settings.isLargeSync()) {
            menu.addAction("Sync", "__FEATURE_SYNC__:" + svc.routes.baseUrl);
        } else {
            menu.setPrimary(svc.routes.baseUrl + "/today");
        }
    }

    private static String todayLogUrl(HabitSection svc, String[] data) {
        String id = data[0];
        // A quantity habit logs its current progress plus one step, capped at the target. Example:
        // progress 3, step 2 and target 4 give 5, which is capped to 4. Any other habit logs the
        // value 1.
        if (RecordFields.isQuantity(data)) {
            int logged = AppUtils.habitProgress(data) + RecordFields.getStep(data);
            int target = RecordFields.getTarget(data);
            if (logged > target) logged = target;
            return svc.routes.logUrlFor(id, null, logged);
        }
        return svc.routes.logUrlFor(id, null, 1);
    }

    private static String todayLabel(String[] data) {
        String name = data[1];
        // Quantity habits show "current/target" plus the unit when one is set, for example "Water
        // · 3/8 cups". Other habits show the streak from field 11 as "Nd", but only when it is
        // above zero.
        if (RecordFields.isQuantity(data)) {
            int current = AppUtils.habitProgress(data);
            int target = RecordFields.getTarget(data);
            String badge = current + "/" + target;
            String unit = RecordFields.getUnit(data);
            if (unit.length() > 0) {
                badge += " " + unit;
            }
            return name + " \u00b7 " + badge;
        }

        int streak = RecordFields.parseFieldInt(data, 11);
        if (streak > 0) return name + " \u00b7 " + streak + "d";
        return name;
    }

    /**
     * Counts every relevant row, whatever its day part.
     */
    static int countTodayHabits(HabitSection svc) {
        String[][] rows = svc.store.getAllRows();
        int count = 0;
        for (int i = 0; i < rows.length; i++) {
            if (isRelevant(rows[i])) count++;
        }
        return count;
    }

    /**
     * A habit counts for today only if it is not paused, not pending deletion in the outbox, and
     * not yet done today. It must also be either scheduled today or open this week.
     */
    private static boolean isRelevant(String[] data) {
        if (RecordFields.isPaused(data)) return false;
        if (OutboxStore.isDeleted(data[0])) return false;
        if (AppUtils.isDoneToday(data)) return false;
        return RecordFields.isScheduledToday(data) || RecordFields.isOpenThisWeek(data);
    }

    private static boolean matchesDayPart(String[] data, int dayPart) {
        return RecordFields.getDayPart(data) == dayPart && isRelevant(data);
    }

    public static Vector projectsMenu(ServiceProvider svc) {
        int count = svc.projectsStore.rowCount();
        // The compact form is chosen only when rows exist, so an empty list always uses the
        // standard form with its notes.
        boolean reduced = Settings.isReducedMode() && count > 0;
        MenuBuilder menu = newMenu(reduced, svc.vocabulary.listTitle, svc, svc.viewConfig.projectsUrl);
        if (svc.canCreateProjects) {
            addItem(menu, reduced, "New " + svc.vocabulary.itemName, svc.viewConfig.projectsNewUrl);
        }
        // Task counts come from AppUtils.countSections and are looked up by project id in column
        // 0.
        Hashtable taskCounts = AppUtils.countSections(svc);
        boolean hasVisible = false;
        for (int i = 0; i < count; i++) {
            String[] data = svc.projectsStore.getRowAt(i);
            // Null rows and flagged rows are left out of this list. hasVisible stays false when
            // every row is skipped, so the empty notes appear even when count is positive.
            if (data == null || AppUtils.isFlagged(data)) continue;
            String label = data[1];
            if (label == null || label.length() == 0) label = "???";
            label = svc.vocabulary.indentPrefix + label;
            int tasks = AppUtils.getCount(taskCounts, data[0]);
            addItem(menu, reduced, label + " (" + tasks + ")", svc.viewConfig.base + "/project/" + AppUtils.urlEncode(data[0]));
            hasVisible = true;
        }
        if (!hasVisible) {
            menu.addNote("No " + svc.vocabulary.listTitle.toLowerCase() + " yet.");
            menu.addNote(createHint(svc, svc.canCreateProjects));
        }
        return menu.build();
    }

    public static Vector labelsMenu(ServiceProvider svc) {
        int count = svc.labelsStore.rowCount();
        boolean reduced = Settings.isReducedMode() && count > 0;
        MenuBuilder menu = newMenu(reduced, svc.vocabulary.labelsTitle, svc, svc.viewConfig.labelsUrl);
        if (svc.canCreateLabels) {
            addItem(menu, reduced, "New " + svc.vocabulary.labelName, svc.viewConfig.labelsNewUrl);
        }
        if (count == 0) {
            menu.addNote("No " + svc.vocabulary.labelsTitle.toLowerCase() + " yet.");
            menu.addNote(createHint(svc, svc.canCreateLabels));
            return menu.build();
        }
        // Label task counts are keyed by the label name in column 1, not by an id. The label URL
        // also carries the name, after "???" has replaced an empty one.
        Hashtable taskCounts = AppUtils.countLabels(svc);
        for (int i = 0; i < count; i++) {
            String[] data = svc.labelsStore.getRowAt(i);
            if (data == null) continue;
            String label = data[1];
            if (label == null || label.length() == 0) label = "???";
            int tasks = AppUtils.getCount(taskCounts, label);
            addItem(menu, reduced, svc.vocabulary.labelPrefix + label + " (" + tasks + ")", svc.viewConfig.base + "/label/" + AppUtils.urlEncode(label));
        }
        return menu.build();
    }

    public static Vector filtersMenu(ServiceProvider svc) {
        int count = svc.filtersStore.rowCount();
        boolean reduced = Settings.isReducedMode() && count > 0;
        MenuBuilder menu = newMenu(reduced, "Filters", svc, svc.viewConfig.filtersUrl);
        if (count == 0) {
            menu.addNote("No saved filters.");
            menu.addNote("Filters are created on " + svc.displayName + " on another device.");
            return menu.build();
        }
        for (int i = 0; i < count; i++) {
            String[] data = svc.filtersStore.getRowAt(i);
            if (data == null) continue;
            String name = data[1];
            if (name == null || name.length() == 0) name = "Filter";
            // The task count is shown as stored in column 5, with "0" when that column is empty.
            // It is not recomputed here.
            String taskCount = data[5];
            if (taskCount == null || taskCount.length() == 0) taskCount = "0";
            addItem(menu, reduced, name + " (" + taskCount + ")", svc.viewConfig.base + "/filter/" + AppUtils.urlEncode(data[0]));
        }
        return menu.build();
    }

    public static Vector sectionsMenu(ServiceProvider svc, String projectId, String taskId, String backId, String backChain) {
        // A non-empty taskId switches this screen from managing sections to picking a section for
        // that task.
        boolean moveMode = taskId != null && taskId.length() > 0;

        // Sections whose project column (index 2) matches the given project
        Vector projectSections = new Vector();
        // Only sections whose column 2 equals projectId are kept. With an empty projectId nothing
        // matches, and the screen shows the "No sections yet" notes.
        if (projectId != null && projectId.length() > 0) {
            int rowCount = svc.sectionsStore.rowCount();
            for (int i = 0; i < rowCount; i++) {
                String[] row = svc.sectionsStore.getRowAt(i);
                if (row != null && projectId.equals(row[2])) {
                    projectSections.addElement(row);
                }
            }
        }
        int count = projectSections.size();

        boolean reduced = Settings.isReducedMode() && count > 0;
        String title = moveMode ? "Move to section" : "Sections";
        MenuBuilder menu = new MenuBuilder();
        if (reduced) {
            menu.add(MenuBuilder.LIST_TITLE, title);
        } else {
            menu.add(title);
        }

        if (moveMode) {
            menu.addLink("Task", svc.viewConfig.buildTaskUrl(taskId, backId, backChain))
                .setPrimary(svc.viewConfig.buildSectionPickUrl(taskId, projectId, backId, backChain));
        } else {
            menu.addLink(svc.vocabulary.itemName, svc.viewConfig.base + "/project/" + AppUtils.urlEncode(projectId))
                .setPrimary(svc.viewConfig.buildSectionsUrl(projectId));
        }

        if (moveMode) {
            // An empty section id in the set URL places the task in no section.
            addItem(menu, reduced, "(No section)", svc.viewConfig.buildSectionSetUrl(taskId, "", backId, backChain));
        } else {
            addItem(menu, reduced, "New section", svc.viewConfig.sectionsUrl + "/new?project=" + AppUtils.urlEncode(projectId));
        }

        if (count == 0) {
            menu.addNote("No sections yet.");
            menu.addNote(moveMode ? "This " + svc.vocabulary.itemName.toLowerCase() + " has none." : "Create one above.");
            return menu.build();
        }

        for (int i = 0; i < count; i++) {
            String[] row = (String[]) projectSections.elementAt(i);
            if (row == null) continue;
            String name = row[1];
            if (name == null || name.length() == 0) name = "???";
            String sectionId = row[0];
            if (moveMode) {
                addItem(menu, reduced, name, svc.viewConfig.buildSectionSetUrl(taskId, sectionId, backId, backChain));
            } else {
                // Rename and delete URLs carry the section id, the project and the current name,
                // each URL-encoded, so the next screen can show the name without another lookup.
                addItem(menu, reduced, "Rename " + name,
                    svc.viewConfig.sectionsUrl + "/rename?id=" + AppUtils.urlEncode(sectionId)
                        + "&project=" + AppUtils.urlEncode(projectId)
                        + "&name=" + AppUtils.urlEncode(name));
                addItem(menu, reduced, "Delete " + name,
                    svc.viewConfig.sectionsUrl + "/delete/confirm?id=" + AppUtils.urlEncode(sectionId)
                        + "&project=" + AppUtils.urlEncode(projectId)
                        + "&name=" + AppUtils.urlEncode(name));
            }
        }
        return menu.build();
    }

    public static Vector moveUnderMenu(ServiceProvider svc, String taskId, String taskFrom, String chain) {
        // Done tasks are passed through as candidates only when maxDepth is 1 or less.
        boolean showDone = svc.maxDepth <= 1;
        Vector siblings = AppUtils.siblingTasks(svc, taskId, showDone);
        int count = siblings.size();
        boolean reduced = Settings.isReducedMode() && count > 0;
        MenuBuilder menu = new MenuBuilder();
        if (reduced) {
            menu.add(MenuBuilder.LIST_TITLE, "Move under");
        } else {
            menu.add("Move under");
        }
        menu.addLink("Task", svc.viewConfig.buildTaskUrl(taskId, taskFrom, chain))
            .setPrimary(svc.viewConfig.buildReparentPickUrl(taskId, taskFrom, chain));
        if (count == 0) {
            menu.addNote("No tasks to move under.");
            menu.addNote("Add another task first, or move out to the top level.");
            return menu.build();
        }
        for (int i = 0; i < count; i++) {
            String[] row = (String[]) siblings.elementAt(i);
            if (row == null) continue;
            String label = row[1];
            if (label == null || label.length() == 0) label = "???";
            // The reparent URL always carries id, parent and from. chain is appended only when
            // non-empty.
            StringBuffer url = new StringBuffer(svc.viewConfig.reparentMoveUrl);
            url.append("?id=").append(AppUtils.urlEncode(taskId));
            url.append("&parent=").append(AppUtils.urlEncode(row[0]));
            url.append("&from=").append(AppUtils.urlEncode(taskFrom));
            if (chain != null && chain.length() > 0) {
                url.append("&chain=").append(AppUtils.urlEncode(chain));
            }
            addItem(menu, reduced, label, url.toString());
        }
        return menu.build();
    }

    /* Helper method to set the shared header for menus */
    private static MenuBuilder newMenu(boolean reduced, String title, ServiceProvider svc, String primary) {
        MenuBuilder menu = new MenuBuilder();
        if (reduced) {
            menu.add(MenuBuilder.LIST_TITLE, title);
        } else {
            menu.add(title);
        }
        return menu.addLink("Lists", svc.viewConfig.base)
                .setPrimary(primary);
    }

    /** Helper method to add a menu item, in reduced-mode form when requested */
    private static void addItem(MenuBuilder menu, boolean reduced, String label, String action) {
        if (reduced) {
            menu.add(MenuBuilder.ENTRY, label, "", action);
        } else {
            menu.add(label, action);
        }
    }

    /**
     * The hint depends on whether this provider allows creating items from this device.
     */
    private static String createHint(ServiceProvider svc, boolean canCreateHere) {
        if (canCreateHere) return "Create one above.";
        return "Create one on " + svc.displayName + " on another device.";
    }

    public static Vector editTaskMenuById(ServiceProvider svc, String taskId, String backId, String backChain) {
        if (taskId == null || taskId.length() == 0) return null;
        String[] row = svc.tasksStore.getRowByKey(taskId);
        if (row == null) return null;
        // Column map used here: 1 name, 2 description, 3 priority, 8 deadline, 10 project, 9
        // labels as escaped CSV. Due comes from column 7 when free-text due dates are supported,
        // otherwise from column 4.
        String[] selectedLabels = AppUtils.splitEscapedCsv(row[9]);
        String due = svc.supportsDueText ? row[7] : row[4];
        return buildEditTask(svc, taskId, backId, backChain, row[1], row[2], due, row[8], row[3], row[10], selectedLabels);
    }

    /**
     * This redisplays the form with values the caller already holds. The stored row is looked up
     * only to check that the task still exists, and null is returned if it does not.
     */
    public static Vector editTaskMenuFromRecord(ServiceProvider svc, String taskId, String backId, String backChain,
                                                 String name, String due, String priority, String selectedProjectId,
                                                 String[] selectedLabels, String description, String deadline) {
        if (taskId == null || taskId.length() == 0) return null;
        String[] existing = svc.tasksStore.getRowByKey(taskId);
        if (existing == null) return null;
        return buildEditTask(svc, taskId, backId, backChain,
            name, description, due, deadline,
            priority, selectedProjectId, selectedLabels);
    }

    private static Vector buildEditTask(
            ServiceProvider svc, String taskId, String backId, String backChain,
            String name, String description, String due, String deadline,
            String priority, String selectedProjectId, String[] selectedLabels) {
        // A backId that cannot be navigated to is replaced by the default view, so both Cancel and
        // Save return somewhere valid.
        if (!UrlBuilder.isNavigable(backId)) backId = svc.viewConfig.defaultView;
        String cancelActionUrl = svc.viewConfig.buildTaskUrl(taskId, backId, backChain);
        StringBuffer saveUrl = new StringBuffer(svc.viewConfig.editSubmitUrl);
        saveUrl.append("?id=").append(AppUtils.urlEncode(taskId));
        saveUrl.append("&from=").append(AppUtils.urlEncode(backId));
        if (backChain != null && backChain.length() > 0) {
            saveUrl.append("&chain=").append(AppUtils.urlEncode(backChain));
        }
        String saveActionUrl = saveUrl.toString();
        MenuBuilder menu = new MenuBuilder().add("Edit Task")
                .addLink("Task", cancelActionUrl)
                .addAction("Save", saveActionUrl);
        fillTaskForm(menu, svc, name, description, due, deadline,
                priority, selectedProjectId, selectedLabels,
                svc.editShowsProject);
        return menu.build();
    }

    public static Vector addTaskMenu(ServiceProvider svc,
            String parentId, String parentName, boolean confirm,
            String name, String due, String priority, String projectId, String[] selectedLabels, String description, String deadline) {
        boolean isSubTask = parentId != null && parentId.length() > 0;
        StringBuffer saveUrl = new StringBuffer(svc.viewConfig.base).append("/add-task/submit");
        if (isSubTask) {
            // parentId and parentName are appended unencoded. parentName is decoded below only for
            // the status label, so it is expected to arrive already encoded.
            saveUrl.append("?parent=").append(parentId);
            if (parentName != null && parentName.length() > 0) {
                saveUrl.append("&pt=").append(parentName);
            }
        }
        MenuBuilder menu = new MenuBuilder().add("Add Task")
                .addLink("Lists", svc.viewConfig.base)
                .addAction("Save", saveUrl.toString());
        if (confirm) {
            menu.addStatus("Task added").setSpacing(10);
        }
        if (isSubTask) {
            String decodedName = AppUtils.urlDecode(parentName);
            String label = (decodedName == null || decodedName.length() == 0)
                    ? "New sub-task"
                    : "Sub-task of " + decodedName;
            menu.addStatus(label).setSpacing(10);
        }
        // With no project given, the form preselects the first flagged project, or none if there
        // is no flagged project.
        if (projectId == null || projectId.length() == 0) projectId = selectedProjectId(svc);
        fillTaskForm(menu, svc, name, description, due, deadline,
                priority, projectId, selectedLabels, !isSubTask);
        return menu.build();
    }

    /** Shared task form. Add and Edit both build through this */
    static void fillTaskForm(MenuBuilder menu,
            ServiceProvider svc, String name, String description,
            String due, String deadline, String priority, String selectedProjectId,
            String[] selectedLabels, boolean showProject) {
        menu.add("Title", "title", name, svc.pageSize);
        menu.add(svc.vocabulary.descriptionLabel, "description", description);
        if (svc.supportsDueText) {
            menu.add(svc.supportsRecurring ? "Due / Repeat" : "Due (date-only)", "due", due, 256);
            menu.addHint(svc.supportsRecurring
                    ? "e.g. 'tomorrow', 'every Mon 9am', '5 Aug 2026'."
                    : "e.g. 'tomorrow', 'next Monday', '5 Aug 2026'.");
        } else {
            menu.addField("Due", "due", due);
        }
        if (svc.supportsDeadlines) {
            menu.addField("Deadline", "deadline", deadline);
        }

        if (svc.supportsPriority) {
            LocalStrings voc = svc.vocabulary;
            // A priority is kept only if it matches the key column of one of the vocabulary's
            // priorities. An empty or unknown value falls back to defaultPriority. Example: "p9"
            // when the keys are p1..p4 selects the default.
            boolean matched = priority != null && priority.length() > 0;
            if (matched) {
                matched = false;
                for (int i = 0; i < voc.priorities.length; i++) {
                    if (voc.priorities[i][0].equals(priority)) { matched = true; break; }
                }
            }
            String selectedPriority = matched ? priority : voc.defaultPriority;
            menu.addChoiceGroup(voc.priorityLabel, "priority", "");
            for (int i = 0; i < voc.priorities.length; i++) {
                String[] option = voc.priorities[i];
                menu.add(option[0], option[1], selectedPriority.equals(option[0]));
            }
            menu.endSection();
        }

        int projectCount = svc.projectsStore.rowCount();
        if (showProject && projectCount > 0) {
            // A null project id becomes "" so the equals test below never throws, and no option is
            // preselected.
            String chosenId = selectedProjectId != null ? selectedProjectId : "";
            menu.addChoiceGroup(svc.vocabulary.itemName, "project", "");
            for (int i = 0; i < projectCount; i++) {
                String[] project = svc.projectsStore.getRowAt(i);
                String label = project[1];
                // Flagged projects are shown without the indent prefix, unlike the others.
                if (!AppUtils.isFlagged(project)) {
                    label = svc.vocabulary.indentPrefix + label;
                }
                menu.add(project[0], label, project[0].equals(chosenId));
            }
            menu.endSection();
        }
        if (svc.supportsLabels) {
            menu.addChoiceGroup(svc.vocabulary.labelsTitle, "labels", "M");
            int labelCount = svc.labelsStore.rowCount();
            for (int i = 0; i < labelCount; i++) {
                String[] label = svc.labelsStore.getRowAt(i);
                String labelName = label[1];
                // Each label option uses the name as its value and is checked when that name
                // appears in selectedLabels.
                menu.add(labelName, svc.vocabulary.labelPrefix + labelName,
                         containsValue(selectedLabels, labelName));
            }
            menu.endSection();
        }
    }

    /**
     * Returns the id of the first flagged project in store order, or "" when none is flagged.
     */
    private static String selectedProjectId(ServiceProvider svc) {
        int count = svc.projectsStore.rowCount();
        for (int i = 0; i < count; i++) {
            String[] project = svc.projectsStore.getRowAt(i);
            if (AppUtils.isFlagged(project)) {
                return project[0];
            }
        }
        return "";
    }

    /**
     * Null input on either side gives false instead of an exception.
     */
    private static boolean containsValue(String[] values, String probe) {
        if (values == null || probe == null) return false;
        for (int i = 0; i < values.length; i++) {
            if (probe.equals(values[i])) return true;
        }
        return false;
    }

    public static Vector mainMenu(ServiceProvider svc) {
        // Returns null when the bundle has no entry for the default view.
        if (svc.bundleSpec.getEntry(svc.viewConfig.defaultView) == null) return null;
        MenuBuilder menu = new MenuBuilder()
                .add(MenuBuilder.LIST_TITLE, svc.displayName)
                .addLink("Main Menu", "/rmp/v1/menu");
        if (!Settings.isLargeSync()) {
            menu.addAction("Sync", "__FEATURE_SYNC__:" + svc.viewConfig.base);
        } else {
            menu.setPrimary(svc.viewConfig.base);
        }
        // The Outbox entry appears only while pending outbox items exist, and its label shows
        // their count.
        int outboxCount = TaskOutbox.countPending(svc);
        if (outboxCount > 0) {
            menu.add(MenuBuilder.ENTRY, withCount("Outbox", outboxCount), "/Tasks/Outbox.png", svc.viewConfig.base + "/outbox");
        }
        for (int i = 0; i < svc.shortcuts.length; i++) {
            String[] shortcut = svc.shortcuts[i];
            // Shortcut columns: 0 label, 1 the same slot as the Outbox image path, 2 a path
            // appended to the base URL, and 3 an optional view key. When a view key is set, the
            // label gains that view's pending-task count.
            String label = shortcut[0];
            String viewKey = shortcut[3];
            if (viewKey != null && viewKey.length() > 0) {
                label = withCount(label, countPendingTasks(svc, svc.bundleSpec.getEntry(viewKey)));
            }
            menu.add(MenuBuilder.ENTRY,
                label,
                shortcut[1], svc.viewConfig.base + shortcut[2]);
        }
        return menu.build();
    }

    static int countPendingTasks(ServiceProvider svc, ListEntry entry) {
        // A missing entry counts as zero.
        if (entry == null) return 0;
        int count = 0;
        int rowCount = entry.rows.size();
        for (int i = 0; i < rowCount; i++) {
            Row row = (Row) entry.rows.elementAt(i);
            // Only rows of kind "T" with a non-empty primary id count, and rows whose deletion is
            // pending in the outbox are excluded.
            if (!"T".equals(row.kind)) continue;
            if (row.primary == null || row.primary.length() == 0) continue;
            if (TaskOutbox.isDeletePending(svc, row.primary)) continue;
            count++;
        }
        return count;
    }

    private static String withCount(String label, int count) {
        // Zero or negative counts leave the label unchanged, so no "(0)" suffix is ever shown.
        if (count <= 0) return label;
        return label + " (" + count + ")";
    }

}
