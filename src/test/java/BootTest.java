import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the first boot reaches the first-run intro; once the intro is marked seen, a start reaches the start screen. */
public class BootTest {

   @Test
   public void firstRunShowsIntroAndLaterStartsTheStartScreen() {
      GameHarness.boot(4);
      // Clock.peek(1) is the state just below the top, here 0.
      assertEquals("the intro stands on the boot root", 0, Clock.peek(1));
      assertEquals("TUTORIAL", label(ActionDispatcher.grid, 0));
      assertEquals("CONTINUE", label(ActionDispatcher.grid, 1));
      assertEquals("DON'T SHOW AGAIN", label(ActionDispatcher.grid, 2));

      // Two DOWN presses select the third item, "DON'T SHOW AGAIN".
      GameHarness.keys(GameHarness.DOWN, 2);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(6);

      // A later start: a fresh VM has the flag cleared, and the boot root reads it back from the store.
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         // The flag is cleared under the MIDlet's lock so the loop sees the flag and the reset
         // together. Reaching 6 rather than 4 shows the flag came back from the store.
         GameScreen.introSeen = false;
         Constants.defaultBehavior.reset();
      }
      GameHarness.waitFor(6);
      assertEquals(0, Clock.peek(1));
      assertEquals("ONLINE", label(MenuRouter.grid, 0));
   }

   private static String label(Component menu, int index) {
      return ((TextLabel) menu.getChild(index)).label;
   }
}
