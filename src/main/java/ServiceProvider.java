/**
 * One configured task service: its paths, cached tables, feature flags, vocabulary and menu
 * shortcuts. The configured services are matched by path via {@link #findProvider}, and
 * {@link #createBundle} builds the bundle configuration for one of them.
 */
public final class ServiceProvider implements Action {
    /**
     * basePath is the root of every URL that createBundle derives. It is also one of the two
     * prefixes that findProvider matches a path against.
     */
    public final String displayName, basePath;
    /**
     * Supplies the view base that findProvider also tests, and the defaultView that createBundle
     * appends to basePath for the default route. Each instance is built with its own service's
     * vocabulary.
     */
    public final UrlBuilder viewConfig;
    // --- the cached server-view data; onComplete invalidates each. ---
    public final CachedTable tasksStore, projectsStore, labelsStore, filtersStore, stepsStore, sectionsStore;
    /** Caches the bundle headers; onComplete resets it after the tables. */
    public final HeaderCache bundleSpec;
    /**
     * Set from the constructor's positional booleans, whose order differs from this declaration,
     * so match each flag to its parameter by name rather than by its place in this list.
     */
    public final boolean supportsDeadlines, supportsLabels, canCreateProjects, canCreateLabels, supportsDueText, supportsRecurring, editShowsProject, supportsSubTasks, supportsPriority, supportsSteps, supportsSections, canDeleteLabels, canRenameLabels, canDeleteProjects, canRenameProjects;
    public final int maxDepth;
    /**
     * The constructor's last argument: 500, 255 and 1024 for the three services.
     */
    public final int pageSize;
    /** Service vocabulary: UI terms and the priority options. */
    public final LocalStrings vocabulary;
    /** Menu shortcuts: {name, icon path, view route, inbox slug}. */
    public final String[][] shortcuts;

    private static final LocalStrings todoistVocab = new LocalStrings(
            "#", "Project", "Projects", "@", "Label", "Labels", "Inbox", "Description", "Priority", "1",
            new String[][]{{"1", "None"}, {"4", "P1 (Urgent)"}, {"3", "P2 (High)"}, {"2", "P3 (Medium)"}});
    /**
     * Read in parameter order, every flag after the HeaderCache is true except supportsSteps, and
     * maxDepth is 4. Each service gets six fresh CachedTable objects built with its own
     * BundleSink, so one service's onComplete leaves the other services' tables alone.
     */
    public static final ServiceProvider todoist = new ServiceProvider(
            "Todoist", ApiUrls.TODOIST_URL,
            new UrlBuilder("/rmp/v1/todoist", "today", todoistVocab),
            new CachedTable(BundleSink.TODOIST, "__store/tasks", (byte) -108, 18, 0, -1),
            new CachedTable(BundleSink.TODOIST, "__store/projects", (byte) -107, 7, 0, -1),
            new CachedTable(BundleSink.TODOIST, "__store/labels", (byte) -106, 4, 0, 1),
            new CachedTable(BundleSink.TODOIST, "__store/filters", (byte) -105, 6, 0, -1),
            new CachedTable(BundleSink.TODOIST, "__store/steps", (byte) -100, 5, 0, -1),
            new CachedTable(BundleSink.TODOIST, "__store/sections", (byte) -99, 4, 0, -1),
            new HeaderCache(BundleSink.TODOIST),
            true, true, true, true, true, true, true, true, true, true, false, true, 4, true, true, true, true,
            todoistVocab,
            new String[][]{
                new String[]{"Quick Add", "/Todoist/QuickAdd.png", "/quick-add", ""},
                new String[]{"Add Task", "/Todoist/AddTask.png", "/add-task", ""},
                new String[]{"Inbox", "/Todoist/Inbox.png", "/inbox", "inbox"},
                new String[]{"Overdue", "/Todoist/Overdue.png", "/overdue", "overdue"},
                new String[]{"Today", "/Todoist/Today.png", "/today", "today"},
                new String[]{"Upcoming", "/Todoist/Upcoming.png", "/upcoming", "upcoming"},
                new String[]{"Projects", "/Todoist/Projects.png", "/projects", ""},
                new String[]{"Labels", "/Todoist/Labels.png", "/labels", ""},
                new String[]{"Filters", "/Todoist/Filters.png", "/filters", ""},
                new String[]{"Completed", "/Todoist/Completed.png", "/completed", ""}},
            500);

    private static final LocalStrings msTodoVocab = new LocalStrings(
            "", "List", "Lists", "", "Category", "Categories", "Tasks", "Note", "Importance", "3",
            new String[][]{{"4", "High"}, {"3", "Normal"}, {"2", "Low"}});
    /**
     * In parameter order, supportsSteps and supportsRecurring are on, while supportsDeadlines,
     * supportsSubTasks, supportsSections, editShowsProject, canDeleteLabels and canRenameLabels
     * are off, and maxDepth is 0. Its shortcut list has no Quick Add or Filters entry.
     */
    public static final ServiceProvider microsoftToDo = new ServiceProvider(
            "Microsoft To Do", ApiUrls.MSTODO_URL,
            new UrlBuilder("/rmp/v1/mstodo", "today", msTodoVocab),
            new CachedTable(BundleSink.MS_TODO, "__store/tasks", (byte) -108, 18, 0, -1),
            new CachedTable(BundleSink.MS_TODO, "__store/projects", (byte) -107, 7, 0, -1),
            new CachedTable(BundleSink.MS_TODO, "__store/labels", (byte) -106, 4, 0, 1),
            new CachedTable(BundleSink.MS_TODO, "__store/filters", (byte) -105, 6, 0, -1),
            new CachedTable(BundleSink.MS_TODO, "__store/steps", (byte) -100, 5, 0, -1),
            new CachedTable(BundleSink.MS_TODO, "__store/sections", (byte) -99, 4, 0, -1),
            new HeaderCache(BundleSink.MS_TODO),
            false, true, false, true, true, true, true, false, false, true, true, false, 0, false, false, true, true,
            msTodoVocab,
            new String[][]{
                new String[]{"Add Task", "/Microsoft/AddTask.png", "/add-task", ""},
                new String[]{"Tasks", "/Microsoft/Tasks.png", "/inbox", "inbox"},
                new String[]{"Overdue", "/Microsoft/Overdue.png", "/overdue", "overdue"},
                new String[]{"Today", "/Microsoft/Today.png", "/today", "today"},
                new String[]{"Upcoming", "/Microsoft/Upcoming.png", "/upcoming", "upcoming"},
                new String[]{"Lists", "/Microsoft/Lists.png", "/projects", ""},
                new String[]{"Categories", "/Microsoft/Categories.png", "/labels", ""},
                new String[]{"Completed", "/Microsoft/Completed.png", "/completed", ""}},
            255);

    /**
     * Only one priority option is offered, {"1", "None"}, and the tenth string "1" matches it.
     */
    private static final LocalStrings googleTasksVocab = new LocalStrings(
            "", "List", "Lists", "", "Label", "Labels", "My Tasks", "Details", "Priority", "1",
            new String[][]{{"1", "None"}});
    /**
     * In parameter order, only canCreateLabels, canDeleteProjects, editShowsProject,
     * supportsSubTasks, canRenameProjects and canCreateProjects are true, and maxDepth is 1. The
     * shortcuts omit Quick Add, Labels and Filters.
     */
    public static final ServiceProvider googleTasks = new ServiceProvider(
            "Google Tasks", ApiUrls.GOOGLETASKS_URL,
            new UrlBuilder("/rmp/v1/googletasks", "today", googleTasksVocab),
            new CachedTable(BundleSink.GOOGLE_TASKS, "__store/tasks", (byte) -108, 18, 0, -1),
            new CachedTable(BundleSink.GOOGLE_TASKS, "__store/projects", (byte) -107, 7, 0, -1),
            new CachedTable(BundleSink.GOOGLE_TASKS, "__store/labels", (byte) -106, 4, 0, 1),
            new CachedTable(BundleSink.GOOGLE_TASKS, "__store/filters", (byte) -105, 6, 0, -1),
            new CachedTable(BundleSink.GOOGLE_TASKS, "__store/steps", (byte) -100, 5, 0, -1),
            new CachedTable(BundleSink.GOOGLE_TASKS, "__store/sections", (byte) -99, 4, 0, -1),
            new HeaderCache(BundleSink.GOOGLE_TASKS),
            false, false, false, true, false, true, false, true, true, false, false, false, 1, false, false, true, true,
            googleTasksVocab,
            new String[][]{
                new String[]{"Add Task", "/Google/AddTask.png", "/add-task", ""},
                new String[]{"My Tasks", "/Google/MyTasks.png", "/inbox", "inbox"},
                new String[]{"Overdue", "/Google/Overdue.png", "/overdue", "overdue"},
                new String[]{"Today", "/Google/Today.png", "/today", "today"},
                new String[]{"Upcoming", "/Google/Upcoming.png", "/upcoming", "upcoming"},
                new String[]{"Lists", "/Google/Lists.png", "/projects", ""},
                new String[]{"Completed", "/Google/Completed.png", "/completed", ""}},
            1024);

    /** The configured providers, for path matching in findProvider. */
    private static ServiceProvider[] providers = {ServiceProvider.todoist, ServiceProvider.microsoftToDo, ServiceProvider.googleTasks};

    /**
     * Parameter order is not field order. The boolean run is deadlines, labels, ignoredFlag,
     * canCreateLabels, dueText, canDeleteProjects, recurring, editShowsProject, subTasks,
     * priority, steps, sections, then maxDepth, then four more booleans. Inserting or swapping a
     * value in one of the static instances shifts every following flag without a compile error,
     * because all of them are boolean.
     */
    private ServiceProvider(final String displayName, final String basePath,
                            final UrlBuilder viewConfig, final CachedTable tasksStore,
                            final CachedTable projectsStore,
                            final CachedTable labelsStore, final CachedTable filtersStore,
                            final CachedTable stepsStore, final CachedTable sectionsStore,
                            final HeaderCache bundleSpec,
                            final boolean supportsDeadlines, final boolean supportsLabels,
                            final boolean ignoredFlag, final boolean canCreateLabels,
                            final boolean supportsDueText, final boolean canDeleteProjects,
                            final boolean supportsRecurring, final boolean editShowsProject,
                            final boolean supportsSubTasks, final boolean supportsPriority,
                            final boolean supportsSteps, final boolean supportsSections,
                            final int maxDepth, final boolean canDeleteLabels,
                            final boolean canRenameLabels, final boolean canRenameProjects,
                            final boolean canCreateProjects,
                            final LocalStrings vocabulary, final String[][] shortcuts, final int pageSize) {
        this.displayName = displayName;
        this.basePath = basePath;
        this.viewConfig = viewConfig;
        this.tasksStore = tasksStore;
        this.projectsStore = projectsStore;
        this.labelsStore = labelsStore;
        this.filtersStore = filtersStore;
        this.stepsStore = stepsStore;
        this.sectionsStore = sectionsStore;
        this.bundleSpec = bundleSpec;
        // Every field set here is final, so these values stay fixed for the life of the three
        // shared static instances.
        this.supportsDeadlines = supportsDeadlines;
        this.supportsLabels = supportsLabels;
        // Creating labels and projects, renaming and deleting projects are on for every service;
        // those arguments (and ignoredFlag) are not used.
        this.canCreateLabels = true;
        this.supportsDueText = supportsDueText;
        this.canDeleteProjects = true;
        this.supportsRecurring = supportsRecurring;
        this.editShowsProject = editShowsProject;
        this.supportsSubTasks = supportsSubTasks;
        this.supportsPriority = supportsPriority;
        this.supportsSteps = supportsSteps;
        this.supportsSections = supportsSections;
        this.maxDepth = maxDepth;
        this.canDeleteLabels = canDeleteLabels;
        this.canRenameLabels = canRenameLabels;
        this.canRenameProjects = true;
        this.canCreateProjects = true;
        this.vocabulary = vocabulary;
        this.shortcuts = shortcuts;
        this.pageSize = pageSize;
    }

    /** Action hook: invalidate every cached table, then reset the bundle headers. */
    public final void onComplete() {
        // Nothing here catches, so an exception from any invalidate call skips the remaining
        // tables and the header reset.
        tasksStore.invalidate();
        projectsStore.invalidate();
        labelsStore.invalidate();
        filtersStore.invalidate();
        stepsStore.invalidate();
        sectionsStore.invalidate();
        bundleSpec.reset();
    }

    /** Create a BundleConfig using this provider's basePath-derived URLs. */
    public static BundleConfig createBundle(ServiceProvider provider, BundleSink sink) {
        // Every URL below is bp plus a suffix starting with '/'. For example, bp "B" yields
        // "B/bundle" and "B/edit/submit", and a defaultView of "today" gives the default route
        // "B/today".
        final String bp = provider.basePath;
        // bundleUrl is passed both as its own argument and again as the last entry of the
        // fourteen-path array.
        final String bundleUrl = bp + "/bundle";
        // The byte array repeats the six table tags in the order tasks, projects, labels, filters,
        // steps, sections, followed by -103, which no table here uses. The provider goes in twice:
        // directly, and wrapped in a PageRouter.
        return new BundleConfig(sink, bundleUrl, provider.viewConfig.base,
                bp, bp + "/" + provider.viewConfig.defaultView,
                new PageRouter(provider),
                new byte[]{-108, -107, -106, -105, -100, -99, -103},
                provider,
                new String[]{bp + "/quick-add", bp + "/add-task", bp + "/completed"},
                new String[]{bp + "/edit/"},
                new String[]{bp + "/edit/submit"},
                new String[]{bp + "/edit", bp + "/complete", bp + "/reopen", bp + "/delete",
                        bp + "/deadline", bp + "/unparent", bp + "/reparent/move",
                        bp + "/step/toggle", bp + "/step/delete", bp + "/labels/delete",
                        bp + "/projects/delete", bp + "/sections/delete", bp + "/section/set", bundleUrl},
                new String[]{bp + "/task/", bp + "/edit/"},
                new String[]{bp, bp + "/outbox", bp + "/outbox/"},
                new String[]{bp + "/task/", bp + "/edit/",
                        bp + "/today", bp + "/upcoming", bp + "/inbox", bp + "/overdue", bp + "/completed",
                        bp + "/project/", bp + "/label/", bp + "/filter/"},
                new String[]{bp + "/quick-add", bp + "/add-task", bp + "/edit/",
                        bp + "/projects/new", bp + "/projects/rename",
                        bp + "/labels/new", bp + "/labels/rename",
                        bp + "/sections/new", bp + "/sections/rename",
                        bp + "/step/add", bp + "/step/rename"},
                true);
    }

    /** Return the ServiceProvider whose view base or basePath prefixes this path, or null. */
    public static ServiceProvider findProvider(String basePath) {
        // A null path matches nothing and returns null, rather than throwing from startsWith.
        if (basePath == null) return null;
        // Providers are tried in array order and the first prefix match wins, so order would
        // decide between two services if one's prefix began another's. The array is declared after
        // the three instances, so its elements are non-null when it is built.
        for (int i = 0; i < providers.length; i++) {
            final ServiceProvider sp = providers[i];
            if (basePath.startsWith(sp.viewConfig.base)
                    || basePath.startsWith(sp.basePath)) return sp;
        }
        // Callers get null for any path that lies under no configured service and must handle that
        // case.
        return null;
    }
}
