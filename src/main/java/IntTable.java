/**
 * Reads lookup tables packed into one int array, which the public constructor loads from resource
 * 18, and adds three-component float vector helpers. A table at index root holds its key count n,
 * then n ascending keys, then n cumulative end offsets, then the value slots. binarySearch finds a
 * key's position; getRangeStart adds the previous cumulative offset to the start of the value
 * area, and getRangeLength subtracts that offset from the key's own. For example, data = {2, 10,
 * 20, 3, 5, ...} with root 0 gives key 20 a start of 5 + 3 = 8 and a length of 5 - 3 = 2. A
 * missing key yields start 0 and length 0, so getValue then reads data[0].
 */
public final class IntTable {

    public int[] data;
    
    public static void addVector(final float[] dst, final float[] src) {

        dst[0] += src[0];
        dst[1] += src[1];
        dst[2] += src[2];
    }

    public static void copyVector(final float[] dst, final float[] src) {

        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    public static float[] scaleDown(final float[] src) {

        return new float[]{src[0] / 50.0f, src[1] / 50.0f, src[2] / 50.0f};
    }
    
    private IntTable(final int[] data) {
        this.data = data;
    }
    
    public IntTable() {
        this(ResourceLoader.readInts(18));
    }

    // Searches the sorted keys that follow data[root] (their count); returns the key's index or -1.
    private int binarySearch(final int root, final int key) {

        final int[] a = this.data;
        final int size = this.data[root];
        final int base = root + 1;
        int low = base;
        int high = base + size;
        while (true) {
            final int center = low + high >> 1;
            final int element = a[center];
            if (key == element) {
                return center - base;
            }
            if (low == center) {
                return -1;
            }
            if (key < element) {
                high = center;
            } else {
                low = center;
            }
        }
    }

    public final int getRangeStart(int root, int key) {

        int rangeIndex = binarySearch(root, key);
        if (rangeIndex < 0) {
            return 0;
        }
        int size = this.data[root];
        int idx = root + 1;
        int rangeStart = idx + (size << 1);
        return rangeStart + (rangeIndex == 0 ? 0 : this.data[idx + size + rangeIndex - 1]);
    }

    public final int getRangeLength(int root, int key) {

        int rangeIndex = this.binarySearch(root, key);
        if (rangeIndex < 0) {
            return 0;
        }
        int idx = root + 1 + this.data[root];
        int leftLen = (rangeIndex == 0) ? 0 : this.data[idx + rangeIndex - 1];

        return this.data[idx + rangeIndex] - leftLen;
    }

    public final int getValue(int root, int key) {

        return this.data[this.getRangeStart(root, key)];
    }
}
