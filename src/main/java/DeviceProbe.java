import javax.microedition.io.HttpConnection;

public final class DeviceProbe {

    /**
     * PROPERTY_NAMES, QUERY_KEYS and HEADER_NAMES are parallel: entry i of each refers to the same
     * value, so they must keep the same length and order.
     */
    private static final String[] PROPERTY_NAMES = {
            "microedition.platform",
            "device.model",
            "microedition.platform.name",
            "com.sonyericsson.java.platform",
            "microedition.locale"
    };

    private static final String[] QUERY_KEYS = {
            "platform", "model", "platform_name", "se_platform", "locale",
    };

    private static final String[] HEADER_NAMES = {
            "X-Device-Platform",
            "X-Device-Model",
            "X-Device-Platform-Name",
            "X-Device-Se-Platform",
            "X-Device-Locale"
    };

    private static boolean initialized = false;

    private static boolean changed = false;

    private static String lastSnapshot = null;

    /**
     * The comparison runs once per process. Later calls return the cached result, which
     * reportChanges may clear. No stored baseline counts as a change.
     */
    public static synchronized boolean hasChangedProperties() {
        // One-time check: compare the current properties against the
        // stored baseline.
        if (!initialized) {
            initialized = true;
            String[] values = readProperties();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    // Values are joined by '\n' with null written as nothing, so positions
                    // survive: {"A", null, "B", null, "C"} gives "A\n\nB\n\nC". A null and an
                    // empty value produce the same snapshot.
                    buf.append('\n');
                }
                if (values[i] != null) {
                    buf.append(values[i]);
                }
            }
            lastSnapshot = buf.toString();
            byte[] baseline = AppUtils.loadRecord("probes_reported");
            String stored;
            if (baseline != null) {
                try {
                    stored = new String(baseline, "UTF-8");
                } catch (Exception e) {
                    stored = new String(baseline);
                }
            } else {
                stored = null;
            }
            changed = stored == null || !stored.equals(lastSnapshot);
        }
        return changed;
    }

    /**
     * Does nothing until hasChangedProperties has run and found a change. changed is cleared only
     * when the save succeeds, so a failed write is retried on the next call.
     */
    public static synchronized void reportChanges() {
        // Mark current properties as reported by updating the baseline.
        if (!changed || lastSnapshot == null) return;
        byte[] data;
        try {
            // Falls back to the platform default encoding if UTF-8 is unavailable, matching the
            // fallback used when the baseline is read.
            data = lastSnapshot.getBytes("UTF-8");
        } catch (Exception e) {
            data = lastSnapshot.getBytes();
        }
        if (AppUtils.saveRecord("probes_reported", data)) {
            changed = false;
        }
    }

    private static String[] readProperties() {
        String[] result = new String[PROPERTY_NAMES.length];
        for (int i = 0; i < PROPERTY_NAMES.length; i++) {
            try {
                result[i] = System.getProperty(PROPERTY_NAMES[i]);
            } catch (Exception e) {
                result[i] = null;
            }
        }
        return result;
    }

    public static String buildQueryString() {
        String[] values = readProperties();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < QUERY_KEYS.length; i++) {
            String v = values[i];
            // Null and empty values are left out, and '&' goes only between pairs actually
            // written. Only values are URL-encoded, not keys.
            if (v != null && v.length() != 0) {
                if (buf.length() > 0) {
                    buf.append('&');
                }
                buf.append(QUERY_KEYS[i]).append('=').append(TransportClient.urlEncode(v));
            }
        }
        return buf.toString();
    }

    public static void addRequestHeaders(HttpConnection hc) throws java.io.IOException {
        String[] values = readProperties();
        for (int i = 0; i < HEADER_NAMES.length; i++) {
            String v = values[i];
            if (v != null && v.length() != 0) {
                hc.setRequestProperty(HEADER_NAMES[i], v);
            }
        }
    }
}
