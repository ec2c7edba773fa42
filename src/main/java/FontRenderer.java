/**
 * Measures and draws text from one sprite sheet. Each character is looked up in glyphTable under
 * the key char + 1, which returns its width and two draw offsets. A character missing from the
 * table adds no width and draws nothing. drawSubstring first skips the glyphs that end left of the
 * clip. It then draws each remaining glyph through a clip window one glyph wide, offsetting the
 * whole sheet so only that glyph shows. It stops once the pen passes the clip's right edge.
 */
public final class FontRenderer implements TextPainter
{
    public int sheetImageId;
    public int rightMargin;
    public HashTable glyphTable;
    public int lineSpacing;
    public int spacing;
    public int height;
    public int cellHeight;
    public int originX;
    public int originY;
    public int bottomMargin;
    /**
     * Reused by every lookup, so it only ever holds the last glyph found.
     */
    public int[] glyphInfo = new int[3];
    
    public final int getHeight() { return height; }
    
    public final int measureWidth(String text) {
        int length = text.length();
        if (length == 0) return 0;
        int total = 0;
        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            // The +1 keeps key 0 unused, because the hash table treats a 0 slot as empty and would
            // stop there.
            if (this.glyphTable.lookup(ch + 1, this.glyphInfo)) {
                // Spacing is added after every found glyph, the last one included. Two glyphs of
                // width 5 with spacing 1 measure 12.
                total += this.glyphInfo[0] + this.spacing;
            }
        }
        return total;
    }
    
    public final int measureRange(String text, int startIndex, int length) {
        if (length <= 0) return 0;
        int totalWidth = 0;
        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(startIndex + i);
            if (this.glyphTable.lookup(ch + 1, this.glyphInfo)) {
                totalWidth += this.glyphInfo[0] + this.spacing;
            }
        }
        return totalWidth;
    }
    
    public final void drawString(String str, int x, int y) {
        this.drawSubstring(str, 0, str.length(), x, y);
    }
    
    public final void drawSubstring(String text, int startIndex, int length, int x, int y) {
        // The pen starts shifted back by the font's origin.
        int cx = x - this.originX;
        int cy = y - this.originY;
        int clipLeft = Gfx.getClipX();
        int endIndex = startIndex + length;
        // Skip the glyphs that end before the clip area starts
        for (; startIndex < endIndex; ++startIndex)
        {
            char ch = text.charAt(startIndex);
            if (this.glyphTable.lookup(ch + 1, this.glyphInfo)) {
                int glyphW = this.glyphInfo[0];
                if (cx + glyphW >= clipLeft) {
                    break;
                }
                cx += glyphW + this.spacing;
            }
        }
        // clipLeft now holds the clip's exclusive right edge, which ends the drawing loop.
        clipLeft += Gfx.getClipWidth();
        for (; startIndex < endIndex && cx < clipLeft; ++startIndex) {
            char ch = text.charAt(startIndex);
            if (this.glyphTable.lookup(ch + 1, this.glyphInfo)) {
                int glyphW = this.glyphInfo[0];
                // The clip is narrowed to the glyph cell. The glyph is drawn only when
                // intersectClip returns true, and the clip is popped straight after so the outer
                // clip comes back.
                if (ClipStack.intersectClip(cx, cy, glyphW, this.cellHeight)) {
                    int dx = this.glyphInfo[1];
                    int dy = this.glyphInfo[2];
                    // The whole sheet is drawn shifted by the glyph's offsets, so the narrowed
                    // clip lets only this glyph's cell show.
                    Gfx.drawImage(this.sheetImageId, cx - dx, cy - dy);
                    ClipStack.popClip();
                }
                cx += glyphW + this.spacing;
            }
        }
    }
}
