// Backend stand-in for the PhoneLink server's task services: one account's task data.
package phonelinkstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend stand-in: one account's data in the stand-in for the Todoist, Microsoft To Do and
 * Google Tasks services behind PhoneLink, the loader of the starting data files
 * (tasks-&lt;key&gt;.txt on the classpath) and the due-date words both share.
 */
final class TaskData {

    static final class Task {
        String id, title, desc = "", priority, time = "", repeat = "", project, section = "", parent = "";
        LocalDate due, deadline;
        List<String> labels = new ArrayList<>();
        boolean done;

        Task copy() {
            Task c = new Task();
            c.id = id; c.title = title; c.desc = desc; c.priority = priority; c.time = time;
            c.repeat = repeat; c.project = project; c.section = section; c.parent = parent;
            c.due = due; c.deadline = deadline; c.labels = new ArrayList<>(labels); c.done = done;
            return c;
        }
    }

    static final class Project { String id, name; boolean inbox; }
    static final class Section { String id, name, project; }
    static final class Label { String id, name; }
    static final class Filter { String id, name, query; }
    static final class Step {
        String task, id, title;
        boolean done;
        String key() { return task + "|" + id; }
    }

    // Insertion order is the display order everywhere.
    final Map<String, Task> tasks = new LinkedHashMap<>();
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<String, Section> sections = new LinkedHashMap<>();
    final Map<String, Label> labels = new LinkedHashMap<>();
    final Map<String, Filter> filters = new LinkedHashMap<>();
    final Map<String, Step> steps = new LinkedHashMap<>();
    /** Answers already given to outbox replays, by their aid (the most recent 500). */
    final Map<String, Frame> aids = new LinkedHashMap<String, Frame>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Frame> e) { return size() > 500; }
    };
    long token;
    private int next = 1000;

    String newId(String prefix, Map<String, ?> taken) {
        String id;
        do { id = prefix + (next++); } while (taken.containsKey(id));
        return id;
    }

    String newStepId(String taskId) {
        String id;
        do { id = "st" + (next++); } while (steps.containsKey(taskId + "|" + id));
        return id;
    }

    Project inbox() {
        for (Project p : projects.values()) if (p.inbox) return p;
        return projects.values().iterator().next();
    }

    Label labelNamed(String name) {
        for (Label l : labels.values()) if (l.name.equals(name)) return l;
        return null;
    }

    Label labelNamedIgnoreCase(String name) {
        for (Label l : labels.values()) if (l.name.equalsIgnoreCase(name)) return l;
        return null;
    }

    List<Task> children(String id) {
        List<Task> out = new ArrayList<>();
        for (Task t : tasks.values()) if (id.equals(t.parent)) out.add(t);
        return out;
    }

    /** The task and all its sub-tasks, parents first. */
    List<Task> subtree(Task t) {
        List<Task> out = new ArrayList<>();
        out.add(t);
        for (int i = 0; i < out.size(); i++) out.addAll(children(out.get(i).id));
        return out;
    }

    int depth(Task t) {
        int d = 0;
        for (Task p = tasks.get(t.parent); p != null && d < 64; p = tasks.get(p.parent)) d++;
        return d;
    }

    /** Levels below t: 0 for a task without sub-tasks. */
    int height(Task t) {
        int h = 0;
        for (Task c : children(t.id)) h = Math.max(h, 1 + height(c));
        return h;
    }

    /** Removes the tasks, their sub-tasks and their steps. */
    void deleteTasks(List<Task> roots) {
        for (Task r : roots) {
            if (!tasks.containsKey(r.id)) continue;
            for (Task t : subtree(r)) {
                tasks.remove(t.id);
                steps.values().removeIf(s -> s.task.equals(t.id));
            }
        }
    }

    // ------------------------------------------------------------------ starting data

    /** Loads tasks-&lt;key&gt;.txt; relative dates are taken from today. */
    static TaskData load(String key, String defaultPriority, LocalDate today) {
        String file = "tasks-" + key + ".txt";
        InputStream in = TaskData.class.getClassLoader().getResourceAsStream(file);
        if (in == null) throw new IllegalStateException("backend stand-in: " + file + " not on the classpath");
        TaskData d = new TaskData();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int n = 0;
            while ((line = r.readLine()) != null) {
                n++;
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                String where = file + ":" + n + ": ";
                switch (f[0]) {
                    case "project": {
                        Project p = new Project();
                        p.id = at(f, 1); p.name = at(f, 2); p.inbox = "1".equals(at(f, 3));
                        d.projects.put(p.id, p);
                        break;
                    }
                    case "section": {
                        Section s = new Section();
                        s.id = at(f, 1); s.project = at(f, 2); s.name = at(f, 3);
                        need(d.projects.containsKey(s.project), where + "unknown project " + s.project);
                        d.sections.put(s.id, s);
                        break;
                    }
                    case "label": {
                        Label l = new Label();
                        l.id = at(f, 1); l.name = at(f, 2);
                        d.labels.put(l.id, l);
                        break;
                    }
                    case "filter": {
                        Filter x = new Filter();
                        x.id = at(f, 1); x.name = at(f, 2); x.query = at(f, 3);
                        d.filters.put(x.id, x);
                        break;
                    }
                    case "task": {
                        Task t = new Task();
                        t.id = at(f, 1); t.title = at(f, 2); t.desc = at(f, 3);
                        t.priority = at(f, 4).isEmpty() ? defaultPriority : at(f, 4);
                        t.due = relDate(at(f, 5), today, where);
                        t.time = at(f, 6);
                        t.deadline = relDate(at(f, 7), today, where);
                        for (String l : at(f, 8).split(",")) if (!l.trim().isEmpty()) t.labels.add(l.trim());
                        t.project = at(f, 9); t.section = at(f, 10); t.parent = at(f, 11);
                        t.done = "1".equals(at(f, 12));
                        t.repeat = at(f, 13);
                        if (t.due == null && !t.repeat.isEmpty()) t.due = relDate(t.repeat, today, where);
                        need(!t.id.isEmpty() && t.id.indexOf(',') < 0 && t.id.indexOf('|') < 0, where + "bad task id");
                        need(d.projects.containsKey(t.project), where + "unknown project " + t.project);
                        need(t.section.isEmpty() || d.sections.containsKey(t.section), where + "unknown section");
                        need(t.parent.isEmpty() || d.tasks.containsKey(t.parent), where + "parent must come first");
                        for (String l : t.labels) need(d.labelNamed(l) != null, where + "unknown label " + l);
                        d.tasks.put(t.id, t);
                        break;
                    }
                    case "step": {
                        Step s = new Step();
                        s.task = at(f, 1); s.id = at(f, 2); s.title = at(f, 3); s.done = "1".equals(at(f, 4));
                        need(d.tasks.containsKey(s.task), where + "unknown task " + s.task);
                        d.steps.put(s.key(), s);
                        break;
                    }
                    default:
                        throw new IllegalStateException(where + "unknown record " + f[0]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        need(!d.projects.isEmpty(), file + ": no projects");
        return d;
    }

    private static String at(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("backend stand-in: " + message);
    }

    private static LocalDate relDate(String s, LocalDate today, String where) {
        if (s.isEmpty()) return null;
        Due d = parseDue(s, today);
        need(d != null && d.date != null, where + "bad date " + s);
        return d.date;
    }

    // ------------------------------------------------------------------ due words

    static final class Due {
        LocalDate date;
        String time = "", repeat = "";
    }

    private static final Pattern T12 = Pattern.compile("(?:^| )(?:at )?(\\d{1,2})(?::(\\d{2}))? ?(am|pm)$");
    private static final Pattern T24 = Pattern.compile("(?:^| )(?:at )?(\\d{1,2}):(\\d{2})$");
    private static final Pattern REL = Pattern.compile("([+-]\\d{1,4})|in (\\d{1,4}) (day|days|week|weeks)");
    private static final Pattern ISO = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DAY_MONTH = Pattern.compile("(\\d{1,2}) ([a-z]{3,})(?:,? (\\d{4}))?");
    private static final Pattern MONTH_DAY = Pattern.compile("([a-z]{3,}) (\\d{1,2})(?:,? (\\d{4}))?");

    /**
     * Reads a due text: today/tod, tomorrow/tom, yesterday, +N/-N, in N days|weeks, YYYY-MM-DD,
     * "5 Aug [2026]", "Aug 5", [next] weekday, next week, "every day|week|month|year|&lt;weekday&gt;",
     * daily/weekly/monthly/yearly, each optionally followed by a time (5pm, 5:30pm, 17:00, at 9am).
     * Blank gives a Due without date; text it can't read gives null.
     */
    static Due parseDue(String text, LocalDate today) {
        Due d = new Due();
        String s = text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (s.isEmpty()) return d;
        Matcher m = T12.matcher(s);
        int h = -1, min = 0;
        if (m.find()) {
            h = Integer.parseInt(m.group(1));
            min = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            if (h < 1 || h > 12) return null;
            h = h % 12 + ("pm".equals(m.group(3)) ? 12 : 0);
        } else if ((m = T24.matcher(s)).find()) {
            h = Integer.parseInt(m.group(1));
            min = Integer.parseInt(m.group(2));
            if (h > 23) return null;
        }
        if (h >= 0) {
            if (min > 59) return null;
            d.time = String.format("%02d:%02d", h, min);
            s = s.substring(0, m.start()).trim();
            if (s.isEmpty()) { d.date = today; return d; }
        }
        if (s.equals("daily") || s.equals("weekly") || s.equals("monthly") || s.equals("yearly")) {
            d.repeat = s;
            d.date = today;
            return d;
        }
        if (s.startsWith("every ")) {
            String rest = s.substring(6).trim();
            d.repeat = s;
            DayOfWeek w = weekday(rest);
            d.date = w != null ? nextWeekday(today, w, true) : today;
            return d;
        }
        d.date = date(s, today);
        return d.date == null ? null : d;
    }

    private static LocalDate date(String s, LocalDate today) {
        switch (s) {
            case "today": case "tod": return today;
            case "tomorrow": case "tom": case "tmr": return today.plusDays(1);
            case "yesterday": return today.minusDays(1);
            case "next week": return nextWeekday(today, DayOfWeek.MONDAY, false);
            default: break;
        }
        Matcher m = REL.matcher(s);
        if (m.matches()) {
            if (m.group(1) != null) return today.plusDays(Integer.parseInt(m.group(1)));
            int n = Integer.parseInt(m.group(2));
            return m.group(3).startsWith("week") ? today.plusWeeks(n) : today.plusDays(n);
        }
        try {
            if (ISO.matcher(s).matches()) return LocalDate.parse(s);
            if ((m = DAY_MONTH.matcher(s)).matches()) return dayMonth(m.group(1), m.group(2), m.group(3), today);
            if ((m = MONTH_DAY.matcher(s)).matches() && month(m.group(1)) != null) {
                return dayMonth(m.group(2), m.group(1), m.group(3), today);
            }
        } catch (RuntimeException e) {
            return null;
        }
        boolean next = s.startsWith("next ");
        DayOfWeek w = weekday(next ? s.substring(5) : s);
        return w == null ? null : nextWeekday(today, w, !next);
    }

    /** A date without a year that is already past means next year. */
    private static LocalDate dayMonth(String day, String monthName, String year, LocalDate today) {
        Month mo = month(monthName);
        if (mo == null) return null;
        int dd = Integer.parseInt(day);
        if (year != null) return LocalDate.of(Integer.parseInt(year), mo, dd);
        LocalDate x = LocalDate.of(today.getYear(), mo, dd);
        return x.isBefore(today) ? x.plusYears(1) : x;
    }

    private static Month month(String w) {
        for (Month mo : Month.values()) {
            if (w.length() >= 3 && mo.getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ROOT).startsWith(w)) return mo;
        }
        return null;
    }

    private static DayOfWeek weekday(String w) {
        for (DayOfWeek d : DayOfWeek.values()) {
            if (w.length() >= 3 && d.getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ROOT).startsWith(w)) return d;
        }
        return null;
    }

    private static LocalDate nextWeekday(LocalDate today, DayOfWeek w, boolean includeToday) {
        LocalDate x = includeToday ? today : today.plusDays(1);
        while (x.getDayOfWeek() != w) x = x.plusDays(1);
        return x;
    }

    /**
     * The service's due string (task field 7): the repeat, or today/tomorrow/yesterday, or "5 Aug"
     * (with the year when past or in another year), plus the time. parseDue reads it back to the same date.
     */
    static String dueString(Task t, LocalDate today) {
        if (t.due == null) return "";
        String s;
        if (!t.repeat.isEmpty()) s = t.repeat;
        else if (t.due.equals(today)) s = "today";
        else if (t.due.equals(today.plusDays(1))) s = "tomorrow";
        else if (t.due.equals(today.minusDays(1))) s = "yesterday";
        else s = shortDate(t.due, today, t.due.isBefore(today));
        return t.time.isEmpty() ? s : s + " " + t.time;
    }

    /** "5 Aug", or "5 Aug 2026" when asked or in another year. */
    static String shortDate(LocalDate x, LocalDate today, boolean withYear) {
        String s = x.getDayOfMonth() + " " + x.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        return withYear || x.getYear() != today.getYear() ? s + " " + x.getYear() : s;
    }

    /** "Tue 10 Dec". */
    static String dayName(LocalDate x, LocalDate today) {
        return x.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + shortDate(x, today, false);
    }

    static Map<String, Integer> preorder(TaskData d) {
        Map<String, List<Task>> kids = new HashMap<>();
        List<Task> roots = new ArrayList<>();
        for (Task t : d.tasks.values()) {
            if (t.parent.isEmpty() || !d.tasks.containsKey(t.parent)) roots.add(t);
            else kids.computeIfAbsent(t.parent, k -> new ArrayList<>()).add(t);
        }
        Map<String, Integer> pre = new HashMap<>();
        List<Task> stack = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) stack.add(roots.get(i));
        while (!stack.isEmpty()) {
            Task t = stack.remove(stack.size() - 1);
            pre.put(t.id, pre.size());
            List<Task> k = kids.getOrDefault(t.id, List.of());
            for (int i = k.size() - 1; i >= 0; i--) stack.add(k.get(i));
        }
        return pre;
    }
}
