/**
 * Holds the server host, every endpoint URL, and the client version and lite-mode flags.
 */
public final class ApiUrls {

    // ── Host ──
    public static final String BASE_URL = "http://backend.example";

    // ── Prefix ──
    private static final String PREFIX = "/rmp/v1";

    // ── Utility ──
    public static String normalizeUrl(String url) {
        return url;
    }

    // ── Client version ──
    /** App version appended to update checks. */
    private static String clientVersion = "";

    /** Build flag: true when running the lite variant. */
    private static boolean liteMode = false;

    /** Set the app version reported for updates; null becomes "". */
    public static void setClientVersion(String v) {
        // Stored as "" rather than null so versionUrl can call length() without a check.
        clientVersion = (v == null) ? "" : v;
    }

    /** App version this build reports for update checks; "" when unknown. */
    public static String getClientVersion() {
        return clientVersion;
    }

    /**
     * One-way switch: nothing in this class clears liteMode again.
     */
    public static void enableLiteMode() {
        liteMode = true;
    }

    /** True when running the lite variant. */
    public static boolean isLiteMode() {
        return liteMode;
    }

    /** Update-check endpoint with the running version appended as ?v= (URL-encoded). "" falls back to plain VERSION_URL. */
    public static String versionUrl() {
        StringBuffer sb = new StringBuffer(VERSION_URL);
        if (clientVersion.length() > 0) {
            // For example, version "1.4" gives BASE_URL + "/version?v=1.4".
            sb.append('?').append("v=").append(TransportClient.urlEncode(clientVersion));
        }
        return sb.toString();
    }

    /** Rewrites a full-build JAD URL to its lite sibling, or returns url unchanged if it carries no full marker. */
    public static String toLiteJadUrl(String url) {
        if (url == null) return url;
        // Only the first occurrence is rewritten. "RetroRelay-lite.jad" does not contain the full
        // marker, so a second call returns the URL unchanged.
        int marker = url.indexOf("RetroRelay.jad");
        if (marker < 0) return url;
        return new StringBuffer()
            .append(url.substring(0, marker)).append("RetroRelay-lite.jad")
            .append(url.substring(marker + "RetroRelay.jad".length())).toString();
    }

    /** True for Outlook or Google calendar paths, with or without the base URL. */
    public static boolean isCalendarUrl(String url) {
        if (url == null) return false;
        // Stripping BASE_URL lets absolute and relative forms match the same rule. Matching is by
        // prefix, so subpaths and query strings also count.
        String path = url.startsWith(BASE_URL) ? url.substring(BASE_URL.length()) : url;
        return path.startsWith(PREFIX + "/outlookcal") || path.startsWith(PREFIX + "/googlecal");
    }

    /** /auth/start URL with the device query params appended when present. */
    public static String authStartUrl() {
        String q = DeviceProbe.buildQueryString();
        // No device params means no trailing "?".
        if (q.length() == 0) return AUTH_START_URL;
        return AUTH_START_URL + "?" + q;
    }

    /** Maps a request URL to a loading/progress message (not an incoming HTTP status). */
    public static String progressMessageFor(String url) {
        // url must not be null. Absolute URLs are reduced to their path before matching.
        String path = url.startsWith(BASE_URL) ? url.substring(BASE_URL.length()) : url;
        if (path.startsWith(PREFIX + "/auth")) return "Signing in...";

        ServiceProvider pCfg = ServiceProvider.findProvider(path);
        if (pCfg != null) {
            // action is the part after the provider's base, e.g. "/complete?id=7". Order matters:
            // "/completed" must be tested before "/complete", and "/delete/confirm" before
            // "/delete", because startsWith would otherwise take the shorter rule.
            String action = path.substring(pCfg.viewConfig.base.length());
            if (action.startsWith("/add-task/submit")) return "Adding task...";
            if (action.startsWith("/quick-add/submit")) return "Adding task...";
            if (action.startsWith("/edit/submit")) return "Saving...";
            if (action.startsWith("/completed")) return "Loading...";
            if (action.startsWith("/complete")) return "Completing task...";
            if (action.startsWith("/reopen")) return "Reopening task...";
            if (action.startsWith("/delete/confirm")) return "Loading...";
            if (action.startsWith("/delete")) return "Deleting task...";
        }

        if (path.startsWith(PREFIX + "/settings/weather-city/set")
                || path.startsWith(PREFIX + "/settings/weather-units/set")
                || path.startsWith(PREFIX + "/settings/totp-offline/set")) {
            return "Saving...";
        }
        if (path.startsWith(PREFIX + "/settings/unpair")) return "Unpairing...";
        // VERSION_URL sits at the host root, so it is matched without PREFIX.
        if (path.startsWith("/version")) return "Checking for updates...";

        return "Loading...";
    }

    // ── Global ──
    /** Update manifest endpoint. */
    public static final String VERSION_URL = BASE_URL + "/version";

    // ── Nav ──
    public static final String MENU_URL = BASE_URL + PREFIX + "/menu";
    /**
     * All URLs here are constant expressions, so methods above may use them despite appearing
     * earlier.
     */
    public static final String WEATHER_URL = BASE_URL + PREFIX + "/weather";
    public static final String HOURLY_URL = BASE_URL + PREFIX + "/weather/hourly";
    public static final String FORECAST_URL = BASE_URL + PREFIX + "/weather/forecast";
    public static final String ALERTS_URL = BASE_URL + PREFIX + "/weather/alerts";
    public static final String TOTP_URL = BASE_URL + PREFIX + "/totp";

    // ── Todoist ──
    public static final String TODOIST_URL = BASE_URL + PREFIX + "/todoist";

    // ── Microsoft To Do ──
    public static final String MSTODO_URL = BASE_URL + PREFIX + "/mstodo";

    // ── Google Tasks ──
    public static final String GOOGLETASKS_URL = BASE_URL + PREFIX + "/googletasks";

    // ── Habits ──
    public static final String HABITS_URL = BASE_URL + PREFIX + "/habits";
    public static final String HABITS_BUNDLE_URL = BASE_URL + PREFIX + "/habits/bundle";

    // ── Sync ──
    public static final String SYNC_URL = BASE_URL + PREFIX + "/sync";

    /**
     * AUTH_START_URL - Begins the sign-in flow.
     * AUTH_CHECK_URL - Polled to check whether sign-in has completed.
     */
    public static final String AUTH_START_URL = BASE_URL + PREFIX + "/auth/start";

    public static final String AUTH_CHECK_URL = BASE_URL + PREFIX + "/auth/check";

    // ── Settings root ──
    public static final String SETTINGS_URL = BASE_URL + PREFIX + "/settings";
}
