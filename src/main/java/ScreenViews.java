public final class ScreenViews
{
    public static int zoom = 0;
    public static SpriteGroup mainView = new SpriteGroup();
    public static SpriteGroup secondaryView = new SpriteGroup();
    private static MovingSprite mainBounds = new MovingSprite(4, 32, (byte) 0);
    private static MovingSprite activeBounds;

    static {
        // The result of this constructor is discarded and not stored.
        new MovingSprite(0, 0, (byte) 0);
        ScreenViews.activeBounds = new MovingSprite(0, ScreenViews.zoom, (byte) 0);
    }

    public static void resetZoom() {
        ScreenViews.zoom = 0;
        ScreenViews.mainView.clearChildren();
    }

    public static final void updateView() {
        ScreenViews.mainView.clearChildren();
        final SpriteGroup mainView = ScreenViews.mainView;
        final int[] array = new int[2];
        ScreenOrientation.applyOrientation(array, 2);
        ScreenViews.mainBounds.setPosition(4, 5);
        mainView.attachAt(ScreenViews.mainBounds, array[0], array[1]);
        ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
    }

    public static void setViewport(final int n, final int n2) {
        setViewport(n, n2, ScreenViews.mainView);
    }

    /**
     * Sets zoom to n and attaches a new bounds sprite at anchor 2 of the given group. Earlier
     * sprites are not removed.
     */
    public static void setViewport(final int n, final int n2, final SpriteGroup spriteGroup) {
        final int[] array = new int[2];
        ScreenOrientation.applyOrientation(array, 2);
        ScreenViews.zoom = n;
        ScreenViews.activeBounds = new MovingSprite(n2, ScreenViews.zoom).setPosition(n2, n2 + 1);
        ScreenViews.activeBounds.pack();
        spriteGroup.attachAt(ScreenViews.activeBounds, array[0], array[1]);
    }
}
