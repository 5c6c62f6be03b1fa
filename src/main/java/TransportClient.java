import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP layer: GETs the URLs the app builds, signs them once the phone is
 * paired, anchors {@link TrustedClock} on the server's Date header, and
 * reads the control records of the answer frames. A failed request yields
 * null, which {@link #isErrorFrame} reports.
 */
public final class TransportClient {

    /**
     * 262144 = 256 × 1024 bytes, the cap given to LimitedOutputStream for one answer.
     */
    private static final int MAX_RESPONSE_BYTES = 262144;
    private static final long CONNECT_TIMEOUT = 20000L;
    private static final long READ_TIMEOUT = 60000L;

    /**
     * volatile so that closeActiveConnection, called from another thread, sees the current
     * connection.
     */
    private static volatile HttpConnection activeConnection;
    /**
     * Starts true, so the app reports online before its first request.
     */
    private static volatile boolean online = true;
    private static Timer timer;

    // ---- Requests ---------------------------------------------------------------

    public static byte[] fetchBytes(String url) {
        // The constant is compared by value and replaced by the URL that authStartUrl() builds.
        if (url.equals(ApiUrls.AUTH_START_URL)) {
            url = ApiUrls.authStartUrl();
        }
        HttpConnection hc = null;
        InputStream in = null;
        // Shared with both watchdogs. Once it is set, waitForCompletion closes nothing.
        boolean[] done = new boolean[1];
        DispatchTask connectWatch = null, readWatch = null;
        try {
            hc = (HttpConnection) Connector.open(url);
            activeConnection = hc;
            // Armed after Connector.open, so it covers setup and sending but not opening itself.
            connectWatch = watch(new DispatchTask(0, done, hc, null, null, null), CONNECT_TIMEOUT);
            hc.setRequestMethod(HttpConnection.GET);
            // Read once, so the same answer decides both whether headers are added and whether
            // changes are reported.
            boolean report = DeviceProbe.hasChangedProperties();
            if (report) {
                DeviceProbe.addRequestHeaders(hc);
            }
            // Headers must be set before openInputStream sends the request.
            sign(hc, url);
            in = hc.openInputStream();
            readWatch = watch(new DispatchTask(1, done, in, null, null, null), READ_TIMEOUT);
            // 0 when the answer has no Date header; the clock then keeps its old anchor.
            long date = hc.getDate();
            if (date > 0) {
                // Pairs the server time with the local time of receipt.
                TrustedClock.setServerTime(date, System.currentTimeMillis());
            }
            LimitedOutputStream body = new LimitedOutputStream(MAX_RESPONSE_BYTES);
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                body.write(buf, 0, n);
            }
            byte[] data = body.toBytes();
            // Online means a well-formed answer that is not an error, not just any HTTP reply.
            online = !isErrorFrame(data);
            // reportChanges runs only after a good answer to the request that carried the headers.
            if (report && online) {
                DeviceProbe.reportChanges();
            }
            return data;
        } catch (Exception e) {
            // Any failure makes the result null, a watchdog close included.
            online = false;
            return null;
        } finally {
            // Set before the watchdogs are cancelled, so a watchdog already running closes
            // nothing.
            done[0] = true;
            if (connectWatch != null) connectWatch.cancel();
            if (readWatch != null) readWatch.cancel();
            close(in);
            close(hc);
            // Cleared only if still ours, since another request may have replaced it.
            if (activeConnection == hc) activeConnection = null;
        }
    }

    /** The /sync answer, or null when the request failed. */
    public static byte[] fetchSyncBytes(String url) {
        byte[] data = fetchBytes(url);
        // Error answers and failed requests both become null.
        return isErrorFrame(data) ? null : data;
    }

    /** Downloads a feature's bundle into its store. */
    public static void fetchText(BundleConfig feature) {
        // The one-slot array takes a plain screen, which is dropped here.
        fetchBundle(feature, new byte[1][]);
    }

    /**
     * Downloads a feature's bundle into its store through a BundleDecoder.
     * Returns the bundle version, "__BUNDLE_SCREEN__" with the screen in
     * out[0] when the server answered a plain screen, "__BUNDLE_SERVER_ERROR__",
     * or null when the download failed.
     */
    public static String fetchBundle(BundleConfig feature, byte[][] out) {
        byte[] data = fetchBytes(feature.bundleUrl);
        if (data == null) return null;
        // Checked before any decoding starts.
        if (isErrorResponse(data)) return "__BUNDLE_SERVER_ERROR__";
        BundleDecoder decoder = new BundleDecoder(feature.store, feature.updateTypes, feature.onRefresh);
        try {
            decoder.write(data, 0, data.length);
        } catch (Exception e) {
            // Any decoding failure aborts the decoder and counts as a failed download.
            decoder.abort();
            return null;
        }
        // A plain screen takes precedence over finishing the bundle.
        byte[] screen = decoder.toPlainBytes();
        if (screen != null) {
            out[0] = screen;
            return "__BUNDLE_SCREEN__";
        }
        return decoder.finish();
    }

    /** Adds the paired account's signature headers to requests for the backend. */
    private static void sign(HttpConnection hc, String url) throws IOException {
        // Only backend URLs are signed; any other URL is sent without these headers.
        if (!url.startsWith(ApiUrls.BASE_URL)) return;
        String[] credentials = AuthStore.getCredentials();
        if (credentials == null) return;
        long counter = AuthStore.nextCounter();
        // A negative counter leaves the request unsigned.
        if (counter < 0) return;
        // The path after BASE_URL is signed: counter 7 and BASE_URL + "sync?a=1" give
        // "7\nsync?a=1".
        String message = counter + "\n" + url.substring(ApiUrls.BASE_URL.length());
        hc.setRequestProperty("X-RR-Account", credentials[0]);
        hc.setRequestProperty("X-RR-Counter", Long.toString(counter));
        // HMAC-SHA256 keyed with credentials[1], sent as Base64.
        hc.setRequestProperty("X-RR-Sig", HashCodec.encodeBase64(HashCodec.hmacSha256(
                AppUtils.toUtf8Bytes(credentials[1]), AppUtils.toUtf8Bytes(message))));
    }

    // ---- Watchdog and polling ------------------------------------------------------

    private static synchronized DispatchTask watch(DispatchTask task, long delay) {
        // One Timer is created lazily and shared by watchdogs and polls; synchronized keeps a
        // second from being made.
        if (timer == null) timer = new Timer();
        timer.schedule(task, delay);
        return task;
    }

    /** Watchdog (DispatchTask kinds 0/1): closes a request that hasn't finished in time. */
    static void waitForCompletion(boolean[] done, Object target, boolean isStream) {
        // The request has finished, so nothing is closed.
        if (done[0]) return;
        // Closing the stream or connection breaks a blocked connect or read.
        if (isStream) close((InputStream) target);
        else close((Connection) target);
    }

    /** A pending answer names the route to poll and the interval: fetch it again later. */
    static void handlePendingResponse(byte[] data) {
        String route = AppUtils.readField(data, Codec.PENDING, 0);
        Main main = Codec.app;
        if (route == null || route.length() == 0 || main == null) return;
        // Defaults to 2 s when missing or not a number; "5" polls after 5000 ms.
        int seconds = Codec.parseIntOr(AppUtils.readField(data, Codec.PENDING, 1), 2);
        // The poll runs on the same Timer as the watchdogs.
        watch(new DispatchTask(14, main, ApiUrls.BASE_URL + route, null, null, null), seconds * 1000L);
    }

    public static void closeActiveConnection() {
        // Called from another thread, this makes the running fetchBytes fail and return null.
        close(activeConnection);
    }

    private static void close(Connection c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignore) {}
    }

    private static void close(InputStream in) {
        if (in == null) return;
        try { in.close(); } catch (Exception ignore) {}
    }

    // ---- Answers ----------------------------------------------------------------

    /** True for a failed request (no or no well-formed answer) and for a server error. */
    public static boolean isErrorFrame(byte[] data) {
        // A well-formed answer must start with byte 2.
        return data == null || data.length == 0 || data[0] != 2 || isErrorResponse(data);
    }

    /** True for a failed request (null) and when the server answered with an error record. */
    public static boolean isErrorResponse(byte[] data) {
        if (data == null) {
            return true;
        }
        // An error record anywhere in the answer counts.
        return AppUtils.findFieldOffset(data, (byte) -109) >= 0;
    }

    public static boolean isPendingResponse(byte[] data) {
        if (data == null) {
            // A failed request is never pending.
            return false;
        }
        return AppUtils.findFieldOffset(data, Codec.PENDING) >= 0;
    }

    /** The session config string of an answer, or null. */
    public static String extractSessionValue(byte[] data) {
        return AppUtils.readField(data, Codec.CONFIG, 0);
    }

    /** The app version the server names as current, or null. */
    public static String extractTokenValue(byte[] data) {
        return AppUtils.readField(data, (byte) -124, 0);
    }

    /** A value of the config string ("k=v&k=v", URL-encoded), or null. */
    public static String findParam(String config, String key) {
        // The "?" prefix lets queryParam read the config as a URL query: "a=1&b=x%20y" with key
        // "b" gives "x y".
        return AppUtils.urlDecode(AppUtils.queryParam("?" + config, key));
    }

    /** Whether the last request got an answer; never blocks. */
    public static boolean isOnline() {
        return online;
    }

    public static String urlEncode(String s) {
        return AppUtils.urlEncode(s);
    }
}
