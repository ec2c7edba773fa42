/**
 * An open-addressing int hash table kept in one array. The array starts with a four-int header
 * {record length 3, stride 4, bits, capacity}, followed by capacity slots of four ints each: a
 * key, then a three-int record. lookup probes linearly from slotIndex, wraps back to the first
 * slot and gives up at a zero key.
 */
public final class HashTable
{
    public int[] slots;
    
    public HashTable(int capacity) {
        int bits = BitOps.floorLog2(capacity - 1) + 3;
        capacity = 1 << bits;
        this.slots = new int[4 + (capacity << 2)];
        this.slots[0] = 3;
        this.slots[1] = 4;
        this.slots[2] = bits;
        this.slots[3] = capacity;
    }
    
    public final boolean lookup(final int key, final int[] array) {
        final int length = this.slots.length;
        final int stride = this.slots[1];
        int slotIndex = this.slotIndex(key);
        // The probe ends only on a matching key or a 0 slot, so the table must keep at least one
        // empty slot.
        while (this.slots[slotIndex] != key) {
            if (this.slots[slotIndex] == 0) {
                return false;
            }
            if ((slotIndex += stride) >= length) {
                slotIndex = 4;
            }
        }
        final int recordLength = this.slots[0];
        Platform.copyArray(this.slots, slotIndex + 1, array, 0, recordLength);
        return true;
    }
    
    public final int slotIndex(final int key) {
        final int bits = this.slots[2];
        final int shifted = key << 2;
        // Folds the key to a slot number below 1 << bits, then multiplies by the stride and skips
        // the header to get the key's array offset.
        return (shifted + ((key & 0x3) << bits - 2) & (1 << bits) - 1) * this.slots[1] + 4;
    }
    
    public HashTable() {
    }
    
    /**
     * Maps degrees onto the full 32-bit range of 2^32. Values of 180 degrees or more wrap round
     * through the long cast, so 270 gives the same angle as -90.
     */
    public static int degreesToAngle(final double degrees) {
        return (int)(long)(degrees / 360.0 * 4.294967296E9);
    }
}
