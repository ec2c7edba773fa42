public final class RectMath
{
    private static int[] scratchA;
    private static int[] scratchB;
    
    /**
     * Writes into array the tile range {first x, first y, end x, end y} covered by the rect in
     * array2 (x, y, w, h), relative to origin n, n2 with tile size n3. Ends are exclusive and
     * round up. For example, origin 0, size 10, x 5, w 20 gives tiles 0 to 3.
     */
    public static final void computeTileBounds(final int[] array, final int[] array2, final int n, final int n2, final int n3) {
        RectMath.scratchA[0] = n;
        RectMath.scratchA[1] = n2;
        RectMath.scratchB[0] = n3;
        RectMath.scratchB[1] = n3;
        final int[] scratchA = RectMath.scratchA;
        final int[] scratchB = RectMath.scratchB;
        final int[] array3 = array2;
        final int[] array4 = array;
        int i = 2;
        // The loop handles the y axis and then the x axis, through the shared static scratch
        // arrays, so it is not reentrant.
        while (i-- > 0) {
            array4[i] = (array3[i] - scratchA[i]) / scratchB[i];
            array4[i + 2] = (array3[i] + array3[i + 2] - scratchA[i] - 1) / scratchB[i] + 1;
        }
    }
    
    /**
     * Caps both the start and the end indices at n for x and n2 for y. Negative values are left as
     * they are.
     */
    public static final void clampBounds(final int[] array, final int n, final int n2) {
        RectMath.scratchA[0] = n;
        RectMath.scratchA[1] = n2;
        final int[] scratchA = RectMath.scratchA;
        final int[] array2 = array;
        int i = 2;
        while (i-- > 0) {
            array2[i] = MathUtil.min(array2[i], scratchA[i]);
            array2[i + 2] = MathUtil.min(array2[i + 2], scratchA[i]);
        }
    }
    
    static {
        RectMath.scratchA = new int[2];
        RectMath.scratchB = new int[2];
    }
}
