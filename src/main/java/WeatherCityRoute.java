/**
 * Route of the weather-city settings form. The phone rebuilds the form's
 * navigation entries depending on whether the request URL carries
 * back=weather.
 */
public final class WeatherCityRoute {

    private static final String CITY_PATH = ApiUrls.SETTINGS_URL + "/weather-city";
    private static final byte[] MENU_ICON = { -120 };
    private static final byte[] SEARCH_ICON = { 1 << 4 };

    /** City form URL opened from a weather view. */
    public static final String CITY_BACK_URL = CITY_PATH + "?back=weather";

    /**
     * Matches the form path exactly or with a query string, but not longer paths such as
     * ".../weather-city/set".
     */
    public static boolean isCityPath(String url) {
        return url != null
                && (url.equals(CITY_PATH) || url.startsWith(CITY_PATH + "?"));
    }

    /**
     * Returns the input unchanged when either argument is null.
     */
    public static byte[] buildNavigation(byte[] active, String requestUrl) {
        if (active == null || requestUrl == null) {
            return active;
        }

        boolean weatherBack = false;
        int queryStart = requestUrl.indexOf('?');
        if (queryStart >= 0) {
            String query = requestUrl.substring(queryStart + 1);
            int end = query.length();
            int start = 0;
            // Compares whole "&"-separated parameters: "?x=1&back=weather" sets weatherBack, while
            // "?back=weatherx" or "?xback=weather" do not.
            while (start < end) {
                int amp = query.indexOf('&', start);
                int stop = amp >= 0 ? amp : end;
                if (query.substring(start, stop).equals("back=weather")) {
                    weatherBack = true;
                    break;
                }
                if (amp < 0) {
                    break;
                }
                start = amp + 1;
            }
        }

        // From a weather view the back entry leads to the main menu and the search entry keeps
        // back=weather; otherwise they lead to Settings and the plain form path.
        byte[] mainOrSettings = weatherBack
                ? AppUtils.buildRecord(MenuBuilder.BACK_KEY,
                        new String[] { "Main Menu", "/rmp/v1/menu" })
                : AppUtils.buildRecord(MenuBuilder.BACK_KEY,
                        new String[] { "Settings", "/rmp/v1/settings" });
        byte[] search = weatherBack
                ? AppUtils.buildRecord(MenuBuilder.ACTION_KEY,
                        new String[] { "Search", "/rmp/v1/settings/weather-city?back=weather" })
                : AppUtils.buildRecord(MenuBuilder.ACTION_KEY,
                        new String[] { "Search", "/rmp/v1/settings/weather-city" });

        // The record keyed by MENU_ICON is replaced first, then the one keyed by SEARCH_ICON, in
        // the result of that first replacement.
        return AppUtils.replaceRecord(
                AppUtils.replaceRecord(active, MENU_ICON, mainOrSettings),
                SEARCH_ICON,
                search);
    }
}
