/*
 * Walks the online flow in method-name order against the local server. t1 leaves the game on the
 * start screen, state 6, and t2 then logs in from there. t3 builds a login URL directly, with no
 * screen involved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4, going online against the server stand-in: the prompt, the terms, the IMEI consent, the
 * login and password boxes and the login; declining, cancelling a box and a refused login lead
 * back to the start screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoOnlineTest {

   @BeforeClass
   public static void boot() {
      GameHarness.startServer(1337);
      OnlineDriver.bootToStartScreen();
   }

   @Test
   public void t1_declineCancelAndRefusedLoginReturnToStartScreen() {
      GameHarness.key(GameHarness.FIRE);
      OnlineDriver.waitForDialog(22);
      // The right soft key declines the online prompt and returns to the start screen, state 6.
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(6);

      GameHarness.key(GameHarness.FIRE);
      OnlineDriver.waitForDialog(22);
      GameHarness.key(GameHarness.SOFT_LEFT);
      // Accepting moves to state 5; LEFT then FIRE chooses its other button, which raises dialog
      // 11.
      GameHarness.waitFor(5);
      GameHarness.key(GameHarness.LEFT);
      GameHarness.key(GameHarness.FIRE);
      OnlineDriver.waitForDialog(11);
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(14);
      assertSame(TextInputScreen.textBox, TextInputScreen.display.getCurrent());
      assertEquals(ResourceLoader.getString(372), TextInputScreen.textBox.getTitle());
      // Cancelling the login box, state 14, drops the whole flow back to the start screen.
      OnlineDriver.command(TextInputScreen.cancelCommand);
      GameHarness.waitFor(6);

      // Terms and consent are asked once; an empty password is refused by the server.
      GameHarness.key(GameHarness.FIRE);
      OnlineDriver.waitForDialog(22);
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(14);
      OnlineDriver.enter("agent");
      GameHarness.waitFor(15);
      assertEquals(ResourceLoader.getString(373), TextInputScreen.textBox.getTitle());
      // Constraints mix an input mode with flags, so PASSWORD is masked out before comparing.
      assertEquals(TextField.PASSWORD, TextInputScreen.textBox.getConstraints() & TextField.PASSWORD);
      OnlineDriver.enter("");
      OnlineDriver.waitForDialog(13);
      assertEquals("Wrong login name or password.", OnlineDriver.dialogText());
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(6);
   }

   @Test
   public void t2_loginShowsTheServersListOnTheMap() {
      OnlineDriver.goOnline("agent", "secret", true);
      OnlineDriver.waitForDialog(17);
      // Peek(1) is the state under the top, so dialog 17 sits over the map, state 22.
      assertEquals(22, Clock.peek(1));
      assertEquals(4, GameScreen.currentArea);
      assertEquals(5, GameScreen.cameraCount);
   }

   @Test
   public void t3_theLoginsValuesAreUrlEncoded() {
      ApiRequest profile = new ApiRequest();
      profile.login = "\u00c5sa Berg";
      profile.password = "a&b=c%";
      // Å becomes its UTF-8 bytes %C3%85, the space becomes %20 rather than +, and &, = and % are
      // escaped so the password cannot split the query.
      assertEquals("login?login=%C3%85sa%20Berg&password=a%26b%3Dc%25&imei=AA-BBBBBB-CCCCCC-D-EE&format=xml&api_key=YOUR_API_KEY",
            profile.buildLoginUrl());
   }
}
