/**
 * Draws the in-game frame, HUD and overlays, and builds the centered wait box.
 */
public final class MenuRenderer {

    /**
     * Scratch rect shared by the drawing methods; each use refills it through ClipStack.resetRect
     * or by direct assignment before drawing.
     */
    private static int[] boxBounds = new int[4];

    static {
        new GrowableList(8, 1);
    }

    public static SpriteGroup waitBox = new SpriteGroup();
    /**
     * Loaded by initMenu from resource 5 as (color, percent of height) pairs for drawBands.
     */
    public static int[] backgroundBands;
    public static int[] playFieldColors;
    /**
     * Stays 0 until initMenu creates the offscreen image; the check keeps repeated initMenu calls
     * from creating it again.
     */
    private static int overlayHandle = 0;
    /**
     * Recomputed on every drawPlayScreen call to frame the lives and charges counters in the top
     * bar.
     */
    public static int[] livesBox = new int[4];
    public static int[] chargesBox = new int[4];
    private static final int[] arrowRect = new int[4];
    /**
     * Only slots 2 and 3 are used, for the left and right scroll arrows; each stays in 0..11, and
     * counter >> 2 picks one of three frames, images 102 to 104.
     */
    private static int[] arrowCounters = new int[4];

    public static void initMenu() {
        backgroundBands = ResourceLoader.readInts(5);
        playFieldColors = ResourceLoader.readInts(4);
        if (overlayHandle == 0) {
            overlayHandle = Gfx.createOffscreenImage(Viewport.width, Viewport.height);
            Gfx.createOffscreenImage(Viewport.width, Viewport.height);
        }
    }

    /**
     * Fills the screen with vertical gradient bands given as
     * (color, percent of height) pairs.
     */
    public static void drawBands(int[] data) {
        // Null data draws nothing. The first pair only sets the starting colour and y; each later
        // pair fills the rows from the previous y to its own.
        if (data != null) {
            int idx = 0;
            idx++;
            int prevColor = data[0];
            int height = Viewport.height;
            idx++;
            int prevY = height * data[1] / 100;
            int length = data.length;
            while (idx < length) {
                int color = data[idx++];
                int y = Viewport.height * data[idx++] / 100;
                int rowWidth = Gfx.getTargetWidth();
                int segH = y - prevY;
                int k;
                // Draws 4-pixel strips blended with weight (k << 8) / segH, then fills the rest
                // with the solid end colour. Example: height 200 and percents 0 and 50 give segH
                // 100, strips at k 0 to 92 with weights 0 to 235, and a final 4-pixel strip from
                // 96; a segment of 4 pixels or less becomes one solid fill.
                for (k = 0; k < segH - 4; k += 4) {
                    Gfx.setColor(ClipStack.blendColor(prevColor, color, (k << 8) / segH));
                    Gfx.fillRect(0, prevY + k, rowWidth, 4);
                }
                Gfx.setColor(color);
                Gfx.fillRect(0, prevY + k, rowWidth, segH - k);
                prevY = y;
                prevColor = color;
            }
        }
    }

    static void drawOverlayFade(int alpha) {
        // Alpha goes into the top byte over black; the colour is reset to opaque white afterwards
        // so later drawing is not tinted.
        Gfx.setColorArgb(alpha << 24);
        Gfx.fillRect(0, 0, Gfx.getTargetWidth(), Gfx.getTargetHeight());
        Gfx.setColorArgb(0xFFFFFFFF);
    }

    static void drawPlayScreen(int screen) {
        // The play area lies between the 21-pixel bars at top and bottom; the field, renderer and
        // particles are drawn first so the white bars drawn next cover anything that spills into
        // them.
        Gfx.setColor(playFieldColors[2]);
        Gfx.fillRect(0, 21, Viewport.width, Viewport.height - 42);
        // Screen 30 selects overlay mode: the scene is faded at alpha 128 with the plain frame on
        // top and mainView painted last; otherwise mainView is painted before the embers and is
        // followed by the stage director, banner and popups.
        int overlay = screen == 30 ? 1 : 0;
        PlayField.render();
        GameScreen.renderer.draw();
        ParticleSystem.draw();
        Gfx.setColor(16777215);
        Gfx.fillRect(0, 0, Gfx.getTargetWidth(), 21);
        Gfx.fillHLine(0, 22, Gfx.getTargetWidth());
        Gfx.fillRect(0, Gfx.getTargetHeight() - 21, Gfx.getTargetWidth(), 21);
        Gfx.fillHLine(0, Gfx.getTargetHeight() - 21 - 2, Gfx.getTargetWidth());
        Gfx.drawImage(11, Viewport.width - 50 - 1, 0);
        ClipStack.resetRect(boxBounds);
        ImageDrawer.drawImageAligned(3, boxBounds, 32768, 65536);
        // The HUD uses a 41x21 box stepped right from x 8: icon 39, then panel 106 with the boost
        // charges at +26, label 107 at +57, and panel 106 with the lives, floored at 0, at +22.
        boxBounds[0] = 0;
        boxBounds[1] = 0;
        boxBounds[2] = 41;
        boxBounds[3] = 21;
        boxBounds[0] = 8;
        ImageDrawer.drawImageAligned(39, boxBounds, 0, 32768);
        boxBounds[0] += 26;
        ImageDrawer.drawImageAligned(106, boxBounds, 0, 32768);
        ImageDrawer.drawTextCentered(4, "" + PlayField.boostCharges, boxBounds);
        boxBounds[0] += 57;
        ImageDrawer.drawImageAligned(107, boxBounds, 0, 32768);
        int xAfterLabel = boxBounds[0];
        boxBounds[0] += 22;
        ImageDrawer.drawImageAligned(106, boxBounds, 0, 32768);
        int lives = MathUtil.max(PlayField.getLives(), 0);
        ImageDrawer.drawTextCentered(4, "" + lives, boxBounds);
        chargesBox[0] = 4;
        chargesBox[1] = 1;
        chargesBox[2] = 82;
        chargesBox[3] = 19;
        livesBox[0] = xAfterLabel - 4;
        livesBox[1] = 1;
        livesBox[2] = 82;
        livesBox[3] = 19;
        // Scroll arrows appear only with pointer input, once the field is shown and the map is
        // wide; they sit at y 21 + half the play height - 39, the left one at x 1 and the right
        // one with its 11-pixel region ending at width - 1.
        if (!GameScreen.keyMode && LevelIntro.fieldShown) {
            if (PlayField.isWideMap()) {
                arrowRect[2] = Gfx.getTargetWidth() * 10 / 100;
                arrowRect[3] = Gfx.getTargetWidth() * 30 / 100;
                arrowRect[0] = 1;
                int playHeight = Viewport.height - 42;
                arrowRect[1] = 21 + (playHeight >> 1) - 39;
                // While hovered the counter falls toward 0, otherwise it rises toward 11; it keeps
                // animating even when that direction cannot scroll, and only the drawing is
                // skipped.
                if (PointerState.isHovered(106)) {
                    arrowCounters[2] = MathUtil.clamp(--arrowCounters[2], 0, 11);
                    int x = arrowRect[0];
                    int y = arrowRect[1];
                    if (PlayField.canScrollLeft) {
                        Gfx.drawImageRegion(102 + (arrowCounters[2] >> 2), 11, 79, 0, x, y);
                    }
                } else {
                    arrowCounters[2] = MathUtil.clamp(++arrowCounters[2], 0, 11);
                    int x = arrowRect[0];
                    int y = arrowRect[1];
                    if (PlayField.canScrollLeft) {
                        Gfx.drawImageRegion(102 + (arrowCounters[2] >> 2), 11, 79, 0, x, y);
                    }
                }
                arrowRect[0] = Gfx.getTargetWidth() - 1;
                if (PointerState.isHovered(102)) {
                    arrowCounters[3] = MathUtil.clamp(--arrowCounters[3], 0, 11);
                    int x = arrowRect[0] - 11;
                    int y = arrowRect[1];
                    if (PlayField.canScrollRight) {
                        Gfx.drawImageRegion(102 + (arrowCounters[3] >> 2), 11, 79, 2, x, y);
                    }
                } else {
                    arrowCounters[3] = MathUtil.clamp(++arrowCounters[3], 0, 11);
                    int x = arrowRect[0] - 11;
                    int y = arrowRect[1];
                    if (PlayField.canScrollRight) {
                        Gfx.drawImageRegion(102 + (arrowCounters[3] >> 2), 11, 79, 2, x, y);
                    }
                }
            }
            Gfx.setColorArgb(0xFFFFFFFF);
        }
        if (overlay == 0) {
            ScreenViews.mainView.paint(0, 0);
        }
        PlayField.drawEmbers();
        if (overlay != 0) {
            drawOverlayFade(128);
            drawFrame(false, false);
        }
        if (overlay == 0) {
            if (StageDirector.isSessionActive()) {
                StageDirector.render();
            }
            PopupManager.drawBanner(-1, 0);
            PopupManager.instance.drawPopups();
        }
        if (overlay != 0) {
            ScreenViews.mainView.paint(0, 0);
        }
    }

    public static void drawBackground() {
        drawBands(backgroundBands);
    }

    public static void drawSelection() {
        ClipStack.resetRect(boxBounds);
        ImageDrawer.drawImageOffset(45, boxBounds, 65536, 65536, 0, -21);
    }

    public static void drawDefaultFrame() {
        drawFrame(false, false);
    }

    public static void drawFrame(boolean withTitle, boolean flat) {
        Gfx.setColorArgb(0xFFFFFFFF);
        Gfx.fillRect(0, 0, Viewport.width, 21);
        Gfx.fillRect(0, Viewport.height - 21, Viewport.width, 21);
        ClipStack.resetRect(boxBounds);
        // With a title, image 51 is centred at the bottom and the lower line is split around a
        // 140-pixel gap: a width of 240 gives two 50-pixel segments, the right one starting at
        // 190.
        if (withTitle) {
            ImageDrawer.drawImageAligned(51, boxBounds, 32768, 65536);
            Gfx.fillHLine(0, Viewport.height - 21 - 2, (Viewport.width - 140) / 2);
            Gfx.fillHLine(Viewport.width - (Viewport.width - 140) / 2, Viewport.height - 21 - 2, (Viewport.width - 140) / 2);
            Gfx.fillHLine(0, 22, Viewport.width);
        } else {
            Gfx.fillHLine(0, 22, Viewport.width);
            Gfx.fillHLine(0, Viewport.height - 21 - 2, Viewport.width);
        }
        // flat places image 3 at the top of the rect instead of the bottom.
        if (!flat) {
            ImageDrawer.drawImageAligned(3, boxBounds, 32768, 65536);
            return;
        }
        ImageDrawer.drawImageAligned(3, boxBounds, 32768, 0);
    }

    /**
     * Builds the centered wait box with an optional message and four animated sprites.
     */
    public static void buildWaitBox(int screen) {
        // The box height is a 16-pixel top margin, one line of font 2 and 24 pixels for the
        // sprite row.
        int boxHeight = 16 + Gfx.getFontHeight(2) + 24;
        waitBox = new SpriteGroup();
        waitBox.attachFilled(new Border());
        // Screen 7 shows one of two messages depending on needsRelogin, and screens 10 and 9 each
        // add their own; any other screen shows only the sprites.
        if (screen == 7) {
            if (GameScreen.needsRelogin) {
                waitBox.attachAnchored(new TextWidget(2, ResourceLoader.getString(394)), 32768, 0, 0, 8);
            } else {
                waitBox.attachAnchored(new TextWidget(2, ResourceLoader.getString(395)), 32768, 0, 0, 8);
            }
        }
        if (screen == 10) {
            waitBox.attachAnchored(new TextWidget(2, ResourceLoader.getString(396)), 32768, 0, 0, 8);
        }
        if (screen == 9) {
            waitBox.attachAnchored(new TextWidget(2, ResourceLoader.getString(397)), 32768, 0, 0, 8);
        }
        // Four sprites sit near the bottom at x 60, 84, 108 and 132; two use the four-argument
        // constructor, and one of each kind starts at phase 5.
        waitBox.attachAnchored(new AnimatedSprite(15, 9, 18, 2), 0, 65536, 84, -8);
        waitBox.attachAnchored((new AnimatedSprite(15, 9, 18, 2)).setPhase(5), 0, 65536, 60, -8);
        waitBox.attachAnchored(new AnimatedSprite(15, 9, 18), 0, 65536, 108, -8);
        waitBox.attachAnchored((new AnimatedSprite(15, 9, 18)).setPhase(5), 0, 65536, 132, -8);
        waitBox.setSize(216, boxHeight);
        // Centres the finished box in the viewport.
        waitBox.bounds[0] = (Viewport.width - waitBox.bounds[2]) / 2;
        waitBox.bounds[1] = (Viewport.height - waitBox.bounds[3]) / 2;
    }

    public static final int getOverlayHandle() {
        return overlayHandle;
    }

    public static void clearBackground() {
        Gfx.drawImage(44, 0, 0);
    }
}
