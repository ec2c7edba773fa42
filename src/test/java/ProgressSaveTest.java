import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 14, progress saved and loaded across restarts: the game saves through its own paths ("don't
 * show again", the level's end), then its boot root (what a restart runs) loads the stored record
 * back into cleared fields; a record of another version is ignored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressSaveTest {

   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void aProgressOfAWonLevelIsLoadedAfterARestart() {
      // Choosing "don't show again" on the intro is one of the saves this test relies on.
      GameHarness.keys(GameHarness.DOWN, 2);
      GameHarness.key(GameHarness.FIRE); // don't show the intro again
      GameHarness.waitFor(6);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE); // play offline
      GameHarness.waitFor(22);
      LevelDriver.playSite(0);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
      Combatant tower = (Combatant) GameDataStore.getCombatantList().get(0);
      LevelDriver.wallIn(tower, LevelDriver.nearestWorker(tower), LevelDriver.startCursor());
      // The won level's end saves the score, charges and the slot.
      LevelDriver.fastForwardUntil(() -> Clock.top() == 11, 150000);
      assertTrue(PlayField.won);
      int score = GameScreen.score, charges = GameScreen.carriedCharges;
      assertTrue(score > 0);
      assertTrue("the site's first slot is won", SiteTable.slotWon[0]);

      restartWith(() -> {
         GameScreen.score = 0;
         // Set to -1 rather than 0 so a loaded value of 0 still differs from the cleared one.
         GameScreen.carriedCharges = -1;
         GameScreen.introSeen = false;
         SiteTable.slotWon[0] = false;
      });
      GameHarness.waitFor(6); // the start screen: the intro stays off
      assertEquals(score, GameScreen.score);
      assertEquals(charges, GameScreen.carriedCharges);
      assertTrue(SiteTable.slotWon[0]);
   }

   @Test
   public void bARecordOfAnotherVersionIsIgnored() {
      ByteStream old = new ByteStream();
      // A version tag other than the game's own, so loading skips the record and the cleared
      // fields stay cleared.
      old.writeString("CCTV_1.0.17_40");
      old.writeString("IMEI");
      old.flip();
      SaveStore.saveToStore(old);
      restartWith(() -> {
         GameScreen.introSeen = false;
         SiteTable.slotWon[0] = false;
      });
      // With the record ignored introSeen stays false, so the intro (4) shows as on a first run.
      GameHarness.waitFor(4); // a first run's intro
      assertEquals(0, GameScreen.score);
      assertFalse(SiteTable.slotWon[0]);
   }

   /** Clears fields, then runs the game's boot root, which loads the saved record, as a restart does. */
   private static void restartWith(Runnable clear) {
      // The fields are cleared and the boot root run under the MIDlet's monitor, as the restart
      // happens in one step.
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         clear.run();
         Constants.defaultBehavior.reset();
      }
   }
}
