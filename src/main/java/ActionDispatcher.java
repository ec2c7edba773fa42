/**
 * Dispatches the button actions of the welcome screen.
 */
public final class ActionDispatcher {

    static GridLayout grid;

    static void dispatch(int action) {
        switch (action) {
            case 66:
                // Action 66 marks hints busy and clears the pending count, so levelRow becomes 8.
                HintManager.busy = true;
                HintManager.pendingCount = 0;
                GameScreen.levelRow = 8 + HintManager.pendingCount;
                Clock.enqueueSwap(6);
                GameScreen.currentArea = 5;
                Clock.enqueuePush(22);
                break;
            case 35:
                // Shows dialog 5 with string 355, passing 36 and 35 as its trailing arguments,
                // then schedules event 33.
                Dialog.buildChoiceScreen(5, ResourceLoader.getString(355), 36, 35);
                Clock.enqueuePush(33);
                break;
            case 52:
                Clock.enqueueSwap(6);
                break;
            case 67:
                GameScreen.introSeen = true;
                GameScreen.saveProgress();
                Clock.enqueueSwap(6);
                break;

        }

    }


}
