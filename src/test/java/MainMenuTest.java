import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 11: the main menu's online/offline switch (both ways), sound steps, help, about and exit;
 * the sound step's cycle and its saved value read back at the next start. Exit ends the game, so
 * that test runs last (name order). Items are tapped: the menu keeps its key selection between visits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

   /**
    * These are child indices in the menu grid. Index 3 is the location item and is not used here.
    */
   private static final int SESSION = 1, SOUND = 2, HELP = 4, ABOUT = 5;
   /**
    * The labels are indexed by sound step 0 to 3.
    */
   private static final String[] SOUND_LABELS = { "SOUND: OFF", "SOUND: LOW", "SOUND: MEDIUM", "SOUND: HIGH" };

   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void a_soundHelpAboutAndGoOnline() {
      openMainMenu();
      assertEquals("over the offline map", 22, Clock.peek(1));
      int step = GameScreen.soundLevel;
      tapItem(SOUND);
      // One tap advances the step by one and wraps from 3 to 0, so the label must follow.
      assertEquals(SOUND_LABELS[(step + 1) % 4], label(SOUND));

      tapItem(HELP);
      GameHarness.waitFor(32);
      tapBack();
      GameHarness.waitFor(24);
      tapItem(ABOUT);
      GameHarness.waitFor(31);
      tapBack();
      GameHarness.waitFor(24);

      assertEquals("GO ONLINE", label(SESSION));
      tapItem(SESSION);
      GameHarness.waitFor(33);
      assertEquals("go-online question", 22, Dialog.getCurrentScreen());
      assertEquals("asked over the start screen", 6, Clock.peek(2));
      GameHarness.key(GameHarness.SOFT_RIGHT); // no: back to the offline map
      GameHarness.waitFor(22);
      assertEquals(6, Clock.peek(1));
      assertEquals(5, GameScreen.currentArea);
   }

   @Test
   public void b_soundStepsCycleAndTheStepIsSaved() {
      openMainMenu();
      int step = GameScreen.soundLevel;
      // Four taps go once round the cycle. Each step must reach the screen, the player and the
      // label alike.
      for (int i = 1; i <= 4; i++) {
         tapItem(SOUND);
         int expected = (step + i) % 4;
         assertEquals(expected, GameScreen.soundLevel);
         assertEquals(expected, SoundPlayer.step);
         assertEquals(SOUND_LABELS[expected], label(SOUND));
      }
      while (GameScreen.soundLevel != 3) tapItem(SOUND); // the default is 1
      GameHarness.key(GameHarness.SOFT_RIGHT); // opening the exit question saves
      GameHarness.waitFor(33);
      GameHarness.key(GameHarness.SOFT_RIGHT); // no
      GameHarness.waitFor(24);

      openMainMenu(); // starts over, reading the saved record
      assertEquals(3, GameScreen.soundLevel);
      assertEquals(3, SoundPlayer.step);
      assertEquals("SOUND: HIGH", label(SOUND));
   }

   @Test
   public void c_offlineSwitchLeavesAnOnlineSession() {
      GameHarness.restart(true);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE); // OFFLINE
      GameHarness.waitFor(22);
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         GameScreen.currentArea = 4; // as a login leaves it
      }
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(24);
      assertEquals("PLAY OFFLINE", label(SESSION));
      tapItem(SESSION);
      GameHarness.waitFor(22);
      assertEquals(5, GameScreen.currentArea);
      assertEquals(6, Clock.peek(1));
   }

   /** What the menus are built and drawn with: the background's colour blend, a sprite group's layout arrays, the location fix's angles. */
   @Test
   public void ca_blendLayoutArraysAndAngles() {
      // A colour blended with itself at weight 128 comes back unchanged.
      assertEquals(0xFF0000, ColorBlend.blend(0xFF0000, 0xFF0000, 128));
      SpriteGroup group = new SpriteGroup();
      int[] third = group.getArray(2);
      // The same index gives the same array on every call, and another index gives another array.
      assertTrue(group.getArray(2) == third && group.getArray(0) != third);
      // -90 and 270 degrees point the same way and must give the same angle.
      assertEquals(HashTable.degreesToAngle(-90), HashTable.degreesToAngle(270));
   }

   @Test
   public void d_exitAsksFirstThenExits() {
      openMainMenu();
      Object midlet = MIDletBridge.getCurrentMIDlet();
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(33);
      assertEquals(5, Dialog.getCurrentScreen());
      GameHarness.key(GameHarness.SOFT_LEFT); // yes
      GameHarness.waitForExit(midlet);
      assertTrue(Platform.exitRequested);
      assertTrue("the MIDlet was destroyed", MIDletBridge.getCurrentMIDlet() != midlet);
   }

   /** Start screen, play offline, then the map's right soft key. */
   private static void openMainMenu() {
      // Each visit restarts the game, so the test begins from the start screen every time.
      GameHarness.restart(true);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE); // OFFLINE
      GameHarness.waitFor(22);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(24);
   }


   private static Component menu() {
      for (int i = 0;; i++) {
         if (ScreenViews.mainView.getChild(i) instanceof GridLayout) return ScreenViews.mainView.getChild(i);
      }
   }

   private static String label(int item) {
      return ((TextLabel) menu().getChild(item)).label;
   }

   private static void tapItem(int item) {
      Component menu = menu(), c = menu.getChild(item);
      // The tap lands on the item's centre in screen coordinates: the view, grid and item offsets
      // plus half the item's size. For example, view x 0, grid x 20, item x 10 and width 60 give 0
      // + 20 + 10 + 30 = 60.
      GameHarness.tap(ScreenViews.mainView.bounds[0] + menu.bounds[0] + c.bounds[0] + c.bounds[2] / 2,
            ScreenViews.mainView.bounds[1] + menu.bounds[1] + c.bounds[1] + c.bounds[3] / 2);
   }

   /** Taps the back label of the help and about screens (shown after a tap). */
   private static void tapBack() {
      // The scan stops at the first null child. The first TextLabel found is taken as the back
      // label.
      for (int i = 0; ScreenViews.mainView.getChild(i) != null; i++) {
         Component c = ScreenViews.mainView.getChild(i);
         if (c instanceof TextLabel) {
            GameHarness.tap(ScreenViews.mainView.bounds[0] + c.bounds[0] + c.bounds[2] / 2, ScreenViews.mainView.bounds[1] + c.bounds[1] + c.bounds[3] / 2);
            return;
         }
      }
      throw new AssertionError("no back label");
   }
}
