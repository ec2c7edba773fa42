public final class TiledBarLayout {

	// 缓存公共布局对象，用于填充横向状态条的三部分（首、中、尾）
	private static Layout barLayout;

	// 用于从布局中读取每个区域的坐标
	private static int[] coords;

	static {

		// This layout is created but no reference to it is kept.
		new Layout(3, 3);

		barLayout = new Layout(3, 1);

		coords = new int[4];
	}

	/**
	 * 在给定矩形内垂直居中绘制状态条。
	 * 
	 * @param imageId 使用的图集 ID
	 * @param rect    矩形 {x, y, 宽度, 高度}
	 */
	public static void paintBar(int imageId, int[] rect) {
		int y = rect[1] + (rect[3] - Gfx.getImageHeight(imageId) >> 1);
		paintBarSegments(imageId, rect[0], y, rect[2]);
	}

	/**
	 * 绘制横向状态条。 将状态条分为首、中、尾三部分，首尾按图片原宽度绘制， 中间部分填满剩余长度。
	 * 
	 * @param imageId 使用的图集 ID
	 * @param x       起始 X 坐标
	 * @param y       起始 Y 坐标
	 * @param length  状态条的总长度（像素）
	 */
	public static void paintBarSegments(int imageId, int x, int y, int length) {
		int capWidth = Gfx.getImageWidth(imageId);
		int height = Gfx.getImageHeight(imageId);
		// Lengths shorter than two caps split evenly between the caps, e.g. 7 gives 3 and 4;
		// otherwise the middle gets length minus 2*capWidth.
		if (length < capWidth << 1) {
			int halfLen = length / 2;
			barLayout.setCell(0, 0, halfLen);
			barLayout.setCell(0, 2, length - halfLen);
			barLayout.setCell(0, 1, 0);
		} else {
			barLayout.setCell(0, 0, capWidth);
			barLayout.setCell(0, 2, capWidth);
			barLayout.setCell(0, 1, length - (capWidth << 1));
		}
		barLayout.setCell(1, 0, height);
		barLayout.computeOffsets();
		barLayout.setOrigin(x, y);
		for (int part = 0; part < 3; part++) {
			barLayout.readRect(coords, part);
			// Draws image ids imageId, imageId+1 and imageId+2 for the left cap, middle and right
			// cap in turn.
			ClipStack.tileRegion(imageId + part, coords);
		}

	}

}
