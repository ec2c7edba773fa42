/**
 * Shows a popup label through PopupManager and, while active, draws a list of DrawCommand markers
 * over it each frame. create sets the label, and display must run before render draws anything,
 * because render returns at once while active is false. display gives the popup a time of 70 per
 * label character, or a very long time when persistent. render sets PopupManager's shared yOffset
 * and banner, then draws each command by its type. Types 1 and 2 draw a vertical line with a box,
 * scaled by how far the banner is open. Type 3 draws corner marks in a color that shifts over
 * time. Types 4 and 5 draw pulsing brackets around a map rectangle, and type 5 first sizes that
 * rectangle from a Combatant.
 */
public final class Indicator {
    /**
     * Shared by all indicators: each display call uses the current value as the popup id and then
     * increments it, so successive popups get different ids.
     */
    private static int counter;
    private String label;
    boolean active;
    public ObjectVector items;
    public boolean persistent;
    /**
     * render reads this: 0 skips the banner, 1 picks the upward line formula, and -1 puts the
     * marker box at the line's far end. Any other value puts the box above baseY.
     */
    public int direction = 1;
    public int yOffset;

    Indicator() {
        items = new ObjectVector();
        active = false;
        persistent = false;
        yOffset = 0;
    }

    public static Indicator create(String text) {
        Indicator indicator = new Indicator();
        indicator.label = text;
        return indicator;
    }

    public final void display() {
        active = true;
        int length = label.length();
        // A persistent one stays up for a very long time. Otherwise the time is 70 per character.
        int fadeOut = persistent ? 900000000 : length * 70;
        PopupManager.instance.addPopupDetailed(1, counter++, label, 0, 200, fadeOut, 200, direction);
    }

    public final void render() {
        if (!active) return;
        // yOffset is a static field shared by all popups, so it is set again on every render
        // before the banner is drawn.
        PopupManager.yOffset = yOffset;
        if (direction != 0) {
            PopupManager.drawBanner(1, direction);
        }
        int count;
        if ((count = items.size) <= 0) return;
        for (int i = 0; i < count; i++) {
            DrawCommand cmd;
            // Command types other than 1 to 5 are skipped without drawing.
            switch ((cmd = (DrawCommand) items.get(i)).type) {
                case 1:
                case 2:
                    int x = cmd.x;
                    int y = cmd.y;
                    // Subtracting the scroll offset turns map coordinates into screen coordinates.
                    // y is also shifted down by 21 pixels.
                    x -= MapController.scrollOffset[0];
                    y = y - MapController.scrollOffset[1] + 21;
                    int bannerHeight = PopupManager.instance.computeBannerHeight(1);
                    int maxHeight;
                    // A max height of zero would divide by zero, so drawing stops.
                    if ((maxHeight = PopupManager.instance.measureMaxHeight()) == 0) return;
                    // barW is the banner height over its max height in 16.16, so markers grow as the
                    // banner opens.
                    int barW = (bannerHeight << 16) / maxHeight;
                    // barH is 18 pixels scaled by the banner's openness: fully open, barW is 65536
                    // and barH is 18, and half open, barW is 32768 and barH is 9.
                    int barH = barW * 18 / 65536;
                    int length;
                    int baseY;
                    if (direction == 1) {
                        // The middle row is (height - 42) / 2 + 21, and baseY + length always
                        // equals it. For example, with height 320 the middle row is 160. For y 60
                        // fully open, length is 160 - 62 = 98 and baseY is 62. Half open, length
                        // is 49 and baseY is 111.
                        length = ((Viewport.height - 21 - 21) / 2 + 21 - (y + 2)) * barW / 65536;
                        baseY = (Viewport.height - 21 - 21) / 2 + 21 - length;
                    } else {
                        // Here the line starts at the middle row and reaches toward y, leaving
                        // room for the box. For example, with height 320, y 260 and barH 18 fully
                        // open, length is 260 - 160 - 36 + 2 = 66.
                        baseY = (Viewport.height - 21 - 21) / 2 + 21;
                        length = (y - baseY - (barH << 1) + 2) * barW / 65536;
                    }
                    // White is drawn first: two side lines and a ring of two rectangles around the
                    // box. This gives a white border to the red line and box drawn after it.
                    Gfx.setColor(16777215);
                    Gfx.fillVLine(x - 1, baseY, length);
                    Gfx.fillVLine(x + 1, baseY, length);
                    if (direction == -1) {
                        Gfx.drawRect(x - barH - 1, baseY + length - 1, (barH << 1) + 2, (barH << 1) + 2);
                        Gfx.drawRect(x - barH + 1, baseY + length + 1, (barH << 1) - 2, (barH << 1) - 2);
                    } else {
                        Gfx.drawRect(x - barH - 1, baseY - (barH << 1) - 1, (barH << 1) + 2, (barH << 1) + 2);
                        Gfx.drawRect(x - barH + 1, baseY - (barH << 1) + 1, (barH << 1) - 2, (barH << 1) - 2);
                    }
                    // The red center line and box are drawn over the white, at the same positions.
                    Gfx.setColor(16711680);
                    Gfx.fillVLine(x, baseY, length);
                    if (direction == -1) {
                        Gfx.drawRect(x - barH, baseY + length, barH << 1, barH << 1);
                        break;
                    } else {
                        Gfx.drawRect(x - barH, baseY - (barH << 1), barH << 1, barH << 1);
                        break;
                    }
                case 3:
                    // The color blends between two fixed colors by a sine of the elapsed time
                    // times 0.002, so it shifts back and forth. clampByte bounds the blend factor.
                    Gfx.setColor(ColorBlend.blend(15143956, 16777215, MathUtil.clampByte((int) ((float) Math.sin(Clock.getElapsed() * 0.002F) * 256.0F))));
                    // These eight bars form a 15-long, 4-thick L at each corner of the command's
                    // rectangle. Unlike types 1 and 2, the coordinates are used without the scroll
                    // offset.
                    Gfx.fillRect(cmd.x, cmd.y, 15, 4);
                    Gfx.fillRect(cmd.x, cmd.y, 4, 15);
                    Gfx.fillRect(cmd.x, ((cmd.y + cmd.height) - 15), 4, 15);
                    Gfx.fillRect(cmd.x, (cmd.y + cmd.height) - 4, 15, 4);
                    Gfx.fillRect((cmd.x + cmd.width) - 15, cmd.y, 15, 4);
                    Gfx.fillRect((cmd.x + cmd.width) - 4, cmd.y, 4, 15);
                    Gfx.fillRect((cmd.x + cmd.width) - 15, (cmd.y + cmd.height) - 4, 15, 4);
                    Gfx.fillRect((cmd.x + cmd.width) - 4, (cmd.y + cmd.height) - 15, 4, 15);
                    break;
                case 4:
                    drawBrackets(cmd);
                    break;
                case 5:
                    Combatant combatant;
                    // For type 5 the payload must be a Combatant. Its fixed-point position is the
                    // center of the rectangle.
                    int fx = (combatant = (Combatant) cmd.payload).fixedX;
                    int fy = combatant.fixedY;
                    int w;
                    // Width and height are both the radius plus one half, in 16.16, passed through
                    // mulFixed with 131072, which is 2.0 in 16.16.
                    int h = w = FixedMathReader.mulFixed((combatant.getRadius() << 16) + 32768, 131072);
                    // The command's rectangle is rewritten on every frame, so the brackets follow
                    // the combatant's current position.
                    cmd.x = fx - (w >> 1);
                    cmd.y = fy - (h >> 1);
                    cmd.width = w;
                    cmd.height = h;
                    drawBrackets(cmd);
                    break;
            }
        }
        Gfx.setAlpha(-1);
    }

    private static final void drawBrackets(DrawCommand cmd) {
        int left = PlayField.toScreenX(cmd.x);

        int top = PlayField.toScreenY(cmd.y);
        int right = PlayField.toScreenX(cmd.x + cmd.width);
        int bottom = PlayField.toScreenY(cmd.y + cmd.height);
        // pulse is a sine table entry scaled by 196608, which is 3.0 in 16.16, and shifted down to
        // whole pixels. The table index advances with elapsed time, wrapping at 360. Adding pulse
        // pushes each corner outward.
        int pulse = FixedMathReader.mulFixed(GeometryUtil.sinTable[(PlayField.getElapsed() >> 2) % 360], 196608) >> 16;
        int limitY = Viewport.height - 42;
        // When the rectangle, with a 3-pixel margin, is outside the visible band, an arrow is
        // drawn at its center x. It goes at the bottom edge when the rectangle is below and at the
        // top when it is above. The brackets are still drawn afterward.
        if ((left - 3 <= Viewport.width && right + 3 >= 0 && top - 3 <= limitY && bottom + 3 >= 21 ? 0 : 1) != 0) {
            if (top - 3 > limitY) {
                Gfx.drawImageRegion(101, 13, 13, 5, (left + right >> 1) - 6, limitY - 3 - 13);
            } else if (bottom + 3 < 21) {
                Gfx.drawImageRegion(101, 13, 13, 6, (left + right >> 1) - 6, 24);
            }
        }
        // Each arm is a third of the rectangle's width. This length is used for the vertical arms
        // too, so arm length depends only on width.
        int seg = (right - left) / 3;
        Gfx.setColor(16777215);
        Gfx.fillRect(left - pulse, top - pulse, seg, 3);
        Gfx.fillRect(left - pulse, top - pulse, 3, seg);
        Gfx.fillRect((right - seg) + pulse, top - pulse, seg, 3);
        Gfx.fillRect((right - 3) + pulse, top - pulse, 3, seg);
        Gfx.fillRect(left - pulse, (bottom - 3) + pulse, seg, 3);
        Gfx.fillRect(left - pulse, (bottom - seg) + pulse, 3, seg);
        Gfx.fillRect((right - seg) + pulse, (bottom - 3) + pulse, seg, 3);
        Gfx.fillRect((right - 3) + pulse, (bottom - seg) + pulse, 3, seg);
        // The inner colored lines are 2 shorter and set in by 1 pixel, so they sit inside the
        // white bars.
        seg -= 2;
        Gfx.setColor(15143956);
        Gfx.fillRect((left - pulse) + 1, (top - pulse) + 1, seg, 1);
        Gfx.fillRect((left - pulse) + 1, (top - pulse) + 1, 1, seg);
        Gfx.fillRect(((right - seg) + pulse) - 1, (top - pulse) + 1, seg, 1);
        Gfx.fillRect(((right - 1) + pulse) - 1, (top - pulse) + 1, 1, seg);
        Gfx.fillRect((left - pulse) + 1, ((bottom - 1) + pulse) - 1, seg, 1);
        Gfx.fillRect((left - pulse) + 1, ((bottom - seg) + pulse) - 1, 1, seg);
        Gfx.fillRect(((right - seg) + pulse) - 1, ((bottom - 1) + pulse) - 1, seg, 1);
        Gfx.fillRect(((right - 1) + pulse) - 1, ((bottom - seg) + pulse) - 1, 1, seg);
    }
}
