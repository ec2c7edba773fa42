/**
 * Fills a disc of a set real-world radius over the widget's position, but only when the widget is
 * enabled and GPS info is shown. The radius is converted to screen pixels once, at construction.
 * The disc is built from horizontal lines and rectangles mirrored above and below the centre, with
 * one fixed-point square root per row.
 */
public final class CircleDrawer extends ToolButton {
    private int radius;
    private int scaledRadius;
    private int color;

    public CircleDrawer() {
        this.radius = 0;
        // Rounds radius divided by metersPerPixel to the nearest pixel, so the size follows the
        // map scale as it was at construction.
        this.scaledRadius = (int) ((this.radius / MapController.metersPerPixel()) + 0.5f);
        this.color = 1140907264;
    }

    public CircleDrawer(int radius) {
        this.radius = radius;
        this.scaledRadius = (int) ((this.radius / MapController.metersPerPixel()) + 0.5f);
        this.color = 1727987712;
    }

    public final void paint(int x, int y) {
        if (!this.enabled) {
            return;
        }
        if (!MapController.showGpsInfo) {
            return;
        }
        getAbsoluteBounds(ToggleWidget.scratchBounds, x, y);
        Gfx.setColorArgb(this.color);
        int cenY = ToggleWidget.scratchBounds[1];
        int cenX = ToggleWidget.scratchBounds[0];
        int extent = this.scaledRadius + 1;
        // Squared extent in fixed point with 13 fractional bits.
        int extentSq = extent * extent << 13;
        int edge = extent;
        int prevSpan = 0;
        int row = 0;
        while (row < extent) {
            int odd = (row << 1) + 1;
            // (2*row+1)^2 << 11 is (row+0.5)^2 with 13 fraction bits, so span is the disc's
            // half-width at the row's midpoint; adding 4096 rounds it before the shift.
            int span = ((FixedSqrt.sqrt(extentSq - (odd * odd << 11)) + 4096) >> 13);
            // A drop in half-width closes the band of rows since prevSpan; the loop stops once
            // edge-1 reaches prevSpan.
            if (span < edge) {
                Gfx.fillHLine(cenX - prevSpan, cenY + (edge - 1), prevSpan << 1);
                Gfx.fillHLine(cenX - prevSpan, cenY - edge, prevSpan << 1);
                if (edge - 1 <= prevSpan) {
                    break;
                }
                Gfx.fillRect(cenX - span, cenY + prevSpan, span << 1, row - prevSpan);
                Gfx.fillRect(cenX - span, cenY - row, span << 1, row - prevSpan);
                prevSpan = row;
            } else {
                span = edge;
            }
            row++;
            edge = span;
        }
        Gfx.setColor(-1);
    }
}
