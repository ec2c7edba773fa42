public final class Border extends ColorPanel {
     private int[] bounds4;
     private int flags;

    public Border() {
        bounds4 = new int[4];
        flags = 0x80000000;
    }

    public Border(int width, int height) {
        super(0x80000000, width, height);
        bounds4 = new int[4];
        flags = 0x80000000;
        // Width and height are written into the inherited bounds after the superclass constructor
        // has run.
        bounds[2] = width;
        bounds[3] = height;
    }

    /**
     * Fills the area, then outlines it twice: once at the full bounds and once inset.
     */
    public final void paint(int offsetX, int offsetY) {
        if (!enabled2) {
            return;
        }
        var bounds = bounds4;
        getAbsoluteBounds(bounds, offsetX, offsetY);
        Gfx.setColorArgb(flags);
        ClipStack.fillRect(bounds4);
        Gfx.setColor(-1);
        ClipStack.drawRect(bounds4);
        // inner frame, inset by 2 pixels
        bounds4[0] += 2;
        bounds4[1] += 2;
        // The width and height shrink by 4 so the inner frame loses 2 pixels on each side.
        bounds4[2] -= 4;
        bounds4[3] -= 4;
        ClipStack.drawRect(bounds4);
        Gfx.setColor(-1);
    }
}
