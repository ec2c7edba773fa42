/**
 * Growable array of object references. add doubles the backing array when full; get and removeAt
 * accept a negative index counted from the end; remove deletes the first element that indexOf
 * matches by equals.
 */
public final class ObjectVector {

    public Object[] items = new Object[8];
    public int size;

    public final void clear() {
        while (size > 0) {
            // Released slots are nulled; the capacity is kept.
            items[--size] = null;
        }
    }

    public final int add(Object o) {
        if (size == items.length) {
            Object[] oo = new Object[size << 1];
            Platform.copyArray(items, 0, oo, 0, size);
            items = oo;
        }
        items[size++] = o;
        return size - 1;
    }

    public final Object get(int index) {
        // A single wrap only: with size 3, index -1 reads slot 2.
        if (index < 0) index = size + index;
        return items[index];
    }

    public final Object removeAt(int index) {
        if (index < 0) index = size + index;
        Object old = items[index];
        Platform.copyArray(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
        return old;
    }

    public final boolean remove(final Object o) {
        int index = indexOf(o, 0);
        if (index < 0) return false;
        removeAt(index);
        return true;
    }

    public final int indexOf(Object o, int start) {
        for (int i = start; i < size; i++) {
            if (o == null ? items[i] == null : o.equals(items[i])) return i;
        }
        return -1;
    }
}
