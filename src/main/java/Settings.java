/**
 * User-adjustable performance settings persisted in the local cache.
 * <ul>
 * <li><b>Simple mode</b> -- reduced-resource operation.</li>
 * <li><b>Background sync</b></li>
 * <li><b>Large sync</b></li>
 * </ul>
 * {@link PerformanceProbe} may change these on first run.
 */
public final class Settings {

    /** In-memory cache of the simple-mode flag. */
    private static int simpleMode = -1;

    /** Returns {@code true} when simple/reduced mode is active. */
    public static synchronized boolean isSimpleMode() {
        if (simpleMode == -1) {
            final byte[] raw = AppUtils.loadRecord("simple_mode");
            // Defaults to off. Only a stored '1' enables simple mode.
            simpleMode = (raw != null && raw.length > 0 && raw[0] == '1') ? 1 : 0;
        }
        return simpleMode == 1;
    }

    /** Persist the simple-mode preference to the local cache. */
    public static synchronized void setSimpleMode(final boolean enabled) {
        isSimpleMode();
        simpleMode = enabled ? 1 : 0;
        // The cached value changes even if the save fails, so the setting may revert on the next
        // launch.
        AppUtils.saveRecord("simple_mode", new byte[]{(byte) (simpleMode == 1 ? '1' : '0')});
    }

    /**
     * Returns {@code true} when the platform or user preference favours
     * reduced-resource operation.  Uses the simple-mode setting
     * and a BlackBerry platform check.
     */
    public static boolean isReducedMode() {
        // BlackBerry forces reduced mode whatever the stored setting is.
        if (isSimpleMode() || DevicePlatform.isBlackBerry) {
            return true;
        }
        return false;
    }

    private static int backgroundSync = -1;

    /** Returns {@code true} when background sync is enabled (default on). */
    public static synchronized boolean isBackgroundSync() {
        if (backgroundSync == -1) {
            final byte[] raw = AppUtils.loadRecord("sync_bg");
            // Defaults to on, unlike simple mode. Only a stored '0' disables it.
            backgroundSync = (raw == null || raw.length == 0 || raw[0] != '0') ? 1 : 0;
        }
        return backgroundSync == 1;
    }

    public static synchronized void setBackgroundSync(final boolean enabled) {
        isBackgroundSync();
        backgroundSync = enabled ? 1 : 0;
        AppUtils.saveRecord("sync_bg", new byte[]{(byte) (backgroundSync == 1 ? '1' : '0')});
    }

    // ---- Large sync (default on) ----

    private static int largeSync = -1;

    /** Returns {@code true} when large sync is enabled. */
    public static synchronized boolean isLargeSync() {
        if (largeSync == -1) {
            final byte[] raw = AppUtils.loadRecord("sync_large");
            // Defaults to on. Only a stored '0' disables it.
            largeSync = (raw == null || raw.length == 0 || raw[0] != '0') ? 1 : 0;
        }
        return largeSync == 1;
    }

    public static synchronized void setLargeSync(final boolean enabled) {
        isLargeSync();
        // The cached value changes even if the save fails.
        largeSync = enabled ? 1 : 0;
        AppUtils.saveRecord("sync_large", new byte[]{(byte) (largeSync == 1 ? '1' : '0')});
    }
}
