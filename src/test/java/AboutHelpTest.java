import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 12: the about screen (template filled from the suite's MIDlet-Name/Version/Vendor) and the
 * help screen, scrolled by dragging and by held keys, with the arrows that show more text above
 * or below, and back to the main menu: by the back label when opened by a tap, by the soft key when
 * opened with keys.
 */
public class AboutHelpTest {

   /**
    * Booting waits for state 4, the first-run intro. Its restart below with the intro seen waits
    * for 6 instead.
    */
   @BeforeClass
   public static void boot() {
      GameHarness.boot(4);
   }

   @Test
   public void aboutShowsTheSuite() {
      // Item 5 of the main menu grid opens state 31. leaveByKeys below reopens the same item with
      // keys.
      openFromMainMenu(5, 31);
      String text = shownText();
      assertTrue(text, text.contains("Game") && text.contains("Version 1.0") && text.contains("Developers"));
      // A leftover '%' would mean a placeholder of the template was not filled from the suite's
      // properties.
      assertFalse(text, text.contains("%"));

      tapBack();
      GameHarness.waitFor(24);
      // The screen is reopened, this time with keys, to check it shows no back label.
      leaveByKeys(5, 31);
   }

   @Test
   public void helpScrollsByDragAndByKeysToItsEndAndBack() {
      openFromMainMenu(4, 32);
      String text = shownText();
      assertTrue(text, text.contains("The map") && text.contains("The battle") && text.contains("Controls"));
      Scroller s = scroller();
      // The text starts at y 0 inside the scroller. A negative y means it has scrolled up.
      assertEquals("at the top", 0, s.getChild(0).bounds[1]);
      assertFalse("no arrow up at the top", arrow(1).isVisible());
      assertTrue("arrow down: more below", arrow(0).isVisible());

      // The drag starts at the horizontal middle, 10 px above the scroller's bottom edge. It moves
      // 8 steps of 10 px, 80 px up in all, with 40 ms between steps.
      int x = s.bounds[0] + s.bounds[2] / 2, y = s.bounds[1] + s.bounds[3] - 10;
      GameHarness.canvas().pointerPressed(x, y);
      for (int i = 1; i <= 8; i++) {
         GameHarness.pause(40);
         GameHarness.canvas().pointerDragged(x, y - 10 * i);
      }
      // The pointer rests 100 ms at its last point before release.
      GameHarness.pause(100);
      GameHarness.canvas().pointerReleased(x, y - 80);
      GameHarness.pause(300);
      // The text must have moved more than 10 px of the 80 dragged.
      assertTrue("dragged up, the text moved up: " + s.getChild(0).bounds[1], s.getChild(0).bounds[1] < -10);

      // Two seconds of held DOWN reach the end of the help text, where only the arrow up remains.
      hold(GameHarness.DOWN, 2000);
      assertTrue(s.getChild(0).bounds[1] < 0);
      assertTrue(arrow(1).isVisible());
      assertFalse("no arrow down at the end", arrow(0).isVisible());

      hold(GameHarness.UP, 2000);
      // Held keys overshoot a little; the text eases back to its top.
      for (int i = 0; i < 200 && s.getChild(0).bounds[1] != 0; i++) GameHarness.pause(20);
      assertEquals(0, s.getChild(0).bounds[1]);
      assertFalse(arrow(1).isVisible());

      tapBack();
      GameHarness.waitFor(24);
      leaveByKeys(4, 32);
   }

   /** A range of a text's units ends where its units end, though its first line lies above the clip. */
   @Test
   public void aRangeDrawsNoTextPastItsEnd() {
      // A new mutable image starts all white, so any pixel that is not white was drawn by the
      // range.
      Image image = Image.createImage(100, 60);
      // The MIDlet's lock keeps the game's loop from drawing through Gfx while its graphics point
      // at this image.
      synchronized (MIDletBridge.getCurrentMIDlet()) {
         TextLayout layout = new TextLayout();
         layout.setFont(4);
         layout.appendText("AAAA", 0, 4);
         layout.appendLineBreak();
         layout.appendText("BBBB", 0, 4);
         layout.layout(100, false);
         Gfx.setGraphics(image.getGraphics(), 100, 60);
         // The clip starts just below the middle of the two lines, so the first line lies above
         // it. With a height of 30 the clip starts at y 16.
         Gfx.setClip(0, layout.getHeight() / 2 + 1, 100, 60);
         // The range ends at the second line's start. Any pixel drawn inside the clip could only
         // come from the second line.
         layout.drawRange(0, 0, 0, layout.getLineStart(1)); // the first line only
      }
      int[] rgb = new int[100 * 60];
      image.getRGB(rgb, 0, 100, 0, 0, 100, 60);
      assertTrue("the second line was drawn", Arrays.stream(rgb).allMatch(c -> (c & 0xFFFFFF) == 0xFFFFFF));
   }

   /** Start screen, play offline, the map's right soft key, then a tap on the main menu's item. */
   private static void openFromMainMenu(int item, int state) {
      GameHarness.restart(true);
      GameHarness.key(GameHarness.DOWN);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(22);
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(24);
      // The menu's children have bounds relative to the menu, so the tap adds the menu's own
      // origin.
      Component menu = child(GridLayout.class, 0), c = menu.getChild(item);
      GameHarness.tap(menu.bounds[0] + c.bounds[0] + c.bounds[2] / 2, menu.bounds[1] + c.bounds[1] + c.bounds[3] / 2);
      GameHarness.waitFor(state);
   }

   /** Opened with keys, the screen shows no back label; the right soft key goes back. */
   private static void leaveByKeys(int item, int state) {
      // Six presses of UP put the selection at the top before DOWN counts down to the item.
      GameHarness.keys(GameHarness.UP, 6);
      GameHarness.keys(GameHarness.DOWN, item);
      GameHarness.key(GameHarness.FIRE);
      GameHarness.waitFor(state);
      // No TextLabel at all may be shown when the screen was opened with keys.
      for (int i = 0; ScreenViews.mainView.getChild(i) != null; i++) {
         assertFalse(ScreenViews.mainView.getChild(i) instanceof TextLabel);
      }
      GameHarness.key(GameHarness.SOFT_RIGHT);
      GameHarness.waitFor(24);
   }

   private static void hold(int key, long ms) {
      GameHarness.canvas().keyPressed(key);
      GameHarness.pause(ms);
      GameHarness.canvas().keyReleased(key);
      // The 200 ms after release let the held scrolling come to rest before the caller reads
      // offsets.
      GameHarness.pause(200);
   }

   private static Scroller scroller() {
      return (Scroller) child(Scroller.class, 0);
   }

   /** The first arrow is at the bottom (more below), the second at the top (more above). */
   private static Component arrow(int index) {
      return child(AnimatedSprite.class, index);
   }

   /** The back label, shown on these screens when they were opened by a tap. */
   private static void tapBack() {
      Component c = child(TextLabel.class, 0);
      GameHarness.tap(c.bounds[0] + c.bounds[2] / 2, c.bounds[1] + c.bounds[3] / 2);
   }

   private static Component child(Class<?> type, int index) {
      for (int i = 0; ScreenViews.mainView.getChild(i) != null; i++) {
         // The index counts down on each match only, so index 1 returns the second child of that
         // type.
         if (type.isInstance(ScreenViews.mainView.getChild(i)) && index-- == 0) return ScreenViews.mainView.getChild(i);
      }
      throw new AssertionError("no " + type.getName() + " on screen " + Clock.top());
   }

   /** The text pieces the screen's text layout draws. */
   private static String shownText() {
      return GameHarness.text(ScrollPane.class, scroller().getChild(0));
   }
}
