import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 13, the tutorial: the offline map that opens the tutorial's pages by itself, the four stages
 * (levels 8 to 11) with the hints StageDirector shows over their towers and workers, and the first
 * stage's wave held back until a tower is walled in with a worker, and the second stage going on once
 * its tower is moved into the marked area with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void aTheTutorialMapShowsEachStagesPageAndPlaysIt() {
      // Starts from the boot's intro screen (4); the later tests build on this one's state.
      GameHarness.key(GameHarness.FIRE); // "tutorial" on the intro
      GameHarness.waitFor(22);
      assertEquals(5, GameScreen.currentArea);
      for (int stage = 0; stage < 4; stage++) {
         // The page opens by itself on the tutorial map; up to 5000 ms is allowed.
         LevelDriver.fastForwardUntil(() -> Clock.top() == 23, 5000); // the page opens by itself
         assertEquals(8 + stage, GameScreen.levelRow);
         GameHarness.key(GameHarness.FIRE); // play
         GameHarness.waitFor(26);
         assertTrue(StageDirector.isSessionActive());
         // Only the second stage, the boost stage, starts with charges (5).
         assertEquals("charges to start with", stage == 1 ? 5 : 0, PlayField.boostCharges);
         assertFalse(PopupManager.instance.hasPopups());
         LevelDriver.fastForward(2000);
         // No hint at the start, one after 2000 ms: StageDirector shows it once the stage is
         // running.
         assertTrue("the stage's first hint", PopupManager.instance.hasPopups());

         GameHarness.key(GameHarness.SOFT_RIGHT);
         GameHarness.waitFor(30);
         // From the pause menu (30), four DOWNs reach the quit item.
         GameHarness.keys(GameHarness.DOWN, 4);
         GameHarness.key(GameHarness.FIRE); // quit the stage
         GameHarness.waitFor(33);
         GameHarness.key(GameHarness.SOFT_LEFT);
         GameHarness.waitFor(22);
         LevelDriver.fastForwardUntil(() -> Clock.top() == 23, 5000);
         GameHarness.key(GameHarness.DOWN);
         GameHarness.key(GameHarness.FIRE); // next page, or skip on the last one
         // The last stage's page has skip instead of next and leads back to the map (22).
         GameHarness.waitFor(stage < 3 ? 23 : 22);
      }
      assertFalse(HintManager.busy);
      LevelDriver.fastForwardUntil(HintManager::hasPendingMessages, 3000); // the map's closing hint
   }

   @Test
   public void bTheFirstStageHoldsItsWaveUntilATowerIsWalledInWithItsWorker() {
      LevelDriver.playSite(40); // the tutorial's marker on the offline map
      assertEquals(8, GameScreen.levelRow);
      // Ten seconds without a walled tower must bring no mover.
      LevelDriver.fastForward(10000);
      assertEquals(0, GameDataStore.getMoverList().size);
      Combatant tower = (Combatant) GameDataStore.getCombatantList().get(0);
      LevelDriver.wallIn(tower, LevelDriver.nearestWorker(tower), LevelDriver.startCursor());
      LevelDriver.waitUntil(() -> tower.onValidTile, 4000);
      LevelDriver.fastForwardUntil(() -> GameDataStore.getMoverList().size > 0, 30000);
      LevelDriver.fastForwardUntil(() -> Clock.top() == 11, 120000);
      assertTrue("the stage is won", PlayField.won);
      // Winning the first stage moves the tutorial on to level 9.
      assertEquals("the tutorial moves on", 9, GameScreen.levelRow);
   }

   @Test
   public void cAChargeBoostsTheTowerUnderTheCursorForEightSeconds() {
      // Carries on from the previous test's score screen, if still on it.
      if (Clock.top() == 11) GameHarness.key(PlayField.won ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
      LevelDriver.fastForwardUntil(() -> Clock.top() == 23, 10000);
      assertEquals(9, GameScreen.levelRow); // the boost stage, with five charges
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(26);
      Combatant tower = (Combatant) GameDataStore.getCombatantList().get(0);
      LevelDriver.waitUntil(() -> tower.onValidTile, 2000);
      int range = tower.getRange();
      LevelDriver.moveCursor(LevelDriver.startCursor(), tower.getX(), tower.getY());
      GameHarness.key(GameHarness.SOFT_LEFT); // boost the tower under the cursor
      // One of the five charges is used.
      assertEquals(4, PlayField.boostCharges);
      int boosted = tower.getRange();
      // A boosted tower jumps to the range at ranges[boostLevels].
      assertEquals(tower.type.ranges[tower.type.boostLevels], boosted);
      assertTrue(boosted > range);
      // 8200 ms is just past the eight-second boost.
      LevelDriver.fastForward(8200);
      assertTrue("the boost has run out", tower.getRange() < boosted);
   }

   @Test
   public void dTheSecondStageGoesOnOnceItsTowerIsMovedWithKeys() {
      LevelDriver.fastForwardUntil(() -> StageDirector.hintedCombatant == 0, 3000); // "move this tower"
      Combatant tower = (Combatant) GameDataStore.getCombatantList().get(0);
      // The previous test left the cursor on this tower.
      int[] cursor = { tower.getX(), tower.getY() }; // where the boost left the cursor
      GameHarness.key(GameHarness.FIRE); // pick it up
      LevelDriver.moveCursor(cursor, 7, 11); // the tower moves with the cursor
      // The tower is accepted within 3 tiles of the target on each axis.
      LevelDriver.waitUntil(() -> Math.abs(tower.getX() - 7) < 3 && Math.abs(tower.getY() - 11) < 3, 2000);
      GameHarness.key(GameHarness.FIRE); // drop it in the marked area
      LevelDriver.fastForward(100);
      assertEquals("the hint for the second tower", 1, StageDirector.hintedCombatant);
   }
}
