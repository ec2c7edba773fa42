/**
 * Plain field holder with no behaviour of its own; every field starts at zero and the arrays start
 * null.
 */
public final class LayoutMetrics {

    int   width;
    int   height;
    int   x;
    int   y;
    int   gap;
    int[] widths;
    int[] heights;
    int[] offsets;
    int   minWidth;
    int   minHeight;
    int   maxWidth;
    int   maxHeight;
    int   weight;
    int   flags;
    int   align;
    int   spacing;
}
