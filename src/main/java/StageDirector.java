/**
 * Scripts on-screen hints for tutorial stages 0 to 3, picking the stage from GameScreen.levelRow
 * minus 8. reset must run first: it clears every per-hint flag, the event flags and the hint
 * queue. The notify methods only raise event flags, and updateStage reads them on each call.
 * updateStage pumps the shared indicator queue, so only the head is displayed and the next one
 * shows once no popup remains. It then runs the branch for the current stage, where each hint
 * fires at most once per reset, highlights game objects, reschedules waves and sets stopRequested
 * on victory. render draws the queued indicators that are active.
 */
public final class StageDirector {
    /**
     * Used only by the static initializer to number hints consecutively.
     */
    private static int stepCounter = 0;
    private static final int STAGE0_REMINDER;
    private static final int STAGE0_PLACED;
    private static final int STAGE0_REGIONS;
    private static final int STAGE0_EVENT;
    private static final int STAGE0_TIMER;
    private static final int STAGE1_FIRST_POINTER;
    private static final int STAGE1_FIRST_KEYS;
    private static final int STAGE1_SECOND_POINTER;
    private static final int STAGE1_SECOND_KEYS;
    private static final int STAGE1_BOUNDS;
    private static final int STAGE1_RETURN_POINTER;
    private static final int STAGE1_RETURN_KEYS;
    private static final int STAGE1_RIGHT_MENU;
    private static final int STAGE1_LEFT_MENU;
    private static final int STAGE2_INTRO;
    private static final int STAGE2_REGION;
    private static final int STAGE2_MOVE_POINTER;
    private static final int STAGE2_MOVE_KEYS;
    private static final int STAGE2_CONFIRM;
    private static final int STAGE2_RETRY;
    private static final int STAGE2_DONE;
    private static final int STAGE3_INTRO;
    private static final int STAGE3_UNIT_THREE;
    private static final int STAGE3_UNIT_ONE;
    private static final int STAGE3_UNIT_TWO;
    private static final int STAGE3_UNIT_ZERO;
    private static final int STAGE3_REGION;
    /**
     * Total number of hint indices, 28, and the length of flags.
     */
    private static final int HINT_COUNT;
    /**
     * One byte per hint index; nonzero means the hint was already queued since the last reset.
     */
    private static byte[] flags;
    /**
     * First ResourceLoader string id for each stage's hints.
     */
    private static final int[] stageBases;
    /**
     * Smallest hint index of each stage, subtracted in queueHint so the stage's first hint maps to
     * its base string.
     */
    private static final int[] stageOffsets;
    private static final int[] startCharges;
    private static boolean eraserModeEntered;
    private static boolean combatantDropped;
    private static boolean combatantUsed;
    private static boolean lifeLost;
    private static boolean tileDug;
    /**
     * Index into the combatant list that the stage 1 drop check measures; -1 after reset.
     */
    public static int hintedCombatant;
    public static boolean stopRequested;
    /**
     * Cleared once a stage has rescheduled the wave start times; stage 2 reschedules only while it
     * is still true.
     */
    public static boolean timerEnabled;
    private static int stageMode;
    private static ObjectVector indicators;
    private static final int[] boundsBuf;
    /**
     * Holds an elapsed timestamp in stages 0 and 2, but in stage 1 it is a step marker with the
     * values 1 and 2.
     */
    private static int phaseTimer;
    private static boolean waitingForDrop;
    /**
     * Stage 2 progress: -1 before the intro, then 0 intro, 1 move hint, 2 confirm, 3 done; decides
     * which flags a retry clears.
     */
    private static int phaseIndex;
    /**
     * Set when the region count changes and consumed on the next stage 2 update, so success is
     * judged one call later.
     */
    private static boolean triggerPending;
    private static int lastVisitedCount;
    private static boolean retryPending;

    /**
     * Must run before updateStage and getStartCharges for a new level, because stageMode is read
     * from GameScreen.levelRow only here.
     */
    public static void reset() {
        eraserModeEntered = false;
        combatantDropped = false;
        combatantUsed = false;
        lifeLost = false;
        tileDug = false;
        waitingForDrop = false;
        clearIndicators();
        timerEnabled = true;
        stopRequested = false;
        // -1 marks that no combatant is being measured yet; phaseTimer -1 also fails the
        // phaseTimer > 0 checks until a stage stamps it.
        hintedCombatant = -1;
        phaseTimer = -1;
        phaseIndex = -1;
        for(int i = 0; i < HINT_COUNT; ++i) {
            flags[i] = 0;
        }

        triggerPending = false;
        lastVisitedCount = -1;
        retryPending = false;
        // Stage number is derived from the screen field minus 8; startCharges, stageBases and
        // stageOffsets only have entries for stages 0 to 3.
        stageMode = GameScreen.levelRow - 8;

        int size;
        int i;
        ObjectVector cacheList;
        if(stageMode == 2) {
            cacheList = GameDataStore.getWandererList();
            size = cacheList.size;

            // Assumes the cache list holds at least three wanderers; the last three get the short
            // shot count in stage 2.
            for(i = size - 3; i < size; ++i) {
                Wanderer wanderer = (Wanderer)cacheList.get(i);
                wanderer.setFewShots();
            }
        }

    }

    public static final void notifyEraserMode() {
        eraserModeEntered = true;
    }

    public static final void notifyCombatantDropped() {
        combatantDropped = true;
    }

    public static final void notifyCombatantUsed() {
        combatantUsed = true;
    }

    public static final void notifyLifeLost() {
        lifeLost = true;
    }

    public static final void notifyTileDug() {
        tileDug = true;
    }

    /**
     * Sends PopupManager setExpiry(1, -1) and then empties the whole queue, so any hint still
     * waiting is dropped, not just the one on screen.
     */
    private static final void clearIndicators() {
        PopupManager.instance.setExpiry(1, -1);
        indicators.clear();
    }

    /**
     * Answers from HintManager alone; none of this class's state takes part.
     */
    public static final boolean isSessionActive() {
        return HintManager.isTutorialPhase();
    }

    /**
     * Same stage arithmetic as reset. For example levelRow 9 gives stage 1 and 5 charges. levelRow
     * outside 8 to 11 indexes past the array and throws ArrayIndexOutOfBoundsException.
     */
    public static final int getStartCharges() {
        int stage = GameScreen.levelRow - 8;
        return startCharges[stage];
    }

    public static void updateStage() {
        int queued = indicators.size;
        // The head is dropped only when no popup is left, so a displayed hint stays queued until
        // its popup ends, and the next one is displayed right away.
        if(!PopupManager.instance.hasPopups() && queued > 0) {
            indicators.removeAt(0);
            if(indicators.size > 0) {
                ((Indicator)indicators.get(0)).display();
            }
        }

        int elapsed = PlayField.getElapsed();
        ObjectVector list;
        int size;
        int hint;
        Indicator indicator;
        switch(stageMode) {
            case 0: {
                // A hint fires only while its flag is clear; queueHint sets the flag, so each
                // branch runs once per reset.
                if(elapsed > 1500 && !isFlagSet(0)) {
                    indicator = queueHint(0, true, -Viewport.height / 3);
                    attachCombatant(0, indicator);
                    attachBounds(0, indicator);
                }

                // The 15000 reminder appears only if the placement hint has not fired yet; it
                // clears the queue first so the reminder replaces the opening hint.
                if(elapsed > 15000 && !isFlagSet(STAGE0_REMINDER) && !isFlagSet(STAGE0_PLACED)) {
                    clearIndicators();
                    indicator = queueHint(STAGE0_REMINDER, true, -Viewport.height / 3);
                    attachCombatant(0, indicator);
                    attachBounds(0, indicator);
                }

                boolean combatantPlaced = false;
                boolean wandererMoving = false;
                list = GameDataStore.getCombatantList();
                size = list.size;

                for(int i = 0; i < size; ++i) {
                    if(((Combatant)list.get(i)).onValidTile) {
                        combatantPlaced = true;
                        break;
                    }
                }

                list = GameDataStore.getWandererList();
                size = list.size;

                for(int i = 0; i < size; ++i) {
                    if(((Wanderer)list.get(i)).moving) {
                        wandererMoving = true;
                        break;
                    }
                }

                // Both conditions must hold on the same call: a combatant on a valid tile and any
                // wanderer moving. The call time is stamped for the 3000 delay below.
                if(wandererMoving && combatantPlaced && !isFlagSet(STAGE0_PLACED)) {
                    clearIndicators();
                    queueHint(STAGE0_PLACED, false, -Viewport.height / 3);
                    phaseTimer = elapsed;
                }

                // Fires 3000 after the placement hint and restamps phaseTimer, so the timer hint
                // below follows another 3000 later.
                if(phaseTimer > 0 && !isFlagSet(STAGE0_REGIONS) && elapsed - phaseTimer > 3000) {
                    indicator = queueHint(STAGE0_REGIONS, false, 0);
                    attachRegion(5, 2, 8, 5, indicator);
                    attachRegion(11, 3, 13, 5, indicator);
                    phaseTimer = elapsed;
                }

                if(isFlagSet(STAGE0_REGIONS) && !isFlagSet(STAGE0_TIMER) && elapsed - phaseTimer > 3000) {
                    // Only the first wave is moved: elapsed 20000 gives it a start of 29000.
                    // timerEnabled goes false.
                    Wave chrono = (Wave)GameDataStore.getWaveList().get(0);
                    chrono.setStartTime(elapsed + 9000);
                    timerEnabled = false;
                    attachCombatant(0, queueHint(STAGE0_TIMER, false, -Viewport.height / 3));
                    phaseTimer = elapsed;
                }

                // Digging a tile shows this hint at once. If the timer hint has not fired, it is
                // queued here too, and then the branch above never runs, so the wave start time
                // and timerEnabled stay as they were.
                if(tileDug && !isFlagSet(STAGE0_EVENT)) {
                    clearIndicators();
                    queueHint(STAGE0_EVENT, false, -Viewport.height / 3);
                    if(!isFlagSet(STAGE0_TIMER)) {
                        attachCombatant(0, queueHint(STAGE0_TIMER, false, -Viewport.height / 3));
                        phaseTimer = elapsed;
                    }
                }

                if(PlayField.checkVictory()) {
                    stopRequested = true;
                }
                break;
            }
            case 1: {
                // Charges are topped back up to 1 on every call while they sit at 0, so stage 1
                // never runs out.
                if(PlayField.boostCharges == 0) {
                    PlayField.boostCharges = 1;
                }

                boolean reachedTarget;
                // hintedCombatant picks which combatant must reach its target cell: column 7 for 0,
                // column 12 for 1, both at row 11.
                if(waitingForDrop && combatantDropped) {
                    waitingForDrop = false;
                    Combatant combatant = (Combatant)GameDataStore.getCombatantList().get(hintedCombatant);
                    // Positions are 16.16 fixed point, so the shift gives the cell. Dropping
                    // combatant 0 at cell (9, 10) gives distances 2 and 1, which counts as
                    // reaching the target in both input modes.
                    int cellX = combatant.fixedX >> 16;
                    int cellY = combatant.fixedY >> 16;
                    int targetX = hintedCombatant == 0 ? 7 : 12;
                    int distanceX = MathUtil.abs(targetX - cellX);
                    int distanceY = MathUtil.abs(11 - cellY);
                    // Key input gets a tighter vertical tolerance (under 2 cells) than the pointer
                    // (under 3).
                    reachedTarget = distanceX < 3 && distanceY < (!GameScreen.keyMode ? 3 : 2);
                    // A miss keeps the check armed for the next drop; reachedTarget is true only
                    // on the call that evaluates a successful drop.
                    if(!reachedTarget) {
                        waitingForDrop = true;
                    }
                } else {
                    reachedTarget = false;
                }

                // Only the chosen variant's flag gets set, so the other input mode's variant stays
                // unflagged.
                hint = !GameScreen.keyMode?STAGE1_FIRST_POINTER:STAGE1_FIRST_KEYS;
                if(elapsed > 1500 && !isFlagSet(hint)) {
                    // Tall screens above 320 get no offset; smaller ones push the hint down by a
                    // fifth of the height.
                    indicator = queueHint(hint, true, Viewport.height > 320?0:Viewport.height / 5);
                    attachCombatant(0, indicator);
                    attachRegion(5, 9, 9, 13, indicator);
                    // The drop flag is cleared so that only a drop made after this hint is
                    // measured.
                    combatantDropped = false;
                    waitingForDrop = true;
                    hintedCombatant = 0;
                }

                hint = !GameScreen.keyMode?STAGE1_SECOND_POINTER:STAGE1_SECOND_KEYS;
                if(reachedTarget && !isFlagSet(hint)) {
                    clearIndicators();
                    indicator = queueHint(hint, true, Viewport.height > 320?0:Viewport.height / 5);
                    attachCombatant(1, indicator);
                    attachRegion(10, 9, 14, 13, indicator);
                    combatantDropped = false;
                    waitingForDrop = true;
                    hintedCombatant = 1;
                    // Cleared so the bounds hint below cannot fire on the same call as the second
                    // hint.
                    reachedTarget = false;
                }

                // The second success highlights wanderers 0 to 2, which need to exist. phaseTimer
                // is set to 1 as a step marker, not a time.
                if(reachedTarget && !isFlagSet(STAGE1_BOUNDS)) {
                    clearIndicators();
                    indicator = queueHint(STAGE1_BOUNDS, false, Viewport.height > 320?0:Viewport.height / 5);
                    attachBounds(0, indicator);
                    attachBounds(1, indicator);
                    attachBounds(2, indicator);
                    phaseTimer = 1;
                }

                // Waits for the queue to drain, so it runs only after the bounds hint's popup has
                // ended. It carries no flag check, so phaseTimer alone keeps it to one run.
                if(phaseTimer == 1 && indicators.size == 0) {
                    hint = GameScreen.keyMode?STAGE1_RETURN_KEYS:STAGE1_RETURN_POINTER;
                    indicator = queueHint(hint, true, Viewport.height > 320?0:Viewport.height / 5);
                    attachCombatant(0, indicator);
                    hintedCombatant = 0;
                    phaseTimer = 2;
                }

                // Slot i starts at elapsed + 7500 + i * 5000. At elapsed 40000 three slots start
                // at 47500, 52500 and 57500.
                if(phaseTimer == 2 && combatantUsed && !isFlagSet(STAGE1_RIGHT_MENU)) {
                    clearIndicators();
                    indicator = queueHint(STAGE1_RIGHT_MENU, false, Viewport.height > 320?0:Viewport.height / 5);
                    indicator.items.add(DrawCommand.ofRect(MenuRenderer.chargesBox[0], MenuRenderer.chargesBox[1], MenuRenderer.chargesBox[2], MenuRenderer.chargesBox[3]));
                    ObjectVector slots = GameDataStore.getWaveList();

                    for(int i = 0; i < slots.size; ++i) {
                        Wave chrono;
                        (chrono = (Wave)slots.get(i)).setStartTime(elapsed + 7500 + i * 5000);
                    }

                    timerEnabled = false;
                }

                // If the life is lost before the right-menu hint, phaseTimer goes back to 1. The
                // return hint is then queued again once the queue drains.
                if(lifeLost && !isFlagSet(STAGE1_LEFT_MENU)) {
                    indicator = queueHint(STAGE1_LEFT_MENU, false, Viewport.height > 320?0:Viewport.height / 5);
                    indicator.items.add(DrawCommand.ofRect(MenuRenderer.livesBox[0], MenuRenderer.livesBox[1], MenuRenderer.livesBox[2], MenuRenderer.livesBox[3]));
                    if(!isFlagSet(STAGE1_RIGHT_MENU)) {
                        phaseTimer = 1;
                    }
                }

                if(PlayField.checkVictory()) {
                    stopRequested = true;
                }
                break;
            }
            case 2:
                updateSpecialStage(elapsed);
                break;
            case 3:
                // Six hints are queued at once: the intro, one per combatant in the order 3, 1, 2,
                // 0, and a region. The queue pump shows them one after another.
                if(elapsed > 1500 && !isFlagSet(STAGE3_INTRO)) {
                    queueHint(STAGE3_INTRO, false, Viewport.height > 320?-Viewport.height / 3:-Viewport.height / 4);
                    attachCombatant(3, queueHint(STAGE3_UNIT_THREE, false, -Viewport.height / 3));
                    attachCombatant(1, queueHint(STAGE3_UNIT_ONE, false, -Viewport.height / 3));
                    // On screens of 320 or less, this hint sits 7 pixels lower than its
                    // neighbours.
                    attachCombatant(2, queueHint(STAGE3_UNIT_TWO, false, Viewport.height > 320?-Viewport.height / 3:-Viewport.height / 3 + 7));
                    attachCombatant(0, queueHint(STAGE3_UNIT_ZERO, false, -Viewport.height / 3));
                    attachRegion(2, 2, 5, 5, queueHint(STAGE3_REGION, false, 0));
                    list = GameDataStore.getWaveList();
                    size = list.size;
                    int firstStart = ((Wave)list.get(0)).getStartTime();

                    // Shift all slot timers so that they keep their spacing relative to the first one.
                    for(int i = 0; i < size; ++i) {
                        Wave chrono = (Wave)list.get(i);
                        // For example first start 5000, second 10000 and elapsed 2000 become 50500
                        // and 55500, keeping the 5000 gap.
                        int startTime = elapsed + 48500 + (chrono.getStartTime() - firstStart);
                        chrono.setStartTime(startTime);
                    }

                    timerEnabled = false;
                }

                if(PlayField.checkVictory()) {
                    stopRequested = true;
                }
                break;
            // Any other stage value only pumps the queue.
            default:
        }

    }

    /**
     * The string id is stageBases[stage] + index - stageOffsets[stage], so the index must belong
     * to the current stage. Stage 1's STAGE1_BOUNDS (10) gives 559 + 10 - 6 = 565.
     */
    private static Indicator queueHint(int index, boolean persistent, int yOffset) {
        Indicator indicator = Indicator.create(ResourceLoader.getString(stageBases[stageMode] + (index - stageOffsets[stageMode])));
        indicator.yOffset = yOffset;
        indicator.persistent = persistent;
        indicator.direction = 0;
        indicators.add(indicator);
        // Only a hint that lands in an empty queue is displayed here; later ones wait for
        // updateStage to reach them.
        if(indicators.size == 1) {
            indicator.display();
        }

        // Setting the flag here is what makes every stage branch fire only once.
        if(index >= 0) {
            flags[index] = 1;
        }

        return indicator;
    }

    public static final void render() {
        boolean smallScreen = false;
        // Screens 320 tall or less clip out a 21 pixel band at the top and the bottom; the saved
        // clip is restored after drawing.
        if(Viewport.height <= 320) {
            smallScreen = true;
            Gfx.getClip(boundsBuf);
            Gfx.setClip(0, 21, Viewport.width, Viewport.height - 42);
        }

        int count = indicators.size;

        for(int i = 0; i < count; ++i) {
            Indicator indicator;
            // Queued indicators that are not active are skipped, so usually only the displayed
            // head draws.
            if((indicator = (Indicator)indicators.get(i)).active) {
                indicator.render();
            }
        }

        if(smallScreen) {
            Gfx.setClip(boundsBuf[0], boundsBuf[1], boundsBuf[2], boundsBuf[3]);
        }

    }

    private static final boolean isFlagSet(int index) {
        return flags[index] != 0;
    }

    /**
     * Stage 2 logic, run on every update. It reapplies shot counts and steps phaseIndex through
     * intro, move, confirm and done. A retry hint appears while the required placement is missing,
     * and it rolls back the current phase's flags once the placement is made.
     */
    private static void updateSpecialStage(int elapsed) {
        ObjectVector wanderers = GameDataStore.getWandererList();
        int count = wanderers.size;

        for(int i = 0; i < count; ++i) {
            Wanderer wanderer = (Wanderer)wanderers.get(i);
            // The first five wanderers get 25 shots; the rest are held to at least the
            // minimum.
            if(i < 5) {
                wanderer.setManyShots();
            } else {
                wanderer.ensureMinShots();
            }
        }

        // The intro highlights combatants 0 and 1 and the last three wanderers, the same ones
        // reset gave few shots.
        if(elapsed > 1500 && !isFlagSet(STAGE2_INTRO)) {
            clearIndicators();
            Indicator intro = queueHint(STAGE2_INTRO, false, Viewport.height * 2 / 10);
            attachCombatant(0, intro);
            attachCombatant(1, intro);
            attachBounds(GameDataStore.getWandererList().size - 1, intro);
            attachBounds(GameDataStore.getWandererList().size - 2, intro);
            attachBounds(GameDataStore.getWandererList().size - 3, intro);
            attachRegion(5, 5, 14, 8, queueHint(STAGE2_REGION, false, Viewport.height * 2 / 10));
            phaseIndex = 0;
        }

        int moveHint = GameScreen.keyMode?STAGE2_MOVE_KEYS:STAGE2_MOVE_POINTER;
        // The move hint waits until every earlier hint has left the queue. It clears
        // eraserModeEntered so that only entering eraser mode afterwards counts.
        if(indicators.size == 0 && elapsed > 10000 && !isFlagSet(moveHint)) {
            eraserModeEntered = false;
            attachRegion(5, 9, 9, 11, queueHint(moveHint, true, Viewport.height * 2 / 10));
            phaseTimer = elapsed;
            phaseIndex = 1;
        }

        // With key input eraserModeEntered is set on its own 6.5 seconds after the move hint.
        if(GameScreen.keyMode && phaseTimer > 0 && elapsed - phaseTimer > 6500) {
            eraserModeEntered = true;
        }

        // Hover cell x 5 to 11 and y 9 to 11 qualify, matching the confirm hint's region.
        boolean inTargetArea = MathUtil.abs(PlayField.hoverCellX - 8) < 4 && MathUtil.abs(PlayField.hoverCellY - 10) < 2;
        // Confirmation only comes in pointer mode, since keyMode must be false.
        boolean readyToConfirm = eraserModeEntered && inTargetArea && !GameScreen.keyMode;
        if(isFlagSet(moveHint) && !isFlagSet(STAGE2_CONFIRM) && readyToConfirm) {
            clearIndicators();
            attachRegion(5, 9, 11, 11, queueHint(STAGE2_CONFIRM, true, Viewport.height * 2 / 10));
            phaseIndex = 2;
        }

        boolean combatantOnTile = false;
        ObjectVector timers = GameDataStore.getCombatantList();
        int timerCount = timers.size;

        for(int i = 0; i < timerCount; ++i) {
            if(((Combatant)timers.get(i)).onValidTile) {
                combatantOnTile = true;
                break;
            }
        }

        boolean wandererAdjacent = false;
        ObjectVector cached = GameDataStore.getWandererList();
        int cachedCount = cached.size;

        // True if any wanderer with many shots has an adjacent target.
        for(int i = 0; i < cachedCount; ++i) {
            Wanderer wanderer;
            if((wanderer = (Wanderer)cached.get(i)).hasAdjacentTarget() && wanderer.hasManyShots()) {
                wandererAdjacent = true;
            }
        }

        boolean tileMatched = false;
        if(wandererAdjacent) {
            ObjectVector cacheList = GameDataStore.getWandererList();
            ObjectVector timerList = GameDataStore.getCombatantList();
            int cacheSize = cacheList.size;

            // For each wanderer with many shots, looks for a combatant touching a blocker whose
            // tile equals that wanderer's terrain; the first match stops both loops.
            for(int i = 0; i < cacheSize; ++i) {
                Wanderer wanderer;
                if((wanderer = (Wanderer)cacheList.get(i)).hasAdjacentTarget() && wanderer.hasManyShots()) {
                    wandererAdjacent = true;
                }

                int timerSize = timerList.size;

                for(int j = 0; j < timerSize; ++j) {
                    Combatant combatant;
                    if((combatant = (Combatant)timerList.get(j)).touchesBlocker() && wanderer.hasManyShots() && combatant.getTile() == wanderer.getTerrainAt()) {
                        tileMatched = true;
                        break;
                    }
                }

                if(tileMatched) {
                    break;
                }
            }
        }

        // In phase 0 progress needs both a combatant on a tile and a wanderer with an adjacent
        // target; later phases need only the combatant.
        boolean progressMade = phaseIndex == 0?wandererAdjacent && combatantOnTile:combatantOnTile;
        // After a retry hint, progress clears the hover cell and the current phase's flags so its
        // hints fire again. For example in phase 1 the move and confirm hints return once the
        // queue empties.
        if(progressMade && retryPending) {
            clearIndicators();
            PlayField.hoverCellX = 0;
            PlayField.hoverCellY = 0;
            retryPending = false;
            if(phaseIndex <= 0) {
                flags[STAGE2_INTRO] = 0;
            } else if(phaseIndex == 1) {
                flags[STAGE2_MOVE_KEYS] = 0;
                flags[STAGE2_MOVE_POINTER] = 0;
                flags[STAGE2_CONFIRM] = 0;
            } else {
                flags[STAGE2_DONE] = 0;
            }

            // Cleared so the retry hint can appear again if the placement is lost later.
            flags[STAGE2_RETRY] = 0;
        }

        // Always the exact negation of progressMade, so retryPending is resolved on the first
        // later call where progress holds.
        boolean needsRetry = phaseIndex == 0?!wandererAdjacent || !combatantOnTile:!combatantOnTile;
        if(elapsed > 1000 && needsRetry && !isFlagSet(STAGE2_RETRY)) {
            clearIndicators();
            queueHint(STAGE2_RETRY, true, Viewport.height * 2 / 10);
            retryPending = true;
        }

        // Because this is an if-else, a region change seen while a trigger is pending is picked up
        // one call later. lastVisitedCount starts at -1 after reset, so any other count arms the
        // trigger.
        if(triggerPending) {
            triggerPending = false;
            // Success sets the earlier stage 2 flags directly so those hints cannot fire again.
            // Slots are rescheduled to elapsed + 6500 + i * 5000 only if no stage step has done so
            // already.
            if(tileMatched && !isFlagSet(STAGE2_DONE)) {
                flags[STAGE2_MOVE_POINTER] = 1;
                flags[STAGE2_MOVE_KEYS] = 1;
                flags[STAGE2_CONFIRM] = 1;
                flags[STAGE2_INTRO] = 1;
                flags[STAGE2_RETRY] = 0;
                clearIndicators();
                queueHint(STAGE2_DONE, false, Viewport.height * 2 / 10);
                if(timerEnabled) {
                    ObjectVector slots = GameDataStore.getWaveList();

                    for(int i = 0; i < slots.size; ++i) {
                        Wave chrono;
                        (chrono = (Wave)slots.get(i)).setStartTime(elapsed + 6500 + i * 5000);
                    }

                    timerEnabled = false;
                }

                phaseIndex = 3;
            }
        } else if(PlayField.getRegionCount() != lastVisitedCount) {
            lastVisitedCount = PlayField.getRegionCount();
            triggerPending = true;
        }

        if(PlayField.checkVictory()) {
            stopRequested = true;
        }

    }

    /**
     * The combatant index must exist in the list; the command carries the combatant itself as its
     * payload with type 5.
     */
    private static void attachCombatant(int index, Indicator indicator) {
        Combatant combatant = (Combatant)GameDataStore.getCombatantList().get(index);
        ObjectVector items = indicator.items;
        DrawCommand command;
        (command = new DrawCommand()).type = 5;
        command.payload = combatant;
        items.add(command);
    }

    /**
     * Positions are 16.16 fixed point: a wanderer at cell 3 (196608) has centre 229376, giving a
     * 2-cell box from 2.5 to 4.5 around it.
     */
    private static void attachBounds(int index, Indicator indicator) {
        Wanderer wanderer;
        int centerX = (wanderer = (Wanderer)GameDataStore.getWandererList().get(index)).posX + 32768;
        int centerY = wanderer.posY + 32768;
        indicator.items.add(DrawCommand.ofBox(centerX - 65536, centerY - 65536, 131072, 131072));
    }

    /**
     * Cell bounds are inclusive and widened by half a cell. For (5, 2, 8, 5) x runs from 4.5 to
     * 8.5, a width of 262144, which covers columns 5 to 8.
     */
    private static void attachRegion(int startX, int startY, int endX, int endY, Indicator indicator) {
        startX = (startX << 16) - 32768;
        startY = (startY << 16) - 32768;
        indicator.items.add(DrawCommand.ofBox(startX, startY, (endX << 16) + 32768 - startX, (endY << 16) + 32768 - startY));
    }

    static {
        // Index 0 is the first hint and index 1 is STAGE0_REMINDER, so counting starts at 2.
        stepCounter = 2;
        STAGE0_REMINDER = 1;
        STAGE0_PLACED = stepCounter++;
        STAGE0_REGIONS = stepCounter++;
        STAGE0_EVENT = stepCounter++;
        STAGE0_TIMER = stepCounter++;
        STAGE1_FIRST_POINTER = stepCounter++;
        STAGE1_FIRST_KEYS = stepCounter++;
        STAGE1_SECOND_POINTER = stepCounter++;
        STAGE1_SECOND_KEYS = stepCounter++;
        STAGE1_BOUNDS = stepCounter++;
        STAGE1_RETURN_POINTER = stepCounter++;
        STAGE1_RETURN_KEYS = stepCounter++;
        STAGE1_RIGHT_MENU = stepCounter++;
        STAGE1_LEFT_MENU = stepCounter++;
        STAGE2_INTRO = stepCounter++;
        STAGE2_REGION = stepCounter++;
        STAGE2_MOVE_POINTER = stepCounter++;
        STAGE2_MOVE_KEYS = stepCounter++;
        STAGE2_CONFIRM = stepCounter++;
        STAGE2_RETRY = stepCounter++;
        STAGE2_DONE = stepCounter++;
        STAGE3_INTRO = stepCounter++;
        STAGE3_UNIT_THREE = stepCounter++;
        STAGE3_UNIT_ONE = stepCounter++;
        STAGE3_UNIT_TWO = stepCounter++;
        STAGE3_UNIT_ZERO = stepCounter++;
        STAGE3_REGION = stepCounter++;
        // With this numbering stage 0 uses indices 0 to 5, stage 1 6 to 14, stage 2 15 to 21 and
        // stage 3 22 to 27.
        HINT_COUNT = stepCounter;
        flags = new byte[HINT_COUNT];
        // Rows of ResourceLoader strings, one per stage; queueHint adds (index -
        // stageOffsets[stage]) to the stage's base, so each stage's hints must stay contiguous in
        // the numbering above.
        stageBases = new int[]{551, 559, 570, 579};
        stageOffsets = new int[]{0, STAGE1_FIRST_POINTER, STAGE2_INTRO, STAGE3_INTRO};
        // Only stage 1 starts with charges (5); the others start with 0.
        startCharges = new int[]{0, 5, 0, 0};
        indicators = new ObjectVector();
        boundsBuf = new int[4];
        waitingForDrop = false;
        triggerPending = false;
    }
}
