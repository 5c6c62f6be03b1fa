/*
 * Maps a requested URL to a screen Vector, and returns null for unmatched paths or for ids that
 * are missing. Exact routes compare the path with its query stripped, while prefix routes test the
 * full URL and take the id from its last path segment. Form routes decode their field values from
 * query parameters and hand them to HabitFormScreen. The outbox-remove route deletes an outbox
 * entry as a side effect and then renders the outbox. The class also builds the
 * delete-confirmation screen and the outbox listing.
 */
import java.util.Vector;

public class HabitRouter implements TaskLister {

    private final HabitSection habits;

    public HabitRouter(HabitSection sec) {
        this.habits = sec;
    }

    public final Vector listItems(String url) {
        if (url == null) return null;
        // The stripped path is used only for equality checks. Prefix checks and lastPathSegment
        // work on the original URL.
        String u = UrlBuilder.stripQuery(url);
        if (u == null) return null;
        if (u.equals(habits.basePath)) return CachedTable.buildMainMenu(habits);
        if (u.equals(habits.basePath + "/today")) return Poly1305State.todayMenu(habits);
        if (u.equals(habits.basePath + "/all")) return AppUtils.habitMenu(habits);
        if (u.equals(habits.basePath + "/reasons")) return HabitRoutes.reasonsScreen(habits);
        // Because the exact "/reasons" check comes first, this branch only sees URLs with
        // something after the slash. An empty segment falls back to the reasons list.
        if (url.startsWith(habits.basePath + "/reasons/")) {
            String enc = UrlBuilder.lastPathSegment(url);
            if (enc == null || enc.length() == 0) return HabitRoutes.reasonsScreen(habits);
            return CachedTable.buildReasonsMenu(habits, enc);
        }
        // Removal happens while rendering, so opening the same URL again finds no matching entry
        // and just shows the outbox. The "d" parameter is the entry's date, and it is matched
        // together with the id.
        if (url.startsWith(habits.basePath + "/outbox/remove/")) {
            String enc = UrlBuilder.lastPathSegment(url);
            if (enc == null || enc.length() == 0) return outboxScreen(habits);
            OutboxStore.removeEntry(enc, AppUtils.urlDecode(AppUtils.queryParam(url, "d")));
            return outboxScreen(habits);
        }
        if (u.equals(habits.basePath + "/outbox")) return outboxScreen(habits);
        if (u.equals(habits.basePath + "/add-habit")) return HabitFormScreen.addHabitScreen(habits);
        if (u.equals(habits.basePath + "/add-habit/simple")) {
            return HabitFormScreen.newSimpleHabit(habits,
                    AppUtils.urlDecode(AppUtils.queryParam(url, "name")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "reason")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "schedule")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "goalDays")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "targetAmount")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "unit")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "step")));
        }
        if (u.equals(habits.basePath + "/add-habit/quantity")) {
            return HabitFormScreen.newQuantityHabit(habits,
                    AppUtils.urlDecode(AppUtils.queryParam(url, "name")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "reason")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "schedule")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "goalDays")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "targetAmount")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "unit")),
                    AppUtils.urlDecode(AppUtils.queryParam(url, "step")));
        }
        if (u.equals(habits.basePath + "/delete/confirm")) {
            // The id comes from the query here, unlike the path-segment ids the other routes use.
            String id = AppUtils.urlDecode(AppUtils.queryParam(url, "id"));
            if (id == null || id.length() == 0) return null;
            return buildDeleteConfirm(habits, id);
        }
        if (url.startsWith(habits.basePath + "/habit/")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) return null;
            return AppUtils.habitMenuFor(habits, id);
        }
        // Submit URLs under "/edit/submit" are excluded so they are never read as an edit id.
        if (url.startsWith(habits.basePath + "/edit/")
                && !url.startsWith(habits.basePath + "/edit/submit")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) return null;
            String name = AppUtils.urlDecode(AppUtils.queryParam(url, "name"));
            // A non-blank name means the form is being re-shown with values from the URL. Without
            // one, the form is filled from the stored row.
            if (name != null && name.trim().length() > 0) {
                return HabitFormScreen.editHabitForm(habits, id, name,
                        AppUtils.urlDecode(AppUtils.queryParam(url, "reason")),
                        AppUtils.urlDecode(AppUtils.queryParam(url, "schedule")),
                        AppUtils.urlDecode(AppUtils.queryParam(url, "goalDays")),
                        AppUtils.urlDecode(AppUtils.queryParam(url, "targetAmount")),
                        AppUtils.urlDecode(AppUtils.queryParam(url, "unit")),
                        AppUtils.urlDecode(AppUtils.queryParam(url, "step")));
            }
            return HabitFormScreen.editHabitScreen(habits, id);
        }
        return null;
    }

    static Vector buildDeleteConfirm(HabitSection habits, String id) {
        // Cancel returns to the habit's own screen, and Delete points at that habit's delete URL.
        if (id == null || id.length() == 0) return null;
        return new MenuBuilder()
                .title("Delete Habit")
                .backCommand("Cancel", habits.routes.habitUrlFor(id))
                .actionCommand("Delete", habits.routes.deleteUrlFor(id))
                .heading("Delete this habit?")
                .text("This can't be undone.")
                .build();
    }

    public static Vector outboxScreen(HabitSection habits) {
        MenuBuilder mb = new MenuBuilder().title("Outbox")
                .backCommand("Back", habits.routes.baseUrl);
        // Each row holds the habit id, the status, the date and the amount, in that order.
        Vector entries = OutboxStore.pendingRows();
        if (entries.size() == 0) {
            mb.text("Nothing waiting to send");
            return mb.build();
        }
        mb.text("Sends when sync");
        String today = Main.utcDateString();
        for (int i = 0; i < entries.size(); i++) {
            String[] r = (String[]) entries.elementAt(i);
            String hid = r[0];
            String date = r[2];
            // When the store has no row for the id, the raw id is shown instead of a name.
            String habitName = hid;
            String[] h = habits.store.getRowByKey(hid);
            if (h != null) habitName = h[1];
            String label = OutboxStore.statusLabel(r[1]) + ": " + habitName;
            // The date is appended after a middle dot only when it is non-empty and differs from
            // today's UTC date.
            if (date.length() > 0 && !date.equals(today)) label = label + " \u00b7 " + date;
            mb.subheading(label);
            // The id goes into the path and the date goes into "d", both URL-encoded. This is the
            // form the remove branch of listItems decodes.
            mb.link("Remove from Outbox",
                    habits.routes.outboxUrl + "/remove/"
                            + AppUtils.urlEncode(hid)
                            + "?d=" + AppUtils.urlEncode(date));
        }
        return mb.build();
    }
}
