/**
 * Keeps one reusable int[8] per child index, to avoid allocation on every pass.
 */
public abstract class PoolingComponent extends SelectionGroup {
    private ObjectVector intArrays = new ObjectVector();

    public final void clearChildren() {
        super.clearChildren();
        intArrays.clear();
    }

    /**
     * Returns the current index's array zeroed, and may hand back an array that was used before.
     */
    protected final int[] newClearedArray() {
        int[] array;
        ArrayUtils.fill(array = getArray(childCount()), 0);
        return array;
    }

    /**
     * Removes the child and its layout array, so later children keep their own arrays.
     */
    public final void removeChild(Component child) {
        int i = (children == null) ? -1 : children.indexOf(child, 0);
        if (i < 0) return;
        if (selected == i) setCurrent(-1);
        else if (selected > i) selected--;
        children.removeAt(i);
        intArrays.removeAt(i);
    }

    protected final int[] getArray(int i) {
        int[] array;
        // Inserts at index i and shifts later items up. When i is above size, arrays are first
        // added up to i, so the shift count is never negative.
        if (intArrays.size <= i) {
            while (intArrays.size < i) intArrays.add(new int[8]);
            Object o = (array = new int[8]);
            int n = i;
            ObjectVector list = intArrays;
            Object o3 = o;
            int n2 = n;
            // The backing array doubles when full.
            if (list.size == list.items.length) {
                Object[] items = new Object[list.size << 1];
                Platform.copyArray(list.items, 0, items, 0, list.size);
                list.items = items;
            }
            Platform.copyArray(list.items, n2, list.items, n2 + 1, list.size - n2);
            list.size++;
            list.items[n2] = o3;
        } else {
            array = (int[]) intArrays.get(i);
        }
        return array;
    }
}
