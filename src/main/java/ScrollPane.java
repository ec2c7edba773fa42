public final class ScrollPane extends Component {

    private TextLayout layout;
    private int padding;

    // Scratch space for computing absolute bounds during painting.
    private static int[] scratchBounds = new int[4];

    private float scale = 1.0F;
    private boolean focused;

    /**
     * Lays out the text at the padded inner width up front, so the layout has real metrics before
     * pack or setSize runs.
     */
    public ScrollPane(TextLayout layout, int padding, int maxWidth) {
        this.layout = layout;
        layout.layout(maxWidth - (padding << 1), false);
        this.padding = padding;
    }

    public final void pack() {
        bounds[2] = layout.getLayoutWidth() + 2 * padding;
        // Lays out again at the final inner width, so the height read next matches the width just
        // chosen.
        layout.layout(bounds[2] - 2 * padding, false);
        bounds[3] = layout.getHeight() + 2 * padding;
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
        layout.layout(width - 2 * padding, false);
    }

    public final int handleKey(int event, int key) {
        return 0;
    }

    public final boolean hasFocus() {
        return focused;
    }

    public final void setFocus(boolean focus) {
        focused = focus;
    }

    /**
     * Writes absolute bounds into out only while focused; otherwise out is left untouched and
     * false is returned.
     */
    public final boolean focusBounds(int[] out) {
        if (focused) {
            getAbsoluteBounds(out, 0, 0);
            return true;
        }
        return false;
    }

    public final void paint(int x, int y) {
        // The shared static scratch array means paint must not run on two panes at once.
        getAbsoluteBounds(scratchBounds, x, y);
        if (scale < 1.0F) {
            // Shrinks about the centre: with width 100 and scale 0.5, x moves by 25 and the width
            // becomes 50.
            scratchBounds[0] = (int) ((float) scratchBounds[0] + (float) scratchBounds[2] / 2.0F * (1.0F - scale));
            scratchBounds[1] = (int) ((float) scratchBounds[1] + (float) scratchBounds[3] / 2.0F * (1.0F - scale));
            scratchBounds[2] = (int) ((float) scratchBounds[2] * scale);
            scratchBounds[3] = (int) ((float) scratchBounds[3] * scale);
        }
        // Text is drawn only at full scale; while scaled down, the shrunk bounds are computed but
        // nothing is drawn.
        if (scale >= 1.0F)
            layout.draw(scratchBounds[0] + padding, scratchBounds[1] + padding);
    }
}
