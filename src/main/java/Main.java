/*
 * Runs the client's whole UI as a MIDlet: worker threads fetch routes, bundles and sync data, and
 * each result goes back to the UI thread through display.callSerially with a DispatchTask.
 * navigate and resolveRoute first try the menu, feature, weather, authenticator and settings
 * caches, and fetch from the server only when none of them can serve the route. When there is no
 * connection, routeWhenOffline shows cached screens with an "Offline" title, puts task and habit
 * actions into outboxes, and shows error screens whose soft keys carry special "__" routes that
 * handleSpecialRoute interprets. The busy flag, the syncRunning slot (claimed by tryAcquireSync
 * and given back by releaseSync), the guard arrays, currentRoute/previousRoute and navStack are
 * shared by the UI thread, the workers and the authenticator Timer. Responses also seed the
 * caches, and performSync sends stale cache keys and per-path open counts to the server.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet is also the default CommandListener for built screens; authenticator screens replace
 * it with their own listener in applyCommandsFor.
 */
public class Main extends MIDlet implements CommandListener {

    /**
     * Stays null until the first startApp, and startApp uses that to tell a cold start from a
     * resume.
     */
    private Display display;

    /** True while any async operation is in progress (blocks navigation). */
    private volatile boolean busy = false;
    /**
     * A worker writes this in fetchFeatureBundle and the UI thread reads it later in
     * showFeatureResult; volatile lets the read see the worker's write.
     */
    private volatile boolean serverError = false;  // set when the last feature bundle fetch reported a server error
    /**
     * Passed to every Codec.buildScreen call and usually cleared just before it; resolveTemplate
     * reads it to fill route templates, and saveNavState copies it so the stack can be restored.
     */
    private Vector navStack = new Vector();

    /**
     * Set by toggleOffline when TransportClient reports no connection. Cleared when the server
     * answers (homeRedirect, a loaded bundle, a server screen), and it decides whether
     * getSyncCommand returns Sync or Reconnect.
     */
    private volatile boolean offline = false;  // true when showing cached pages offline

    // ========================================================================
    // Navigation state
    // ========================================================================

    /** Currently displayed route. */
    private volatile String currentRoute;

    /**
     * Changed only by setCurrentRoute, and only when the route really changes; "__GO_BACK__"
     * navigates to it and handleOutbox uses it while offline.
     */
    private volatile String previousRoute;

    /**
     * Screen that was current before beginSync put up the busy screen; getCurrentDisplayable
     * returns it, and it is cleared once the request finishes.
     */
    private volatile Displayable previousScreen;

    /**
     * Each one-element array is both the lock and the flag for runGuarded, so at most one worker
     * of that kind runs at a time; runGuardedTask resets the flag in a finally block.
     */
    private final boolean[] queueGuard = new boolean[1];
    private final boolean[] accountSyncGuard = new boolean[1];
    private final boolean[] outboxSyncGuard = new boolean[1];
    /**
     * recordOpened adds to it, takeOpenedCounts empties it into the sync query, and performSync
     * adds the counts back if the sync request returns nothing. Every access locks on the table
     * itself.
     */
    private final Hashtable openedCounts = new Hashtable();  // route path -> Integer open count
    /**
     * Only the synchronized tryAcquireSync and releaseSync change it; volatile lets the
     * unsynchronized polling loop in syncAfterDelay see the change.
     */
    private volatile boolean syncRunning = false;
    /**
     * Time of the last sync; resolveRoute and refreshIfStale skip a new sync when it is less than
     * 10000 ms old.
     */
    private volatile long lastSyncTime = 0L;

    /**
     * The four commands are created once in the constructor, so commandAction can compare them by
     * identity on any screen.
     */
    private Command exitCommand;
    private Command syncCommand;
    private Command reconnectCommand;
    /**
     * While this is non-null, toggleOffline swaps Sync and Reconnect on the current screen when
     * connectivity changes; applyCommandsFor sets it to null.
     */
    private String homeCommandLabel;
    private Command nextTaskCommand;
    private String nextTaskRoute;

    /**
     * commandAction compares the incoming command to this by identity and runs primaryRoute
     * through runCommandRoute with primary=true.
     */
    private Command primaryCommand;
    private String primaryRoute;    // route for left soft key, or null
    private Command secondaryCommand;
    private String secondaryRoute;  // route for right soft key, or null

    /**
     * Filled by saveNavState and read by restoreNavState for "__FEATURE_SAVE_BACK__";
     * clearNavState wipes all six fields together whenever a new screen is shown through
     * showScreen or offline routing.
     */
    private Displayable savedScreen;  // saved screen state for back navigation from non-URL screens
    private Vector savedStack;   // saved navStack
    private Command savedPrimary;       // saved primary command
    private String savedPrimaryRoute;   // saved primary command route
    private Command savedSecondary;     // saved secondary command
    private String savedSecondaryRoute; // saved secondary command route

    /**
     * Set in handleResponse before a bundle refresh starts and used only once by showRouteScreen,
     * which clears both before opening the changed item's screen.
     */
    private String pendingKey, pendingValue;
    /**
     * Set when a changed item's screen has just been shown, so refreshCurrentScreen leaves it
     * alone; showScreen sets it back to false.
     */
    private boolean actionHandled;

    /**
     * Fires once a second while an authenticator screen is showing; pauseApp and stopTotpTimer
     * cancel it.
     */
    private Timer refreshTimer;
    private Displayable totpScreen;
    private Vector totpLabels;  // Vector of StringItems with the codes
    private Vector totpEntries;
    private Vector totpSecrets; // Vector of byte[] secret bytes (decode base32 once)
    private Gauge totpGauge;    // progress bar for 2FA countdown
    private List totpList;      // full-width list used instead of a Form
    private int[] totpItemIndexes; // item indexes in TOTP list for code rows
    private int totpLineChars;
    /**
     * Last dash count drawn in row 0 of the list view, so the row is rewritten only when the count
     * changes; -1 forces the next draw.
     */
    private int lastRemaining = -1;   // last dash count, to skip unnecessary updates
    private boolean totpSingleScreen;
    /**
     * Index of the current TOTP time slot (milliseconds divided by period*1000); tickTotp
     * recomputes codes only when the index changes, and -1 forces the next tick to do so.
     */
    private long lastPeriod = -1L;    // current TOTP time slot
    /**
     * Countdown period in seconds; stopTotpTimer resets it to 30, so startTotpTimer reads it
     * before calling stopTotpTimer.
     */
    private int totpPeriod = 30;

    /**
     * commandAction matches mi[0] against the pressed command; a route starting with "__" goes to
     * handleSpecialRoute, otherwise the Boolean decides whether the route is resolved as a
     * template against navStack.
     */
    private Vector menuItems;  // Vector of {Command, String route, Boolean hasTemplate}

    /**
     * "__RETRY_FETCH__" uses this only when its command carries no route after the colon.
     */
    private String failedRoute;    // route that failed, for retry
    private String updateUrl;      // update URL for retry

    /**
     * Indexed by Calendar.MONTH, which counts from 0, so January is monthNames[0].
     */
    private static final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
            "Nov", "Dec"};

    /**
     * The commands are built here once rather than per screen, because commandAction and
     * handleCommand find them by reference.
     */
    public Main() {
        exitCommand = new Command("Exit", Command.EXIT, 0);
        syncCommand = new Command("Sync", Command.SCREEN, 1);
        reconnectCommand = new Command("Reconnect", Command.SCREEN, 1);
        nextTaskCommand = new Command("Next Task", Command.SCREEN, 1);
    }

    /**
     * While offline the same slot holds the Reconnect command, so callers get the command that
     * matches the current connectivity.
     */
    public final Command getSyncCommand() { return offline ? reconnectCommand : syncCommand; }
    public final Command getNextTaskCommand() { return nextTaskCommand; }

    public final void setHomeCommandLabel(String label) {
        homeCommandLabel = label;
    }

    public final void setNextTaskRoute(String route) {
        nextTaskRoute = route;
    }

    /** Configure hardware left/right keys. */
    public final void setActions(Command primary, String primaryRoute,
            Command secondary, String secondaryRoute) {
        this.primaryCommand = primary;
        this.primaryRoute = primaryRoute;
        this.secondaryCommand = secondary;
        this.secondaryRoute = secondaryRoute;
    }

    public final void setMenuItems(Vector items) {
        this.menuItems = items;
    }

    // Settings pages that must all be cached for the settings cache to count as complete
    private static final String[] reservedPaths = {
        ApiUrls.SETTINGS_URL,
        ApiUrls.SETTINGS_URL + "/weather-city",
        ApiUrls.SETTINGS_URL + "/weather-units",
        ApiUrls.SETTINGS_URL + "/totp-offline",
        ApiUrls.SETTINGS_URL + "/unpair-confirm"
    };

    // ========================================================================
    // MIDlet lifecycle
    // ========================================================================

    public void startApp() {
        // display is null only before the first start; any later startApp is a resume after
        // pauseApp.
        if (display == null) {  // Initialize
            display = Display.getDisplay(this);
            // The version from the application descriptor is stored so performSync can compare it
            // with the token the server sends.
            ApiUrls.setClientVersion(getAppProperty("MIDlet-Version"));
            AppUtils.checkAppVersion();
            // When evaluateDevice returns false no notice is needed, and startup goes straight to
            // the version route.
            if (!PerformanceProbe.evaluateDevice()) {
                beginSync(ApiUrls.versionUrl());
                return;
            }
            // Slow device: explain the changed performance settings first
            Displayable screen = Codec.buildScreen(
                   new MenuBuilder()
                   .title("Benchmark")
                   .heading("Optimised")
                   .text("This phone is on the slower side, so we've turned Simple UI on, Sync in Background off, and Sync Large Features off for a smoother ride.")
                   .text("These can be changed in Settings, under Performance.")
                   .leftKey("Continue", "__PERF_CONTINUE__")
                   .build(),
                   this, navStack, exitCommand);
            // The notice's Continue key maps to "__PERF_CONTINUE__", which handleSpecialRoute
            // turns into the same version sync; if the notice can't be built, the sync below
            // starts at once so startup still goes on.
            if (screen != null) {
                display.setCurrent(screen);
                return;
            }
            beginSync(ApiUrls.versionUrl());
        } else {  // Resume
            // pauseApp cancels the Timer but keeps totpScreen and the other countdown fields, so
            // the countdown can restart here if the authenticator is still the current screen.
            if (totpScreen != null) {
                if (display != null && display.getCurrent() == totpScreen) {
                    startTotpTimer(totpScreen, totpEntries, totpSecrets, totpSingleScreen, totpLabels, totpGauge, totpList, totpItemIndexes, totpLineChars);
                    // startTotpTimer sets lastPeriod to the current slot; setting it to -1
                    // afterwards makes the first tick recompute the codes, which may have changed
                    // while the app was paused.
                    lastPeriod = -1L;  // force next tick to update
                } else {
                    stopTotpTimer();
                }
            }
            // The sync slot is claimed before the worker starts; if a sync already holds it, no
            // background sync starts on this resume.
            if (Settings.isBackgroundSync() && tryAcquireSync()) {
                startWorker(new DispatchTask(28, this, null, null, null, null));
            }
        }
    }

    // ========================================================================
    // App init & sync
    // ========================================================================

    /** Fetch a route on a worker thread while a busy screen is shown. */
    public final void beginSync(String route) {
        // A second request while one is in flight is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        // Keeps the screen that the busy indicator is about to replace, so getCurrentDisplayable
        // can return it during the request.
        previousScreen = display == null ? null : display.getCurrent();
        AppUtils.showBusy(display, ApiUrls.progressMessageFor(route));
        // The fetch runs on a new thread and this method returns at once on the UI thread; busy
        // stays true until handleResponse or a later step clears it.
        Thread t = new Thread(new DispatchTask(14, this, route, null, null, null));
        t.start();
    }

    /**
     * Network fetch only (no UI). Called from a worker thread; the bytes
     * are handed back to the UI thread.
     */
    final void scheduleRouteLoad(String route) {
        // Runs on the worker; whatever fetchBytes returns is handed to handleResponse on the event
        // thread with callSerially, so screen building and cache writes never run on the worker.
        byte[] data = TransportClient.fetchBytes(route);
        display.callSerially(new DispatchTask(15, this, route, data, null, null));
    }

    /**
     * Handle a server response. Called on the UI thread.
     * Builds UI, seeds caches, shows the screen.
     */
    final void handleResponse(String route, byte[] data) {
        // Becomes true when another worker takes over the request; the finally block then leaves
        // busy set, and that worker's follow-up clears it.
        boolean async = false;
        try {
            // Screens built below push onto navStack, so it starts empty for each response.
            navStack.removeAllElements();
            if (TransportClient.isErrorFrame(data)) {
                // An error frame with no session and no server error response means first use with
                // no server, which gets its own retry screen; every other error frame goes to
                // offline routing.
                boolean hasSession = AuthStore.getAccountId() != null;
                boolean isError = TransportClient.isErrorResponse(data);
                if (!hasSession && !isError) {
                    // Not paired and no usable answer from the server
                    failedRoute = ApiUrls.versionUrl();
                    Displayable errorScreen = Codec.buildScreen(new MenuBuilder()
                            .title("PhoneLink")
                            .heading("Server unavailable")
                            .text("The PhoneLink server isn't responding right now. Please try again in a moment.")
                            .rightKey("Retry", "__RETRY_FETCH__:" + ApiUrls.versionUrl())
                            .build(), this, navStack, exitCommand);
                    display.setCurrent(errorScreen);
                    return;
                }
                routeWhenOffline(route);
                return;
            }

            // Because callSerially queues this task, it runs after handleResponse returns, not
            // before the screen is built.
            display.callSerially(new DispatchTask(16, this, null, null, null, null));
            Displayable screen = Codec.buildScreen(data, this, navStack, exitCommand);
            // Server asks for the feature data to be refreshed
            if (screen == null && AppUtils.findFieldOffset(data, (byte) -94) >= 0) {
                BundleConfig feature = BundleConfig.find(route);
                if (feature != null) {
                    async = true;
                    new Thread(new DispatchTask(19, this, route, feature, null, null)).start();
                    return;
                }
                // busy is cleared before homeRedirect because resolveRoute skips every cache while
                // busy and beginSync returns at once while busy, so the menu could not open
                // otherwise.
                busy = false;
                homeRedirect(ApiUrls.MENU_URL);
                return;
            }

            // Same, with the id and value of the changed item
            if (screen == null && AppUtils.findFieldOffset(data, (byte) -93) >= 0) {
                BundleConfig feature = BundleConfig.find(route);
                if (feature != null) {
                    // Field index 0 of this entry is the item key and index 1 its value;
                    // showRouteScreen uses them to open that item after the refresh.
                    pendingKey = AppUtils.readField(data, (byte) -93, 0);
                    pendingValue = AppUtils.readField(data, (byte) -93, 1);
                    async = true;
                    new Thread(new DispatchTask(19, this, route, feature, null, null)).start();
                    return;
                }
                busy = false;
                homeRedirect(ApiUrls.MENU_URL);
                return;
            }

            // Save error reported by the server
            if (screen == null && AppUtils.findFieldOffset(data, (byte) -92) >= 0) {
                // The three fields are a retry flag, where "1" offers Back and Retry, a title, and
                // a detail text for showSaveError.
                String retryFlag = AppUtils.readField(data, (byte) -92, 0);
                String title = AppUtils.readField(data, (byte) -92, 1);
                String detail = AppUtils.readField(data, (byte) -92, 2);
                busy = false;
                showSaveError(title, detail, "1".equals(retryFlag), route);
                return;
            }

            // Cache seeding + display + background refresh trigger
            if (screen != null) {
                // storeRouteData writes only weather URLs and ignores every other route.
                storeRouteData(route, data);
                BundleConfig cacheFeature = BundleConfig.find(route);
                String accountId;
                // The response goes into the per-account cache only when the feature accepts the
                // path, the response is neither an error nor pending, an account is selected
                // (accountId is assigned inside the condition), and the path isn't marked
                // uncached.
                if (cacheFeature != null && cacheFeature.acceptsPath(route) && !TransportClient.isErrorResponse(data)
                        && !TransportClient.isPendingResponse(data)
                        && (accountId = cacheFeature.store.getSelectedAccount()).length() != 0
                        && !cacheFeature.isUncached(route)) {
                    cacheFeature.store.saveRecord(route, accountId, data);
                }
                // storeAndPrefetch acts only on menu URLs and storeMenuData only on settings page
                // paths; each returns early otherwise, so calling both for every route has no
                // effect on unrelated routes.
                storeAndPrefetch(route, data);
                storeMenuData(route, data);

                BundleConfig feature = BundleConfig.find(route);
                // needsRefresh is false when the selected account is already the synced one; the
                // screen is then shown at once and queued background work may start.
                if (feature == null || !needsRefresh(route, feature)) {
                    showScreen(route, screen);
                    advanceQueue();
                    return;
                }
                // The built screen goes with the worker task so it can be shown after the
                // feature's data is refreshed; async keeps the finally block from clearing busy.
                async = true;
                busy = true;
                new Thread(new DispatchTask(19, this, route, feature, screen, null)).start();
                return;
            }

            // advanceQueue runs here only when busy has already been cleared by the time this line
            // is reached.
            if (!busy) {
                advanceQueue();
            }
        } finally {
            // Every path that didn't hand the request to another thread ends the busy state here,
            // even if building the screen threw.
            if (!async) {
                busy = false;
                previousScreen = null;
            }
        }
    }

    /** Refresh the feature's data if needed, then hand the screen back to the UI thread. */
    final void finishTask(String route, BundleConfig feature, Displayable server) {
        // The refresh runs only if the account still needs it when the worker starts; the finally
        // block posts the result back even if fetchText throws, so the UI thread always gets
        // control again.
        try {
            if (needsRefresh(route, feature)) {
                TransportClient.fetchText(feature);
            }
        } finally {
            display.callSerially(new DispatchTask(20, this, route, server, null, null));
        }
    }

    final void showRouteScreen(String route, Displayable server) {
        try {
            // A screen built from the response wins; without one, a screen is built from local
            // caches.
            if (server != null) {
                showScreen(route, server);
            } else {
                busy = false;
                // The pending key and value are cleared before use so a later response can't open
                // the same item again.
                if (pendingKey != null) {
                    String key = pendingKey, val = pendingValue;
                    pendingKey = null;
                    pendingValue = null;
                    HabitSection habitSec = HabitSection.fromPath(route);
                    if (habitSec != null) {
                        // The order tried is the changed habit's own screen, then the section's
                        // main list, then the app menu.
                        if (key != null && key.length() > 0
                                && showVectorScreen(ApiUrls.BASE_URL + habitSec.routes.habitUrlFor(key), AppUtils.habitMenuWithAdd(habitSec, key, val))) {
                            actionHandled = true;
                        } else if (!showVectorScreen(ApiUrls.BASE_URL + habitSec.routes.baseUrl, CachedTable.buildMainMenu(habitSec))) {
                            homeRedirect(ApiUrls.MENU_URL);
                        }
                    } else {
                        // The same order for task features: the item's task screen, then the
                        // feature's main menu from Poly1305State.mainMenu, then the app menu.
                        ServiceProvider feature = ServiceProvider.findProvider(route);
                        if (feature != null) {
                            if (key != null && key.length() > 0
                                    && showVectorScreen(ApiUrls.BASE_URL + feature.viewConfig.buildTaskUrl(key, feature.viewConfig.defaultView, ""),
                                            AppUtils.listMenuWithAdd(feature, key, val))) {
                                actionHandled = true;
                            } else if (!showVectorScreen(feature.basePath, Poly1305State.mainMenu(feature))) {
                                homeRedirect(ApiUrls.MENU_URL);
                            }
                        } else {
                            homeRedirect(ApiUrls.MENU_URL);
                        }
                    }
                } else if (HabitSection.fromPath(route) != null) {
                    HabitSection sec = HabitSection.habits;
                    String habitId = AppUtils.urlDecode(AppUtils.queryParam(route, "id"));
                    if (habitId == null || habitId.length() <= 0
                            || !showVectorScreen(ApiUrls.BASE_URL + sec.routes.habitUrlFor(habitId), AppUtils.habitMenuFor(sec, habitId))) {
                        if (!showVectorScreen(ApiUrls.BASE_URL + sec.routes.baseUrl, CachedTable.buildMainMenu(sec))) {
                            homeRedirect(ApiUrls.MENU_URL);
                        }
                    }
                } else {
                    // Task complete/reopen: show the task, else its list, else the feature menu
                    ServiceProvider tFeature = ServiceProvider.findProvider(route);
                    String path = UrlBuilder.stripQuery(route);
                    // A complete or reopen action is recognised by comparing the query-less path
                    // with the feature's base path plus "/complete" or "/reopen".
                    boolean completeAction = tFeature != null && path != null
                            && path.equals(tFeature.basePath + "/complete");
                    boolean reopenAction = tFeature != null && path != null
                            && path.equals(tFeature.basePath + "/reopen");
                    String taskId = AppUtils.urlDecode(AppUtils.queryParam(route, "id"));
                    if (tFeature != null && (completeAction || reopenAction)
                            && taskId != null && taskId.length() != 0) {
                        String back = AppUtils.urlDecode(AppUtils.queryParam(route, "back"));
                        String chain = AppUtils.urlDecode(AppUtils.queryParam(route, "chain"));
                        // The "back" parameter is used as the list only when
                        // UrlBuilder.isNavigable accepts it; otherwise the feature's default view
                        // is used.
                        String listId = UrlBuilder.isNavigable(back) ? back : tFeature.viewConfig.defaultView;
                        String taskUrl = ApiUrls.BASE_URL + tFeature.viewConfig.buildTaskUrl(taskId, listId, chain);
                        if (showVectorScreen(taskUrl, AppUtils.taskListMenu(tFeature, taskId, listId, chain, completeAction))) {
                            actionHandled = true;
                        } else if (!showVectorScreen(ApiUrls.BASE_URL + tFeature.viewConfig.toUrl(listId), ItemRenderer.buildLabelRows(tFeature, listId))) {
                            if (!showVectorScreen(tFeature.basePath, Poly1305State.mainMenu(tFeature))) {
                                homeRedirect(ApiUrls.MENU_URL);
                            }
                        }
                    } else {
                        homeRedirect(ApiUrls.MENU_URL);
                    }
                }
            }
            // Queued background work is started only after a screen has been chosen.
            advanceQueue();
        } finally {
            // The finally block ends the busy state even if a builder threw, so navigation can't
            // stay blocked.
            busy = false;
            previousScreen = null;
        }
    }

    /** Show a vector-generated screen and set current route. Returns false if vector was null or screen couldn't be built. */
    private boolean showVectorScreen(String route, Vector menu) {
        // Returns false and leaves the display as it is when there is no menu or it can't be
        // built; navStack has already been cleared by then, though.
        if (menu == null) {
            return false;
        }
        navStack.removeAllElements();
        Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
        if (screen == null) {
            return false;
        }
        showScreen(route, screen);
        return true;
    }

    /** Navigate back to the list a task screen came from (or the feature root). */
    private void openReturnTarget(String route) {
        // The "from" parameter names the list the task was opened from, and isNavigable decides
        // whether it can be used.
        String from = AppUtils.urlDecode(AppUtils.queryParam(route, "from"));

        String backRoute;
        ServiceProvider tFeature = ServiceProvider.findProvider(route);
        if (tFeature != null) {
            String returnPath = UrlBuilder.isNavigable(from) ? from : tFeature.viewConfig.defaultView;
            String toUrl = ApiUrls.BASE_URL + tFeature.viewConfig.toUrl(returnPath);
            // If the list URL is the very path being left, going there would show the same screen
            // again, so the feature root is used instead.
            if (toUrl.equals(UrlBuilder.stripQuery(route))) {
                toUrl = tFeature.basePath;
            }
            backRoute = toUrl;
        } else {
            backRoute = ApiUrls.MENU_URL;
        }
        navigate(backRoute);
    }

    // ========================================================================
    // Navigation (local-first, background server notification)
    // ========================================================================

    public final void navigate(String screenUrl) {
        // Each pass either rewrites screenUrl and tries again or breaks out. A weather redirect
        // targets the hourly or forecast tab, whose index isn't 0, so the following pass doesn't
        // redirect again.
        while (true) {
            // Features missing from the cached menu fall back to the menu
            BundleConfig feature = BundleConfig.find(screenUrl);
            byte[] rawSchema;
            // When a cached menu exists and lacks the feature's marker, the feature is no longer
            // offered, and the route becomes the main menu.
            if (feature != null && (rawSchema = MenuCache.getPageData()) != null
                    && !containsBytes(rawSchema, feature.marker)) {
                screenUrl = ApiUrls.MENU_URL;
                continue;
            }
            // Entering weather from outside opens the last viewed weather tab
            String redirected = null;
            // Only the current-weather tab (index 0), reached from a route outside weather, is
            // redirected to the last tab saved by applyFeatureIndex; moving between weather tabs
            // keeps the tab the user picked.
            if (featureIndexFor(screenUrl) == 0 && !isFeatureRoute(currentRoute)) {
                int tab = WeatherCache.getLastView();
                if (tab == 1) {
                    redirected = ApiUrls.HOURLY_URL;
                } else if (tab == 2) {
                    redirected = ApiUrls.FORECAST_URL;
                }
            }
            if (redirected == null) {
                break;
            }
            screenUrl = redirected;
        }

        // Offline, all routing goes through the caches and outboxes instead of the resolver below.
        if (offline) {
            routeWhenOffline(screenUrl);
            return;
        }

        boolean handledLocally;
        // With large-feature sync off, task and habit actions are handled locally: toggles,
        // completions and habit logs are queued in an outbox, while edits and moves that must
        // reach the server get a prompt that offers to sync first.
        if (!Settings.isLargeSync()) {
            ServiceProvider tFeature = ServiceProvider.findProvider(screenUrl);
            if (tFeature != null) {
                // handleStepOrTask returns true whenever it has shown any screen, including outbox
                // error screens, so this route is finished.
                if (handleStepOrTask(tFeature, screenUrl, false)) {
                    handledLocally = true;
                } else {
                    String path = UrlBuilder.stripQuery(screenUrl);
                    if (path != null && (path.equals(tFeature.basePath + "/edit/submit")
                            || path.equals(tFeature.basePath + "/unparent")
                            || path.equals(tFeature.basePath + "/section/set")
                            || path.equals(tFeature.basePath + "/reparent/move")
                            || path.equals(tFeature.basePath + "/add-task/submit")
                            || path.equals(tFeature.basePath + "/quick-add/submit"))) {
                        showFeatureSyncPrompt(screenUrl);
                        handledLocally = true;
                    } else {
                        handledLocally = false;
                    }
                }
            } else if (screenUrl.startsWith(ApiUrls.HABITS_URL)) {
                if (handleOutbox(screenUrl, false)) {
                    handledLocally = true;
                } else {
                    String path = UrlBuilder.stripQuery(screenUrl);
                    if (path != null && (path.equals(ApiUrls.HABITS_URL + "/add-habit/submit")
                            || path.equals(ApiUrls.HABITS_URL + "/edit/submit")
                            || path.equals(ApiUrls.HABITS_URL + "/pause")
                            || path.equals(ApiUrls.HABITS_URL + "/resume"))) {
                        showFeatureSyncPrompt(screenUrl);
                        handledLocally = true;
                    } else {
                        handledLocally = false;
                    }
                }
            } else {
                handledLocally = false;
            }
        } else {
            // With large-feature sync on, every route goes to the resolver and from there possibly
            // to the server.
            handledLocally = false;
        }
        if (handledLocally) {
            return;
        }

        resolveRoute(screenUrl);
    }

    /**
     * Runs on a worker; the finally block posts the follow-up to the UI thread even if the sync
     * throws.
     */
    final void reloadDataThenShow(String route) {
        try {
            syncAfterDelay();
        } finally {
            display.callSerially(new DispatchTask(43, this, route, null, null, null));
        }
    }

    final void routeRequest(String url) {
        // AppUtils.resetScreens runs before routing, on both the offline and the online path.
        AppUtils.resetScreens();
        if (offline) {
            routeWhenOffline(url);
            return;
        }
        resolveRoute(url);
    }

    /** Resolve a URL to a screen via cache lookups, or background-fetch if not cached. */
    private void resolveRoute(String url) {
        // The menu cache is tried first, then the feature lister or per-account record, the
        // authenticator, the weather cache and the settings pages; only when none of them handles
        // the route does a background load or server fetch start.
        boolean handled = false;
        if (url.startsWith(ApiUrls.MENU_URL)) {
            // Menu cache
            if (!busy) {
                PageRecord page = MenuCache.loadPage();
                // The cached menu counts only if its version equals the current menu version; the
                // route counts as handled even when the build fails, so no fetch starts then.
                if (page != null && page.version.equals(MenuCache.getMenuVersion())) {
                    navStack.removeAllElements();
                    Displayable screen = Codec.buildScreen(page.data,
                            this, navStack, exitCommand);
                    if (screen != null) {
                        showScreen(ApiUrls.MENU_URL, screen);
                    }
                    handled = true;
                }
            }
        } else {
            // Feature cache
            boolean fromFeature = false;
            if (!busy) {
                BundleConfig feature = BundleConfig.find(url);
                if (feature != null && feature.acceptsPath(url)) {
                    String synced;
                    Vector vec;
                    // The lister path needs a synced account; with large-feature sync on, that
                    // account must also be the selected one, while with it off any synced account
                    // will do.
                    if (feature.lister != null && url.startsWith(feature.pathPrefix)
                            && (synced = feature.store.getSyncedAccount()).length() > 0
                            && (!Settings.isLargeSync() || synced.equals(feature.store.getSelectedAccount()))
                            && (vec = feature.lister.listItems(url)) != null) {
                        navStack.removeAllElements();
                        Displayable overview = Codec.buildScreen(vec,
                                this, navStack, exitCommand);
                        if (overview != null) {
                            updateOfflineTitle(overview, url);
                            showScreen(url, overview);
                        }
                        fromFeature = true;
                    } else {
                        // Per-account cache
                        AppUtils entry = feature.store.findRecord(url);
                        if (entry != null && (!Settings.isLargeSync()
                                || entry.name.equals(feature.store.getSelectedAccount()))) {
                            navStack.removeAllElements();
                            Displayable screen = Codec.buildScreen(entry.data,
                                    this, navStack, exitCommand);
                            if (screen != null) {
                                updateOfflineTitle(screen, url);
                                showScreen(url, screen);
                            }
                            fromFeature = true;
                        }
                    }
                }
            }
            if (fromFeature) {
                handled = true;
            } else if (isTopLevelRoute(url) && AuthStore.isTotpFlagOn() && TotpStore.isLoaded()
                    && (!TotpStore.isReady() || TrustedClock.isTimeTrusted())) {
                // Authenticator
                showTotp();
                handled = true;
            } else {
                // Weather cache
                boolean fromWeather = false;
                // A weather record is used only if it belongs to the current account; the "Cached"
                // stamp is added only while offline.
                if (!busy && isFeatureRoute(url)) {
                    CacheRecord bundle = findFeatureStore(url);
                    if (bundle != null && WeatherCache.isForAccount(bundle)) {
                        navStack.removeAllElements();
                        Displayable screen = Codec.buildScreen(bundle.bytes, this, navStack, exitCommand);
                        if (screen != null) {
                            if (offline) {
                                addCacheStamp(screen, bundle.savedAt);
                            }
                            updateOfflineTitle(screen, url);
                            showScreen(url, screen);
                        }
                        fromWeather = true;
                    }
                }
                if (fromWeather) {
                    handled = true;
                } else {
                    // Version-aware settings page cache
                    if (!busy && PageSettingsStore.isPagePath(url)) {
                        byte[] rawPage = PageSettingsStore.loadPage(url);
                        if (rawPage != null
                                && PageSettingsStore.getCompatVersion().equals(PageSettingsStore.getVersion())) {
                            if (WeatherCityRoute.isCityPath(url)) {
                                rawPage = WeatherCityRoute.buildNavigation(rawPage, url);
                            }
                            navStack.removeAllElements();
                            Displayable screen = Codec.buildScreen(rawPage, this, navStack, exitCommand);
                            if (screen != null) {
                                showScreen(url, screen);
                            }
                            handled = true;
                        }
                    }
                }
            }
        }
        if (handled) {
            // After a cache hit a background sync may start, but only if background sync is on,
            // the app is online, at least 10000 ms have passed and the sync slot is free. Example:
            // a sync 3000 ms ago skips it; one 12000 ms ago starts it.
            if (Settings.isBackgroundSync() && !offline
                    && System.currentTimeMillis() - lastSyncTime >= 10000L && tryAcquireSync()) {
                startWorker(new DispatchTask(27, this, null, null, null, null));
            }
            return;
        }

        // A weather route with no usable cache goes to the city page when WeatherCache.hasCity()
        // is true.
        if (isFeatureRoute(url) && WeatherCache.hasCity()) {
            navigate(WeatherCityRoute.CITY_BACK_URL);
            return;
        }

        // Feature data missing or for another account: load it in the background
        BundleConfig feature = BundleConfig.find(url);
        if (feature != null && feature.acceptsPath(url)) {
            String target = feature.store.getSelectedAccount();
            if (target.length() != 0) {
                // The record under feature.storeKey tells which account the cached bundle belongs
                // to; if it is missing or belongs to a different account, the bundle is loaded in
                // the background behind the busy screen.
                AppUtils entry = feature.store.findRecord(feature.storeKey);
                if (entry == null || !entry.name.equals(target)) {
                    // If a request is already in flight, the method returns without starting
                    // another load.
                    if (!busy) {
                        busy = true;
                        AppUtils.showBusy(display, ApiUrls.progressMessageFor(url));
                        new Thread(new DispatchTask(21, this,
                                url, feature, null, null)).start();
                    }
                    return;
                }
            }
        }

        // Return-target routes don't get a fetch of their own; openReturnTarget goes back to the
        // list they came from.
        if (feature != null && feature.isReturnTarget(url)) {
            openReturnTarget(url);
            return;
        }
        beginSync(url);
    }

    private void showFeatureSyncPrompt(String url) {
        // The current screen and soft keys are saved so "__FEATURE_SAVE_BACK__" can restore them;
        // the prompt is built with a new Vector instead of navStack, so the saved stack stays as
        // it was.
        saveNavState();
        Displayable screen = Codec.buildScreen(new MenuBuilder()
                .title("Sync")
                .heading("This needs a sync")
                .text("Sync Large Features is turned off. Saving this change has to reach the server, so it'll sync now.")
                .leftKey("Back", "__FEATURE_SAVE_BACK__")
                .rightKey("Sync & Save", "__FEATURE_SAVE__:" + url)
                .build(), this, new Vector(), exitCommand);
        display.setCurrent(screen);
    }

    public final void homeRedirect(String route) {
        // The city-back route records the current weather account version as the city before
        // navigating.
        if (route.equals(WeatherCityRoute.CITY_BACK_URL)) {
            WeatherCache.setCity(WeatherCache.getAccountVersion());
        }
        offline = false;  // the server answered
        navigate(route);
    }

    /** True for the Authenticator root route (not its sub-pages). */
    private static boolean isTopLevelRoute(String url) {
        // True for TOTP_URL itself or TOTP_URL followed by a query, and false for sub-pages such
        // as TOTP_URL + "/x".
        return url != null && url.startsWith(ApiUrls.TOTP_URL) && !url.startsWith(ApiUrls.TOTP_URL + "/");
    }

    /**
     * Covers only the forecast and current-weather prefixes; findFeatureStore and featureIndexFor
     * test hourly and alerts separately.
     */
    private static boolean isFeatureRoute(String url) {
        return url != null && (url.startsWith(ApiUrls.FORECAST_URL) || url.startsWith(ApiUrls.WEATHER_URL));
    }

    /**
     * The first matching prefix wins, so a URL that matches several prefixes gets the store of the
     * earlier test.
     */
    private static CacheRecord findFeatureStore(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(ApiUrls.HOURLY_URL)) {
            return WeatherCache.loadWeatherHourly();
        }
        if (url.startsWith(ApiUrls.FORECAST_URL)) {
            return WeatherCache.loadWeatherForecast();
        }
        if (url.startsWith(ApiUrls.ALERTS_URL)) {
            return WeatherCache.loadWeatherAlerts();
        }
        if (url.startsWith(ApiUrls.WEATHER_URL)) {
            return WeatherCache.loadWeatherNow();
        }
        return null;
    }

    /** Weather tab index of a route, or -1. */
    private static int featureIndexFor(String url) {
        if (url == null) {
            return -1;
        }
        if (url.startsWith(ApiUrls.HOURLY_URL)) {
            return 1;
        }
        if (url.startsWith(ApiUrls.FORECAST_URL)) {
            return 2;
        }
        // Alerts is tested before WEATHER_URL and returns -1, so an alerts URL that also matches
        // the weather prefix isn't taken as tab 0.
        if (url.startsWith(ApiUrls.ALERTS_URL)) {
            return -1;
        }
        if (url.startsWith(ApiUrls.WEATHER_URL)) {
            return 0;
        }
        return -1;
    }

    private static void applyFeatureIndex(String url) {
        int index = featureIndexFor(url);
        // Only tabs 0, 1 and 2 are remembered; alerts and other routes leave the saved tab
        // unchanged.
        if (index >= 0) {
            WeatherCache.setLastView(index);
        }
    }

    private void showTotp() {
        // preferOnline is simply !offline, which decides the offline title and whether Sync or
        // Reconnect is shown.
        showAuthenticatorCodes(TotpStore.getEntries(), !offline, false);
    }

    /** Worker thread: fetch a feature's bundle, then show the result on the UI thread. */
    final void fetchFeatureBundle(String route, BundleConfig feature) {
        // serverError is reset before the fetch so an earlier failure can't leak into this result.
        serverError = false;
        boolean loaded = false;
        byte[] screenData = null;
        try {
            byte[][] out = new byte[1][];
            String status = TransportClient.fetchBundle(feature, out);
            // The status string picks the case: the server-error marker, the screen marker (out[0]
            // then holds screen bytes), or anything else non-null, which counts as loaded.
            serverError = "__BUNDLE_SERVER_ERROR__".equals(status);
            boolean isScreen = "__BUNDLE_SCREEN__".equals(status);
            if (isScreen) {
                screenData = out[0];
            }
            // A Throwable from the fetch is swallowed, so the result is still posted with
            // loaded=false and any screen bytes taken before the failure.
            loaded = status != null && !serverError && !isScreen;
        } catch (Throwable t) {
        }
        display.callSerially(new DispatchTask(22, this, route, feature, new Boolean(loaded), screenData));
    }

    final void showFeatureResult(String route, BundleConfig feature, boolean loaded, byte[] screenData) {
        // First try to build the screen from the feature's own caches: the lister view, then, if
        // the bundle loaded, the per-account record for the selected account.
        navStack.removeAllElements();
        Displayable screen = null;
        try {
            Vector vec;
            if (feature.lister != null && route.startsWith(feature.pathPrefix)
                    && (vec = feature.lister.listItems(route)) != null) {
                screen = Codec.buildScreen(vec, this, navStack, exitCommand);
            }
            AppUtils entry;
            if (screen == null && (entry = loaded ? feature.store.findRecord(route) : null) != null
                    && entry.name.equals(feature.store.getSelectedAccount())) {
                screen = Codec.buildScreen(entry.data, this, navStack, exitCommand);
            }
        } catch (Throwable t) {
            screen = null;
        }
        if (screen != null) {
            // Loaded data means the server answered, so offline is cleared; otherwise the screen
            // came from older cache and gets an offline title.
            if (loaded) {
                offline = false;
            } else {
                updateOfflineTitle(screen, route);
            }
            showScreen(route, screen);
            busy = false;
            return;
        }
        // From here on no cached screen exists; the server's own screen is tried next, then the
        // error screen, then the deferred, return-target and full-fetch fallbacks.
        busy = false;
        if (screenData != null) {
            offline = false;
            Displayable serverScreen = null;
            try {
                serverScreen = Codec.buildScreen(screenData, this, navStack, exitCommand);
            } catch (Throwable t) {
            }
            if (serverScreen != null) {
                showScreen(route, serverScreen);
                return;
            }
        }
        // The retry key carries the route and failedRoute holds it too, so "Try" repeats this same
        // route.
        if (serverError) {
            offline = false;
            setCurrentRoute(route);
            failedRoute = route;
            Displayable errorScreen = Codec.buildScreen(new MenuBuilder()
                    .title("Couldn't load")
                    .heading("Couldn't load")
                    .text("We couldn't load this right now. It may be a temporary problem, or the connected account may not have access to it.")
                    .text("Some accounts don't include this feature. If you have both a work and a personal account, try reconnecting with the other one.")
                    .text("Check your connections at phonelink.example.")
                    .leftKey("Back", "__GO_BACK__")
                    .rightKey("Try", "__RETRY_FETCH__:" + route)
                    .build(), this, navStack, exitCommand);
            display.setCurrent(errorScreen);
            return;
        }
        // Deferred routes fall back to offline routing instead of a full fetch.
        if (feature.isDeferred(route)) {
            routeWhenOffline(route);
            return;
        }
        if (feature.isReturnTarget(route)) {
            openReturnTarget(route);
            return;
        }
        beginSync(route);
    }

    /** Prefix the title with "Offline" (and the cache age, if given) unless already marked. */
    private void markOffline(Displayable screen, String age) {
        if (screen != null) {
            boolean isOffline = false;
            String raw = screen.getTitle();
            if (raw != null) {
                if (raw.equals("Offline")) {
                    isOffline = true;
                } else {
                    int split = raw.indexOf(" \u00b7 ");
                    if (split >= 0) {
                        String prefix = raw.substring(0, split);
                        if (prefix.equals("Offline")
                                || prefix.startsWith("Offline ")) {
                            isOffline = true;
                        }
                    }
                }
            }
            if (isOffline) {
                return;
            }
            // An empty or missing title becomes just "Offline", and the age is dropped in that
            // case.
            if (raw == null || raw.length() == 0) {
                screen.setTitle("Offline");
            } else if (age != null && age.length() != 0) {
                screen.setTitle("Offline " + age
                        + " \u00b7 " + raw);
            } else {
                screen.setTitle("Offline \u00b7 " + raw);
            }
        }
    }

    private void updateOfflineTitle(Displayable screen, String url) {
        // Does nothing while online; the age comes from the store of the feature matching the URL,
        // if any.
        if (offline) {
            BundleConfig feature = BundleConfig.find(url);
            markOffline(screen, feature == null ? null : formatCacheAge(feature.store));
        }
    }

    /** Age of a feature cache as "Nh"/"Nd", or null when under six hours or unknown. */
    private static String formatCacheAge(BundleSink bundle) {
        // Without TrustedClock.isTimeTrusted() the age is unknown; a non-positive lastUpdated
        // means no save time was recorded.
        if (bundle == null || !TrustedClock.isTimeTrusted()) {
            return null;
        }

        long saved = bundle.lastUpdated();
        if (saved <= 0L) {
            return null;
        }
        long delta = TrustedClock.getTrustedTimeMillis() - saved;
        // 21600000 ms is six hours; younger caches get no age. Example: a delta of 27000000 ms
        // (7.5 h) gives "7h", and 108000000 ms (30 h) gives "1d", since both divisions round down.
        if (delta < 21600000L) {
            return null;
        }
        if (delta < 86400000L) {
            return delta / 3600000L + "h";
        }
        return delta / 86400000L + "d";
    }

    private static void addCacheStamp(Displayable d, long savedAt) {
        // Only Forms can take an inserted item, so List screens get no stamp.
        if (!(d instanceof Form)) {
            return;
        }
        Form f = (Form) d;
        // A label from Codec.pendingLabel is used as is; only without one is the save time
        // formatted.
        String label = Codec.pendingLabel();
        if (label == null || label.length() == 0) {
            Calendar cal = Calendar.getInstance();
            // The local default time zone is used here. Example: savedAt on 5 March at 09:07 gives
            // "Cached 5 Mar 09:07", with hour and minute padded to two digits and the day not
            // padded.
            cal.setTime(new Date(savedAt));
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            StringBuffer sb = new StringBuffer(20);
            sb.append("Cached ");
            sb.append(day).append(' ').append(monthNames[month]).append(' ');
            if (hour < 10) {
                sb.append('0');
            }
            sb.append(hour).append(':');
            if (minute < 10) {
                sb.append('0');
            }
            sb.append(minute);
            label = sb.toString();
        }
        StringItem stamp = new StringItem(null, label);
        stamp.setLayout(Item.LAYOUT_CENTER
                | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        // The stamp goes at index 0, above all server content.
        f.insert(0, stamp);
        // On the platforms flagged by DevicePlatform a 1-pixel spacer is inserted at index 0 after
        // the stamp, so it ends up above the stamp.
        if (DevicePlatform.isNokia || DevicePlatform.isBlackBerry) {
            Spacer sp = new Spacer(0, 1);
            sp.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            f.insert(0, sp);
        }
    }

    // ========================================================================
    // Offline routing
    // ========================================================================

    /** Route to the appropriate cache when there is no connection. */
    private void routeWhenOffline(String url) {
        // Connectivity is checked again first; if the connection is back, offline is cleared, but
        // this call still serves the route from the caches.
        toggleOffline();
        // Outbox routes were meant to send changes, so the user gets a save error with Back and
        // Retry instead of a cached screen.
        if (BundleConfig.isOutboxRoute(url)) {
            showSaveError("No connection",
                    "Your changes weren't saved. Retry when you're back online, or go back to edit them.",
                    true, url);
            return;
        }
        // Saved back state from a prompt is dropped, and the route is recorded before any screen
        // is picked.
        clearNavState();
        setCurrentRoute(url);
        // True when a session account id exists; without one nothing can be shown offline, and the
        // only way forward is Retry of the version route.
        boolean online = AuthStore.getAccountId() != null;

        // Missing session
        if (!online) {
            failedRoute = ApiUrls.versionUrl();
            Displayable errorScreen = Codec.buildScreen(new MenuBuilder()
                    .title("PhoneLink")
                    .heading("No connection")
                    .text("PhoneLink needs an internet connection the first time you pair your phone.")
                    .rightKey("Retry", "__RETRY_FETCH__:" + ApiUrls.versionUrl())
                    .build(), this, navStack, exitCommand);
            display.setCurrent(errorScreen);
            return;
        }

        // Authenticator
        if (url.startsWith(ApiUrls.TOTP_URL)) {
            showAuthenticator();
            return;
        }

        // Weather cache
        if (isFeatureRoute(url)) {
            // A weather route with no cached record shows the no-connection screen rather than an
            // empty screen.
            CacheRecord bundle = findFeatureStore(url);
            if (bundle == null) {
                showNoConnection(url);
                return;
            }
            navStack.removeAllElements();
            Displayable weatherDisplay = Codec.buildScreen(bundle.bytes, this, navStack, exitCommand);
            if (weatherDisplay != null) {
                // The cache stamp is added before the title is marked; the tab is saved too, so
                // later visits from outside reopen it.
                addCacheStamp(weatherDisplay, bundle.savedAt);
                markOffline(weatherDisplay, null);
                applyFeatureIndex(url);
                display.setCurrent(weatherDisplay);
            }
            return;
        }

        // Cached menu
        if (url.startsWith(ApiUrls.VERSION_URL) || url.startsWith(ApiUrls.MENU_URL)) {
            showCachedMenu();
            return;
        }

        // Settings/perf menu
        if (url.startsWith(ApiUrls.SETTINGS_URL)) {
            showSettingsOffline();
            return;
        }

        // Actions that can be queued in an outbox
        ServiceProvider offFeature = ServiceProvider.findProvider(url);
        // Offline task and habit actions are queued in their outboxes, and the updated local
        // screen is shown at once.
        if (offFeature != null && handleStepOrTask(offFeature, url, true)) {
            return;
        }
        if (url.startsWith(ApiUrls.HABITS_URL) && handleOutbox(url, true)) {
            return;
        }

        BundleConfig bundleFeature = BundleConfig.find(url);
        if (bundleFeature != null) {
            boolean handled = false;
            // Only paths the feature declares as offline-viewable are served; the rest get the
            // no-connection screen.
            if (bundleFeature.isOfflineViewable(url)) {
                Vector vec;
                if (bundleFeature.lister != null && url.startsWith(bundleFeature.pathPrefix)
                        && (vec = bundleFeature.lister.listItems(url)) != null) {
                    navStack.removeAllElements();
                    Displayable d = Codec.buildScreen(vec, this, navStack, exitCommand);
                    if (d != null) {
                        markOffline(d, formatCacheAge(bundleFeature.store));
                        display.setCurrent(d);
                    }
                    handled = true;
                } else {
                    AppUtils entry = bundleFeature.store.findRecord(url);
                    if (entry != null) {
                        navStack.removeAllElements();
                        Displayable d = Codec.buildScreen(entry.data, this,
                                navStack, exitCommand);
                        if (d != null) {
                            markOffline(d, formatCacheAge(bundleFeature.store));
                            display.setCurrent(d);
                        }
                        handled = true;
                    }
                }
            }
            if (!handled) {
                showNoConnection(url);
                return;
            }
            return;
        }

        showNoConnection(url);
    }

    /** Queue a task step toggle or complete/reopen/delete in the outbox. Returns true if handled. */
    private boolean handleStepOrTask(ServiceProvider feature, String url, boolean offline) {
        // Returns false only when the URL isn't a step toggle, complete, reopen or delete action,
        // or lacks its key or id; in every other case some screen has been shown and it returns
        // true.
        String path = UrlBuilder.stripQuery(url);
        if (path == null) {
            return false;
        }
        // Step toggle
        if (path.equals(feature.basePath + "/step/toggle")) {
            String stepKey = AppUtils.urlDecode(AppUtils.queryParam(url, "step"));
            if (stepKey == null || stepKey.length() == 0) {
                return false;
            }
            String checkVal = AppUtils.queryParam(url, "check");
            String listCtx = AppUtils.urlDecode(AppUtils.queryParam(url, "chain"));
            String fromVal = AppUtils.urlDecode(AppUtils.queryParam(url, "from"));
            String listId = UrlBuilder.isNavigable(fromVal) ? fromVal : feature.viewConfig.defaultView;
            // Step keys are "task|step"
            int sep = stepKey.lastIndexOf('|');
            String taskKey = sep > 0 ? stepKey.substring(0, sep) : null;
            String taskId = taskKey != null ? taskKey : stepKey;

            boolean queued;
            // A check value of exactly "1" queues a check; any other value, including a missing
            // one, queues an uncheck.
            if ("1".equals(checkVal)) {
                queued = TaskOutbox.queueCheck(feature, stepKey);
            } else {
                queued = TaskOutbox.queueUncheck(feature, stepKey);
            }
            if (!queued) {
                // A failed queue shows the outbox-full screen when TaskOutbox.isFull() is true,
                // otherwise a generic save error.
                if (TaskOutbox.isFull()) {
                    showOutboxFull(feature, taskId, listId, listCtx);
                } else {
                    showOutboxError(feature, taskId, listId, listCtx);
                }
                return true;
            }

            // After queueing, the task's own screen is tried first, then its list, then the
            // feature menu, and finally the no-connection screen.
            if (taskKey != null) {
                Vector taskMenu = AppUtils.listMenu(feature, taskKey, listId, listCtx);
                if (showListScreen(ApiUrls.BASE_URL + feature.viewConfig.buildTaskUrl(taskKey, listId, listCtx), taskMenu, offline)) {
                    return true;
                }
            }
            Vector listMenu = ItemRenderer.buildLabelRows(feature, listId);
            if (showListScreen(ApiUrls.BASE_URL + feature.viewConfig.toUrl(listId), listMenu, offline)) {
                return true;
            }
            if (showListScreen(feature.basePath, Poly1305State.mainMenu(feature), offline)) {
                return true;
            }
            setCurrentRoute(url);
            showNoConnection(url);
            return true;
        }
        // Complete / reopen / delete confirm / delete
        boolean completeAction = path.equals(feature.basePath + "/complete");
        boolean reopenAction = path.equals(feature.basePath + "/reopen");
        boolean deleteConfirm = path.equals(feature.basePath + "/delete/confirm");
        boolean deleteAction = !deleteConfirm && path.equals(feature.basePath + "/delete");
        if (!completeAction && !reopenAction && !deleteConfirm && !deleteAction) {
            return false;
        }
        String taskId = AppUtils.urlDecode(AppUtils.queryParam(url, "id"));
        if (taskId == null || taskId.length() == 0) {
            return false;
        }
        String back = AppUtils.urlDecode(AppUtils.queryParam(url, "back"));
        String chain = AppUtils.urlDecode(AppUtils.queryParam(url, "chain"));
        String listId = UrlBuilder.isNavigable(back) ? back : feature.viewConfig.defaultView;

        // Delete confirm only builds a local dialog and queues nothing: Cancel goes back to the
        // task and Delete targets the delete path with the same id, list and chain.
        if (deleteConfirm) {
            Vector confirmMenu = null;
            if (taskId != null && taskId.length() != 0) {
                if (!UrlBuilder.isNavigable(listId)) {
                    listId = feature.viewConfig.defaultView;
                }

                // The note changes when the feature supports subtasks, because deleting a task
                // then deletes its subtasks too.
                String note = feature.supportsSubTasks ? "This also deletes any subtasks, and can't be undone." : "This can't be undone.";
                confirmMenu = new MenuBuilder()
                        .title("Delete Task")
                        .leftKey("Cancel", feature.viewConfig.buildTaskUrl(taskId, listId, chain))
                        .rightKey("Delete", UrlBuilder.buildUrlWithId(feature.viewConfig.base + "/delete", taskId, listId, chain))
                        .heading("Delete this task?")
                        .note(note)
                        .build();
            }
            if (showListScreen(url, confirmMenu, offline)) {
                return true;
            }
            setCurrentRoute(url);
            showNoConnection(url);
            return true;
        }

        boolean queued;
        if (deleteAction) {
            queued = TaskOutbox.queueDelete(feature, taskId);
        } else if (completeAction) {
            queued = TaskOutbox.queueComplete(feature, taskId);
        } else {
            queued = TaskOutbox.queueReopen(feature, taskId);
        }
        if (!queued) {
            if (TaskOutbox.isFull()) {
                showOutboxFull(feature, taskId, listId, chain);
            } else {
                showOutboxError(feature, taskId, listId, chain);
            }
            return true;
        }

        // A deleted task has no screen of its own, so deletion goes straight to the list fallback.
        if (!deleteAction) {
            Vector taskMenu = AppUtils.listMenu(feature, taskId, listId, chain);
            if (showListScreen(ApiUrls.BASE_URL + feature.viewConfig.buildTaskUrl(taskId, listId, chain), taskMenu, offline)) {
                return true;
            }
        }

        Vector listMenu = ItemRenderer.buildLabelRows(feature, listId);
        if (showListScreen(ApiUrls.BASE_URL + feature.viewConfig.toUrl(listId), listMenu, offline)) {
            return true;
        }
        if (showListScreen(feature.basePath, Poly1305State.mainMenu(feature), offline)) {
            return true;
        }

        setCurrentRoute(url);
        showNoConnection(url);
        return true;
    }

    /** Queue a habit log or delete in the outbox. Returns true if handled. */
    private boolean handleOutbox(String url, boolean offline) {
        // Always works on HabitSection.habits; only "/log" and "/delete" with a non-empty id are
        // handled here.
        HabitSection sec = HabitSection.habits;
        String path = UrlBuilder.stripQuery(url);
        if (path == null) {
            return false;
        }
        boolean isLog = path.equals(sec.basePath + "/log");
        boolean isDelete = path.equals(sec.basePath + "/delete");
        if (!isLog && !isDelete) {
            return false;
        }

        String id = AppUtils.urlDecode(AppUtils.queryParam(url, "id"));
        if (id == null || id.length() == 0) {
            return false;
        }

        boolean ok;
        if (isDelete) {
            ok = OutboxStore.markDeleted(id);
        } else {
            String amtStr = AppUtils.urlDecode(AppUtils.queryParam(url, "amount"));
            // A blank or missing amount queues nothing yet still counts as success, so the habit
            // screen is simply shown again.
            if (amtStr != null && amtStr.trim().length() != 0) {
                int amount = parseAmount(amtStr);
                String[] cached = sec.store.getRowByKey(id);
                if (cached != null) {
                    // The amount is capped at the cached row's target. Example: amount "12" with a
                    // target of 10 queues 10; a non-numeric amount becomes 0 through parseAmount.
                    int max = RecordFields.getTarget(cached);
                    if (amount > max) {
                        amount = max;
                    }
                }
                ok = OutboxStore.markLogged(id, utcDateString(), amount);
            } else {
                ok = true;
            }
        }

        if (!ok) {
            boolean outboxFull = OutboxStore.isFull();
            HabitSection habSec = HabitSection.habits;
            MenuBuilder mb = new MenuBuilder()
                    .title("Outbox")
                    .leftKey("Back", habSec.routes.baseUrl);
            // When OutboxStore.isFull() is true, the screen links to the habit outbox; any other
            // failure shows "Could not queue".
            if (outboxFull) {
                mb.heading("Outbox is full")
                        .note("Connect to send your pending actions, then try again.")
                        .link("Open Outbox", habSec.routes.outboxUrl);

                String outboxUrl = habSec.basePath + "/outbox";
                Vector mi = mb.build();
                if (showListScreen(outboxUrl, mi, true)) {
                    return true;
                }
            } else {
                mb.heading("Could not queue")
                        .note("Please try again.");

                Vector mi = mb.build();
                if (showListScreen(habSec.basePath, mi, true)) {
                    return true;
                }
            }
            showNoConnection(habSec.basePath);
            return true;
        }

        // Offline, routeWhenOffline has already set currentRoute to this action URL, so
        // previousRoute is the habit screen the action came from; online, currentRoute still
        // points at that screen.
        String habitRoute = offline ? previousRoute : currentRoute;
        Vector habitMenu;
        // After a delete the habit's own screen is skipped, since the item is gone, and the
        // section's main list is shown.
        if (!isDelete && habitRoute != null && habitRoute.startsWith(sec.basePath)
                && (habitMenu = BundleConfig.HABITS.lister.listItems(habitRoute)) != null
                && showListScreen(habitRoute, habitMenu, offline)) {
            return true;
        }
        Vector menu = CachedTable.buildMainMenu(sec);
        if (menu != null && showListScreen(sec.basePath, menu, offline)) {
            return true;
        }
        setCurrentRoute(url);
        showNoConnection(url);
        return true;
    }

    private static int parseAmount(String s) {
        // Surrounding spaces are trimmed before parsing; null, empty or non-numeric text gives 0.
        // Example: " 5 " gives 5 and "abc" gives 0.
        if (s == null || s.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Local date (trusted clock plus timezone offset) as YYYY-MM-DD. */
    static String utcDateString() {
        // Returns null when TrustedClock.isTimeTrusted() is false.
        if (!TrustedClock.isTimeTrusted()) {
            return null;
        }

        long trusted = TrustedClock.getTrustedTimeMillis();
        // The offset is in minutes and is added before the date is read in UTC, so the device's
        // own time zone has no effect. Example: 23:30 UTC with an offset of 120 is 01:30 the next
        // day, so the next day's date is returned.
        long now = trusted + (TrustedClock.getTimezoneOffset() * 60000L);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date(now));

        int y = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added; month and day are padded to two digits,
        // giving for example "2024-03-05" for the fifth of March.
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        StringBuffer sb = new StringBuffer(10);
        sb.append(y).append('-');
        if (m < 10) {
            sb.append('0');
        }
        sb.append(m).append('-');
        if (d < 10) {
            sb.append('0');
        }
        sb.append(d);
        return sb.toString();
    }

    /**
     * Build and show a synthetic list screen from a menu vector.
     * Used for offline interception — shows an updated list reflecting
     * a locally-queued operation.
     */
    private boolean showListScreen(String url, Vector menu, boolean offline) {
        // Returns false without changing the display when the menu is null or can't be built;
        // navStack is cleared before the build either way.
        if (menu == null) {
            return false;
        }
        navStack.removeAllElements();
        Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
        if (screen == null) {
            return false;
        }
        if (offline) {
            markOffline(screen, null);
        }
        // The route is recorded, but clearNavState and applyFeatureIndex, which showScreen would
        // run, are not.
        setCurrentRoute(url);
        display.setCurrent(screen);
        return true;
    }

    private void showOutboxFull(ServiceProvider feature, String taskId, String listId, String listCtx) {
        Vector menu = new MenuBuilder()
                .title("Outbox")
                .leftKey("Back", feature.viewConfig.buildTaskUrl(taskId, listId, listCtx))
                .heading("Outbox is full")
                .note("Connect to send your pending actions, then try again.")
                .link("Open Outbox", feature.viewConfig.base + "/outbox")
                .build();

        // The screen is recorded under the feature's outbox path, while its Back key returns to
        // the task the action came from.
        String outboxUrl = feature.basePath + "/outbox";
        if (!showListScreen(outboxUrl, menu, true)) {
            showNoConnection(feature.basePath);
        }
    }

    private void showOutboxError(ServiceProvider feature, String taskId, String listId, String listCtx) {
        Vector menu = new MenuBuilder()
                .title("Outbox")
                .leftKey("Back", feature.viewConfig.buildTaskUrl(taskId, listId, listCtx))
                .heading("Couldn't save")
                .note("That action couldn't be saved to the outbox. Please try again.")
                .build();

        String outboxUrl = feature.basePath + "/outbox";
        if (!showListScreen(outboxUrl, menu, true)) {
            showNoConnection(feature.basePath);
        }
    }

    /** Show the cached menu marked offline. */
    private void showCachedMenu() {
        byte[] schema = MenuCache.getPageData();
        boolean shown = false;
        // If a cached menu exists, the route counts as shown even when the build fails, so the
        // no-connection screen appears only when nothing is cached.
        if (schema != null) {
            navStack.removeAllElements();
            Displayable menuScreen = Codec.buildScreen(schema,
                    this, navStack, exitCommand);
            if (menuScreen != null) {
                markOffline(menuScreen, null);
                display.setCurrent(menuScreen);
            }
            shown = true;
        }
        if (!shown) {
            showNoConnection(ApiUrls.MENU_URL);
        }
    }

    private void showSettingsOffline() {
        // The offline settings screen is built locally: Performance and Unpair map to special
        // routes, and Main Menu maps to "__OFFLINE_MENU__".
        MenuBuilder mb = new MenuBuilder().title("Settings")
                .bold("Device")
                .link("Performance", "__PERFORMANCE__")
                .link("Unpair", "__OFFLINE_UNPAIR__")
                .spacer(10);
        Vector menu = mb.raw(MenuBuilder.APP_INFO)
                .spacer(10)
                .note("Thanks for using PhoneLink!")
                .leftKey("Main Menu", "__OFFLINE_MENU__")
                .build();

        Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
        if (screen instanceof Form) {
            markOffline(screen, null);
        }
        display.setCurrent(screen);
    }

    private void showPerformanceSettings() {
        // Each link carries the opposite of the current setting as "on" or "off";
        // handleSpecialRoute stores it and draws this screen again.
        boolean simpleOn = Settings.isSimpleMode();
        boolean syncOn   = Settings.isBackgroundSync();
        boolean syncLarge = Settings.isLargeSync();
        MenuBuilder mb = new MenuBuilder()
            .title("Performance")
            .bold(simpleOn ? "Simple UI: On" : "Simple UI: Off")
            .text("Native list style, skips icons. Some pages open quicker with more room for text.")
            .link(simpleOn ? "Turn Off" : "Turn On", "__SIMPLE_SET__:" + (simpleOn ? "off" : "on"))
            .spacer(8)
            
			.bold(syncOn ? "Sync in Background: On" : "Sync in Background: Off")
            .text("Allows sync in the background. Turn off to save the phone work, press Sync for fresh data.")
            .link(syncOn ? "Turn Off" : "Turn On", "__SYNCBG_SET__:" + (syncOn ? "off" : "on"))
            .spacer(8)
            
			.bold(syncLarge ? "Sync Large Features: On" : "Sync Large Features: Off")
            .text("Allows sync to include Habits & Task features. Turn off to save the phone work, holds changes in a per-feature Outbox, open feature & press Sync to sync a feature.")
            .link(syncLarge ? "Turn Off" : "Turn On", "__SYNCLARGE_SET__:" + (syncLarge ? "off" : "on"))
            
			.leftKey("Settings", "/rmp/v1/settings");
        Vector menu = mb.build();
        
        Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
        if (offline) {
            markOffline(screen, null);
        }
        display.setCurrent(screen);
    }

    // ========================================================================
    // Authenticator - time-gated access
    // ========================================================================

    static void runPendingTasks() {}

    private void showAuthenticator() {
        // Without TrustedClock.isTimeTrusted() no code can be computed, so the setup or
        // clock-reset screen is shown instead.
        if (!TrustedClock.isTimeTrusted()) {
            showSetupScreen();
            return;
        }
        showAuthenticatorCodes(TotpStore.getEntries(), false, false);
    }

    public final void showAuthenticatorCodes(Vector totpEntries, boolean preferOnline, boolean fromSyncScreen) {
        // Codes from the sync screen arrive already computed, so they skip the clock check; an
        // empty list skips it too and goes to the explanatory screen.
        if (!fromSyncScreen && !TrustedClock.isTimeTrusted() && totpEntries.size() > 0) {
            showSetupScreen();  // Not trusted, show message
            return;
        }
        if (totpEntries.size() == 0) {
            // The empty screen explains that offline mode is off only when the app is offline and
            // the offline flag is off; otherwise it says there are no accounts.
            boolean offlineModeOff = !preferOnline && AuthStore.isTotpFlagOff();

            MenuBuilder mb = new MenuBuilder();
            mb.title("Authenticator");
            if (offlineModeOff) {
                mb.text("Offline mode is off.");
                mb.text("Turn it on in Settings, or at:");
                mb.bold("phonelink.example/settings/2fa");
                mb.text("Then Authenticator can work without an internet connection.");
            } else {
                mb.text("No Authenticator accounts to show.");
                mb.text("Add accounts at:");
                mb.bold("phonelink.example/settings/2fa");
            }

            Vector emptyMenu = mb.build();
            Displayable screen = Codec.buildScreen(emptyMenu, this, navStack, exitCommand);
            // Only a Form result is shown and used to stop the countdown; any other result type
            // leaves the display unchanged.
            if (screen instanceof Form) {
                Form f = (Form) screen;
                if (!preferOnline) {
                    markOffline(f, null);
                }
                applyCommandsFor(f, preferOnline);
                showScreen(ApiUrls.TOTP_URL, f);
                stopTotpTimer();
            }
            return;
        }

        // In reduced mode a full-width List with a dash bar replaces the Form and its Gauge.
        if (Settings.isReducedMode()) {
            showAuthenticatorCodesList(totpEntries, preferOnline, fromSyncScreen);
            return;
        }

        // Form with a countdown gauge and one label/code pair per account
        Form f = new Form(ApiUrls.normalizeUrl("Authenticator"));
        if (!preferOnline) {
            markOffline(f, null);
        }

        Vector labels = new Vector();
        Vector secrets = new Vector();
        long nowMs = TrustedClock.getTrustedTimeMillis();
        int period        = totpPeriod(totpEntries, fromSyncScreen);
        // Seconds left in the current slot. Example: period 30 and 95 s since the epoch gives 30 -
        // 5 = 25; the result is always 1 to period, and the check resets anything outside that
        // range to period.
        int startAhead    = (int) ((long) period - (nowMs / 1000L) % period);
        if (startAhead <= 0 || startAhead > period) {
            startAhead = period;
        }

        // A non-interactive Gauge with the period as maximum and the seconds left as value;
        // tickTotp updates it every second.
        Gauge gauge = new Gauge(null, false, period, startAhead);
        gauge.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
        f.append(gauge);
        totpPeriod = period;
        long seconds = nowMs / 1000L;

        for (int i = 0; i < totpEntries.size(); i++) {
            // Each entry is a String[] of base label, name, secret, algorithm, digits and period,
            // in that order.
            String[] entry = (String[]) totpEntries.elementAt(i);
            String base    = entry[0];
            String name    = entry[1];
            String raw     = entry[2];

            String hdr = (base == null || base.length() <= 0) ? name : (base + " \u00b7 " + name);

            StringItem hdrItem = new StringItem(null, hdr);
            hdrItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
            f.append(hdrItem);

            byte[] secretBytes = null;
            String code;
            // The "<<TOTP_ERROR>>" value marks an account whose secret couldn't be read; its row
            // shows an error and tickTotp skips it.
            if ("<<TOTP_ERROR>>".equals(raw)) {
                code = "Error reading secret";
            } else if (fromSyncScreen) {
                // With codes from the sync screen the raw value is already the code, so no secret
                // is decoded.
                code = raw;
            } else {
                try {
                    String algo   = entry[3];
                    int digits    = Codec.parseIntOr(entry[4],  6);
                    int entryPeriod = Codec.parseIntOr(entry[5], 30);
                    // The secret is base32-decoded once here and kept in secrets, so each refresh
                    // can skip decoding.
                    secretBytes   = HashCodec.decodeBase32(raw);
                    String secret = AppUtils.totp(secretBytes, seconds, algo, digits, entryPeriod);
                    code          = AppUtils.formatSecret(secret);
                } catch (Exception e) {
                    code = "Error";
                    secretBytes = null;
                }
            }
            // A null entry (error or sync-screen codes) makes updateTotpCodes compute from the raw
            // string instead.
            secrets.addElement(secretBytes);
            labels.addElement(Codec.appendRow(f, code, Codec.ROW_STYLE));
        }
        applyCommandsFor(f, preferOnline);
        showScreen(ApiUrls.TOTP_URL, f);
        startTotpTimer(f, totpEntries, secrets, fromSyncScreen, labels, gauge, null, null, 0);
    }

    private static int listCharCapacity(List list) {
        // Width is clamped to at least 128, 16 pixels are taken off, and the rest is divided by
        // the dash width, capped at 1 to 64 characters. Example: width 176 and dash width 4 gives
        // 160 / 4 = 40.
        int w = list.getWidth();
        if (w < 128) w = 128;
        Font f = Font.getDefaultFont();
        int cw = f.charWidth('-');
        if (cw <= 0) cw = 1;
        int textW = w - 16;
        int chars = textW / cw;
        if (chars <= 0) chars = 1;
        if (chars > 64) chars = 64;
        return chars;
    }

    private static String dashes(int n) {
        if (n < 0) n = 0;
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) sb.append('-');
        return sb.toString();
    }

    private void showAuthenticatorCodesList(Vector totpEntries, boolean preferOnline, boolean fromSyncScreen) {
        List list = new List(ApiUrls.normalizeUrl("Authenticator"), List.IMPLICIT);
        if (!preferOnline) {
            markOffline(list, null);
        }

        int period = totpPeriod(totpEntries, fromSyncScreen);
        totpPeriod = period;
        long nowMs = TrustedClock.getTrustedTimeMillis();
        long seconds = nowMs / 1000L;
        int lineChars = listCharCapacity(list);
        int start = (int) ((long) period - (seconds % period));
        if (start <= 0 || start > period) start = period;
        // First row is a dash bar that shrinks as the period runs out
        int dashCount = (int) (((long) lineChars * start + period - 1L) / period);
        list.append(dashes(dashCount), null);

        Vector secrets = new Vector();
        int[] codeRows = new int[totpEntries.size()];
        for (int i = 0; i < totpEntries.size(); i++) {
            String[] entry = (String[]) totpEntries.elementAt(i);
            String base = entry[0];
            String name = entry[1];
            String raw = entry[2];
            String title = (base == null || base.length() <= 0) ? name : (base + " \u00b7 " + name);
            list.append(title, null);

            byte[] secretBytes = null;
            String code;
            if ("<<TOTP_ERROR>>".equals(raw)) {
                code = "Error reading secret";
            } else if (fromSyncScreen) {
                code = raw;
            } else {
                try {
                    String algo = entry[3];
                    int digits = Codec.parseIntOr(entry[4], 6);
                    int entryPeriod = Codec.parseIntOr(entry[5], 30);
                    secretBytes = HashCodec.decodeBase32(raw);
                    String secret = AppUtils.totp(secretBytes, seconds, algo, digits, entryPeriod);
                    code = AppUtils.formatSecret(secret);
                } catch (Exception e) {
                    code = "Error";
                    secretBytes = null;
                }
            }
            secrets.addElement(secretBytes);
            // List.append returns the row index, stored so updateTotpCodes can replace exactly the
            // code rows.
            codeRows[i] = list.append(code, null);
        }
        applyCommandsFor(list, preferOnline);
        showScreen(ApiUrls.TOTP_URL, list);
        startTotpTimer(list, totpEntries, secrets, fromSyncScreen, null, null, list, codeRows, lineChars);
    }

    private void applyCommandsFor(Displayable screen, boolean preferOnline) {
        // Exit is removed and a BACK "Main Menu" plus Sync or Reconnect are added; the listener
        // carries both command objects so handleCommand can compare them by reference.
        screen.removeCommand(exitCommand);
        Command sync = preferOnline ? syncCommand : reconnectCommand;
        Command recover = new Command("Main Menu", Command.BACK, 0);
        screen.addCommand(recover);
        screen.addCommand(sync);
        screen.setCommandListener(new DispatchTask(23, this, sync, recover, null, null));
        // A null homeCommandLabel stops toggleOffline from swapping Sync and Reconnect on this
        // screen, which manages its own commands.
        homeCommandLabel = null;
    }

    final void handleCommand(Command c, Command sync, Command recover) {
        // Sync or Reconnect both run reconnect; Main Menu stops the countdown before leaving, so
        // the Timer doesn't keep running.
        if (c == sync) {
            reconnect();
            return;
        }
        if (c == recover) {
            stopTotpTimer();
            navigate(ApiUrls.MENU_URL);
        }
    }

    // ========================================================================
    // Authenticator - countdown timer
    // ========================================================================

    private void startTotpTimer(Displayable screen, Vector entries,
                                 Vector secrets, boolean online, Vector labels, Gauge gauge,
                                 List list, int[] codeRows, int lineChars) {
        // The period is read before stopTotpTimer, because that call resets totpPeriod to 30.
        int period = totpPeriod;
        stopTotpTimer();
        totpScreen = screen;
        totpLabels = labels;
        totpEntries = entries;
        totpSecrets = secrets;
        totpGauge = gauge;
        // The flag records that codes came from the sync screen; tickTotp then fetches new codes
        // each slot instead of computing them.
        totpSingleScreen = online;
        totpList = list;
        totpItemIndexes = codeRows;
        totpLineChars = lineChars;
        lastRemaining = -1;
        totpPeriod = period;
        // Starting from the current slot keeps the first ticks from recomputing the codes just
        // shown. Example: 95000 ms with period 30 gives slot 3.
        lastPeriod = TrustedClock.getTrustedTimeMillis() / (period * 1000L);
        refreshTimer = new Timer();
        // Ticks run every 1000 ms on the Timer's thread, starting after 1000 ms; each tick must
        // hand UI work to the event thread.
        refreshTimer.scheduleAtFixedRate(new DispatchTask(24, this, null, null, null, null), 1000L, 1000L);
    }

    final void refreshTotp() {
        // Runs on the Timer thread: while the authenticator is still current, the tick is posted
        // to the UI thread; otherwise the timer stops itself.
        if (display != null && display.getCurrent() == totpScreen) {
            display.callSerially(new DispatchTask(25, this, null, null, null, null));
            return;
        }
        stopTotpTimer();
    }

    private void stopTotpTimer() {
        // Cancels the Timer and resets every countdown field, so a later startTotpTimer starts
        // clean.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        totpScreen   = null;
        totpLabels   = null;
        totpEntries  = null;
        totpSecrets  = null;
        totpGauge    = null;
        totpList     = null;
        totpItemIndexes = null;
        totpLineChars = 0;
        lastRemaining = -1;
        totpSingleScreen = false;
        totpPeriod = 30;
        lastPeriod = -1L;
    }

    // ========================================================================
    // Config + cache seeding
    // ========================================================================

    public final void applyServerConfig(String response) {
        if (response == null) {
            return;
        }
        // Each key is optional; only keys found in the response change their cache's version or
        // setting.
        String wVer = TransportClient.findParam(response, "weather");
        if (wVer != null) {
            WeatherCache.setAccountVersion(wVer);
        }
        String tVer = TransportClient.findParam(response, "totp");
        if (tVer != null) {
            TotpStore.applyTotp(tVer);
        }
        String menuVer = TransportClient.findParam(response, "menu");
        if (menuVer != null) {
            MenuCache.setMenuVersion(menuVer);
        }
        // Each feature store reads its own key, named by store.key(), and applies the value
        // itself.
        for (int i = 0; i < BundleConfig.FEATURES.length; i++) {
            BundleSink store = BundleConfig.FEATURES[i].store;
            String val = TransportClient.findParam(response, store.key());
            if (val != null) {
                store.apply(val);
            }
        }
        String sVer = TransportClient.findParam(response, "settings");
        if (sVer != null) {
            PageSettingsStore.setVersion(sVer);
        }
        String totpOffline = TransportClient.findParam(response, "totp_offline");
        if (totpOffline != null) {
            // Only "1" turns offline codes on; switching from on to off also erases the stored
            // codes.
            boolean on = totpOffline.equals("1");
            boolean wasOn = AuthStore.isTotpFlagOn();
            AuthStore.setTotpOffline(on);
            if (wasOn && !on) {
                TotpStore.clearTotp();
            }
        }
        String tzStr = TransportClient.findParam(response, "tz_offset");
        if (tzStr != null) {
            // tz_offset is whole minutes; a value that doesn't parse leaves the previous offset in
            // place.
            try {
                TrustedClock.setTimezoneOffset(Integer.parseInt(tzStr.trim()));
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        // Update lastSync so debouncing works on pull responses
        lastSyncTime = System.currentTimeMillis();
    }

    final void showUpdateTicker() {
        Displayable current = display.getCurrent();
        // A ticker is added only when the current screen has none, so repeated calls don't replace
        // another ticker.
        if (current != null && current.getTicker() == null) {
            current.setTicker(new Ticker("Update available - restart to install"));
        }
    }

    // ========================================================================
    // Background operations (serialized, one at a time)
    // ========================================================================

    private void advanceQueue() {
        // Nothing runs without a session. If any cache key is stale, a full sync runs when the
        // slot is free; otherwise per-feature refreshes are checked.
        if (AuthStore.getAccountId() == null) {
            return;
        }
        if (buildRefreshKeys() != null) {
            if (!tryAcquireSync()) {
                return;
            }
            startWorker(new DispatchTask(27, this, null, null, null, null));
            return;
        }
        pushPendingChanges();
    }

    /**
     * Synchronized on the MIDlet, so exactly one caller wins when several threads try at once;
     * every winner must call releaseSync when done.
     */
    private synchronized boolean tryAcquireSync() {
        if (syncRunning) {
            return false;
        }
        syncRunning = true;
        return true;
    }

    private synchronized void releaseSync() {
        syncRunning = false;
    }

    final void syncWithServer(boolean startup) {
        try {
            if (AuthStore.getAccountId() == null) {
                return;
            }
            // The startup sync is skipped while offline, and the finally block still gives the
            // slot back.
            if (startup && offline) {
                return;
            }
            performSync();
        } finally {
            releaseSync();
        }
    }

    /**
     * Re-render the current screen from in-memory caches.
     * Called after background sync completes. No-op if busy, after a
     * handled action, on a loading feature route, or if the current
     * route has no backing store.
     */
    final void refreshCurrentScreen() {
        // Skipped while busy, right after an action screen, while the feature is loading, or when
        // the current route has no cache that can rebuild it.
        if (busy) {
            return;
        }
        if (actionHandled) {
            return;
        }
        String route = currentRoute;
        if (route == null) {
            return;
        }

        // Skip if loading
        BundleConfig activeFeature = BundleConfig.find(route);
        if (activeFeature != null && activeFeature.isLoading(route)) {
            return;
        }
        Displayable current = display.getCurrent();
        if (current == null) {
            return;
        }

        // Save selection
        String savedLabel = null;
        int savedIdx = -1;
        int savedSize = -1;
        // Both the selected label and index are saved so the selection survives the rebuild.
        // Example: "Milk" selected at 3 in a 10-row list; if "Milk" is now at row 4, row 4 is
        // selected, and if it is gone and the list still has 10 rows, row 3 is selected.
        if (current instanceof List) {
            List list = (List) current;
            savedSize = list.size();
            savedIdx = list.getSelectedIndex();
            if (savedIdx >= 0 && savedIdx < savedSize) {
                savedLabel = list.getString(savedIdx);
            }
        }

        // Find route
        Displayable screen = null;
        if (route.equals(ApiUrls.MENU_URL)) {
            PageRecord page = MenuCache.loadPage();
            if (page == null || !page.version.equals(MenuCache.getMenuVersion())) {
                return;
            }
            navStack.removeAllElements();
            screen = Codec.buildScreen(page.data, this, navStack, exitCommand);
        } else if (PageSettingsStore.isPagePath(route)) {
            byte[] rawSettings = PageSettingsStore.loadPage(route);
            if (rawSettings == null) {
                return;
            }
            if (!PageSettingsStore.getCompatVersion().equals(PageSettingsStore.getVersion())) {
                return;
            }
            if (WeatherCityRoute.isCityPath(route)) {
                rawSettings = WeatherCityRoute.buildNavigation(rawSettings, route);
            }
            navStack.removeAllElements();
            screen = Codec.buildScreen(rawSettings, this, navStack, exitCommand);
        } else if (isFeatureRoute(route)) {
            CacheRecord bundle = findFeatureStore(route);
            if (bundle == null || !WeatherCache.isForAccount(bundle)) {
                return;
            }
            navStack.removeAllElements();
            screen = Codec.buildScreen(bundle.bytes, this, navStack, exitCommand);
        } else {
            // The authenticator root uses the same cache conditions as resolveRoute and redraws
            // through showTotp.
            if (isTopLevelRoute(route) && AuthStore.isTotpFlagOn() && TotpStore.isLoaded()
                    && (!TotpStore.isReady() || TrustedClock.isTimeTrusted())) {
                showTotp();
                return;
            }
            BundleConfig feature = BundleConfig.find(route);
            if (feature == null || !feature.acceptsPath(route)) {
                return;
            }

            String accId = feature.store.getSyncedAccount();
            // The lister is used only when the synced account is non-empty and equal to the
            // selected account; otherwise the per-account record must belong to the selected
            // account.
            boolean bundleCurrent = accId.length() > 0
                    && accId.equals(feature.store.getSelectedAccount());
            Vector vec;
            if (bundleCurrent && feature.lister != null
                    && route.startsWith(feature.pathPrefix)
                    && (vec = feature.lister.listItems(route)) != null) {
                navStack.removeAllElements();
                screen = Codec.buildScreen(vec, this, navStack, exitCommand);
            }
            if (screen == null) {
                AppUtils entry = feature.store.findRecord(route);
                if (entry == null || !entry.name.equals(feature.store.getSelectedAccount())) {
                    return;
                }
                navStack.removeAllElements();
                screen = Codec.buildScreen(entry.data, this, navStack, exitCommand);
            }
        }
        if (screen == null) {
            return;
        }

        // Restore selection
        if (screen instanceof List && savedLabel != null) {
            List newList = (List) screen;
            int size = newList.size();
            boolean found = false;
            for (int i = 0; i < size; i++) {
                if (savedLabel.equals(newList.getString(i))) {
                    newList.setSelectedIndex(i, true);
                    found = true;
                    break;
                }
            }
            // The index is restored only when the list size is unchanged, since a shifted list
            // would point at a different row.
            if (!found && savedIdx >= 0 && size == savedSize && savedIdx < size) {
                newList.setSelectedIndex(savedIdx, true);
            }
        }

        // setCurrent is called directly, so currentRoute and the saved nav state stay as they are.
        display.setCurrent(screen);
    }

    /* Claim the flag atomically; the worker releases it when done */
    private void runGuarded(final boolean[] flag, final Runnable work) {
        // The check and the claim happen under the flag's own lock, so two callers can't both
        // start the same kind of work; a caller that finds the flag set simply returns.
        synchronized (flag) {
            if (flag[0]) {
                return;
            }
            flag[0] = true;
        }
        startWorker(new DispatchTask(29, this, flag, work, null, null));
    }

    /**
     * Runs the work on the worker and frees the flag in finally, even if the work throws.
     */
    static void runGuardedTask(Object flag, Runnable work) {
        boolean[] g = (boolean[]) flag;
        try {
            work.run();
        } finally {
            synchronized (g) {
                g[0] = false;
            }
        }
    }

    private static void startWorker(DispatchTask t) {
        Thread t2 = new Thread(t);
        // An exception from setPriority is ignored; the thread still starts.
        try { t2.setPriority(Thread.NORM_PRIORITY); }
        catch (Exception ignore) {}
        t2.start();
    }

    /**
     * Refresh features whose selected account differs from the synced one
     * or whose cache is from an earlier day.
     * Skips optional features when large-feature sync is off.
     */
    private void pushPendingChanges() {
        for (int i = 0; i < BundleConfig.FEATURES.length; i++) {
            BundleConfig feature = BundleConfig.FEATURES[i];
            if (!Settings.isLargeSync() && feature.isOptional) {
                continue;
            }
            String selected = feature.store.getSelectedAccount();
            if (selected == null || selected.length() == 0) {
                continue;
            }
            String wireResponse = feature.store.getSyncedAccount();
            // A feature is stale when its selected account differs from the synced one, or its
            // data was saved on an earlier day according to TrustedClock.isNewDaySince.
            boolean stale = !selected.equals(wireResponse)
                    || TrustedClock.isNewDaySince(feature.store.lastUpdated());
            if (!stale) {
                continue;
            }
            byte[] rawSchema = MenuCache.getPageData();
            if (rawSchema != null && containsBytes(rawSchema, feature.marker)) {
                // All features share queueGuard, so while one refresh runs, other stale features
                // in this loop are skipped until the next call.
                runGuarded(queueGuard, new DispatchTask(32, this, feature, null, null, null));
            } else if (wireResponse.length() > 0) {
                // Feature no longer in the menu: drop its cached data
                flushFeature(feature);
            }
        }
    }

    /**
     * done counts the items that were really removed; when none were, nothing else happens.
     */
    final void processOutbox() {
        int[] done = new int[1];

        boolean drained = drainOutboxItems(TaskOutbox.getAllPending(), done);

        if (done[0] == 0) return;

        // Per-feature refreshes follow only when the outbox emptied without a server error.
        if (drained) pushPendingChanges();

        display.callSerially(new DispatchTask(31, this, null, null, null, null));
    }

    private boolean drainOutboxItems(Vector items, int[] done) {
        for (int i = 0; i < items.size(); i++) {
            String[] item = (String[]) items.elementAt(i);
            // The pending override is set for the duration of each request and cleared on every
            // way out of the loop.
            TaskOutbox.setPendingOverride(item);
            byte[] data = TransportClient.fetchBytes(TaskOutbox.buildActionUrl(item));

            // A server error stops the drain and returns false, so the rest of the items stay
            // queued.
            if (TransportClient.isErrorResponse(data)) {
                TaskOutbox.clearPendingOverride();
                return false;
            }

            // Session gone: the server asks to pair again
            if (data != null && !TransportClient.isErrorFrame(data)
                    && "/rmp/v1/auth/start".equals(AppUtils.readField(data, Codec.REDIRECT, 0))) {
                TaskOutbox.clearPendingOverride();
                return true;
            }

            if (TaskOutbox.removeSent(item)) done[0]++;
            TaskOutbox.clearPendingOverride();

            String cfg;
            if (data != null && !TransportClient.isErrorFrame(data)
                    && (cfg = TransportClient.extractSessionValue(data)) != null) {
                applyServerConfig(cfg);
            }
        }
        return true;
    }

    final void processHabitOutbox() {
        int[] done = new int[1];

        boolean drained = drainHabitItems(OutboxStore.pendingRows(), done);

        if (done[0] == 0) return;

        if (drained) pushPendingChanges();

        display.callSerially(new DispatchTask(31, this, null, null, null, null));
    }

    /**
     * Works like drainOutboxItems but for habit rows, which need no pending override.
     */
    private boolean drainHabitItems(Vector items, int[] done) {
        for (int i = 0; i < items.size(); i++) {
            String[] s = (String[]) items.elementAt(i);
            byte[] data = TransportClient.fetchBytes(OutboxStore.entryUrl(s));

            if (TransportClient.isErrorResponse(data)) {
                return false;
            }

            if (data != null && !TransportClient.isErrorFrame(data)
                    && "/rmp/v1/auth/start".equals(AppUtils.readField(data, Codec.REDIRECT, 0))) {
                return true;
            }

            if (OutboxStore.removeSent(s)) done[0]++;

            String cfg;
            if (data != null && !TransportClient.isErrorFrame(data)
                    && (cfg = TransportClient.extractSessionValue(data)) != null) {
                applyServerConfig(cfg);
            }
        }
        return true;
    }

    final void syncFeature(BundleConfig feature) {
        long start = System.currentTimeMillis();
        try {
            if (AuthStore.getAccountId() == null) return;
            ServiceProvider tFeature = ServiceProvider.findProvider(feature.pathPrefix);
            // The feature's queued actions are sent before its data is fetched, so the fetched
            // data already includes them.
            if (tFeature != null) drainOutboxItems(TaskOutbox.getPendingItems(tFeature), new int[1]);
            if (HabitSection.fromPath(feature.pathPrefix) != null)
                drainHabitItems(OutboxStore.pendingRows(), new int[1]);

            // A bare sync request with no keys or counts, used only for the session config it
            // returns.
            byte[] data = TransportClient.fetchBytes(buildQueryString(null, null));
            String cfg;
            if (data != null && !TransportClient.isErrorFrame(data)
                    && (cfg = TransportClient.extractSessionValue(data)) != null) {
                applyServerConfig(cfg);
            }
            TransportClient.fetchText(feature);
        } finally {
            long elapsed = System.currentTimeMillis() - start;
            // The busy screen is kept at least 500 ms. Example: 120 ms of work sleeps another 380
            // ms.
            if (elapsed < 500L) {
                try { Thread.sleep(500L - elapsed); } catch (InterruptedException ignored) {}
            }
            // The follow-up carries currentRoute as read when the work ends, even if it changed
            // during the sync.
            display.callSerially(new DispatchTask(39, this, currentRoute, null, null, null));
        }
    }

    final void refreshFeature(BundleConfig feature) {
        // Skips the fetch when the selected account is already synced and the data was saved
        // today.
        if (feature.store.getSelectedAccount().equals(feature.store.getSyncedAccount())
                && !TrustedClock.isNewDaySince(feature.store.lastUpdated())) {
            return;
        }
        TransportClient.fetchText(feature);
        String route = currentRoute;
        // The UI is told to redraw only when the current route belongs to the refreshed feature.
        if (route != null && feature.acceptsPath(route)) {
            display.callSerially(new DispatchTask(31, this, null, null, null, null));
        }
    }

    // ========================================================================
    // Pull-to-refresh
    // ========================================================================

    /** Sync in the background, then re-show the current route. */
    private void reconnect() {
        // The route is captured now, so navigation during the sync doesn't change which route is
        // shown afterwards.
        final String savedRoute = currentRoute;
        AppUtils.showBusy(display, offline ? "Reconnecting..." : "Syncing...");
        Thread t = new Thread(new DispatchTask(33, this, savedRoute, null, null, null));
        t.start();
    }

    /** Sync unless one ran in the last ten seconds, then re-render the target route. */
    final void refreshIfStale(String targetUrl) {
        long syncStart = System.currentTimeMillis();
        try {
            // The 10000 ms debounce applies only while online; offline, a sync is always tried as
            // the way to reconnect.
            boolean debounced = !offline
                    && syncStart - lastSyncTime < 10000L;
            boolean noSession = AuthStore.getAccountId() == null;
            boolean acquired  = !debounced && !noSession
                    && tryAcquireSync();
            if (acquired) {
                try {
                    performSync();
                } finally {
                    releaseSync();
                }
            }
            long duration = System.currentTimeMillis() - syncStart;
            // The busy screen stays up at least 500 ms, and the finally block always posts the
            // target route back.
            if (duration < 500L) {
                try { Thread.sleep(500L - duration); }
                catch (InterruptedException ignored) {}
            }
        } finally {
            display.callSerially(new DispatchTask(34, this, targetUrl, null, null, null));
        }
    }

    /**
     * Sync with the server: send the stale keys and open counts, apply
     * the returned bundles, and fetch once more if other keys went stale.
     * If the request fails, the open counts are put back.
     */
    private void performSync() {
        // Open counts are taken before the request and, if it returns nothing, added back below,
        // so no count is lost.
        Hashtable opened = takeOpenedCounts();
        String keys  = buildRefreshKeys();
        byte[] data  = TransportClient.fetchSyncBytes(buildQueryString(keys, opened));
        lastSyncTime = System.currentTimeMillis();
        if (data != null) {
            String cfg = TransportClient.extractSessionValue(data);
            if (cfg != null) applyServerConfig(cfg);
            String token;
            String clientV;
            // When not yet in lite mode, the server's token is compared with the local client
            // version; if both are present and differ, lite mode turns on and an update follows on
            // the UI thread.
            if (!ApiUrls.isLiteMode() && (token = TransportClient.extractTokenValue(data)) != null
                    && (clientV = ApiUrls.getClientVersion()).length() != 0 && !token.equals(clientV)) {
                ApiUrls.enableLiteMode();
                display.callSerially(new DispatchTask(44, this, null, null, null, null));
            }
            applyBundle(AppUtils.parseRecords(data));
            String secondKeys = buildRefreshKeys();
            byte[] secondData;
            // A second request runs only if applying the first bundle left a different set of keys
            // stale, and it sends no open counts.
            if (secondKeys != null && !secondKeys.equals(keys)
                    && (secondData = TransportClient.fetchSyncBytes(buildQueryString(secondKeys, null))) != null) {
                String secondCfg = TransportClient.extractSessionValue(secondData);
                if (secondCfg != null) applyServerConfig(secondCfg);
                applyBundle(AppUtils.parseRecords(secondData));
            }
            pushPendingChanges();
        } else if (opened != null) {
            // The counts are merged with any recorded since they were taken. Example: taken {"/a":
            // 2} and a new {"/a": 1} gives {"/a": 3}.
            synchronized (openedCounts) {
                Enumeration e = opened.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    int count = ((Integer) opened.get(key)).intValue();
                    Integer current = (Integer) openedCounts.get(key);
                    int merged = current == null ? count : current.intValue() + count;
                    openedCounts.put(key, new Integer(merged));
                }
            }
        }
        display.callSerially(new DispatchTask(16, this, null, null, null, null));
    }

    /** Wait for an in-flight sync to finish, then sync. */
    private void syncAfterDelay() {
        int waits = 0;
        // Waits up to 50 × 100 ms = 5 seconds for a running sync; if the slot is still taken after
        // that, this sync is skipped.
        while (waits < 50 && syncRunning) {
            try { Thread.sleep(100L); waits++; }
            catch (InterruptedException ignored) { break; }
        }
        if (!tryAcquireSync()) {
            return;
        }
        try {
            performSync();
        } finally {
            releaseSync();
        }
    }

    // ========================================================================
    // Setup
    // ========================================================================

    public final void startSetup() {
        // Ignored while busy; the setup thread runs behind a "Setting up..." busy screen.
        if (busy) return;
        busy = true;
        previousScreen = null;
        AppUtils.showBusy(display, "Setting up...");
        Thread t = new Thread(new DispatchTask(35, this, null, null, null, null));
        t.start();
    }

    final void syncAndRefresh() {
        try {
            syncAfterDelay();
        } finally {
            display.callSerially(new DispatchTask(36, this, null, null, null, null));
        }
    }

    final void restartHome() {
        // busy is cleared first because beginSync returns at once while it is set.
        busy = false;
        beginSync(ApiUrls.MENU_URL);
    }

    // ========================================================================
    // Query string building
    // ========================================================================

    /**
     * Build the sync URL with want= (comma-separated keys) and
     * opened= (path:count pairs, comma-separated).
     * Skips params that are empty/null.
     */
    private static String buildQueryString(String want, Hashtable opened) {
        // Example: want "menu,weather" and opened {"/x": 2} give SYNC_URL +
        // "?want=menu,weather&opened=/x:2". Counts of zero or less are left out, and pairs come in
        // the Hashtable's order, which isn't fixed.
        StringBuffer url = new StringBuffer(ApiUrls.SYNC_URL);
        char sep = '?';  // First param separator
        if (want != null && want.length() > 0) {
            url.append(sep).append("want=").append(want);
            sep = '&';
        }
        if (opened != null && !opened.isEmpty()) {
            StringBuffer acc = new StringBuffer();
            Enumeration keys = opened.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Object val = opened.get(key);
                if (val == null) continue;
                int count = ((Integer) val).intValue();
                if (count <= 0) continue;
                if (acc.length() > 0) acc.append(',');
                acc.append(key).append(':').append(count);
            }
            if (acc.length() > 0) {
                url.append(sep).append("opened=").append(acc.toString());
            }
        }
        return url.toString();
    }

    /**
     * Build comma-separated keys of the caches that need refreshing
     * (menu, settings, weather, totp). Returns null if everything is fresh.
     */
    private static String buildRefreshKeys() {
        StringBuffer want = new StringBuffer();

        // Menu: version mismatch, missing, or cached on an earlier day
        String menuV = MenuCache.getMenuVersion();
        // With no known menu version the menu is never requested; otherwise it is stale if
        // missing, of another version, or saved on an earlier day.
        boolean menuStale = menuV.length() != 0;
        if (menuStale) {
            PageRecord cache = MenuCache.loadPage();
            menuStale = cache == null || !menuV.equals(cache.version)
                    || TrustedClock.isNewDaySince(cache.timestamp);
        }
        if (menuStale) {
            appendKey(want, "menu");
        }

        if (hasSettingsChanged()) {
            appendKey(want, "settings");
        }

        boolean weatherStale = false;
        // When WeatherCache.hasCity() is true, weather isn't requested. Otherwise the now,
        // forecast and hourly records are checked in that order, and the first one missing, for
        // another account or not fresh marks weather stale.
        if (!WeatherCache.hasCity()) {
            CacheRecord now = WeatherCache.loadWeatherNow();
            if (now == null || !WeatherCache.isForAccount(now)
                    || !WeatherCache.isFresh(now)) {
                weatherStale = true;
            } else {
                CacheRecord forecast = WeatherCache.loadWeatherForecast();
                if (forecast == null || !WeatherCache.isForAccount(forecast)
                        || !WeatherCache.isFresh(forecast)) {
                    weatherStale = true;
                } else {
                    CacheRecord hourly = WeatherCache.loadWeatherHourly();
                    if (hourly == null || !WeatherCache.isForAccount(hourly)
                            || !WeatherCache.isFresh(hourly)) {
                        weatherStale = true;
                    }
                }
            }
        }
        if (weatherStale) {
            appendKey(want, "weather");
        }

        // Authenticator codes, only when offline codes are on
        if (AuthStore.isTotpFlagOn() && !TotpStore.isLoaded()) {
            appendKey(want, "totp");
        }

        // null, not an empty string, means nothing is stale; advanceQueue relies on that.
        return want.length() == 0 ? null : want.toString();
    }

    private static void appendKey(StringBuffer sb, String key) {
        if (sb.length() > 0) sb.append(',');
        sb.append(key);
    }

    private static boolean hasSettingsChanged() {
        String v = PageSettingsStore.getVersion();
        if (v.length() == 0) return false;
        if (!PageSettingsStore.getCompatVersion().equals(v)) return true;
        // The 5 matches the length of reservedPaths; any of those pages missing from the cache
        // means settings must be fetched.
        for (int i = 0; i < 5; i++) {
            if (PageSettingsStore.loadPage(reservedPaths[i]) == null) return true;
        }
        return false;
    }

    // ========================================================================
    // Bundle application
    // ========================================================================

    /**
     * Apply sync result groups. Updates the relevant cache and re-renders
     * if currently on that screen.
     */
    private void applyBundle(Vector groups) {
        // Each group's version label is applied and its items stored; flags record which caches
        // changed so the current screen is redrawn only if it shows one of them.
        if (groups == null || groups.isEmpty()) {
            return;
        }
        boolean menuSeeded = false;
        boolean settingsSeeded = false;
        boolean weatherChanged = false;
        boolean totpChanged = false;
        for (int i = 0; i < groups.size(); i++) {
            NamedGroup group = (NamedGroup) groups.elementAt(i);
            if ("menu".equals(group.name)) {
                MenuCache.setMenuVersion(group.label);
                for (int j = 0; j < group.items.size(); j++) {
                    NamedData item = (NamedData) group.items.elementAt(j);
                    // storeAndPrefetch saves only items whose URL starts with MENU_URL; other
                    // items in the menu group are ignored.
                    storeAndPrefetch(ApiUrls.BASE_URL + item.name, item.data);
                }
                menuSeeded = true;
            } else if ("settings".equals(group.name)) {
                PageSettingsStore.setVersion(group.label);
                for (int j = 0; j < group.items.size(); j++) {
                    NamedData item = (NamedData) group.items.elementAt(j);
                    storeMenuData(ApiUrls.BASE_URL + item.name, item.data);
                }
                settingsSeeded = true;
            } else if ("weather".equals(group.name)) {
                WeatherCache.setAccountVersion(group.label);
                // An empty weather group whose payload redirects to the city picker records the
                // account version as the city instead of storing records.
                if (group.items.isEmpty() && group.payload != null
                        && "/rmp/v1/settings/weather-city?back=weather"
                                .equals(AppUtils.readField(group.payload, Codec.REDIRECT, 0))) {
                    // Server asks for a city to be chosen
                    WeatherCache.setCity(WeatherCache.getAccountVersion());
                } else {
                    for (int j = 0; j < group.items.size(); j++) {
                        NamedData item = (NamedData) group.items.elementAt(j);
                        storeRouteData(ApiUrls.BASE_URL + item.name, item.data);
                    }
                }
                weatherChanged = true;
            } else if ("totp".equals(group.name)) {
                TotpStore.applyTotp(group.label);
                // The TOTP payload, when present, is applied by Codec after the version label.
                if (group.payload != null) Codec.applyTotpPayload(group.payload, null);
                totpChanged = true;
            }
        }
        // Re-render if the received data matches the current screen
        String route = currentRoute;
        if (route != null) {
            boolean match =
                    (menuSeeded && ApiUrls.MENU_URL.equals(route))
                    || (settingsSeeded && PageSettingsStore.isPagePath(route))
                    || (weatherChanged && isFeatureRoute(route))
                    || (totpChanged  && isTopLevelRoute(route));
            if (match) {
                display.callSerially(new DispatchTask(31, this, null, null, null, null));
            }
        }
    }

    // ========================================================================
    // Connectivity tracking
    // ========================================================================

    /**
     * Re-check connectivity: update the offline flag, soft keys and title,
     * and drain the outboxes when back online.
     */
    final void toggleOffline() {
        boolean wasOffline = offline;
        // Online: "Offline" is removed from the current title, and Reconnect goes back to Sync
        // when this screen allows swapping.
        if (TransportClient.isOnline()) {
            offline = false;
            Displayable current = display.getCurrent();
            if (current != null) {
                if (wasOffline && homeCommandLabel != null) {
                    current.removeCommand(reconnectCommand);
                    current.addCommand(syncCommand);
                }
                String raw = current.getTitle();
                if (raw != null) {
                    if (raw.equals("Offline")) {
                        current.setTitle(null);
                    } else {
                        int split = raw.indexOf(" \u00b7 ");
                        if (split >= 0) {
                            String prefix = raw.substring(0, split);
                            if (prefix.equals("Offline")
                                    || prefix.startsWith("Offline ")) {
                                current.setTitle(raw.substring(split + 3));
                            }
                        }
                    }
                }
            }

            // Outboxes are drained only with a session and large-feature sync on, each under its
            // own guard, so a drain already running isn't started twice.
            if (TaskOutbox.hasPendingChanges()) {
                if (AuthStore.getAccountId() != null && Settings.isLargeSync()) {
                    runGuarded(accountSyncGuard,
                            new DispatchTask(30, this, null, null, null, null));
                }
            }

            if (OutboxStore.hasPendingChanges()) {
                if (AuthStore.getAccountId() != null && Settings.isLargeSync()) {
                    runGuarded(outboxSyncGuard,
                            new DispatchTask(40, this, null, null, null, null));
                }
            }
            return;
        }

        offline = true;
        Displayable current = display.getCurrent();
        if (current != null) {
            // Sync becomes Reconnect only on the change from online to offline, so repeated
            // offline checks don't add it twice.
            if (!wasOffline && homeCommandLabel != null) {
                current.removeCommand(syncCommand);
                current.addCommand(reconnectCommand);
            }
            markOffline(current, null);
        }
    }

    /** Increment open count for a URL path. Thread-safe. */
    public final void recordOpened(String path) {
        if (path == null) return;
        // Locks on the table, the same lock takeOpenedCounts and performSync use.
        synchronized (openedCounts) {
            Integer cur = (Integer) openedCounts.get(path);
            int next = cur == null ? 1 : cur.intValue() + 1;
            openedCounts.put(path, new Integer(next));
        }
    }

    /**
     * Take the accumulated opened counts for the next sync call.
     * Clears the store. Returns null if nothing accumulated.
     */
    private Hashtable takeOpenedCounts() {
        // Copying and clearing happen under one lock, so an open recorded during the sync goes
        // into the next batch.
        synchronized (openedCounts) {
            if (openedCounts.isEmpty()) return null;
            Hashtable copy = new Hashtable();
            Enumeration e = openedCounts.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                copy.put(key, openedCounts.get(key));
            }
            openedCounts.clear();
            return copy;
        }
    }

    /**
     * Compute the smallest TOTP period across entries for the countdown.
     * Entries with errors or non-positive periods are ignored; defaults
     * to 30s when there is no valid entry or the codes come from the server.
     */
    private static int totpPeriod(Vector entries, boolean online) {
        // Codes from the server and empty lists use 30 s; otherwise the smallest positive period
        // among readable entries. Example: periods 30 and 60 give 30, and only invalid entries
        // give 30.
        if (online || entries == null || entries.size() == 0) {
            return 30;
        }
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            if ("<<TOTP_ERROR>>".equals(entry[2])) continue;
            int p = Codec.parseIntOr(entry[5], 30);
            if (p > 0 && p < min) {
                min = p;
            }
        }
        return (min == Integer.MAX_VALUE || min <= 0) ? 30 : min;
    }

    final void tickTotp() {
        // Runs on the UI thread once a second; the countdown display is updated every tick, the
        // codes only when the slot changes.
        if (display != null && display.getCurrent() == totpScreen) {
            long nowMs = TrustedClock.getTrustedTimeMillis();
            int period = totpPeriod;
            long seconds      = nowMs / 1000L;
            int  remaining    = (int) ((long) period - seconds % period);
            if (remaining <= 0 || remaining > period) remaining = period;

            if (totpGauge != null) {
                totpGauge.setValue(remaining);
            } else if (totpList != null) {
                // Capacity is measured again every tick, so a changed list width changes the dash
                // count.
                totpLineChars = listCharCapacity(totpList);
                int count = (int) (((long) totpLineChars * remaining + period - 1L) / period);
                if (count != lastRemaining) {
                    totpList.set(0, dashes(count), null);
                    lastRemaining = count;
                }
            }

            // Example: at 119000 ms with period 30 the slot is 3; at 120000 ms it becomes 4 and
            // new codes are needed.
            long curPeriod = nowMs / (period * 1000L);
            if (curPeriod == lastPeriod) {
                return;
            }
            lastPeriod = curPeriod;
            // Codes from the server are fetched again in the background instead of being computed
            // locally.
            if (totpSingleScreen) {
                Displayable activeScreen = totpScreen;
                BackgroundFetcher.fetchAsync(display,
                        activeScreen, ApiUrls.TOTP_URL,
                        new DispatchTask(26, this, null, null, null, null));
                return;
            }
            // Local codes need TrustedClock.isTimeTrusted(); if that is no longer true, the
            // countdown stops and the setup screen is shown.
            if (!TrustedClock.isTimeTrusted()) {
                stopTotpTimer();
                showSetupScreen();
                return;
            }
            updateTotpCodes();
            return;
        }
        stopTotpTimer();
    }

    private void updateTotpCodes() {
        long nowMs = TrustedClock.getTrustedTimeMillis();
        long now = nowMs / 1000L;
        Vector entries  = totpEntries;
        Vector secrets  = totpSecrets;
        // Does nothing after stopTotpTimer has cleared the entries, or when a Form view has no
        // labels.
        if (entries == null) return;
        boolean useList = totpList != null;
        Vector labels   = totpLabels;
        if (!useList && labels == null) return;

        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            String raw     = entry[2];
            if ("<<TOTP_ERROR>>".equals(raw)) continue;

            try {
                String algo       = entry[3];
                int digits        = Codec.parseIntOr(entry[4],  6);
                int period        = Codec.parseIntOr(entry[5], 30);
                // The cached decoded secret is used when present; otherwise the raw base32 string
                // is decoded again on every refresh.
                byte[] preDecoded = (secrets != null && i < secrets.size())
                        ? (byte[]) secrets.elementAt(i) : null;
                String secret     = preDecoded != null
                        ? AppUtils.totp(preDecoded, now, algo, digits, period)
                        : AppUtils.totpFromSecret(raw, now, algo, digits, period);
                String code       = AppUtils.formatSecret(secret);
                if (useList) {
                    if (totpItemIndexes != null && i < totpItemIndexes.length
                            && totpList != null) {
                        totpList.set(totpItemIndexes[i], code, null);
                    }
                } else if (i < labels.size()) {
                    StringItem si = (StringItem) labels.elementAt(i);
                    Codec.setItemText(si, code);
                }
            } catch (Exception ex) {
                // Decode/compute failed - leave existing label unchanged
            }
        }
    }

    final void onTotpRefreshed() {
        // After a server refresh the screen is rebuilt through showAuthenticator, which computes
        // locally and needs TrustedClock.isTimeTrusted().
        if (totpSingleScreen) {
            stopTotpTimer();
            showAuthenticator();
            return;
        }
        boolean wasOnline = !offline;
        toggleOffline();
        // If the connection was just lost, the screen is rebuilt so its title and commands show
        // offline.
        if (wasOnline && offline) {
            showTotp();
            return;
        }
        updateTotpCodes();
    }

    final void reopenTotp() {
        if (totpSingleScreen) {
            stopTotpTimer();
            showAuthenticator();
        }
    }

    final void showDecodedScreen(byte[] data) {
        // Connectivity is checked again before the data is decoded.
        toggleOffline();
        navStack.removeAllElements();
        Codec.buildScreen(data, this, navStack, exitCommand);
    }

    // Shown when Authenticator codes can't be computed without a trusted clock
    private void showSetupScreen() {
        // The text depends on whether the clock was synced before: a clock reset or first-time
        // setup. Retry targets the authenticator route in both cases.
        boolean wasSynced = TrustedClock.isSynced();
        String title  = wasSynced
                ? "Clock reset detected"
                : "Set up Authenticator";
        String detail = wasSynced
                ? "Your phone's clock has changed since the last sync, so we can't compute codes safely. Connect to the internet to fix this."
                : "PhoneLink needs an internet connection the first time you open Authenticator, to set your phone's clock against ours.";
        failedRoute = ApiUrls.TOTP_URL;
        Vector menu = new MenuBuilder()
                .title("Authenticator")
                .heading(title)
                .text(detail)
                .leftKey("Main Menu", "__OFFLINE_MENU__")
                .rightKey("Retry", "__RETRY_FETCH__:" + ApiUrls.TOTP_URL)
                .build();
        Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
        display.setCurrent(screen);
    }

    private void showNoConnection(String route) {
        // failedRoute keeps the route so Try works even from a command without data.
        failedRoute = route;
        MenuBuilder mb = new MenuBuilder()
                .title("No connection")
                .heading("No connection")
                .text("This feature needs an internet connection to work.");
        Vector menu = mb.leftKey("Back", "__GO_BACK__")
                .rightKey("Try", "__RETRY_FETCH__:" + route)
                .build();
        Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
        display.setCurrent(screen);
    }

    private void showSaveError(String title, String detail,
                               boolean offerBackRetry, String route) {
        // A missing title falls back to "Couldn't save". Back and Edit both map to
        // "__FEATURE_SAVE_BACK__", which restores the saved screen.
        if (title == null || title.length() == 0) {
            title = "Couldn't save";
        }
        failedRoute = route;
        MenuBuilder mb = new MenuBuilder().title(title).heading(title);
        if (detail != null && detail.length() > 0) {
            mb.text(detail);
        }
        if (offerBackRetry) {
            mb.leftKey("Back", "__FEATURE_SAVE_BACK__")
              .rightKey("Retry", "__RETRY_FETCH__:" + route);
        } else {
            mb.leftKey("Edit", "__FEATURE_SAVE_BACK__");
        }
        Displayable screen = Codec.buildScreen(mb.build(),
                this, navStack, exitCommand);
        display.setCurrent(screen);
    }

    public final Display getDisplay() { return display; }
    /**
     * Returns the screen saved by beginSync before the busy screen, not the screen now on the
     * display.
     */
    public final Displayable getCurrentDisplayable() { return previousScreen; }
    public final void resetBusyFlag(boolean busy) { this.busy = false; }

    /** Offer to install a newer version. */
    public final void showUpdatePrompt(String jarUrl, String minVer) {
        // busy is cleared so the prompt's Update key isn't ignored by commandAction.
        busy = false;
        updateUrl = jarUrl;
        String local   = ApiUrls.getClientVersion();
        String ver  = minVer != null && minVer.length() != 0 ? minVer : "?";
        // Local version and minimum version joined by " -> ", with "?" for either one when
        // missing.
        String line = (local != null && local.length() != 0 ? local : "?") + " -> " + ver;

        Vector menu = new MenuBuilder()
                .title("PhoneLink")
                .heading("Update available")
                .note("A new version is available.")
                .note(line)
                .rightKey("Update", "__INSTALL_UPDATE__:" + jarUrl)
                .build();
        Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
        display.setCurrent(screen);
    }

    // ========================================================================
    // Event handling
    // ========================================================================

    public void commandAction(Command c, Displayable d) {
        // Exit works even while busy; every other command is ignored until the request finishes.
        if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        if (busy) return;
        // The order is primary key, secondary key, menu items, Sync or Reconnect, then Next Task;
        // the first match wins.
        if (primaryCommand != null && c == primaryCommand) {
            runCommandRoute(primaryRoute, true);
            return;
        }
        if (secondaryCommand != null && c == secondaryCommand) {
            runCommandRoute(secondaryRoute, false);
            return;
        }
        // Check menu items
        if (menuItems != null) {
            for (int i = 0; i < menuItems.size(); i++) {
                Object[] mi = (Object[]) menuItems.elementAt(i);
                if (c == mi[0]) {
                    String url = (String) mi[1];
                    if (url.startsWith("__")) {
                        handleSpecialRoute(url);
                        return;
                    }
                    // mi[2] says whether the route holds a template that must be filled from
                    // navStack before navigating.
                    String resolved = ((Boolean) mi[2]).booleanValue()
                            ? Codec.resolveTemplate(url, navStack) : url;
                    navigate(ApiUrls.BASE_URL + resolved);
                    return;
                }
            }
        }
        if (c == syncCommand || c == reconnectCommand) {
            reconnect();
            return;
        }
        if (c == nextTaskCommand) {
            if (nextTaskRoute != null) {
                navigate(ApiUrls.BASE_URL + nextTaskRoute);
            }
        }
    }

    private void runCommandRoute(String commandRoute, boolean primary) {
        // Special routes go to handleSpecialRoute; anything else that doesn't start with "/" is
        // ignored.
        if (commandRoute == null) {
            return;
        }
        if (commandRoute.startsWith("__")) {
            handleSpecialRoute(commandRoute);
            return;
        }
        if (!commandRoute.startsWith("/")) {
            return;
        }

        // The primary route is used as given, and the secondary route is resolved against
        // navStack.
        String resolved = primary
                ? commandRoute : Codec.resolveTemplate(commandRoute, navStack);
        // A secondary key pressed with a non-empty stack saves the current screen first, so a save
        // prompt's Back can return to it.
        boolean goBack = !primary && navStack.size() > 0;
        if (goBack) {
            saveNavState();
        }
        navigate(ApiUrls.BASE_URL + resolved);
    }

    final void handleSpecialRoute(String command) {
        // Only the first colon splits verb and data. Example: "__RETRY_FETCH__:/a:b" gives verb
        // "__RETRY_FETCH__" and data "/a:b".
        int colon = command.indexOf(':');
        String verb = colon == -1 ? command : command.substring(0, colon);
        String data = colon == -1 ? null    : command.substring(colon + 1);

        if ("__OFFLINE_MENU__".equals(verb)) {
            setCurrentRoute(ApiUrls.MENU_URL);
            showCachedMenu();
        } else if ("__OFFLINE_SETTINGS__".equals(verb)) {
            setCurrentRoute(ApiUrls.SETTINGS_URL);
            showSettingsOffline();
        } else if ("__OFFLINE_UNPAIR__".equals(verb)) {
            MenuBuilder mb = new MenuBuilder()
                    .title("Unpair this phone")
                    .text("This phone is offline, so we can't tell the server. We'll wipe this phone's data now (session, codes, weather).")
                    .spacer(8)
                    .text("Your account will still show this device as paired. Remove it from phonelink.example when you're back online.")
                    .leftKey("Cancel", "__OFFLINE_SETTINGS__")
                    .rightKey("Unpair", "__DO_UNPAIR__");
            Vector menu = mb.build();
            Displayable screen = Codec.buildScreen(menu, this, navStack, exitCommand);
            if (screen instanceof Form) {
                markOffline(screen, null);
            }
            display.setCurrent(screen);
        } else if ("__DO_UNPAIR__".equals(verb)) {
            // Every cache is wiped and offline cleared before the version sync, which starts
            // pairing again.
            AppUtils.clearAllCaches();
            offline = false;
            beginSync(ApiUrls.versionUrl());
        } else if ("__GO_BACK__".equals(verb)) {
            String back = previousRoute;
            if (back != null && back.length() > 0) {
                navigate(back);
            } else {
                showCachedMenu();
            }
        } else if ("__RETRY_FETCH__".equals(verb)) {
            String route = data != null ? data : failedRoute;
            if (route != null) {
                BundleConfig feature = BundleConfig.find(route);
                // Feature routes that are loading, deferred or return targets retry on a worker
                // behind a connection-check busy screen; other routes retry with beginSync.
                if (feature != null && (feature.isLoading(route)
                        || feature.isDeferred(route) || feature.isReturnTarget(route))) {
                    // Retry any feature route through the normal intent/probe path.
                    AppUtils.showBusy(display, "Checking connection...");
                    Thread t = new Thread(new DispatchTask(42, this, route, null, null, null));
                    t.start();
                } else {
                    beginSync(route);
                }
            }
        } else if ("__INSTALL_UPDATE__".equals(verb) || "__RETRY_UPDATE__".equals(verb)) {
            String url = data != null ? data : updateUrl;
            if (url != null) {
                // The update URL is changed to its lite descriptor form; if the platform request
                // throws, a failure screen with Retry carrying the same URL appears.
                String lite = ApiUrls.toLiteJadUrl(url);
                try {
                    platformRequest(lite);
                    destroyApp(true);
                    notifyDestroyed();
                } catch (Exception e) {
                    updateUrl = url;
                    Vector menu = new MenuBuilder()
                            .title("PhoneLink")
                            .heading("Update failed.")
                            .text("Couldn't open your phone's browser.")
                            .text("To install the update, visit:")
                            .bold("phonelink.example/help/install")
                            .rightKey("Retry", "__RETRY_UPDATE__:" + url)
                            .build();
                    Displayable screen = Codec.buildScreen(menu,
                            this, navStack, exitCommand);
                    display.setCurrent(screen);
                }
            }
        } else if ("__OUTBOX_REMOVE__".equals(verb)) {
            if (data != null) {
                // Data is "url:key", split at its first colon; both parts must be non-empty.
                int sep = data.indexOf(':');
                if (sep > 0 && sep < data.length() - 1) {
                    String url  = data.substring(0, sep);
                    String key  = data.substring(sep + 1);
                    ServiceProvider feature = ServiceProvider.findProvider(url);
                    if (feature != null) {
                        TaskOutbox.removePending(feature, key);
                        navigate(feature.basePath + "/outbox");
                    }
                }
            }
        } else if ("__PERFORMANCE__".equals(verb) || "__SIMPLE_MODE__".equals(verb)) {
            showPerformanceSettings();
        } else if ("__SIMPLE_SET__".equals(verb)) {
            Settings.setSimpleMode("on".equals(data));
            showPerformanceSettings();
        } else if ("__SYNCBG_SET__".equals(verb)) {
            Settings.setBackgroundSync("on".equals(data));
            showPerformanceSettings();
        } else if ("__SYNCLARGE_SET__".equals(verb)) {
            Settings.setLargeSync("on".equals(data));
            showPerformanceSettings();
        } else if ("__FEATURE_SYNC__".equals(verb)) {
            // The data is a path relative to BASE_URL; offline, the current route is fetched again
            // instead of syncing the feature.
            BundleConfig feature = data != null
                    ? BundleConfig.find(ApiUrls.BASE_URL + data) : null;
            if (feature != null) {
                if (offline) {
                    if (currentRoute != null) beginSync(currentRoute);
                    return;
                }
                AppUtils.showBusy(display, "Syncing...");
                Thread t = new Thread(new DispatchTask(38, this, feature, null, null, null));
                t.start();
            }
        } else if ("__FEATURE_SAVE__".equals(verb)) {
            if (data != null && data.length() > 0) beginSync(data);
        } else if ("__PERF_CONTINUE__".equals(verb)) {
            beginSync(ApiUrls.versionUrl());
            return;
        } else if ("__FEATURE_SAVE_BACK__".equals(verb)) {
            restoreNavState();
        }

    }

    // ========================================================================
    // Navigation state management (persists across screen changes)
    // ========================================================================

    private void setCurrentRoute(String route) {
        // previousRoute changes only on a real change, and the first route ever leaves it null.
        // Example: "/a" then "/b" gives previousRoute "/a"; "/b" again keeps it.
        if (currentRoute != null && !currentRoute.equals(route)) {
            previousRoute = currentRoute;
        }
        currentRoute = route;
    }

    private void showScreen(String route, Displayable screen) {
        // Showing any screen clears actionHandled and the saved back state, and stores the weather
        // tab when the route has one.
        actionHandled = false;
        clearNavState();
        setCurrentRoute(route);
        applyFeatureIndex(route);
        display.setCurrent(screen);
    }

    /** Snapshot current screen, nav stack, and soft keys before navigating elsewhere. */
    final void saveNavState() {
        savedScreen = display.getCurrent();

        // The elements are copied into a new Vector so later removeAllElements calls on navStack
        // don't empty the saved stack.
        Vector clone = new Vector(navStack.size());
        for (int i = 0; i < navStack.size(); i++) {
            clone.addElement(navStack.elementAt(i));
        }
        savedStack = clone;
        savedPrimary = primaryCommand;
        savedPrimaryRoute = primaryRoute;
        savedSecondary = secondaryCommand;
        savedSecondaryRoute = secondaryRoute;
    }

    /** Restore previous screen, nav stack, and soft keys (instant - no re-render). */
    private void restoreNavState() {
        // Fields are copied to locals first, because clearNavState wipes them before the restore.
        Displayable screen = savedScreen;
        Vector stack = savedStack;
        Command primary = savedPrimary;
        String primaryRoute = savedPrimaryRoute;
        Command secondary = savedSecondary;
        String secondaryRoute = savedSecondaryRoute;

        clearNavState();

        // With nothing saved, the current route is navigated to again rather than left blank.
        if (screen == null) {
            if (currentRoute != null && currentRoute.length() > 0) {
                navigate(currentRoute);
            }
            return;
        }

        navStack.removeAllElements();
        if (stack != null) {
            for (int i = 0; i < stack.size(); i++) {
                navStack.addElement(stack.elementAt(i));
            }
        }
        // The soft keys are restored with the screen, so commandAction again maps them to the
        // saved routes.
        setActions(primary, primaryRoute, secondary, secondaryRoute);
        display.setCurrent(screen);
    }

    private void clearNavState() {
        savedScreen = null;
        savedStack = null;
        savedPrimary = null;
        savedPrimaryRoute = null;
        savedSecondary = null;
        savedSecondaryRoute = null;
    }

    // ========================================================================
    // Data storage helpers (online path)
    // ========================================================================

    private static void storeRouteData(String url, byte[] data) {
        // Error and pending responses are never cached; the hourly, forecast and alerts prefixes
        // are tested before the generic weather prefix.
        if (TransportClient.isErrorResponse(data)) {
            return;
        }
        if (TransportClient.isPendingResponse(data)) {
            return;
        }
        if (url.startsWith(ApiUrls.HOURLY_URL)) {
            WeatherCache.saveWeatherHourly(data);
            return;
        }
        if (url.startsWith(ApiUrls.FORECAST_URL)) {
            WeatherCache.saveWeatherForecast(data);
            return;
        }
        if (url.startsWith(ApiUrls.ALERTS_URL)) {
            WeatherCache.saveWeatherAlerts(data);
            return;
        }
        if (url.startsWith(ApiUrls.WEATHER_URL)) {
            WeatherCache.saveWeatherNow(data);
        }
    }

    /**
     * Check if a feature route needs a background refresh.
     * Prevents the refresh from firing in an excluded sub-section.
     */
    private static boolean needsRefresh(String url, BundleConfig feature) {
        // Refresh is needed only inside the feature's prefix, outside its excluded prefix, with a
        // selected account that differs from the synced one. Example: selected "A" and synced "B"
        // gives true; both "A" gives false.
        if (url == null || !url.startsWith(feature.pathPrefix)) {
            return false;  // Not in this feature - don't refresh
        }
        if (url.startsWith(feature.excludePrefix)) {
            return false;  // In an excluded sub-section
        }
        String accountId = feature.store.getSelectedAccount();
        if (accountId == null || accountId.length() == 0) {
            return false;
        }
        String selected = feature.store.getSyncedAccount();
        if (accountId.equals(selected)) {
            return false;
        }
        return true;
    }

    /** Cache a menu response and drop the data of features no longer in it. */
    private static void storeAndPrefetch(String url, byte[] data) {
        // Saves menu responses only; each feature with synced data whose marker no longer appears
        // in the new menu has its cache dropped.
        if (url == null || !url.startsWith(ApiUrls.MENU_URL)) {
            return;
        }
        if (TransportClient.isErrorResponse(data)) {
            return;
        }
        if (TransportClient.isPendingResponse(data)) {
            return;
        }
        MenuCache.savePage(data);

        byte[] schemaData = data;
        if (data != null) {
            for (int i = 0; i < BundleConfig.FEATURES.length; i++) {
                BundleConfig feature = BundleConfig.FEATURES[i];
                if (feature.store.getSyncedAccount().length() != 0
                        && !containsBytes(schemaData, feature.marker)) {
                    flushFeature(feature);
                }
            }
        }
    }

    private static void storeMenuData(String url, byte[] data) {
        if (!PageSettingsStore.isPagePath(url)) {
            return;
        }
        if (TransportClient.isErrorResponse(data)) {
            return;
        }
        if (TransportClient.isPendingResponse(data)) {
            return;
        }
        // Settings pages are stored only after a settings version is known.
        String version = PageSettingsStore.getVersion();
        if (version.length() == 0) {
            return;
        }

        PageSettingsStore.savePage(url, data);
    }

    private static boolean isErrorResponse(byte[] data) {
        if (data == null) {
            return false;
        }
        return AppUtils.findFieldOffset(data, (byte) -109) >= 0;
    }

    private static boolean isPendingResponse(byte[] data) {
        if (data == null) {
            return false;
        }
        return AppUtils.findFieldOffset(data, Codec.PENDING) >= 0;
    }

    /** True if the bytes contain the string's low bytes. */
    private static boolean containsBytes(byte[] data, String needle) {
        // Each char is compared by its low 8 bits with the byte; an empty needle always matches.
        // Example: "abc" is found in the bytes 'x', 'a', 'b', 'c' at index 1.
        if (data == null || needle == null) {
            return false;
        }
        int nlen = needle.length();
        if (nlen == 0) {
            return true;
        }
        int dlen = data.length;
        if (nlen > dlen) {
            return false;
        }
        for (int i = 0; i <= dlen - nlen; i++) {
            boolean match = true;
            for (int j = 0; j < nlen; j++) {
                if ((data[i + j] & 0xFF) != (needle.charAt(j) & 0xFF)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drop a feature's cached data.
     */
    private static void flushFeature(BundleConfig feature) {
        // The store is invalidated before onRefresh is called, so the callback sees the emptied
        // cache.
        feature.store.invalidate();
        if (feature.onRefresh != null) {
            feature.onRefresh.onComplete();
        }
    }

    // ========================================================================
    // Lifecycle
    // ========================================================================

    public void pauseApp() {
        // Only the Timer is cancelled here and the authenticator fields are kept, so startApp can
        // restart the countdown on resume.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        TransportClient.closeActiveConnection();
    }

    public void destroyApp(boolean unconditional) {
        // stopTotpTimer clears every countdown field, the open connection is closed, and the
        // screen state and caches are cleared.
        stopTotpTimer();
        TransportClient.closeActiveConnection();
        AppUtils.resetScreens();
        Caches.clearCaches();
    }
}
