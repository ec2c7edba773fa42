/**
 * Holds the screen-level sprite groups and the buttons placed on them. showPauseButton empties
 * mainView, puts the pause button at orientation anchor 2 and sizes the group to the viewport.
 * setSoftKey records a command and attaches a new button at the same anchor. reset clears mainView
 * and zeroes the command.
 */
public final class ScreenViews
{
    public static int softKeyCommand = 0;
    public static SpriteGroup mainView = new SpriteGroup();
    public static SpriteGroup secondaryView = new SpriteGroup();
    private static ImageButton pauseButton = new ImageButton(4, 32, (byte) 0);
    private static ImageButton softKeyButton;

    static {
        new ImageButton(0, 0, (byte) 0);
        ScreenViews.softKeyButton = new ImageButton(0, ScreenViews.softKeyCommand, (byte) 0);
    }

    public static void reset() {
        ScreenViews.softKeyCommand = 0;
        ScreenViews.mainView.clearChildren();
    }

    public static final void showPauseButton() {
        // Clearing first leaves the pause button as the only child and drops any soft key added
        // before.
        ScreenViews.mainView.clearChildren();
        final int[] anchor = new int[2];
        ScreenOrientation.applyOrientation(anchor, 2);
        ScreenViews.pauseButton.setImages(4, 5);
        ScreenViews.mainView.attachAt(ScreenViews.pauseButton, anchor[0], anchor[1]);
        ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
    }

    public static void setSoftKey(final int command, final int image) {
        setSoftKey(command, image, ScreenViews.mainView);
    }

    /**
     * Sets softKeyCommand to command and attaches a new soft key button (images image and image + 1)
     * at anchor 2 of the given group. Earlier buttons are not removed.
     */
    public static void setSoftKey(final int command, final int image, final SpriteGroup spriteGroup) {
        final int[] anchor = new int[2];
        ScreenOrientation.applyOrientation(anchor, 2);
        ScreenViews.softKeyCommand = command;
        ScreenViews.softKeyButton = new ImageButton(image, ScreenViews.softKeyCommand).setImages(image, image + 1);
        ScreenViews.softKeyButton.pack();
        spriteGroup.attachAt(ScreenViews.softKeyButton, anchor[0], anchor[1]);
    }
}
