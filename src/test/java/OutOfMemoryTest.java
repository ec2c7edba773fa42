import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 16: an OutOfMemoryError while the game draws opens the fatal screen, whose exit key ends the
 * game; any other error leaves the screen as it was. Exit ends the game, so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutOfMemoryTest {

   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void a_otherErrorKeepsTheScreen() {
      failNextPaint(new IllegalStateException("not memory"));
      GameHarness.pause(300);
      // A RuntimeException from paint must leave the same screen on top.
      assertEquals(4, Clock.top());
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE); // CONTINUE: the game goes on
      GameHarness.waitFor(6);
   }

   @Test
   public void b_outOfMemoryShowsTheFatalScreenWhichExits() {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      failNextPaint(new OutOfMemoryError());
      GameHarness.waitFor(1);
      // The fatal screen sits directly on top of screen 0, replacing the stack.
      assertEquals("it replaces the screen", 0, Clock.peek(1));
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      assertEquals("only its exit keys act", 1, Clock.top());
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitForExit(midlet);
      assertTrue(Platform.exitRequested);
      assertTrue("the MIDlet was destroyed", MIDletBridge.getCurrentMIDlet() != midlet);
   }

   /** Puts on the current screen a widget whose first paint throws, as the game's drawing would. */
   private static void failNextPaint(Throwable t) {
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         ScreenViews.mainView.addChild(new Component() {
            // The widget throws on its first paint only. Later repaints draw nothing, so the game
            // can carry on after a non-fatal error.
            private boolean thrown;

            public void paint(int x, int y) {
               if (thrown) return;
               thrown = true;
               // t must be an Error or a RuntimeException; a checked exception would fail this
               // cast instead.
               if (t instanceof Error) throw (Error) t;
               throw (RuntimeException) t;
            }
         });
      }
   }
}
