public final class RectMath
{
    private static int[] scratchA;
    private static int[] scratchB;
    
    /**
     * Writes into out the tile range {first x, first y, end x, end y} covered by the rect in
     * rect (x, y, w, h), relative to origin originX, originY with tile size tileSize. Ends are
     * exclusive and round up. For example, origin 0, size 10, x 5, w 20 gives tiles 0 to 3.
     */
    public static final void computeTileBounds(final int[] out, final int[] rect, final int originX, final int originY, final int tileSize) {
        RectMath.scratchA[0] = originX;
        RectMath.scratchA[1] = originY;
        RectMath.scratchB[0] = tileSize;
        RectMath.scratchB[1] = tileSize;
        final int[] scratchA = RectMath.scratchA;
        final int[] scratchB = RectMath.scratchB;
        int i = 2;
        // The loop handles the y axis and then the x axis, through the shared static scratch
        // arrays, so it is not reentrant.
        while (i-- > 0) {
            out[i] = (rect[i] - scratchA[i]) / scratchB[i];
            out[i + 2] = (rect[i] + rect[i + 2] - scratchA[i] - 1) / scratchB[i] + 1;
        }
    }
    
    /**
     * Caps both the start and the end indices at maxX for x and maxY for y. Negative values are
     * left as they are.
     */
    public static final void clampBounds(final int[] bounds, final int maxX, final int maxY) {
        RectMath.scratchA[0] = maxX;
        RectMath.scratchA[1] = maxY;
        final int[] scratchA = RectMath.scratchA;
        int i = 2;
        while (i-- > 0) {
            bounds[i] = MathUtil.min(bounds[i], scratchA[i]);
            bounds[i + 2] = MathUtil.min(bounds[i + 2], scratchA[i]);
        }
    }
    
    static {
        RectMath.scratchA = new int[2];
        RectMath.scratchB = new int[2];
    }
}
