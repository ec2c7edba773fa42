import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 8, playing a level: reached from the offline map (site marker, info panel, play), walls drawn
 * with the keys, a worker levelling the walled-in tower, waves, kills, win and loss, the intro tour;
 * and every level row LevelLoader reads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {

   @BeforeClass
   public static void toOfflineMap() {
      GameHarness.boot(4);
      LevelDriver.toOfflineMap();
   }

   /** Back on the map after a level: the end fade runs out, then the score screen's continue. */
   @Before
   public void backToMap() {
      if (Clock.top() == 26) LevelDriver.fastForwardUntil(() -> Clock.top() != 26, 200000);
      if (Clock.top() == 28) LevelDriver.fastForwardUntil(() -> Clock.top() == 11, 10000);
      if (Clock.top() == 11) {
         GameHarness.key(PlayField.won ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
         GameHarness.waitFor(22);
      }
   }

   @Test
   public void aSiteLevelIsWonByWallingInATowerWithItsWorker() {
      LevelDriver.playSite(0);
      assertEquals(UnitTable.getSpriteFrame(0, UnitTable.getFreeSlot(0)), GameScreen.hintY);
      assertEquals(levelRow(GameScreen.hintY)[5], PlayField.lives);
      assertTrue("intro tour", PlayField.introActive);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
      assertEquals("no wave during the tour", 0, GameDataStore.getPrimaryList().size);

      Combatant tower = (Combatant) GameDataStore.getTimerList().get(0);
      int range = tower.getSpeed();
      assertFalse(tower.onValidTile);
      LevelDriver.wallIn(tower, LevelDriver.nearestWorker(tower), LevelDriver.startCursor());
      LevelDriver.waitUntil(() -> tower.onValidTile, 4000);
      assertTrue("an enclosed region", PlayField.getVisitedCount() > 0);
      LevelDriver.fastForwardUntil(() -> tower.getSpeed() > range, 15000);
      assertEquals("cap: one worker in the region", 2, tower.maxLevel);

      int lives = PlayField.lives;
      LevelDriver.fastForwardUntil(() -> Clock.top() != 26, 120000);
      assertEquals(28, Clock.top());
      assertTrue(PlayField.won);
      assertTrue(PlayField.lives > 0 && PlayField.lives <= lives);
      assertTrue("kill rewards", PlayField.bonusScore > 0);
   }

   @Test
   public void bAnUnguardedLevelLosesALifePerLeakAndIsLost() {
      LevelDriver.playSite(0);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
      int lives = PlayField.lives;
      LevelDriver.fastForwardUntil(() -> PlayField.lives < lives, 120000);
      assertEquals("the first leak costs one life", lives - 1, PlayField.lives);
      LevelDriver.fastForwardUntil(() -> Clock.top() != 26, 120000);
      assertEquals(28, Clock.top());
      assertFalse(PlayField.won);
      assertEquals(0, PlayField.lives);
      assertEquals(0, PlayField.bonusScore);
   }

   /**
    * Every regular level row loads (the game's own level-load pass, as its "load levels" action
    * does), has waves whose movers find a route to their destination, and is lost with no defence.
    */
   @Test(timeout = 120000)
   public void cEveryLevelRowLoadsAndItsWavesReachTheirDestination() {
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         int saved = GameScreen.hintY;
         for (int id = 0; id < 132; id++) {
            GameScreen.hintY = id;
            PlayField.reset();
            String at = "level " + id;
            assertEquals(at, LevelLoader.mapWidth * LevelLoader.mapHeight, GameDataStore.getTileTypes().length);
            assertTrue(at, GameDataStore.getSlotList().size > 0 && PlayField.lives > 0);
            assertTrue(at, GameDataStore.getTimerList().size > 0 && GameDataStore.getCacheList().size > 0);
            if (id < 12) continue; // test levels, and the tutorial stages that StageDirector gates
            for (int f = 0; f < 15000 && !PlayField.updateBattleState(); f++) PlayField.updateFrame();
            assertEquals(at, GameDataStore.getSlotList().size, Shipment.completedCount);
            assertFalse(at, PlayField.won);
         }
         GameScreen.hintY = saved;
      }
   }

   @Test
   public void dAWallDraggedWithThePointerEnclosesARegion() {
      LevelDriver.playSite(0);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
      for (int i = 0; i < GameDataStore.getTimerList().size; i++) {
         Combatant tower = (Combatant) GameDataStore.getTimerList().get(i);
         int[] box = LevelDriver.ringAround(tower, LevelDriver.nearestWorker(tower));
         int[][] corners = { { box[0], box[1] }, { box[2], box[1] }, { box[2], box[3] }, { box[0], box[3] }, { box[0], box[1] } };
         int[][] screen = new int[5][];
         boolean onScreen = true;
         for (int c = 0; c < 5; c++) {
            screen[c] = new int[] { PlayField.toScreenX(corners[c][0] << 16) + 7, PlayField.toScreenY(corners[c][1] << 16) + 7 };
            onScreen &= screen[c][0] > 0 && screen[c][0] < MapViewport.width && screen[c][1] > 21 && screen[c][1] < MapViewport.height - 21;
         }
         if (!onScreen) continue;
         assertFalse(tower.onValidTile);
         GameHarness.canvas().pointerPressed(screen[0][0], screen[0][1]);
         for (int[] p : screen) {
            GameHarness.pause(60);
            GameHarness.canvas().pointerDragged(p[0], p[1]);
         }
         GameHarness.pause(60);
         GameHarness.canvas().pointerReleased(screen[0][0], screen[0][1]);
         LevelDriver.waitUntil(() -> tower.onValidTile, 4000);
         assertTrue(PlayField.getVisitedCount() > 0);
         return;
      }
      throw new AssertionError("no tower with its ring on screen");
   }

   private static int[] levelRow(int id) {
      int[] rows = ResourceLoader.readInts(16);
      for (int i = 0; i < rows.length; i += 12) {
         if (rows[i] == id) return java.util.Arrays.copyOfRange(rows, i, i + 12);
      }
      throw new AssertionError("no row " + id);
   }
}
