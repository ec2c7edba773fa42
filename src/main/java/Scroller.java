/**
 * Scrolls a single target component inside this one's bounds. It keeps a 16.16 offset per axis and
 * writes its negated, rounded value into the target's x and y on each tick. Pointer drags, keys
 * and accelerate build momentum, while easeTo or a focused release eases toward goalOffset; mode
 * picks the rule tick applies. A locked axis wraps and paint repeats the target along it, while an
 * unlocked axis is clamped or aligned.
 */
public final class Scroller extends Component {

    private static int[] scratch = new int[4];
    private Component target;
    private int[] goalOffset = new int[2];
    // Offsets are stored in 16.16 fixed point (high 16 bits for pixels).
    private int[] offsets = new int[2];
    // Scroll velocity per axis in 16.16 fixed point.
    private int[] velocity = new int[2];
    private boolean[] axisLocked = new boolean[2];
    // Pull-back rate for overscroll while scrolling (65536 clamps at once).
    private int easing = 16384;
    // Base rate for easing offsets toward goalOffset.
    private int accel = 2048;
    // Extra rate that grows as the remaining distance shrinks.
    private int dragRate = 16384;
    // 1=dragging, 2=scrolling, 3=easing toward goalOffset.
    private int mode;
    private int[] anchor = new int[2];
    private int[] pointer = new int[2];
    private int[] delta = new int[2];
    /**
     * Held key direction per axis as -1, 0 or 1; tick adds direction times speed to velocity on
     * each call.
     */
    private int dirX;
    private int dirY;
    private int speed;
    private boolean clipEnabled;

    public Scroller() {
        easing = 16384;
        accel = 2048;
        dragRate = 16384;
        offsets = new int[2];
        velocity = new int[2];
        axisLocked = new boolean[2];
        anchor = new int[2];
        pointer = new int[2];
        delta = new int[2];
        speed = 65536;
        clipEnabled = true;
    }

    public Scroller(Component child) {
        easing = 16384;
        accel = 2048;
        dragRate = 16384;
        offsets = new int[2];
        velocity = new int[2];
        axisLocked = new boolean[2];
        anchor = new int[2];
        pointer = new int[2];
        delta = new int[2];
        speed = 65536;
        clipEnabled = true;
        target = child;
        // Goes through super.addChild because this class's addChild ignores calls, leaving target
        // as the only child.
        super.clearChildren();
        if (child != null)
            super.addChild(child);
    }

    public final Scroller setAxisLocked(int axis, boolean locked) {
        axisLocked[axis] = locked;
        return this;
    }

    public final Scroller setSpeed(int speed) {
        this.speed = speed;
        return this;
    }

    public final Scroller setInstantEasing() {
        easing = 65536;
        return this;
    }

    public final void addChild(Component child) {
    }

    /**
     * Packs the target, then on each axis where the viewport is at least as large as the target
     * places it with alignOffset, otherwise at 0 for tick to position.
     */
    public final void setSize(int width, int height) {
        super.bounds[2] = width;
        super.bounds[3] = height;
        if (target != null) {
            target.pack();
            // Position the target on axes where it fits inside the viewport.
            for (int n = 0; n < 2; n++)
                if (super.bounds[n + 2] >= target.bounds[n + 2])
                    target.bounds[n] = ImageDrawer.alignOffset(super.bounds[n + 2], target.bounds[n + 2], 32768);
                else target.bounds[n] = 0;
        }
        TextRenderer.clearPoint(velocity);
    }

    public final void scrollBy(int axis, int amount) {
        offsets[axis] += amount;
    }

    public final void accelerate(int axis, int amount) {
        velocity[axis] += amount;
        mode = 2;
    }

    public final int handleKey(int event, int key) {
        int result = target.handleKey(event, key);
        // For event 48, keys 1 and 2 set a horizontal direction and keys 3 and 4 a vertical one;
        // event 49 clears them. Both events switch to mode 2.
        if (event == 48) {
            if (key == 1)
                dirX = -1;
            if (key == 2)
                dirX = 1;
            if (key == 3)
                dirY = -1;
            if (key == 4)
                dirY = 1;
            mode = 2;
        }
        if (event == 49) {
            if (key == 1)
                dirX = 0;
            if (key == 2)
                dirX = 0;
            if (key == 3)
                dirY = 0;
            if (key == 4)
                dirY = 0;
            mode = 2;
        }
        return result;
    }

    /**
     * Puts the given point at the viewport centre: with bounds x 0 and width 200, x = 300 gives
     * goal 200, so the point draws at 100.
     */
    public final void easeTo(int x, int y) {
        mode = 3;
        goalOffset[0] = (x - (super.bounds[0] + super.bounds[2] / 2)) << 16;
        goalOffset[1] = (y - (super.bounds[1] + super.bounds[3] / 2)) << 16;
        clampOffsets();
    }

    public final void getOffset(int[] out) {
        out[0] = offsets[0] >> 16;
        out[1] = offsets[1] >> 16;
    }

    /**
     * A 16.16 offset over a pixel range yields a 16.16 fraction: offset 400 in a 1000-high target
     * under a 200-high viewport gives 26214400 / 800 = 32768, half way.
     */
    public final int getScrollFraction() {
        return offsets[1] / (target.bounds[3] - super.bounds[3]);
    }

    private void clampOffsets() {
        // For locked axes, track nearest wrapped offset so dragging feels continuous.
        for (int axis = 0; axis < 2; axis++)
            if (axisLocked[axis]) {
                int span = target.bounds[axis + 2] << 16;
                // Shifts the goal by whole spans so it lies within half a span of the current
                // offset: with a 100-pixel span, offset 90 and goal 5 become goal 105, a 15-pixel
                // move forward rather than 85 back.
                int rel = MathUtil.wrap(goalOffset[axis] - offsets[axis] + span / 2, span) - span / 2;
                goalOffset[axis] = offsets[axis] + rel;
            } else clampAxis(goalOffset, axis);
    }

    private void clampAxis(int[] values, int axis) {
        if (!axisLocked[axis]) {
            // The largest offset shows the target's far edge at the viewport's far edge: a
            // 1000-wide target in a 200-wide viewport allows offsets from 0 to 800.
            int maxOffset = (target.bounds[axis + 2] - super.bounds[axis + 2]) << 16;
            values[axis] = MathUtil.clamp(values[axis], 0, maxOffset);
        }
    }

    public final int handlePointer(int action, int mx, int my) {
        if (target == null) return 0;
        mx -= super.bounds[0];
        my -= super.bounds[1];
        pointer[0] = mx;
        pointer[1] = my;
        pointer[0] <<= 16;
        pointer[1] <<= 16;
        boolean released = action == 65;
        boolean pressed = action == 64;
        boolean dragged = action == 67;
        if (!containsPoint(mx, my) && mode != 1) {
            mode = 2;
            return 2;
        }
        if (mode == 1) {
            if (dragged) return 1;
            if (released) {
                mode = 2;
                return 2;
            }
        } else {
            // Maps a point on a repeated copy back into the target's own range, so the target sees
            // the same local position.
            if (axisLocked[0])
                mx = MathUtil.wrap(mx - target.bounds[0], target.bounds[2]) + target.bounds[0];
            if (axisLocked[1])
                my = MathUtil.wrap(my - target.bounds[1], target.bounds[3]) + target.bounds[1];
            boolean hasFocus = target.focusBounds(scratch);
            int result;
            if ((result = target.handlePointer(action, mx, my)) != 0) {
                // On a release that the target used while focused, eases so the centre of its
                // focus rectangle lands at the viewport centre.
                if (hasFocus & released) {
                    int focusX = scratch[0] + scratch[2] / 2;
                    focusX = MathUtil.wrap(focusX, target.bounds[2]);
                    int focusY = scratch[1] + scratch[3] / 2;
                    mode = 3;
                    goalOffset[0] = offsets[0] - ((super.bounds[0] + super.bounds[2] / 2 - focusX) << 16);
                    goalOffset[1] = offsets[1] - ((super.bounds[1] + super.bounds[3] / 2 - focusY) << 16);
                    clampOffsets();
                }
                return result;
            }
            // An event the target declined starts a drag from the current pointer with no
            // momentum.
            if (pressed || dragged) {
                TextRenderer.copyPoint(anchor, pointer);
                TextRenderer.clearPoint(velocity);
                mode = 1;
                return 1;
            }
        }
        return 1;
    }

    public final void tick() {
        if (target == null) return;
        target.tick();
        // Apply keyboard/programmatic acceleration (fixed-point).
        velocity[1] += dirX * speed;
        velocity[0] += dirY * speed;
        if (mode == 1) {
            // Dragging: update velocity based on pointer delta.
            delta[0] = anchor[0] - pointer[0];
            delta[1] = anchor[1] - pointer[1];
            TextRenderer.copyPoint(anchor, pointer);
            TextRenderer.addPoint(offsets, delta);
            Utf8Index.scalePoint(velocity, 49152);
            velocity[0] += FixedMathReader.mulFixed(delta[0], 16384);
            velocity[1] += FixedMathReader.mulFixed(delta[1], 16384);
        } else if (mode == 2) {
            // Scrolling: decay velocity and add to offsets.
            Utf8Index.scalePoint(velocity, 62259);
            TextRenderer.addPoint(offsets, velocity);
        } else if (mode == 3) {
            int maxDistance = 0;
            int[] targets = goalOffset;
            int[] current = offsets;
            int count = current.length;
            for (int n = 0; n < count; n++) {
                int distance;
                if ((distance = MathUtil.abs(targets[n] - current[n])) > maxDistance) maxDistance = distance;
            }
            int rate;
            // The rate grows as the gap shrinks: at 10 pixels, 2048 + divFixed(16384, 655360) =
            // 3686, about 5.6 percent per tick; near a quarter pixel it reaches 65536 and snaps.
            if ((rate = accel + FixedMathReader.divFixed(dragRate, maxDistance)) >= 65536) {
                for (int n = 0; n < count; n++)
                    current[n] = targets[n];
            } else {
                for (int n = 0; n < count; n++)
                    current[n] += FixedMathReader.mulFixed(rate, targets[n] - current[n]);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (axisLocked[i]) {
                // Wraps the offset into one span and shifts the goal by the same amount, so any
                // easing keeps its direction.
                int shift = MathUtil.wrap(offsets[i], target.bounds[i + 2] << 16) - offsets[i];
                offsets[i] += shift;
                goalOffset[i] += shift;
            } else if (super.bounds[i + 2] >= target.bounds[i + 2])
                offsets[i] = -ImageDrawer.alignOffset(super.bounds[i + 2], target.bounds[i + 2], 32768) << 16;
            else if (mode == 2)
                if (easing == 65536) clampAxis(offsets, i);
                else {
                    int maxOffset = (target.bounds[i + 2] - super.bounds[i + 2]) << 16;
                    // Overscroll past either end is pulled back by the easing share of the excess
                    // each tick: with the default 16384, an offset of -40 pixels becomes -30.
                    if (offsets[i] < 0)
                        offsets[i] = (offsets[i]) - FixedMathReader.mulFixed((offsets[i]), easing);
                    else if (offsets[i] > maxOffset) offsets[i] = (offsets[i]) - FixedMathReader.mulFixed(((offsets[i]) - maxOffset), easing);
                }
            target.bounds[i] = -FixedMathReader.roundFixed(offsets[i]);
        }
    }

    public final void paint(int x, int y) {
        if (target != null) {
            int targetWidth = target.bounds[2];
            int targetHeight = target.bounds[3];
            // A zero size would make the tiling loops step by 0 and never finish.
            if (targetWidth != 0 && targetHeight != 0) {
                // Apply scroller origin to the caller-supplied draw offset.
                x += super.bounds[0];
                y += super.bounds[1];
                if (!clipEnabled || ClipStack.intersectClip(x, y, super.bounds[2], super.bounds[3])) {
                    // Locked axes repeat the target across the viewport; other axes draw it once.
                    int endX = axisLocked[0] ? x - target.bounds[0] + super.bounds[2] : x + 1;
                    int endY = axisLocked[1] ? y - target.bounds[1] + super.bounds[3] : y + 1;
                    // Tile the target to cover the clipped region.
                    for (int currentY = y; currentY < endY; currentY += targetHeight)
                        for (int currentX = x; currentX < endX; currentX += targetWidth)
                            target.paint(currentX, currentY);
                    if (clipEnabled)
                        ClipStack.popClip();
                }
            }
        }
    }

    public final void setFocus(boolean focused) {
        target.setFocus(focused);
    }

    /**
     * Takes pixels; setting the goal as well keeps mode 3 from pulling back, and the target's
     * bounds move now rather than at the next tick.
     */
    public final void setOffset(int x, int y) {
        offsets[0] = x << 16;
        offsets[1] = y << 16;
        goalOffset[0] = x << 16;
        goalOffset[1] = y << 16;
        target.bounds[0] = -x;
        target.bounds[1] = -y;
    }
}
