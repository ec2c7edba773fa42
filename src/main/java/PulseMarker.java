/**
 * Draws an animated marker at the base position plus a stored offset: dashed lines to each
 * viewport edge, a shrinking ring and a blinking icon. It reports zero size, and all drawing
 * happens in setPosition, timed by GameScreen.frameTimer.
 */
public final class PulseMarker implements Sizable {
   int offsetX;
   int offsetY;

   public final int getWidth() {
      return 0;
   }

   public final int getHeight() {
      return 0;
   }

   public final void setPosition(int baseX, int baseY) {
      int x = baseX + this.offsetX;
      int y = baseY + this.offsetY;
      // Drawing is skipped when the point lies more than 2000 pixels outside the viewport.
      boolean onScreen = x >= -2000 && y >= -2000 && x <= 2000 + Viewport.width && y <= 2000 + Viewport.height;
      if(onScreen) {
         int bottom = Viewport.height;
         // Cycles from 0 to -29 every 1600 timer units, so the dashes crawl; for example, a timer
         // of 800 gives -15.
         int dashOffset = -(GameScreen.frameTimer % 1600) * 30 / 1600;
         Gfx.setColorArgb(-1056964609);
         // Each line starts 20 pixels from the centre and is drawn only when there is room before
         // the edge.
         if(y - 20 > 0) {
            EffectManager.drawDashedLine(x, y - 20, x, 0, 30, 15, dashOffset);
         }

         if(y + 20 < bottom) {
            EffectManager.drawDashedLine(x, y + 20, x, bottom, 30, 15, dashOffset);
         }

         if(x - 20 > 0) {
            EffectManager.drawDashedLine(x - 20, y, 0, y, 30, 15, dashOffset);
         }

         if(x + 20 < Viewport.width) {
            EffectManager.drawDashedLine(x + 20, y, Viewport.width, y, 30, 15, dashOffset);
         }

         int phase = GameScreen.frameTimer % 4000;
         boolean showIcon = true;
         if(phase < 2000) {
            // The ring shrinks from 400 to 0 during the first half of each 4000-unit cycle; for
            // example, phase 1000 gives 200.
            int size = (2000 - phase) * 400 / 2000;
            Gfx.setColor(-1);
            Gfx.drawArc(x - (size >> 1), y - (size >> 1), size, size);
         }

         // The icon hides for two 150-unit spans right after the ring ends, so it blinks twice.
         if(phase >= 2000 && phase < 2150) {
            showIcon = false;
         }

         if(phase >= 2300 && phase < 2450) {
            showIcon = false;
         }

         Gfx.setColor(-1);
         if(showIcon) {
            Gfx.drawImage(81, x - 10, y - 10);
         }

      }
   }
}
