import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Job 15: the host pauses and resumes the MIDlet (outside a level the screen stays; a level comes
 * back under its pause menu), and the screen turned to landscape and back: the
 * game keeps its portrait view, turns the arrow keys and taps with it.
 */
public class PauseResizeTest {

   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void pauseAndResumeOutsideAndInsideALevel() throws Exception {
      GameHarness.restart(false);
      // Outside a level a pause and resume must leave the same screen on top (4) with keys still
      // working, which the FIRE presses below then prove.
      MIDletBridge.getMIDletAccess().pauseApp();
      GameHarness.pause(200);
      MIDletBridge.getMIDletAccess().startApp();
      GameHarness.pause(200);
      assertEquals(4, Clock.top());
      GameHarness.key(GameHarness.FIRE); // keys still work: the tutorial's map, then its first info panel
      GameHarness.waitFor(23);
      GameHarness.key(GameHarness.FIRE); // play
      GameHarness.waitFor(26);

      // While paused the loop may park with the pause event still queued (GameMidlet.run); either
      // way, once resumed the level is under its pause menu, where the user resumes.
      MIDletBridge.getMIDletAccess().pauseApp();
      GameHarness.pause(200);
      MIDletBridge.getMIDletAccess().startApp();
      GameHarness.waitFor(30);
      // The level (26) stays on the stack right under its pause menu (30); the extra pause then
      // shows the menu is not closed by itself.
      assertEquals(26, Clock.peek(1));
      GameHarness.pause(200);
      assertEquals(30, Clock.top());
   }

   @Test
   public void turnedScreenKeepsPortraitAndTurnsKeysAndTaps() {
      GameHarness.restart(true);
      try {
         resize(320, 240);
         // The turn is picked up asynchronously, so this polls for up to 100 × 20 ms = 2 s before
         // failing.
         for (int i = 0; i < 100 && !Viewport.rotated; i++) GameHarness.pause(20);
         assertTrue("drawn turned", Viewport.rotated);
         // The game's view stays portrait: width and height swap against the 320 × 240 device.
         assertEquals(240, Viewport.width);
         assertEquals(320, Viewport.height);
         // A turned frame paints through the game's offscreen view (paint rethrows any other error).
         ((GameMidlet) MIDletBridge.getCurrentMIDlet()).paint(Image.createImage(320, 240).getGraphics());

         // On the turned screen LEFT moves down, so two presses reach item 2, the same INFO item
         // tapped below.
         GameHarness.keys(GameHarness.LEFT, 2); // down on the turned screen
         GameHarness.key(GameHarness.FIRE);
         GameHarness.waitFor(33);
         assertEquals("INFO's dialog", 12, Dialog.getCurrentScreen());
         GameHarness.key(GameHarness.FIRE);
         GameHarness.waitFor(6);

         Component info = MenuRouter.grid.getChild(2);
         int x = ScreenViews.mainView.bounds[0] + MenuRouter.grid.bounds[0] + info.bounds[0] + info.bounds[2] / 2;
         int y = ScreenViews.mainView.bounds[1] + MenuRouter.grid.bounds[1] + info.bounds[1] + info.bounds[3] / 2;
         // Device x is the view's height minus the item's y, device y is its x: a centre at (120,
         // 200) in the 240 × 320 view is tapped at (120, 120).
         GameHarness.tap(Viewport.height - y, x); // the device's point under the turned item
         GameHarness.waitFor(33);
         assertEquals(12, Dialog.getCurrentScreen());
         GameHarness.key(GameHarness.FIRE);
         GameHarness.waitFor(6);
      } finally {
         // Restored in finally so a failed assertion never leaves the display turned for the rest
         // of the test.
         resize(240, 320);
      }
      for (int i = 0; i < 100 && Viewport.rotated; i++) GameHarness.pause(20);
      assertFalse(Viewport.rotated);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE); // OFFLINE
      GameHarness.waitFor(22);
   }

   /** Resizes the emulated display as MicroEmulator's window does for a resizable device. */
   private static void resize(int width, int height) {
      J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      display.setDisplayRectangle(new Rectangle(0, 0, width, height));
      display.setDisplayPaintable(new Rectangle(0, 0, width, height));
      // Both rectangles are set before the notification, so the size it reports is already the new
      // one.
      MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
   }

}
