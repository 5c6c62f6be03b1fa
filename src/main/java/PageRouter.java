/*
 * Turns a navigation URL into the Vector of menu items for its page, or null when no route
 * matches. listItems strips the query and checks the path against provider.basePath plus fixed
 * suffixes in a fixed order. Routes that carry an id in the path match by prefix and take the id
 * from the last path segment. Query parameters are read per route and passed to the menu builders.
 * Form pages go through buildQuickAddForm or buildForm, and step forms work out their return view
 * with resolveReturnUrl and their submit URL with buildActionUrl.
 */
import java.util.Vector;

/**
 * Maps every navigation URL to the list of menu items rendered for it.
 * Each form page is built by a static helper below so that listItems()
 * stays a flat dispatch over the URL path.
 */
public final class PageRouter implements TaskLister {

    /**
     * Shared by every listItems call; basePath, viewConfig and vocabulary are read from it on each
     * request, so a change to them shows on the next navigation.
     */
    private final ServiceProvider provider;

    public PageRouter(ServiceProvider provider) {
        this.provider = provider;
    }

    /** Return items for `url`, or null if the URL doesn't match any known view. */
    public final Vector listItems(String url) {
        if (url == null) {
            return null;
        }
        // Exact routes compare this query-free path, so "/app/projects?x=1" still matches the
        // projects route when basePath is "/app"; prefix routes below test the full url instead.
        String base = UrlBuilder.stripQuery(url);
        if (base == null) {
            return null;
        }

        // Top-level app + management lists.
        if (base.equals(provider.basePath)) {
            return Poly1305State.mainMenu(provider);
        }
        if (base.equals(provider.basePath + "/outbox")) {
            return AppUtils.outboxMenu(provider);
        }
        // Per-item outbox view - URL is of the form /outbox/<id>.
        if (url.startsWith(provider.basePath + "/outbox/")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) {
                return AppUtils.outboxMenu(provider);
            }
            return AppUtils.outboxItemMenu(provider, id);
        }
        if (base.equals(provider.basePath + "/projects")) {
            return Poly1305State.projectsMenu(provider);
        }
        if (base.equals(provider.basePath + "/labels")) {
            return Poly1305State.labelsMenu(provider);
        }
        if (base.equals(provider.basePath + "/filters")) {
            return Poly1305State.filtersMenu(provider);
        }

        // Sections view.
        if (base.equals(provider.basePath + "/sections")) {
            // Only project is read here and the other three sectionsMenu arguments are null; the
            // pick route below passes the same call with task, from and chain filled from the
            // query.
            String project = AppUtils.urlDecode(
                AppUtils.queryParam(url, "project"));
            return Poly1305State.sectionsMenu(provider, project, null, null, null);
        }
        if (base.equals(provider.basePath + "/section/pick")) {
            String project = AppUtils.urlDecode(
                AppUtils.queryParam(url, "project"));
            String task = AppUtils.urlDecode(
                AppUtils.queryParam(url, "task"));
            String from = AppUtils.urlDecode(
                AppUtils.queryParam(url, "from"));
            String chain = AppUtils.urlDecode(
                AppUtils.queryParam(url, "chain"));
            return Poly1305State.sectionsMenu(provider, project, task, from, chain);
        }
        if (base.equals(provider.basePath + "/reparent/pick")) {
            String task = AppUtils.urlDecode(
                AppUtils.queryParam(url, "task"));
            String from = AppUtils.urlDecode(
                AppUtils.queryParam(url, "from"));
            String chain = AppUtils.urlDecode(
                AppUtils.queryParam(url, "chain"));
            return Poly1305State.moveUnderMenu(provider, task, from, chain);
        }

        // Quick-add and add-task forms.
        if (base.equals(provider.basePath + "/quick-add")) {
            return buildQuickAddForm(provider, url);
        }
        if (base.equals(provider.basePath + "/add-task")) {
            // pt, parent and priority are passed exactly as read, while title, due, project,
            // description, labels and deadline are URL-decoded first.
            String pt = AppUtils.queryParam(url, "pt");
            // The flag is true whenever queryParam returns non-null for "added", whatever its
            // value.
            boolean added = AppUtils.queryParam(url, "added") != null;
            String title = AppUtils.urlDecode(AppUtils.queryParam(url, "title"));
            String due   = AppUtils.urlDecode(AppUtils.queryParam(url, "due"));
            String parent = AppUtils.queryParam(url, "parent");
            String priority = AppUtils.queryParam(url, "priority");
            String project  = AppUtils.urlDecode(AppUtils.queryParam(url, "project"));
            String description = AppUtils.urlDecode(AppUtils.queryParam(url, "description"));
            String[] rawLabels = AppUtils.queryParams(url, "labels");
            // Each repeated labels value is decoded one by one into a same-sized array; this
            // relies on queryParams returning an array, empty when the parameter is absent.
            String[] labels = new String[rawLabels.length];
            for (int i = 0; i < rawLabels.length; i++) {
                labels[i] = AppUtils.urlDecode(rawLabels[i]);
            }
            String deadline = AppUtils.urlDecode(AppUtils.queryParam(url, "deadline"));
            return Poly1305State.addTaskMenu(provider,
                parent, pt, added, title, due, priority, project, labels, description, deadline);
        }

        // New / rename forms for projects, labels, sections, steps.
        if (base.equals(provider.basePath + "/projects/new")) {
            // When "created" is present, buildForm gets a confirmation message such as
            // "<projectName> created"; otherwise message is null and no status line is shown.
            boolean created = AppUtils.queryParam(url, "created") != null;
            return buildForm("New " + provider.vocabulary.projectName, provider.vocabulary.projectName + " name",
                "name", AppUtils.urlDecode(AppUtils.queryParam(url, "name")),
                provider.viewConfig.base + "/projects/new/submit",
                provider.vocabulary.projectsName, provider.viewConfig.projectsUrl,
                created ? provider.vocabulary.projectName + " created" : null);
        }
        if (base.equals(provider.basePath + "/projects/rename")) {
            // The id goes into the submit URL as read, through orEmpty, so an absent id yields
            // ".../projects/rename/submit?id=" rather than "id=null".
            String id = AppUtils.queryParam(url, "id");
            return buildForm("Rename " + provider.vocabulary.projectName, provider.vocabulary.projectName + " name",
                "name", AppUtils.urlDecode(AppUtils.queryParam(url, "name")),
                provider.viewConfig.base + "/projects/rename/submit?id=" + orEmpty(id),
                provider.vocabulary.projectsName, provider.viewConfig.projectsUrl,
                null);
        }
        if (base.equals(provider.basePath + "/labels/new")) {
            boolean created = AppUtils.queryParam(url, "created") != null;
            return buildForm("New " + provider.vocabulary.labelName, provider.vocabulary.labelName + " name",
                "name", AppUtils.urlDecode(AppUtils.queryParam(url, "name")),
                provider.viewConfig.base + "/labels/new/submit",
                provider.vocabulary.labelsName, provider.viewConfig.labelsUrl,
                created ? provider.vocabulary.labelName + " created" : null);
        }
        if (base.equals(provider.basePath + "/labels/rename")) {
            // The same raw name is used twice: decoded to prefill the input, and still encoded as
            // the old= value. For name "my%20tag" the field shows "my tag" and the submit URL
            // carries old=my%20tag.
            String name = AppUtils.queryParam(url, "name");
            return buildForm("Rename " + provider.vocabulary.labelName, provider.vocabulary.labelName + " name",
                "name", AppUtils.urlDecode(name),
                provider.viewConfig.base + "/labels/rename/submit?old=" + orEmpty(name),
                provider.vocabulary.labelsName, provider.viewConfig.labelsUrl,
                null);
        }
        if (base.equals(provider.basePath + "/sections/new")) {
            // project is not decoded; it is appended raw to both the submit URL and the Sections
            // back URL so both keep the form it arrived in.
            String project = AppUtils.queryParam(url, "project");
            boolean created = AppUtils.queryParam(url, "created") != null;
            return buildForm(
                "New Section", "Section name", "name", null,
                provider.viewConfig.base + "/sections/new/submit?project=" + orEmpty(project),
                "Sections", provider.viewConfig.base + "/sections?project=" + orEmpty(project),
                created ? "Section created" : null);
        }
        if (base.equals(provider.basePath + "/sections/rename")) {
            String sectionId = AppUtils.queryParam(url, "id");
            String project = AppUtils.queryParam(url, "project");
            return buildForm(
                "Rename Section", "Section name", "name",
                AppUtils.urlDecode(AppUtils.queryParam(url, "name")),
                provider.viewConfig.base + "/sections/rename/submit?id=" + orEmpty(sectionId)
                    + "&project=" + orEmpty(project),
                "Sections", provider.viewConfig.base + "/sections?project=" + orEmpty(project),
                null);
        }
        // Sub-task (step) add / rename forms. URL query carries `task`
        // (the parent id) for the add path and `step` for rename;
        // both fall back through resolveReturnUrl as usual.
        if (base.equals(provider.basePath + "/step/add")) {
            // returnTo is a view token such as "today" or "project:7", never null, because
            // resolveReturnUrl falls back to defaultView.
            String returnTo = resolveReturnUrl(provider, url);
            // task and chain go raw into the submit URL, but are decoded before buildTaskUrl,
            // which encodes them again; this keeps the back link from being encoded twice.
            return buildForm("Add Step", "Step", "title", null,
                buildActionUrl(provider, "/step/add/submit", "task", AppUtils.queryParam(url, "task"),
                    returnTo, AppUtils.queryParam(url, "chain")),
                "Task", provider.viewConfig.buildTaskUrl(AppUtils.urlDecode(AppUtils.queryParam(url, "task")),
                    returnTo, AppUtils.urlDecode(AppUtils.queryParam(url, "chain"))),
                null);
        }
        if (base.equals(provider.basePath + "/step/rename")) {
            String returnTo = resolveReturnUrl(provider, url);
            // The submit URL is keyed by "step", but the back link still needs the parent "task"
            // parameter, so rename URLs must carry both.
            return buildForm("Rename Step", "Step", "title",
                AppUtils.urlDecode(AppUtils.queryParam(url, "name")),
                buildActionUrl(provider, "/step/rename/submit", "step", AppUtils.queryParam(url, "step"),
                    returnTo, AppUtils.queryParam(url, "chain")),
                "Task", provider.viewConfig.buildTaskUrl(AppUtils.urlDecode(AppUtils.queryParam(url, "task")),
                    returnTo, AppUtils.urlDecode(AppUtils.queryParam(url, "chain"))),
                null);
        }

        // Smart views.
        if (base.equals(provider.basePath + "/today")) {
            // These view names are the same tokens isNavigable accepts, so a "from" value of
            // "today" etc. leads back to one of these lists.
            return ItemRenderer.buildLabelRows(provider, "today");
        }
        if (base.equals(provider.basePath + "/upcoming")) {
            return ItemRenderer.buildLabelRows(provider, "upcoming");
        }
        if (base.equals(provider.basePath + "/inbox")) {
            return ItemRenderer.buildLabelRows(provider, "inbox");
        }
        if (base.equals(provider.basePath + "/overdue")) {
            return ItemRenderer.buildLabelRows(provider, "overdue");
        }
        if (base.equals(provider.basePath + "/completed")) {
            return ItemRenderer.buildLabelRows(provider, "completed");
        }

        // Single item / single project / single label / single filter.
        if (url.startsWith(provider.basePath + "/task/")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) {
                return null;
            }
            String from = AppUtils.urlDecode(AppUtils.queryParam(url, "from"));
            String chain = AppUtils.urlDecode(AppUtils.queryParam(url, "chain"));
            return AppUtils.listMenu(provider, id, from, chain);
        }
        // Edit-by-id form: URL is /edit/<id>. A non-blank `title` query
        // parameter fills the form from the query fields; otherwise the
        // form is built from the task id alone.
        if (url.startsWith(provider.basePath + "/edit/")
            && !url.startsWith(provider.basePath + "/edit/submit")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) {
                return null;
            }
            String from = AppUtils.urlDecode(AppUtils.queryParam(url, "from"));
            String chain = AppUtils.urlDecode(AppUtils.queryParam(url, "chain"));
            String titleParam = AppUtils.urlDecode(AppUtils.queryParam(url, "title"));
            // A title that is only whitespace counts as absent, so the form is built from the
            // stored task via editTaskMenuById instead.
            if (titleParam != null && titleParam.trim().length() > 0) {
                String due = AppUtils.urlDecode(AppUtils.queryParam(url, "due"));
                String priority = AppUtils.queryParam(url, "priority");
                String project = AppUtils.urlDecode(AppUtils.queryParam(url, "project"));
                String description = AppUtils.urlDecode(AppUtils.queryParam(url, "description"));
                String deadline = AppUtils.urlDecode(AppUtils.queryParam(url, "deadline"));
                String[] rawLabels = AppUtils.queryParams(url, "labels");
                String[] labels = new String[rawLabels.length];
                for (int i = 0; i < rawLabels.length; i++) {
                    labels[i] = AppUtils.urlDecode(rawLabels[i]);
                }
                return Poly1305State.editTaskMenuFromRecord(provider,
                    id, from, chain, titleParam,
                    due, priority, project, labels, description, deadline);
            }
            return Poly1305State.editTaskMenuById(provider, id, from, chain);
        }
        if (url.startsWith(provider.basePath + "/project/")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) {
                return null;
            }
            // The prefix plus id forms the same token isNavigable and toUrl accept; id "7" becomes
            // "project:7".
            return ItemRenderer.buildLabelRows(provider, "project:" + id);
        }
        if (url.startsWith(provider.basePath + "/label/")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) {
                return null;
            }
            return ItemRenderer.buildLabelRows(provider, "label:" + id);
        }
        if (url.startsWith(provider.basePath + "/filter/")) {
            String id = UrlBuilder.lastPathSegment(url);
            if (id == null || id.length() == 0) {
                return null;
            }
            return ItemRenderer.buildLabelRows(provider, "filter:" + id);
        }

        // Unmatched paths, including ones that only partly match a route, return null as
        // documented on listItems.
        return null;
    }

    // ------------------------- page builders

    private static Vector buildQuickAddForm(ServiceProvider provider, String url) {
        // The back link points at viewConfig.base itself, and Save posts the "content" field to
        // the quick-add submit route.
        MenuBuilder b = new MenuBuilder()
            .title("Quick Add")
            .back("Lists", provider.viewConfig.base)
            .action("Save", provider.viewConfig.base + "/quick-add/submit");

        // Shown after a redirect that adds "added" to the query, as a styled status line above the
        // input.
        if (AppUtils.queryParam(url, "added") != null) {
            b.text("Task added").style(10);
        }
        b.input("What needs doing?", "content",
            AppUtils.urlDecode(AppUtils.queryParam(url, "content")));

        b.text("Tips");
        // Rows must sit between BLOCK_BEGIN and the BLOCK_END added below; each row is a
        // three-string array.
        b.add(MenuBuilder.BLOCK_BEGIN, "inline-bold");
        b.add(MenuBuilder.BLOCK_ROW, new String[] { "Due", "·", "Today 5pm" });
        b.add(MenuBuilder.BLOCK_ROW, new String[] { "Repeat", "·", "Every Mon" });
        b.add(MenuBuilder.BLOCK_ROW, new String[] { "Priority", "·", "P1-P4" });
        b.add(MenuBuilder.BLOCK_ROW, new String[] { "Project", "·", "#NoSpaces" });
        b.add(MenuBuilder.BLOCK_ROW, new String[] { "Label", "·", "@No-Spaces" });
        b.add(MenuBuilder.BLOCK_ROW, new String[] { "Note", "·", "// text" });

        b.add(MenuBuilder.BLOCK_END);
        return b.build();
    }

    /**
     * Used by every new/rename form; value may be null for an empty input.
     */
    private static Vector buildForm(String title, String hint, String key,
        String value, String submitUrl, String lbl, String lblUrl,
        String message) {
        MenuBuilder b = new MenuBuilder()
            .title(title)
            .back(lbl, lblUrl)
            .action("Save", submitUrl);
        // A null or empty message adds no status line.
        if (message != null && message.length() > 0) {
            b.text(message).style(10);
        }
        b.input(hint, key, value);
        return b.build();
    }

    /**
     * Guards string building: appending a null String to a StringBuffer or to a string with +
     * inserts the text "null".
     */
    private static String orEmpty(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }

    /**
     * Resolve a `from` query parameter into a navigable return view.
     *
     * Falls back to the configured default view when missing or when
     * the value is not recognised by isNavigable.
     */
    private static String resolveReturnUrl(ServiceProvider provider, String url) {
        // Examples: "from=project%3A7" decodes to "project:7", which is navigable and returned as
        // is; "project:" alone has length 8, not over 8, so defaultView is used; a missing "from"
        // gives null and also falls back.
        String returnTo = AppUtils.urlDecode(AppUtils.queryParam(url, "from"));
        if (UrlBuilder.isNavigable(returnTo)) {
            return returnTo;
        }
        return provider.viewConfig.defaultView;
    }

    /**
     * Build an item-action URL of the shape `<base><path>?<idParam>=<id>&from=<urlEncodedFrom>[&chain=<chain>]`.
     * The id and chain are appended as they were read from the query.
     */
    private static String buildActionUrl(ServiceProvider provider, String path,
        String idParam, String id, String returnTo, String chain) {
        // For base "/app", path "/step/add/submit", idParam "task", id "12" and empty chain, the
        // result is "/app/step/add/submit?task=12&from=" followed by urlEncode(returnTo); the
        // chain part is left out because it is empty.
        StringBuffer sb = new StringBuffer(provider.viewConfig.base);
        sb.append(path).append('?').append(idParam).append('=').append(orEmpty(id));
        // Only returnTo is encoded here; callers pass id and chain already in URL form, straight
        // from the query.
        sb.append("&from=").append(AppUtils.urlEncode(returnTo));
        if (chain != null && chain.length() > 0) {
            sb.append("&chain=").append(chain);
        }
        return sb.toString();
    }
}
