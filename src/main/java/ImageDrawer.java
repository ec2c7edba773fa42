public final class ImageDrawer {

    /**
     * Offset within a box of size value for an item of size base; scale 32768 centres it, so value
     * 100 and base 40 give 30.
     */
    public static int scaleValue(int value, int base, int scale) {
        return (value - base) * scale >> 16;
    }

    public static void drawImageAtOrigin(int imageId, int[] rect) {
        // 32768 is one half, so the image is centred in rect on both axes.
        drawImageOffset(imageId, rect, 32768, 32768, 0, 0);
    }

    public static void drawImageScaled(int imageId, int[] rect, int scaleX, int scaleY) {
        drawImageOffset(imageId, rect, scaleX, scaleY, 0, 0);
    }

    /**
     * rect is x, y, width, height; the scaled remaining space is added to the origin.
     */
    public static void drawImageOffset(int imageId, int[] rect, int scaleX, int scaleY, int offsetX, int offsetY) {
        Gfx.drawImage(imageId, offsetX + (rect[0] + scaleValue(rect[2], Gfx.getImageWidth(imageId), scaleX)), offsetY + (rect[1] + scaleValue(rect[3], Gfx.getImageHeight(imageId), scaleY)));
    }

    public static void drawTextAtOrigin(int id, String text, int[] rect) {
        drawTextOffset(id, text, rect, 32768, 32768, 0, 0);
    }

    public static void drawTextOffset(int id, String text, int[] rect, int scaleX, int scaleY, int offsetX, int offsetY) {
        Gfx.drawText(id, text, offsetX + (rect[0] + scaleValue(rect[2], Gfx.getStringWidth(id, text), scaleX)), offsetY + (rect[1] + scaleValue(rect[3], Gfx.getFontHeight(id), scaleY)));
    }
}
