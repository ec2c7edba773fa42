/*
 * Drives the online flow against failures: each test scripts, per request path, the replies
 * OnlineDriver's server gives in order, then walks the menus and checks the dialog shown and the
 * fields GameScreen fills in. Tests run in name order on one shared game. t1 needs the server not
 * yet serving, t2 starts it, and t3 and t4 first dismiss the dialog the previous test ended on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 and 5, the failures: no connection (and what it tells the user), the re-login after a
 * 401 (at most twice, then offline), a body that arrives in pieces (Content-Length) and the
 * parse's ranges, an unreadable list. OnlineDriver's scripted server answers on port 1337, started only after the
 * no-connection test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerFaultsTest {

   /**
    * A successful login whose session key k1 must then appear in every fetch request.
    */
   static final String LOGIN = OnlineDriver.reply(200, "<response><login session_key=\"k1\"/></response>");

   @BeforeClass
   public static void boot() {
      OnlineDriver.bootToStartScreen();
   }

   @Test
   public void t1_noConnectionShowsItsDialogAndGoesBack() {
      // No server is serving yet, so the connection fails.
      OnlineDriver.goOnline("agent", "pw", false);
      OnlineDriver.waitForDialog(18);
      assertTrue(OnlineDriver.dialogText(), OnlineDriver.dialogText().contains("could not be reached"));
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(6);
   }

   @Test
   public void t2_a401IsRetriedWithTwoReloginsThenOffline() {
      // The server starts here; after this, each script call queues replies for one path, used in
      // order.
      OnlineDriver.serve(0);
      OnlineDriver.script("/device/login", LOGIN, LOGIN, LOGIN);
      String no = OnlineDriver.reply(401, "<error/>");
      // Three 401s in a row: after the first two the game logs in again, and after the third it
      // gives up.
      OnlineDriver.script("/device/get_locations", no, no, no);
      OnlineDriver.goOnline("agent", "pw", false);
      OnlineDriver.waitForDialog(15);
      assertEquals(5, GameScreen.currentArea);
      String login = "GET http://server.example/device/login?login=agent&password=pw&imei=AA-BBBBBB-CCCCCC-D-EE"
            + "&format=xml&api_key=YOUR_API_KEY HTTP/1.0";
      String fetch = "GET http://server.example/device/get_locations?session_key=k1&format=xml HTTP/1.0";
      // The requests alternate login and fetch three times: the first attempt plus two re-logins.
      assertEquals(Arrays.asList(login, fetch, login, fetch, login, fetch), OnlineDriver.requests);
   }

   @Test
   public void t3_aBodyInPiecesIsReadToItsLengthAndAnUnreadableListGoesOffline() {
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(22);
      // an unknown map id means map 4; state and marker type are held to their ranges
      String list = "<response><message>m</message><area map_id=\"9\"><camera id=\"8\" lat=\"59.34\" lng=\"18.07\""
            + " radius=\"30\" state=\"1\" level_id=\"2\"><clue>Kiosk</clue></camera><marker id=\"1\" lat=\"59.336\""
            + " lng=\"18.07\" type=\"0\"/><camera id=\"9\" lat=\"59.335\" lng=\"18.08\" radius=\"30\" state=\"7\">"
            + "<clue>Quay</clue></camera></area></response>";
      String whole = OnlineDriver.reply(200, list);
      // The "~" marks where the reply is split, 40 characters before its end, so the body arrives
      // in two pieces and must be read up to its Content-Length.
      String split = whole.substring(0, whole.length() - 40) + "~" + whole.substring(whole.length() - 40);
      OnlineDriver.script("/device/login", LOGIN, LOGIN);
      // The second fetch gets a truncated, unreadable list.
      OnlineDriver.script("/device/get_locations", split, OnlineDriver.reply(200, "<response><camera"));
      OnlineDriver.mainMenu(1);
      OnlineDriver.answerPrompt("agent", "pw", false);
      OnlineDriver.waitForDialog(17);
      // Map id 9 is unknown, so the area falls back to 4.
      assertEquals(4, GameScreen.currentArea);
      assertEquals(2, GameScreen.cameraCount);
      // Camera 9's state 7 comes back as 3, and the marker's type 0 comes back as 1.
      assertEquals("Quay 3", GameScreen.cameras[1].text + " " + GameScreen.cameras[1].state);
      assertEquals(1, GameScreen.markers[0].type);

      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(22);
      OnlineDriver.mainMenu(1);
      // The first menu pick only returns to state 22; the second one asks for the login again.
      GameHarness.waitFor(22);
      OnlineDriver.mainMenu(1);
      OnlineDriver.answerPrompt("agent", "pw", false);
      OnlineDriver.waitForDialog(15);
      // The unreadable list sends the game to the offline area 5.
      assertEquals(5, GameScreen.currentArea);
   }

   @Test
   public void t4_aHeaderLineInPiecesAndAListOverEightKilobytesAreRead() {
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(22);
      StringBuilder list = new StringBuilder("<response><message>n</message><area map_id=\"4\">");
      // Ninety cameras of roughly 140 characters each push the body past eight kilobytes.
      for (int i = 1; i <= 90; i++) {
         list.append("<camera id=\"" + i + "\" lat=\"59.338\" lng=\"18.075\" radius=\"30\" state=\"0\" level_id=\"1\">"
               + "<clue>Clue " + i + "</clue></camera>");
      }
      // This time the split falls inside the Content-Length header line itself.
      OnlineDriver.script("/device/login", LOGIN.replace("Content-Length", "Content-Le~ngth"));
      OnlineDriver.script("/device/get_locations", OnlineDriver.reply(200, list + "</area></response>"));
      OnlineDriver.mainMenu(1);
      OnlineDriver.answerPrompt("agent", "pw", false);
      OnlineDriver.waitForDialog(17);
      assertEquals(90, GameScreen.cameraCount);
      assertEquals("Clue 90", GameScreen.cameras[89].text);
   }
}
