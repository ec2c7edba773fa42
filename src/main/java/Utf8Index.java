/** 
 * A lookup table for indexing characters within a UTF-8 encoded string.
 */

public final class Utf8Index {
  public BitArray bits;

  public Utf8Index() {}

  public static void scalePoint(int[] point, int scale) {
    point[0] = FixedMathReader.mulFixed(point[0], scale);
    point[1] = FixedMathReader.mulFixed(point[1], scale);
  }

  /**
   * Creates an index for UTF-8 encoded strings.  The client is responsible for
   * ensuring that the string is in fact valid UTF-8.  Bit 0 is always set, and
   * bit i+1 is set whenever byte i is a single-byte character.
   */
  public static Utf8Index fromUtf8(byte[] string) {
    BitArray bitSet = new BitArray(string.length);
    bitSet.set(0);
    // The last byte is skipped because it has no following index inside the array.
    for (int i = 0; i < string.length - 1; ++i) {
      // A clear high bit marks a single-byte character, so the next byte starts a character.
      if ((string[i] & 0x80) == 0) {
        bitSet.set(i + 1);
      }
    }
    return new Utf8Index(bitSet);
  }

  private Utf8Index(BitArray bits) {
    this.bits = bits;
  }
}
