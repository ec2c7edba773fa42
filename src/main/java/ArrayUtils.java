/**
 * Static helpers that fill, zero and sum primitive arrays; the ranged forms cover the half-open
 * span from start to end-1.
 */
public final class ArrayUtils {
   public static void fill(int[] arr, int value) {
      int i = arr.length;

      while(--i >= 0) {
         arr[i] = value;
      }

   }

   /**
    * Does nothing when start >= end.
    */
   public static void fillRange(int[] arr, int start, int end, int value) {
      while(start < end) {
         arr[start++] = value;
      }

   }

   public static void clearFloats(float[] vec) {
      int i = vec.length;

      while(--i >= 0) {
         vec[i] = 0.0F;
      }

   }

   /**
    * The result wraps on int overflow; for example, {1,2,3} over 0..2 sums to 3.
    */
   public static int sum(int[] arr, int start, int end) {
      int result = 0;

      while(start < end) {
         result += arr[start++];
      }

      return result;
   }
}
