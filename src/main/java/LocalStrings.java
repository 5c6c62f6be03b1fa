/**
 * Service vocabulary of one task service (Todoist, Microsoft To Do, Google
 * Tasks): the UI words and the priority options. Several callers read the
 * same value under different field names.
 */
public final class LocalStrings {
    /** a0: prefix of a project name ("#"). */
    public final String projectPrefix, indentPrefix;
    /** a1: "Project" / "List"; projectWord is its lower case. */
    public final String projectName, itemName, projectHeading, projectWord;
    /** a2: "Projects" / "Lists". */
    public final String projectsName, listTitle;
    /** a3: prefix of a label name ("@"). */
    public final String labelPrefix, tagPrefix;
    /** a4: "Label" / "Category"; labelWord is its lower case. */
    public final String labelName, labelWord;
    /** a5: "Labels" / "Categories". */
    public final String labelsName, labelsTitle, tagsHeading;
    /** a6: name of the inbox list. */
    public final String inboxName;
    /** a7: label of the description field. */
    public final String descriptionLabel;
    /** a8: "Priority" / "Importance". */
    public final String priorityLabel, priorityHeading;
    /** a9: the priority value that is not shown. */
    public final String defaultPriority;
    /** a10: {value, label} pairs. */
    public final String[][] priorities;

    public LocalStrings(String a0, String a1, String a2, String a3, String a4, String a5,
                        String a6, String a7, String a8, String a9, String[][] a10) {
        projectPrefix = a0;
        indentPrefix = a0;
        projectName = a1;
        itemName = a1;
        projectHeading = a1;
        projectWord = a1.toLowerCase();
        projectsName = a2;
        listTitle = a2;
        labelPrefix = a3;
        tagPrefix = a3;
        labelName = a4;
        labelWord = a4.toLowerCase();
        labelsName = a5;
        labelsTitle = a5;
        tagsHeading = a5;
        inboxName = a6;
        descriptionLabel = a7;
        priorityLabel = a8;
        priorityHeading = a8;
        defaultPriority = a9;
        priorities = a10 != null ? a10 : new String[0][];
    }

    /** Label of a priority value, "" if unknown. */
    public String priorityLabel(String value) {
        for (int i = 0; i < priorities.length; i++) {
            if (priorities[i][0].equals(value)) return priorities[i][1];
        }
        return "";
    }

    public String displayNameOf(String value) { return priorityLabel(value); }
}
