/**
 * Draws a framed panel: when visible, paint turns the panel's bounds into absolute coordinates in
 * a reused four-int rectangle, fills it with the stored fill color and outlines it. It then
 * shrinks the same rectangle by 2 pixels on each side and outlines it again. The sized constructor
 * also writes width and height into the inherited bounds.
 */
public final class Border extends ColorPanel {
     private int[] frameRect;
     private int fillColor;

    public Border() {
        frameRect = new int[4];
        fillColor = 0x80000000;
    }

    public Border(int width, int height) {
        super(0x80000000, width, height);
        frameRect = new int[4];
        fillColor = 0x80000000;
        bounds[2] = width;
        bounds[3] = height;
    }

    public final void paint(int offsetX, int offsetY) {
        if (!visible) {
            return;
        }
        getAbsoluteBounds(frameRect, offsetX, offsetY);
        Gfx.setColorArgb(fillColor);
        ClipStack.fillRect(frameRect);
        Gfx.setColor(-1);
        ClipStack.drawRect(frameRect);
        // inner frame, inset by 2 pixels
        frameRect[0] += 2;
        frameRect[1] += 2;
        frameRect[2] -= 4;
        frameRect[3] -= 4;
        ClipStack.drawRect(frameRect);
        Gfx.setColor(-1);
    }
}
