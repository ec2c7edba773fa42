/**
 * A growable int list whose element count and backing array sit together in a two-slot holder
 * array. add grows the backing array by doubling, and get and removeAt take negative indices
 * counted back from the end. copy, indexOf and equals read only the first count elements and
 * ignore spare capacity.
 */
public final class IntList {
    // data[0][0] holds the element count, data[1] the backing array
    private int[][] data;

    public IntList() {
        int[] countBox = new int[1];
        data = new int[][]{countBox, new int[4]};
    }

    private IntList(int capacity) {
        int[] countBox = new int[1];
        data = new int[][]{countBox, new int[capacity]};
    }

    public final IntList copy() {
        // The new list's count starts at 0, so whenever n is positive its backing array is
        // replaced by a fresh one of length n before the copy.
        IntList copy = new IntList(data[0][0]);
        int n = data[0][0];
        if (copy.data[0][0] < n) {
            copy.data[1] = new int[n];
        }
        copy.data[0][0] = n;
        Platform.copyArray(data[1], 0, copy.data[1], 0, n);
        return copy;
    }

    public final int size() {
        return data[0][0];
    }

    public final void clear() {
        data[0][0] = 0;
    }

    public final int get(int i) {
        // A negative index counts from the end: with 5 elements, get(-1) reads index 4; other
        // indices are checked only against the backing array length, not the count.
        return data[1][i < 0 ? data[0][0] + i : i];
    }

    public final int removeAt(int i) {
        if (i < 0) {
            i = data[0][0] + i;
        }
        int old = data[1][i];
        int n = data[0][0];
        int[] arr = data[1];
        int idx = i;
        idx++;
        // Shifts the n - i - 1 elements after i down one slot; with count 5 and i 1, indices 2..4
        // move to 1..3, and the stale last slot lies past the new count.
        Platform.copyArray(arr, idx, arr, idx - 1, n - idx);
        data[0][0]--;
        return old;
    }

    public final void add(int i) {
        data[0][0]++;
        int n = data[0][0];
        int cap = data[1].length;
        if (n > cap) {
            int newCap;
            // Capacity doubles from the old length, or from 1 when that was 0, until it holds the
            // new count; length 4 with count 5 gives 8.
            for (newCap = cap > 0 ? cap : 1; newCap < n; newCap <<= 1);
            int[] newArr = new int[newCap];
            Platform.copyArray(data[1], 0, newArr, 0, data[1].length);
            data[1] = newArr;
        }
        data[1][data[0][0] - 1] = i;
    }

    public final int indexOf(int i) {
        int n = data[0][0];
        for (int idx = 0; idx < n; ++idx) {
            if (data[1][idx] != i) {
                continue;
            }
            return idx;
        }
        return -1;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof IntList) {
            int[][] other = ((IntList) obj).data;
            int idx;
            int n;
            // Lists are equal only when their counts match and every position below the count
            // holds the same value.
            if ((n = data[0][0]) == other[0][0]) {
                for (idx = 0; idx < n; ++idx) {
                    if (data[1][idx] != other[1][idx]) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final String toString() {
        return super.toString();
    }
}
