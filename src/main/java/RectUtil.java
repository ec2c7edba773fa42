/**
 * Tests a point against x, y, width, height bounds widened by inset on each side.
 */
public final class RectUtil {

    public static boolean containsPoint(int[] bounds, int px, int py, int inset) {
        if (px >= bounds[0] - inset && py >= bounds[1] - inset && px < bounds[0] + bounds[2] + inset && py < bounds[1] + bounds[3] + inset) return true;
        return false;
    }
}
