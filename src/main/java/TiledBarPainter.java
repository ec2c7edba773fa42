/**
 * Paints a horizontal bar from three consecutive images, vertically centred in a rect of x, y,
 * width and height. The rect's width is split into a left cap, a tiled middle and a right cap. All
 * calls share one static Layout and one coords array.
 */
public final class TiledBarPainter {

	// 缓存公共布局对象，用于填充横向状态条的三部分（首、中、尾）
	private static Layout barLayout;

	// 用于从布局中读取每个区域的坐标
	private static int[] coords;

	static {
		barLayout = new Layout(3, 1);
		coords = new int[4];
	}

	public static void paintBar(int imageId, int[] rect) {
		int y = rect[1] + (rect[3] - Gfx.getImageHeight(imageId) >> 1);
		int x = rect[0];
		int len = rect[2];
		int capWidth = Gfx.getImageWidth(imageId);
		int imgHeight = Gfx.getImageHeight(imageId);
		// Both caps take imageId's width. Bars shorter than two caps are split in halves with no
		// middle: cap width 8 and length 10 give 5, 0, 5, while length 30 gives 8, 14, 8.
		if (len < capWidth << 1) {
			int half = len / 2;
			barLayout.setCell(0, 0, half);
			barLayout.setCell(0, 2, len - half);
			barLayout.setCell(0, 1, 0);
		} else {
			barLayout.setCell(0, 0, capWidth);
			barLayout.setCell(0, 2, capWidth);
			barLayout.setCell(0, 1, len - (capWidth << 1));
		}
		barLayout.setCell(1, 0, imgHeight);
		barLayout.computeOffsets();
		barLayout.setOrigin(x, y);
		for (int part = 0; part < 3; part++) {
			barLayout.readRect(coords, part);
			// Parts use consecutive image ids: imageId is the left cap, imageId+1 the middle,
			// imageId+2 the right cap.
			ClipStack.tileRegion(imageId + part, coords);
		}

	}

}
