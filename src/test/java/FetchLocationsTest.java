/*
 * Checks, in method-name order, that a logged-in fetch from the local server fills GameScreen's
 * area, cameras and markers and draws their icons. t1 leaves the game online on the map, state 22,
 * and t2 starts from there. t3 only feeds a markup string to the parser.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5, fetching locations from the server stand-in (stubs/server/locations.xml): the message
 * dialog, the area, each camera with its clue, the markers, and their icons on the map; fetching
 * the same list again shows no message and tours no camera.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FetchLocationsTest {

   @BeforeClass
   public static void boot() {
      // The server starts only once per JVM, since GameHarness keeps a started flag. The port must
      // match the one the game connects to.
      GameHarness.startServer(1337);
      OnlineDriver.bootToStartScreen();
   }

   @Test
   public void t1_theListIsShownOnTheMap() {
      OnlineDriver.goOnline("agent", "secret", true);
      OnlineDriver.waitForDialog(17);
      // The left soft key closes the server's message dialog 17, which leaves the map, state 22,
      // on top.
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(22);
      assertEquals(4, GameScreen.currentArea);
      assertEquals(5, GameScreen.cameraCount);
      CameraSite first = GameScreen.cameras[0];
      // All fields go into one string so a single assert shows every mismatch. The floats print in
      // Java's own form, so a radius of 60 reads 60.0.
      assertEquals("1 59.338 18.075 60.0 0 1 1 false Under the bridge", first.id + " " + first.lat + " " + first.lng
            + " " + first.radius + " " + first.state + " " + first.difficulty + " " + first.levelId + " " + first.underAttack + " " + first.text);
      CameraSite third = GameScreen.cameras[2];
      assertEquals("3 2 3 true Roof of the bank", third.id + " " + third.state + " " + third.levelId + " " + third.underAttack + " " + third.text);
      assertEquals(2, GameScreen.markerCount);
      assertEquals(3, GameScreen.markers[1].type);
      // the four discovered cameras (state 1..3) and both markers are drawn on the map
      int icons = 0;
      int markers = 0;
      Component map = OnlineDriver.mapScroller().getChild(0);
      for (int i = 0; i < map.childCount(); i++) {
         icons += map.getChild(i) instanceof StatusIcon ? 1 : 0;
         // Marker images start at id 70 (type 1 is image 70, type 3 is image 72), so this counts
         // markers apart from other images.
         markers += map.getChild(i) instanceof ImageWidget && ((ImageWidget) map.getChild(i)).imageId >= 70 ? 1 : 0;
      }
      assertEquals(4, icons);
      assertEquals(2, markers);
      assertEquals(4, GameScreen.changedCount);
   }

   @Test
   public void t2_theSameListAgainShowsNoMessageAndToursNothing() {
      OnlineDriver.mainMenu(1);
      GameHarness.waitFor(22);
      assertEquals(5, GameScreen.currentArea);
      OnlineDriver.mainMenu(1);
      OnlineDriver.answerPrompt("agent", "secret", true);
      OnlineDriver.until(() -> GameScreen.currentArea == 4 && GameHarness.top() == 22);
      // The pause gives any message or tour time to begin; top staying 22 shows that none did.
      GameHarness.pause(500);
      assertEquals(22, GameHarness.top());
      assertEquals(5, GameScreen.cameraCount);
      assertEquals(0, GameScreen.changedCount);
   }

   @Test
   public void t3_siblingElementsAreParsedAsSiblings() {
      MarkupNode root = Tween.parse(new ByteStream(("<response><area map_id=\"4\"><camera id=\"1\"/><camera id=\"2\"/></area>"
            + "<message>hi</message></response>").getBytes()));
      assertEquals(2, root.children.size);
      assertEquals("area 2 message hi", root.getChild(0).tag + " " + root.getChild(0).children.size + " "
            + root.getChild(1).tag + " " + root.getChild(1).text);
   }
}
