// Backend stand-in for the PhoneLink server's task services (Todoist, Microsoft To Do, Google Tasks).
package phonelinkstub;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import phonelinkstub.TaskData.Due;
import phonelinkstub.TaskData.Label;
import phonelinkstub.TaskData.Project;
import phonelinkstub.TaskData.Section;
import phonelinkstub.TaskData.Step;
import phonelinkstub.TaskData.Task;

/**
 * Backend stand-in: the Todoist, Microsoft To Do and Google Tasks services of the PhoneLink
 * server (/rmp/v1/todoist, /rmp/v1/mstodo, /rmp/v1/googletasks): bundles, mutations, confirm
 * screens and plain fallback views, all computed from one in-memory copy of the starting data
 * per account. The three services differ only in the settings the constructor picks, which
 * follow the client's ServiceProvider flags.
 */
public final class TaskService implements Feature {

    final String key, base, name, inboxWord, projectWord, projectsWord, labelWord, labelsWord;
    final String projectPrefix, labelPrefix, descWord, priorityWord, defaultPriority;
    /** {value, label} pairs of the priority choice; empty = the service has none. */
    final String[][] priorities;
    final boolean hasLabels, hasFilters, hasSections, hasSteps, hasDeadline, naturalDue, keepsTime, projectOnEdit;
    final int maxDepth, titleLimit;
    /** Menu shortcuts: {label, icon, path, view key whose task count is shown}. */
    final String[][] shortcuts;
    private final TaskViews views = new TaskViews(this);
    private final Map<String, TaskData> accounts = new HashMap<>();
    private final Map<String, Long> seeds = new HashMap<>();

    public TaskService(String key) {
        this.key = key;
        this.base = "/rmp/v1/" + key;
        switch (key) {
            case "todoist":
                name = "Todoist"; inboxWord = "Inbox"; projectWord = "Project"; projectsWord = "Projects";
                labelWord = "Label"; labelsWord = "Labels"; projectPrefix = "#"; labelPrefix = "@";
                descWord = "Description"; priorityWord = "Priority"; defaultPriority = "1";
                priorities = new String[][]{{"1", "None"}, {"4", "P1 (Urgent)"}, {"3", "P2 (High)"}, {"2", "P3 (Medium)"}};
                hasLabels = true; hasFilters = true; hasSections = true; hasSteps = false; hasDeadline = true;
                naturalDue = true; keepsTime = true; projectOnEdit = true; maxDepth = 4; titleLimit = 500;
                shortcuts = new String[][]{{"Quick Add", "/Todoist/QuickAdd.png", "/quick-add", ""},
                    {"Add Task", "/Todoist/AddTask.png", "/add-task", ""}, {"Inbox", "/Todoist/Inbox.png", "/inbox", "inbox"},
                    {"Overdue", "/Todoist/Overdue.png", "/overdue", "overdue"}, {"Today", "/Todoist/Today.png", "/today", "today"},
                    {"Upcoming", "/Todoist/Upcoming.png", "/upcoming", "upcoming"}, {"Projects", "/Todoist/Projects.png", "/projects", ""},
                    {"Labels", "/Todoist/Labels.png", "/labels", ""}, {"Filters", "/Todoist/Filters.png", "/filters", ""},
                    {"Completed", "/Todoist/Completed.png", "/completed", ""}};
                break;
            case "mstodo":
                name = "Microsoft To Do"; inboxWord = "Tasks"; projectWord = "List"; projectsWord = "Lists";
                labelWord = "Category"; labelsWord = "Categories"; projectPrefix = ""; labelPrefix = "";
                descWord = "Note"; priorityWord = "Importance"; defaultPriority = "3";
                priorities = new String[][]{{"4", "High"}, {"3", "Normal"}, {"2", "Low"}};
                hasLabels = true; hasFilters = false; hasSections = false; hasSteps = true; hasDeadline = false;
                naturalDue = true; keepsTime = false; projectOnEdit = false; maxDepth = 0; titleLimit = 255;
                shortcuts = new String[][]{{"Add Task", "/Microsoft/AddTask.png", "/add-task", ""},
                    {"Tasks", "/Microsoft/Tasks.png", "/inbox", "inbox"}, {"Overdue", "/Microsoft/Overdue.png", "/overdue", "overdue"},
                    {"Today", "/Microsoft/Today.png", "/today", "today"}, {"Upcoming", "/Microsoft/Upcoming.png", "/upcoming", "upcoming"},
                    {"Lists", "/Microsoft/Lists.png", "/projects", ""}, {"Categories", "/Microsoft/Categories.png", "/labels", ""},
                    {"Completed", "/Microsoft/Completed.png", "/completed", ""}};
                break;
            case "googletasks":
                name = "Google Tasks"; inboxWord = "My Tasks"; projectWord = "List"; projectsWord = "Lists";
                labelWord = "Label"; labelsWord = "Labels"; projectPrefix = ""; labelPrefix = "";
                descWord = "Details"; priorityWord = "Priority"; defaultPriority = "1";
                priorities = new String[0][];
                hasLabels = false; hasFilters = false; hasSections = false; hasSteps = false; hasDeadline = false;
                naturalDue = false; keepsTime = false; projectOnEdit = true; maxDepth = 1; titleLimit = 1024;
                shortcuts = new String[][]{{"Add Task", "/Google/AddTask.png", "/add-task", ""},
                    {"My Tasks", "/Google/MyTasks.png", "/inbox", "inbox"}, {"Overdue", "/Google/Overdue.png", "/overdue", "overdue"},
                    {"Today", "/Google/Today.png", "/today", "today"}, {"Upcoming", "/Google/Upcoming.png", "/upcoming", "upcoming"},
                    {"Lists", "/Google/Lists.png", "/projects", ""}, {"Completed", "/Google/Completed.png", "/completed", ""}};
                break;
            default:
                throw new IllegalArgumentException("unknown task service " + key);
        }
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public synchronized String token(String account) {
        TaskData d = accounts.get(account);
        return Long.toString(d != null ? d.token : seed(account));
    }

    private long seed(String account) {
        return seeds.computeIfAbsent(account, a -> System.currentTimeMillis());
    }

    @Override
    public synchronized void answer(Req req, Frame out) {
        TaskData d = accounts.get(req.account);
        if (d == null) {
            d = TaskData.load(key, defaultPriority, req.today);
            d.token = seed(req.account);
            accounts.put(req.account, d);
        }
        String path = req.path == null ? "" : req.path;
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.equals("/bundle")) {
            views.bundle(d, req.today, out);
        } else if (MUTATIONS.contains(path)) {
            String aid = req.q("aid");
            boolean replay = aid != null && !aid.isEmpty();
            if (replay && d.aids.containsKey(aid)) {
                out.append(d.aids.get(aid));
                return;
            }
            Frame res = new Frame();
            if (mutate(d, req, path, res)) d.token++;
            if (replay) d.aids.put(aid, res);
            out.append(res);
        } else {
            views.screen(d, req, path, out);
        }
    }

    private static final Set<String> MUTATIONS = Set.of("/add-task/submit", "/quick-add/submit", "/edit/submit",
            "/complete", "/reopen", "/delete", "/deadline/clear", "/unparent", "/reparent/move", "/section/set",
            "/step/toggle", "/step/add/submit", "/step/rename/submit", "/step/delete",
            "/projects/new/submit", "/projects/rename/submit", "/projects/delete",
            "/labels/new/submit", "/labels/rename/submit", "/labels/delete",
            "/sections/new/submit", "/sections/rename/submit", "/sections/delete");

    // ------------------------------------------------------------------ mutations

    /** Applies one mutation and writes its answer; true when the data changed. */
    private boolean mutate(TaskData d, Req q, String path, Frame res) {
        LocalDate today = q.today;
        String id = nz(q.q("id"));
        Task t = d.tasks.get(id);
        switch (path) {
            case "/add-task/submit": {
                Task par = null;
                String parent = nz(q.q("parent"));
                if (!parent.isEmpty()) {
                    par = d.tasks.get(parent);
                    if (par == null) return fail(res, "The parent task no longer exists.");
                    if (d.depth(par) + 1 > maxDepth) return fail(res, depthMessage());
                }
                Task n = new Task();
                n.priority = defaultPriority;
                if (!fields(d, n, q, true, res)) return false;
                if (par != null) {
                    n.project = par.project; n.section = par.section; n.parent = par.id;
                } else {
                    String pid = nz(q.q("project"));
                    if (!pid.isEmpty() && !d.projects.containsKey(pid)) return fail(res, "That " + lower(projectWord) + " no longer exists.");
                    n.project = pid.isEmpty() ? d.inbox().id : pid;
                }
                n.id = d.newId("t", d.tasks);
                addLabels(d, n);
                d.tasks.put(n.id, n);
                String again = base + "/add-task";
                if (par != null) {
                    String pt = q.q("pt") != null ? q.q("pt") : par.title;
                    again += "?parent=" + enc(par.id) + "&pt=" + enc(pt);
                }
                res.rec(-93, n.id, again);
                return true;
            }
            case "/edit/submit": {
                if (t == null) return fail(res, "That task no longer exists.");
                Task c = t.copy();
                if (!fields(d, c, q, false, res)) return false;
                String pid = nz(q.q("project"));
                if (!pid.isEmpty() && !d.projects.containsKey(pid)) return fail(res, "That " + lower(projectWord) + " no longer exists.");
                addLabels(d, c);
                d.tasks.put(c.id, c);
                if (!pid.isEmpty() && !pid.equals(c.project)) {
                    c.parent = "";
                    for (Task x : d.subtree(c)) { x.project = pid; x.section = ""; }
                }
                res.rec(-93, c.id, "");
                return true;
            }
            case "/quick-add/submit":
                return quickAdd(d, nz(q.q("content")), today, res);
            case "/complete":
            case "/reopen": {
                if (t == null) return fail(res, "That task no longer exists.");
                if (path.equals("/complete")) {
                    for (Task x : d.subtree(t)) x.done = true;
                } else {
                    for (Task x = t; x != null; x = d.tasks.get(x.parent)) x.done = false;
                }
                res.rec(-94);
                return true;
            }
            case "/delete":
                res.rec(-93, "", "");
                if (t == null) return false;
                d.deleteTasks(List.of(t));
                return true;
            case "/deadline/clear":
                if (t == null) return fail(res, "That task no longer exists.");
                t.deadline = null;
                res.rec(-93, t.id, "");
                return true;
            case "/unparent":
                if (t == null) return fail(res, "That task no longer exists.");
                t.parent = "";
                res.rec(-93, t.id, "");
                return true;
            case "/reparent/move": {
                if (t == null) return fail(res, "That task no longer exists.");
                Task par = d.tasks.get(nz(q.q("parent")));
                if (par == null) return fail(res, "The new parent task no longer exists.");
                for (Task x = par; x != null; x = d.tasks.get(x.parent)) {
                    if (x == t) return fail(res, "A task can't go under itself or one of its own sub-tasks.");
                }
                if (d.depth(par) + 1 + d.height(t) > maxDepth) return fail(res, depthMessage());
                t.parent = par.id;
                for (Task x : d.subtree(t)) { x.project = par.project; x.section = par.section; }
                res.rec(-93, t.id, "");
                return true;
            }
            case "/section/set": {
                if (!hasSections) return fail(res, name + " has no sections.");
                if (t == null) return fail(res, "That task no longer exists.");
                String sid = nz(q.q("section"));
                Section s = d.sections.get(sid);
                if (!sid.isEmpty() && (s == null || !s.project.equals(t.project))) return fail(res, "That section no longer exists.");
                if (!t.parent.isEmpty()) return fail(res, "Only top-level tasks move to a section.");
                for (Task x : d.subtree(t)) x.section = sid;
                res.rec(-93, t.id, "");
                return true;
            }
            case "/step/toggle":
            case "/step/rename/submit":
            case "/step/delete": {
                String sk = nz(q.q("step"));
                Step s = d.steps.get(sk);
                int bar = sk.lastIndexOf('|');
                String owner = s != null ? s.task : bar > 0 ? sk.substring(0, bar) : "";
                if (s == null && path.equals("/step/delete")) {
                    res.rec(-93, owner, "");
                    return false;
                }
                if (s == null) return fail(res, "That step no longer exists.");
                if (path.equals("/step/toggle")) {
                    s.done = !"0".equals(q.q("check"));
                } else if (path.equals("/step/delete")) {
                    d.steps.remove(sk);
                } else {
                    String title = nz(q.q("title")).trim();
                    if (!checkTitle(title, res)) return false;
                    s.title = title;
                }
                res.rec(-93, owner, "");
                return true;
            }
            case "/step/add/submit": {
                if (!hasSteps) return fail(res, name + " has no steps.");
                Task owner = d.tasks.get(nz(q.q("task")));
                if (owner == null) return fail(res, "That task no longer exists.");
                String title = nz(q.q("title")).trim();
                if (!checkTitle(title, res)) return false;
                Step s = new Step();
                s.task = owner.id; s.id = d.newStepId(owner.id); s.title = title;
                d.steps.put(s.key(), s);
                res.rec(-93, owner.id, "");
                return true;
            }
            case "/projects/new/submit": {
                String nm = nz(q.q("name")).trim();
                if (!checkName(nm, res)) return false;
                Project p = new Project();
                p.id = d.newId("p", d.projects); p.name = nm;
                d.projects.put(p.id, p);
                res.rec(-125, base + "/projects/new?created=1");
                return true;
            }
            case "/projects/rename/submit":
            case "/projects/delete": {
                Project p = d.projects.get(id);
                boolean delete = path.equals("/projects/delete");
                if (p == null && delete) { res.rec(-125, base + "/projects"); return false; }
                if (p == null) return fail(res, "That " + lower(projectWord) + " no longer exists.");
                if (p.inbox) return fail(res, "The " + p.name + " " + lower(projectWord) + " can't be " + (delete ? "deleted." : "renamed."));
                if (delete) {
                    List<Task> gone = new ArrayList<>();
                    for (Task x : d.tasks.values()) if (x.project.equals(p.id)) gone.add(x);
                    d.deleteTasks(gone);
                    d.sections.values().removeIf(s -> s.project.equals(p.id));
                    d.projects.remove(p.id);
                } else {
                    String nm = nz(q.q("name")).trim();
                    if (!checkName(nm, res)) return false;
                    p.name = nm;
                }
                res.rec(-125, base + "/projects");
                return true;
            }
            case "/labels/new/submit": {
                if (!hasLabels) return fail(res, name + " has no " + lower(labelsWord) + ".");
                String nm = nz(q.q("name")).trim();
                if (!checkName(nm, res)) return false;
                if (d.labelNamedIgnoreCase(nm) != null) return fail(res, "A " + lower(labelWord) + " with that name already exists.");
                newLabel(d, nm);
                res.rec(-125, base + "/labels/new?created=1");
                return true;
            }
            case "/labels/rename/submit":
            case "/labels/delete": {
                boolean delete = path.equals("/labels/delete");
                Label l = d.labelNamed(nz(q.q(delete ? "name" : "old")));
                if (l == null && delete) { res.rec(-125, base + "/labels"); return false; }
                if (l == null) return fail(res, "That " + lower(labelWord) + " no longer exists.");
                String nm = delete ? "" : nz(q.q("name")).trim();
                if (!delete) {
                    if (!checkName(nm, res)) return false;
                    Label other = d.labelNamedIgnoreCase(nm);
                    if (other != null && other != l) return fail(res, "A " + lower(labelWord) + " with that name already exists.");
                }
                for (Task x : d.tasks.values()) {
                    int i = x.labels.indexOf(l.name);
                    if (i < 0) continue;
                    if (delete) x.labels.remove(i); else x.labels.set(i, nm);
                }
                if (delete) d.labels.remove(l.id); else l.name = nm;
                res.rec(-125, base + "/labels");
                return true;
            }
            case "/sections/new/submit": {
                if (!hasSections) return fail(res, name + " has no sections.");
                String pid = nz(q.q("project"));
                if (!d.projects.containsKey(pid)) return fail(res, "That " + lower(projectWord) + " no longer exists.");
                String nm = nz(q.q("name")).trim();
                if (!checkName(nm, res)) return false;
                Section s = new Section();
                s.id = d.newId("s", d.sections); s.name = nm; s.project = pid;
                d.sections.put(s.id, s);
                res.rec(-125, base + "/sections/new?project=" + enc(pid) + "&created=1");
                return true;
            }
            case "/sections/rename/submit":
            case "/sections/delete": {
                boolean delete = path.equals("/sections/delete");
                Section s = d.sections.get(id);
                String pid = s != null ? s.project : nz(q.q("project"));
                String back = base + "/sections?project=" + enc(pid);
                if (s == null && delete) { res.rec(-125, back); return false; }
                if (s == null) return fail(res, "That section no longer exists.");
                if (delete) {
                    List<Task> gone = new ArrayList<>();
                    for (Task x : d.tasks.values()) if (x.section.equals(s.id)) gone.add(x);
                    d.deleteTasks(gone);
                    d.sections.remove(s.id);
                } else {
                    String nm = nz(q.q("name")).trim();
                    if (!checkName(nm, res)) return false;
                    s.name = nm;
                }
                res.rec(-125, back);
                return true;
            }
            default:
                return fail(res, "Unknown action.");
        }
    }

    /**
     * Reads the task form fields into t (title, description, due, deadline, priority, labels).
     * A field missing from the query is left as it is, except labels on services that have
     * them: the form's multiple choice sends no value at all when none is ticked.
     */
    private boolean fields(TaskData d, Task t, Req q, boolean add, Frame res) {
        String title = q.q("title");
        if (title != null || add) {
            title = nz(title).trim();
            if (!checkTitle(title, res)) return false;
            t.title = title;
        }
        if (q.q("description") != null) t.desc = q.q("description").trim();
        if (q.q("due") != null) {
            Due due = TaskData.parseDue(q.q("due"), q.today);
            if (due == null) return fail(res, "Couldn't understand the due date \"" + q.q("due").trim() + "\".");
            t.due = due.date;
            t.time = keepsTime ? due.time : "";
            // Google's plain date field can't say "every ...": its repeat stays while there is a date.
            if (naturalDue || !due.repeat.isEmpty() || due.date == null) t.repeat = due.repeat;
        }
        if (hasDeadline && q.q("deadline") != null) {
            Due dl = TaskData.parseDue(q.q("deadline"), q.today);
            if (dl == null || !dl.repeat.isEmpty()) return fail(res, "Couldn't understand the deadline \"" + q.q("deadline").trim() + "\".");
            t.deadline = dl.date;
        }
        String prio = q.q("priority");
        if (priorities.length > 0 && prio != null && !prio.isEmpty()) {
            boolean known = false;
            for (String[] p : priorities) known |= p[0].equals(prio);
            if (!known) return fail(res, "Unknown " + lower(priorityWord) + " \"" + prio + "\".");
            t.priority = prio;
        }
        if (hasLabels) {
            t.labels = new ArrayList<>();
            for (String l : q.all("labels")) {
                if (!l.trim().isEmpty() && !t.labels.contains(l.trim())) t.labels.add(l.trim());
            }
        }
        return true;
    }

    /** Creates the labels a task names that don't exist yet. */
    private void addLabels(TaskData d, Task t) {
        for (String l : t.labels) if (d.labelNamed(l) == null) newLabel(d, l);
    }

    private static void newLabel(TaskData d, String nm) {
        Label l = new Label();
        l.id = d.newId("l", d.labels); l.name = nm;
        d.labels.put(l.id, l);
    }

    /**
     * Quick add: "#Project" (the name without spaces), "@label", p1-p4, today/tomorrow or
     * "every ..." optionally followed by a time, and "// note" (the rest is the description).
     * A token the service doesn't have (an unknown project, labels on Google Tasks) stays in the title.
     */
    private boolean quickAdd(TaskData d, String content, LocalDate today, Frame res) {
        Task n = new Task();
        n.priority = defaultPriority;
        n.project = d.inbox().id;
        java.util.regex.Matcher note = java.util.regex.Pattern.compile("(^|\\s)//").matcher(content);
        if (note.find()) {
            n.desc = content.substring(note.end()).trim();
            content = content.substring(0, note.start());
        }
        String[] w = content.trim().isEmpty() ? new String[0] : content.trim().split("\\s+");
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < w.length; i++) {
            String lw = w[i].toLowerCase(Locale.ROOT);
            if (w[i].length() > 1 && w[i].startsWith("#")) {
                Project p = projectByTag(d, w[i].substring(1));
                if (p != null) { n.project = p.id; continue; }
            } else if (w[i].length() > 1 && w[i].startsWith("@") && hasLabels) {
                Label l = d.labelNamedIgnoreCase(w[i].substring(1));
                String nm = l != null ? l.name : w[i].substring(1);
                if (!n.labels.contains(nm)) n.labels.add(nm);
                continue;
            } else if (lw.matches("p[1-4]") && priorities.length > 0) {
                n.priority = quickPriority(lw.charAt(1) - '0');
                continue;
            } else if (lw.equals("today") || lw.equals("tomorrow") || (lw.equals("every") && i + 1 < w.length)) {
                String phrase = lw.equals("every") ? lw + " " + w[++i] : lw;
                if (i + 1 < w.length && TaskData.parseDue("today " + w[i + 1], today) != null
                        && !TaskData.parseDue("today " + w[i + 1], today).time.isEmpty()) {
                    phrase += " " + w[++i];
                }
                Due due = TaskData.parseDue(phrase, today);
                n.due = due.date;
                n.time = keepsTime ? due.time : "";
                n.repeat = due.repeat;
                continue;
            }
            if (title.length() > 0) title.append(' ');
            title.append(w[i]);
        }
        String t = title.toString();
        if (t.isEmpty() && content.trim().isEmpty()) return fail(res, "Type what needs doing.");
        if (!checkTitle(t, res)) return false;
        n.title = t;
        n.id = d.newId("t", d.tasks);
        addLabels(d, n);
        d.tasks.put(n.id, n);
        res.rec(-125, base + "/quick-add?added=1");
        return true;
    }

    private static Project projectByTag(TaskData d, String tag) {
        for (Project p : d.projects.values()) {
            if (p.name.replace(" ", "").equalsIgnoreCase(tag)) return p;
        }
        return null;
    }

    /** p1..p4 in the service's values: Todoist 4..1; Microsoft To Do High, Normal, Normal, Low. */
    private String quickPriority(int p) {
        if (key.equals("todoist")) return Integer.toString(5 - p);
        return p == 1 ? "4" : p == 4 ? "2" : "3";
    }

    private String depthMessage() {
        if (maxDepth == 0) return name + " has no sub-tasks.";
        return maxDepth == 1 ? "Sub-tasks can't have sub-tasks here." : "Sub-tasks go at most " + maxDepth + " levels deep.";
    }

    private boolean checkTitle(String title, Frame res) {
        if (title.isEmpty()) return fail(res, "The title can't be empty.");
        if (title.codePointCount(0, title.length()) > titleLimit) {
            return fail(res, "The title is too long: at most " + titleLimit + " characters.");
        }
        return true;
    }

    private boolean checkName(String nm, Frame res) {
        if (nm.isEmpty()) return fail(res, "The name can't be empty.");
        if (nm.codePointCount(0, nm.length()) > titleLimit) {
            return fail(res, "The name is too long: at most " + titleLimit + " characters.");
        }
        return true;
    }

    private static boolean fail(Frame res, String detail) {
        res.rec(-92, "0", "Couldn't save", detail);
        return false;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** URL encoding as the client's AppUtils.urlEncode: only A-Z a-z 0-9 - _ . ~ kept, upper-case %XX. */
    static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : nz(s).getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                b.append((char) c);
            } else {
                b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return b.toString();
    }
}
