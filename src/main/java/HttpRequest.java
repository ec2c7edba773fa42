/**
 * Builds a plain HTTP/1.0 GET request on a handle from Connections and tracks its progress in
 * state. sendGet refuses while state is not STATE_IDLE. It opens host on port 1337 only when no
 * handle is held (0 means none, and a failed open returns false). It then clears both buffers and
 * writes the request with each newline turned into CR LF, so the request ends in a blank line.
 * Finally it flips the write buffer and moves to STATE_WRITE_HEADER_CMD. setState(STATE_IDLE)
 * closes the connection and zeroes the handle, so the next sendGet reopens it. readLine returns
 * text up to a CR, dropping the CR and a following LF. With no CR, readLine returns every
 * remaining byte, so hasLine tells when a whole line has arrived.
 */
public final class HttpRequest {
   public static final int STATE_IDLE = 0;
   public static final int STATE_WRITE_HEADER_CMD = 3;

   public final ByteStream writeBuffer;
   public final ByteStream readBuffer;
   public int connection;
   public int contentLength;
   public int bytesRead;
   public int state;
   public StringMap headers;

   public HttpRequest() {
      writeBuffer = ByteStream.create(1024);
      readBuffer = ByteStream.create(8092);
      state = STATE_IDLE;
      headers = new StringMap();
   }


   public final boolean sendGet(String host, String path) {
      if (isBusy()) {
         return false;
      }
      if (connection == 0) {
         String address = new StringBuffer()
            .append(host)
            .append(":")
            .append(1337)
            .toString();
         connection = Connections.open(address);
         if (connection == 0) {
            return false;
         }
      }
      readBuffer.clear();
      writeBuffer.clear();
      writeText(writeBuffer, "GET ");
      writeText(writeBuffer, path);
      writeText(writeBuffer, " HTTP/1.0\n\n");
      writeBuffer.flip();
      state = STATE_WRITE_HEADER_CMD;
      return true;
   }

   public final boolean isBusy() {
      return (state != STATE_IDLE);
   }

   public final void setState(int state) {
      this.state = state;
      if (state == STATE_IDLE && connection != 0) {
         Connections.close(connection);
         connection = 0;
      }
   }

   // writes the text, turning each '\n' into CR LF
   private static void writeText(ByteStream buf, String text) {
      int length = text.length();
      for (int i = 0; i < length; i++) {
         char ch = text.charAt(i);
         if (ch == '\n') {
            buf.writeByte(13);
            buf.writeByte(10);
            continue;
         }

         buf.writeByte(ch);
      }
   }

   /**
    * True only when a CR has arrived among the unread bytes, so a line that came in part is read
    * once it is whole.
    */
   public static boolean hasLine(ByteStream buf) {
      int available = buf.getSize();
      int init = buf.position;
      for (int i = 0; i < available; i++) {
         if (buf.buffer[init+i] == 13) {
            return true;
         }
      }
      return false;
   }

   public static String readLine(ByteStream buf) {
      byte value;
      StringBuffer buffer = new StringBuffer();
      while (buf.getSize() > 0) {
         if ((value = buf.readByte()) != 13) {
            buffer.append((char)value);
         }

         else {
            if (buf.readByte() != 10) {
               buf.position--;
            }
            break;
         }
      }
      return buffer.toString();
   }

}
