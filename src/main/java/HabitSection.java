/**
 * Holds the single habits section, built once in the static field habits, which ties together a
 * name, base path, routes, a cached row table and a sink. createBundle passes a new HabitRouter
 * and several arrays of habit paths to BundleConfig. fromPath returns the one instance for any
 * path under either of its two prefixes. onComplete invalidates the shared store.
 */
public final class HabitSection implements Action {

    public final String name;

    public final String basePath;

    public final HabitRoutes routes;

    public final CachedTable store;

    public final BundleSink module;

    private HabitSection(String name, String basePath, HabitRoutes routes,
                         CachedTable store, BundleSink module) {
        this.name = name;
        this.basePath = basePath;
        this.routes = routes;
        this.store = store;
        this.module = module;
    }

    public final void onComplete() {
        this.store.invalidate();
    }

    public static BundleConfig createBundle(HabitSection sec, BundleSink module) {
        // Each call creates its own HabitRouter over the same section. The path arrays are all
        // prefixed with basePath, except for the bundle URL entry.
        return new BundleConfig(module,
                ApiUrls.HABITS_BUNDLE_URL,
                sec.routes.baseUrl,
                sec.basePath,
                sec.basePath,
                new HabitRouter(sec),
                new byte[]{-101},
                sec,
                new String[0],
                new String[]{sec.basePath + "/delete/confirm"},
                new String[0],
                new String[]{
                        sec.basePath + "/log",
                        sec.basePath + "/delete",
                        sec.basePath + "/pause",
                        sec.basePath + "/resume",
                        ApiUrls.HABITS_BUNDLE_URL,
                },
                new String[0],
                new String[]{
                        sec.basePath,
                        sec.basePath + "/today",
                        sec.basePath + "/all",
                        sec.basePath + "/reasons",
                        sec.basePath + "/add-habit",
                        sec.basePath + "/add-habit/simple",
                        sec.basePath + "/add-habit/quantity",
                        sec.basePath + "/outbox",
                        sec.basePath + "/outbox/"
                },
                new String[0],
                new String[]{
                        sec.basePath + "/add-habit",
                        sec.basePath + "/edit/"
                },
                true);
    }

    public static HabitSection fromPath(String path) {
        if (path == null) return null;
        // Paths under routes.baseUrl or under basePath both resolve to the single instance. Any
        // other path, including null, gives null.
        if ((path.startsWith(habits.routes.baseUrl) || path.startsWith(habits.basePath))) return habits;
        return null;
    }

    /**
     * The route prefix is "/rmp/v1/habits" while basePath is ApiUrls.HABITS_URL. Because these are
     * two separate prefixes, fromPath checks both.
     */
    public static final HabitSection habits = new HabitSection(
            "Habits", ApiUrls.HABITS_URL, new HabitRoutes("/rmp/v1/habits"),
            new CachedTable(BundleSink.DEFAULT_SINK, "__store/habits",
                    (byte) -101, 23, 0, -1),
            BundleSink.DEFAULT_SINK);
}
