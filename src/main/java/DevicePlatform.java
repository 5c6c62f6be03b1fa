/**
 * Device flags are worked out once, at class load, from system properties, and stay fixed for the
 * life of the process.
 */
public final class DevicePlatform {

    private static final String platform;

    public static final boolean isNokia;

    public static final boolean isNokiaModel;

    public static final boolean isNokiaC3;

    public static final boolean isSonyEricsson;

    public static final boolean isBlackBerry;

    public static final boolean isMotorola;

    private static final String[] NOKIA_MODELS = {
            "NOKIA2610", "NOKIA1650", "NOKIA1680", "NOKIA2630", "NOKIA2660", "NOKIA2760"
    };

    private static final String[] NOKIA_C3_MODELS = {
            "NOKIAC3-01"
    };

    static {
        String p = null;
        try {
            // getProperty can throw on restricted devices; a failure is treated like an absent
            // property.
            p = System.getProperty("microedition.platform");
        } catch (Exception e) {
        }
        platform = p;

        // An empty string makes every substring test below false when the platform is unknown.
        String upper = platform != null ? platform.toUpperCase() : "";
        boolean nokia = upper.indexOf("NOKIA") >= 0;
        if (!nokia) nokia = hasSystemProperty("com.nokia.mid.ui.version");
        isNokia = nokia;

        isNokiaModel = platformMatchesAny(upper, NOKIA_MODELS);
        isNokiaC3   = platformMatchesAny(upper, NOKIA_C3_MODELS);

        boolean samsung = upper.indexOf("SAMSUNG") >= 0;
        if (!samsung) samsung = hasSystemProperty("com.samsung.imei");
        if (!samsung) samsung = systemPropertyContains("microedition.platform.name", "SAMSUNG");

        boolean se = upper.indexOf("SONYERICSSON") >= 0;
        if (!se) se = hasSystemProperty("com.sonyericsson.java.platform");
        if (!se) se = hasSystemProperty("com.sonyericsson.imei");
        isSonyEricsson = se;

        isBlackBerry = upper.indexOf("BLACKBERRY") >= 0
                    || upper.indexOf("RIM") >= 0;

        boolean motorola = upper.indexOf("MOTO") >= 0;
        if (!motorola) {
            motorola = hasSystemProperty("com.motorola.entrymode")
                    || hasSystemProperty("com.motorola.MMS_CARRIER")
                    || hasSystemProperty("com.motorola.osversion")
                    || hasSystemProperty("com.motorola.softVersion")
                    || hasSystemProperty("com.motorola.IMEI");
        }
        // A platform string of exactly "J2ME" names no vendor, so device.model is used as the
        // Motorola hint in that case.
        if (!motorola && "J2ME".equals(upper)) {
            motorola = hasSystemProperty("device.model");
        }
        isMotorola = motorola;
    }

    /**
     * An empty value counts as absent, the same as null or an exception.
     */
    private static boolean hasSystemProperty(String name) {
        try {
            String v = System.getProperty(name);
            return v != null && v.length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This is a substring match, so platform strings with text before or after a listed name still
     * match.
     */
    private static boolean platformMatchesAny(String upper, String[] models) {
        if (upper == null) return false;
        for (int i = 0; i < models.length; i++) {
            if (upper.indexOf(models[i]) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean systemPropertyContains(String key, String substring) {
        try {
            String v = System.getProperty(key);
            return v != null && v.toUpperCase().indexOf(substring) >= 0;
        } catch (Exception e) {
            return false;
        }
    }
}
