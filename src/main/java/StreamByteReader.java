/*
 * Adapts an InputStream to ByteSource reads, counting consumed bytes against a preset limit so
 * getSize reports how many remain.
 */
import java.io.IOException;
import java.io.InputStream;

public final class StreamByteReader implements ByteSource {
   InputStream stream;
   int limit;
   int consumed;

   public final void reset() {
      this.stream = null;
   }

   public final int getSize() {
      return this.limit - this.consumed;
   }

   public final int read() {
      try {
         int value = this.stream.read();
         // End of stream (-1) still counts as consumed; a read error returns 0 and does not.
         ++this.consumed;
         return value;
      } catch (IOException e) {
         return 0;
      }
   }

   public final byte readByte() {
      return (byte)this.read();
   }
}
