public final class RecordFields {

    public static boolean isFlagAt10(String[] fields) {
        return "1".equals(fields[10]);
    }

    public static boolean isFlagAt18(String[] fields) {
        return parseFieldInt(fields, 18) == 1;
    }

    public static int getIntAt21OrOne(String[] fields) {
        int value = parseFieldInt(fields, 21);
        return value > 0 ? value : 1;
    }

    public static int getIntAt19OrOne(String[] fields) {
        if (!isFlagAt18(fields)) {
            return 1;
        }
        int value = parseFieldInt(fields, 19);
        return value > 0 ? value : 1;
    }

    public static boolean isFlagAt9(String[] fields) {
        return "1".equals(fields[9]);
    }

    public static boolean isFlagAt5(String[] fields) {
        return parseFieldInt(fields, 5) == 1;
    }

    public static boolean isPositiveAt14(String[] fields) {
        return parseFieldInt(fields, 14) > 0;
    }

    public static boolean isPositiveAt3(String[] fields) {
        return parseFieldInt(fields, 3) > 0;
    }

    public static boolean isFlagAt17(String[] fields) {
        return "1".equals(fields[17]);
    }

    public static int getIntAt4(String[] fields) {
        return parseFieldInt(fields, 4);
    }

    public static int getIntAt22(String[] fields) {
        return parseFieldInt(fields, 22);
    }

    public static String getStringAt20(String[] fields) {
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
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static final int[] DAY_PART_ORDER = {1, 2, 3, 0};

    public static final String[] DAY_PART_NAMES = {"Morning", "Afternoon", "Evening", "Anytime"};

}
