/**
 * Centralised URL construction and parsing for the UI tier.
 *
 * View URLs derive from `base`. The shapes are:
 *
 *     <base>/<view>                                -- a top-level view
 *     <base>/<resource>/<id>?from=<backUrl>&chain=<c> -- a per-resource view
 *     <base>/<verb>?id=<targetId>&back=<backUrl>&chain=<c> -- a mutation
 *
 * Per-resource views (task, edit) carry the caller's `from` value so the
 * back button returns to the originating page. Mutations carry the
 * `back` value plus the optional `chain`.
 */
public final class UrlBuilder {

    // Core navigation surface.
    public final String base;
    public final String defaultView;
    private LocalStrings strings;

    // Per-resource view URLs.
    private String taskUrl;
    private String editUrl;
    public final String editSubmitUrl;

    // Mutation action URLs.
    private String completeUrl;
    private String reopenUrl;
    private String deleteConfirmUrl;
    private String clearDeadlineUrl;
    private String unparentUrl;

    // Section and reparent URLs.
    public final String sectionsUrl;
    private String sectionPickUrl;
    private String sectionSetUrl;
    private String reparentPickUrl;
    public final String reparentMoveUrl;

    // Other top-level collection view URLs.
    public final String projectsUrl;
    public final String labelsUrl;
    public final String filtersUrl;
    public final String projectsNewUrl;
    public final String labelsNewUrl;

    // Add-task form URL.
    private String addTaskUrl;

    /**
     * Every URL field is assigned only here, as base plus a suffix starting with '/'. With base
     * "/app", taskUrl is "/app/task" and deleteConfirmUrl is "/app/delete/confirm".
     */
    public UrlBuilder(String base, String defaultView, LocalStrings strings) {
        this.base = base;
        this.defaultView = defaultView;
        this.strings = strings;

        // Item views.
        taskUrl = base + "/task";
        editUrl = base + "/edit";
        editSubmitUrl = base + "/edit/submit";

        // Item actions.
        completeUrl = base + "/complete";
        reopenUrl = base + "/reopen";
        deleteConfirmUrl = base + "/delete/confirm";
        clearDeadlineUrl = base + "/deadline/clear";
        unparentUrl = base + "/unparent";

        // Add-task form.
        addTaskUrl = base + "/add-task";

        // Sections and reparenting.
        sectionsUrl = base + "/sections";
        sectionPickUrl = base + "/section/pick";
        sectionSetUrl = base + "/section/set";
        reparentPickUrl = base + "/reparent/pick";
        reparentMoveUrl = base + "/reparent/move";

        // Smart / project / label collections.
        projectsUrl = base + "/projects";
        labelsUrl = base + "/labels";
        filtersUrl = base + "/filters";
        projectsNewUrl = base + "/projects/new";
        labelsNewUrl = base + "/labels/new";
    }

    // ---------------------------------------------------------------
    // Per-resource view URLs.
    // ---------------------------------------------------------------

    /** <base>/task/<id>?from=<backUrl>[&chain=<chain>] */
    public final String buildTaskUrl(String id, String backUrl, String chainName) {
        // id and backUrl are both encoded here, so callers pass decoded values. For id "42" and
        // backUrl "today" this gives "<base>/task/42?from=today", and an empty chain is left out.
        StringBuffer sb = new StringBuffer(taskUrl);
        sb.append('/').append(AppUtils.urlEncode(id));
        sb.append("?from=").append(AppUtils.urlEncode(backUrl));
        if (chainName != null && chainName.length() > 0) {
            sb.append("&chain=").append(AppUtils.urlEncode(chainName));
        }
        return sb.toString();
    }

    /** <base>/edit/<id>?from=<backUrl>[&chain=<chain>] */
    public final String buildEditUrl(String id, String backUrl, String chainName) {
        StringBuffer sb = new StringBuffer(editUrl);
        sb.append('/').append(AppUtils.urlEncode(id));
        sb.append("?from=").append(AppUtils.urlEncode(backUrl));
        if (chainName != null && chainName.length() > 0) {
            sb.append("&chain=").append(AppUtils.urlEncode(chainName));
        }
        return sb.toString();
    }

    /** Generic <x>?id=<id>&back=<backUrl>[&chain=<chain>] builder used by the
     *  mutation URLs (complete, reopen, delete, ...). */
    public static String buildUrlWithId(String urlBase, String id, String backUrl, String chainName) {
        // Mutations carry back where per-resource views carry from, e.g.
        // "<base>/complete?id=42&back=today".
        StringBuffer sb = new StringBuffer(urlBase);
        sb.append("?id=").append(AppUtils.urlEncode(id));
        sb.append("&back=").append(AppUtils.urlEncode(backUrl));
        if (chainName != null && chainName.length() > 0) {
            sb.append("&chain=").append(AppUtils.urlEncode(chainName));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------
    // Mutation URLs (target id + back URL + optional chain).
    // Each thin wrapper picks the right base constant and delegates
    // to buildUrlWithId.
    // ---------------------------------------------------------------

    /** <base>/complete?id=<targetId>&back=<backUrl>[&chain=<chain>] */
    public final String completeUrl(String targetId, String backUrl, String chain) {
        return buildUrlWithId(completeUrl, targetId, backUrl, chain);
    }

    /** <base>/reopen?id=<targetId>&back=<backUrl>[&chain=<chain>] */
    public final String reopenUrl(String targetId, String backUrl, String chain) {
        return buildUrlWithId(reopenUrl, targetId, backUrl, chain);
    }

    /** <base>/delete/confirm?id=<targetId>&back=<backUrl>[&chain=<chain>] */
    public final String deleteConfirmUrl(String targetId, String backUrl, String chain) {
        return buildUrlWithId(deleteConfirmUrl, targetId, backUrl, chain);
    }

    /** <base>/deadline/clear?id=<targetId>&back=<backUrl>[&chain=<chain>] */
    public final String clearDeadlineUrl(String targetId, String backUrl, String chain) {
        return buildUrlWithId(clearDeadlineUrl, targetId, backUrl, chain);
    }

    /** <base>/unparent?id=<targetId>&back=<backUrl>[&chain=<chain>] */
    public final String unparentUrl(String targetId, String backUrl, String chain) {
        return buildUrlWithId(unparentUrl, targetId, backUrl, chain);
    }

    /** <base>/add-task?parent=<parentId>[&pt=<value>] */
    public final String buildAddTaskUrl(String parentId, String fromUrl) {
        // pt is omitted for a null or empty fromUrl, while parent is always written.
        StringBuffer sb = new StringBuffer(addTaskUrl);
        sb.append("?parent=").append(AppUtils.urlEncode(parentId));
        if (fromUrl != null && fromUrl.length() > 0) {
            sb.append("&pt=").append(AppUtils.urlEncode(fromUrl));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------
    // Section navigation.
    // ---------------------------------------------------------------

    /** <base>/sections?project=<projectId> */
    public final String buildSectionsUrl(String projectId) {
        StringBuffer sb = new StringBuffer(sectionsUrl);
        sb.append("?project=").append(AppUtils.urlEncode(projectId));
        return sb.toString();
    }

    /** <base>/section/pick?task=<taskId>&project=<id>&from=<backUrl>[&chain=<chain>] */
    public final String buildSectionPickUrl(String taskId, String projectId, String backUrl, String chain) {
        StringBuffer sb = new StringBuffer(sectionPickUrl);
        sb.append("?task=").append(AppUtils.urlEncode(taskId));
        sb.append("&project=").append(AppUtils.urlEncode(projectId));
        sb.append("&from=").append(AppUtils.urlEncode(backUrl));
        if (chain != null && chain.length() > 0) {
            sb.append("&chain=").append(AppUtils.urlEncode(chain));
        }
        return sb.toString();
    }

    /** <base>/section/set?id=<taskId>&section=<sectionId>&from=<backUrl>[&chain=<chain>] */
    public final String buildSectionSetUrl(String taskId, String sectionId, String backUrl, String chain) {
        StringBuffer sb = new StringBuffer(sectionSetUrl);
        sb.append("?id=").append(AppUtils.urlEncode(taskId));
        // A null section id is sent as an empty section value, so the parameter is always present.
        sb.append("&section=").append(AppUtils.urlEncode(sectionId != null ? sectionId : ""));
        sb.append("&from=").append(AppUtils.urlEncode(backUrl));
        if (chain != null && chain.length() > 0) {
            sb.append("&chain=").append(AppUtils.urlEncode(chain));
        }
        return sb.toString();
    }

    /** <base>/reparent/pick?task=<taskId>&from=<backUrl>[&chain=<chain>] */
    public final String buildReparentPickUrl(String taskId, String backUrl, String chain) {
        StringBuffer sb = new StringBuffer(reparentPickUrl);
        sb.append("?task=").append(AppUtils.urlEncode(taskId));
        sb.append("&from=").append(AppUtils.urlEncode(backUrl));
        if (chain != null && chain.length() > 0) {
            sb.append("&chain=").append(AppUtils.urlEncode(chain));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------
    // Top-level view parsing.
    // ---------------------------------------------------------------

    /** True if `url` names a navigable view. */
    public static boolean isNavigable(String url) {
        // Accepts only the smart view names and the prefixed forms with a non-empty suffix.
        // "project:" alone fails because 8 is the length of "project:", while "project:42" passes.
        // Full paths such as "/app/today" are not accepted.
        if (url == null || url.length() == 0) {
            return false;
        }
        if (isSmartView(url)) {
            return true;
        }
        if (url.startsWith("project:") && url.length() > 8) {
            return true;
        }
        if (url.startsWith("filter:") && url.length() > 7) {
            return true;
        }
        if (url.startsWith("label:") && url.length() > 6) {
            return true;
        }
        return false;
    }

    /**
     * Shared by isNavigable and toUrl. labelFor repeats the same names, so a new view must be
     * added in both places.
     */
    private static boolean isSmartView(String url) {
        if (url.equals("today")) return true;
        if (url.equals("upcoming")) return true;
        if (url.equals("inbox")) return true;
        if (url.equals("overdue")) return true;
        if (url.equals("projects")) return true;
        if (url.equals("filters")) return true;
        if (url.equals("labels")) return true;
        if (url.equals("completed")) return true;
        return false;
    }

    /** Map a view name to its URL, falling back to the default view. */
    public final String toUrl(String url) {
        // Null, empty and unrecognised names all resolve to base plus defaultView.
        if (url == null || url.length() <= 0) {
            return base + "/" + defaultView;
        }
        if (isSmartView(url)) {
            return base + "/" + url;
        }
        if (url.startsWith("project:") && url.length() > 8) {
            // The prefix is dropped before encoding, so "project:42" gives "<base>/project/42".
            // PageRouter's "/project/" route reads that id back with lastPathSegment.
            return base + "/project/" + AppUtils.urlEncode(url.substring(8));
        }
        if (url.startsWith("filter:") && url.length() > 7) {
            return base + "/filter/" + AppUtils.urlEncode(url.substring(7));
        }
        if (url.startsWith("label:") && url.length() > 6) {
            return base + "/label/" + AppUtils.urlEncode(url.substring(6));
        }
        return base + "/" + defaultView;
    }

    /** Back-button label for a view name. */
    public final String backLabel(String url) {
        // Falls back first to the label of defaultView, then to the literal "Back" when
        // defaultView itself is not a known name.
        String label = labelFor(url);
        if (label != null) {
            return label;
        }
        label = labelFor(defaultView);
        if (label != null) {
            return label;
        }
        return "Back";
    }

    private String labelFor(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        if (url.equals("today")) return "Today";
        if (url.equals("upcoming")) return "Upcoming";
        if (url.equals("inbox")) return strings.inboxName;
        if (url.equals("overdue")) return "Overdue";
        if (url.equals("projects")) return strings.projectsName;
        if (url.equals("filters")) return "Filters";
        if (url.equals("labels")) return strings.labelsName;
        if (url.equals("completed")) return "Completed";
        if (url.startsWith("project:") && url.length() > 8) {
            return strings.projectName;
        }
        if (url.startsWith("filter:") && url.length() > 7) {
            return "Filter";
        }
        if (url.startsWith("label:") && url.length() > 6) {
            return strings.labelName;
        }
        return null;
    }

    // ---------------------------------------------------------------
    // Chain walking helpers.
    // ---------------------------------------------------------------

    /**
     * Walk a comma-separated `chain` looking for `current`; return
     * the entry that follows it (wrapping to the first entry after
     * the last one), or null when the chain has fewer than two
     * entries or does not contain `current`.
     *
     * `isLastOut[0]` is set to true when `current` is the last entry
     * in the chain.
     */
    public static String nextInList(String current, String chain, boolean[] isLastOut) {
        // Reset first so every early null return leaves isLastOut false. The array must have at
        // least one element.
        isLastOut[0] = false;
        if (chain == null || chain.length() == 0) {
            return null;
        }
        // Split on commas into an array.
        int n = 1;
        for (int i = 0; i < chain.length(); i++) {
            if (chain.charAt(i) == ',') {
                n++;
            }
        }
        String[] parts = new String[n];
        int idx = 0;
        int start = 0;
        for (int j = 0; j < chain.length(); j++) {
            if (chain.charAt(j) == ',') {
                parts[idx++] = chain.substring(start, j);
                start = j + 1;
            }
        }
        parts[idx] = chain.substring(start);
        // Only a chain without commas has a single part.
        if (parts.length <= 1) {
            return null;
        }
        int pos = -1;
        // When current appears more than once, the first match wins.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals(current)) {
                pos = i;
                break;
            }
        }
        if (pos < 0) {
            return null;
        }
        // For chain "a,b,c", current "b" gives "c". Current "c" wraps to "a" and sets isLastOut
        // true.
        isLastOut[0] = (pos + 1) >= parts.length;
        return parts[(pos + 1) % parts.length];
    }

    // ---------------------------------------------------------------
    // URL string parsing helpers.
    // ---------------------------------------------------------------

    /** Strip a `?k=v` query string. Returns the prefix before the
     *  first '?'. Caller uses AppUtils.queryParam() to read individual
     *  parameters. */
    public static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        // Only the first '?' counts, so "/app/today?x=1" gives "/app/today".
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        return url.substring(0, q);
    }

    /**
     * Last path segment of a URL, URL-decoded. Used for the
     * /task/<id>, /edit/<id>, /project/<id>, … routes. Returns
     * null if the path has no segment after the last slash.
     */
    public static String lastPathSegment(String url) {
        String base = stripQuery(url);
        if (base == null) {
            return null;
        }
        int slash = base.lastIndexOf('/');
        // "/app/task/42?from=today" gives "42", "/app/task/" gives null, and a string with no
        // slash gives null.
        if (slash < 0 || slash == base.length() - 1) {
            return null;
        }
        // The segment is decoded here, so callers receive the plain id.
        return AppUtils.urlDecode(base.substring(slash + 1));
    }
}
