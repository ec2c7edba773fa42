/**
 * A button that fires commandId only once activate has run, through key 5 or a tap.
 */
public class ToolButton extends ToggleWidget {
    protected int commandId;
    private int[] lastPos;
    public boolean dragging;
    private int keyCode;

    public final ToolButton activate() {
        // 64 is the value that handleKey and handlePointer return. While commandId is 0, both
        // return 0.
        commandId = 64;
        return this;
    }

    /**
     * Children are ignored, so this button never holds any.
     */
    public final void addChild(Component child) {
    }

    public void clearSize() {
        bounds[2] = bounds[3] = 0;
    }

    public int handleKey(int event, int key) {
        if (!enabled) {
            return 0;
        } else if (commandId != 0 && event == 48 && key == keyCode) {
            return commandId;
        } else {
            return 0;
        }
    }

    public int handlePointer(int event, int x, int y) {
        if (!enabled) {
            return 0;
        } else if (commandId == 0) {
            return 0;
        } else {
            boolean inside = RectUtil.containsPoint(bounds, x, y, touchMargin);
            // A press (64) inside starts tracking, and a release (65) while tracking returns the
            // command even outside the bounds. A move (67) more than 40 pixels from the press
            // point cancels tracking, since 1600 is 40 squared.
            if (event == 64 && inside) {
                dragging = true;
                lastPos[0] = x;
                lastPos[1] = y;
            } else if (event == 65 && dragging) {
                dragging = false;
                return commandId;
            } else if (event == 67 && MathUtil.lengthSq(lastPos[0] - x, lastPos[1] - y) > 1600) {
                dragging = false;
            }
            // Returns 1 while a press is being tracked.
            if (dragging) return 1;
            return 0;
        }
    }

    public ToolButton() {
        lastPos = new int[2];
        keyCode = 5;
    }
}
