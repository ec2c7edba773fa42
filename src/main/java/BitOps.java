/** Tiny pure-math helpers. */
public final class BitOps {

    /** 32-bit Hamming weight via SWAR. */
    public static int bitCount(int x) {
        // Each 2-bit field now holds the count of its two bits, for example 0b11 becomes 0b10.
        x -= (x >>> 1) & 0x55555555;
        x = (x & 0x33333333) + ((x >>> 2) & 0x33333333);
        x = (x + (x >>> 4)) & 0x0F0F0F0F;
        // The multiply sums all four byte counts into the top byte; for example 0xFF gives 8.
        return (x * 0x01010101) >>> 24;
    }

    /** Index of the highest set bit (floor(log2(n))). Returns -1 for zero. */
    public static int floorLog2(int n) {
        // Negative inputs skip this check and fall through every comparison, returning 0.
        if (n == 0) {
            return -1;
        }
        int r = 0;
        for (int s = 4; s >= 0; s--) {
            // Tests shifts of 16, 8, 4, 2 and 1; for example n=40 takes the 4, 1 and 0 steps...
            // giving 5.
            int bound = 1 << (1 << s);
            if (n >= bound) {
                n >>= (1 << s);
                r |= (1 << s);
            }
        }
        return r;
    }
}
