/**
 * A rectangle that can be shown or hidden. It fills its bounds in one stored colour, then calls
 * the base group's paint. The default constructor leaves the colour at Integer.MIN_VALUE. The
 * sized constructor writes the width and height into the inherited bounds. paint adds the parent
 * offset to the local bounds in a reused scratch array and fills that rectangle.
 */
public class ColorPanel extends SelectionGroup
{
    /**
     * Scratch rectangle {x, y, width, height} in screen terms, reused by every paint so painting
     * allocates nothing.
     */
    private int[] absRect;
    private int colorValue;
    public boolean visible;
    
    public ColorPanel() {
        this.absRect = new int[4];
        this.colorValue = Integer.MIN_VALUE;
        this.visible = true;
    }
    
    public ColorPanel(final int colorValue, final int width, final int height) {
        this.absRect = new int[4];
        this.colorValue = colorValue;
        super.bounds[2] = width;
        super.bounds[3] = height;
        this.visible = true;
    }
    
    public final void setSize(final int width, final int height) {
        super.bounds[2] = width;
        super.bounds[3] = height;
    }
    
    public final void pack() {
        super.bounds[2] = super.bounds[2];
        super.bounds[3] = super.bounds[3];
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    /**
     * When enabled, fills this panel's absolute rect in its colour, resets the colour to -1, then
     * paints the children.
     */
    public void paint(final int x, final int y) {
        if (!this.visible) {
            return;
        }
        // x and y are the parent's offset, so adding them to the local bounds gives the screen
        // rectangle that fillRect needs.
        this.getAbsoluteBounds(this.absRect, x, y);
        Gfx.setColor(this.colorValue);
        ClipStack.fillRect(this.absRect);
        Gfx.setColor(-1);
        super.paint(x, y);
    }
}
