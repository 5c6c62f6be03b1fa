/**
 * Service vocabulary of one task service (Todoist, Microsoft To Do, Google
 * Tasks): the UI words and the priority options. Several callers read the
 * same value under different field names.
 */
public final class LocalStrings {
    /** Prefix of a project name ("#"). */
    public final String projectPrefix, indentPrefix;
    /** "Project" / "List"; projectWord is its lower case. */
    public final String projectName, itemName, projectHeading, projectWord;
    /** "Projects" / "Lists". */
    public final String projectsName, listTitle;
    /** Prefix of a label name ("@"). */
    public final String labelPrefix, tagPrefix;
    /** "Label" / "Category"; labelWord is its lower case. */
    public final String labelName, labelWord;
    /** "Labels" / "Categories". */
    public final String labelsName, labelsTitle, tagsHeading;
    /** Name of the inbox list. */
    public final String inboxName;
    /** Label of the description field. */
    public final String descriptionLabel;
    /** "Priority" / "Importance". */
    public final String priorityLabel, priorityHeading;
    /** The priority value that is not shown. */
    public final String defaultPriority;
    /** {value, label} pairs. */
    public final String[][] priorities;

    /**
     * Each alias gets the same value, so callers can keep their own field names. project and label
     * must not be null, because their lower case is taken.
     */
    public LocalStrings(String projectMark, String project, String projects, String labelMark,
                        String label, String labels, String inbox, String description,
                        String priority, String hiddenPriority, String[][] priorityOptions) {
        projectPrefix = projectMark;
        indentPrefix = projectMark;
        projectName = project;
        itemName = project;
        projectHeading = project;
        projectWord = project.toLowerCase();
        projectsName = projects;
        listTitle = projects;
        labelPrefix = labelMark;
        tagPrefix = labelMark;
        labelName = label;
        labelWord = label.toLowerCase();
        labelsName = labels;
        labelsTitle = labels;
        tagsHeading = labels;
        inboxName = inbox;
        descriptionLabel = description;
        priorityLabel = priority;
        priorityHeading = priority;
        defaultPriority = hiddenPriority;
        // A null option table becomes empty, so priorityLabel loops zero times and returns "".
        priorities = priorityOptions != null ? priorityOptions : new String[0][];
    }

    /** Label of a priority value, "" if unknown. */
    public String priorityLabel(String value) {
        // The first pair whose value matches wins, so a duplicate value shows the first label. A
        // null value never matches. Each pair needs a non-null value at index 0 and a label at
        // index 1.
        for (int i = 0; i < priorities.length; i++) {
            if (priorities[i][0].equals(value)) return priorities[i][1];
        }
        return "";
    }

    /**
     * Same lookup under the name other callers use.
     */
    public String displayNameOf(String value) { return priorityLabel(value); }
}
