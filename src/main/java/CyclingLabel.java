/**
 * Shows one of a set of indexed options through a text template, stepped by left/right keys or by
 * dragging sideways. The MathBox values hold the option count, the current index, a bit mask of
 * indices to skip and a wrap flag. Each key or drag step goes through advance, which refreshes the
 * label text.
 */
public final class CyclingLabel extends TextLabel {
    private String template;
    public MathBox state;
    private int offset;
    private boolean dragging;
    private int[] scrollPos;

    public CyclingLabel(String template) {
        super(template);
        this.state = new MathBox();
        this.dragging = false;
        this.scrollPos = new int[2];
        setImages(27, 30);
        this.template = template;
    }

    /**
     * Resets the index to 0 and the shown base to 1; the mask and wrap slots are left as they
     * were.
     */
    public final void setCount(int count) {
        this.offset = 1;
        MathBox box = this.state;
        box.values[0] = count;
        box.values[1] = 0;
        updateText();
    }

    /**
     * Moves step places and skips masked indices. With wrap, count 4, index 3, mask 1 and step 1,
     * next goes 4, wraps to 0, which is masked, and ends at 1. Without wrap, leaving the range
     * keeps the index unchanged.
     */
    private void advance(int step) {
        MathBox box = this.state;
        int pos = box.values[1];
        if (step != 0) {
            int count = box.values[0];
            int mask = box.values[3];
            boolean wrap = (box.values[4] & 1) != 0;
            int next = pos;
            // Skip indices whose bit is set in the mask.
            do {
                next += step;
                if (wrap) {
                    if (next < 0) {
                        next += count;
                    } else if (next >= count) {
                        next -= count;
                    }
                } else if (next < 0 || next >= count) {
                    updateText();
                    return;
                }
            } while ((mask & (1 << next)) != 0);
            box.values[1] = next;
        }
        updateText();
    }

    private void updateText() {
        super.label = formatText(this.state.values[1]);
    }

    /**
     * Returns the widest text over all count options, so the label can fit any of them.
     */
    protected final int measureWidth() {
        int best = 0;
        int count = this.state.values[0];
        for (int idx = 0; idx < count; idx++) {
            int width = Gfx.getStringWidth(this.font, formatText(idx));
            if (best < width) {
                best = width;
            }
        }
        return best;
    }

    private String formatText(int index) {
        StringBuffer buffer = new StringBuffer(this.template);
        // Indices are shown offset by setCount's base, so index 0 is shown as 1.
        ErrorReporter.replacePlaceholder(buffer, "{}", this.offset + index);
        return buffer.toString();
    }

    public final int handleKey(int event, int key) {
        int delta;
        if (Keys.isActionKey(event) && (delta = Keys.leftRightDirection(key)) != 0) {
            advance(delta);
            return 1;
        }
        return 0;
    }

    /**
     * Event 64 inside the bounds starts a drag. While dragging, event 67 steps once per 20 pixels
     * of horizontal travel and event 65 ends the drag with result 2. From x 100, a move to 145
     * makes two steps and leaves the anchor at 140.
     */
    public final int handlePointer(int event, int x, int y) {
        int diff;
        if (event == 66) {
            return 0;
        }
        if (this.dragging) {
            if (event == 67) {
                while (MathUtil.abs(diff = x - this.scrollPos[0]) >= 20) {
                    int d = MathUtil.sign(diff);
                    advance(d);
                    this.scrollPos[0] += d * 20;
                }
            } else if (event == 65) {
                this.dragging = false;
                return 2;
            }
            return 1;
        }
        if (containsPoint(x, y) && event == 64) {
            this.dragging = true;
            this.scrollPos[0] = x;
            this.scrollPos[1] = y;
            return 1;
        }
        return 0;
    }
}
