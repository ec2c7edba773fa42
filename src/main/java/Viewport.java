/**
 * Keeps an offscreen image sized to the viewport; rotated is true only while width and height are
 * swapped from the canvas, and only then is the image drawn through.
 */
public final class Viewport {

   private static int handle;

   public static int width;

   public static int height;
   
   public static boolean portrait;
   
   public static boolean rotated;

   public static void refresh() {
      int canvasWidth = Gfx.getScreenWidth();
      int canvasHeight = Gfx.getScreenHeight();
      int pixWidth = canvasWidth;
      int pixHeight = canvasHeight;
      // swap the dimensions when the screen orientation differs from the requested one
      rotated = (portrait ^ (canvasWidth < canvasHeight));
      if (rotated) {
         pixWidth = canvasHeight;
         pixHeight = canvasWidth;
      }
      // The image is recreated only when the size or the rotation changes (a portrait screen turned
      // landscape keeps the same swapped size but now needs the image), so repeated calls with the
      // same screen do no allocation.
      if (width != pixWidth || height != pixHeight || rotated != (handle > 0)) {
         width = pixWidth;
         height = pixHeight;
         // Zero means no image is held.
         if (handle > 0) {
            // The old image is released before the handle is cleared, since nothing could release
            // it afterwards.
            Gfx.releaseImage(handle);
         }
         handle = 0;
         if (rotated) {
            handle = Gfx.createOffscreenImage(width, height);
         }
      }
      int[] position = new int[2];
      ScreenOrientation.applyOrientation(position, 2);
   }

   public static void beginDraw() {
      // Paired with draw(): while rotated, drawing between them goes to the offscreen image, which
      // draw copies to target 0; otherwise both do nothing.
      if (rotated) {
         Gfx.setTarget(handle);
      }
   }

   public static void draw() {
      if (rotated) {
         Gfx.setTarget(0);
         Gfx.drawImageRegion(handle, width, height, 5, 0, 0);
      }
   }

}
