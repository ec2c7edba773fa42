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
            array = new int[8];
            ObjectVector list = intArrays;
            // The backing array doubles when full.
            if (list.size == list.items.length) {
                Object[] items = new Object[list.size << 1];
                Platform.copyArray(list.items, 0, items, 0, list.size);
                list.items = items;
            }
            Platform.copyArray(list.items, i, list.items, i + 1, list.size - i);
            list.size++;
            list.items[i] = array;
        } else {
            array = (int[]) intArrays.get(i);
        }
        return array;
    }
}
