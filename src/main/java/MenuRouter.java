/**
 * Maps menu action ids to screen changes. A handled case may build a Dialog screen or set
 * GameScreen.currentArea, then queues a push or swap on Clock; unknown ids do nothing.
 */
public final class MenuRouter {

    static GridLayout grid;

    /**
     * Dispatches a menu action by its id.
     */
    static void onMenuAction(final int actionId) {

        switch (actionId) {
            case 35: {
                Dialog.buildChoiceScreen(5, ResourceLoader.getString(355), 36, 35);
                Clock.enqueuePush(33);
                return;
            }
            case 51: {
                Clock.enqueuePush(5);
                return;
            }
            case 52: {
                Clock.enqueueSwap(7);
                return;
            }
            case 53: {
                // The area is set before the push is queued, so it is already in place when that
                // push is processed.
                GameScreen.currentArea = 5;
                Clock.enqueuePush(22);
                return;
            }
            case 57: {
                Dialog.buildTextScreen(12, ResourceLoader.getString(367), ResourceLoader.getString(369));
                Clock.enqueuePush(33);
                break;
            }
            default: {
                break;
            }
        }
    }
}
