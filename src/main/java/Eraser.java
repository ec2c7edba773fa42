/**
 * A timed eraser on one map tile, advanced by update in 20 ms steps. When its timer passes 100 ms
 * it enters the burst state. It then clears type-1 tiles and pending fill nodes within one tile of
 * itself and flags the play field for a rebuild. It reports finished once the timer passes 350 ms.
 * draw shows a looping sprite before the burst and a four-quadrant image whose frame depends on
 * the time since the burst. addTraced fills the play field's eraser list from the traced line.
 */
public final class Eraser
{
    public int tileX;
    public int tileY;
    /**
     * 0 before the burst and 1 after it. hasBurst reads this value.
     */
    private int state;
    /**
     * Counts draw calls. frame >> 3 picks the sprite, so each image lasts 8 draws.
     */
    private int frame;
    /**
     * Milliseconds since creation or reset, raised by 20 on each update.
     */
    private int timer;
    /**
     * Maps frame >> 3, which runs 0 to 2, to an offset from image 224.
     */
    private static final int[] FRAME_ORDER = { 2, 0, 1 };
    
    Eraser(final int tileX, final int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.frame = 0;
        this.timer = 0;
        this.state = 0;
    }
    
    public final void reset() {
        this.frame = 0;
        this.timer = 0;
        this.state = 0;
    }
    
    /**
     * Copies the traced erasers into the eraser list, from the last back to the first when reverse is
     * true, and in stored order otherwise.
     */
    public static void addTraced(final boolean reverse) {
        ObjectVector erasers = PlayField.getErasers();
        final int size = PathNode.tracedLine.size;
        if (reverse) {
            for (int i = size - 1; i >= 0; --i) {
                erasers.add(PathNode.tracedLine.get(i));
            }
        }
        else {
            for (int j = 0; j < size; ++j)
            {
                erasers.add(PathNode.tracedLine.get(j));
            }
        }
    }
    
    public final boolean hasBurst() {
        return this.state == 1;
    }
    
    public final boolean update() {
        this.timer += 20;
        if (this.state == 0) {
            // The test is strictly greater than 100, so with 20 ms steps the burst fires on the
            // sixth update, at timer 120.
            if (this.timer > 100) {
                this.state = 1;
                final short[] tileTypes = GameDataStore.getTileTypes();
                // Clears type-1 tiles in the 3x3 block around the eraser, skipping cells off the
                // map.
                for (int y = this.tileY - 1; y <= this.tileY + 1; ++y) {
                    for (int x = this.tileX - 1; x <= this.tileX + 1; ++x) {
                        if (x >= 0 && x < LevelLoader.mapWidth && y >= 0 && y < LevelLoader.mapHeight) {
                            // Row-major index into the tile-type array.
                            int index = y * LevelLoader.mapWidth + x;
                            if (tileTypes[index] == 1) {
                                tileTypes[index] = 0;
                            }
                        }
                    }
                }
                final ObjectVector fills = PlayField.getPendingFills();
                int size = fills.size;
                for (int i = 0; i < size; ++i) {
                    final PathNode pathNode = (PathNode)fills.get(i);
                    if (MathUtil.abs(pathNode.x - this.tileX) <= 1 && MathUtil.abs(pathNode.y - this.tileY) <= 1) {
                        // i-- makes the next pass look at index i again after a removal, and size
                        // is reread so the loop bound follows the list.
                        fills.removeAt(i--);
                        size = fills.size;
                    }
                }
                PlayField.needsRebuild = true;
            }
            // The burst step also returns false, so the finished signal can only come from a later
            // call in state 1.
            return false;
        }
        // Finished once past 350 ms, which happens on the 18th update, at timer 360.
        if (this.timer > 350) {
            return true;
        }
        return false;
    }
    
    public final void draw() {
        // Tile coordinates shifted left by 16 become 16.16 fixed point before conversion to the
        // screen. A fixed 7 pixels is added to get the centre point that the images are placed
        // around.
        final int centerX = PlayField.toScreenX(this.tileX << 16) + 7;
        final int centerY = PlayField.toScreenY(this.tileY << 16) + 7;
        if (this.state == 0) {
            final int image = 224 + Eraser.FRAME_ORDER[this.frame >> 3];
            Gfx.drawImage(image, centerX - (Gfx.getImageWidth(image) >> 1), centerY - (Gfx.getImageHeight(image) >> 1));
        }
        else {
            // The frame counts down with time after the burst. At timer 100 the ratio is 1, and 1
            // times 8 gives 8, clamped to 7, so image 223. At timer 350 the ratio is 0, giving
            // image 216. Each step lasts about 31 ms.
            final int quarter = 216 + MathUtil.clamp(FixedMathReader.mulFixed(FixedMathReader.divFixed(250 - MathUtil.clamp(this.timer - 100, 0, 250), 250), 524288) >> 16, 0, 7);
            final int width = Gfx.getImageWidth(216);
            final int height = Gfx.getImageHeight(216);
            // The same quarter image is drawn four times, top-left, top-right, bottom-left and
            // bottom-right of the centre, each with its own transform value.
            Gfx.drawImageRegion(quarter, width, height, 0, centerX - width, centerY - height);
            Gfx.drawImageRegion(quarter, width, height, 2, centerX, centerY - height);
            Gfx.drawImageRegion(quarter, width, height, 1, centerX - width, centerY);
            Gfx.drawImageRegion(quarter, width, height, 3, centerX, centerY);
        }
        // After 24 draws the frame drops back to 8. Image 226 (frame order 0) therefore plays only
        // once, and images 224 and 225 then alternate.
        if (++this.frame >= 24) {
            this.frame = 8;
        }
    }
}
