import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Helpers of the level tests (PlayLevelTest, PauseMenuTest, TutorialTest, ProgressSaveTest): the
 * user's way into a level, key-drawn walls, and the game's own update loop run ahead of the clock.
 */
final class LevelDriver {

   /** Intro "continue", then "play offline" on the start screen. */
   static void toOfflineMap() {
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(6);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(22);
   }

   /** Taps the site's marker on the offline map, then plays from its info panel. */
   static void playSite(int site) {
      Scroller map = (Scroller) ScreenViews.mainView.getChild(0);
      int[] offset = new int[2];
      map.getOffset(offset);
      // Map coordinates minus the scroll offset give screen coordinates. The tap lands 14 px above
      // the site's point.
      GameHarness.tap(map.bounds[0] + SiteTable.getX(site) - offset[0], map.bounds[1] + SiteTable.getY(site) - 14 - offset[1]);
      GameHarness.waitFor(23);
      GameHarness.key(GameHarness.DOWN); // after a tap the panel has no selection yet: select "play"
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(26);
   }

   static Wanderer nearestWorker(Combatant tower) {
      Wanderer best = null;
      for (int i = 0; i < GameDataStore.getWandererList().size; i++) {
         Wanderer w = (Wanderer) GameDataStore.getWandererList().get(i);
         // Distance is counted in cells along x plus along y. On a tie the earlier worker is kept,
         // and an empty list returns null.
         if (best == null || dist(w, tower) < dist(best, tower)) best = w;
      }
      return best;
   }

   private static int dist(Wanderer w, Combatant c) {
      return Math.abs(w.getTileX() - c.getX()) + Math.abs(w.getTileY() - c.getY());
   }

   /**
    * Draws a wall ring around the tower and the worker with the cursor keys in path mode, starting
    * from the cursor cell given.
    */
   static void wallIn(Combatant tower, Wanderer worker, int[] cursor) {
      int[] box = ringAround(tower, worker);
      moveCursor(cursor, box[0], box[1]);
      // Path mode is turned on at the ring's top-left corner. The sides are then traced clockwise,
      // ending back at that corner so the ring closes.
      GameHarness.key(GameHarness.FIRE); // path mode on
      moveCursor(cursor, box[2], box[1]);
      moveCursor(cursor, box[2], box[3]);
      moveCursor(cursor, box[0], box[3]);
      moveCursor(cursor, box[0], box[1]);
   }

   /** The cells (x0, y0, x1, y1) of the smallest ring holding the tower and the worker. */
   static int[] ringAround(Combatant tower, Wanderer worker) {
      // The tower covers size cells starting at its centre minus its radius. With x 10, radius 1
      // and size 3 it covers 9 to 11. With a worker at 13, the ring runs from 8 to 14.
      int left = tower.getX() - tower.getRadius(), top = tower.getY() - tower.getRadius(), size = tower.type.size;
      return new int[] { Math.min(left, worker.getTileX()) - 1, Math.min(top, worker.getTileY()) - 1,
            Math.max(left + size - 1, worker.getTileX()) + 1, Math.max(top + size - 1, worker.getTileY()) + 1 };
   }

   /** The cursor cell a level starts with. */
   static int[] startCursor() {
      // The middle cell of the map. A map 30 wide starts the cursor at x 15.
      return new int[] { LevelLoader.mapWidth >> 1, LevelLoader.mapHeight >> 1 };
   }

   static void moveCursor(int[] cursor, int x, int y) {
      // x is moved before y, so a move that changes one coordinate is one straight stroke. The
      // caller's array is updated to the cursor's new cell.
      for (; cursor[0] < x; cursor[0]++) GameHarness.key(GameHarness.RIGHT);
      for (; cursor[0] > x; cursor[0]--) GameHarness.key(GameHarness.LEFT);
      for (; cursor[1] < y; cursor[1]++) GameHarness.key(GameHarness.DOWN);
      for (; cursor[1] > y; cursor[1]--) GameHarness.key(GameHarness.UP);
   }

   /** Runs the game's own update loop ahead of the clock, holding the MIDlet as its loop does. */
   static void fastForward(int ms) {
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         for (int done = 0; done < ms; done += 20) {
            // Each step moves the start time 20 ms earlier before one update. 500 ms is 25
            // updates.
            Platform.startTime -= 20;
            Constants.defaultBehavior.update(Platform.elapsedMillis());
         }
      }
   }

   static void fastForwardUntil(BooleanSupplier done, int maxMs) {
      // The condition is checked before each 20 ms step, so up to maxMs plus one step of play may
      // run.
      for (int t = 0; !done.getAsBoolean(); t += 20) {
         if (t > maxMs) throw new AssertionError("not reached in " + maxMs + " ms of play");
         fastForward(20);
      }
   }

   static void waitUntil(BooleanSupplier done, int maxMs) {
      for (long end = System.currentTimeMillis() + maxMs; !done.getAsBoolean(); GameHarness.pause(20)) {
         if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + maxMs + " ms");
      }
   }
}
