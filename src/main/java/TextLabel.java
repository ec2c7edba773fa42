/**
 * A button that shows a text label over a bar image. pack makes it at least as wide as the padded
 * text, as the images at imageId and imageId+2 side by side, and as minWidth, with the height of
 * the imageId image. paint draws the bar, switching to activeImageId while active, then the label.
 * Subclasses may override measureWidth.
 */
public class TextLabel extends ImageButton {
   public int font;
   public String label;
   private int padding;
   private int minWidth;

   public TextLabel(int commandId, int font, String label, int padding, int minWidth, int touchMargin) {
      super(commandId);
      this.withLabel(font, label);
      this.setImages(27, 30);
      this.padding = padding;
      this.minWidth = minWidth;
      this.touchMargin = touchMargin;
   }

   public TextLabel(int commandId, int font, String label, int padding) {
      super(commandId);
      this.withLabel(font, label);
      this.setImages(27, 30);
      this.padding = padding;
      this.minWidth = 0;
   }

   /**
    * Uses font 2 and leaves the images, padding and minimum width at their defaults.
    */
   public TextLabel(String label) {
      super(0);
      this.withLabel(2, label);
   }

   private TextLabel withLabel(int font, String label) {
      this.font = font;
      this.label = label;
      return this;
   }

   public final void pack() {
      // For example, text 40 wide with padding 6 gives 52, unless the two images together are
      // wider.
      this.bounds[2] = MathUtil.max(this.measureWidth() + (this.padding << 1), Gfx.getImageWidth(this.imageId) + Gfx.getImageWidth(this.imageId + 2));
      this.bounds[2] = MathUtil.max(this.bounds[2], this.minWidth);
      this.bounds[3] = Gfx.getImageHeight(this.imageId);
   }

   protected int measureWidth() {
      return Gfx.getStringWidth(this.font, this.label);
   }

   public final void paint(int x, int y) {
      if(this.isVisible()) {
         this.getAbsoluteBounds(ToggleWidget.scratchBounds, x, y);
         TiledBarPainter.paintBar(this.active?this.activeImageId:this.imageId, ToggleWidget.scratchBounds);
         ImageDrawer.drawTextOffset(this.font, this.label, this.bounds, 32768, 32768, x, y);
      }

   }
}
