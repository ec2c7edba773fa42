/**
 * Holds a five-int values array and two float helpers. sign gives -1, 0 or 1. round adds one half
 * and floors, so 2.5 gives 3 and -2.5 gives -2.
 */
public final class MathBox {
    public int[] values = new int[5];

    public static final float sign(float v) {
        if (v < 0.0F) {
            return -1.0F;
        } else if (v > 0.0F) {
            return 1.0F;
        } else {
            return 0.0F;
        }
    }

    public static final int round(float v) {
        return (int) Math.floor(v + 0.5F);
    }

    public MathBox() {
        values[0] = 0;
    }
}
