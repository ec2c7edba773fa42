import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 10, the end of a level played from the online map. A loss is not reported, counts a failed
 * try, and its score screen offers the retry; that retry is won, reported to the server stand-in
 * (the request read on its way there by OnlineDriver's server) and the answer raises the camera,
 * which the map then tours; the score screen shows the tally and continues to the map, and the next
 * win's tally counts from zero. The end's fade starts translucent over the level. The play field
 * ends each level itself once given its end condition (no lives left, or every wave delivered).
 * A camera copied for the map's comparison keeps its clue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

   @BeforeClass
   public static void boot() {
      GameHarness.startServer(1338);
      OnlineDriver.serve(1338);
      // The login and the list are the first two requests recorded.
      OnlineDriver.logIn();
      GameHarness.key(GameHarness.LEFT);
   }

   @Test
   public void t1_aLossIsNotReportedCountsATryAndItsScoreScreenOffersARetry() {
      play(0);
      // No lives left is the play field's loss condition.
      PlayField.lives = 0;
      end();
      GameHarness.waitFor(11);
      // The loss sent no report, so only the login and the list were recorded.
      assertEquals(2, OnlineDriver.requests.size()); // the login and the list only
      assertEquals(1, GameScreen.failedHacks);
      assertEquals("+0 " + ResourceLoader.getString(419), shown("livesBonusText"));
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(26);
      // The retry starts the level again with lives.
      assertTrue(PlayField.lives > 0);
   }

   @Test
   public void t2_aWinIsReportedTalliedAndTheRaisedCameraToured() {
      // Every wave counted as delivered is the win condition.
      Wave.completedCount = GameDataStore.getWaveList().size;
      end();
      GameHarness.waitFor(11);
      String report = OnlineDriver.requests.get(OnlineDriver.requests.size() - 1);
      // The score is 75 per life left, so 3 lives give 225. Two hack tries are reported: the loss
      // and this win.
      assertTrue(report, report.matches("GET http://server.example/device/hack\\?camera_id=2&score=" + 75 * PlayField.lives
            + "&tries_scan=1&tries_hack=2&scanned=0&level=2&session_key=\\w+&api_key=YOUR_API_KEY&format=xml HTTP/1.0"));
      assertTrue(OnlineDriver.requests.get(0).contains("&imei=35-209900-176148-1-23&"));
      assertEquals(2, GameScreen.cameras[1].state);
      assertEquals(0, GameScreen.failedHacks);
      assertEquals("+" + 75 * PlayField.lives + " " + ResourceLoader.getString(419), shown("livesBonusText"));
      // The tally is driven to its end before FIRE continues to the map.
      LevelDriver.fastForwardUntil(() -> (Boolean) shown("finished"), 30000); // the tally counts to its end

      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(22);
      // One camera was raised by the answer, and the map tours it until the count is back to 0.
      assertEquals(1, GameScreen.changedCount);
      OnlineDriver.until(() -> GameScreen.changedCount == 0);
   }

   @Test
   public void t3_theNextWinsTallyCountsFromZero() {
      OnlineDriver.settle(); // the view goes back to the keypad cursor after the tour
      // dy brings the first icon to the screen's vertical middle. The drag runs 20 px from the
      // right edge so it starts on the map, not on an icon.
      int dy = Viewport.height / 2 - OnlineDriver.iconOnScreen(0)[1], x = Viewport.width - 20;
      GameHarness.canvas().pointerPressed(x, 100); // the map dragged to bring the camera to the middle
      for (int i = 1; i <= 10; i++) {
         GameHarness.pause(40);
         // dy * i / 10 ends at exactly dy when i is 10, whatever the rounding of the steps before.
         GameHarness.canvas().pointerDragged(x, 100 + dy * i / 10);
      }
      GameHarness.pause(200);
      GameHarness.canvas().pointerReleased(x, 100 + dy);
      play(0);
      Wave.completedCount = GameDataStore.getWaveList().size;
      end();
      GameHarness.waitFor(11);
      assertEquals(0, shown("displayScore"));
   }

   @Test
   public void t4_aCopiedCameraKeepsItsClue() {
      CameraSite camera = new CameraSite(7, 0, 59.3f, 18.07f, 0, 1, 0, false, 0);
      camera.setText("behind the station");
      assertEquals("behind the station", camera.copy().text);
   }

   /** Opens the n-th camera of the map and plays its level. */
   static void play(int n) {
      OnlineDriver.tapIcon(n);
      GameHarness.waitFor(23);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(26);
   }

   /**
    * Skips the rest of the level's intro, waits for the play field to signal the end, sees the
    * level through the fade's first frames, skips the fade.
    */
   static void end() {
      OnlineDriver.until(LevelIntro::isIntroDone);
      GameHarness.key(GameHarness.FIRE);
      OnlineDriver.until(() -> GameHarness.top() == 28);
      // After 400 ms of the fade, more than half the pixels must still not be black, so the level
      // shows under it.
      GameHarness.pause(400);
      Image frame = Image.createImage(Viewport.width, Viewport.height);
      ((GameMidlet) MIDletBridge.getCurrentMIDlet()).paint(frame.getGraphics());
      int[] rgb = new int[Viewport.width * Viewport.height];
      frame.getRGB(rgb, 0, Viewport.width, 0, 0, Viewport.width, Viewport.height);
      assertTrue("the level shows under the fade", Arrays.stream(rgb).filter(c -> (c & 0xFFFFFF) != 0).count() > rgb.length / 2);
      // This second FIRE skips the rest of the fade.
      GameHarness.key(GameHarness.FIRE);
   }

   /** A text the score screen draws. */
   static Object shown(String name) {
      try {
         Field f = ScoreScreen.class.getDeclaredField(name);
         f.setAccessible(true);
         // The fields are static, so they are read with no owner.
         return f.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
