/**
 * Tracks which items of six resource groups are needed and which are loaded, using three bit sets
 * per group. current marks what is required, pending what countNew found required but not yet
 * claimed, and claimed what has gone to ResourceLoader.prepare. The expected order is init,
 * clearRequired, requireBlock or requireImage, countNew, repeated loadBatch calls, then
 * releaseUnused. Groups the loader does not report as known are skipped throughout.
 */
public final class ResourceTracker {
  /**
   * Per-group batch size for loadBatch and the divisor in countNew.
   */
  private static final int[] limits = {1, 100, 5, 10, 1, 1};
  /**
   * Bit capacity of each group's three sets, indexed like limits.
   */
  private static final int[] sizes = {6, 592, 231, 15, 6, 162};

  private static BitArray[] current = new BitArray[6];
  private static BitArray[] pending = new BitArray[6];
  private static BitArray[] claimed = new BitArray[6];

  public static void init() {
    for (int i = 0; i < 6; i++) {
      current[i] = new BitArray(sizes[i]);
      pending[i] = new BitArray(sizes[i]);
      claimed[i] = new BitArray(sizes[i]);
    }
  }

  public static void clearRequired() {
    for (int i = 0; i < 6; i++) {
      current[i].clearAll();
    }
  }

  /**
   * Marks every index the loader reports for the block; index 0 is never recorded because a zero
   * result ends the loop.
   */
  public static void requireBlock(int block) {
    for (int res = 0; res < 6; res++) {
      if (ResourceLoader.isKnownType(res)) {
        int idx = 0;
        while ((idx = ResourceLoader.nextIndex(block, res, idx)) > 0) {
          current[res].set(idx);
        }
      }
    }
  }

  public static void requireImage(int image) {
    if (ResourceLoader.isKnownType(2)) {
      current[2].set(image);
    }
  }

  public static int countNew() {
    int total = 0;
    for (int res = 0; res < 6; res++) {
      if (ResourceLoader.isKnownType(res)) {
        BitArray cur = current[res];
        BitArray new_ = pending[res];
        new_.clearAll();
        int newCount = 0;
        int size = cur.bitCount;
        for (int i = 0; i < size; i++) {
          // New means required now and not yet claimed; pending is rebuilt from scratch on each
          // call.
          if (cur.getBit(i) == 1 && !claimed[res].isSet(i)) {
            newCount++;
            new_.set(i);
          }
        }
        if (newCount > 0) {
          int limit = limits[res];
          // Ceiling division gives the batches this group needs, e.g. 250 new items with limit 100
          // gives 249 / 100 + 1 = 3.
          total += (newCount - 1) / limit + 1;
        }
      }
    }
    return total;
  }

  public static void loadBatch() {
    for (int res = 0; res < 6; res++) {
      if (ResourceLoader.isKnownType(res)) {
        BitArray pend = pending[res];
        int count = 0;
        // Number of 32-bit words covering the bits, e.g. 592 bits need (591 >> 5) + 1 = 19 words.
        int size = (pend.bitCount - 1 >> 5) + 1;
        for (int w = 0; w < size; w++) {
          count += BitOps.bitCount(pend.words[w]);
        }
        if (count <= 0)
          continue;
        // Each call prepares at most limits[res] items per group, lowest index first, so pending
        // shrinks across calls.
        int remaining = limits[res];
        while (remaining > 0) {
          // lowest set bit in the pending set, or -1 if none
          int bit = -1;
          int size2 = (pend.bitCount - 1 >> 5) + 1;
          int w;
          for (w = 0; w < size2; w++) {
            if (pend.words[w] != 0) {
              break;
            }
          }
          if (w < size2) {
            // Word index times 32 combined with the position of the lowest set bit in that word;
            // word 2 with bit 5 set gives 69.
            bit = w << 5;
            int word = pend.words[w];
            int b = 0;
            int found = -1;
            while (word != 0) {
              if ((word & 1) != 0) {
                found = b;
                break;
              }
              word >>>= 1;
              b++;
            }
            bit |= found;
          }
          if (bit < 0)
            break;
          // Clearing the bit makes the next pass find the next index, and marking it claimed lets
          // releaseUnused free it later.
          pend.clear(bit);
          claimed[res].set(bit);
          ResourceLoader.prepare(res, bit);
          remaining--;
        }
      }
    }
  }

  public static void releaseUnused() {
    for (int res = 0; res < 6; res++) {
      if (!ResourceLoader.isKnownType(res))
        continue;
      BitArray cur = current[res];
      for (int i = 0; i < sizes[res]; i++) {
        // Only items claimed earlier but no longer required are released, so items still required
        // stay loaded.
        if (cur.getBit(i) == 0 && claimed[res].isSet(i)) {
          claimed[res].clear(i);
          ResourceLoader.release(res, i);
        }
      }
    }
  }

}
