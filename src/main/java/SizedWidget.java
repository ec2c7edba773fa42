/**
 * Visibility is kept in its own flag instead of the inherited enabled field. Painting only
 * forwards the absolute position to the provider.
 */
public final class SizedWidget extends ToggleWidget {

	private Sizable sizeProvider;

	public boolean visible = true;

	/**
	 * Creates a new SizedWidget associated with a Sizable provider.
	 */
	public SizedWidget(final Sizable sizeProvider) {
		this.sizeProvider = sizeProvider;
	}

	/**
	 * Copies the provider's width and height into the bounds.
	 */
	@Override
	public final void pack() {
		this.bounds[2] = this.sizeProvider.getWidth();
		this.bounds[3] = this.sizeProvider.getHeight();
	}

	@Override
	public final void setSize(final int width, final int height) {
		super.setSize(width, height);
	}

	@Override
	public final boolean isVisible() {
		return this.visible;
	}

	@Override
	public final void setVisible(final boolean b) {
		this.visible = b;
	}

	@Override
	public final void paint(final int x, final int y) {
		if (!this.visible) {
			return;
		}

		// scratchBounds is a shared static buffer, so its contents are only valid until the next call.
		this.getAbsoluteBounds(scratchBounds, x, y);
		this.sizeProvider.setPosition(scratchBounds[0], scratchBounds[1]);
	}
}
