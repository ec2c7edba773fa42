public final class StatusIcon extends MovingSprite
{
    private boolean blinking;
    private int level;
    
    public StatusIcon(final int n, final int n2, final boolean blinking) {
        // The image id is offset by 132 from the given n2.
        super(n, n2 + 132);
        this.level = -1;
        this.blinking = blinking;
    }
    
    public StatusIcon() {
        super(68, 172);
        this.level = -1;
    }
    
    /**
     * Level is shown as three bars; a bar is filled when level <= 2 - i, so a lower level fills
     * more of them.
     */
    public StatusIcon(final int n, final int n2, final int level) {
        super(n, n2 + 132);
        this.level = -1;
        this.level = level;
    }
    
    public final void tick() {
        this.ageTicks += 20;
    }
    
    public final void paint(final int n, final int n2) {
        final int originX = super.imageId;
        // Blinks with a 1280 ms cycle: in the first half the image is swapped for 56, and the
        // original image is restored after painting.
        if (this.blinking && this.ageTicks / 160 % 8 < 4) {
            super.imageId = 56;
        }
        super.paint(n, n2);
        super.imageId = originX;
        if (this.level >= 0 && this.isVisible()) {
            final int n3 = n + (Gfx.getImageWidth(originX) - 18) / 2;
            final int n4 = n2 - 8;
            final int n5 = n3 + super.bounds[0];
            final int n6 = n4 + super.bounds[1];
            for (int i = 0; i < 3; ++i) {
                Gfx.setColor(-16777216);
                Gfx.drawRect(n5 + i * 6, n6, 7, 5);
                if (this.level <= 2 - i) {
                    Gfx.setColor(-16711936);
                    Gfx.fillRect(n5 + i * 6 + 1, n6 + 1, 5, 3);
                }
            }
            Gfx.setColor(-1);
        }
    }
}
