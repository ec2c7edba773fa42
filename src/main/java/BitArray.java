/**
 * Fixed-size bit set packed into an int array: bit i lives in word i >> 5 at position i & 31, and
 * toString lists the bits as '0' or '1' characters with index 0 first.
 */
public final class BitArray {

    public int[] words;
    public int bitCount;

    public BitArray(int bits) {
        // Rounds up to whole words, so 33 bits need (32 >> 5) + 1 = 2 words.
        this.words = new int[(bits - 1 >> 5) + 1];
        this.bitCount = bits;
    }

    public final void clearAll() {
        int n = (this.bitCount - 1 >> 5) + 1;
        for (int w = 0; w < n; w++) {
            this.words[w] = 0;
        }

    }

    public final void set(int index) {
        this.words[index >> 5] |= 1 << (index & 31);
    }

    public final void clear(int index) {
        // (mask ^ -1) is the inverted mask, so only that one bit is cleared.
        this.words[index >> 5] &= (1 << (index & 31)) ^ -1;
    }

    public final int getBit(int index) {
        return this.words[index >> 5] >> (index & 31) & 1;
    }

    public final boolean isSet(int index) {
        if ((this.words[index >> 5] >> (index & 31) & 1) != 0) {
            return true;
        }
        return false;
    }

    public final String toString() {
        char[] cs = new char[this.bitCount];
        for (int n = this.bitCount; n-- > 0; ) {
            cs[n] = (char) (48 + this.getBit(n));
        }

        return new String(cs);
    }
}
