/**
 * Shows one image inside its bounds, and pack sets the bounds to the image's size. An image id of
 * 0 or less means no image: pack keeps the current size and paint draws nothing. Visibility comes
 * from the toggle base class.
 */
public class ImageWidget extends ToggleWidget
{
    public int imageId;
    public int transform;
    /**
     * Scratch absolute rectangle, reused on each paint.
     */
    private int[] absBounds;
    
    public ImageWidget() {
        this.transform = 0;
        this.absBounds = new int[4];
    }
    
    public ImageWidget(final int imageId) {
        this.transform = 0;
        this.absBounds = new int[4];
        this.imageId = imageId;
    }
    
    public ImageWidget(final int imageId, final int transform) {
        this.transform = 0;
        this.absBounds = new int[4];
        this.transform = transform;
        this.imageId = imageId;
    }
    
    public final void pack() {
        if (this.imageId > 0) {
            super.bounds[2] = Gfx.getImageWidth(this.imageId);
            super.bounds[3] = Gfx.getImageHeight(this.imageId);
        }
    }
    
    /**
     * With transform 0 the image is drawn centred, untransformed. Any other value is used as the
     * draw transform, and the image is centred in the bounds too.
     */
    public void paint(final int x, final int y) {
        if (!this.isVisible()) {
            return;
        }
        if (this.imageId > 0) {
            this.getAbsoluteBounds(this.absBounds, x, y);
            if (this.transform == 0) {
                ImageDrawer.drawImageCentered(this.imageId, this.absBounds);
            }
            else {
                final int width = Gfx.getImageWidth(this.imageId);
                final int height = Gfx.getImageHeight(this.imageId);
                // Integer division centres the image. Bounds 50 wide and an image 21 wide give an
                // x offset of 14.
                Gfx.drawImageRegion(this.imageId, width, height, this.transform, this.absBounds[0] + (this.absBounds[2] - width) / 2, this.absBounds[1] + (this.absBounds[3] - height) / 2);
            }
        }
    }
}
