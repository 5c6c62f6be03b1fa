// Backend stand-in for the PhoneLink habits service (/rmp/v1/habits, starting data habits.txt).
package phonelinkstub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend stand-in (stands in for the PhoneLink habits service, /rmp/v1/habits): per-account habits
 * seeded from habits.txt, the habits bundle with computed rows (streaks, week, schedule), the log,
 * add, edit, pause, resume and delete mutations, and plain fallback screens for the view routes.
 */
public final class HabitService implements Feature {
    private static final String H = "/rmp/v1/habits";
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    private static final Pattern AT = Pattern.compile("\\bat (\\d{1,2})(?::(\\d{2}))? ?(am|pm)?");
    private static final Pattern PER_WEEK = Pattern.compile("(\\d+) ?(?:x|times?) (?:a|per) week");

    private static final class Habit {
        String id, name, reason, schedule, unit;
        int goalDays, target, step;
        boolean quantity, paused;
        LocalDate start;
        final TreeMap<LocalDate, Integer> log = new TreeMap<>();
    }

    private static final class State {
        String token = "" + StubServer.VERSIONS.incrementAndGet();
        Map<String, Habit> habits; // seeded on the first request, relative to the account's today
    }

    /** What a schedule text means: days of the week (Mon = 0), or a weekly quota, plus the day part. */
    private static final class Schedule {
        final boolean[] days = new boolean[7];
        int perWeek, dayPart;
        String cadence;
    }

    private final Map<String, State> states = new HashMap<>();

    @Override
    public String key() {
        return "habits";
    }

    @Override
    public synchronized String token(String account) {
        return states.computeIfAbsent(account, k -> new State()).token;
    }

    @Override
    public synchronized void answer(Req req, Frame out) {
        State s = states.computeIfAbsent(req.account, k -> new State());
        if (s.habits == null) s.habits = seed(req.today);
        String id = req.q("id");
        Habit h = id == null ? null : s.habits.get(id);
        switch (req.path) {
            case "/bundle":
                out.rec(-113, s.token);
                for (Habit x : s.habits.values()) out.rec(-101, row(x, req.today));
                out.rec(-114, H);
                home(s, req.today, out);
                return;
            case "/log": {
                LocalDate day = req.today;
                int amount;
                try {
                    if (req.q("date") != null && !req.q("date").isEmpty()) day = LocalDate.parse(req.q("date"));
                    amount = Math.max(0, Integer.parseInt(req.q("amount") == null ? "" : req.q("amount").trim()));
                } catch (NumberFormatException | DateTimeParseException e) {
                    out.rec(-92, "0", "Couldn't save", "The amount must be a whole number.");
                    return;
                }
                if (h != null) {
                    Integer old = amount == 0 ? h.log.remove(day) : h.log.put(day, amount);
                    if (old == null ? amount != 0 : old != amount) changed(s);
                }
                out.rec(-94);
                return;
            }
            case "/pause":
            case "/resume":
                if (h != null && h.paused != req.path.equals("/pause")) {
                    h.paused = !h.paused;
                    changed(s);
                }
                out.rec(-94);
                return;
            case "/delete":
                if (h != null) {
                    s.habits.remove(id);
                    changed(s);
                }
                out.rec(-94);
                return;
            case "/add-habit/submit":
            case "/edit/submit": {
                boolean add = req.path.equals("/add-habit/submit");
                if (id == null || id.isEmpty() || (!add && h == null)) {
                    out.rec(-92, "0", "Couldn't save", add ? "The habit has no id." : "That habit no longer exists.");
                    return;
                }
                String error = save(s, add && h == null ? new Habit() : h, id, req);
                if (error != null) out.rec(-92, "0", "Couldn't save", error);
                else out.rec(-93, id, add ? H + "/add-habit" : "");
                return;
            }
            default:
                view(s, req, out);
        }
    }

    // ---- state ----------------------------------------------------------------------------------

    private static Map<String, Habit> seed(LocalDate today) {
        Map<String, Habit> habits = new LinkedHashMap<>();
        for (String[] l : StubServer.dataLines("habits.txt", 11)) {
            Habit h = new Habit();
            h.id = l[0];
            h.name = l[1];
            h.reason = l[2];
            h.schedule = l[3];
            h.goalDays = Integer.parseInt(l[4]);
            h.quantity = l[5].equals("1");
            h.target = Integer.parseInt(l[6]);
            h.unit = l[7];
            h.step = Integer.parseInt(l[8]);
            h.paused = l[9].equals("1");
            h.start = today;
            for (String e : l[10].split(",")) {
                if (e.isEmpty()) continue;
                LocalDate d = today.plusDays(Integer.parseInt(e.split(":")[0]));
                h.log.put(d, Integer.parseInt(e.split(":")[1]));
                if (d.isBefore(h.start)) h.start = d;
            }
            habits.put(h.id, h);
        }
        return habits;
    }

    private static void changed(State s) {
        s.token = "" + StubServer.VERSIONS.incrementAndGet();
    }

    /** Applies the form fields to h (new or existing); returns an error text or null. */
    private static String save(State s, Habit h, String id, Req req) {
        String name = req.q("name") == null ? "" : req.q("name").trim();
        if (name.isEmpty()) return "Give the habit a name.";
        boolean quantity = req.q("measure") != null ? "1".equals(req.q("measure")) : h.quantity;
        int goal, target = 1, step = 1;
        try {
            goal = Math.max(0, intOr(req.q("goalDays"), 0));
            if (quantity) {
                target = Math.max(1, intOr(req.q("targetAmount"), 1));
                step = Math.max(1, intOr(req.q("step"), 1));
            }
        } catch (NumberFormatException e) {
            return "Goal, target and step must be whole numbers.";
        }
        String unit = req.q("unit") == null ? "" : req.q("unit").trim();
        if (unit.isEmpty() && req.q("unitCustom") != null) unit = req.q("unitCustom").trim();
        String schedule = req.q("schedule") == null ? "" : req.q("schedule").trim();
        boolean isNew = h.id == null;
        h.id = id;
        h.name = name;
        h.reason = req.q("reason") == null ? "" : req.q("reason").trim();
        h.schedule = schedule.isEmpty() ? "every day" : schedule;
        h.goalDays = goal;
        h.quantity = quantity;
        h.target = target;
        h.step = step;
        h.unit = quantity ? unit : "";
        if (isNew) h.start = req.today;
        s.habits.put(id, h);
        changed(s);
        return null;
    }

    private static int intOr(String v, int def) {
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    // ---- computed fields --------------------------------------------------------------------------

    private static Schedule parse(String text) {
        Schedule s = new Schedule();
        String t = text.toLowerCase(Locale.ROOT).trim();
        String time = null;
        Matcher m = AT.matcher(t);
        if (m.find()) {
            int hour = Integer.parseInt(m.group(1)) % 24;
            if ("pm".equals(m.group(3)) && hour < 12) hour += 12;
            if ("am".equals(m.group(3)) && hour == 12) hour = 0;
            s.dayPart = hour < 12 ? 1 : hour < 17 ? 2 : 3;
            time = m.group(0).substring(3);
        } else if (t.contains("morning")) {
            s.dayPart = 1;
        } else if (t.contains("afternoon")) {
            s.dayPart = 2;
        } else if (t.contains("evening") || t.contains("night")) {
            s.dayPart = 3;
        }
        m = PER_WEEK.matcher(t);
        if (m.find()) s.perWeek = Math.min(7, Math.max(1, Integer.parseInt(m.group(1))));
        for (String word : t.split("[^a-z]+")) {
            if (word.startsWith("weekday")) for (int i = 0; i < 5; i++) s.days[i] = true;
            if (word.startsWith("weekend")) s.days[5] = s.days[6] = true;
            for (int i = 0; i < 7; i++) if (word.length() >= 3 && word.startsWith(DAYS[i])) s.days[i] = true;
        }
        int count = 0;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (!s.days[i]) continue;
            count++;
            names.append(names.length() > 0 ? ", " : "").append(Character.toUpperCase(DAYS[i].charAt(0))).append(DAYS[i].substring(1));
        }
        if (s.perWeek > 0 || count == 0) java.util.Arrays.fill(s.days, true);
        String base = s.perWeek > 0 ? s.perWeek + "x a week"
                : count == 0 || count == 7 ? "Every day"
                : names.toString().equals("Mon, Tue, Wed, Thu, Fri") ? "Weekdays"
                : names.toString().equals("Sat, Sun") ? "Weekends" : names.toString();
        s.cadence = base + (time != null ? " at " + time : "");
        return s;
    }

    private static boolean scheduled(Schedule s, LocalDate d) {
        return s.days[d.getDayOfWeek().getValue() - 1];
    }

    private static boolean done(Habit h, LocalDate d) {
        return h.log.getOrDefault(d, 0) >= (h.quantity ? h.target : 1);
    }

    /** Done scheduled days in a row up to today (or yesterday while today is still open). */
    private static int streak(Habit h, Schedule s, LocalDate today) {
        int n = 0;
        for (LocalDate d = done(h, today) ? today : today.minusDays(1); !d.isBefore(h.start); d = d.minusDays(1)) {
            if (!scheduled(s, d)) continue;
            if (!done(h, d)) break;
            n++;
        }
        return n;
    }

    private static int best(Habit h, Schedule s, LocalDate today) {
        int best = 0, run = 0;
        for (LocalDate d = h.start; !d.isAfter(today); d = d.plusDays(1)) {
            if (!scheduled(s, d)) continue;
            if (done(h, d)) best = Math.max(best, ++run);
            else if (d.isBefore(today)) run = 0;
        }
        return best;
    }

    /** The 23 fields of a habit row (protocol.md §3.4). */
    private static String[] row(Habit h, LocalDate today) {
        Schedule s = parse(h.schedule);
        int streak = streak(h, s, today), best = best(h, s, today), week = 0, weekDays = 0;
        for (LocalDate d = today.with(DayOfWeek.MONDAY); !d.isAfter(today); d = d.plusDays(1)) if (done(h, d)) week++;
        for (boolean b : s.days) if (b) weekDays++;
        int weekTarget = s.perWeek > 0 ? s.perWeek : weekDays;
        boolean doneToday = done(h, today), complete = h.goalDays > 0 && best >= h.goalDays;
        int challengeDay = h.goalDays <= 0 ? 0 : complete ? h.goalDays
                : Math.max(1, Math.min(h.goalDays, streak + (doneToday ? 0 : 1)));
        return new String[] {
            h.id, h.name, h.reason, "" + h.goalDays, "" + s.dayPart, h.paused ? "1" : "0", "",
            s.cadence, h.schedule, s.perWeek == 0 && scheduled(s, today) ? "1" : "0",
            s.perWeek > 0 && (week < s.perWeek || doneToday) ? "1" : "0",
            "" + streak, "" + best, "" + week, "" + weekTarget,
            "" + challengeDay, "" + Math.max(0, h.goalDays), complete ? "1" : "0",
            h.quantity ? "1" : "0", "" + (h.quantity ? h.target : 1), h.unit, "" + (h.quantity ? h.step : 1),
            "" + h.log.getOrDefault(today, 0)
        };
    }

    // ---- fallback screens ---------------------------------------------------------------------------

    /** Paused, done and unscheduled habits are not open today (as in the phone's Today list). */
    private static boolean openToday(Habit h, LocalDate today) {
        String[] r = row(h, today);
        return !h.paused && !done(h, today) && ("1".equals(r[9]) || "1".equals(r[10]));
    }

    private static String logUrl(Habit h, int amount) {
        return H + "/log?id=" + StubServer.enc(h.id) + "&amount=" + amount;
    }

    private static void home(State s, LocalDate today, Frame out) {
        int open = 0;
        for (Habit h : s.habits.values()) if (openToday(h, today)) open++;
        out.rec(-128, "Habits").rec(-120, "Main Menu", "/rmp/v1/menu")
                .rec(20, open > 0 ? "Today (" + open + ")" : "Today", "", H + "/today")
                .rec(20, "Add Habit", "", H + "/add-habit")
                .rec(20, "All Habits", "", H + "/all")
                .rec(20, "Reasons", "", H + "/reasons");
    }

    private static void view(State s, Req req, Frame out) {
        String p = req.path;
        String id = req.q("id");
        if (p.isEmpty()) {
            home(s, req.today, out);
        } else if (p.equals("/today")) {
            out.rec(1, "Today").rec(-120, "Back", H);
            int n = 0;
            for (Habit h : s.habits.values()) {
                if (!openToday(h, req.today)) continue;
                n++;
                int next = h.quantity ? Math.min(h.target, h.log.getOrDefault(req.today, 0) + h.step) : 1;
                out.rec(15, h.name + (h.quantity ? " \u00b7 " + h.log.getOrDefault(req.today, 0) + "/" + h.target + " " + h.unit : ""), logUrl(h, next));
            }
            if (n == 0) out.rec(6, "All done for today.");
        } else if (p.equals("/all") || p.startsWith("/reasons")) {
            String reason = p.startsWith("/reasons/") ? p.substring("/reasons/".length()) : null;
            out.rec(1, p.equals("/all") ? "All Habits" : "Reasons").rec(-120, "Back", H);
            if (s.habits.isEmpty()) out.rec(6, "No habits yet. Add one from the Habits screen.");
            for (Habit h : s.habits.values()) {
                String r = h.reason.trim().toLowerCase(Locale.ROOT);
                if (reason != null && !reason.equals(r.isEmpty() ? "__none__" : r)) continue;
                String label = (p.equals("/reasons") ? (h.reason.isEmpty() ? "No reason" : h.reason) + ": " : "") + h.name;
                out.rec(15, label + (h.paused ? " (paused)" : ""), H + "/habit/" + StubServer.enc(h.id));
            }
        } else if (p.startsWith("/habit/") && s.habits.containsKey(p.substring(7))) {
            Habit h = s.habits.get(p.substring(7));
            String[] r = row(h, req.today);
            out.rec(1, "Habits").rec(-120, "Back", H + "/all").rec(3, h.name);
            if (h.quantity) out.rec(5, r[22] + " / " + h.target + (h.unit.isEmpty() ? "" : " " + h.unit));
            if (done(h, req.today)) out.rec(5, "Done today");
            out.rec(5, "Streak \u00b7 " + r[11] + " days, best " + r[12]);
            out.rec(5, "This week \u00b7 " + r[13] + " of " + r[14]);
            out.rec(5, "Cadence \u00b7 " + r[7]);
            if (!h.reason.isEmpty()) out.rec(5, "Reason \u00b7 " + h.reason);
            if (h.paused) out.rec(5, "Status \u00b7 Paused");
            int target = h.quantity ? h.target : 1;
            if (h.quantity && !done(h, req.today)) {
                out.rec(15, "+" + h.step, logUrl(h, Math.min(target, h.log.getOrDefault(req.today, 0) + h.step)));
            }
            out.rec(15, done(h, req.today) ? "Reset today" : "Complete", logUrl(h, done(h, req.today) ? 0 : target))
                    .rec(15, "Edit", H + "/edit/" + StubServer.enc(h.id))
                    .rec(15, h.paused ? "Resume" : "Pause", H + (h.paused ? "/resume" : "/pause") + "?id=" + StubServer.enc(h.id))
                    .rec(15, "Delete", H + "/delete/confirm?id=" + StubServer.enc(h.id));
        } else if (p.equals("/add-habit")) {
            out.rec(1, "Add habit").rec(-120, "Cancel", H).rec(9, "What kind of habit?")
                    .rec(15, "Simple (tick off)", H + "/add-habit/simple")
                    .rec(15, "Quantity (count to a goal)", H + "/add-habit/quantity");
        } else if (p.equals("/add-habit/simple") || p.equals("/add-habit/quantity")) {
            boolean quantity = p.endsWith("quantity");
            String newId = "h" + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(s.habits.size());
            Habit blank = new Habit();
            blank.name = blank.reason = blank.unit = "";
            blank.schedule = "every day";
            blank.target = blank.step = 1;
            form(out, quantity ? "New quantity habit" : "New simple habit",
                    H + "/add-habit/submit?id=" + newId + "&measure=" + (quantity ? 1 : 0), quantity, blank);
        } else if (p.startsWith("/edit/") && s.habits.containsKey(p.substring(6))) {
            Habit h = s.habits.get(p.substring(6));
            form(out, "Edit habit", H + "/edit/submit?id=" + StubServer.enc(h.id) + "&measure=" + (h.quantity ? 1 : 0), h.quantity, h);
        } else if (p.equals("/delete/confirm") && id != null && s.habits.containsKey(id)) {
            out.rec(1, "Delete Habit").rec(-120, "Cancel", H + "/habit/" + StubServer.enc(id))
                    .rec(16, "Delete", H + "/delete?id=" + StubServer.enc(id))
                    .rec(3, "Delete this habit?").rec(5, "This can't be undone.");
        } else {
            out.rec(1, "Habits").rec(-120, "Back", H).rec(5, "Nothing here: that habit or page doesn't exist.");
        }
    }

    private static void form(Frame out, String title, String submit, boolean quantity, Habit h) {
        out.rec(1, title).rec(-120, "Cancel", H).rec(16, "Save", submit)
                .rec(22, "Name", "name", h.name)
                .rec(22, "Reason (optional)", "reason", h.reason)
                .rec(22, "Schedule", "schedule", h.schedule, "256")
                .rec(9, "e.g. 'every day', 'weekdays at 6pm', '3x a week'.")
                .rec(23, "Goal", "goalDays", "");
        List<String> goals = new ArrayList<>(List.of("0", "21", "30", "100", "365"));
        if (!goals.contains("" + h.goalDays)) goals.add("" + h.goalDays);
        for (String g : goals) out.rec(24, g, g.equals("0") ? "Forever" : g + " days", g.equals("" + h.goalDays) ? "1" : "0");
        out.rec(25);
        if (quantity) {
            out.rec(22, "Target", "targetAmount", "" + h.target)
                    .rec(22, "Step per +", "step", "" + h.step)
                    .rec(22, "Unit", "unit", h.unit);
        }
    }
}
