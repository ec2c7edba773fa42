/**
 * Growable list keeping its count in storage[0], an int[1], and its items in storage[1], an
 * Object[] that starts at 8 slots and doubles when full (8 to 16 on the ninth add); get takes
 * negative indices from the end, so -1 is the last item.
 */
public final class ObjectList {

    private Object[] storage = new Object[]{new int[1], new Object[8]};

    public final int size() {
        return ((int[]) this.storage[0])[0];
    }

    private Object[] getItems() {
        return (Object[]) this.storage[1];
    }

    /**
     * Resets only the count; old references stay in the array until they are overwritten.
     */
    public final void clear() {
        ((int[]) this.storage[0])[0] = 0;
    }

    public final int add(Object o) {
        if (this.size() == this.getItems().length) {
            Object[] os = new Object[this.size() << 1];
            Platform.copyArray(this.getItems(), 0, os, 0, this.size());
            this.storage[1] = os;
        }
        int index = this.size();
        this.getItems()[index] = o;
        ((int[]) this.storage[0])[0]++;
        return index;
    }

    public final Object get(int index) {
        if (index < 0) {
            index = this.size() + index;
        }
        return this.getItems()[index];
    }
}
