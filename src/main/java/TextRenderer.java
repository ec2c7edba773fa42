/*
 * Draws strings and substrings with a MIDP Font on the shared Gfx.activeGraphics, with an optional
 * outline. For outlined text, it draws the text in outlineColor at each offset pair, then draws it
 * once at the given position in the main colour on top. The font and the outline pattern are fixed
 * at construction from one flags int. Static helpers clear, add and copy two-int points in place.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Mini文本工具集合，负责渲染文本并封装相关布局逻辑。
 */
public final class TextRenderer implements TextPainter {

    private int color;

    private int outlineColor;

    private Font font;

    private int[] outlineOffsets;

    public TextRenderer(int fontFlags, int color, int outlineColor) {
        this.color = color;
        // The flag bits map onto Font.getFont: mask 0x60 gives the face, 7 the style and 0x18 the
        // size, matching the MIDP constant values.
        this.font = Font.getFont(fontFlags & 0x60, fontFlags & 7, fontFlags & 0x18);
        if (outlineColor != -1) {
            this.outlineColor = outlineColor;
            // Bits 0xF00 pick the outline as x,y offset pairs: 256 one copy at (1,1), 512 the four
            // orthogonal neighbours, 768 the four diagonals, 1024 all eight, 1280 all eight at
            // distance 2, and 1536 a mix of distances 1 and 2. Other values, or outlineColor -1,
            // leave no outline.
            switch (fontFlags & 0xF00) {
                case 256:
                    this.outlineOffsets = new int[] { 1, 1 };
                    return;
                case 512:
                    this.outlineOffsets = new int[] { -1, 0, 1, 0, 0, -1, 0, 1 };
                    return;
                case 768:
                    this.outlineOffsets = new int[] { -1, -1, 1, -1, -1, 1, 1, 1 };
                    return;
                case 1024:
                    this.outlineOffsets = new int[] { -1, -1, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0 };
                    return;
                case 1280:
                    this.outlineOffsets = new int[] { -2, -2, 0, -2, 2, -2, 2, 0, 2, 2, 0, 2, -2, 2, -2, 0 };
                    return;
                case 1536:
                    this.outlineOffsets = new int[] { -1, -1, 0, -2, 1, -1, 2, 0, 1, 1, 0, 2, -1, 1, -2, 0 };
                    return;

            }

        }

    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int measureWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final int measureRange(String content, int from, int length) {
        return this.font.charsWidth(content.toCharArray(), from, length);
    }

    public final void drawString(String text, int x, int y) {
        Graphics g;
        (g = Gfx.activeGraphics).setFont(this.font);
        if (this.outlineOffsets != null) {
            g.setColor(this.outlineColor);
            int idx = 0;
            while (idx < this.outlineOffsets.length) {

                // Each pass consumes two entries, x then y, because Java evaluates arguments left
                // to right.
                g.drawString(text, x + this.outlineOffsets[idx++], y + this.outlineOffsets[idx++], 0);

            }

        }
        // With color -1 the graphics colour is left unchanged, so outlined text is then drawn in
        // the outline colour.
        if (this.color != -1) {
            g.setColor(this.color);
        }
        g.drawString(text, x, y, 0);
    }

    public final void drawSubstring(String source, int offset, int length, int xPos, int yPos) {
        Graphics g;
        (g = Gfx.activeGraphics).setFont(this.font);
        char[] chars = source.toCharArray();
        if (this.outlineOffsets != null) {
            g.setColor(this.outlineColor);
            int idx = 0;
            while (idx < this.outlineOffsets.length) {

                g.drawChars(chars, offset, length, xPos + this.outlineOffsets[idx++], yPos + this.outlineOffsets[idx++], 0);

            }

        }
        if (this.color != -1) {
            g.setColor(this.color);
        }
        g.drawChars(chars, offset, length, xPos, yPos, 0);
    }

    /**
     * Leaves font null, so measuring and drawing need the other constructor.
     */
    public TextRenderer() { }

    /**
     * Points are int arrays with x at index 0 and y at index 1; these helpers write into buffer.
     */
    public static void clearPoint(int[] buffer) {
        buffer[0] = 0;
        buffer[1] = 0;
    }

    public static void addPoint(int[] buffer, int[] delta) {
        buffer[0] += delta[0];
        buffer[1] += delta[1];
    }

    public static void copyPoint(int[] buffer, int[] source) {
        buffer[0] = source[0];
        buffer[1] = source[1];
    }

}
