/**
 * Shares one pointer among many on-screen targets through static state. setFrame starts each
 * frame, and then widgets call tryTarget, tryTargetData or tryButton with their bounds or mode and
 * whether the pointer is held. A target the pointer is inside can take hover and, while held, the
 * grab, unless a cooldown set by extendCooldown is running. A later call with the pointer lifted
 * ends the grab, and releasedId is set when a grabbed target is released inside its bounds or a
 * grabbed button is released. Widgets then query isHovered, isGrabbed and getReleasedId.
 */
public final class PointerState {
    private static int frame = 0;
    private static int lastFrame = 0;
    private static int cooldownEnd = 0;
    private static int activeId = -1;
    private static Object activeData = null;
    private static int phase = 0;
    /**
     * Squared-distance threshold, 9000 squared. It is reset every frame and lowered each time a
     * target center nearer the pointer is found.
     */
    private static int bestDist = 81000000;
    private static int activeMode = -1;
    private static int hoverId = -1;
    private static int releasedId = -1;
    private static int lastReleasedId = -1;
    private static int grabFrame = 0;
    private static boolean dragged = false;
    private static int[] pressPos = new int[2];
    private static int[] pressOffset = new int[2];

    /**
     * Starting a frame ends an active drag, or sets phase 2 for a press that has not moved. It
     * first clears the one-frame release results, so a drag ended here is seen in the new frame.
     */
    public static void setFrame(int f) {
        releasedId = -1;
        lastReleasedId = -1;
        if (isActive()) {
            if (dragged) {
                release(false, -1);
            } else {
                phase = 2;
            }
        }
        // bestDist is reset so that the first target tested this frame can win again.
        frame = f;
        bestDist = 81000000;
    }

    public static void reset() {
        cooldownEnd = 0;
        activeId = -1;
        activeData = null;
        phase = 0;
        bestDist = 81000000;
        activeMode = -1;
        hoverId = -1;
        releasedId = -1;
        lastReleasedId = -1;
        dragged = false;
    }

    public static void extendCooldown() {
        // Until frame reaches 500 beyond its current value, grab fails.
        cooldownEnd = frame + 500;
    }

    public static void tryTarget(int id, boolean held, int px, int py, int x0, int y0, int x1, int y1) {
        tryTargetData(id, null, held, px, py, x0, y0, x1, y1);
    }

    public static void tryTargetData(int id, Object data, boolean held, int px, int py, int x0, int y0, int x1, int y1) {
        // While a button grab, any mode other than 1, is active, targets ignore the pointer
        // entirely.
        if (isActive() && activeMode != 1) {
            return;
        }
        // Any call with the pointer lifted marks dragged, so the next setFrame releases the grab
        // without activating it if no release happened here.
        if (!held) {
            dragged = true;
        }
        // The first target call of a new frame clears hover, so hover reflects only this frame's
        // calls.
        if (lastFrame != frame) {
            lastFrame = frame;
            hoverId = -1;
        }
        if (phase != 2) {
            if (px >= x0 && px < x1 && py >= y0 && py < y1) {
                int dx;
                int dy;
                int distSq;
                // Squared distance from the target's center: for x bounds 0 to 20 and px 5, dx is
                // 10 - 5 = 5.
                if ((distSq = (dx = (x0 + x1 >> 1) - px) * dx + (dy = (y0 + y1 >> 1) - py) * dy) < bestDist) {
                    bestDist = distSq;
                    if (hoverId == -1) {
                        hoverId = id;
                    }
                    if (held && grab(id, data, 1)) {
                        if (px >= x0 && px < x1 && py >= y0 && py < y1) {
                            phase = 2;
                        } else {
                            phase = 1;
                        }
                        // pressPos keeps the press point, and pressOffset keeps its offset from
                        // the target's top-left corner.
                        pressPos[0] = px;
                        pressPos[1] = py;
                        pressOffset[0] = px - x0;
                        pressOffset[1] = py - y0;
                    }
                }
                return;
            }
        } else if (isActiveId(id) && activeMode == 1) {
            if (px >= x0 && px < x1 && py >= y0 && py < y1) {
                hoverId = id;
                if (!held) {
                    release(true, 1);
                    return;
                }
            } else {
                hoverId = -1;
                if (!held) {
                    release(false, 1);
                }
            }
        }
    }

    public static void tryButton(int id, int mode, boolean held) {
        // A button is considered only when nothing is grabbed or the grab has the same mode.
        // Setting lastFrame keeps a later tryTarget in the same frame from clearing hover.
        if (!isActive() || activeMode == mode) {
            lastFrame = frame;
            if (!held) {
                dragged = true;
            }
            if (!isActive()) {
                // A held button grabs at once, with no distance test.
                if (held && grab(id, null, mode)) {
                    phase = 2;
                    return;
                }
            } else if (isActiveId(id) && activeMode == mode) {
                hoverId = id;
                if (!held) {
                    release(true, mode);
                }
            }
        }
    }

    public static int getActiveId() {
        return activeId;
    }

    public static Object getActiveData() {
        return activeData;
    }

    public static boolean isActive() {
        if (activeId == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isActiveId(int i) {
        if (i == activeId) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGrabbed(int i) {
        // True only on the frame the grab was made, and only for the hovered id.
        if (isActive() && hoverId == i && grabFrame == frame) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean wasGrabbedThisFrame() {
        if (grabFrame == frame) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isHovered(int i) {
        if (isActive() && hoverId == i) {
            return true;
        } else {
            return false;
        }
    }

    public static int getReleasedId() {
        return releasedId;
    }

    public static int getLastReleasedId() {
        return lastReleasedId;
    }

    private static boolean grab(int id, Object data, int mode) {
        // During the cooldown nothing is changed.
        if (frame < cooldownEnd) {
            return false;
        }
        activeId = id;
        activeData = data;
        hoverId = id;
        activeMode = mode;
        grabFrame = frame;
        dragged = false;
        return true;
    }

    /**
     * A mode of -1 releases whatever mode is active. releasedId is set only when activate is true.
     */
    private static void release(boolean activate, int mode) {
        if (isActive() && (mode == activeMode || mode == -1)) {
            if (activate) {
                releasedId = activeId;
            }
            // lastReleasedId records every release, activated or not. Both ids are cleared at the
            // next setFrame.
            lastReleasedId = activeId;
            activeId = -1;
            activeData = null;
            hoverId = -1;
            phase = 0;
            return;
        }
    }

    public static int[] getPressPos() {
        return pressPos;
    }

}
