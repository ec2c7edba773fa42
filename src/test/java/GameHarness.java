import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged suite in MicroEmulator's headless device (as start.sh does: a 240x320 screen, with memory RMS)
 * and drives GameMidlet's own loop through the key and pointer events GameCanvas queues. Each test
 * class runs in a JVM of its own, so each boots the game once.
 */
final class GameHarness {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private static boolean serverStarted;

   /** Boots the game and waits for the given state. Memory RMS: no record of another run is read. */
   static void boot(int state) {
      // The headless device is 240x320 and reads the suite's properties from target/game.jad. It
      // keeps records in memory, so every JVM starts with an empty store.
      Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", "target/game.jad" });
      waitFor(state);
   }

   /**
    * The top state, read under the MIDlet's lock, which the boot holds while it builds the stack;
    * -1 while the stack is still empty.
    */
   static int top() {
      // The MIDlet's lock is taken so the stack is not read while the boot is building it.
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         try {
            return Clock.top();
         } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
         }
      }
   }

   /**
    * Starts the state machine over as boot does (GameMidlet.run), in key mode, with the intro seen or
    * not, and waits for the start screen or the intro.
    */
   static void restart(boolean introSeen) {
      // All three fields change under one lock, so the loop never sees the reset without the new
      // flag.
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         GameScreen.keyMode = true;
         Constants.defaultBehavior.reset();
         GameScreen.introSeen = introSeen;
      }
      waitFor(introSeen ? 6 : 4);
   }

   /** Waits until an exit has destroyed the MIDlet; MicroEmulator (without --quit) then starts its launcher and the JVM goes on. */
   static void waitForExit(Object midlet) {
      // At most 250 waits of 20 ms, 5 s, for the MIDlet object to be replaced.
      for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet; i++) pause(20);
   }

   /** The right soft key asks to exit (dialog 5 over the given state); "no" returns to it, "yes" ends the game. */
   static void exitAsksFirst(int state) {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      key(SOFT_RIGHT);
      waitFor(33);
      // The exit dialog is dialog 5 in state 33, with the state it was asked from right below it.
      assertEquals(5, Dialog.getCurrentScreen());
      assertEquals(state, Clock.peek(1));
      key(SOFT_RIGHT); // no
      waitFor(state);
      assertFalse(Platform.exitRequested);

      key(SOFT_RIGHT);
      waitFor(33);
      key(SOFT_LEFT); // yes
      waitForExit(midlet);
      assertTrue(Platform.exitRequested);
      assertTrue("the MIDlet was destroyed", MIDletBridge.getCurrentMIDlet() != midlet);
   }

   /** Starts the server stand-in on this machine (the code's port is 1337) for the tests that talk to it. */
   static synchronized void startServer(int port) {
      // One server per JVM. A second call would try to bind the port again.
      if (serverStarted) return;
      serverStarted = true;
      Thread t = new Thread(() -> {
         try {
            GameServer.main(new String[] { String.valueOf(port), "stubs/server/locations.xml" });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      // A daemon thread lets the JVM end while the server is still accepting.
      t.setDaemon(true);
      t.start();
   }

   static GameCanvas canvas() {
      return (GameCanvas) Hub.canvas;
   }

   /** Presses and releases a key, as the device would. */
   static void key(int keyCode) {
      canvas().keyPressed(keyCode);
      // The pauses give the game's loop time to take the press and the release from the queue as
      // separate events.
      pause(60);
      canvas().keyReleased(keyCode);
      pause(60);
   }

   static void keys(int keyCode, int times) {
      for (int i = 0; i < times; i++) key(keyCode);
   }

   static void tap(int x, int y) {
      canvas().pointerPressed(x, y);
      pause(60);
      canvas().pointerReleased(x, y);
      pause(60);
   }

   /** Waits until the state machine's top state is the given one. */
   static void waitFor(int state) {
      // Gives up after 15 s and names the top state at that moment.
      long end = System.currentTimeMillis() + 15000;
      while (top() != state) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("state " + state + " not reached; top is " + top());
         }
         pause(20);
      }
      // A further 150 ms after the state is reached, before the caller's next input.
      pause(150);
   }

   /** The text pieces drawn by the text layout held in the field "layout" of the owner (static: null). */
   static String text(Class<?> type, Object owner) {
      try {
         Field f = type.getDeclaredField("layout");
         f.setAccessible(true);
         Object layout = f.get(owner);
         // Only String pieces are joined. Other pieces of the layout add nothing to the result.
         f = TextLayout.class.getDeclaredField("pieces");
         f.setAccessible(true);
         ObjectList pieces = (ObjectList) f.get(layout);
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < pieces.size(); i++) {
            if (pieces.get(i) instanceof String) sb.append(pieces.get(i));
         }
         return sb.toString();
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
