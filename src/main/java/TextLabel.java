public class TextLabel extends ImageButton {
   public int kind;
   public String label;
   private int spacing;
   private int margin;

   public TextLabel(int id, int kind, String label, int spacing, int margin, int data) {
      super(id);
      this.withLabel(kind, label);
      this.setImages(27, 30);
      this.spacing = spacing;
      this.margin = margin;
      this.touchMargin = data;
   }

   public TextLabel(int id, int kind, String label, int spacing) {
      super(id);
      this.withLabel(kind, label);
      this.setImages(27, 30);
      this.spacing = spacing;
      this.margin = 0;
   }

   public TextLabel(String label) {
      super(0);
      this.withLabel(2, label);
   }

   private TextLabel withLabel(int kind, String label) {
      this.kind = kind;
      this.label = label;
      return this;
   }

   public final void pack() {
      this.bounds[2] = MathUtil.max(this.measureWidth() + (this.spacing << 1), Gfx.getImageWidth(this.imageId) + Gfx.getImageWidth(this.imageId + 2));
      this.bounds[2] = MathUtil.max(this.bounds[2], this.margin);
      this.bounds[3] = Gfx.getImageHeight(this.imageId);
   }

   protected int measureWidth() {
      return Gfx.getStringWidth(this.kind, this.label);
   }

   public final void paint(int x, int y) {
      if(this.isVisible()) {
         this.getAbsoluteBounds(ToggleWidget.scratchBounds, x, y);
         TiledBarPainter.paintBar(this.active?this.activeImageId:this.imageId, ToggleWidget.scratchBounds);
         ImageDrawer.drawTextOffset(this.kind, this.label, this.bounds, 32768, 32768, x, y);
      }

   }
}
