// Backend stand-in for the PhoneLink server's task services: bundles and screens.
package phonelinkstub;

import static phonelinkstub.TaskService.enc;
import static phonelinkstub.TaskService.lower;
import static phonelinkstub.TaskService.nz;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import phonelinkstub.TaskData.Filter;
import phonelinkstub.TaskData.Label;
import phonelinkstub.TaskData.Project;
import phonelinkstub.TaskData.Section;
import phonelinkstub.TaskData.Step;
import phonelinkstub.TaskData.Task;

/**
 * Backend stand-in: what the PhoneLink server's task services (Todoist, Microsoft To Do,
 * Google Tasks) show: the bundle (tables, list headers and rows, the Today page), the confirm
 * screens and the plain fallback views and forms, all computed from the account's TaskData.
 */
final class TaskViews {

    private final TaskService s;

    TaskViews(TaskService s) {
        this.s = s;
    }

    /** One list row: a task at some indent, or a heading ("S"). */
    static final class Row {
        final String kind, heading;
        final Task task;
        final int indent;
        Row(String kind, String heading, Task task, int indent) {
            this.kind = kind; this.heading = heading; this.task = task; this.indent = indent;
        }
    }

    static final class View {
        String key, title, cap2 = "", cap3 = "", note = "", empty1 = "", empty2 = "";
        boolean showProject, showDate;
        final List<Row> rows = new ArrayList<>();
        int count() {
            int n = 0;
            for (Row r : rows) if (r.task != null) n++;
            return n;
        }
    }

    // ------------------------------------------------------------------ lists

    List<String> viewKeys(TaskData d) {
        List<String> keys = new ArrayList<>(Arrays.asList("today", "inbox", "upcoming", "overdue", "completed"));
        for (Project p : d.projects.values()) keys.add("project:" + p.id);
        if (s.hasLabels) for (Label l : d.labels.values()) keys.add("label:" + l.name);
        if (s.hasFilters) for (Filter f : d.filters.values()) keys.add("filter:" + f.id);
        return keys;
    }

    /** The list behind a view key, or null for an unknown key. */
    View view(TaskData d, String vk, LocalDate today) {
        Map<String, Integer> pre = TaskData.preorder(d);
        Comparator<Task> byPre = Comparator.comparing(t -> pre.get(t.id));
        Comparator<Task> byDue = Comparator.comparing((Task t) -> t.due, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(t -> t.time.isEmpty() ? "99" : t.time).thenComparing(byPre);
        List<Task> open = new ArrayList<>();
        for (Task t : d.tasks.values()) if (!t.done) open.add(t);
        View v = new View();
        v.key = vk;
        switch (vk) {
            case "today": {
                v.title = "Today";
                v.showProject = true;
                List<Task> over = pick(open, t -> t.due != null && t.due.isBefore(today), byDue);
                if (!over.isEmpty()) heading(v, "Overdue");
                arrange(d, over, pre, v);
                if (!over.isEmpty()) heading(v, "Today · " + TaskData.dayName(today, today));
                arrange(d, pick(open, t -> today.equals(t.due), byDue), pre, v);
                v.cap2 = TaskData.dayName(today, today);
                v.cap3 = countText(v.count());
                v.empty1 = "Nothing due today.";
                v.empty2 = "Enjoy your day.";
                return v;
            }
            case "upcoming": {
                v.title = "Upcoming";
                v.showProject = true;
                TreeMap<LocalDate, List<Task>> days = new TreeMap<>();
                for (Task t : pick(open, t -> t.due != null && t.due.isAfter(today), byDue)) {
                    days.computeIfAbsent(t.due, k -> new ArrayList<>()).add(t);
                }
                for (Map.Entry<LocalDate, List<Task>> e : days.entrySet()) {
                    String day = TaskData.dayName(e.getKey(), today);
                    heading(v, e.getKey().equals(today.plusDays(1)) ? "Tomorrow · " + day : day);
                    arrange(d, e.getValue(), pre, v);
                }
                v.empty1 = "Nothing coming up.";
                break;
            }
            case "overdue":
                v.title = "Overdue";
                v.showProject = v.showDate = true;
                arrange(d, pick(open, t -> t.due != null && t.due.isBefore(today), byDue), pre, v);
                v.empty1 = "Nothing overdue.";
                break;
            case "completed": {
                v.title = "Completed";
                v.showProject = true;
                List<Task> done = new ArrayList<>();
                for (Task t : d.tasks.values()) if (t.done) done.add(t);
                arrange(d, pick(done, t -> true, byPre), pre, v);
                v.empty1 = "No completed tasks.";
                break;
            }
            case "inbox":
                projectRows(d, d.inbox(), open, pre, byPre, v);
                v.title = s.inboxWord;
                break;
            default:
                if (vk.startsWith("project:") && d.projects.containsKey(vk.substring(8))) {
                    projectRows(d, d.projects.get(vk.substring(8)), open, pre, byPre, v);
                } else if (vk.startsWith("label:") && s.hasLabels && d.labelNamed(vk.substring(6)) != null) {
                    String name = vk.substring(6);
                    v.title = s.labelPrefix + name;
                    v.showProject = v.showDate = true;
                    arrange(d, pick(open, t -> t.labels.contains(name), byPre), pre, v);
                    v.empty1 = "No tasks with this " + lower(s.labelWord) + ".";
                } else if (vk.startsWith("filter:") && s.hasFilters && d.filters.containsKey(vk.substring(7))) {
                    Filter f = d.filters.get(vk.substring(7));
                    v.title = f.name;
                    v.showProject = v.showDate = true;
                    arrange(d, pick(open, t -> matches(d, f.query, t, today), byDue), pre, v);
                    v.empty1 = "No tasks match this filter.";
                } else {
                    return null;
                }
        }
        v.note = countText(v.count());
        return v;
    }

    private void projectRows(TaskData d, Project p, List<Task> open, Map<String, Integer> pre, Comparator<Task> byPre, View v) {
        v.title = p.name;
        v.showDate = true;
        arrange(d, pick(open, t -> t.project.equals(p.id) && !d.sections.containsKey(t.section), byPre), pre, v);
        for (Section sec : d.sections.values()) {
            if (!sec.project.equals(p.id)) continue;
            List<Task> in = pick(open, t -> t.project.equals(p.id) && t.section.equals(sec.id), byPre);
            if (in.isEmpty()) continue;
            heading(v, sec.name);
            arrange(d, in, pre, v);
        }
        v.empty1 = "No tasks in this " + lower(s.projectWord) + ".";
        v.empty2 = "Add one with Add Task.";
    }

    private static List<Task> pick(List<Task> from, Predicate<Task> p, Comparator<Task> order) {
        List<Task> out = new ArrayList<>();
        for (Task t : from) if (p.test(t)) out.add(t);
        out.sort(order);
        return out;
    }

    private static void heading(View v, String text) {
        v.rows.add(new Row("S", text, null, 0));
    }

    /**
     * Adds the tasks in order, each listed task's listed sub-tasks right under it; the indent is
     * the number of listed ancestors (the sub-task depth when the whole tree is listed).
     */
    private static void arrange(TaskData d, List<Task> sel, Map<String, Integer> pre, View v) {
        Map<String, Task> in = new HashMap<>();
        for (Task t : sel) in.put(t.id, t);
        Map<String, List<Task>> kids = new HashMap<>();
        List<Task> roots = new ArrayList<>();
        for (Task t : sel) {
            Task a = d.tasks.get(t.parent);
            for (int guard = 0; a != null && !in.containsKey(a.id) && guard < 64; guard++) a = d.tasks.get(a.parent);
            if (a == null || !in.containsKey(a.id)) roots.add(t);
            else kids.computeIfAbsent(a.id, k -> new ArrayList<>()).add(t);
        }
        for (List<Task> k : kids.values()) k.sort(Comparator.comparing(t -> pre.get(t.id)));
        for (Task r : roots) emit(r, 0, kids, v);
    }

    private static void emit(Task t, int depth, Map<String, List<Task>> kids, View v) {
        v.rows.add(new Row("T", "", t, depth));
        for (Task k : kids.getOrDefault(t.id, List.of())) emit(k, depth + 1, kids, v);
    }

    /** Filter query: OR-groups split by ',' of AND-terms split by '&amp;'. */
    private boolean matches(TaskData d, String query, Task t, LocalDate today) {
        for (String group : query.split(",")) {
            boolean all = true;
            for (String term : group.split("&")) all &= term(d, term.trim().toLowerCase(), t, today);
            if (all) return true;
        }
        return false;
    }

    private boolean term(TaskData d, String term, Task t, LocalDate today) {
        if (term.equals("today")) return today.equals(t.due);
        if (term.equals("overdue")) return t.due != null && t.due.isBefore(today);
        if (term.equals("nodate")) return t.due == null;
        if (term.matches("p[1-4]")) return t.priority.equals(Integer.toString(5 - (term.charAt(1) - '0')));
        if (term.startsWith("@")) {
            for (String l : t.labels) if (l.equalsIgnoreCase(term.substring(1))) return true;
            return false;
        }
        if (term.startsWith("#")) {
            Project p = d.projects.get(t.project);
            return p != null && p.name.replace(" ", "").equalsIgnoreCase(term.substring(1));
        }
        return false;
    }

    private static String countText(int n) {
        return n == 0 ? "No tasks" : n == 1 ? "1 task" : n + " tasks";
    }

    // ------------------------------------------------------------------ bundle

    void bundle(TaskData d, LocalDate today, Frame out) {
        out.rec(-113, Long.toString(d.token));
        for (Task t : d.tasks.values()) {
            out.rec(-108, t.id, t.title, t.desc, s.priorities.length > 0 ? t.priority : s.defaultPriority,
                    t.due == null ? "" : t.due.toString(), t.due == null ? "" : t.time, "",
                    s.naturalDue ? TaskData.dueString(t, today) : "",
                    t.deadline == null ? "" : t.deadline.toString(), csv(t.labels), t.project, t.section, t.parent,
                    "", "", "", t.due == null ? "" : t.repeat, t.done ? "1" : "0");
        }
        for (Project p : d.projects.values()) out.rec(-107, p.id, p.name, "", p.inbox ? "1" : "0", "", "", "");
        for (Label l : d.labels.values()) out.rec(-106, l.id, l.name, "", "");
        List<View> views = new ArrayList<>();
        for (String k : viewKeys(d)) views.add(view(d, k, today));
        if (s.hasFilters) {
            for (Filter f : d.filters.values()) {
                out.rec(-105, f.id, f.name, f.query, "", "", Integer.toString(view(d, "filter:" + f.id, today).count()));
            }
        }
        for (Step st : d.steps.values()) out.rec(-100, st.key(), st.task, st.title, st.done ? "1" : "0", "");
        for (Section sec : d.sections.values()) out.rec(-99, sec.id, sec.name, sec.project, "");
        for (View v : views) {
            out.rec(-103, v.key, v.title, v.cap2, v.cap3, "", v.note, "", v.empty1, v.empty2, "",
                    v.showProject ? "1" : "0", v.showDate ? "1" : "0");
        }
        for (View v : views) {
            for (Row r : v.rows) {
                if (r.task != null) out.rec(-102, v.key, "T", r.task.id, "", Integer.toString(r.indent), "");
                else out.rec(-102, v.key, r.kind, r.heading, "", "", "");
            }
        }
        out.rec(-114, s.base + "/today");
        listScreen(d, views.get(0), today, out);
    }

    /** Labels as the client's AppUtils.splitEscapedCsv reads them. */
    static String csv(List<String> items) {
        StringBuilder b = new StringBuilder();
        for (String i : items) {
            if (b.length() > 0) b.append(',');
            b.append(i.replace("\\", "\\\\").replace(",", "\\,"));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ screens

    void screen(TaskData d, Req q, String path, Frame out) {
        LocalDate today = q.today;
        String from = navigable(q.q("from")) ? q.q("from") : "today";
        String chain = nz(q.q("chain"));
        switch (path) {
            case "": home(d, today, out); return;
            case "/today": case "/inbox": case "/upcoming": case "/overdue": case "/completed":
                listScreen(d, view(d, path.substring(1), today), today, out);
                return;
            case "/projects": projects(d, out); return;
            case "/labels": labels(d, out); return;
            case "/filters": filters(d, today, out); return;
            case "/add-task": addForm(d, q, out); return;
            case "/quick-add":
                out.rec(1, "Quick Add").rec(-120, "Lists", s.base).rec(16, "Save", s.base + "/quick-add/submit");
                if (q.q("added") != null) out.rec(8, "Task added");
                out.rec(22, "What needs doing?", "content", nz(q.q("content")), Integer.toString(s.titleLimit));
                out.rec(9, "Tips: today, tomorrow 5pm, every Mon, p1-p4, #Project, @label, // note");
                return;
            case "/projects/new":
                nameForm("New " + s.projectWord, s.projectWord + " name", "name", nz(q.q("name")),
                        s.base + "/projects/new/submit", s.projectsWord, s.base + "/projects",
                        q.q("created") != null ? s.projectWord + " created" : null, out);
                return;
            case "/projects/rename": {
                Project p = d.projects.get(nz(q.q("id")));
                nameForm("Rename " + s.projectWord, s.projectWord + " name", "name",
                        q.q("name") != null ? q.q("name") : p != null ? p.name : "",
                        s.base + "/projects/rename/submit?id=" + enc(q.q("id")), s.projectsWord, s.base + "/projects", null, out);
                return;
            }
            case "/labels/new":
                nameForm("New " + s.labelWord, s.labelWord + " name", "name", nz(q.q("name")),
                        s.base + "/labels/new/submit", s.labelsWord, s.base + "/labels",
                        q.q("created") != null ? s.labelWord + " created" : null, out);
                return;
            case "/labels/rename":
                nameForm("Rename " + s.labelWord, s.labelWord + " name", "name", nz(q.q("name")),
                        s.base + "/labels/rename/submit?old=" + enc(q.q("name")), s.labelsWord, s.base + "/labels", null, out);
                return;
            case "/sections": sections(d, nz(q.q("project")), out); return;
            case "/sections/new":
                nameForm("New Section", "Section name", "name", "",
                        s.base + "/sections/new/submit?project=" + enc(q.q("project")), "Sections",
                        s.base + "/sections?project=" + enc(q.q("project")), q.q("created") != null ? "Section created" : null, out);
                return;
            case "/sections/rename":
                nameForm("Rename Section", "Section name", "name", nz(q.q("name")),
                        s.base + "/sections/rename/submit?id=" + enc(q.q("id")) + "&project=" + enc(q.q("project")),
                        "Sections", s.base + "/sections?project=" + enc(q.q("project")), null, out);
                return;
            case "/step/add":
                nameForm("Add Step", "Step", "title", "", s.base + "/step/add/submit?task=" + enc(q.q("task"))
                        + "&from=" + enc(from) + chainParam(chain), "Task", taskUrl(nz(q.q("task")), from, chain), null, out);
                return;
            case "/step/rename":
                nameForm("Rename Step", "Step", "title", nz(q.q("name")), s.base + "/step/rename/submit?step="
                        + enc(q.q("step")) + "&from=" + enc(from) + chainParam(chain), "Task",
                        taskUrl(nz(q.q("task")), from, chain), null, out);
                return;
            case "/section/pick": sectionPick(d, q, from, chain, out); return;
            case "/reparent/pick": reparentPick(d, q, from, chain, out); return;
            case "/delete/confirm": deleteConfirm(d, q, chain, out); return;
            case "/projects/delete/confirm": {
                Project p = d.projects.get(nz(q.q("id")));
                String pname = p != null ? p.name : nz(q.q("name"));
                out.rec(1, "Delete " + s.projectWord).rec(-120, "Cancel", s.base + "/project/" + enc(q.q("id")));
                if (p == null) { out.rec(5, "This " + lower(s.projectWord) + " no longer exists."); return; }
                if (p.inbox) { out.rec(5, "The " + p.name + " " + lower(s.projectWord) + " can't be deleted."); return; }
                int n = 0;
                for (Task t : d.tasks.values()) if (t.project.equals(p.id)) n++;
                out.rec(16, "Delete", s.base + "/projects/delete?id=" + enc(p.id)).rec(3, "Delete " + pname + "?")
                   .rec(5, n == 0 ? "This can't be undone." : "This also deletes its " + countText(n).toLowerCase() + ", and can't be undone.");
                return;
            }
            case "/labels/delete/confirm": {
                String nm = nz(q.q("name"));
                int n = 0;
                for (Task t : d.tasks.values()) if (t.labels.contains(nm)) n++;
                out.rec(1, "Delete " + s.labelWord).rec(-120, "Cancel", s.base + "/label/" + enc(nm));
                if (d.labelNamed(nm) == null) { out.rec(5, "This " + lower(s.labelWord) + " no longer exists."); return; }
                out.rec(16, "Delete", s.base + "/labels/delete?name=" + enc(nm)).rec(3, "Delete " + s.labelPrefix + nm + "?")
                   .rec(5, "It is taken off " + countText(n).toLowerCase() + "; the tasks stay.");
                return;
            }
            case "/sections/delete/confirm": {
                Section sec = d.sections.get(nz(q.q("id")));
                String pid = sec != null ? sec.project : nz(q.q("project"));
                out.rec(1, "Delete Section").rec(-120, "Cancel", s.base + "/sections?project=" + enc(pid));
                if (sec == null) { out.rec(5, "This section no longer exists."); return; }
                int n = 0;
                for (Task t : d.tasks.values()) if (t.section.equals(sec.id)) n++;
                out.rec(16, "Delete", s.base + "/sections/delete?id=" + enc(sec.id) + "&project=" + enc(pid))
                   .rec(3, "Delete " + sec.name + "?")
                   .rec(5, n == 0 ? "This can't be undone." : "This also deletes its " + countText(n).toLowerCase() + ", and can't be undone.");
                return;
            }
            default:
                break;
        }
        int slash = path.indexOf('/', 1);
        String seg = slash > 0 ? path.substring(slash + 1) : ""; // the core passes the path decoded
        View v = null;
        if (path.startsWith("/project/")) v = view(d, "project:" + seg, today);
        else if (path.startsWith("/label/")) v = view(d, "label:" + seg, today);
        else if (path.startsWith("/filter/")) v = view(d, "filter:" + seg, today);
        if (v != null) {
            listScreen(d, v, today, out);
        } else if (path.startsWith("/task/") && d.tasks.containsKey(seg)) {
            taskScreen(d, d.tasks.get(seg), from, chain, today, out);
        } else if (path.startsWith("/edit/") && d.tasks.containsKey(seg)) {
            Task t = d.tasks.get(seg);
            boolean prefill = !nz(q.q("title")).trim().isEmpty();
            out.rec(1, "Edit Task").rec(-120, "Task", taskUrl(t.id, from, chain))
               .rec(16, "Save", s.base + "/edit/submit?id=" + enc(t.id) + "&from=" + enc(from) + chainParam(chain));
            if (prefill) {
                taskFields(d, out, q.q("title"), nz(q.q("description")), nz(q.q("due")), nz(q.q("deadline")),
                        q.q("priority"), q.q("project"), q.all("labels"), s.projectOnEdit);
            } else {
                taskFields(d, out, t.title, t.desc, s.naturalDue ? TaskData.dueString(t, today) : t.due == null ? "" : t.due.toString(),
                        t.deadline == null ? "" : t.deadline.toString(), t.priority, t.project, t.labels, s.projectOnEdit);
            }
        } else {
            out.rec(1, "Not found").rec(-120, s.name, s.base).rec(3, "Nothing here")
               .rec(5, "This page doesn't exist, or what it showed was deleted.");
        }
    }

    private void home(TaskData d, LocalDate today, Frame out) {
        out.rec(-128, s.name).rec(-120, "Main Menu", "/rmp/v1/menu").rec(17, s.base);
        for (String[] sc : s.shortcuts) {
            int n = sc[3].isEmpty() ? 0 : view(d, sc[3], today).count();
            out.rec(20, n > 0 ? sc[0] + " (" + n + ")" : sc[0], sc[1], s.base + sc[2]);
        }
    }

    /** A list view as a plain List: title, back to the service home, one entry per task. */
    private void listScreen(TaskData d, View v, LocalDate today, Frame out) {
        out.rec(-128, v.title).rec(-120, "Lists", s.base).rec(17, viewUrl(v.key));
        for (Row r : v.rows) {
            if (r.task == null) continue;
            out.rec(20, "·".repeat(r.indent) + (r.indent > 0 ? " " : "") + describe(d, r.task, v, r.indent, today), "",
                    s.base + "/task/" + enc(r.task.id) + "?from=" + enc(v.key));
        }
        if (v.count() == 0) out.rec(20, v.empty1.isEmpty() ? "Nothing here." : v.empty1, "", s.base);
        if (v.key.startsWith("project:")) {
            Project p = d.projects.get(v.key.substring(8));
            if (s.hasSections) out.rec(20, "Sections", "", s.base + "/sections?project=" + enc(p.id));
            if (!p.inbox) {
                String q = "?id=" + enc(p.id) + "&name=" + enc(p.name);
                out.rec(20, "Rename this " + lower(s.projectWord), "", s.base + "/projects/rename" + q);
                out.rec(20, "Delete this " + lower(s.projectWord), "", s.base + "/projects/delete/confirm" + q);
            }
        } else if (v.key.startsWith("label:")) {
            String nm = enc(v.key.substring(6));
            out.rec(20, "Rename this " + lower(s.labelWord), "", s.base + "/labels/rename?name=" + nm);
            out.rec(20, "Delete this " + lower(s.labelWord), "", s.base + "/labels/delete/confirm?name=" + nm);
        }
    }

    private String describe(TaskData d, Task t, View v, int indent, LocalDate today) {
        StringBuilder b = new StringBuilder(t.title);
        if (v.showDate && t.due != null) b.append(" · ").append(TaskData.shortDate(t.due, today, false));
        if (!t.time.isEmpty() && t.due != null) b.append(" · ").append(t.time);
        Project p = d.projects.get(t.project);
        if (v.showProject && indent == 0 && p != null) b.append(" · ").append(p.inbox ? "" : s.projectPrefix).append(p.name);
        if (t.deadline != null) b.append(" · by ").append(TaskData.shortDate(t.deadline, today, false));
        for (String l : t.labels) b.append(" · ").append(s.labelPrefix).append(l);
        return b.toString();
    }

    private void projects(TaskData d, Frame out) {
        Map<String, Integer> open = new HashMap<>();
        for (Task t : d.tasks.values()) if (!t.done) open.merge(t.project, 1, Integer::sum);
        out.rec(-128, s.projectsWord).rec(-120, "Lists", s.base).rec(17, s.base + "/projects")
           .rec(20, "New " + s.projectWord, "", s.base + "/projects/new");
        for (Project p : d.projects.values()) {
            if (p.inbox) continue;
            out.rec(20, s.projectPrefix + p.name + " (" + open.getOrDefault(p.id, 0) + ")", "", s.base + "/project/" + enc(p.id));
        }
    }

    private void labels(TaskData d, Frame out) {
        out.rec(-128, s.labelsWord).rec(-120, "Lists", s.base).rec(17, s.base + "/labels");
        if (!s.hasLabels) {
            out.rec(20, s.name + " has no " + lower(s.labelsWord) + ".", "", s.base);
            return;
        }
        out.rec(20, "New " + s.labelWord, "", s.base + "/labels/new");
        for (Label l : d.labels.values()) {
            int n = 0;
            for (Task t : d.tasks.values()) if (!t.done && t.labels.contains(l.name)) n++;
            out.rec(20, s.labelPrefix + l.name + " (" + n + ")", "", s.base + "/label/" + enc(l.name));
        }
    }

    private void filters(TaskData d, LocalDate today, Frame out) {
        out.rec(-128, "Filters").rec(-120, "Lists", s.base).rec(17, s.base + "/filters");
        if (!s.hasFilters || d.filters.isEmpty()) {
            out.rec(20, "No saved filters.", "", s.base);
            return;
        }
        for (Filter f : d.filters.values()) {
            out.rec(20, f.name + " (" + view(d, "filter:" + f.id, today).count() + ")", "", s.base + "/filter/" + enc(f.id));
        }
    }

    private void sections(TaskData d, String pid, Frame out) {
        out.rec(-128, "Sections").rec(-120, s.projectWord, s.base + "/project/" + enc(pid))
           .rec(17, s.base + "/sections?project=" + enc(pid))
           .rec(20, "New section", "", s.base + "/sections/new?project=" + enc(pid));
        for (Section sec : d.sections.values()) {
            if (!sec.project.equals(pid)) continue;
            String q = "?id=" + enc(sec.id) + "&project=" + enc(pid) + "&name=" + enc(sec.name);
            out.rec(20, "Rename " + sec.name, "", s.base + "/sections/rename" + q);
            out.rec(20, "Delete " + sec.name, "", s.base + "/sections/delete/confirm" + q);
        }
    }

    private void sectionPick(TaskData d, Req q, String from, String chain, Frame out) {
        String task = nz(q.q("task"));
        String set = s.base + "/section/set?id=" + enc(task) + "&section=";
        String tail = "&from=" + enc(from) + chainParam(chain);
        out.rec(-128, "Move to section").rec(-120, "Task", taskUrl(task, from, chain))
           .rec(20, "(No section)", "", set + tail);
        for (Section sec : d.sections.values()) {
            if (sec.project.equals(nz(q.q("project")))) out.rec(20, sec.name, "", set + enc(sec.id) + tail);
        }
    }

    /** Candidates as the client picks them: open tasks of the same project that keep the tree valid. */
    private void reparentPick(TaskData d, Req q, String from, String chain, Frame out) {
        Task t = d.tasks.get(nz(q.q("task")));
        out.rec(-128, "Move under").rec(-120, "Task", taskUrl(nz(q.q("task")), from, chain));
        int n = 0;
        if (t != null) {
            int h = d.height(t);
            for (Task c : d.tasks.values()) {
                if (c == t || c.done || !c.project.equals(t.project) || c.id.equals(t.parent)) continue;
                boolean below = false;
                for (Task x = c; x != null && !below; x = d.tasks.get(x.parent)) below = x == t;
                if (below || d.depth(c) + 1 + h > s.maxDepth) continue;
                out.rec(20, c.title, "", s.base + "/reparent/move?id=" + enc(t.id) + "&parent=" + enc(c.id)
                        + "&from=" + enc(from) + chainParam(chain));
                n++;
            }
        }
        if (n == 0) out.rec(20, "No tasks to move under.", "", taskUrl(nz(q.q("task")), from, chain));
    }

    private void deleteConfirm(TaskData d, Req q, String chain, Frame out) {
        Task t = d.tasks.get(nz(q.q("id")));
        String back = navigable(q.q("back")) ? q.q("back") : "today";
        out.rec(1, "Delete Task").rec(-120, "Cancel", taskUrl(nz(q.q("id")), back, chain));
        if (t == null) {
            out.rec(5, "This task no longer exists.");
            return;
        }
        int subs = d.subtree(t).size() - 1;
        out.rec(16, "Delete", s.base + "/delete?id=" + enc(t.id) + "&back=" + enc(back) + chainParam(chain))
           .rec(3, "Delete this task?").rec(5, t.title)
           .rec(5, subs == 0 ? "This can't be undone."
                   : "This also deletes its " + (subs == 1 ? "sub-task" : subs + " sub-tasks") + ", and can't be undone.");
    }

    private void taskScreen(TaskData d, Task t, String from, String chain, LocalDate today, Frame out) {
        String self = taskUrl(t.id, from, chain);
        out.rec(1, s.name).rec(-120, backLabel(from), viewUrl(from)).rec(17, self);
        List<String> ids = chain.isEmpty() ? List.of() : Arrays.asList(chain.split(","));
        int at = ids.indexOf(t.id);
        if (at >= 0 && at + 1 < ids.size()) out.rec(18, taskUrl(ids.get(at + 1), from, chain));
        out.rec(3, t.title);
        if (!t.desc.isEmpty()) out.rec(5, t.desc);
        if (t.due != null) {
            out.rec(26, "Due", s.naturalDue ? TaskData.dueString(t, today)
                    : TaskData.shortDate(t.due, today, false) + (t.time.isEmpty() ? "" : " " + t.time));
        }
        if (t.deadline != null) out.rec(26, "Deadline", TaskData.shortDate(t.deadline, today, false));
        if (!s.naturalDue && !t.repeat.isEmpty() && t.due != null) out.rec(26, "Repeat", t.repeat);
        for (String[] p : s.priorities) {
            if (p[0].equals(t.priority) && !p[0].equals(s.defaultPriority)) out.rec(26, s.priorityWord, p[1]);
        }
        Task par = d.tasks.get(t.parent);
        if (par != null) out.rec(26, "Parent", par.title);
        List<Task> kids = d.children(t.id);
        if (!kids.isEmpty()) {
            out.rec(19, "Sub-tasks");
            for (Task k : kids) out.rec(13, (k.done ? "[x] " : "") + k.title, taskUrl(k.id, from, ""), "1");
        }
        Project p = d.projects.get(t.project);
        if (p != null) out.rec(26, s.projectWord, (p.inbox ? "" : s.projectPrefix) + p.name);
        Section sec = d.sections.get(t.section);
        if (sec != null) out.rec(26, "Section", sec.name);
        if (!t.labels.isEmpty()) out.rec(26, s.labelsWord, String.join(", ", t.labels));
        String tail = "&from=" + enc(from) + chainParam(chain);
        if (s.hasSteps) {
            out.rec(19, "Steps");
            for (Step st : d.steps.values()) {
                if (!st.task.equals(t.id)) continue;
                out.rec(15, "[" + (st.done ? "x" : " ") + "] " + st.title,
                        s.base + "/step/toggle?step=" + enc(st.key()) + "&check=" + (st.done ? "0" : "1") + tail);
                out.rec(15, "Rename", s.base + "/step/rename?step=" + enc(st.key()) + "&name=" + enc(st.title) + tail + "&task=" + enc(t.id));
                out.rec(15, "Delete", s.base + "/step/delete?step=" + enc(st.key()) + tail);
            }
            out.rec(15, "Add Step", s.base + "/step/add?task=" + enc(t.id) + tail);
        }
        String act = "?id=" + enc(t.id) + "&back=" + enc(from) + chainParam(chain);
        if (t.done) {
            out.rec(8, "Task completed").rec(15, "Reopen Task", s.base + "/reopen" + act);
        } else {
            out.rec(15, "Complete Task", s.base + "/complete" + act);
            out.rec(15, "Edit Task", s.base + "/edit/" + enc(t.id) + "?from=" + enc(from) + chainParam(chain));
            if (t.deadline != null) out.rec(15, "Remove Deadline", s.base + "/deadline/clear" + act);
            if (d.depth(t) < s.maxDepth) {
                out.rec(15, "Add Sub-task", s.base + "/add-task?parent=" + enc(t.id) + "&pt=" + enc(t.title));
            }
            if (s.maxDepth > 0 && par != null) out.rec(15, "Move to top level", s.base + "/unparent" + act);
            if (s.maxDepth > 0) out.rec(15, "Move under another task", s.base + "/reparent/pick?task=" + enc(t.id) + tail);
            if (s.hasSections && par == null) {
                out.rec(15, "Move to section", s.base + "/section/pick?task=" + enc(t.id) + "&project=" + enc(t.project) + tail);
            }
        }
        out.rec(15, "Delete Task", s.base + "/delete/confirm" + act);
    }

    private void addForm(TaskData d, Req q, Frame out) {
        String parent = nz(q.q("parent"));
        Task par = d.tasks.get(parent);
        String save = s.base + "/add-task/submit";
        if (!parent.isEmpty()) save += "?parent=" + enc(parent) + (q.q("pt") != null ? "&pt=" + enc(q.q("pt")) : "");
        out.rec(1, "Add Task").rec(-120, "Lists", s.base).rec(16, "Save", save);
        if (q.q("added") != null) out.rec(8, "Task added");
        if (!parent.isEmpty()) {
            String pt = q.q("pt") != null ? q.q("pt") : par != null ? par.title : "";
            out.rec(8, pt.isEmpty() ? "New sub-task" : "Sub-task of " + pt);
        }
        String project = nz(q.q("project")).isEmpty() ? d.inbox().id : q.q("project");
        taskFields(d, out, nz(q.q("title")), nz(q.q("description")), nz(q.q("due")), nz(q.q("deadline")),
                q.q("priority"), project, q.all("labels"), parent.isEmpty());
    }

    private void taskFields(TaskData d, Frame out, String title, String desc, String due, String deadline,
                            String priority, String project, List<String> labels, boolean showProject) {
        out.rec(22, "Title", "title", title, Integer.toString(s.titleLimit));
        out.rec(22, s.descWord, "description", desc);
        if (s.naturalDue) {
            out.rec(22, "Due / Repeat", "due", due, "256").rec(9, "e.g. 'tomorrow', 'every Mon 9am', '5 Aug 2026'.");
        } else {
            out.rec(22, "Due", "due", due);
        }
        if (s.hasDeadline) out.rec(22, "Deadline", "deadline", deadline);
        if (s.priorities.length > 0) {
            String sel = s.defaultPriority;
            for (String[] p : s.priorities) if (p[0].equals(priority)) sel = priority;
            out.rec(23, s.priorityWord, "priority", "");
            for (String[] p : s.priorities) out.rec(24, p[0], p[1], p[0].equals(sel) ? "1" : "0");
            out.rec(25);
        }
        if (showProject) {
            out.rec(23, s.projectWord, "project", "");
            for (Project p : d.projects.values()) {
                out.rec(24, p.id, (p.inbox ? "" : s.projectPrefix) + p.name, p.id.equals(project) ? "1" : "0");
            }
            out.rec(25);
        }
        if (s.hasLabels) {
            out.rec(23, s.labelsWord, "labels", "M");
            for (Label l : d.labels.values()) out.rec(24, l.name, s.labelPrefix + l.name, labels.contains(l.name) ? "1" : "0");
            out.rec(25);
        }
    }

    private void nameForm(String title, String label, String field, String value, String submit,
                          String backLabel, String backRoute, String status, Frame out) {
        out.rec(1, title).rec(-120, backLabel, backRoute).rec(16, "Save", submit);
        if (status != null) out.rec(8, status);
        out.rec(22, label, field, value, Integer.toString(s.titleLimit));
    }

    // ------------------------------------------------------------------ routes

    private String taskUrl(String id, String from, String chain) {
        return s.base + "/task/" + enc(id) + "?from=" + enc(from) + chainParam(chain);
    }

    private static String chainParam(String chain) {
        return chain.isEmpty() ? "" : "&chain=" + enc(chain);
    }

    /** A view key the client accepts in from/back (UrlBuilder.isNavigable). */
    private static boolean navigable(String vk) {
        if (vk == null) return false;
        switch (vk) {
            case "today": case "upcoming": case "inbox": case "overdue": case "projects": case "filters":
            case "labels": case "completed":
                return true;
            default:
                return (vk.startsWith("project:") && vk.length() > 8) || (vk.startsWith("filter:") && vk.length() > 7)
                        || (vk.startsWith("label:") && vk.length() > 6);
        }
    }

    /** The route of a view key, as the client's UrlBuilder.toUrl. */
    private String viewUrl(String vk) {
        if (!navigable(vk)) return s.base + "/today";
        if (vk.startsWith("project:")) return s.base + "/project/" + enc(vk.substring(8));
        if (vk.startsWith("filter:")) return s.base + "/filter/" + enc(vk.substring(7));
        if (vk.startsWith("label:")) return s.base + "/label/" + enc(vk.substring(6));
        return s.base + "/" + vk;
    }

    private String backLabel(String vk) {
        switch (vk) {
            case "upcoming": return "Upcoming";
            case "inbox": return s.inboxWord;
            case "overdue": return "Overdue";
            case "projects": return s.projectsWord;
            case "filters": return "Filters";
            case "labels": return s.labelsWord;
            case "completed": return "Completed";
            default:
                if (vk.startsWith("project:")) return s.projectWord;
                if (vk.startsWith("filter:")) return "Filter";
                if (vk.startsWith("label:")) return s.labelWord;
                return "Today";
        }
    }
}
