// Backend stand-in for the PhoneLink server (http://backend.example): HTTP front, pairing, auth, config, menu, sync, settings, weather, Authenticator.
package phonelinkstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backend stand-in (stands in for the PhoneLink server at http://backend.example): pairing,
 * request authentication, session config, menu, sync, settings, weather, Authenticator, and the
 * routing of /rmp/v1/&lt;feature&gt; to the task services and habits. State lives in memory.
 * The phone reaches it as an HTTP proxy (absolute request URIs); /approve is served directly.
 */
public final class StubServer {
    private static final String B = "/rmp/v1";
    private static final String[] SETTINGS_PAGES = {"", "/weather-city", "/weather-units", "/totp-offline", "/unpair-confirm"};
    private static final Map<String, String> LABELS = Map.of("todoist", "Todoist", "mstodo", "Microsoft To Do",
            "googletasks", "Google Tasks", "habits", "Habits");
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    /** Versions only grow, also across restarts of the stand-in. */
    static final AtomicLong VERSIONS = new AtomicLong(System.currentTimeMillis());

    private static final class Account {
        final String id, secret;
        final Set<Long> seen = new HashSet<>();
        String version, city, units = "metric";
        boolean totpOffline;
        long menuV = VERSIONS.incrementAndGet(), settingsV = menuV, weatherV = menuV, totpV = menuV;

        Account(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Feature> features = new LinkedHashMap<>();
    private final Set<String> unlinked = new HashSet<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // pairing code -> account id, "" while pending
    private final Weather weather = new Weather();
    private final List<String[]> totp = Totp.load();
    private int port;
    private int accountCount;
    private String lastCode, latest, jadUrl = "http://backend.example/RetroRelay.jad", unpairedVersion;
    private int tz;
    private HttpServer http;
    private ExecutorService pool;

    public StubServer(int port) {
        this.port = port;
        for (String k : new String[] {"todoist", "mstodo", "googletasks"}) features.put(k, new TaskService(k));
        features.put("habits", new HabitService());
    }

    public static void main(String[] args) {
        if (args.length < 1) usage();
        StubServer s = new StubServer(Integer.parseInt(args[0]));
        String version = null, jad = null;
        for (int i = 1; i < args.length; i++) {
            if (i + 1 >= args.length) usage();
            switch (args[i]) {
                case "--latest": version = args[++i]; break;
                case "--jad": jad = args[++i]; break;
                case "--tz": s.setTz(Integer.parseInt(args[++i])); break;
                case "--without": s.setLinked(args[++i], false); break;
                default: usage();
            }
        }
        s.setLatest(version, jad);
        s.start();
        System.out.println("PhoneLink stand-in listening on 127.0.0.1:" + s.port());
    }

    private static void usage() {
        System.err.println("usage: StubServer <port> [--latest <version>] [--jad <url>] [--tz <minutes>] [--without <featureKey>]...");
        System.exit(2);
    }

    // ---- Java API for tests ---------------------------------------------------------------

    public StubServer start() {
        synchronized (lock) {
            if (http != null) return this;
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on port " + port, e);
            }
            port = http.getAddress().getPort();
            pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(pool);
            http.createContext("/", this::handle);
            http.start();
            return this;
        }
    }

    /** Closes the listener; all state is kept, and start() listens on the same port again. */
    public void stop() {
        synchronized (lock) {
            if (http == null) return;
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return port;
    }

    public String lastCode() {
        synchronized (lock) {
            return lastCode;
        }
    }

    public void approve(String code) {
        synchronized (lock) {
            if (!"".equals(codes.get(code))) return; // unknown or already approved
            String id = "acct" + (++accountCount);
            byte[] secret = new byte[24];
            random.nextBytes(secret);
            Account a = new Account(id, Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
            a.version = unpairedVersion;
            accounts.put(id, a);
            codes.put(code, id);
        }
    }

    public void setLatest(String version, String jadUrl) {
        synchronized (lock) {
            latest = version;
            if (jadUrl != null) this.jadUrl = jadUrl;
        }
    }

    public void setLinked(String featureKey, boolean linked) {
        synchronized (lock) {
            if (!features.containsKey(featureKey)) throw new IllegalArgumentException("no feature " + featureKey);
            if (linked ? unlinked.remove(featureKey) : unlinked.add(featureKey)) {
                for (Account a : accounts.values()) a.menuV = VERSIONS.incrementAndGet();
            }
        }
    }

    public void setTz(int minutes) {
        if (Math.abs(minutes) > 18 * 60) throw new IllegalArgumentException("tz offset out of range: " + minutes);
        synchronized (lock) {
            tz = minutes;
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/octet-stream";
        try {
            URI uri = ex.getRequestURI();
            String pq = uri.toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            if (pq.isEmpty()) pq = "/";
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            Map<String, List<String>> q = query(uri.getRawQuery());
            synchronized (lock) {
                if (path.equals("/approve")) {
                    type = "text/html; charset=utf-8";
                    body = approvePage(first(q, "code")).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = route(path, pq, q, ex.getRequestHeaders()).bytes();
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = new Frame().rec(-109, "Server error", String.valueOf(e)).bytes();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Frame route(String path, String pq, Map<String, List<String>> q, Headers h) {
        if (path.equals(B + "/auth/start")) return pairingScreen();
        if (path.equals(B + "/auth/check")) return authCheck(first(q, "code"));
        Account a = authenticate(h, pq);
        if (path.equals("/version")) return version(a, first(q, "v"));
        if (!path.startsWith(B + "/")) return withConfig(a, notFound(path));
        if (a == null) return new Frame().rec(-125, B + "/auth/start");
        String r = path.substring(B.length());
        int slash = r.indexOf('/', 1);
        Feature f = features.get(slash < 0 ? r.substring(1) : r.substring(1, slash));
        if (f != null) return feature(a, f, slash < 0 ? "" : r.substring(slash), q);
        if (r.equals("/menu")) return withConfig(a, menu());
        if (r.equals("/sync")) return sync(a, first(q, "want"));
        if (r.equals("/totp")) {
            Frame out = new Frame();
            long now = System.currentTimeMillis();
            for (String[] e : totp) out.rec(-104, e[0], e[1], Totp.formattedCode(e, now), e[3], e[4], e[5]);
            if (totp.isEmpty()) out.rec(-104); // no accounts: one entry record without fields
            return withConfig(a, out);
        }
        for (int i = 0; i < Weather.TABS.length; i++) {
            if (r.equals("/weather" + Weather.TABS[i])) {
                return withConfig(a, a.city == null ? new Frame().rec(-125, B + "/settings/weather-city?back=weather") : weatherPage(a, i));
            }
        }
        if (r.startsWith("/settings")) return settings(a, r.substring("/settings".length()), q);
        return withConfig(a, notFound(path));
    }

    // ---- pairing and authentication ------------------------------------------------------

    private Frame pairingScreen() {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append("ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(random.nextInt(31)));
            code = sb.toString();
        } while (codes.containsKey(code));
        codes.put(code, "");
        lastCode = code;
        return new Frame().rec(1, "Pair your phone")
                .rec(3, "Your code: " + code)
                .rec(5, "Open http://127.0.0.1:" + port + "/approve?code=" + code + " to approve")
                .rec(6, "This screen moves on by itself once the code is approved.")
                .rec(-127, B + "/auth/check?code=" + code, "2");
    }

    private Frame authCheck(String code) {
        String id = code == null ? null : codes.get(code);
        Account a = id == null ? null : accounts.get(id);
        if (id == null || (!id.isEmpty() && a == null)) return new Frame().rec(-125, B + "/auth/start");
        if (a == null) return new Frame().rec(-127, B + "/auth/check?code=" + code, "2");
        return withConfig(a, new Frame().rec(-123, a.id, a.secret));
    }

    private String approvePage(String code) {
        String msg;
        if (code == null || !codes.containsKey(code)) {
            msg = "Unknown pairing code.";
        } else if (!codes.get(code).isEmpty()) {
            msg = "Code " + code + " is already approved.";
        } else {
            approve(code);
            msg = "Approved: the phone with code " + code + " is now paired as " + codes.get(code) + ".";
        }
        return "<!DOCTYPE html><html><head><title>PhoneLink pairing</title></head><body><h1>PhoneLink pairing</h1><p>"
                + msg.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>\n";
    }

    /** The paired account of a signed request, or null (unknown, bad signature, counter seen before). */
    private Account authenticate(Headers h, String pq) {
        String id = h.getFirst("X-RR-Account"), counter = h.getFirst("X-RR-Counter"), sig = h.getFirst("X-RR-Sig");
        Account a = id == null ? null : accounts.get(id);
        if (a == null || counter == null || sig == null) return null;
        try {
            long n = Long.parseLong(counter.trim());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(a.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] want = mac.doFinal((counter.trim() + "\n" + pq).getBytes(StandardCharsets.UTF_8));
            String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(want);
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), sig.trim().getBytes(StandardCharsets.UTF_8))) return null;
            return a.seen.add(n) ? a : null;
        } catch (NumberFormatException | java.security.GeneralSecurityException e) {
            return null;
        }
    }

    // ---- version, config, menu, sync -------------------------------------------------------

    private Frame version(Account a, String v) {
        if (v != null) {
            if (a != null) a.version = v;
            else unpairedVersion = v;
        }
        Frame f = new Frame();
        if (latest != null && v != null && !v.isEmpty() && newer(latest, v)) f.rec(-122, jadUrl, latest);
        else f.rec(-125, B + (a != null ? "/menu" : "/auth/start"));
        return withConfig(a, f);
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = part(x, i), r = part(y, i);
            if (p != r) return p > r;
        }
        return false;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private Frame withConfig(Account a, Frame content) {
        if (a == null) return content;
        StringBuilder c = new StringBuilder();
        c.append("weather=").append(a.weatherV).append("&totp=").append(a.totpV)
                .append("&menu=").append(a.menuV).append("&settings=").append(a.settingsV);
        for (Map.Entry<String, Feature> e : features.entrySet()) {
            c.append('&').append(e.getKey()).append('=')
                    .append(unlinked.contains(e.getKey()) ? "" : enc(e.getValue().token(a.id)));
        }
        c.append("&totp_offline=").append(a.totpOffline ? 1 : 0).append("&tz_offset=").append(tz);
        return new Frame().rec(-126, c.toString()).append(content);
    }

    private Frame menu() {
        Frame f = new Frame().rec(-128, "PhoneLink")
                .rec(20, "Weather", "", B + "/weather")
                .rec(20, "Authenticator", "", B + "/totp");
        for (String k : features.keySet()) {
            if (!unlinked.contains(k)) f.rec(20, LABELS.getOrDefault(k, k), "", B + "/" + k);
        }
        return f.rec(20, "Settings", "", B + "/settings");
    }

    private Frame sync(Account a, String wantParam) {
        List<String> want = wantParam == null ? List.of() : Arrays.asList(wantParam.split(","));
        Frame f = withConfig(a, new Frame());
        String token = a.version != null && latest != null && newer(latest, a.version) ? latest : a.version;
        if (token != null) f.rec(-124, token);
        if (want.contains("menu")) f.rec(-96, "menu", "" + a.menuV).rec(-114, B + "/menu").append(menu());
        if (want.contains("settings")) {
            f.rec(-96, "settings", "" + a.settingsV);
            for (String p : SETTINGS_PAGES) f.rec(-114, B + "/settings" + p).append(settingsPage(a, p, false, null, null));
        }
        if (want.contains("weather")) {
            f.rec(-96, "weather", "" + a.weatherV);
            if (a.city == null) f.rec(-125, B + "/settings/weather-city?back=weather");
            else for (int i = 0; i < Weather.TABS.length; i++) f.rec(-114, B + "/weather" + Weather.TABS[i]).append(weatherPage(a, i));
        }
        if (want.contains("totp")) {
            f.rec(-96, "totp", "" + a.totpV);
            if (a.totpOffline) for (String[] e : totp) f.rec(-104, e);
            if (a.totpOffline && totp.isEmpty()) f.rec(-104);
        }
        return f.rec(-115);
    }

    private Frame weatherPage(Account a, int tab) {
        Frame f = new Frame();
        weather.page(tab, weather.cities.get(a.city), "imperial".equals(a.units),
                LocalDateTime.now(ZoneOffset.ofTotalSeconds(tz * 60)), f);
        return f;
    }

    // ---- settings ----------------------------------------------------------------------------

    private Frame settings(Account a, String r, Map<String, List<String>> q) {
        boolean back = "weather".equals(first(q, "back"));
        switch (r) {
            case "/weather-city/set": {
                String id = first(q, "city");
                if (id == null || !weather.cities.containsKey(id)) {
                    return withConfig(a, settingsPage(a, "/weather-city", back, null, "That city isn't known here. Search again."));
                }
                if (!id.equals(a.city)) {
                    a.city = id;
                    a.weatherV = VERSIONS.incrementAndGet();
                    a.settingsV = VERSIONS.incrementAndGet();
                }
                return withConfig(a, new Frame().rec(-125, B + (back ? "/weather" : "/settings")));
            }
            case "/weather-units/set": {
                String u = first(q, "units");
                if (!"metric".equals(u) && !"imperial".equals(u)) {
                    return withConfig(a, settingsPage(a, "/weather-units", false, null, "Pick Metric or Imperial."));
                }
                if (!u.equals(a.units)) {
                    a.units = u;
                    a.weatherV = VERSIONS.incrementAndGet();
                    a.settingsV = VERSIONS.incrementAndGet();
                }
                return withConfig(a, new Frame().rec(-125, B + "/settings"));
            }
            case "/totp-offline/set": {
                String on = first(q, "on");
                if (!"1".equals(on) && !"0".equals(on)) {
                    return withConfig(a, settingsPage(a, "/totp-offline", false, null, "Pick On or Off."));
                }
                if (a.totpOffline != on.equals("1")) {
                    a.totpOffline = on.equals("1");
                    a.totpV = VERSIONS.incrementAndGet();
                    a.settingsV = VERSIONS.incrementAndGet();
                }
                return withConfig(a, new Frame().rec(-125, B + "/settings"));
            }
            case "/unpair":
                accounts.remove(a.id);
                return new Frame().rec(-125, B + "/auth/start");
            default:
                if (!Arrays.asList(SETTINGS_PAGES).contains(r)) return withConfig(a, notFound(B + "/settings" + r));
                return withConfig(a, settingsPage(a, r, back, first(q, "q"), null));
        }
    }

    /** One of the five settings pages; search (q) and message only matter for the city form. */
    private Frame settingsPage(Account a, String page, boolean back, String search, String message) {
        Frame f = new Frame();
        Weather.City city = a.city == null ? null : weather.cities.get(a.city);
        boolean metric = !"imperial".equals(a.units);
        switch (page) {
            case "":
                return f.rec(1, "Settings").rec(-120, "Main Menu", B + "/menu")
                        .rec(15, "Weather city: " + (city == null ? "not set" : city.name), B + "/settings/weather-city")
                        .rec(15, "Weather units: " + (metric ? "Metric" : "Imperial"), B + "/settings/weather-units")
                        .rec(15, "Offline Authenticator: " + (a.totpOffline ? "On" : "Off"), B + "/settings/totp-offline")
                        .rec(15, "Performance", "__PERFORMANCE__")
                        .rec(15, "Unpair", B + "/settings/unpair-confirm")
                        .rec(21);
            case "/weather-city": {
                String self = B + "/settings/weather-city" + (back ? "?back=weather" : "");
                String suffix = back ? "&back=weather" : "";
                f.rec(1, "Weather city")
                        .rec(-120, back ? "Main Menu" : "Settings", B + (back ? "/menu" : "/settings"))
                        .rec(16, "Search", self)
                        .rec(5, city == null ? "No city chosen yet." : "Current city: " + city.name)
                        .rec(22, "City", "q", search == null ? "" : search);
                if (message != null) f.rec(8, message);
                if (search == null) return f.rec(9, "Type part of a city name, then Search.");
                if (search.trim().isEmpty()) return f.rec(8, "Type a city name to search.");
                List<Weather.City> found = weather.search(search);
                if (found.isEmpty()) return f.rec(8, "No city matches \"" + search.trim() + "\".");
                for (Weather.City c : found) f.rec(15, c.name, B + "/settings/weather-city/set?city=" + enc(c.id) + suffix);
                return f;
            }
            case "/weather-units":
                f.rec(1, "Weather units").rec(-120, "Settings", B + "/settings")
                        .rec(5, "Now: " + (metric ? "Metric (\u00b0C, km/h)" : "Imperial (\u00b0F, mph)"));
                if (message != null) f.rec(8, message);
                return f.rec(15, "Metric (\u00b0C, km/h)", B + "/settings/weather-units/set?units=metric")
                        .rec(15, "Imperial (\u00b0F, mph)", B + "/settings/weather-units/set?units=imperial");
            case "/totp-offline":
                f.rec(1, "Offline Authenticator").rec(-120, "Settings", B + "/settings")
                        .rec(5, "Keep the Authenticator secrets on this phone so codes work without a connection.")
                        .rec(5, "Now: " + (a.totpOffline ? "On" : "Off"));
                if (message != null) f.rec(8, message);
                return f.rec(15, "Turn on", B + "/settings/totp-offline/set?on=1")
                        .rec(15, "Turn off", B + "/settings/totp-offline/set?on=0");
            default: // "/unpair-confirm"
                return f.rec(1, "Unpair").rec(-120, "Settings", B + "/settings")
                        .rec(16, "Unpair", B + "/settings/unpair")
                        .rec(3, "Unpair this phone?")
                        .rec(5, "PhoneLink forgets this phone and the app deletes its saved data. You can pair again later.");
        }
    }

    // ---- features ------------------------------------------------------------------------------

    private Frame feature(Account a, Feature f, String rest, Map<String, List<String>> q) {
        if (unlinked.contains(f.key())) {
            String name = LABELS.getOrDefault(f.key(), f.key());
            return withConfig(a, new Frame().rec(1, name).rec(-120, "Main Menu", B + "/menu")
                    .rec(5, name + " isn't linked to PhoneLink."));
        }
        Frame out = new Frame();
        f.answer(new Req(a.id, rest, q, LocalDate.now(ZoneOffset.ofTotalSeconds(tz * 60))), out);
        return rest.equals("/bundle") ? out : withConfig(a, out);
    }

    private static Frame notFound(String path) {
        return new Frame().rec(1, "Not found").rec(-120, "Main Menu", B + "/menu")
                .rec(5, "There is nothing at " + path + ".");
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = dec(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : dec(pair.substring(eq + 1));
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** URL-encodes like the client's AppUtils.urlEncode: only A-Z a-z 0-9 - _ . ~ stay as they are. */
    static String enc(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : (s == null ? "" : s).getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) sb.append(c);
            else sb.append('%').append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Lines of a data file on the classpath split on '|', comments and blank lines skipped. */
    static List<String[]> dataLines(String name, int minFields) {
        List<String[]> out = new ArrayList<>();
        InputStream in = StubServer.class.getResourceAsStream("/" + name);
        if (in == null) throw new IllegalStateException("data file " + name + " is not on the classpath");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f.length < minFields) throw new IllegalStateException(name + ": too few fields: " + line);
                out.add(f);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
        return out;
    }
}
