/**
 * Keeps timed text popups as pooled Entity records in ListPool group 4, each with a laid-out
 * TextLayout and timing tags, on a private clock that advanceTime moves by 20 per call.
 * addPopupDetailed lays out the text and stamps reveal and hide times and a lifetime, setExpiry
 * shortens or ends them, and ListPool.expireBefore drops finished entries. drawPopups draws each
 * line through a moving clip window, and computeBannerHeight gives the animated height that
 * drawBanner turns into a filled strip with two horizontal rules. All callers share the single
 * static instance and the static yOffset.
 */
public final class PopupManager {

	private int time;
	private int group = 4;

	public static PopupManager instance = new PopupManager();

	// Vertical offset added to every popup and banner.
	public static int yOffset = 0;

	/*
	 * Popup tags: {fadeIn, hold, fadeOut, newLineFadeIn, reveal start time,
	 * hide start time (-1 if none), groupStartTimestamp}
	 */

	private PopupManager() {
	}

	/**
	 * groupStartTimestamp is passed on with category 0, a 250 hold and a 250 per-line wipe.
	 */
	public final void addPopup(final int groupStartTimestamp, final String text, final int fadeIn, final int fadeOut) {

		addPopupDetailed(0, groupStartTimestamp, text, fadeIn, 250, fadeOut, 250, 0);
	}

	/**
	 * lifetime holds how long the popup lives, which ListPool.expireBefore uses to remove it.
	 */
	public final void addPopupDetailed(final int category, final int groupStartTimestamp, final String text, final int fadeIn, final int hold, final int fadeOut, final int newLineFadeIn, final int vAlign) {

		// A new popup is dropped when its groupStartTimestamp is older than the newest one still
		// pooled; otherwise every pooled popup starts hiding now. For example, pooled stamps 300
		// and 500 reject 400 but accept 500, and stamps of 0 never block.
		int maxExpiry = 0;
		for (Entity g = null; (g = ListPool.nextOf(g, this.group)) != null;) {
			maxExpiry = MathUtil.max(g.tags[6], maxExpiry);
		}
		if (maxExpiry > 0) {
			if(groupStartTimestamp < maxExpiry) {
				return;
			}

			setExpiry(-1, 0);
		}

		TextLayout tl;
		(tl = new TextLayout()).setFont(4);
		GameScreen.formatter.renderMarkup(tl, text);
		// Lines wrap at 80% of the viewport width, so a width of 240 gives 192.
		tl.layout(Viewport.width * 80 / 100, true);

		int lineCount = tl.getLineCount();

		Entity p = ListPool.allocate(5, this.group);
		p.startTime = this.time;
		// tags[4] is the reveal start. With hold 0 it lies 9999 in the past, so the wipe is
		// already complete when the popup is first drawn.
		if (hold == 0) {
			p.tags[4] = this.time - 9999;
		} else {
			p.tags[4] = this.time + fadeIn;
		}
		// With fadeOut 0 the popup has no hide time and lifetime 0, so it stays until setExpiry
		// shortens it.
		if (fadeOut == 0) {
			p.lifetime = 0;
			p.tags[5] = -1;
		} else if (newLineFadeIn == 0) {
			p.lifetime = fadeIn + hold + fadeOut;
			p.tags[5] = this.time + fadeIn + hold + fadeOut;
		} else {
			// Lifetime also covers the staggered hide wipe: 50 per extra line plus 1000. For
			// example, 250 + 250 + 250 with 3 lines gives 750 + 100 + 1000 = 1850.
			p.lifetime = (int) (fadeIn + hold + fadeOut + (lineCount - 1) * 50.0f + 1000.0f);
			p.tags[5] = this.time + fadeIn + hold + fadeOut;
		}
		p.state = category;
		p.userData = tl;
		p.tags[0] = fadeIn;
		p.tags[1] = hold;
		p.tags[2] = fadeOut;
		p.tags[3] = newLineFadeIn;
		p.tags[6] = groupStartTimestamp;
		// vAlign is read back from position[1] by drawPopups to choose the vertical placement.
		p.position[1] = vAlign;
	}

	public final void setExpiry(final int state, final int time) {

		for (Entity p = null; (p = ListPool.nextOf(p, this.group)) != null;) {
			if ((state == -1 || p.state == state)) {
				// Time -1 sets lifetime to -1 instead of scheduling a hide.
				if (time == -1) {
					p.lifetime = -1;
					continue;
				}
				// The hide time only moves earlier, and a later request leaves the popup as it is.
				// A popup with no hide time (-1) accepts any request.
				if (p.tags[5] == -1 || this.time + time < p.tags[5]) {
					p.tags[5] = this.time + time;
				} else {
					continue;
				}
				// Lifetime is rebased on startTime so it ends after the new hide time plus the
				// staggered wipe. For example, startTime 100, now 600, time 0 and two lines give
				// 500 + 1050 = 1550.
				p.lifetime = this.time - p.startTime + (int) (time + (((TextLayout) p.userData).getLineCount() - 1) * 50.0f + 1000.0f);
			}
		}
		ListPool.expireBefore(this.time, this.group);
	}

	public final void advanceTime() {

		this.time += 20;
		ListPool.expireBefore(this.time, this.group);
	}

	public final boolean hasPopups() {

		return ListPool.countOf(this.group) > 0;
	}

	public static final void drawBanner(final int state, int vAlign) {

		int bannerHeight = PopupManager.instance.computeBannerHeight(state);
		// With no matching popup, or a zero-height animation step, nothing is drawn.
		if (bannerHeight == 0) {
			return;
		}

		final int paddingY = 12;
		bannerHeight += paddingY;
		// Midpoint of the space left after 21 from each edge, less 2. A height of 320 gives 139 +
		// 21 - 2 = 158.
		int bannerY = (Viewport.height - 21 - 21) / 2 + 21 - 2;

		Gfx.setColorArgb(-2147483648);
		// vAlign 2 pins the top at 27, -1 makes the strip end 4 below the midpoint, and 0 centres
		// it. Other values leave its top at the midpoint.
		if (vAlign == 2) {
			bannerY = 27;
		}
		if (vAlign == -1) {
			bannerY -= bannerHeight - 4;
		}
		if (vAlign == 0) {
			bannerY -= bannerHeight / 2 - 2;
		}
		final int y = bannerY + yOffset;
		Gfx.fillRect(0, y, Viewport.width, bannerHeight);
		Gfx.setColor(-1);
		Gfx.fillHLine(0, y + 2, Viewport.width);
		Gfx.fillHLine(0, y + bannerHeight - 2, Viewport.width);
	}

	public final void drawPopups() {

		for (Entity p = null; (p = ListPool.nextOf(p, this.group)) != null;) {
			int age = this.time - p.startTime;
			switch (p.group) {
				case 5: {
					// A popup stays hidden until its fade-in time has passed.
					if (age <= p.tags[0]) {
						continue;
					}
					final TextLayout s = (TextLayout) p.userData;
					int sX = (Gfx.getTargetWidth() - s.getLayoutWidth() >> 1);
					int sY = (Gfx.getTargetHeight() - s.getHeight() >> 1);

					// Placement 2 puts the text at y 36. Placements -1, 1 and 0 put it above,
					// below or centred on the same midpoint drawBanner uses.
					if (p.position[1] == 2.0f) {
						sY = 36;
					}

					if (p.position[1] == -1.0f) {

						sY = (Gfx.getTargetHeight() - 21 - 21) / 2 + 21 - s.getHeight() - 3 - 2 - 4;
					} else if (p.position[1] == 1.0f) {

						sY = (Gfx.getTargetHeight() - 21 - 21) / 2 + 21 + 3 + 4;
					} else if (p.position[1] == 0.0f) {

						sY = (Gfx.getTargetHeight() - 21 - 21) / 2 + 21 - s.getHeight() / 2;
					}
					final int lineCount = s.getLineCount();
					sY += yOffset;

					// Each line is revealed and hidden by a horizontal wipe, staggered per line
					for (int i = 0; i < lineCount; ++i) {
						int hideX;
						if (p.tags[5] == -1) {
							hideX = 0;
						} else {
							final float hideProgress = (this.time - p.tags[5] - i * 50.0f) / 1000.0f;
							hideX = MathUtil.clamp((int) (Gfx.getTargetWidth() * (hideProgress * 2.0f - 0.5f)), 0, Gfx.getTargetWidth());
						}
						final float revealProgress = (this.time - p.tags[4] - i * 50.0f) / 1000.0f;
						final int revealX = MathUtil.clamp((int) (Gfx.getTargetWidth() * (revealProgress * 2.0f - 0.5f)), 0, Gfx.getTargetWidth());
						// Line i is drawn as the range from its own start to the next line's
						// start.
						final int lineWidth = s.getLineStart(i);
						final int nextLineWidth = s.getLineStart(i + 1);
						// The clip is pushed and popped for each line so that line's wipe window
						// does not carry over to the next line or to the caller.
						ClipStack.pushClip();
						Gfx.setClip(hideX, 0, revealX - hideX, Gfx.getTargetHeight());
						s.drawRange(sX, sY, lineWidth, nextLineWidth);
						ClipStack.popClip();
					}
					continue;
				}
				default: {
					continue;
				}
			}
		}
	}

	public final int computeBannerHeight(final int state) {

		int maxHeight = 0;

		for (Entity p = null; (p = ListPool.nextOf(p, this.group)) != null;) {
			if ((state == -1 || p.state == state)) {
				final int age = this.time - p.startTime;

				int alpha;
				int bannerHeight;
				// Span from the end of the fade-in to the end of the lifetime.
				final int width = p.lifetime - p.tags[0];

				final int fadeIn = MathUtil.max(age - p.tags[0], 0);
				int alphaIn;
				final int heightIn = ((TextLayout) p.userData).getHeight() + (Gfx.getFontHeight(4) >> 1);
				// Height grows over the first 250 after the fade-in, holds, then shrinks over the
				// last 250 of the span. For example, a text height of 30 plus half a font height
				// of 8 gives 38, and 125 in gives 19.
				if (fadeIn < 250) {

					alphaIn = (fadeIn << 6) / 250;
					bannerHeight = fadeIn * heightIn / 250;
				} else if (fadeIn >= width - 250) {

					// Counts down from 250 to 0 and is clamped, so a popup past its span yields 0.
					final int remaining = MathUtil.clamp(250 - (fadeIn - (width - 250)), 0, 250);
					alphaIn = (remaining << 6) / 250;
					bannerHeight = remaining * heightIn / 250;
				} else {
					alphaIn = (1 << 6) + 0;
					bannerHeight = heightIn;
				}
				alpha = (alphaIn << 16) + bannerHeight;

				maxHeight = MathUtil.max((alpha &= 65535), maxHeight);
			}
		}
		return maxHeight;
	}

	/**
	 * Returns the largest text height (plus half a font height) among the
	 * popups in state 1.
	 */
	public final int measureMaxHeight() {

		int maxHeight = 0;

		for (Entity p = null; (p = ListPool.nextOf(p, this.group)) != null;) {
			if (p.state == 1) {
				int height = ((TextLayout) p.userData).getHeight() + (Gfx.getFontHeight(4) >> 1);
				maxHeight = MathUtil.max((height &= 65535), maxHeight);
			}
		}
		return maxHeight;
	}
}
