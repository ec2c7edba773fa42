import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 6, the map: online, the tour of changed cameras and the hints, choosing a camera by tap
 * and by the cursor, its info panel (no play for a camera under attack that was not scanned),
 * closing it, the cursor on it when the map is built anew, dragging the view; offline, a unit
 * marker opens its panel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

   @BeforeClass
   public static void boot() {
      GameHarness.startServer(1337);
      OnlineDriver.logIn();
   }

   @Test
   public void t1_theTourBlinksTheChangedCamerasInTurnUntilAKey() {
      assertEquals(4, GameScreen.changedCount);
      assertEquals(1, HintManager.slotShown[4]);
      Set<Integer> blinked = new HashSet<>();
      // This collects every icon seen hidden at any poll. The tour blinks cameras in turn, so two
      // distinct hidden icons show that it moved on.
      OnlineDriver.until(() -> {
         for (int i = 0; i < 4; i++) {
            if (!OnlineDriver.icon(i).isVisible()) {
               blinked.add(i);
            }
         }
         return blinked.size() == 2;
      });
      // Only icons 0 and 1 may have blinked.
      assertEquals(Set.of(0, 1), blinked);
      // Any key ends the tour: the changed count drops to 0 and every icon must be shown again.
      GameHarness.key(GameHarness.LEFT);
      assertEquals(0, GameScreen.changedCount);
      for (int i = 0; i < 4; i++) {
         assertTrue(OnlineDriver.icon(i).isVisible());
      }
   }

   @Test
   public void t2_aTappedCameraOpensItsPanel() {
      // the first placement hint brings the camera of state 1 (id 2) into view
      OnlineDriver.until(() -> HintManager.slotShown[1] == 1);
      OnlineDriver.tapIcon(0);
      GameHarness.waitFor(23);
      assertEquals(2, GameScreen.selectedCamera);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(22);
   }

   @Test
   public void t3_theCursorPicksTheCameraUnderItAndItsPanelOffersNoPlayUnderAttack() {
      // the second hint puts the cursor a quarter screen (80 px) above the camera under attack (id 3)
      OnlineDriver.until(() -> HintManager.slotShown[2] == 1);
      // Three presses move the cursor the 80 px down onto camera 3. The pause lets the view follow
      // before FIRE.
      GameHarness.keys(GameHarness.DOWN, 3);
      GameHarness.pause(600);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(23);
      assertEquals(3, GameScreen.selectedCamera);
      // Play is refused for this camera, so FIRE must leave the same screen on top.
      GameHarness.key(GameHarness.FIRE);
      GameHarness.pause(300);
      assertEquals(23, GameHarness.top());
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(22);
   }

   @Test
   public void t3a_theMapBuiltAnewPutsTheCursorOnTheSelectedCamera() {
      OnlineDriver.mainMenu(0); // back: the map is built anew, centred on camera 3
      GameHarness.waitFor(22);
      OnlineDriver.settle();
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(23);
      assertEquals(3, GameScreen.selectedCamera);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(22);
   }

   @Test
   public void t4_draggingMovesTheView() {
      Component map = OnlineDriver.mapScroller().getChild(0);
      // a point of the map with no camera icon within reach of a finger
      int x = 20;
      for (int i = 0; i < 4; i++) {
         int[] at = OnlineDriver.iconOnScreen(i);
         if (Math.abs(at[0] - x) < 50 && at[1] < 130) {
            x = Viewport.width - 20;
         }
      }
      GameCanvas c = GameHarness.canvas();
      c.pointerPressed(x, 50);
      GameHarness.pause(300);
      int top = map.bounds[1];
      for (int y = 60; y <= 100; y += 10) {
         GameHarness.pause(40);
         c.pointerDragged(x, y);
      }
      // The last move repeats the end point after 200 ms, so the release follows no recent motion.
      GameHarness.pause(200);
      c.pointerDragged(x, 100);
      c.pointerReleased(x, 100);
      OnlineDriver.settle();
      // The map moves down by the 50 px dragged but its top stops at 0, within 8 px. For example,
      // a top of -120 becomes -70, and a top of -30 becomes 0.
      assertEquals(Math.min(top + 50, 0), map.bounds[1], 8);
   }

   @Test
   public void t5_offlineAUnitMarkerOpensItsPanel() {
      OnlineDriver.mainMenu(1);
      GameHarness.waitFor(22);
      assertEquals(5, GameScreen.currentArea);
      int n = 0;
      // This takes the first icon whose centre lies inside the map area.
      while (!OnlineDriver.onScreen(OnlineDriver.iconOnScreen(n))) {
         n++;
      }
      int unit = OnlineDriver.icon(n).handleKey(48, 5) - 132;
      OnlineDriver.tapIcon(n);
      GameHarness.waitFor(23);
      assertEquals(unit, GameScreen.siteIndex);
   }
}
