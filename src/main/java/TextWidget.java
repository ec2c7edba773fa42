/**
 * 带文本的精灵，负责渲染图文组合图像。
 */
public final class TextWidget extends Component {

    // 字段：private int imageId
    private int imageId;

    // 字段：private String imageName
    private String imageName;

    // 字段：private boolean visible
    private boolean visible = true;

    public TextWidget(int imageId, String imageName) {
        this.imageId = imageId;
        this.imageName = imageName;
    }

    public final void pack() {
		// bounds[2] 为宽度，bounds[3] 为高度
		super.bounds[2] = Gfx.getStringWidth(imageId,imageName);
		super.bounds[3] = Gfx.getFontHeight(imageId);
	}

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void paint(int x, int y) {
        if (!this.visible) {
            return;
        }
        // 32768 is 0.5 in 16.16 fixed point, which presumably anchors the drawing at its center.
        ImageDrawer.drawTextOffset(this.imageId, this.imageName, super.bounds, 32768, 32768, x, y);
    }

}
