/**
 * Integer RGB blending helper.
 */
public final class ColorBlend {

    static {
        // A local that goes out of scope at the end of the initializer.
        int[] channelMasks = {16711680, 65280, 255, 16711680};
    }

    /**
     * Blends {@code background} toward {@code foreground} by {@code alpha}
     * out of 256; red/blue and green are mixed in separate lanes.
     */
    public static int blend(int background, int foreground, int alpha) {
        int inverse = 256 - alpha;
        // Red and blue share one multiply with 8 bits of headroom each; alpha is expected in
        // 0–256, e.g. 128 gives an even mix.
        return ((background & 0xff00ff) * inverse + (foreground & 0xff00ff) * alpha & ~0xff00ff
                | (background & 0xff00) * inverse + (foreground & 0xff00) * alpha & 0xff0000) >>> 8;
    }
}
