/**
 * Draws one of two image ids centred in the button's absolute bounds, and draws nothing while
 * enabled is false. The active flag picks the active image over the normal one. pack sizes the
 * bounds from the normal image, and tick adds 20 to ageTicks on each call. Only the two-argument
 * constructor sets a touch margin.
 */
public class ImageButton extends ToolButton {
  public int imageId;
  protected int activeImageId;
  public int ageTicks;

  /**
   * Sets only the command id; imageId stays 0.
   */
  public ImageButton(int commandId) {
    this.commandId = commandId;
  }

  /**
   * The marker argument is never read and only tells this overload apart; unlike the two-argument
   * form, touchMargin is not set here.
   */
  public ImageButton(int image, int commandId, byte marker) {
    this.commandId = commandId;
    this.imageId = image;
    this.activeImageId = this.imageId;
  }

  public ImageButton(int image, int commandId) {
    this.imageId = image;
    this.activeImageId = this.imageId;
    this.commandId = commandId;
    // Touch slop of 20 pixels around the image.
    this.touchMargin = 20;
  }

  /**
   * Sets the normal and active image ids.
   */
  public final ImageButton setImages(int image, int activeImage) {
    this.imageId = image;
    this.activeImageId = activeImage;
    return this;
  }

  public void pack() {
    // Width and height come from imageId alone, so an active image of a different size is still
    // centred in these bounds.
    this.bounds[2] = Gfx.getImageWidth(this.imageId);
    this.bounds[3] = Gfx.getImageHeight(this.imageId);
  }

  public void tick() {
    this.ageTicks += 20;
  }

  public void paint(int x, int y) {
    if(this.enabled) {
      boolean isActive = this.active;
      // scratchBounds is a shared static buffer, filled again on every paint before the draw reads
      // it.
      this.getAbsoluteBounds(ToggleWidget.scratchBounds, x, y);
      int image = this.imageId;
      if(isActive) {
        image = this.activeImageId;
      }

      ImageDrawer.drawImageCentered(image, ToggleWidget.scratchBounds);
    }
  }
}
