/**
 * Plain int helpers shared by the game code.
 */
public final class MathUtil
{
    public static final int min(final int a, final int b) {
        return a < b ? a : b;
    }

    public static final int max(final int a, final int b) {
        return a > b ? a : b;
    }

    public static final int abs(final int n) {
        return FixedMathReader.absFixed(n);
    }

    /** -1, 0 or 1. */
    public static final int sign(final int n) {
        return n > 0 ? 1 : (n < 0 ? -1 : 0);
    }

    /** Caps v to lo..hi; when hi < lo the range is empty and lo wins. */
    public static final int clamp(final int v, final int lo, final int hi) {
        return max(lo, min(v, hi));
    }

    public static final int clamp(final int v, final int hi) {
        return clamp(v, 0, hi);
    }

    public static final int clampIndex(final int v, final int last) {
        return clamp(v, 0, last);
    }

    public static final int clampByte(final int v) {
        return clamp(v, 0, 255);
    }

    /** Non-negative remainder: v folded into 0..m-1. */
    public static final int wrap(final int v, final int m) {
        // The second % folds negative input up, e.g. wrap(-1, 360) is 359. m must be positive; an
        // m of 0 throws ArithmeticException.
        return (v % m + m) % m;
    }

    public static final int wrapAngle(final int v, final int fullTurn) {
        return wrap(v, fullTurn);
    }

    /** Degrees folded into 0..359. */
    public static final int wrapAngle(final int deg) {
        return wrap(deg, 360);
    }

    /** Shortest distance in degrees (0..180) for an angle difference. */
    public static final int angularDistance(final int d) {
        final int w = wrap(d, 360);
        // For example, 350 gives 10 and -190 gives 170.
        return w > 180 ? 360 - w : w;
    }

    /** Integer square root, rounded down. */
    public static final int sqrt(final int n) {
        // Zero and negative input give 0. The cast truncates toward zero.
        return n <= 0 ? 0 : (int) Math.sqrt((double) n);
    }

    public static final int product(final int a, final int b) {
        return a * b;
    }

    public static final int lengthSq(final int dx, final int dy) {
        // int arithmetic wraps on overflow, e.g. dx = dy = 40000 gives a negative result.
        return dx * dx + dy * dy;
    }
}
