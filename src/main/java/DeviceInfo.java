/**
 * Static store for a location reading (latitude, longitude, accuracy) with getters;
 * supportsLocation reports whether the microedition.location.version system property is defined,
 * as it is when the JSR-179 Location API is present.
 */
public class DeviceInfo {

    protected static int latitude;
    protected static int longitude;
    protected static int accuracy;
    public static LocationTracker locationTracker;

    public static boolean supportsLocation() {
        if (System.getProperty("microedition.location.version") != null) {
            return true;
        }
        return false;
    }

    public static int getLatitude() {
        return latitude;
    }

    public static int getLongitude() {
        return longitude;
    }

    public static int getAccuracy() {
        return accuracy;
    }
}
