/**
 * Collects text, image, spacer and formatting pieces, breaks them into positioned lines for a
 * given width, and draws any range of them measured in units (one per character, one per image or
 * box). Every append adds to pieces and clears the cached width, so the next layout call rebuilds
 * the lines. layout measures and wraps the pieces and passes each finished line to emitLine, which
 * positions it and records where it starts. nextPiece then walks the lines with a 17-int cursor,
 * and both emitLine's unit total and drawRange are driven by that walk, so layout must run before
 * drawing.
 */
public final class TextLayout {
    /**
     * Shared by all instances: carries a string's start and end into ClipStack.wrapText and the
     * wrapped range back out.
     */
    private static int[] scratch = new int[2];
    /**
     * Content in append order: Strings, or int arrays whose first element is a type tag (1 image,
     * 4 font, 5 alignment pair, 6 vertical alignment, 7 new line, 8 spacer); the walks also read
     * tag 0 as a resource string id, 2 as a box with width and height in slots 2 and 3, and
     * drawRange reads 3 as a color.
     */
    private final ObjectList pieces;
    /**
     * One int[8] per laid-out line: x, top, content width, height, end piece index, offset reached
     * in that end piece, area alignment and line alignment.
     */
    private final ObjectList lines;
    /**
     * Pairs of line index and starting unit for each line that opens its own row; a line merged
     * onto the previous row adds no pair.
     */
    private final IntList breaks;
    /**
     * Total units across all laid-out lines, recomputed by emitLine after each line.
     */
    private int unitCount;
    private int layoutWidth;
    private int height;
    private int font;
    private int verticalAlign;
    /**
     * Walk state for nextPiece: 0-3 piece box, 4 kind, 5 line index, 6 font, 7 vertical alignment,
     * 8 next piece, 9 line end piece, 10 next offset, 11 line end offset, 12 line height, 13 pen
     * x, 14 line top, 15 current piece, 16 its start offset.
     */
    private int[] cursor;
    /**
     * Width used by the last layout; reset and every append set it to 0 to force a new pass.
     */
    private int lastWidth;
     /**
      * Spans compared by the row-sharing test in emitLine, shared by all instances.
      */
     private static final int[] rangeA = new int[2];
     private static final int[] rangeB = new int[2];

    public TextLayout() {
        pieces = new ObjectList();
        lines = new ObjectList();
        breaks = new IntList();
        cursor = new int[17];
        reset();
    }

    /**
     * Clears all content and restores default font 1 and a 1.0 vertical alignment in 16.16 fixed
     * point (65536).
     */
    public final void reset() {
        pieces.clear();
        lines.clear();
        breaks.clear();
        unitCount = 0;
        font = 1;
        verticalAlign = 65536;
        lastWidth = 0;
    }

    public final int getLayoutWidth() {
        return layoutWidth;
    }

    public final int getHeight() {
        return height;
    }

    public final void setFont(int font) {
        this.font = font;
    }

    public final void appendText(String text, int start, int end) {
        pieces.add(text.substring(start, end));
        lastWidth = 0;
    }

    public final void appendSpace() {
        pieces.add("" + ' ');
        lastWidth = 0;
    }

    public final void appendImage(int imageId) {
        pieces.add(new int[]{1, imageId});
        lastWidth = 0;
    }

    public final void appendFont(int font) {
        pieces.add(new int[]{4, font});
        lastWidth = 0;
    }

    public final void appendAlign(int align) {
        pieces.add(new int[]{5, align, align});
        lastWidth = 0;
    }

    public final void appendAlignPair(int areaAlign, int lineAlign) {
        pieces.add(new int[]{5, areaAlign, lineAlign});
        lastWidth = 0;
    }

    public final void appendVerticalAlign(int align) {
        pieces.add(new int[]{6, align});
        lastWidth = 0;
    }

    public final void appendLineBreak() {
        appendNewLine(0);
    }

    public final void appendNewLine(int lineHeight) {
        pieces.add(new int[]{7, lineHeight});
        lastWidth = 0;
    }

    public final void appendWidth(int width) {
        pieces.add(new int[]{8, width});
        lastWidth = 0;
    }

    public final void layout(int width, boolean shrinkToFit) {
        // A repeat call with the same width returns at once, even when only shrinkToFit differs.
        if (lastWidth == width) {
            return;
        }
        lastWidth = width;
        int total = pieces.size();
        lines.clear();
        layoutWidth = 0;
        height = 0;
        int accumulated = 0;
        int lineHeight = 0;
        int idx = 0;
        int[] piece;
        (piece = new int[9])[6] = 0;
        piece[7] = 0;
        piece[8] = verticalAlign;
        piece[4] = font;
        piece[5] = 0;
        boolean mayShareRow = false;
        while (idx < total) {
            // The alignment is read before this piece is classified, so a line closed by an
            // alignment tag keeps the alignment it was built with.
            int areaAlign = piece[6];
            int lineAlign = piece[7];
            // A nonzero offset left by a wrap makes the same string continue from that character.
            int start = piece[1];
            boolean atLineStart = accumulated == 0;
            int available = width - accumulated;
            Platform.clearFour(piece);
            // 0 = fits, 1 = line break after this piece, 2 = new alignment range, 3 = does not fit, retry on next line
            int kind;
            classify: {
                Object raw;
                if ((raw = pieces.get(idx)) instanceof int[]) {
                    int[] entry = (int[]) raw;
                    int type = entry[0];
                    int value = entry[1];
                    piece[0] = type;
                    piece[1] = 0;
                    if (type == 0) {
                        raw = ResourceLoader.getString(value);
                    } else if (type == 1) {
                        piece[2] = Gfx.getImageWidth(value);
                        piece[3] = Gfx.getImageHeight(value);
                    } else if (type == 4) {
                        piece[4] = value;
                    } else if (type == 2) {
                        piece[2] = entry[2];
                        piece[3] = entry[3];
                    } else if (type == 8) {
                        piece[2] = value;
                    } else {
                        if (type == 7) {
                            piece[3] = value;
                            kind = 1;
                            break classify;
                        }
                        if (type == 5) {
                            piece[6] = value;
                            piece[7] = entry[2];
                            kind = 2;
                            break classify;
                        }
                        if (type == 6) {
                            piece[8] = value;
                        }
                    }
                }
                String str;
                int strLen;
                if (raw instanceof String) {
                    str = (String) raw;
                    piece[3] = Gfx.getFontHeight(piece[4]);
                    piece[2] = Gfx.getSubstringWidth(piece[4], str, start, (strLen = str.length()) - start);
                    if (piece[2] > available) {
                        scratch[0] = start;
                        scratch[1] = strLen;
                        boolean wrapped = ClipStack.wrapText(scratch, piece[4], str, available, atLineStart);
                        // When nothing fits and the line already has content, kind 3 closes the
                        // line without this piece so it is retried on an empty one.
                        if (!atLineStart && !wrapped) {
                            piece[2] = 0;
                            kind = 3;
                        } else {
                            // The wrapped part's width replaces the full width; whitespace after
                            // the break is skipped, and that offset becomes both this line's end
                            // offset and the next line's start.
                            int wrapStart = scratch[0];
                            int wrapEnd = scratch[1];
                            if (wrapEnd <= strLen) {
                                piece[2] = Gfx.getSubstringWidth(piece[4], str, wrapStart, wrapEnd - wrapStart);
                                while (wrapEnd < strLen && ClipStack.isWhitespace(str.charAt(wrapEnd))) {
                                    ++wrapEnd;
                                }
                                piece[1] = wrapEnd;
                                kind = 1;
                            } else {
                                kind = piece[2] > available ? 1 : 0;
                            }
                        }
                    } else {
                        kind = piece[2] > available ? 1 : 0;
                    }
                } else {
                    kind = piece[2] > available ? 1 : 0;
                }
            }
            // A retried piece adds nothing to the width or height of the line it did not fit on.
            if (kind != 3) {
                accumulated += piece[2];
                lineHeight = MathUtil.max(lineHeight, piece[3]);
            }
            // An alignment tag closes a line only when it has content, and marks the following
            // line as a candidate to share this row.
            if (kind == 1 || kind == 3 || kind == 2 && accumulated > 0) {
                emitLine(width, areaAlign, lineAlign, accumulated, lineHeight, idx, piece[1], mayShareRow);
                lineHeight = 0;
                accumulated = 0;
                mayShareRow = kind == 2;
            }
            // The index stays put for a retried piece or a string wrapped partway, so the loop
            // visits it again.
            if (kind != 3 && piece[1] == 0) {
                ++idx;
            }
        }
        // Content left after the last piece becomes a final line ending at total, with the
        // alignment in effect at the end.
        if (accumulated > 0) {
            emitLine(width, piece[6], piece[7], accumulated, lineHeight, total, 0, mayShareRow);
        }
        if (lines.size() > 0) {
            layoutWidth = width;
            // Trims the common margins: with width 100 and lines at x 20 width 50 and x 30 width
            // 40, the minimum margins are 20 left and 30 right, so layoutWidth is 50 and the lines
            // move to x 0 and 10.
            if (shrinkToFit) {
                int minRight = 0;
                int minLeft = minRight;
                for (int pass = 0; pass < 2; ++pass) {
                    for (int j = 0; j < lines.size(); ++j) {
                        int[] line = (int[]) lines.get(j);
                        if (pass == 0) {
                            int leftOff;
                            // An empty line counts as half the width on each side, so it never
                            // narrows the margins past the centre.
                            int rightOff = leftOff = width >> 1;
                            if (line[2] > 0) {
                                leftOff = line[0];
                                rightOff = width - line[0] - line[2];
                            }
                            if (j == 0) {
                                minLeft = leftOff;
                                minRight = rightOff;
                                continue;
                            }
                            minLeft = MathUtil.min(minLeft, leftOff);
                            minRight = MathUtil.min(minRight, rightOff);
                            continue;
                        }
                        // The second pass moves every line left by the smallest left margin.
                        line[0] -= minLeft;
                    }
                }
                layoutWidth = width - minLeft - minRight;
            }
            // Height reaches the bottom of the last line; a line that shares a row has that row's
            // top and height.
            int[] tail = (int[]) lines.get(lines.size() - 1);
            height = tail[1] + tail[3];
        }
    }

    /**
     * Positions a finished line in 16.16 fixed point: x is areaAlign of the area width minus
     * lineAlign of the content width, so both at 32768 with width 100 and content 40 give 60 *
     * 32768, which is 30 pixels. Lines stack below the previous one unless they share its row.
     */
    private void emitLine(int lineWidth, int areaAlign, int lineAlign, int contentWidth, int lineHeight, int endPiece, int endOffset, boolean mayShareRow) {
        boolean record = true;
        int lineX = FixedMathReader.roundFixed(lineWidth * areaAlign - lineAlign * contentWidth);
        int lineTop = 0;
        if (lines.size() > 0) {
            int[] prev = (int[]) lines.get(lines.size() - 1);
            lineTop = prev[1] + prev[3];
            // After an alignment change the line may sit beside the previous one, such as
            // left-aligned and right-aligned text on one row, when their horizontal spans do not
            // overlap.
            if (mayShareRow) {
                computeOffset(rangeA, contentWidth, lineWidth, areaAlign, lineAlign);
                computeOffset(rangeB, prev[2], lineWidth, prev[6], prev[7]);
                int[] a = rangeA;
                int[] b = rangeB;
                boolean overlap = a[0] < b[1] && a[1] > b[0];
                // non-overlapping ranges share the previous line
                if (!overlap) {
                    lineTop = prev[1];
                    lineHeight = prev[3] = MathUtil.max(lineHeight, prev[3]);
                    record = false;
                }
            }
        }
        // The unit start recorded here is the total before this line is added.
        if (record) {
            breaks.add(lines.size());
            breaks.add(unitCount);
        }
        int[] entry = new int[]{lineX, lineTop, contentWidth, lineHeight, endPiece, endOffset, areaAlign, lineAlign};
        lines.add(entry);
        // Walks every line again from the start to total the units, now including the new line.
        int units = 0;
        int[] cur = cursor;
        resetCursor(cur);
        while (nextPiece(cur)) {
            units += pieceUnits(cur);
        }
        // unitCount becomes the running unit count of all laid-out content, used as each recorded
        // line's start position.
        unitCount = units;
    }

     /**
      * Writes the pixel span, left then right, that content of the given width takes under the
      * alignment pair; the shift by 16 drops the fixed-point fraction.
      */
     private static void computeOffset(int[] out, int width, int areaWidth, int areaAlign, int lineAlign) {
        out[0] = areaAlign * areaWidth - lineAlign * width >> 16;
        out[1] = out[0] + width;
    }

    private void resetCursor(int[] cursor) {
        ArrayUtils.fill(cursor, 0);
        cursor[5] = -1;
        cursor[6] = font;
        cursor[7] = verticalAlign;
    }

    /**
     * Moves to the next piece, or the part of a wrapped string, in the laid-out lines and fills
     * slots 0-3 with its box; it returns false once the last line is done. A line covers the
     * pieces from where the previous line stopped up to its end piece, plus that piece's text up
     * to the end offset.
     */
    private boolean nextPiece(int[] cursor) {
        while (true) {
            int lineIdx;
            int total = lines.size();
            if ((lineIdx = cursor[5]) >= total) {
                return false;
            }
            int piece = cursor[8];
            int limit = cursor[9];
            int offset = cursor[10];
            int maxOffset = cursor[11];
            // With an end offset of 0 the line stops before its end piece; a positive end offset
            // also yields that piece from the current offset up to it.
            if (piece < limit || maxOffset > 0 && offset < maxOffset) {
                Object entry = pieces.get(piece);
                cursor[15] = piece;
                cursor[16] = offset;
                int w = 0;
                int h = 0;
                if (entry instanceof int[]) {
                    int[] item = (int[]) pieces.get(piece);
                    int kind = item[0];
                    int extra = item[1];
                    cursor[4] = kind;
                    if (kind == 0) {
                        entry = ResourceLoader.getString(extra);
                    } else if (kind == 1) {
                        w = Gfx.getImageWidth(extra);
                        h = Gfx.getImageHeight(extra);
                    } else if (kind != 3) {
                        if (kind == 4) {
                            cursor[6] = extra;
                        } else if (kind == 2) {
                            w = item[2];
                            h = item[3];
                        } else if (kind == 8) {
                            w = extra;
                        } else if (kind == 7) {
                            h = extra;
                        } else if (kind != 5 && kind == 6) {
                            cursor[7] = extra;
                        }
                    }
                }
                if (entry instanceof String) {
                    cursor[4] = 0;
                    int endOffset = ((String) entry).length();
                    // Only a line's end piece is cut at the end offset; other strings run to their
                    // full length.
                    int end = piece == limit ? maxOffset : endOffset;
                    w = Gfx.getSubstringWidth(cursor[6], (String) entry, offset, end - offset);
                    h = Gfx.getFontHeight(cursor[6]);
                }
                // For example, alignment 32768 in a 20-pixel line puts a 12-pixel piece 4 pixels
                // below the line top.
                int curY = cursor[14];
                int curX = cursor[13];
                int align = cursor[7];
                int lineHeight = cursor[12];
                // Pieces are placed in the line height by the fixed-point vertical alignment; 1.0 is the bottom.
                int baseY = curY + FixedMathReader.roundFixed(align * (lineHeight - h));
                cursor[0] = curX;
                cursor[1] = baseY;
                cursor[2] = w;
                cursor[3] = h;
                cursor[13] += w;
                // A whole piece moves the index on, while the end piece's part jumps the offset to
                // the end offset so the next line resumes inside the same string.
                if (piece < limit) {
                    ++piece;
                    offset = 0;
                } else {
                    offset = maxOffset;
                }
                cursor[8] = piece;
                cursor[10] = offset;
                return true;
            }
            if (lineIdx + 1 >= total) {
                return false;
            }
            lineIdx = lineIdx + 1;
            cursor[5] = lineIdx;
            // Loads the next line's origin, height and end point; the piece index and offset carry
            // over from where the previous line stopped.
            int[] line = (int[]) lines.get(lineIdx);
            cursor[13] = line[0];
            cursor[14] = line[1];
            cursor[12] = line[3];
            cursor[9] = line[4];
            cursor[11] = line[5];
        }
    }

    /**
     * Counts the units of the piece just visited: characters in a string part, up to the end
     * offset on a line's end piece; 1 for an image or box; 0 for tags.
     */
    private int pieceUnits(int[] cursor) {
        int kind = cursor[4];
        int idx = cursor[15];
        var obj = pieces.get(idx);
        switch (kind) {
            case 0: {
                int total = ((String) obj).length();
                int start = cursor[16];
                int limit = cursor[9];
                int maxOff = cursor[11];
                int end = idx == limit ? maxOff : total;
                return end - start;
            }
            case 1:
            case 2: {
                return 1;
            }
        }
        return 0;
    }

    public final int getLineCount() {
        return breaks.size() / 2;
    }

    public final int getLineStart(int lineIndex) {
        int raw = lineIndex << 1;
        // Indexes past the last row return the total unit count, so the result can also bound the
        // end of a range.
        return raw < breaks.size() ? breaks.get(raw + 1) : unitCount;
    }

    public final void draw(int x, int y) {
        drawRange(x, y, 0, unitCount);
    }

    /**
     * Draws the units from start to end, one per character and one per image or box.
     */
    public final void drawRange(int x, int y, int start, int end) {
        int color = 0;
        int font = this.font;
        int[] cursor = this.cursor;
        resetCursor(cursor);
        int remaining = end - start;
        // Skipping consumes whole pieces until at least start units have passed, so a start inside
        // a piece skips that piece entirely.
        for (int offset = start; offset > 0; offset -= pieceUnits(cursor)) {
            nextPiece(cursor);
        }
        // Pieces outside the clip's vertical span are not drawn but still use up units.
        int visTop = Gfx.getClipY();
        int visBottom = visTop + Gfx.getClipHeight();
        while (nextPiece(cursor) && remaining > 0) {
            boolean visible = false;
            int idx = cursor[15];
            int kind = cursor[4];
            int px = x + cursor[0];
            int py = y + cursor[1];
            if (py + cursor[3] >= visTop && py < visBottom) {
                visible = true;
            }
            Object entry = this.pieces.get(idx);
            if (entry instanceof int[]) {
                int[] item = (int[]) this.pieces.get(idx);
                int extra = item[1];
                if (kind == 0) {
                    entry = ResourceLoader.getString(extra);
                } else if (kind == 1) {
                    if (visible) {
                        Gfx.drawImage(extra, px, py);
                    }
                    --remaining;
                } else if (kind == 3) {
                    Gfx.setColor(color = extra);
                } else if (kind == 4) {
                    font = extra;
                } else if (kind == 2) {
                    --remaining;
                }
            }
            if (!(entry instanceof String)) continue;
            String s = (String) entry;
            int total = s.length();
            int offset = cursor[16];
            int limit = cursor[9];
            int maxOff = cursor[11];
            int pieceEnd = idx == limit ? maxOff : total;
            Gfx.setColor(color);
            int count = pieceEnd - offset;
            // A string part is cut to the remaining count, so a range can end partway through a
            // piece.
            if (visible) Gfx.drawSubstring(font, s, offset, remaining < count ? remaining : count, px, py);
            remaining -= count;
        }
    }

    public final String toString() {
        return super.toString();
    }
}
