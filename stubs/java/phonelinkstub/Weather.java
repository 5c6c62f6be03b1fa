// Backend stand-in for the PhoneLink weather provider (cities and readings of weather.txt).
package phonelinkstub;

import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backend stand-in (stands in for the PhoneLink weather provider): the cities and metric readings
 * of weather.txt, rendered as the four weather tabs in metric or imperial units.
 */
final class Weather {
    static final String[] TABS = {"", "/hourly", "/forecast", "/alerts"};
    private static final String[] TAB_NAMES = {"Now", "Hourly", "Forecast", "Alerts"};

    static final class City {
        final String id, name;
        String[] now;
        final List<String[]> hourly = new ArrayList<>(), forecast = new ArrayList<>(), alerts = new ArrayList<>();

        City(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final Map<String, City> cities = new LinkedHashMap<>();

    Weather() {
        for (String[] l : StubServer.dataLines("weather.txt", 3)) {
            if (l[0].equals("city")) {
                cities.put(l[1], new City(l[1], l[2]));
                continue;
            }
            City c = cities.get(l[1]);
            if (c == null) throw new IllegalStateException("weather.txt: unknown city " + l[1]);
            if (l[0].equals("now")) c.now = l;
            else if (l[0].equals("alert")) c.alerts.add(l);
            else for (String e : l[2].split(";")) (l[0].equals("hourly") ? c.hourly : c.forecast).add(e.split(","));
        }
    }

    /** Cities whose name or id contains q (case-insensitive). */
    List<City> search(String q) {
        List<City> out = new ArrayList<>();
        String n = q.trim().toLowerCase(Locale.ROOT);
        for (City c : cities.values()) {
            if (c.name.toLowerCase(Locale.ROOT).contains(n) || c.id.contains(n)) out.add(c);
        }
        return out;
    }

    /** Appends the screen records of one tab (index into TABS) for the city. */
    void page(int tab, City c, boolean imperial, LocalDateTime localNow, Frame f) {
        f.rec(1, "Weather \u00b7 " + TAB_NAMES[tab]);
        f.rec(-120, "Main Menu", "/rmp/v1/menu");
        f.rec(3, c.name);
        if (tab == 0) {
            f.rec(7, temp(c.now[3], imperial) + " " + c.now[2]);
            f.rec(5, "Feels like " + temp(c.now[4], imperial));
            f.rec(5, "Wind " + wind(c.now[5], imperial));
            f.rec(5, "Humidity " + c.now[6] + "%");
        } else if (tab == 1) {
            LocalDateTime t = localNow.withMinute(0).withSecond(0).withNano(0);
            for (String[] h : c.hourly) {
                t = t.plusHours(1);
                f.rec(5, String.format("%02d:00", t.getHour()) + " \u00b7 " + temp(h[1], imperial) + " " + h[0] + ", rain " + h[2] + "%");
            }
        } else if (tab == 2) {
            for (int i = 0; i < c.forecast.size(); i++) {
                String[] d = c.forecast.get(i);
                String day = i == 0 ? "Today" : i == 1 ? "Tomorrow"
                        : localNow.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
                f.rec(5, day + " \u00b7 " + temp(d[1], imperial) + " / " + temp(d[2], imperial) + " " + d[0]);
            }
        } else if (c.alerts.isEmpty()) {
            f.rec(5, "No weather alerts.");
        } else {
            for (String[] a : c.alerts) {
                f.rec(7, a[2]);
                f.rec(5, a[3]);
            }
        }
        f.rec(14, "6");
        for (int i = 0; i < TABS.length; i++) {
            if (i == tab) continue;
            String label = i == 3 && !c.alerts.isEmpty() ? "Alerts (" + c.alerts.size() + ")" : TAB_NAMES[i];
            f.rec(15, label, "/rmp/v1/weather" + TABS[i]);
        }
        f.rec(15, "Change city", "/rmp/v1/settings/weather-city?back=weather");
    }

    private static String temp(String celsius, boolean imperial) {
        double c = Double.parseDouble(celsius);
        return imperial ? Math.round(c * 9 / 5 + 32) + "\u00b0F" : Math.round(c) + "\u00b0C";
    }

    private static String wind(String kmh, boolean imperial) {
        double k = Double.parseDouble(kmh);
        return imperial ? Math.round(k * 0.621371) + " mph" : Math.round(k) + " km/h";
    }
}
