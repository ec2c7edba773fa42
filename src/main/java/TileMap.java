/**
 * Draws a tile map stored as seven header varints (tile image, width, height, tile size, map
 * width, map height, tiles per row), followed by one tile index per cell in row order. load copies
 * the resource into memory and resets its reader. setPosition, which SizedWidget.paint calls as
 * its draw step, draws only the cells inside the current clip, clips each one to its square, and
 * picks the tile by drawing the whole sheet offset.
 */
public final class TileMap implements Sizable {

    private final int width, height, tileImage, tileSize, mapWidth, mapHeight, tilesPerRow;
    private FixedMathReader reader;

    /** Cached tile bounds [left, top, right, bottom] from RectMath. */
    private static final int[] tileBounds = new int[4];

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public static TileMap load(int index) {
        ByteSource data;
        int size = (data = ResourceLoader.openReader(index)).getSize();
        byte[] bytes = new byte[size];
        final int length = bytes.length;
        for (int i = 0; i < length; ++i) {
            bytes[i] = data.readByte();
        }
        data.reset();
        return new TileMap(new FixedMathReader(bytes));
    }

    private TileMap(FixedMathReader reader) {
        this.reader = reader;
        this.reader.seek(0);
        this.tileImage = this.reader.readVarInt();
        this.width = this.reader.readVarInt();
        this.height = this.reader.readVarInt();
        this.tileSize = this.reader.readVarInt();
        this.mapWidth = this.reader.readVarInt();
        this.mapHeight = this.reader.readVarInt();
        this.tilesPerRow = this.reader.readVarInt();
    }

    public final void setPosition(int x, int y) {
        // Save the current clip; edge tiles are clipped against it
        final int[] clip = ClipStack.pushClip();
        // Compute the visible tile range from the clip
        RectMath.computeTileBounds(tileBounds, clip, x, y, this.tileSize);
        RectMath.clampBounds(tileBounds, this.mapWidth, this.mapHeight);
        final int left = tileBounds[0];
        final int top = tileBounds[1];
        int currentY = top;
        // Right and bottom bounds are treated as exclusive here, hence the minus one.
        final int tilesRight = tileBounds[2] - 1;
        final int tilesBottom = tileBounds[3] - 1;
        for (; currentY <= tilesBottom; ++currentY) {
            // Seek to start of this row (past header)
            reader.seek(left + currentY * this.mapWidth + 7/*header size*/);
            for (int j = left; j <= tilesRight; ++j) {
                // Border cells of the range may extend past the saved clip, so the clip is
                // restored and intersected with the cell's square.
                if (j == left || currentY == top || j == tilesRight || currentY == tilesBottom) {
                    ClipStack.setClipRect(clip);
                    Gfx.intersectClip(x + j * this.tileSize, y + currentY * this.tileSize, this.tileSize, this.tileSize);
                } else {
                    // Interior tiles lie inside the saved clip, so the clip is set directly
                    Gfx.setClip(x + j * this.tileSize, y + currentY * this.tileSize, this.tileSize, this.tileSize);
                }
                // Read sequentially - reader auto-advances
                final int tile = this.reader.readVarInt();
                final int tileX = tile % this.tilesPerRow;
                final int tileY = tile / this.tilesPerRow;
                // The sheet is shifted so the chosen tile lands in the cell, and the clip hides
                // the rest. For example, with tilesPerRow 8, tile 19 is column 3, row 2, so the
                // sheet is drawn 3 tiles left and 2 tiles up.
                Gfx.drawImage(this.tileImage, x + (j - tileX) * this.tileSize, y + (currentY - tileY) * this.tileSize);
            }
        }
        // Restores the clip saved on entry, replacing the last per-cell clip.
        ClipStack.popClip();
    }
}
