/**
 * An image button that can blink and can show a three-box level bar above itself. tick ages the
 * icon by 20 ms per call. paint swaps in image 56 for half of each blink period, draws the button
 * and restores the image, then draws the bar.
 */
public final class StatusIcon extends ImageButton
{
    private boolean blinking;
    /**
     * -1 hides the bar, and 0 to 2 choose how many boxes are filled.
     */
    private int level;
    
    public StatusIcon(final int image, final int index, final boolean blinking) {
        // The command id is offset by 132 from the given index.
        super(image, index + 132);
        this.level = -1;
        this.blinking = blinking;
    }
    
    public StatusIcon() {
        super(68, 172);
        this.level = -1;
    }
    
    public StatusIcon(final int image, final int index, final int level) {
        super(image, index + 132);
        this.level = -1;
        this.level = level;
    }
    
    public final void tick() {
        this.ageTicks += 20;
    }
    
    public final void paint(final int x, final int y) {
        final int savedImageId = super.imageId;
        // The period is 1280 ms, and image 56 shows for the first 640 ms of it. At age 500, 500 /
        // 160 gives 3, so image 56 shows.
        if (this.blinking && this.ageTicks / 160 % 8 < 4) {
            super.imageId = 56;
        }
        super.paint(x, y);
        // Restoring the image keeps the swap to this one paint call.
        super.imageId = savedImageId;
        if (this.level >= 0 && this.isVisible()) {
            // The bar is centred on the image and sits 8 pixels above the button's top.
            final int centredX = x + (Gfx.getImageWidth(savedImageId) - 18) / 2;
            final int aboveY = y - 8;
            final int barsX = centredX + super.bounds[0];
            final int barsY = aboveY + super.bounds[1];
            for (int i = 0; i < 3; ++i) {
                Gfx.setColor(-16777216);
                Gfx.drawRect(barsX + i * 6, barsY, 7, 5);
                // Boxes fill from the left: level 0 fills all three, level 1 the first two and
                // level 2 only the first.
                if (this.level <= 2 - i) {
                    Gfx.setColor(-16711936);
                    Gfx.fillRect(barsX + i * 6 + 1, barsY + 1, 5, 3);
                }
            }
            Gfx.setColor(-1);
        }
    }
}
