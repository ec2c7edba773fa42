/**
 * Linear blend in 16.16 fixed point: t of 0 gives from and 65536 gives to.
 */
public final class Interpolator {

    public static final int lerp(int from, int to, int t) {
        return FixedMathReader.mulFixed(from, 65536 - t) + FixedMathReader.mulFixed(to, t);
    }
}
