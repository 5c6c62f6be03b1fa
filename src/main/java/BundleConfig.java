/**
 * Configuration of one bundle-backed feature (a task service or habits): its
 * store, URLs, local renderer, bundle table types and route classes.
 *
 * Route lists: an entry ending in "/" matches every URL it prefixes, any
 * other entry matches the URL without its query string exactly.
 */
public final class BundleConfig {

    public final BundleSink store;
    /** Full URL of the bundle download. */
    public final String bundleUrl;
    /** Relative view base ("/rmp/v1/todoist"), looked for in the menu page. */
    public final String marker;
    /** Full base URL of the feature. */
    public final String pathPrefix;
    /** Full URL of the default view; its stored page tells the data is there. */
    public final String storeKey;
    /** URLs under this prefix (the bundle itself) never trigger a refresh. */
    public final String excludePrefix;
    public final TaskLister lister;
    public final byte[] updateTypes;
    public final Action onRefresh;
    /** Skipped by the daily refresh when large-feature sync is off. */
    public final boolean isOptional;

    /**
     * Route lists; the class comment gives how entries match. A null list matches nothing.
     */
    private final String[] uncachedForms, uncachedPages, outboxRoutes, mutations,
            returnTargets, deferred, offlineViewable, loading;

    /**
     * The order matters: find returns the first feature whose prefix matches, and HABITS is taken
     * as index 3.
     */
    public static final BundleConfig[] FEATURES = {
        ServiceProvider.createBundle(ServiceProvider.todoist, BundleSink.TODOIST),
        ServiceProvider.createBundle(ServiceProvider.microsoftToDo, BundleSink.MS_TODO),
        ServiceProvider.createBundle(ServiceProvider.googleTasks, BundleSink.GOOGLE_TASKS),
        HabitSection.createBundle(HabitSection.habits, HabitSection.habits.module)
    };

    /** The habits feature. */
    public static final BundleConfig HABITS = FEATURES[3];

    public BundleConfig(BundleSink store, String bundleUrl, String marker, String pathPrefix,
                        String storeKey, TaskLister lister, byte[] updateTypes, Action onRefresh,
                        String[] uncachedForms, String[] uncachedPages, String[] outboxRoutes,
                        String[] mutations, String[] returnTargets, String[] deferred,
                        String[] offlineViewable, String[] loading, boolean isOptional) {
        this.store = store;
        this.bundleUrl = bundleUrl;
        this.marker = marker;
        this.pathPrefix = pathPrefix;
        this.storeKey = storeKey;
        // The bundle URL is also the refresh exclusion prefix, so downloading the bundle itself
        // never starts another refresh.
        this.excludePrefix = bundleUrl;
        this.lister = lister;
        this.updateTypes = updateTypes;
        this.onRefresh = onRefresh;
        this.uncachedForms = uncachedForms;
        this.uncachedPages = uncachedPages;
        this.outboxRoutes = outboxRoutes;
        this.mutations = mutations;
        this.returnTargets = returnTargets;
        this.deferred = deferred;
        this.offlineViewable = offlineViewable;
        this.loading = loading;
        this.isOptional = isOptional;
    }

    /** A feature URL whose answer may be cached and served locally (not a mutation or the bundle). */
    public boolean acceptsPath(String url) {
        // Mutation routes are never cached, even under the feature's prefix.
        return url != null && url.startsWith(pathPrefix) && !matches(mutations, url);
    }

    /** Forms with transient state and per-id pages: never cached. */
    public boolean isUncached(String url) {
        return matches(uncachedForms, url) || matches(uncachedPages, url);
    }

    /** Pages reached with a from= parameter to return to. */
    public boolean isReturnTarget(String url) {
        // A route in both lists is not treated as a return target.
        return matches(returnTargets, url) && !matches(outboxRoutes, url);
    }

    /** Locally rendered pages: when the bundle fails they go the offline route. */
    public boolean isDeferred(String url) {
        return matches(deferred, url);
    }

    public boolean isOfflineViewable(String url) {
        // Deferred pages count as offline viewable too, since they are rendered locally.
        return matches(offlineViewable, url) || matches(deferred, url);
    }

    /** Forms: not re-rendered under the user's typing. */
    public boolean isLoading(String url) {
        return matches(loading, url);
    }

    /** A save that cannot be queued offline, in any feature. */
    public static boolean isOutboxRoute(String url) {
        for (int i = 0; i < FEATURES.length; i++) {
            if (matches(FEATURES[i].outboxRoutes, url)) return true;
        }
        return false;
    }

    /** The first feature whose full base URL or relative marker prefixes url, else null. */
    public static BundleConfig find(String url) {
        if (url == null) return null;
        for (int i = 0; i < FEATURES.length; i++) {
            BundleConfig f = FEATURES[i];
            // Both the full base URL and the relative marker are tried, so relative routes from
            // the menu page resolve too.
            if (url.startsWith(f.pathPrefix) || url.startsWith(f.marker)) return f;
        }
        return null;
    }

    private static boolean matches(String[] list, String url) {
        if (list == null || url == null) return false;
        int q = url.indexOf('?');
        // The query string is cut off only for exact entries; prefix entries are tested against
        // the whole URL.
        String path = q >= 0 ? url.substring(0, q) : url;
        for (int i = 0; i < list.length; i++) {
            String e = list[i];
            // Entry "/a/" matches "/a/b?x=1"; entry "/a" matches "/a?x=1" but not "/a/b".
            if (e.endsWith("/") ? url.startsWith(e) : path.equals(e)) return true;
        }
        return false;
    }
}
