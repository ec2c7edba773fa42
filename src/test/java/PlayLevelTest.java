/*
 * Plays levels end to end through GameHarness and LevelDriver keys, taps and fast-forwards, and
 * also calls the level classes directly (PlayField, RouteNode, Wave, Seeker, MovingEntity) on
 * hand-built input. The class setup reaches the offline map once. Tests run in name order and
 * share one running game, so @Before first brings a level left by the previous test back to the
 * map. Tests that set static level state by hand synchronize on the current MIDlet object while
 * they do so. They also swap GameScreen.levelRow only for the reset and then put it back.
 */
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
 * every level row LevelLoader reads; and the level's rules on plain input, straight on its classes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {

   /**
    * Runs once for the whole class, so every test after the first begins wherever the previous one
    * stopped, and backToMap has to handle that.
    */
   @BeforeClass
   public static void toOfflineMap() {
      GameHarness.boot(4);
      LevelDriver.toOfflineMap();
   }

   /** Back on the map after a level: the end fade runs out, then the score screen's continue. */
   @Before
   public void backToMap() {
      // The three checks run in order, and each one sees the state the previous step left behind.
      // A test that ended mid-level (state 26) therefore falls through all three: it runs out at
      // 28, then reaches 11, then presses continue.
      if (Clock.top() == 26) LevelDriver.fastForwardUntil(() -> Clock.top() != 26, 200000);
      if (Clock.top() == 28) LevelDriver.fastForwardUntil(() -> Clock.top() == 11, 10000);
      if (Clock.top() == 11) {
         // The continue key depends on the result: FIRE after a win, SOFT_RIGHT after a loss.
         // Either way the game is expected to land in state 22.
         GameHarness.key(PlayField.won ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
         GameHarness.waitFor(22);
      }
   }

   @Test
   public void aSiteLevelIsWonByWallingInATowerWithItsWorker() {
      LevelDriver.playSite(0);
      // The level played is the one SiteTable gives for site 0's free slot, and
      // GameScreen.levelRow holds that row id.
      assertEquals(SiteTable.getLevelId(0, SiteTable.getFreeSlot(0)), GameScreen.levelRow);
      // The starting lives must equal column 5 of this level's 12-int row in resource 16.
      assertEquals(levelRow(GameScreen.levelRow)[5], PlayField.lives);
      assertTrue("intro tour", PlayField.introActive);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
      assertEquals("no wave during the tour", 0, GameDataStore.getMoverList().size);

      // The range is read before walling in, so the level-up that follows can be seen as a larger
      // range.
      Combatant tower = (Combatant) GameDataStore.getCombatantList().get(0);
      int range = tower.getRange();
      // Before the wall is drawn the tower is off a valid tile; closing a ring around it and its
      // nearest worker must turn this true.
      assertFalse(tower.onValidTile);
      LevelDriver.wallIn(tower, LevelDriver.nearestWorker(tower), LevelDriver.startCursor());
      LevelDriver.waitUntil(() -> tower.onValidTile, 4000);
      assertTrue("an enclosed region", PlayField.getRegionCount() > 0);
      LevelDriver.fastForwardUntil(() -> tower.getRange() > range, 15000);
      // With one worker in the enclosed region the tower's cap is 2.
      assertEquals("cap: one worker in the region", 2, tower.maxLevel);

      int lives = PlayField.lives;
      // The predicate asserts on every fast-forward step, not just at the end. With maxLevel 2 the
      // range may never pass type.ranges[1]. It returns true once the level leaves state 26.
      LevelDriver.fastForwardUntil(() -> {
         assertTrue("no level past the top", tower.getRange() <= tower.type.ranges[tower.maxLevel - 1]);
         return Clock.top() != 26;
      }, 120000);
      assertEquals(28, Clock.top());
      assertTrue(PlayField.won);
      // Leaks may have cost lives, but the level was still won with at least one left.
      assertTrue(PlayField.lives > 0 && PlayField.lives <= lives);
      assertTrue("kill rewards", PlayField.bonusScore > 0);
   }

   @Test
   public void bAnUnguardedLevelLosesALifePerLeakAndIsLost() {
      LevelDriver.playSite(0);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
      int lives = PlayField.lives;
      LevelDriver.fastForwardUntil(() -> PlayField.lives < lives, 120000);
      // Exactly one life per leak: the first drop is from lives to lives - 1.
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
         // The row id is saved here and restored after the loop, so the later tests and the
         // running game still see the site's row.
         int saved = GameScreen.levelRow;
         for (int id = 0; id < 132; id++) {
            GameScreen.levelRow = id;
            // reset loads whatever row GameScreen.levelRow names, which is why the id is set just
            // before.
            PlayField.reset();
            String at = "level " + id;
            // The tile array covers the whole map, e.g. a 20 by 16 map needs 320 entries.
            assertEquals(at, LevelLoader.mapWidth * LevelLoader.mapHeight, GameDataStore.getTileTypes().length);
            assertTrue(at, GameDataStore.getWaveList().size > 0 && PlayField.lives > 0);
            assertTrue(at, GameDataStore.getCombatantList().size > 0 && GameDataStore.getWandererList().size > 0);
            if (id < 12) continue; // test levels, and the tutorial stages that StageDirector gates
            // There is no defence, so the battle is stepped frame by frame for at most 15000
            // frames until updateBattleState reports it over.
            for (int f = 0; f < 15000 && !PlayField.updateBattleState(); f++) PlayField.updateFrame();
            // Every wave must count as completed, meaning its movers found a route to the end.
            assertEquals(at, GameDataStore.getWaveList().size, Wave.completedCount);
            assertFalse(at, PlayField.won);
         }
         GameScreen.levelRow = saved;
      }
   }

   /** Aim angles, route search and a wave's origin on plain input, straight on the game's classes. */
   @Test
   public void cRoutesAimAndWaveOriginsOnPlainInput() {
      // Angles come back in whole degrees. (0,0) to (1,2) is about 63.4 degrees, so the result is
      // 63.
      assertEquals(45, GeometryUtil.atan2Degrees(0, 0, 1, 1));
      assertEquals(63, GeometryUtil.atan2Degrees(0, 0, 1, 2));
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         loadLevel(12);
         RouteNode.clearAll();
         // The third argument is the id findById looks up: id 1 is the node at (10,10) and id 0
         // the node at (4,4).
         RouteNode.spawn(10, 10, 1, 0); // ids not in list order
         RouteNode.spawn(4, 4, 0, 2);
         RouteNode.spawn(2, 8, 2, 1);
         RouteNode a = RouteNode.findById(1), b = RouteNode.findById(0);
         a.addNeighbor(b);
         b.addNeighbor(RouteNode.findById(2));
         // The path holds just a and b. The route stops at b even though b links on to node 2.
         assertEquals("a route ends at its target, linked on or not", 2, RouteNode.findPath(a, b).size());

         GameDataStore.getWaveList().clear();
         GameDataStore.getWaveList().add(new Wave(1000, 0, 1, 1, 0, 1000, 0));
         GameDataStore.getWaveList().add(new Wave(99999, 0, 1, 1, 0, 1000, 1));
         // Both levels are zeroed so that only the origin's change to -1 shows after the tick.
         a.level = b.level = 0;
         Wave.tickAll(); // the first wave is made ready
         // After one tick only a is marked as an origin: level -1 and the icon of enemy entry 0. b
         // keeps level 0 and icon -1.
         assertEquals("the wave's origin counts it", -1, a.level);
         assertEquals(LevelLoader.getEntry(0).iconId, a.iconId);
         assertEquals(0, b.level);
         assertEquals(-1, b.iconId);
      }
   }

   /** A seeker's splash, a follower on a diagonal route and a flyer heading up and left. */
   @Test
   public void cShotsAndMoversOnPlainInput() {
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         loadLevel(12);
         // With the combatants removed, only the seeker's splash changes the movers' health.
         GameDataStore.getCombatantList().clear(); // no tower in the way
         RouteNode.clearAll();
         RouteNode.spawn(4, 4, 0, 0);
         RouteNode.spawn(12, 12, 1, 2);
         RouteNode from = RouteNode.findById(0), to = RouteNode.findById(1);
         from.addNeighbor(to);
         EnemyType runner = LevelLoader.getEntry(0);
         ObjectVector movers = GameDataStore.getMoverList();
         movers.clear();

         MovingEntity near = new MovingEntity(from, to, runner, null, 0, 0), far = new MovingEntity(from, to, runner, null, 0, 1);
         // Positions are 16.16 fixed point: (8 << 16) + 32768 is 8.5 tiles, the centre of tile 8.
         // far sits four fifths of the splash radius to the right of near.
         int radius = Seeker.getSplashRadius(0), at = (8 << 16) + 32768;
         near.posX = near.posY = far.posY = at;
         far.posX = at + radius * 4 / 5;
         movers.add(near);
         movers.add(far);
         // The seeker starts one tile (65536) left of the target point and hits it within ten
         // steps, dealing 10 damage at the centre.
         Seeker seeker = new Seeker(at - 65536, at, at, at, radius, 10, false);
         for (int i = 0; i < 10; i++) seeker.step();
         assertEquals("full power at the centre", runner.maxHealth - 10, near.health);
         assertTrue("less towards the rim", far.health > near.health && far.health < runner.maxHealth);

         movers.clear();
         GameDataStore.getWaveList().clear();
         GameDataStore.getWaveList().add(new Wave(0, 0, 2, 0, 1, 1000, 0));
         MovingEntity lead = new MovingEntity(from, to, runner, null, 0, 0), next = new MovingEntity(from, to, runner, lead, 0, 1);
         // lead stands on (7.5, 7.5) and next on (6.5, 6.5), so next's step towards lead is
         // diagonal.
         lead.posX = lead.posY = (7 << 16) + 32768;
         next.posX = next.posY = (6 << 16) + 32768;
         movers.add(lead);
         movers.add(next);
         ObjectVector cells = PlayField.getPendingFills();
         cells.clear();
         // The two pending cells beside that diagonal, (6,7) and (7,6), are both expected to be
         // cleared by one advance.
         cells.add(new PathNode(6, 7, false));
         cells.add(new PathNode(7, 6, false));
         next.advance();
         assertEquals("a diagonal follower tramples both side cells", 0, cells.size);

         MovingEntity flyer = new MovingEntity(to, from, LevelLoader.getEntry(1), null, 0, 0);
         int x0 = flyer.posX, y0 = flyer.posY;
         // The flyer runs from the node at (12,12) towards (4,4). The loop stops once it has moved
         // 6 tiles (6 << 16) on either axis, or after 5000 steps.
         for (int i = 0; i < 5000 && Math.max(x0 - flyer.posX, y0 - flyer.posY) < 6 << 16; i++) flyer.advance();
         assertTrue("the flyer's legs alternate between the axes", flyer.posX < x0 && flyer.posY < y0);
      }
   }

   @Test
   public void dAWallDraggedWithThePointerEnclosesARegion() {
      LevelDriver.playSite(0);
      LevelDriver.fastForwardUntil(() -> !PlayField.introActive, 20000);
      for (int i = 0; i < GameDataStore.getCombatantList().size; i++) {
         Combatant tower = (Combatant) GameDataStore.getCombatantList().get(i);
         int[] box = LevelDriver.ringAround(tower, LevelDriver.nearestWorker(tower));
         // The box is closed back on its first corner, so the drag traces all four sides.
         int[][] corners = { { box[0], box[1] }, { box[2], box[1] }, { box[2], box[3] }, { box[0], box[3] }, { box[0], box[1] } };
         int[][] screen = new int[5][];
         boolean onScreen = true;
         for (int c = 0; c < 5; c++) {
            screen[c] = new int[] { PlayField.toScreenX(corners[c][0] << 16) + 7, PlayField.toScreenY(corners[c][1] << 16) + 7 };
            // A corner counts as on screen only inside the view width and outside a 21-pixel band
            // at the top and bottom.
            onScreen &= screen[c][0] > 0 && screen[c][0] < Viewport.width && screen[c][1] > 21 && screen[c][1] < Viewport.height - 21;
         }
         // Towers whose ring would leave the screen are skipped. The first tower that fits is
         // used, and the test fails if none does.
         if (!onScreen) continue;
         assertFalse(tower.onValidTile);
         GameHarness.canvas().pointerPressed(screen[0][0], screen[0][1]);
         for (int[] p : screen) {
            // The 60 pauses let the game see each pointer event separately.
            GameHarness.pause(60);
            GameHarness.canvas().pointerDragged(p[0], p[1]);
         }
         GameHarness.pause(60);
         GameHarness.canvas().pointerReleased(screen[0][0], screen[0][1]);
         LevelDriver.waitUntil(() -> tower.onValidTile, 4000);
         assertTrue(PlayField.getRegionCount() > 0);
         return;
      }
      throw new AssertionError("no tower with its ring on screen");
   }

   private static void loadLevel(int id) {
      // GameScreen.levelRow is swapped only for the reset, because reset reads the row from it.
      int saved = GameScreen.levelRow;
      GameScreen.levelRow = id;
      PlayField.reset();
      GameScreen.levelRow = saved;
   }

   private static int[] levelRow(int id) {
      // Resource 16 holds rows of 12 ints, each starting with its level id. The first row whose id
      // matches is returned as a copy.
      int[] rows = ResourceLoader.readInts(16);
      for (int i = 0; i < rows.length; i += 12) {
         if (rows[i] == id) return java.util.Arrays.copyOfRange(rows, i, i + 12);
      }
      throw new AssertionError("no row " + id);
   }
}
