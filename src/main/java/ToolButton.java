/**
 * A button that fires commandId only once activate has run, through key 5 or a tap.
 */
public class ToolButton extends ToggleWidget {
    protected int commandId;
    private int[] lastPos;
    public boolean dragging;
    private int keyCode;

    public final ToolButton activate() {
        commandId = 64;
        return this;
    }

    public final void addChild(Component child) {
    }

    public void clearSize() {
        bounds[2] = bounds[3] = 0;
    }

    public int handleKey(int i, int i1) {
        if (!enabled) {
            return 0;
        } else if (commandId != 0 && i == 48 && i1 == keyCode) {
            return commandId;
        } else {
            return 0;
        }
    }

    public int handlePointer(int i, int i1, int i2) {
        if (!enabled) {
            return 0;
        } else if (commandId == 0) {
            return 0;
        } else {
            boolean inside = RectUtil.containsPoint(bounds, i1, i2, touchMargin);
            if (i == 64 && inside) {
                dragging = true;
                lastPos[0] = i1;
                lastPos[1] = i2;
            } else if (i == 65 && dragging) {
                dragging = false;
                return commandId;
            } else if (i == 67 && MathUtil.lengthSq(lastPos[0] - i1, lastPos[1] - i2) > 1600) {
                dragging = false;
            }
            if (dragging) return 1;
            return 0;
        }
    }

    public ToolButton() {
        lastPos = new int[2];
        keyCode = 5;
    }
}
