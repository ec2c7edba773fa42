/**
 * Places images and text inside rect arrays of [x, y, width, height] using 16.16 alignment
 * fractions (0 at left or top, 32768 centred, 65536 at right or bottom) plus pixel offsets, then
 * draws through Gfx.
 */
public final class ImageDrawer {

    /**
     * Offset within a box of size boxSize for an item of size itemSize; fraction 32768 centres it,
     * so boxSize 100 and itemSize 40 give 30.
     */
    public static int alignOffset(int boxSize, int itemSize, int fraction) {
        // An item larger than the box gives a negative offset, so a centred item overhangs on both
        // sides.
        return (boxSize - itemSize) * fraction >> 16;
    }

    public static void drawImageCentered(int imageId, int[] rect) {
        drawImageOffset(imageId, rect, 32768, 32768, 0, 0);
    }

    public static void drawImageAligned(int imageId, int[] rect, int alignX, int alignY) {
        drawImageOffset(imageId, rect, alignX, alignY, 0, 0);
    }

    public static void drawImageOffset(int imageId, int[] rect, int alignX, int alignY, int offsetX, int offsetY) {
        Gfx.drawImage(imageId, offsetX + (rect[0] + alignOffset(rect[2], Gfx.getImageWidth(imageId), alignX)), offsetY + (rect[1] + alignOffset(rect[3], Gfx.getImageHeight(imageId), alignY)));
    }

    public static void drawTextCentered(int id, String text, int[] rect) {
        drawTextOffset(id, text, rect, 32768, 32768, 0, 0);
    }

    public static void drawTextOffset(int id, String text, int[] rect, int alignX, int alignY, int offsetX, int offsetY) {
        // The horizontal fit uses the measured string width and the vertical fit uses the font
        // height.
        Gfx.drawText(id, text, offsetX + (rect[0] + alignOffset(rect[2], Gfx.getStringWidth(id, text), alignX)), offsetY + (rect[1] + alignOffset(rect[3], Gfx.getFontHeight(id), alignY)));
    }
}
