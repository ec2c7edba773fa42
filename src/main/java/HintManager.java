/**
 * Queues on-screen hint messages and decides when each one-time hint appears. Each hint has a slot
 * index fixed in the first static initializer. showSlotHint marks the slot in slotShown and queues
 * the text of string id slot + 528, and the show methods skip any slot already marked. messages is
 * a queue of Indicator objects whose head is the one on display. addMessage displays a message
 * only when it is alone in the queue, and showNextMessage drops the head and displays the next one
 * while PopupManager has no popups. updateEnding sets finished so that the closing message is
 * queued once.
 */
public final class HintManager {
    private static int nextSlot;
    private static int slotPlaceBlue;
    private static int slotPlaceRed;
    private static int slotBattleStart;
    private static int slotCommand;
    private static int slotMenu;
    private static int slotEnd;

    static {
        // Traced through, this gives blue 1, red 2, battle start 4, command 5, menu 6 and end 7.
        // nextSlot and slotCount end at 10, so slotShown has 10 entries and indices 0, 3, 8 and 9
        // belong to no hint.
        nextSlot = 0;
        nextSlot = 1;
        nextSlot = 2;
        slotPlaceBlue = 1;
        slotPlaceRed = nextSlot++;
        int battleSlot = nextSlot + 1;
        nextSlot = battleSlot;
        nextSlot = battleSlot + 1;
        slotBattleStart = battleSlot;
        slotCommand = nextSlot++;
        slotMenu = nextSlot++;
        slotEnd = nextSlot++;
        int count = ++nextSlot + 1;
        nextSlot = count;
        slotCount = count;
        slotShown = new byte[count];
    }

    public static final int slotCount;
    /**
     * A value of 1 marks a slot whose hint has been queued; 0 means not yet.
     */
    public static final byte[] slotShown;

    /**
     * Queue of Indicator objects; entry 0 is the message currently displayed.
     */
    private static ObjectVector messages;

    public static int pendingCount;
    public static boolean busy;
    public static boolean finished;
    public static boolean ready;
    /**
     * Holds Clock.getElapsed() from the moment the closing message was queued.
     */
    public static int finishTime;

    public static boolean isAfterLimit(int siteIndex) {
        // Site indices of 40 and above count as past the limit.
        if (siteIndex >= 40) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The battle-start hint takes priority. Otherwise placement hints appear only when
     * changedCount is not positive and the queue is empty. Only the first state-1 camera is
     * checked for the blue hint, and only the first matching underAttack camera for the red one.
     */
    public static void showPlacementHints() {
        if (GameScreen.changedCount > 0 && slotShown[slotBattleStart] == 0) {
            showSlotHint(slotBattleStart, false, 1);
        } else {
            for (int i = 0; i < GameScreen.cameraCount; i++) {
                if (GameScreen.cameras[i].state == 1 &&
                    GameScreen.changedCount <= 0 &&
                    messages.size == 0) {
                    // If the blue hint was already shown, the loop still stops at this first
                    // state-1 camera and control falls through to the red check.
                    if (slotShown[slotPlaceBlue] == 0) {
                        int[] coords = new int[2];
                        // snapToMarker fills coords with a point and returns the direction given
                        // to the indicator. The point is then attached to the indicator as a draw
                        // item.
                        int dir = MapController.snapToMarker(1, coords);
                        Indicator ind = showSlotHint(slotPlaceBlue, false, dir);
                        ind.items.add(DrawCommand.ofPoint(coords[0], coords[1]));
                        return;
                    }
                    break;
                }
            }

            for (int i = 0; i < GameScreen.cameraCount; i++) {
                if (GameScreen.cameras[i].underAttack &&
                    GameScreen.cameras[i].state > 0 &&
                    GameScreen.changedCount <= 0 &&
                    messages.size == 0) {
                    if (slotShown[slotPlaceRed] == 0) {
                        int[] coords = new int[2];
                        int dir = MapController.snapToMarker(-1, coords);
                        Indicator ind = showSlotHint(slotPlaceRed, false, dir);
                        ind.items.add(DrawCommand.ofPoint(coords[0], coords[1]));
                    }
                    // Returns at the first matching camera whether or not the red hint was queued.
                    return;
                }
            }
        }
    }

    public static void showCommandHints() {
        // The command hint needs ready to be true and busy to be false.
        if (slotShown[slotCommand] == 0 && !busy && ready) {
            showSlotHint(slotCommand, false, 1);
        }

        // The menu hint follows SiteTable.rankRaised and, like the others, fires once per slot.
        if (SiteTable.rankRaised && slotShown[slotMenu] == 0) {
            showSlotHint(slotMenu, false, 1);
        }
    }

    public static void updateEnding() {
        // Nothing happens once the ending is queued, or while any message is still waiting.
        if (finished) {
            return;
        }

        if (messages.size > 0) {
            return;
        }

        if (GameScreen.currentArea == 5) {
            // In area 5 the end hint waits until the command hint has been shown or ready is
            // false, and until both busy and SiteTable.rankRaised are false.
            if (slotShown[slotCommand] != 1 && ready ||
                busy ||
                SiteTable.rankRaised) {
                return;
            }

            // Slot 7 reads string 535. It is queued as persistent with direction -1.
            showSlotHint(slotEnd, true, -1);
            finished = true;
            finishTime = Clock.getElapsed();
            return;
        }

        // Outside area 5, the ending waits while changedCount is positive.
        if (GameScreen.changedCount > 0) {
            return;
        }

        boolean hasDefense = slotShown[slotBattleStart] == 0 && GameScreen.changedCount > 0;

        if (!hasDefense) {
            // Defers the ending while the blue or red placement hint is unshown and the camera
            // condition showPlacementHints uses for it still holds.
            if (slotShown[slotPlaceBlue] == 0) {
                for (int i = 0; i < GameScreen.cameraCount; i++) {
                    if (GameScreen.cameras[i].state == 1) {
                        hasDefense = true;
                        break;
                    }
                }
            }

            if (!hasDefense && slotShown[slotPlaceRed] == 0) {
                for (int i = 0; i < GameScreen.cameraCount; i++) {
                    if (GameScreen.cameras[i].underAttack && GameScreen.cameras[i].state > 0) {
                        hasDefense = true;
                        break;
                    }
                }
            }

            if (!hasDefense) {
                String endMessage;
                boolean hasLevels = false;

                for (int i = 0; i < GameScreen.cameraCount; i++) {
                    if (GameScreen.cameras[i].state != 0) {
                        hasLevels = true;
                        break;
                    }
                }

                // Worked case: with cameraCount 0, hasLevels stays false and allSelectable stays
                // true, so the text is 539, then 540, then 543, joined by "{n12}".
                if (hasLevels) {
                    endMessage = ResourceLoader.getString(538);
                } else {
                    endMessage = ResourceLoader.getString(539);
                }

                boolean allSelectable = true;

                for (int i = 0; i < GameScreen.cameraCount; i++) {
                    if (GameScreen.cameras[i].state == 0) {
                        allSelectable = false;
                        break;
                    }
                }

                if (allSelectable) {
                    endMessage = endMessage + "{n12}" + ResourceLoader.getString(540);
                }

                endMessage = endMessage + "{n12}" + ResourceLoader.getString(543);
                // The closing message is persistent and uses direction 2.
                addMessage(endMessage, true, 2);
                finished = true;
                finishTime = Clock.getElapsed();
            }
        }
    }

    public static final boolean isTutorialPhase() {
        // Level rows 8 to 11 inclusive.
        if (GameScreen.levelRow >= 8 && GameScreen.levelRow < 12) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBusy() {
        // Busy while a popup is open or any message is queued.
        if (PopupManager.instance.hasPopups()) {
            return true;
        }

        if (messages.size > 0) {
            return true;
        }

        return false;
    }

    public static void onKeyPressed(int keyCode) {
        switch (keyCode) {
            // Only key code 64 has an action; other keys are ignored.
            case 64:
                scheduleSkip();
                break;
        }
    }

    public static void scheduleSkip() {
        if (PopupManager.instance.hasPopups()) {
            // Has no effect unless a popup is open.
            PopupManager.instance.setExpiry(1, 200);
        }
    }

    public static void cancelSkip() {
        if (PopupManager.instance.hasPopups()) {
            PopupManager.instance.setExpiry(0, -1);
            PopupManager.instance.setExpiry(1, -1);
        }
    }

    public static boolean hasPendingMessages() {
        if (messages.size != 0 || PopupManager.instance.hasPopups()) {
            return true;
        } else {
            return false;
        }
    }

    public static final void showNextMessage() {
        int size = messages.size;
        // The head is removed only when no popup is open, and the new head, if any, is then
        // displayed.
        if (!PopupManager.instance.hasPopups() && size > 0) {
            messages.removeAt(0);
            if (messages.size > 0) {
                ((Indicator)messages.get(0)).display();
            }
        }
    }

    public static final void redrawMessages() {
        // Reset to 0 before the queued messages render.
        PopupManager.yOffset = 0;
        int size = messages.size;

        for (int i = 0; i < size; i++) {
            Indicator ind = (Indicator)messages.get(i);
            // Inactive indicators stay queued but are not rendered.
            if (ind.active) {
                ind.render();
            }
        }
    }

    private static Indicator addMessage(String text, boolean persistent, int direction) {
        Indicator ind = Indicator.create(text);
        ind.persistent = persistent;
        ind.direction = direction;
        messages.add(ind);
        // Only a message that lands in an empty queue is displayed at once; later ones wait for
        // showNextMessage.
        if (messages.size == 1) {
            ind.display();
        }
        return ind;
    }

    private static Indicator showSlotHint(int slot, boolean persistent, int direction) {
        ResourceLoader.getString(slot + 528);
        String fullText = TextTemplate.format(slot + 528, new String[]{""});
        // A negative slot queues the text without marking anything.
        if (slot >= 0) {
            slotShown[slot] = 1;
        }
        return addMessage(fullText, persistent, direction);
    }

    static {
        // This second static block runs after the first, so the queue exists before any method can
        // use it.
        messages = new ObjectVector();
        finished = false;
        ready = false;
    }
}
