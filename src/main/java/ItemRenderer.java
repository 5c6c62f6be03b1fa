/*
 * Turns a ListEntry into a MenuBuilder description and returns what build produces. buildLabelRows
 * fetches the entry through the provider's bundleSpec. buildRowsFor instead resolves the provider
 * from the entry's header. buildRows then picks one of two layouts. In reduced mode, a list with
 * at least one showable task becomes a flat run of entries with inline actions. Otherwise the full
 * layout renders tasks as pairs or indented links, emits buffered summary rows just before the
 * next task, and falls back to header text when nothing was shown. Private helpers build task
 * descriptions, format dates and times, and append label or project actions.
 */
import java.util.Vector;

public final class ItemRenderer {

    public static Vector buildLabelRows(ServiceProvider provider, String labelName) {
        if (labelName == null || labelName.length() == 0) {
            return null;
        }
        // The entry may be null here; buildRows then returns null.
        ListEntry entry = provider.bundleSpec.getEntry(labelName);
        return buildRows(provider, labelName, entry);
    }

    public static Vector buildRowsFor(String labelName, ListEntry entry) {
        if (entry == null || entry.header == null) {
            return null;
        }
        // The provider is looked up by providerName first, then by providerKey. The result is null
        // when neither matches.
        ServiceProvider provider = ServiceProvider.findProvider(entry.header.providerName);
        if (provider == null) {
            provider = ServiceProvider.findProvider(entry.header.providerKey);
        }
        if (provider == null) {
            return null;
        }
        return buildRows(provider, labelName, entry);
    }

    private static Vector buildRows(ServiceProvider provider, String labelName, ListEntry entry) {
        MenuBuilder mb;
        if (labelName == null || labelName.length() == 0 || entry == null || entry.header == null) {
            return null;
        }

        // The compact layout is used only when some "T" row has a task key that is not pending
        // delete. Otherwise control falls through to the full layout below.
        if (Settings.isReducedMode()) {
            // pending is read once, so the scan skips the per-task delete lookup whenever the
            // outbox has no changes.
            boolean pending = TaskOutbox.hasPendingChanges();
            boolean hasTask = false;
            for (int i = 0; i < entry.rows.size(); i++) {
                Row row = (Row) entry.rows.elementAt(i);
                if ("T".equals(row.kind) && hasText(row.primary)
                        && !(pending && TaskOutbox.isDeletePending(provider, row.primary))) {
                    hasTask = true;
                    break;
                }
            }
            if (hasTask) {
                mb = new MenuBuilder().begin(MenuBuilder.LIST_TITLE, nonNullOrEmpty(entry.header.title)).addLink("Lists", provider.viewConfig.base);
                // A subtitle line needs both subtitle and providerKey. The time line needs both
                // sortKey and providerName, and providerName alone becomes a note.
                if (hasText(entry.header.subtitle) && hasText(entry.header.providerKey)) {
                    mb.addLine(entry.header.subtitle, entry.header.providerKey);
                }
                if (hasText(entry.header.sortKey) && hasText(entry.header.providerName)) {
                    mb.addTime(entry.header.sortKey, entry.header.providerName);
                } else if (hasText(entry.header.providerName)) {
                    mb.addNote(entry.header.providerName);
                }

                // The year is read once so that formatDate can omit it for dates in the current
                // year.
                int currentYear = TrustedClock.getCurrentYear();
                for (int i = 0; i < entry.rows.size(); i++) {
                    Row row = (Row) entry.rows.elementAt(i);
                    String kind = row.kind;
                    if ("T".equals(kind)) {
                        String taskKey = row.primary;
                        int indent = parseNonNegativeInt(row.indent);
                        // Stored secondary text takes priority over a description built from the
                        // task store.
                        String label = hasText(row.secondary)
                                ? row.secondary
                                : buildDescription(provider, taskKey, indent,
                                        entry.header.showProject, entry.header.showDate, currentYear);
                        if (hasText(taskKey) && hasText(label) && !TaskOutbox.isDeletePending(provider, taskKey)) {
                            StringBuffer lb = new StringBuffer();
                            // Each indent level adds one dot, and a space follows when any were
                            // added; indent 2 gives "·· " before the label.
                            for (int d = 0; d < indent; d++) {
                                lb.append("·");
                            }
                            if (indent > 0) {
                                lb.append(' ');
                            }
                            // the literal "\n" marker separates description parts; flatten it to one line
                            int in = 0;
                            int nl;
                            // For example, "Call" + marker + "5 PM", where the marker is the two
                            // characters backslash and n, becomes "Call · 5 PM".
                            while ((nl = label.indexOf("\\n", in)) != -1) {
                                lb.append(label.substring(in, nl));
                                lb.append(" · ");
                                in = nl + 2;
                            }
                            lb.append(label.substring(in));
                            mb.addEntry(MenuBuilder.ENTRY, lb.toString(), "",
                                    provider.viewConfig.buildTaskUrl(taskKey, labelName, null));
                        }
                    } else if ("P".equals(kind) && hasText(row.primary) && hasText(row.secondary)) {
                        // A "P" row becomes an entry whose text is primary and whose link is
                        // secondary.
                        mb.addEntry(MenuBuilder.ENTRY, row.primary, "", row.secondary);
                    }
                }

                // In the compact layout, actions go inline as plain entries with no marker before
                // them.
                addLabelActions(mb, provider, labelName, true);
                addProjectActions(mb, provider, labelName, true);
                // The compact list returns here and skips the full layout.
                return mb.build();
            }
        }

        // The header block matches the compact one, but begin is called without the list-title
        // kind.
        mb = new MenuBuilder().begin(nonNullOrEmpty(entry.header.title)).addLink("Lists", provider.viewConfig.base);
        if (hasText(entry.header.subtitle) && hasText(entry.header.providerKey)) {
            mb.addLine(entry.header.subtitle, entry.header.providerKey);
        }
        if (hasText(entry.header.sortKey) && hasText(entry.header.providerName)) {
            mb.addTime(entry.header.sortKey, entry.header.providerName);
        } else if (hasText(entry.header.providerName)) {
            mb.addNote(entry.header.providerName);
        }

        // A list with no rows shows the header's note, assignee and labels as plain text instead.
        if (entry.rows.size() == 0) {
            addIfNotEmpty(mb, entry.header.note);
            addIfNotEmpty(mb, entry.header.assignee);
            addIfNotEmpty(mb, entry.header.labels);
        } else {
            boolean hadTask = false;
            boolean hadProject = false;
            int currentYear = TrustedClock.getCurrentYear();
            // Buffers "S", "D" and "V" rows, which are written only just before the next shown
            // task. Summary rows after the last shown task are therefore not emitted.
            Vector pendingSummaryRows = new Vector(4);

            for (int i = 0; i < entry.rows.size(); i++) {
                Row row = (Row) entry.rows.elementAt(i);
                String kind = row.kind;
                if (kind == null) {
                    continue;
                }
                if ("T".equals(kind)) {
                    String taskKey = row.primary;
                    int indent = parseNonNegativeInt(row.indent);
                    String label = hasText(row.secondary)
                            ? row.secondary
                            : buildDescription(provider, taskKey, indent,
                                    entry.header.showProject, entry.header.showDate, currentYear);
                    if (hasText(taskKey) && hasText(label) && !TaskOutbox.isDeletePending(provider, taskKey)) {
                        // hadTask is still false for the first shown task, so no "V" marker is
                        // drawn above it; the "D" and "S" rows are still written.
                        flushPendingRows(mb, pendingSummaryRows, hadTask);
                        hadTask = true;
                        String browseLink = provider.viewConfig.buildTaskUrl(taskKey, labelName, null);
                        // the literal "\n" marker separates description parts: a line break in a Form
                        int nl;
                        // Unlike the compact layout, each marker becomes a real line break rather
                        // than " · ".
                        while ((nl = label.indexOf("\\n")) != -1) {
                            label = label.substring(0, nl) + "\n" + label.substring(nl + 2);
                        }
                        // An indent of 0, or an unparsable one, gives a plain pair. Deeper tasks
                        // become INDENTED_LINK entries that carry the depth as a string.
                        if (indent <= 0) {
                            mb.addPair(label, browseLink);
                        } else {
                            mb.addEntry(MenuBuilder.INDENTED_LINK, label, browseLink, Integer.toString(indent));
                        }
                    }
                } else if ("S".equals(kind) || "D".equals(kind)) {
                    // An "S" or "D" row replaces any buffered "S"/"D" rows, so only the latest
                    // summary waits for the next task, while "V" rows accumulate.
                    addRowReplacingSummaries(pendingSummaryRows, row);
                } else if ("V".equals(kind)) {
                    pendingSummaryRows.addElement(row);
                } else if ("P".equals(kind)) {
                    if (hasText(row.primary) && hasText(row.secondary)) {
                        mb.addPair(row.primary, row.secondary);
                        hadProject = true;
                    }
                }
            }

            // The header text fallback applies when no task or project row was shown, for example
            // when every task is pending delete.
            if (!hadTask && !hadProject) {
                addIfNotEmpty(mb, entry.header.note);
                addIfNotEmpty(mb, entry.header.assignee);
                addIfNotEmpty(mb, entry.header.labels);
            }
        }

        // In the full layout, actions are pairs preceded by a marker of 8.
        addLabelActions(mb, provider, labelName, false);
        addProjectActions(mb, provider, labelName, false);

        return mb.build();
    }

    private static void addRowReplacingSummaries(Vector rows, Row row) {
        // The loop walks backwards so that removing an element does not shift indices still to be
        // visited.
        for (int i = rows.size() - 1; i >= 0; i--) {
            String kind = ((Row) rows.elementAt(i)).kind;
            if ("S".equals(kind) || "D".equals(kind)) {
                rows.removeElementAt(i);
            }
        }
        rows.addElement(row);
    }

    /**
     * Writes the buffered rows in order, then empties the buffer. Only the first "V" row yields a
     * marker, and only after a task was already shown; its primary field is parsed as the marker
     * value.
     */
    private static void flushPendingRows(MenuBuilder mb, Vector rows, boolean hadTask) {
        boolean markerAdded = false;
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            String kind = row.kind;
            if ("V".equals(kind)) {
                if (hadTask && !markerAdded) {
                    mb.addMarker(parseNonNegativeInt(row.primary));
                    markerAdded = true;
                }
            } else if ("D".equals(kind)) {
                // The four text fields of a "D" row are treated as candidate lines. For example,
                // primary "A" and indent "B" with the others empty give the LINES list ["A", "B"].
                // One filled field gives a single line, and none gives nothing.
                String[] filled = { row.primary, row.secondary, row.indent, row.extra };
                int count = 0;
                String only = null;
                for (int j = 0; j < filled.length; j++) {
                    if (filled[j] != null && filled[j].length() > 0) {
                        count++;
                        if (only == null) {
                            only = filled[j];
                        }
                    }
                }
                if (count == 0) {
                    continue;
                }
                if (count == 1) {
                    mb.addSingle(only);
                } else {
                    String[] lines = new String[count];
                    int n = 0;
                    for (int j = 0; j < filled.length; j++) {
                        if (filled[j] != null && filled[j].length() > 0) {
                            lines[n++] = filled[j];
                        }
                    }
                    mb.addList(MenuBuilder.LINES, lines);
                }
            } else if ("S".equals(kind)) {
                if (hasText(row.primary)) {
                    mb.addSingle(row.primary);
                }
            }
        }
        if (rows.size() > 0) {
            rows.removeAllElements();
        }
    }

    /**
     * Reads the task by key, with fixed indices for section (3), date (4), time (5), assignee (8),
     * labels (9), project key (10) and content (1). Details are joined with " · " and follow the
     * content after the two-character backslash-n marker. A missing task yields "", which the
     * callers' hasText check then hides.
     */
    private static String buildDescription(ServiceProvider provider, String taskKey, int indent,
            boolean showProject, boolean showDate, int currentYear) {
        String[] task = provider.tasksStore.getRowByKey(taskKey);
        if (task == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        String section = task[3];
        // The section is shown only when it differs from the vocabulary's default priority and has
        // a non-empty display name.
        if (section != null && section.length() > 0
                && !section.equals(provider.vocabulary.defaultPriority)) {
            String sectionName = provider.vocabulary.displayNameOf(section);
            if (sectionName.length() > 0) {
                sb.append(sectionName);
            }
        }

        String date;
        if (showDate && hasText(date = task[4])) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(formatDate(date, currentYear));
        }

        String time;
        if (hasText(time = task[5])) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(formatTime(time));
        }

        String projectKey;
        // The project is shown only for top-level tasks when showProject is set, and unflagged
        // projects get the projectPrefix before the name.
        if (showProject && indent == 0 && hasText(projectKey = task[10])) {
            String[] projRow = provider.projectsStore.getRowByKey(projectKey);
            String projectName;
            if (projRow != null && hasText(projectName = projRow[1])) {
                if (sb.length() > 0) {
                    sb.append(" · ");
                }
                if (!AppUtils.isFlagged(projRow)) {
                    sb.append(provider.vocabulary.projectPrefix);
                }
                sb.append(projectName);
            }
        }

        String assignee;
        if (hasText(assignee = task[8])) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            // The assignee value goes through formatDate, so a value that is not a date passes
            // through unchanged after "by ".
            sb.append("by ").append(formatDate(assignee, currentYear));
        }

        // Empty labels are skipped. The first label opens with " · ", the others are joined with
        // ", ", and each one gets the labelPrefix.
        String[] labels = AppUtils.splitEscapedCsv(task[9]);
        boolean labelsStarted = false;
        for (int j = 0; j < labels.length; j++) {
            if (labels[j].length() == 0) {
                continue;
            }
            if (!labelsStarted) {
                if (sb.length() > 0) {
                    sb.append(" · ");
                }
                labelsStarted = true;
            } else {
                sb.append(", ");
            }
            sb.append(provider.vocabulary.labelPrefix).append(labels[j]);
        }

        String content = task[1];
        if (content == null) {
            content = "";
        }
        // With no details, the plain content is returned with no marker.
        if (sb.length() == 0) {
            return content;
        }
        // The extra 2 in the capacity is the two-character marker.
        StringBuffer result = new StringBuffer(content.length() + 2 + sb.length());
        result.append(content).append("\\n").append(sb.toString());
        return result.toString();
    }

    /**
     * Applies only to names starting with "label:" that have text after those 6 characters. For
     * example, "label:home" URL-encodes "home" into the rename and delete links. The marker of 8
     * is added only outside the inline layout.
     */
    private static void addLabelActions(MenuBuilder mb, ServiceProvider provider, String labelName, boolean inline) {
        if (labelName == null || !labelName.startsWith("label:")) {
            return;
        }
        if (!provider.canRenameLabels && !provider.canDeleteLabels) {
            return;
        }
        String name = labelName.substring(6);
        if (name.length() == 0) {
            return;
        }
        String encoded = AppUtils.urlEncode(name);
        if (!inline) {
            mb.addMarker(8);
        }
        if (provider.canRenameLabels) {
            addActionItem(mb, inline, "Rename this " + provider.vocabulary.labelWord,
                    provider.viewConfig.base + "/labels/rename?name=" + encoded);
        }
        if (provider.canDeleteLabels) {
            addActionItem(mb, inline, "Delete this " + provider.vocabulary.labelWord,
                    provider.viewConfig.base + "/labels/delete/confirm?name=" + encoded);
        }
    }

    /**
     * Applies only to "project:" names whose id, after 8 characters, matches an unflagged project
     * row. Both the id and the project name are URL-encoded into the links.
     */
    private static void addProjectActions(MenuBuilder mb, ServiceProvider provider, String labelName, boolean inline) {
        if (labelName == null || !labelName.startsWith("project:")) {
            return;
        }
        if (!provider.canRenameProjects && !provider.canDeleteProjects && !provider.supportsSections) {
            return;
        }
        String idValue = labelName.substring(8);
        if (idValue.length() == 0) {
            return;
        }
        String[] row = provider.projectsStore.getRowByKey(idValue);
        if (row == null || AppUtils.isFlagged(row)) {
            return;
        }
        String name = row[1];
        if (name == null) {
            name = "";
        }
        String encodedId = AppUtils.urlEncode(idValue);
        String encodedName = AppUtils.urlEncode(name);
        if (!inline) {
            mb.addMarker(8);
        }
        if (provider.supportsSections) {
            addActionItem(mb, inline, "Sections",
                    provider.viewConfig.buildSectionsUrl(idValue));
        }
        if (provider.canRenameProjects) {
            addActionItem(mb, inline, "Rename this " + provider.vocabulary.projectWord,
                    provider.viewConfig.base + "/projects/rename?id=" + encodedId + "&name=" + encodedName);
        }
        if (provider.canDeleteProjects) {
            addActionItem(mb, inline, "Delete this " + provider.vocabulary.projectWord,
                    provider.viewConfig.base + "/projects/delete/confirm?id=" + encodedId + "&name=" + encodedName);
        }
    }

    /**
     * Inline actions become ENTRY items with an empty middle argument, and the others become
     * pairs.
     */
    private static void addActionItem(MenuBuilder mb, boolean inline, String text, String link) {
        if (inline) {
            mb.addEntry(MenuBuilder.ENTRY, text, "", link);
        } else {
            mb.addPair(text, link);
        }
    }

    private static void addIfNotEmpty(MenuBuilder mb, String s) {
        if (hasText(s)) {
            mb.addText(s);
        }
    }

    private static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    private static String nonNullOrEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Null, empty, non-numeric and negative input all give 0. For example, "-3" gives 0 and "2"
     * gives 2.
     */
    private static int parseNonNegativeInt(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        try {
            int value = Integer.parseInt(s);
            return value < 0 ? 0 : value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Converts 24-hour "HH:MM" to a 12-hour form and returns any other input unchanged. For
     * example, "00:00" gives "12 AM", "17:00" gives "5 PM" and "13:05" gives "1:05 PM".
     */
    static String formatTime(String hhmm) {
        if (hhmm == null || hhmm.length() != 5 || hhmm.charAt(2) != ':') {
            return hhmm;
        }
        int hours;
        int minutes;
        try {
            hours = Integer.parseInt(hhmm.substring(0, 2));
            minutes = Integer.parseInt(hhmm.substring(3, 5));
        } catch (NumberFormatException e) {
            return hhmm;
        }
        if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
            return hhmm;
        }
        String ampm = hours >= 12 ? "PM" : "AM";
        int hours12 = hours % 12;
        if (hours12 == 0) {
            hours12 = 12;
        }
        if (minutes == 0) {
            return hours12 + " " + ampm;
        }
        String ms = minutes < 10 ? "0" + minutes : Integer.toString(minutes);
        return hours12 + ":" + ms + " " + ampm;
    }

    /**
     * Indexed by month minus one.
     */
    private static final String[] MONTHS = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Formats "YYYY-MM-DD" as day and short month. Month 03 and day 05 in the current year give "5
     * Mar", and the year is appended when it differs and currentYear is positive. Input of any
     * other shape is returned unchanged.
     */
    static String formatDate(String yyyymmdd, int currentYear) {
        if (yyyymmdd == null || yyyymmdd.length() != 10
                || yyyymmdd.charAt(4) != '-' || yyyymmdd.charAt(7) != '-') {
            return yyyymmdd;
        }
        int year;
        int month;
        int day;
        try {
            year = Integer.parseInt(yyyymmdd.substring(0, 4));
            month = Integer.parseInt(yyyymmdd.substring(5, 7));
            day = Integer.parseInt(yyyymmdd.substring(8, 10));
        } catch (NumberFormatException e) {
            return yyyymmdd;
        }
        if (month <= 0 || month > 12 || day <= 0 || day > 31) {
            return yyyymmdd;
        }
        String result = day + " " + MONTHS[month - 1];
        if (currentYear > 0 && year != currentYear) {
            result = result + " " + year;
        }
        return result;
    }

}
