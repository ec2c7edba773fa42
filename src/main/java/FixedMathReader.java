/**
 * Provides static 16.16 fixed-point arithmetic and, per instance, a reader of variable-length
 * integers from a byte array. The constructor builds a Utf8Index over the same bytes, and seek(n)
 * takes the index of that index's set bit numbered n, counting from zero, as the byte offset.
 * readVarInt decodes at that offset and moves both position and offset past the value, so reading
 * entries in order needs only one seek.
 */
public final class FixedMathReader {
    private byte[] bytes;
    private Utf8Index table;
    private int position;
    private int offset;

    public FixedMathReader() {
    }

    // 16.16 fixed-point multiply.
    public static final int mulFixed(int x, int y) {
        return (int)((long)x * (long)y >> 16);
    }

    public static final int divFixed(int x, int y) {
        // Division by zero saturates to MIN_VALUE or MAX_VALUE by the sign of x.
        if (y == 0) {
            if (x < 0) {
                return Integer.MIN_VALUE;
            } else {
                return Integer.MAX_VALUE;
            }
        } else {
            // Small magnitudes shift in int without overflow; larger ones divide in long. For
            // example, 20 / 1000 gives 1310.
            return x >= 0?(x < 32768?(x << 16) / y:(int)(((long)x << 16) / (long)y)):(x > -32768?(x << 16) / y:(int)(((long)x << 16) / (long)y));
        }
    }

    public static final int absFixed(int x) {
        return x < 0? -x:x;
    }

    public static int sqrtFixed(int x) {
        int r = x + 65536 >> 1;
        int n = 8;

        while(--n >= 0) {
            r = r + divFixed(x, r) >> 1;
        }

        return r;
    }

    public static int roundFixed(int x) {
        // Halves round away from zero: 0.5 gives 1 and -0.5 gives -1.
        return (x + 32768 - (x < 0?1:0) >> 16);
    }

    // Finds the byte offset of the entry with the given index by locating the matching set bit.
    public final void seek(int position) {
        if (this.position != position) {
            this.position = position;
            BitArray set;
            int rem = this.position;
            set = this.table.bits;
            int w = 0;
            int length = set.words.length;

            int result;
            while (true) {
                if (w >= length) {
                    result = -1;
                    break;
                }
                int count = BitOps.bitCount(set.words[w]);
                if (rem >= count) {
                    rem -= count;
                    ++w;
                    continue;
                }
                int idx = 0;
                int word = set.words[w];
                if (w == length - 1 && (set.bitCount & 31) != 0) {
                    word &= (1 << (set.bitCount & 31)) - 1;
                }
                while (true) {
                    if ((word & 1) == 1) {
                        --rem;
                    }
                    if (rem < 0) {
                        result = (w << 5) + idx;
                        break;
                    }
                    if ((word >>>= 1) == 0) {
                        result = -1;
                        break;
                    }
                    ++idx;
                }
                break;
            }

            offset = result;
        }
    }

    public final int readVarInt() {
        // position moves on together with offset, so a following seek to the next entry finds
        // nothing to do.
        ++position;
        int value = 0;

        int current;
        // Big-endian 7-bit groups with the high bit set on every byte but the last: bytes 0x81,
        // 0x05 give 1 << 7 | 5 = 133.
        while((current = bytes[offset++] & 255) >= 128) {
            value = (value | current & 127) << 7;
        }

        return value | current;
    }

    public FixedMathReader(byte[] bytes) {
        this.bytes = bytes;
        this.table = Utf8Index.fromUtf8(bytes);
    }
}
