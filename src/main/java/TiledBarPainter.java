public final class TiledBarPainter {

	// 字段：缓存公共布局对象，用于填充横向状态条的三部分（首、中、尾）
	private static Layout painter;

	// 字段：用于从布局中读取每个区域的坐标
	private static int[] coords;

	static {
		painter = new Layout(3, 1);
		coords = new int[4];
	}

	public static void paintBar(int imageId, int[] is) {
		// Centers the bar vertically: y plus half of the gap between the rect height and the image
		// height.
		int y = is[1] + (is[3] - Gfx.getImageHeight(imageId) >> 1);
		int x = is[0];
		int len = is[2];
		int top = y;
		int left = x;
		int id = imageId;
		int capWidth = Gfx.getImageWidth(imageId);
		int imgHeight = Gfx.getImageHeight(id);
		// When the length cannot fit both caps, each cap takes half the length and the middle gets
		// zero, e.g. a length of 7 splits into 3 and 4.
		if (len < capWidth << 1) {
			int half = len / 2;
			painter.setCell(0, 0, half);
			painter.setCell(0, 2, len - half);
			painter.setCell(0, 1, 0);
		} else {
			painter.setCell(0, 0, capWidth);
			painter.setCell(0, 2, capWidth);
			painter.setCell(0, 1, len - (capWidth << 1));
		}
		painter.setCell(1, 0, imgHeight);
		painter.computeOffsets();
		painter.setSize(left, top);
		for (int part = 0; part < 3; part++) {
			painter.readRect(coords, part);
			// Parts use consecutive image ids: id is the left cap, id+1 the middle, id+2 the right
			// cap.
			ClipStack.tileRegion(id + part, coords);
		}

	}

}
