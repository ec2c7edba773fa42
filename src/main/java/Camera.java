public final class Camera
{
    public static int zoom = 0;
    public static SpriteGroup mainView = new SpriteGroup();
    public static SpriteGroup secondaryView = new SpriteGroup();
    private static MovingSprite mainBounds = new MovingSprite(4, 32, (byte) 0);
    private static MovingSprite activeBounds;

    static {
        // The result of this constructor is discarded and not stored.
        new MovingSprite(0, 0, (byte) 0);
        Camera.activeBounds = new MovingSprite(0, Camera.zoom, (byte) 0);
    }

    public static void resetZoom() {
        Camera.zoom = 0;
        Camera.mainView.clearChildren();
    }

    public static final void updateView() {
        Camera.mainView.clearChildren();
        final SpriteGroup mainView = Camera.mainView;
        final int[] array = new int[2];
        ScreenOrientation.applyOrientation(array, 2);
        Camera.mainBounds.setPosition(4, 5);
        mainView.attachAt(Camera.mainBounds, array[0], array[1]);
        Camera.mainView.setSize(Viewport.width, Viewport.height);
    }

    public static void setViewport(final int n, final int n2) {
        setViewport(n, n2, Camera.mainView);
    }

    /**
     * Sets zoom to n and attaches a new bounds sprite at anchor 2 of the given group. Earlier
     * sprites are not removed.
     */
    public static void setViewport(final int n, final int n2, final SpriteGroup spriteGroup) {
        final int[] array = new int[2];
        ScreenOrientation.applyOrientation(array, 2);
        Camera.zoom = n;
        Camera.activeBounds = new MovingSprite(n2, Camera.zoom).setPosition(n2, n2 + 1);
        Camera.activeBounds.pack();
        spriteGroup.attachAt(Camera.activeBounds, array[0], array[1]);
    }
}
