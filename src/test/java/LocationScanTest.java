import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7, location on and off from the main menu and the scan on the online map (by fire with the
 * cursor off every camera, or by a tap on the bottom bar): a camera whose
 * radius holds the fix is found (its panel opens), none is found just outside it; a fix off the
 * map and location off each give their dialog. Camera 1 of the stand-in's list is at 59.3380 N,
 * 18.0750 E with a radius of 60 m; there a metre east is 1/56750 of a degree.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationScanTest {

   @BeforeClass
   public static void boot() {
      // The start fix is 50 m east of camera 1: 50 / 56750 ≈ 0.00088 degrees, inside its 60 m
      // radius, so the first scan must find it.
      at(59.3380, 18.0750 + 50 / 56750.0);
      System.setProperty("location.accuracy", "5");
      GameHarness.startServer(1337);
      OnlineDriver.logIn();
   }

   @Test
   public void t1_turnedOnItFindsTheCameraWithinItsRadius() {
      OnlineDriver.mainMenu(3);
      OnlineDriver.until(() -> GameScreen.locationOn);
      assertTrue(shows(ResourceLoader.getString(343)));
      back();
      GameHarness.key(GameHarness.FIRE); // with the cursor off every camera, fire scans
      GameHarness.waitFor(19);
      GameHarness.waitFor(23);
      assertEquals(1, GameScreen.selectedCamera);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(22);
   }

   @Test
   public void t2_noCameraIsFoundOutsideItsRadius() {
      int misses = GameScreen.failedScans;
      // This fix is 70 m east, 10 m beyond the 60 m radius, so the scan must count one more miss
      // and select nothing.
      at(59.3380, 18.0750 + 70 / 56750.0);
      scan();
      GameHarness.waitFor(21);
      assertEquals(misses + 1, GameScreen.failedScans);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(22);
   }

   @Test
   public void t3_aFixOffTheMapAndLocationOffAreRefused() {
      // The latitude moves about 0.16 degrees north of camera 1 while the longitude stays the
      // same; the test expects the off-map dialog for this fix.
      at(59.5, 18.0750);
      GameHarness.tap(Viewport.width / 2, Viewport.height - 10);
      OnlineDriver.waitForDialog(23);
      GameHarness.key(GameHarness.SOFT_LEFT);
      GameHarness.waitFor(22);

      OnlineDriver.mainMenu(3);
      OnlineDriver.until(() -> !GameScreen.locationOn);
      assertTrue(shows(ResourceLoader.getString(342)));
      back();
      // With location off, the fix count must stay the same over 1.5 s.
      int fixes = GameScreen.fixCount;
      GameHarness.pause(1500);
      assertEquals(fixes, GameScreen.fixCount);
      GameHarness.tap(Viewport.width / 2, Viewport.height - 10);
      OnlineDriver.waitForDialog(19);
   }

   /** Moves the device: the location stand-in reports this fix from now on. */
   static void at(double latitude, double longitude) {
      System.setProperty("location.latitude", String.valueOf(latitude));
      System.setProperty("location.longitude", String.valueOf(longitude));
      // The wait compares in float. A tolerance of 1e-5 degrees is about 0.57 m east here (1e-5 ×
      // 56750).
      float lat = (float) latitude;
      float lon = (float) longitude;
      // The game takes no fixes while location is off, so waiting then would only time out.
      if (GameScreen.locationOn) {
         OnlineDriver.until(() -> Math.abs(GameScreen.latitude - lat) < 1e-5 && Math.abs(GameScreen.longitude - lon) < 1e-5);
      }
   }

   /** Taps the scan button at the bottom of the map and waits for the scan to start. */
   static void scan() {
      GameHarness.tap(Viewport.width / 2, Viewport.height - 10);
      GameHarness.waitFor(19);
   }

   /** Back from the main menu to the map. */
   static void back() {
      // Six UP presses reach item 0 (back) from the last of the six items, whatever the menu had
      // selected.
      GameHarness.keys(GameHarness.UP, 6);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(22);
   }

   /** Whether the main menu shows an item with this label. */
   static boolean shows(String label) {
      for (int i = 0; i < ScreenViews.mainView.childCount(); i++) {
         Component menu = ScreenViews.mainView.getChild(i);
         // Only GridLayout children are searched as menus, and each of their children is read as a
         // TextLabel.
         for (int j = 0; menu instanceof GridLayout && j < menu.childCount(); j++) {
            if (label.equals(((TextLabel) menu.getChild(j)).label)) {
               return true;
            }
         }
      }
      return false;
   }
}
