/*
 * Runs a background thread that opens socket connections and sends outgoing data, while reads
 * happen on the caller's thread. Per-slot arrays hold the host, a status (0 closed, 1 opening, 2
 * open, 3 error), the streams and an error message. open marks a slot as opening and wakes the
 * thread, which connects it. writeFrom fills buffers[0] and marks it pending; the thread swaps it
 * into buffers[1] and writes it, so one send can be queued while another is going out. Every wait
 * and notify uses the Connections class object, which the static synchronized methods also hold as
 * their lock. Nothing connects or sends until start has launched the thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Connections implements Runnable {
   private static Thread thread;
   private static int[] statuses = new int[2];
   private static String[] hosts = new String[2];
   private static StreamConnection[] connections = new StreamConnection[2];
   private static String[] errors = new String[2];
   private static InputStream[] inputs = new InputStream[2];
   private static OutputStream[] outputs = new OutputStream[2];
   /**
    * Two buffers that are swapped, not copied: index 0 is filled by writeFrom and index 1 is sent
    * by the thread.
    */
   private static ByteStream[] buffers = new ByteStream[]{ByteStream.create(1024), ByteStream.create(1024)};
   /**
    * pending[0] is the slot queued by writeFrom and pending[1] is the slot being sent; 0 means
    * none.
    */
   private static int[] pending = new int[2];
   /**
    * Loaded lazily and used as the monitor for every wait and notify.
    */
   private static Class ownerClass;

   /**
    * Picks the first slot from 1 upward that has no connection; run only ever connects slot 1.
    */
   public static synchronized int open(String host) {
      int slot;
      for(slot = 1; connections[slot] != null; ++slot) {
      }

      hosts[slot] = host;
      statuses[slot] = 1;
      (ownerClass == null?(ownerClass = loadClass("Connections")):ownerClass).notify();
      return slot;
   }

   /**
    * Keeps the first error: a slot that is closed or already in error is left unchanged.
    */
   private static void setError(int slot, String message) {
      if(statuses[slot] != 0 && statuses[slot] != 3) {
         statuses[slot] = 3;
         errors[slot] = message;
      }

   }

   /**
    * Close failures are ignored, and the slot returns to status 0 either way.
    */
   public static void close(int slot) {
      try {
         if(inputs[slot] != null) {
            inputs[slot].close();
         }
         if(outputs[slot] != null) {
            outputs[slot].close();
         }
         if(connections[slot] != null) {
            connections[slot].close();
         }
      } catch (IOException e) {
         ;
      }

      connections[slot] = null;
      errors[slot] = null;
      statuses[slot] = 0;
   }

   /**
    * Non-blocking: reads only what available() reports and appends it at target.position. Returns
    * 0 while connecting or when nothing is waiting, -1 once the slot is not open, and otherwise
    * the number of bytes read.
    */
   public static int readInto(int slot, ByteStream target) {
      if(statuses[slot] == 1) {
         return 0;
      } else if(statuses[slot] != 2) {
         return -1;
      } else {
         try {
            int available;
            if((available = inputs[slot].available()) == 0) {
               return 0;
            } else {
               target.ensureCapacity(target.position + available);
               byte[] data = target.buffer;
               int read;
               if((read = inputs[slot].read(data, target.position, available)) > 0) {
                  target.position += read;
                  return read;
               } else {
                  // A read returning zero or less is treated as end of stream and puts the slot in
                  // error with a null message.
                  setError(slot, null);
                  return -1;
               }
            }
         } catch (IOException e) {
            setError(slot, ExceptionFormatter.describeThrowable(e));
            return -1;
         }
      }
   }

   /**
    * Returns 0 while the slot is still opening or another send is already queued, so the caller
    * tries again; otherwise returns the number of bytes queued. Slot 0 is refused with -1.
    */
   public static synchronized int writeFrom(int slot, ByteStream source) {
      if(slot == 0) {
         return -1;
      } else if(statuses[slot] == 1) {
         return 0;
      } else if(statuses[slot] != 2) {
         return -1;
      } else if(pending[0] != 0) {
         return 0;
      } else {
         buffers[0].clear();
         buffers[0].writeStream(source);
         pending[0] = slot;
         (ownerClass == null?(ownerClass = loadClass("Connections")):ownerClass).notify();
         return buffers[0].position;
      }
   }

   public static void start() {
      thread = new Thread(new Connections());
      thread.start();
   }

   /**
    * Clearing thread ends run's outer loop once the notify wakes it.
    */
   public static synchronized void stop() {
      thread = null;
      (ownerClass == null?(ownerClass = loadClass("Connections")):ownerClass).notify();
   }

   public void run() {
      while(thread != null) {
         // Only slot 1 is ever connected here.
         for(int index = 1; index <= 1; ++index) {
            if(statuses[1] == 1) {
               Class lock;
               if(ownerClass == null) {
                  lock = loadClass("Connections");
                  ownerClass = lock;
               } else {
                  lock = ownerClass;
               }

               // Connecting while holding the monitor makes open, writeFrom and stop block until
               // the attempt finishes.
               synchronized(lock) {
                  try {
                     // Mode 3 is Connector.READ_WRITE, so both streams can be opened.
                     connections[1] = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(hosts[1]).toString(), 3);
                     inputs[1] = connections[1].openInputStream();
                     outputs[1] = connections[1].openOutputStream();
                     statuses[1] = 2;
                  } catch (IOException e) {
                     // After a failure, readInto and writeFrom return -1 for this slot.
                     setError(1, ExceptionFormatter.describeThrowable(e));
                  } catch (SecurityException e) {
                     setError(1, ExceptionFormatter.describeThrowable(e));
                  }
               }
            }
         }

         // Sends the queued buffer, then takes the next queued one or waits for a notify.
         while(true) {
            ByteStream buffer = buffers[1];
            if(pending[1] != 0) {
               buffer.flip();

               try {
                  outputs[pending[1]].write(buffer.buffer, buffer.position, buffer.getSize());
                  outputs[pending[1]].flush();
               } catch (IOException e) {
                  setError(pending[1], ExceptionFormatter.describeThrowable(e));
               }

               // Cleared even after a failed write, so a new send can be queued.
               pending[1] = 0;
            }

            Class lock;
            if(ownerClass == null) {
               lock = loadClass("Connections");
               ownerClass = lock;
            } else {
               lock = ownerClass;
            }

            synchronized(lock) {
               if(pending[0] != 0) {
                  // Swaps the buffers so writeFrom gets the one just sent back to fill next.
                  pending[1] = pending[0];
                  pending[0] = 0;
                  buffers[1] = buffers[0];
                  buffers[0] = buffer;
                  // Loops back to send the new data immediately instead of waiting.
                  continue;
               }
            }

            Class waitLock;
            if(ownerClass == null) {
               waitLock = loadClass("Connections");
               ownerClass = waitLock;
            } else {
               waitLock = ownerClass;
            }

            synchronized(waitLock) {
               try {
                  // A writeFrom, open or stop that came after the checks above has already notified.
                  if(pending[0] == 0 && statuses[1] != 1 && thread != null) {
                     (ownerClass == null?(ownerClass = loadClass("Connections")):ownerClass).wait();
                  }
               } catch (InterruptedException e) {
                  ;
               }
               // After waking, the outer loop runs again, which connects slot 1 if open asked for
               // it.
               break;
            }
         }
      }

   }

   /**
    * Wraps the checked ClassNotFoundException in NoClassDefFoundError, so callers need not handle
    * it.
    */
   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
