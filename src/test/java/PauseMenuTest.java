/*
 * Drives the pause menu of an offline level with keys and taps, and checks what each item does to
 * the running level. The class setup boots to the offline map once. Each test then starts site 0
 * and skips its intro before opening the menu (screen 30) with the right soft key. Tests run in
 * name order: the first ends by quitting back to the map (22), where the second starts its own
 * level and ends by confirming exit. Taps find their target by action id and turn nested widget
 * offsets into screen coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9, the pause menu in a level: resume, restart, sound, help, quit the level, and exit; with
 * the "no" answers of its dialogs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

   @BeforeClass
   public static void inALevel() {
      GameHarness.boot(4);
      LevelDriver.toOfflineMap();
   }

   private static void playPastTheIntro() {
      LevelDriver.playSite(0);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
   }

   @Test
   public void aPauseMenuResumesRestartsSwitchesSoundShowsHelpAndQuits() {
      playPastTheIntro();
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(30);
      // Elapsed time is read before and after a 300 ms wait; equal values show the level clock is
      // stopped while the menu is open.
      int frozen = PlayField.getElapsed();
      GameHarness.pause(300);
      assertEquals("paused", frozen, PlayField.getElapsed());
      GameHarness.key(GameHarness.FIRE); // resume
      GameHarness.waitFor(26);
      // After resume the elapsed time must grow again within 2 s.
      LevelDriver.waitUntil(() -> PlayField.getElapsed() > frozen, 2000);

      int lives = PlayField.lives;
      // Play on until a life is lost, so the restart below can be shown to bring the count back.
      LevelDriver.fastForwardUntil(() -> PlayField.lives < lives, 120000);
      tap(32); // the HUD's pause button
      GameHarness.waitFor(30);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE); // restart
      GameHarness.waitFor(33);
      assertEquals(2, Dialog.getCurrentScreen());
      GameHarness.key(GameHarness.SOFT_LEFT); // yes
      GameHarness.waitFor(26);
      assertEquals(lives, PlayField.lives);
      assertTrue("the level starts over with its tour", PlayField.introActive);

      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(30);
      int step = GameScreen.soundLevel;
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE); // sound
      GameHarness.pause(200);
      assertEquals((step + 1) % 4, GameScreen.soundLevel);
      // Sound labels are strings 349 to 352, one per step 0 to 3; for example, step 1 becomes 2
      // and the label must be string 351.
      assertEquals(ResourceLoader.getString(349 + GameScreen.soundLevel), find(ScreenViews.mainView, 45).label);

      GameHarness.key(GameHarness.DOWN); // a selected item answers taps near it, so move it on
      tap(43); // help
      GameHarness.waitFor(32);
      tap(37); // back
      GameHarness.waitFor(30);
      tap(39); // quit the level
      GameHarness.waitFor(33);
      assertEquals(8, Dialog.getCurrentScreen());
      GameHarness.key(GameHarness.SOFT_LEFT); // yes
      GameHarness.waitFor(22);
   }

   @Test
   public void bDeclinedDialogsKeepTheLevelAndExitEndsTheGame() {
      playPastTheIntro();
      LevelDriver.fastForward(3000);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(30);
      int elapsed = PlayField.getElapsed();
      // Each pair is the downs to press, counted from where the last "no" left the selection, and
      // the dialog id expected.
      int[][] downsAndDialog = { { 1, 2 }, { 3, 8 } }; // restart, then quit three items further
      for (int[] d : downsAndDialog) {
         GameHarness.keys(GameHarness.DOWN, d[0]);
         GameHarness.key(GameHarness.FIRE);
         GameHarness.waitFor(33);
         assertEquals(d[1], Dialog.getCurrentScreen());
         GameHarness.key(GameHarness.SOFT_RIGHT); // no
         GameHarness.waitFor(30);
      }
      assertEquals("the level is kept", elapsed, PlayField.getElapsed());

      // The exit question (5) is answered no first, to show it returns to the menu, then opened
      // again and answered yes.
      GameHarness.key(GameHarness.SOFT_RIGHT); // exit
      GameHarness.waitFor(33);
      assertEquals(5, Dialog.getCurrentScreen());
      GameHarness.key(GameHarness.SOFT_RIGHT); // no
      GameHarness.waitFor(30);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(33);
      GameHarness.key(GameHarness.SOFT_LEFT); // yes
      LevelDriver.waitUntil(() -> Platform.exitRequested, 2000);
   }

   /** Taps the centre of the widget on screen that answers with the given action id. */
   private static void tap(int id) {
      int[] at = new int[2];
      // find fills at with the widget's top-left on screen, so the tap lands on its centre.
      Component c = find(ScreenViews.mainView, id, 0, 0, at);
      GameHarness.tap(at[0] + c.bounds[2] / 2, at[1] + c.bounds[3] / 2);
   }

   private static TextLabel find(Component root, int id) {
      // Used for the sound item, whose label text is checked.
      return (TextLabel) find(root, id, 0, 0, new int[2]);
   }

   /**
    * Depth-first search of visible ToolButtons; x and y are the parent's screen origin, added to
    * each child's offset. The loop stops at the first null child, and null is returned when no
    * match is in the subtree.
    */
   private static Component find(Component parent, int id, int x, int y, int[] at) {
      for (int i = 0; parent.getChild(i) != null; i++) {
         Component c = parent.getChild(i);
         if (c instanceof ToolButton && ((ToolButton) c).commandId == id && c.isVisible()) {
            at[0] = x + c.bounds[0];
            at[1] = y + c.bounds[1];
            return c;
         }
         Component found = find(c, id, x + c.bounds[0], y + c.bounds[1], at);
         if (found != null) return found;
      }
      return null;
   }
}
