/**
 * Reads flags and numbers from one String[] record by fixed index. The flag readers compare a
 * field to "1" directly. The numeric readers go through parseFieldInt, which turns a missing
 * index, a null or empty value, or a non-numeric value into 0. Step and target fall back to 1 when
 * the stored value is not positive.
 */
public final class RecordFields {

    /**
     * The field is read without a length check, so the record needs at least 11 entries.
     */
    public static boolean isOpenThisWeek(String[] fields) {
        return "1".equals(fields[10]);
    }

    public static boolean isQuantity(String[] fields) {
        return parseFieldInt(fields, 18) == 1;
    }

    public static int getStep(String[] fields) {
        int value = parseFieldInt(fields, 21);
        return value > 0 ? value : 1;
    }

    public static int getTarget(String[] fields) {
        // A record that is not a quantity always has target 1.
        if (!isQuantity(fields)) {
            return 1;
        }
        int value = parseFieldInt(fields, 19);
        return value > 0 ? value : 1;
    }

    public static boolean isScheduledToday(String[] fields) {
        return "1".equals(fields[9]);
    }

    public static boolean isPaused(String[] fields) {
        return parseFieldInt(fields, 5) == 1;
    }

    public static boolean hasWeeklyTarget(String[] fields) {
        return parseFieldInt(fields, 14) > 0;
    }

    public static boolean hasChallenge(String[] fields) {
        return parseFieldInt(fields, 3) > 0;
    }

    public static boolean isChallengeComplete(String[] fields) {
        return "1".equals(fields[17]);
    }

    public static int getDayPart(String[] fields) {
        return parseFieldInt(fields, 4);
    }

    public static int getTodayAmount(String[] fields) {
        return parseFieldInt(fields, 22);
    }

    public static String getUnit(String[] fields) {
        // Returns "" when the record is null, too short, or holds null at index 20.
        return fields != null && 20 < fields.length && fields[20] != null
                ? fields[20] : "";
    }

    public static int parseFieldInt(String[] fields, int index) {
        if (fields == null || index < 0 || index >= fields.length) {
            return 0;
        }
        String value = fields[index];
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            // The value is trimmed first, so " 3 " gives 3.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The two arrays line up by position: code 1 sits beside "Morning", and code 0 comes last
     * beside "Anytime".
     */
    public static final int[] DAY_PART_ORDER = {1, 2, 3, 0};

    public static final String[] DAY_PART_NAMES = {"Morning", "Afternoon", "Evening", "Anytime"};

}
