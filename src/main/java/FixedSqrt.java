/**
 * Square root in fixed point with 13 fractional bits.
 */
public final class FixedSqrt {

    /** v and the result both carry 13 fractional bits; 0 for v <= 0. */
    public static int sqrt(int v) {
        // Scaling by 8192 first keeps 13 fractional bits: v 32768 (4.0) gives 16384 (2.0).
        return v <= 0 ? 0 : (int) Math.sqrt((double) v * 8192.0);
    }
}
