import javax.microedition.lcdui.Canvas;

/**
 * Turns a raw key code into the action code the key handlers read: 1 up, 2 down, 3 left,
 * 4 right, 5 fire, 10 and 11 the left and right soft keys, -1 for anything else.
 */
public final class KeyMapper
{
    public static final int translate(final Canvas canvas, final int keyCode) {
        // Soft keys have no game action; -6 and -7 are the usual left and right codes.
        if (keyCode == -6) return 10;
        if (keyCode == -7) return 11;
        int action;
        try {
            // Canvas throws IllegalArgumentException when the code is not a valid key; such codes
            // map to -1.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 3;
            case Canvas.RIGHT: return 4;
            case Canvas.FIRE: return 5;
            // Game actions A to D and keys with no game action also end up here.
            default: return -1;
        }
    }
}
