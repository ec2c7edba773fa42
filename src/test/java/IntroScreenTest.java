import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 2: the first-run intro's tutorial, continue, don't show again and exit, and the exit dialog's
 * yes/no result reaching the intro below it. Exit ends the game, so that test runs last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroScreenTest {

   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void a_tutorialContinueAndDontShowAgain() {
      GameHarness.restart(false);
      // FIRE on the first item, TUTORIAL, opens the map, 22, over the start screen.
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(22);
      assertEquals("the offline map opens over the start screen", 6, Clock.peek(1));
      assertEquals(5, GameScreen.currentArea);
      assertTrue("the map's hints run", HintManager.busy);
      assertEquals("first tutorial page", 8, GameScreen.levelRow);

      GameHarness.restart(false);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(6);
      // "Continue" reaches the start screen but leaves the intro unseen.
      assertFalse(GameScreen.introSeen);

      GameHarness.restart(false);
      GameHarness.keys(GameHarness.DOWN, 2);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(6);
      assertTrue(GameScreen.introSeen);
   }

   /** A hint popup with a fade-in has no banner until the fade-in is over. */
   @Test
   public void ab_aPopupsBannerWaitsForItsFadeIn() {
      // The lock keeps the game's loop from updating or drawing the popup between these calls.
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         PopupManager.instance.setExpiry(-1, -1);
         PopupManager.instance.addPopupDetailed(7, 0, "Hint", 1000, 250, 2000, 250, 0);
         assertTrue(PopupManager.instance.hasPopups());
         // The banner height is 0 right after the popup is added, while its fade-in is still
         // running.
         assertEquals(0, PopupManager.instance.computeBannerHeight(7));
         // setExpiry(7, -1) is the last call on popup 7 before the lock is released.
         PopupManager.instance.setExpiry(7, -1);
      }
   }

   /**
    * The name sorts after "a_" and "ab_" ('_' sorts before 'b'), so this test runs last. Its exit
    * ends the MIDlet.
    */
   @Test
   public void b_exitAsksFirstThenExitsOnYes() {
      GameHarness.restart(false);
      GameHarness.exitAsksFirst(4);
   }
}
