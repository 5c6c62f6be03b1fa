/*
 * Derives every habit URL from one base prefix at construction. Its helpers append a URL-encoded
 * habit id and any extra query parameters. It also builds the Reasons screen: stored habits not
 * marked deleted in the outbox are grouped by normalized reason and sorted. Each group is listed
 * with a count and a link under "/reasons/". reasonOf and countForReason rescan the same rows with
 * the same deleted-row filter, so labels and counts agree with the listed groups.
 */
import java.util.Vector;

public class HabitRoutes {

    public final String baseUrl;

    /**
     * The private bases are used only through the ...For helpers, which add the id.
     */
    private String habitUrl;

    public final String editUrl;

    public final String addHabitUrl;

    public final String addSimpleUrl;

    public final String addQuantityUrl;

    private String addSubmitUrl;

    private String editSubmitUrl;

    public final String logUrl;

    private String deleteUrl;

    public final String deleteConfirmUrl;

    private String pauseUrl;

    private String resumeUrl;

    public final String outboxUrl;

    public HabitRoutes(String baseUrl) {
        this.baseUrl = baseUrl;
        habitUrl = baseUrl + "/habit";
        editUrl = baseUrl + "/edit";
        addHabitUrl = baseUrl + "/add-habit";
        addSimpleUrl = baseUrl + "/add-habit/simple";
        addQuantityUrl = baseUrl + "/add-habit/quantity";
        addSubmitUrl = baseUrl + "/add-habit/submit";
        editSubmitUrl = baseUrl + "/edit/submit";
        logUrl = baseUrl + "/log";
        deleteUrl = baseUrl + "/delete";
        deleteConfirmUrl = baseUrl + "/delete/confirm";
        pauseUrl = baseUrl + "/pause";
        resumeUrl = baseUrl + "/resume";
        outboxUrl = baseUrl + "/outbox";
    }

    public final String habitUrlFor(String habitId) {
        // The id is appended as a path segment, not a query parameter, which is where HabitRouter
        // reads it with lastPathSegment.
        return habitUrl + "/" + AppUtils.urlEncode(habitId);
    }

    public final String deleteUrlFor(String habitId) {
        return withId(deleteUrl, habitId);
    }

    public final String pauseUrlFor(String habitId) {
        return withId(pauseUrl, habitId);
    }

    public final String resumeUrlFor(String habitId) {
        return withId(resumeUrl, habitId);
    }

    /**
     * For example, logUrlFor("h1", null, 3) gives logUrl + "?id=h1&amount=3". The date is added
     * only when non-empty, and it is not URL-encoded.
     */
    public final String logUrlFor(String habitId, String date, int amount) {
        StringBuffer sb = new StringBuffer(logUrl);
        char sep = '?';
        sb.append(sep).append("id=").append(AppUtils.urlEncode(habitId)); sep = '&';
        if (date != null && date.length() > 0) sb.append(sep).append("date=").append(date);
        sb.append(sep).append("amount=").append(amount);
        return sb.toString();
    }

    public final String editSubmitUrlFor(String habitId, int measure) {
        // HabitFormScreen passes 1 for a quantity habit and 0 for a simple habit.
        return editSubmitUrl + "?id=" + AppUtils.urlEncode(habitId)
                + "&measure=" + measure;
    }

    public final String addSubmitUrlFor(String habitId, int measure) {
        return addSubmitUrl + "?id=" + AppUtils.urlEncode(habitId)
                + "&measure=" + measure;
    }

    private static String withId(String base, String habitId) {
        return base + "?id=" + AppUtils.urlEncode(habitId);
    }

    public static Vector reasonsScreen(HabitSection habits) {
        // Returns null when there is no user id.
        if (habits.module.getUserId().length() == 0) return null;
        String[][] rows = habits.store.getAllRows();
        Vector reasons = new Vector();
        for (int i = 0; i < rows.length; i++) {
            if (OutboxStore.isDeleted(rows[i][0])) continue;
            String r = AppUtils.normalizedReason(rows[i]);
            // Vector.contains dedupes on the normalized reason string.
            if (!reasons.contains(r)) reasons.addElement(r);
        }
        sortReasons(reasons);
        // The grouped style is used only in reduced mode and only when there is at least one
        // reason.
        boolean useGrouped = Settings.isReducedMode() && reasons.size() > 0;
        MenuBuilder mb = new MenuBuilder();
        if (useGrouped) mb.styledTitle(MenuBuilder.LIST_TITLE, "Reasons");
        else mb.title("Reasons");
        mb.backCommand("Back", habits.routes.baseUrl);
        if (reasons.size() == 0) {
            mb.text("No reasons yet.");
            mb.text("Give a habit a reason to group it here.");
            return mb.build();
        }
        for (int i = 0; i < reasons.size(); i++) {
            String r = (String) reasons.elementAt(i);
            // The label is the trimmed raw reason of the first matching row, not the normalized
            // key. The empty key is labelled "No reason" and is linked through the slug
            // "__none__".
            String display = r.length() == 0 ? "No reason" : reasonOf(rows, r);
            display = display + " (" + countForReason(rows, r) + ")";
            String slug = r.length() == 0 ? "__none__" : AppUtils.urlEncode(r);
            String url = habits.routes.baseUrl + "/reasons/" + slug;
            if (useGrouped) mb.styledItem(MenuBuilder.ENTRY, display, "", url);
            else mb.link(display, url);
        }
        return mb.build();
    }

    static String reasonOf(String[][] habitRows, String reason) {

        // Returns the trimmed reason field of the first non-deleted row whose normalized reason
        // equals the key. It returns "" when that field is null or no row matches.
        for (int i = 0; i < habitRows.length; i++) {
            if (OutboxStore.isDeleted(habitRows[i][0])) continue;
            String r = AppUtils.normalizedReason(habitRows[i]);
            if (r.equals(reason)) {
                String[] row = habitRows[i];
                String reasonField = row[2];
                if (reasonField == null) return "";
                return reasonField.trim();
            }
        }
        return "";
    }

    private static int countForReason(String[][] habitRows, String reason) {
        int n = 0;
        for (int i = 0; i < habitRows.length; i++) {
            if (OutboxStore.isDeleted(habitRows[i][0])) continue;
            String r = AppUtils.normalizedReason(habitRows[i]);
            if (r.equals(reason)) n++;
        }
        return n;
    }

    // Insertion sort: named reasons alphabetically, the empty reason last.
    private static void sortReasons(Vector reasons) {
        for (int i = 1; i < reasons.size(); i++) {
            String key = (String) reasons.elementAt(i);
            int j = i - 1;
            while (j >= 0) {
                String cur = (String) reasons.elementAt(j);
                boolean keyEmpty = key.length() == 0;
                boolean curEmpty = cur.length() == 0;
                boolean shift;
                // When exactly one of the two is empty, the element shifts only if cur is the
                // empty one, which moves the empty reason behind named ones. For example,
                // ["b","","a"] ends as ["a","b",""]. compareTo is case-sensitive, so "Z" sorts
                // before "a".
                if (curEmpty != keyEmpty) shift = curEmpty;
                else shift = !curEmpty && cur.compareTo(key) > 0;
                if (!shift) break;
                reasons.setElementAt(reasons.elementAt(j), j + 1);
                j--;
            }
            reasons.setElementAt(key, j + 1);
        }
    }
}
