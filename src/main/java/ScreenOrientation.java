/**
 * Gives a 16.16 fixed-point anchor (0x10000 is 1.0) for the corner chosen by mode: 1 is (0, 1.0),
 * 2 is (1.0, 1.0), anything else (0, 0). When the display counts as rotated, the point is turned a
 * quarter turn around the center (0.5, 0.5). Rotation comes from the platform property and the
 * target's shape compared with orientationMode, which resetOrientation sets back to 2.
 */
public final class ScreenOrientation {

    private static final int[] screenCenter = {0x8000, 0x8000};
    private static int orientationMode = 2;

    public static void applyOrientation(int[] coords, int mode) {
        int rotation;
        String platform = (String) Platform.getProperty("sys.platform");
        if (platform != null) {
            // For the two device names checked here only orientationMode decides; on other
            // platforms mode 2 rotates a target wider than tall, and mode 1 one taller than wide.
            if (platform.startsWith("NokiaN95") || platform.startsWith("NokiaN96")) {
                if (orientationMode == 1) {
                    rotation = 2;
                } else {
                    rotation = 1;
                }
            } else if ((Gfx.getTargetWidth() > Gfx.getTargetHeight() && orientationMode == 2) || (Gfx.getTargetWidth() < Gfx.getTargetHeight() && orientationMode == 1)) {
                rotation = 2;
            } else {
                rotation = 1;
            }
        } else {
            rotation = 1;
        }
        switch (mode) {
            case 1:
                coords[0] = 0; // (X)
                coords[1] = 0x10000; // (Y)
                break;
            case 2:
                coords[0] = 0x10000; // (X)
                coords[1] = 0x10000; // (Y)
                break;
            case 0:
            default:
                coords[0] = 0; // (X)
                coords[1] = 0; // (Y)
                break;
        }
        switch (rotation) {
            case 2:
                // Rotate by a quarter turn around the screen center
                coords[0] -= screenCenter[0];
                coords[1] -= screenCenter[1]; 
                { int tmp = coords[1]; coords[1] = -coords[0]; coords[0] = tmp; }
                // After the swap, (x, y) becomes (y, -x) around the center: mode 2's corner gives
                // the offset (0x8000, -0x8000) before addPoint with screenCenter.
                TextRenderer.addPoint(coords, screenCenter);
                return;
            case 3:
                { int tmp = coords[1]; coords[1] = coords[0]; coords[0] = tmp; }
                return;
            case 1:
                break;
        }
        return;
    }

    public static void resetOrientation() {
        orientationMode = 2;
    }
}
