import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 3: the start screen's go online, play offline, info and exit; the dialogs' key focus and
 * yes/no results reaching the state below; a tap's x and y reaching the menu. Exit ends the game,
 * so that test runs last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartScreenTest {

   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void a_goOnlineInfoAndPlayOffline() {
      // Each test restarts on the start screen, so focus and dialogs never carry over.
      GameHarness.restart(true);
      GameHarness.key(GameHarness.FIRE); // ONLINE
      GameHarness.waitFor(33);
      assertEquals("go-online question", 22, Dialog.getCurrentScreen());
      assertEquals(5, Clock.peek(1));
      GameHarness.key(GameHarness.SOFT_RIGHT); // no
      GameHarness.waitFor(6);

      GameHarness.keys(GameHarness.DOWN, 2);
      GameHarness.key(GameHarness.FIRE); // INFO
      GameHarness.waitFor(33);
      assertEquals(12, Dialog.getCurrentScreen());
      assertEquals(6, Clock.peek(1));
      GameHarness.key(GameHarness.FIRE); // its one button
      GameHarness.waitFor(6);
      assertEquals(-1, Dialog.getCurrentScreen());

      GameHarness.key(GameHarness.DOWN); // the menu is built anew, from its first item
      GameHarness.key(GameHarness.FIRE); // OFFLINE
      GameHarness.waitFor(22);
      assertEquals(6, Clock.peek(1));
      assertEquals("offline area", 5, GameScreen.currentArea);
   }

   @Test
   public void b_dialogFireAnswersTheFocusedButton() {
      GameHarness.restart(true);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(33);
      // "no" has the focus, so FIRE declines and nothing changes.
      GameHarness.key(GameHarness.FIRE); // "no" has the focus at first
      GameHarness.waitFor(6);

      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(33);
      // LEFT moves the focus onto "yes".
      GameHarness.key(GameHarness.LEFT);
      GameHarness.key(GameHarness.FIRE); // yes: the terms panel of state 5
      GameHarness.waitFor(5);
      assertEquals(6, Clock.peek(1));
      assertEquals(-1, Dialog.getCurrentScreen());
   }

   @Test
   public void c_tapOnAnItemRunsIt() {
      GameHarness.restart(true);
      Component info = MenuRouter.grid.getChild(2);
      // The centre is the sum of the nested bounds' offsets plus half the item's width and height.
      int x = ScreenViews.mainView.bounds[0] + MenuRouter.grid.bounds[0] + info.bounds[0] + info.bounds[2] / 2;
      int y = ScreenViews.mainView.bounds[1] + MenuRouter.grid.bounds[1] + info.bounds[1] + info.bounds[3] / 2;
      GameHarness.tap(x, y);
      GameHarness.waitFor(33);
      assertEquals("INFO's dialog", 12, Dialog.getCurrentScreen());
   }

   /** The debug start menu's cycling entries move only by a drag that starts on them. */
   @Test
   public void ca_aCyclingEntryMovesByADragStartedOnIt() {
      CyclingLabel entry = new CyclingLabel("LEVEL {}");
      entry.setCount(5);
      // 100 px wide with 5 entries gives 20 px per entry.
      entry.bounds[2] = 100;
      entry.bounds[3] = 20;
      // A move with no press first is not handled and leaves the value at 0.
      assertEquals("a move alone", 0, entry.handlePointer(67, 150, 5));
      assertEquals(0, entry.state.values[1]);
      assertEquals(1, entry.handlePointer(64, 10, 5));
      entry.handlePointer(67, 50, 5);
      // A drag from x 10 to 50 is 40 px, two entries at 20 px each.
      assertEquals("two entries on", 2, entry.state.values[1]);
   }

   @Test
   public void d_exitAsksFirstThenExitsOnYes() {
      GameHarness.restart(true);
      GameHarness.exitAsksFirst(6);
   }
}
