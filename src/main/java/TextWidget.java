/**
 * One string drawn in one font, centred in the bounds.
 */
public final class TextWidget extends Component {

    /**
     * The same font id goes to Gfx for both measuring and drawing, so the packed size matches what
     * paint draws.
     */
    private int font;

    private String text;

    private boolean visible = true;

    public TextWidget(int font, String text) {
        this.font = font;
        this.text = text;
    }

    public final void pack() {
		// bounds[2] 为宽度，bounds[3] 为高度
		super.bounds[2] = Gfx.getStringWidth(font,text);
		super.bounds[3] = Gfx.getFontHeight(font);
	}

    /**
     * Visibility affects only paint; pack still measures the text, so a hidden widget keeps its
     * space.
     */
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
        ImageDrawer.drawTextOffset(this.font, this.text, super.bounds, 32768, 32768, x, y);
    }

}
