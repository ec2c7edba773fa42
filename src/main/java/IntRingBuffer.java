/**
 * Queue of fixed-size int records, each slotSize ints stored flat in slots. append copies a record
 * in at writeIndex and refuses when advancing would meet readIndex, so at most capacity−1 records
 * (15) fit. readInto copies the record ahead places past readIndex without consuming it, and size
 * counts the held records modulo capacity.
 */
public final class IntRingBuffer {

   public int[] slots;

   public int readIndex;

   public int writeIndex;

   public int slotSize = 4;

   public int capacity = 16;

   public IntRingBuffer() {
      slots = new int[0x40];
   }


   public final boolean readInto(int[] out, int ahead) {
      if (readIndex == writeIndex) {
         return false;
      }

      Platform.copyArray(slots, ((readIndex + ahead) % capacity) * slotSize, out, 0, slotSize);
      return true;
   }

   public final boolean append(int[] item) {
      int next = ((writeIndex + 1) % capacity);
      if (readIndex == next) {
         return false;
      }

      Platform.copyArray(item, 0, slots, writeIndex * slotSize, slotSize);
      writeIndex = next;
      return true;
   }

   public final int size() {
      return (writeIndex - readIndex + capacity) % capacity;
   }

   public final String toString() {
      return super.toString();
   }

}
