public class DeviceInfo {

    protected static int screenWidth;
    protected static int screenHeight;
    protected static int screenScale;
    public static LocationTracker renderHandler;

    /**
     * A non-null microedition.location.version system property indicates the optional location API
     * is present.
     */
    public static boolean supportsLocation() {
        if (System.getProperty("microedition.location.version") != null) {
            return true;
        }
        return false;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenScale() {
        return screenScale;
    }
}
