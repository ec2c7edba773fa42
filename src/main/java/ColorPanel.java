public class ColorPanel extends SelectionGroup
{
    private int[] pattern;
    private int colorValue;
    public boolean enabled2;
    
    public ColorPanel() {
        this.pattern = new int[4];
        // Integer.MIN_VALUE is the colour used when no colour is given.
        this.colorValue = Integer.MIN_VALUE;
        this.enabled2 = true;
    }
    
    public ColorPanel(final int colorValue, final int n, final int n2) {
        this.pattern = new int[4];
        this.colorValue = colorValue;
        super.bounds[2] = n;
        super.bounds[3] = n2;
        this.enabled2 = true;
    }
    
    public final void setSize(final int n, final int n2) {
        super.bounds[2] = n;
        super.bounds[3] = n2;
    }
    
    public final void pack() {
        super.bounds[2] = super.bounds[2];
        super.bounds[3] = super.bounds[3];
    }
    
    public final boolean isVisible() {
        return this.enabled2;
    }
    
    public final void setVisible(final boolean enabled2) {
        this.enabled2 = enabled2;
    }
    
    /**
     * When enabled, fills this panel's absolute rect in its colour, resets the colour to -1, then
     * paints the children.
     */
    public void paint(final int n, final int n2) {
        if (!this.enabled2) {
            return;
        }
        this.getAbsoluteBounds(this.pattern, n, n2);
        Gfx.setColor(this.colorValue);
        ClipStack.fillRect(this.pattern);
        Gfx.setColor(-1);
        super.paint(n, n2);
    }
}
