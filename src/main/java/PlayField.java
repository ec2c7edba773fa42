/**
 * Runs the play screen as static state. reset prepares a level, updateFrame advances one 20 ms
 * step, and render draws the result. Input comes from direction keys with a key-mode cursor or
 * from pointer gestures, and goes through a small state machine held in state. That input queues
 * fill cells or erasers, or drags a unit or the camera. Each update drains the fill queue one cell
 * at a time, writes the cell into the tile map and sets needsRebuild. rebuildPathMap then
 * flood-fills the map into numbered regions that drawGrid and TileMatcher read. The camera eases
 * toward a clamped target, and toScreenX, toScreenY, toCellX and toCellY convert between map and
 * screen through it.
 */
public final class PlayField {

    /**
     * Gesture mode read by input, update and render. The values used are 0 after a release, 1
     * idle, 2 pressed and holding, 3, 4 while tracing a path, 5 and 6. It is written both directly
     * and through setState, and only setState stamps stateStartTime.
     */
    private static int state = 0;
    /**
     * Set only by setState. drawTargetCursor fades its colour in over the first 500 ms after this
     * time.
     */
    private static long stateStartTime;
    /**
     * Camera position in 16.16 fixed pixels. Screen conversions subtract cameraX >> 16, so only
     * whole pixels affect drawing.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * 0 makes applyScroll also follow pointer deltas, as in a camera drag. 1 only eases the camera
     * toward the target, and updateFrame calls applyScroll every frame while it is 1.
     */
    private static int scrollMode;
    /**
     * Pointer position at the press or at the last scroll step. applyScroll takes its drag delta
     * from here, and finishGesture restores it to place a tapped cell at the press point.
     */
    private static int lastPointerX;
    private static int lastPointerY;
    /**
     * Where the camera is easing to, in 16.16 pixels. Anything that changes it should call
     * clampScroll next, as every caller here does.
     */
    private static int targetCameraX;
    private static int targetCameraY;
    /**
     * Captured from canScroll at each press. On release, finishGesture switches back to easing and
     * clamps only when the map could scroll.
     */
    private static boolean pressCanScroll;
    /**
     * Set when a hold passed 900 ms with no unit and started eraser mode. finishGesture then skips
     * the charged-attack test and, on a tap, adds one more eraser.
     */
    private static boolean longPressFired;
    private static boolean dragged;
    /**
     * True while a press is being held in state 1 or 2. render draws the hold cursor while it is
     * set.
     */
    private static boolean holdActive;
    /**
     * Milliseconds the current press has been held, increased by 20 per frame in handleHold. It
     * drives the long-press threshold and the hold cursor animation.
     */
    private static int holdTime;
    /**
     * True once pickUnitAt has found a unit under the pointer or cursor. handleHold turns a drag
     * into a unit move only when this is set.
     */
    private static boolean unitGrabbed;
    /**
     * Set when moveSelectedUnit actually repositions the unit. In pointer mode it is reset only at
     * a press, so one success keeps the unit following for the rest of the gesture.
     */
    private static boolean unitMoved;
    /**
     * Set by the first move attempt of a gesture that had a real offset. Together with unitMoved,
     * it stops a unit whose first attempt was blocked from following the pointer.
     */
    private static boolean unitMoveStarted;
    /**
     * Unit picked by pickUnitAt. That method clears it whenever nothing is found, so callers that
     * only probe must save and restore it, as render does.
     */
    private static Combatant selectedUnit;
    /**
     * Cell distance from the pointer or cursor to the unit centre at grab time. moveSelectedUnit
     * adds it back so the unit keeps its relative place instead of jumping its centre under the
     * pointer.
     */
    private static int grabOffsetX;
    private static int grabOffsetY;
    /**
     * Set at each press. On the first frame in state 4, updateFrame first traces from the press
     * position so the path begins where the finger went down and not where the drag was detected.
     */
    private static boolean traceFromPress;
    /**
     * Game time in ms, increased by 20 per update after the intro. It paces committed fills and
     * drives the selection ring animation.
     */
    private static int elapsed;
    /**
     * Previous traced cell, or -1 when there is none. The next fill or eraser connects to it with
     * a line when the pointer has jumped more than one cell.
     */
    private static int lastCellX;
    private static int lastCellY;
    /**
     * Last committed fill cell in map indices. -10000 means none since the last reset or gesture
     * end.
     */
    private static int lastFillX;
    private static int lastFillY;
    /**
     * Distinct region ids of 5 or more found by the last rebuildPathMap. Its size before and after
     * a rebuild decides whether regions grew.
     */
    private static IntList regionIds = new IntList();
    /**
     * Number of interior cells carrying a region id of 5 or more after the last rebuild.
     */
    public static int regionCellCount;
    /**
     * Four (dx, dy) pairs for left, up, right and down. floodFill reads them two at a time, so
     * fills spread orthogonally and never diagonally.
     */
    private static int[] neighborOffsets = {-1, 0, 0, -1, 1, 0, 0, 1};
    /**
     * Work queue reused by every floodFill call. It is cleared at the start of each call, so calls
     * must not nest.
     */
    private static IntList fillQueue = new IntList();
    private static int lastFillTime;
    /**
     * Boost charges. They are set from StageDirector at reset during a stage session and scored
     * above 5 in tallyRewards. render hides the boost hold cursor while this is 0.
     */
    public static int boostCharges;
    public static int lives;
    /**
     * PathNode cells queued by tracing and committed one at a time by updateFrame. isWalkable
     * rejects cells already here, so no cell is queued twice.
     */
    private static ObjectVector pendingFills = new ObjectVector();
    /**
     * Live erasers, at most 50. Each one is updated every frame and removed when its update
     * returns true.
     */
    private static ObjectVector erasers = new ObjectVector();
    /**
     * Result of the last battle end. checkVictory sets it from the lives left, and
     * updateBattleState clears it when lives run out.
     */
    public static boolean won;
    /**
     * Accumulates frame time and calls Wanderer.spawnIfNeeded once each 6000 ms, which is 300
     * frames of 20 ms.
     */
    private static int wanderTimer;
    /**
     * Set when a fill is committed. updateFrame consumes it at the end of the same frame with a
     * filter and a rebuildPathMap.
     */
    public static boolean needsRebuild;
    /**
     * Set for the frame after a rebuild, so TileMatcher.spreadEffects runs one frame later on the
     * new layout.
     */
    public static boolean rebuiltLastFrame;
    /**
     * Set by rebuildPathMap only when both cell count and region count grew. It drives the repeat
     * loop at the end of updateFrame.
     */
    private static boolean regionsChanged;
    /**
     * Set by reset. While true, updateFrame runs only the intro and returns before any gameplay
     * update, and render draws the intro.
     */
    public static boolean introActive;
    /**
     * Extra score added by tallyRewards on a win in area 5. reset sets it to 0.
     */
    public static int bonusScore;
    /**
     * Milliseconds until a held direction key repeats. Cursor steps happen only when it is 0.
     */
    private static int keyRepeatDelay;
    /**
     * True when no direction key was held on the previous frame, which selects the longer first
     * delay.
     */
    private static boolean firstKeyRepeat;
    private static boolean keyHeld;
    /**
     * Key-mode path tracing flag, toggled by the select key. It keeps state at 4 while set.
     */
    private static boolean pathMode;
    /**
     * Key-mode cursor in map indices. The direction handlers keep it between 1 and size minus 2,
     * inside the border.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Set when a hold passes 900 ms over a grabbed unit. finishGesture boosts the unit under the
     * pointer on release only while this is set.
     */
    private static boolean holdBoostArmed;
    /**
     * Recomputed in applyScroll for scrollable maps. The pointer edge targets 106 and 102 register
     * only while the matching flag is true.
     */
    public static boolean canScrollLeft;
    public static boolean canScrollRight;
    /**
     * Milliseconds since a fill was last committed. Commits reset it to 0, and reset starts it at
     * 500.
     */
    public static int timeSinceFill;
    /**
     * Fill colour for empty grid cells, derived once when the class loads.
     */
    private static final int GRID_COLOR;
    /**
     * Cell under the cursor or pointer at the last render, in map indices.
     */
    public static int hoverCellX;
    public static int hoverCellY;

    static {
        ResourceLoader.readInts(8);
        // Runs at class load, so MenuRenderer.playFieldColors must already hold its colours when
        // PlayField is first used.
        GRID_COLOR = ColorBlend.blend(MenuRenderer.playFieldColors[2], 13959167, 20);
    }

    /**
     * Prepares a level for play and must run before the first updateFrame of that level.
     * LevelLoader.loadLevel runs before any size-dependent call, because canScroll, clampScroll
     * and the cursor centre all read the new map size.
     */
    public static void reset() {
        elapsed = 0;
        lastFillTime = 0;
        bonusScore = 0;
        lastCellX = -1;
        lastCellY = -1;
        pendingFills.clear();
        erasers.clear();
        holdActive = false;
        lastFillX = -10000;
        lastFillY = -10000;
        regionIds.clear();
        regionCellCount = 0;
        TileMatcher.clearLists();
        LevelLoader.loadLevel(GameScreen.levelRow);
        // On a scrollable map, target and camera are set to the same point, clamped, and the
        // camera snaps to the clamped target. The first frame therefore shows no easing.
        if (canScroll()) {
            setCamera(FixedMathReader.mulFixed(0, 983040), FixedMathReader.mulFixed(0, 983040));
            targetCameraX = cameraX;
            targetCameraY = cameraY;
            clampScroll();
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            scrollMode = 1;
            canScrollLeft = true;
            canScrollRight = true;
        } else {
            // A map that fits the screen keeps the camera at 0. The getOffset methods centre the
            // map instead.
            cameraX = 0;
            cameraY = 0;
            clampScroll();
        }
        needsRebuild = false;
        rebuiltLastFrame = false;
        regionsChanged = false;
        wanderTimer = 0;
        LevelIntro.reset();
        introActive = true;
        PopupManager.instance.setExpiry(0, -1);
        PopupManager.instance.setExpiry(1, -1);
        scrollMode = 1;
        SpriteEffects.offsetX = 0;
        SpriteEffects.offsetY = 0;
        EffectManager.reset();
        PointerState.extendCooldown();
        state = 1;
        unitGrabbed = false;
        selectedUnit = null;
        // The key cursor starts at the map centre. For example, a map 20 cells wide gives column
        // 10.
        cursorX = LevelLoader.mapWidth >> 1;
        cursorY = LevelLoader.mapHeight >> 1;
        pathMode = false;
        holdBoostArmed = false;
        PopupManager.yOffset = 0;
        // Only a stage session sets the starting charges. Otherwise boostCharges keeps its earlier
        // value.
        if (StageDirector.isSessionActive()) {
            StageDirector.reset();
            boostCharges = StageDirector.getStartCharges();
        }
        PointerState.reset();
        timeSinceFill = 500;
    }

    // Queue entries pack x in the high 16 bits and y in the low 16 bits.
    private static int floodFill(int startX, int startY, short[] grid, int width, int height,
            int fromValue, int toValue) {
        // Breadth-first fill. It pops from the front of fillQueue and relabels every orthogonally
        // connected cell equal to fromValue, returning how many changed. A cell can be queued
        // twice before it is popped, so it is checked again on pop. fromValue and toValue must
        // differ, because a cell that keeps fromValue would requeue its neighbours without end.
        // Coordinates must fit the 16-bit packing. Example: a 3 by 1 row of zeros filled from
        // (0,0) with 0 to 3 returns 3.
        fillQueue.clear();
        fillQueue.add(startX << 16 | startY);
        int count = 0;
        while (fillQueue.size() > 0) {
            int idx = fillQueue.removeAt(0);
            int cx = idx >> 16;
            int cy = idx & 0xFFFF;
            if (grid[cy * width + cx] == fromValue) {
                grid[cy * width + cx] = (short) toValue;
                count++;
                // Steps d by 2 over the four offset pairs in neighborOffsets.
                for (int d = 0; d < 8; d += 2) {
                    int nx = cx + neighborOffsets[d];
                    int ny = cy + neighborOffsets[d + 1];
                    if (nx >= 0 && nx < width && ny >= 0 && ny < height
                            && grid[ny * width + nx] == fromValue) {
                        fillQueue.add(nx << 16 | ny);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Follows each key-mode cursor step. In path mode it queues a fill at the cursor. If nothing
     * could be queued, allowMove is set and the cursor sits on a committed path cell away from the
     * outermost playable ring, path mode ends. In state 6 it tries to drag the unit, clearing
     * unitMoved first so the caller learns whether this step moved it.
     */
    private static final void updateDragState(boolean allowMove) {
        if (state == 4) {
            // cursor minus one converts map indices to the border-free cell numbers that
            // queueFill expects.
            if (!queueFill(cursorX - 1, cursorY - 1, true) && allowMove
                    && GameDataStore.getTileTypes()[cursorY * LevelLoader.mapWidth + cursorX] == 1) {
                boolean inInterior;
                // Columns 1 and width minus 2 and rows 1 and height minus 2 form the outer ring.
                // On a map 12 wide, columns 1 and 10 are on it.
                if (cursorX != 1 && cursorX != LevelLoader.mapWidth - 2) {
                    inInterior = cursorY != 1 && cursorY != LevelLoader.mapHeight - 2;
                } else {
                    inInterior = false;
                }
                if (inInterior) {
                    resetMoveState();
                }
            }
            return;
        }
        if (state == 6) {
            unitMoved = false;
            moveSelectedUnit();
        }
    }

    /**
     * Returns to idle and drops the trace anchors, so the next trace does not connect to a cell
     * from the previous one.
     */
    private static final void resetMoveState() {
        state = 1;
        lastCellX = -1;
        lastCellY = -1;
        lastFillX = -10000;
        lastFillY = -10000;
        pathMode = false;
    }

    public static final void clearPathMode() {
        pathMode = false;
    }

    /**
     * Key-mode input, run from updateFrame only when GameScreen.keyMode is set. Key ids 3, 4, 1
     * and 2 step the cursor left, right, up and down, with auto-repeat. The select key (5) picks,
     * drops or toggles path mode, and key 10 boosts or places an eraser.
     */
    private static void handleInput() {
        // firstKeyRepeat is read from the previous frame's keyHeld before that value is cleared.
        firstKeyRepeat = !keyHeld;
        keyHeld = false;
        if (KeyStates.isActive(3)) {
            keyHeld = true;
            if (keyRepeatDelay == 0) {
                boolean moved = false;
                // The cursor never enters column 0, so it stays inside the border.
                if (cursorX > 1) {
                    cursorX--;
                    moved = true;
                }
                updateDragState(true);
                boolean allowScroll = true;
                if (state == 6) {
                    allowScroll = unitMoved;
                }
                // If a dragged unit could not follow, the cursor step is undone so the cursor
                // stays on the unit.
                if (moved && !allowScroll) {
                    cursorX++;
                }
                if (isWideMap() && allowScroll) {
                    // Scrolls 30 px, which is two cells, when the cell centre (screen x plus 7)
                    // enters the left third. On a 240 px screen that threshold is 80 px.
                    int divW = Viewport.width / 3;
                    int sx = toScreenX(cursorX << 16) + 7;
                    if (sx < divW) {
                        setScroll(cameraX - 1966080, cameraY);
                        clampScroll();
                    }
                }
            }
        }
        if (KeyStates.isActive(4)) {
            keyHeld = true;
            if (keyRepeatDelay == 0) {
                boolean moved = false;
                if (cursorX < LevelLoader.mapWidth - 2) {
                    cursorX++;
                    moved = true;
                }
                updateDragState(true);
                boolean allowScroll = true;
                if (state == 6) {
                    allowScroll = unitMoved;
                }
                if (moved && !allowScroll) {
                    cursorX--;
                }
                if (isWideMap() && allowScroll) {
                    int divW = Viewport.width - Viewport.width / 3;
                    int sx = toScreenX(cursorX << 16) + 7;
                    if (sx > divW) {
                        setScroll(cameraX + 1966080, cameraY);
                        clampScroll();
                    }
                }
            }
        }
        if (KeyStates.isActive(1)) {
            keyHeld = true;
            if (keyRepeatDelay == 0) {
                boolean moved = false;
                if (cursorY > 1) {
                    cursorY--;
                    moved = true;
                }
                updateDragState(true);
                boolean allowScroll = true;
                if (state == 6) {
                    allowScroll = unitMoved;
                }
                if (moved && !allowScroll) {
                    cursorY++;
                }
                if (isTallMap() && allowScroll) {
                    // Vertical scrolling uses the top quarter. A 320 px screen gives 80 px.
                    int divH = Viewport.height >> 2;
                    int sy = toScreenY(cursorY << 16) + 7;
                    if (sy < divH) {
                        setScroll(cameraX, cameraY - 1966080);
                        clampScroll();
                    }
                }
            }
        }
        if (KeyStates.isActive(2)) {
            keyHeld = true;
            if (keyRepeatDelay == 0) {
                boolean moved = false;
                if (cursorY < LevelLoader.mapHeight - 2) {
                    cursorY++;
                    moved = true;
                }
                updateDragState(true);
                boolean allowScroll = true;
                if (state == 6) {
                    allowScroll = unitMoved;
                }
                if (moved && !allowScroll) {
                    cursorY--;
                }
                if (isTallMap() && allowScroll) {
                    int divH = Viewport.height - (Viewport.height >> 2);
                    int sy = toScreenY(cursorY << 16) + 7;
                    if (sy > divH) {
                        setScroll(cameraX, cameraY + 1966080);
                        clampScroll();
                    }
                }
            }
        }
        // During the intro, the select key, routed through button 3, starts the intro scroll once
        // the intro reports done.
        if (introActive) {
            PointerState.tryButton(3, 3, KeyStates.isActive(5));
            if (PointerState.isGrabbed(3) && LevelIntro.isIntroDone()) {
                LevelIntro.startScroll();
            }
        }
        // The select key is routed as pointer button 4 and the fire key (10) as button 5, so both
        // go through PointerState's press and grab logic.
        PointerState.tryButton(4, 3, KeyStates.isActive(5));
        PointerState.tryButton(5, 4, KeyStates.isActive(10));
        // Select has two roles. When no unit is being moved, it grabs the unit under the cursor
        // (state 6) or else toggles path mode, and updateDragState then queues the current cell
        // right away. When a unit is being moved, it drops that unit.
        if (PointerState.isGrabbed(4)) {
            if (state != 6) {
                if (!pickUnitAt()) {
                    pathMode = !pathMode;
                    state = pathMode ? 4 : 1;
                    updateDragState(false);
                    if (state == 1) {
                        resetMoveState();
                    }
                } else {
                    state = 6;
                }
            } else {
                // In a stage session, dropping the hinted unit is reported to StageDirector.
                if (StageDirector.isSessionActive() && Combatant.indexOf(selectedUnit) == StageDirector.hintedCombatant) {
                    StageDirector.notifyCombatantDropped();
                }
                unitGrabbed = false;
                selectedUnit = null;
                state = 1;
            }
        }
        // The fire key boosts the unit under the cursor. With no unit there, it drops an
        // eraser at the cursor.
        if (PointerState.isGrabbed(5)) {
            state = 1;
            if (!pickUnitAt()) {
                addEraser();
            } else {
                selectedUnit.tryBoost();
                if (StageDirector.isSessionActive() && Combatant.indexOf(selectedUnit) == StageDirector.hintedCombatant) {
                    StageDirector.notifyCombatantUsed();
                }
            }
            unitGrabbed = false;
            selectedUnit = null;
        }
        // Repeat timing. A newly pressed key moves at once, then loads 200 ms, and repeats load 75
        // ms. With 20 ms taken off each frame, this includes the loading frame. The first repeat
        // comes 10 frames after the press and later ones every 4 frames.
        if (!keyHeld) {
            keyRepeatDelay = 0;
        } else if (keyRepeatDelay == 0) {
            keyRepeatDelay = firstKeyRepeat ? 200 : 75;
        }
        if (keyRepeatDelay > 0) {
            keyRepeatDelay -= 20;
            if (keyRepeatDelay <= 0) {
                keyRepeatDelay = 0;
            }
        }
    }

    /**
     * One 20 ms game step, called each frame before render. Until the intro ends it returns early.
     * After that it updates effects and all entity lists, commits at most one queued fill, handles
     * pointer gestures when not in key mode, eases the camera, and finally rebuilds the region map
     * if the tile map changed.
     */
    public static void updateFrame() {
        RouteNode.updateAll();
        if (GameScreen.keyMode) {
            handleInput();
        }
        // StageDirector updates even during the intro, because this runs before the early return.
        if (StageDirector.isSessionActive()) {
            StageDirector.updateStage();
        }
        if (introActive) {
            LevelIntro.update();
            PointerState.tryButton(3, 1, KeyStates.isActive(14));
            if (PointerState.getReleasedId() == 3 && LevelIntro.isIntroDone()) {
                LevelIntro.startScroll();
            }
            return;
        }
        EffectManager.pruneBlockedCells();
        EffectManager.decayOverlay();
        // Each frame one random unit from the combatant list has its maxLevel refreshed, limited to
        // between 1 and the unit type's limit. With n units, each one is refreshed about every n
        // frames. A single unit is never refreshed here.
        int numUnits = GameDataStore.getCombatantList().size;
        if (numUnits > 1) {
            // Platform.randomInt is assumed to pick an index in 0..numUnits-1.
            int pick = Platform.randomInt(numUnits);
            Combatant selUnit = (Combatant) GameDataStore.getCombatantList().get(pick);
            if (selUnit.touchesBlocker()) {
                // The level is the count of wanderers in the unit's tile plus one, clamped to the
                // unit type's limit. For example, 2 wanderers with a limit of 5 give 3.
                selUnit.maxLevel = MathUtil.clamp(GameDataStore.countWanderersIn(selUnit.getTile()) + 1, 1,
                        selUnit.type.limit);
            } else {
                selUnit.maxLevel = 1;
            }
        }
        ObjectVector movers = GameDataStore.getMoverList();
        ObjectVector finished = GameDataStore.getFinishedList();
        ObjectVector combatants = GameDataStore.getCombatantList();
        ObjectVector wanderers = GameDataStore.getWandererList();
        ObjectVector particles = GameDataStore.getParticleList();
        ObjectVector embers = GameDataStore.getEmberList();
        ObjectVector chasers = GameDataStore.getChaserList();
        ObjectVector seekers = GameDataStore.getSeekerList();
        // elapsed only advances after the intro, so fill pacing and ring animation start from 0 at
        // play start.
        elapsed += 20;
        // True when the battle has ended, by lives, stage stop or victory, while GameScreen's
        // timer is not running. The block below shows the end popup and enqueues swap 28.
        boolean isStageStop = updateBattleState() && !GameScreen.timerActive;
        // While GameScreen's timer runs, queued fills are discarded instead of committed.
        if (GameScreen.timerActive && pendingFills.size > 0) {
            pendingFills.clear();
        }
        if (isStageStop) {
            // Area 5 and a win do not add to the failed hacks.
            if (GameScreen.currentArea != 5 && !won) {
                GameScreen.failedHacks++;
            }
            if (GameScreen.levelRow == 11) {
                HintManager.ready = true;
                HintManager.busy = false;
            }
            String hintText;
            if (won) {
                if (GameScreen.isOnline()) {
                    hintText = ResourceLoader.getString(
                            GameScreen.cameras[GameScreen.parsedCameraCount].state == 0 ? 408 : 409);
                } else {
                    hintText = ResourceLoader.getString(StageDirector.isSessionActive() ? 417 : 406);
                }
            } else {
                hintText = ResourceLoader.getString(412);
            }
            PopupManager.instance.setExpiry(0, -1);
            // Raises popups above centre: a third of the height on screens taller than 320 px, a
            // quarter otherwise. For example, 480 px gives -160 and 320 px gives -80.
            PopupManager.yOffset = Viewport.height > 320 ? -Viewport.height / 3 : -(Viewport.height >> 2);
            PopupManager.instance.addPopup(1, hintText, 0, 4000);
            Clock.enqueueSwap(28);
        }
        boolean tickWaves;
        // Waves tick except in a stage session whose timer is enabled.
        if (StageDirector.isSessionActive()) {
            tickWaves = !StageDirector.timerEnabled;
        } else {
            tickWaves = true;
        }
        if (tickWaves) {
            Wave.tickAll();
        }
        // The count is read once, so each list runs over the entries present when its loop starts.
        int wandererCount = wanderers.size;
        for (int i = 0; i < wandererCount; i++) {
            ((Wanderer) wanderers.get(i)).update();
        }
        int moverCount = movers.size;
        finished.clear();
        // moverCount is read before the loop. Movers that report true are collected in finished
        // and removed later instead of inside the loop.
        for (int i = 0; i < moverCount; i++) {
            MovingEntity mover = (MovingEntity) movers.get(i);
            if (mover.advance()) {
                MovingEntity.removeReferences(mover);
                finished.add(mover);
            }
        }
        int combatantCount = combatants.size;
        for (int i = 0; i < combatantCount; i++) {
            ((Combatant) combatants.get(i)).update();
        }
        // These loops advance i only when nothing was removed, because removeAt shifts the next
        // entry into slot i.
        for (int i = 0; i < chasers.size; ) {
            Chaser chaser = (Chaser) chasers.get(i);
            if (chaser.step()) {
                chasers.removeAt(i);
            } else {
                i++;
            }
        }
        for (int i = 0; i < seekers.size; ) {
            Seeker seeker = (Seeker) seekers.get(i);
            if (seeker.step()) {
                seekers.removeAt(i);
            } else {
                i++;
            }
        }
        for (int i = 0; i < particles.size; ) {
            Particle particle = (Particle) particles.get(i);
            if (particle.update()) {
                particles.removeAt(i);
            } else {
                i++;
            }
        }
        for (int i = 0; i < embers.size; ) {
            Ember ember = (Ember) embers.get(i);
            if (ember.update()) {
                embers.removeAt(i);
            } else {
                i++;
            }
        }
        for (int i = 0; i < erasers.size; ) {
            Eraser eraser = (Eraser) erasers.get(i);
            if (eraser.update()) {
                erasers.removeAt(i);
            } else {
                i++;
            }
        }
        // Finished movers are taken out of movers only after every list has been updated, so
        // indices stay valid during the loop at the top.
        int finishedCount = finished.size;
        for (int i = 0; i < finishedCount; i++) {
            movers.remove(finished.get(i));
        }
        // A commit needs more than 50 ms since the last one. At 20 ms per frame that is every
        // third frame: at most one cell committed per 60 ms of game time.
        if (elapsed - lastFillTime > 50) {
            boolean hadFill = false;
            if (pendingFills.size > 0) {
                hadFill = true;
                PathNode fill = (PathNode) pendingFills.get(0);
                // PathNode coordinates are map indices, so they index the tile array directly.
                int fillIdx = fill.y * LevelLoader.mapWidth + fill.x;
                // lastFillX and lastFillY record the most recently filled cell, which getLastFillX
                // and getLastFillY report.
                lastFillX = fill.x;
                lastFillY = fill.y;
                // The committed cell becomes type 1. isWalkable no longer accepts it, and
                // updateDragState reads this type when it decides to end path mode.
                GameDataStore.getTileTypes()[fillIdx] = 1;
                pendingFills.removeAt(0);
                timeSinceFill = 0;
            }
            if (hadFill) {
                needsRebuild = true;
            }
            lastFillTime = elapsed;
        }
        TileMatcher.updateBlasts();
        // x, y, width and height of the two edge scroll targets, each 30 by 94 px. They are
        // centred vertically in the play area between the 21 px bars: a 320 px screen gives y = 21
        // + 139 - 47 = 113.
        int[] barPos = new int[4];
        if (!GameScreen.keyMode) {
            if (isWideMap()) {
                barPos[2] = 30;
                barPos[3] = 94;
                barPos[0] = 0;
                barPos[1] = 21 + ((Viewport.height - 42) >> 1) - (barPos[3] >> 1);
                if (canScrollLeft) {
                    PointerState.tryTarget(106, KeyStates.isActive(14), GameScreen.pointerX,
                            GameScreen.pointerY, barPos[0], barPos[1], barPos[0] + barPos[2],
                            barPos[1] + barPos[3]);
                }
                barPos[0] = Viewport.width - barPos[2];
                if (canScrollRight) {
                    PointerState.tryTarget(102, KeyStates.isActive(14), GameScreen.pointerX,
                            GameScreen.pointerY, barPos[0], barPos[1], barPos[0] + barPos[2],
                            barPos[1] + barPos[3]);
                }
            }
            // Ids 100 to 107 are camera scroll targets. Pressing one starts a camera drag, and
            // hovering 100, 104, 106 or 102 pushes the target 7 px per frame up, down, left or
            // right.
            if (PointerState.getActiveId() >= 100 && PointerState.getActiveId() <= 107) {
                if (PointerState.wasGrabbedThisFrame()) {
                    lastPointerX = GameScreen.pointerX;
                    lastPointerY = GameScreen.pointerY;
                    setState(3);
                    scrollMode = 0;
                }
                if (PointerState.isHovered(100)) {
                    targetCameraY -= 458752;
                    clampScroll();
                }
                if (PointerState.isHovered(104)) {
                    targetCameraY += 458752;
                    clampScroll();
                }
                if (PointerState.isHovered(106)) {
                    targetCameraX -= 458752;
                    clampScroll();
                }
                if (PointerState.isHovered(102)) {
                    targetCameraX += 458752;
                    clampScroll();
                }
            }
            // The unit is saved before pickUnitAt, which clears selectedUnit when nothing is under
            // the pointer. The release checks below compare against this saved unit.
            Combatant prevUnit = selectedUnit;
            pickUnitAt();
            // Target 1 covers the whole screen and catches any press not taken by an earlier
            // target.
            PointerState.tryTarget(1, KeyStates.isActive(14), GameScreen.pointerX, GameScreen.pointerY,
                    0, 0, Viewport.width, Viewport.height);
            if (PointerState.isActiveId(1) || unitGrabbed) {
                if (PointerState.wasGrabbedThisFrame()) {
                    // While GameScreen's timer runs, a press only skips progress, and only once
                    // progress is above 300.
                    if (GameScreen.timerActive) {
                        if (GameScreen.progress > 300) {
                            GameScreen.skipProgress();
                        }
                    } else if (GameScreen.pointerY >= 21
                            && GameScreen.pointerY <= Viewport.height - 21) {
                        setState(1);
                        lastPointerX = GameScreen.pointerX;
                        lastPointerY = GameScreen.pointerY;
                        scrollMode = 0;
                        holdTime = 0;
                        unitMoved = false;
                        unitMoveStarted = false;
                        holdActive = false;
                        traceFromPress = true;
                        pressCanScroll = canScroll();
                        dragged = false;
                        lastCellX = -1;
                        lastCellY = -1;
                    }
                } else {
                    handleHold();
                }
            }
            // State 3 is dragging the camera, 5 is placing erasers, and 6 is moving a unit,
            // which only follows the pointer while a unit target is held.
            if (state == 3) {
                applyScroll();
            } else if (state == 5) {
                dragged = true;
                addEraser();
            } else if (state == 6 && PointerState.getActiveId() >= 3000
                    && PointerState.getActiveId() < 3200 && (!unitMoveStarted || unitMoved)) {
                moveSelectedUnit();
            }
            if (state == 4) {
                // The pointer is temporarily set to the press point so the first trace starts
                // there, then restored so the trace continues to the current position.
                if (traceFromPress) {
                    int tmpX = GameScreen.pointerX;
                    int tmpY = GameScreen.pointerY;
                    GameScreen.pointerX = lastPointerX;
                    GameScreen.pointerY = lastPointerY;
                    moveCursorPath(false);
                    GameScreen.pointerX = tmpX;
                    GameScreen.pointerY = tmpY;
                    traceFromPress = false;
                    dragged = true;
                }
                moveCursorPath(false);
            }
            // On release, id 1 or a unit id ends the gesture through finishGesture, reporting a
            // dropped hinted unit first. A scroll id returns to easing. Any release returns state
            // to 0.
            if (!PointerState.isActive()) {
                if (PointerState.getLastReleasedId() == 1) {
                    if (StageDirector.isSessionActive() && unitMoved && state == 6
                            && !GameScreen.keyMode
                            && Combatant.indexOf(prevUnit) == StageDirector.hintedCombatant) {
                        StageDirector.notifyCombatantDropped();
                    }
                    prevUnit = null;
                    finishGesture();
                }
                if (PointerState.getLastReleasedId() >= 3000
                        && PointerState.getLastReleasedId() < 3200) {
                    if (StageDirector.isSessionActive() && unitMoved && state == 6
                            && !GameScreen.keyMode
                            && Combatant.indexOf(prevUnit) == StageDirector.hintedCombatant) {
                        StageDirector.notifyCombatantDropped();
                    }
                    finishGesture();
                }
                if (PointerState.getLastReleasedId() >= 100
                        && PointerState.getLastReleasedId() <= 107) {
                    scrollMode = 1;
                    clampScroll();
                }
                if (PointerState.getLastReleasedId() != -1) {
                    setState(0);
                }
            }
        }
        // The camera keeps easing in key mode and after a drag, because scrollMode stays 1 there.
        if (scrollMode == 1) {
            applyScroll();
        }
        wanderTimer += 20;
        if (wanderTimer > 6000) {
            wanderTimer -= 6000;
            Wanderer.spawnIfNeeded();
        }
        if (rebuiltLastFrame) {
            rebuiltLastFrame = false;
            TileMatcher.spreadEffects();
        }
        // The rebuild runs after all entity updates in this frame, so the updates saw the old map.
        // rebuiltLastFrame lets TileMatcher prune its cells one frame later, once the new layout
        // is in place.
        if (needsRebuild) {
            needsRebuild = false;
            // The tile map is filtered before the rebuild, so rebuildPathMap sees the filtered
            // types.
            GameDataStore.filterTileTypes();
            rebuildPathMap();
            rebuiltLastFrame = true;
        }
        // This repeats while the rebuild keeps reporting new regions and TileMatcher asks for
        // another pass. It stops once a pass adds no regions.
        while (regionsChanged) {
            regionsChanged = false;
            if (TileMatcher.removeMatches()) {
                GameDataStore.filterTileTypes();
                rebuildPathMap();
                rebuiltLastFrame = true;
            }
        }
        EffectManager.pruneSparks();
        EffectManager.updateRings();
        EffectManager.updateMarkers();
        EffectManager.updateFlash();
        timeSinceFill += 20;
    }

    /**
     * At the hint limit, this only moves to the next hint. Otherwise a win in area 5 outside a
     * stage session adds 125 for each boost charge past 5 and 75 for each life left: 8 charges
     * with 3 lives give 375 + 225.
     */
    public static void tallyRewards() {
        // The session flag is read once at the start, so the win bonus below is skipped for the
        // whole call in a stage session.
        boolean isStageSession = StageDirector.isSessionActive();
        if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
            // Each call past the hint limit advances the level row. For example, pendingCount 3
            // gives row 11. At 12 pending hints HintManager stops being busy.
            HintManager.pendingCount++;
            GameScreen.levelRow = 8 + HintManager.pendingCount;
            if (HintManager.pendingCount >= 12) {
                HintManager.busy = false;
            }
            return;
        }
        if (GameScreen.currentArea == 5 && won && !isStageSession) {
            GameScreen.score += MathUtil.max(boostCharges - 5, 0) * 125;
            GameScreen.score += lives * 75;

            // Slots 0 to 2 hold per-site rewards, and a result of 3 or more means none is free. A
            // won slot is flagged at index site * 3 + slot, so site 2, slot 1 is entry 7.
            int nextSlot = SiteTable.getFreeSlot(GameScreen.siteIndex);
            if (nextSlot < 3) {
                ScoreScreen.siteBonus = SiteTable.getReward(GameScreen.siteIndex, nextSlot);
                GameScreen.score += SiteTable.getReward(GameScreen.siteIndex, nextSlot);
                SiteTable.slotWon[GameScreen.siteIndex * 3 + nextSlot] = true;
            }
            GameScreen.score += bonusScore;
            // rankRaised is set only when the rank computed by SiteTable differs from the previous
            // level index.
            int prev = GameScreen.levelIndex;
            GameScreen.levelIndex = SiteTable.getRank();
            if (GameScreen.levelIndex != prev) {
                SiteTable.rankRaised = true;
            }
        }
    }

    /**
     * Every gesture state change made through here restarts the cursor fade timer. Entering state
     * 5 in a stage session also reports eraser mode.
     */
    private static final void setState(int newState) {
        state = newState;
        stateStartTime = Platform.elapsedMillis();
        if (StageDirector.isSessionActive() && newState == 5) {
            StageDirector.notifyEraserMode();
        }
    }

    /**
     * Runs each frame while the pointer stays pressed over the play area, leaving out the two 21
     * px bars. More than 32 px of movement from the press point (32 squared is 1024) counts as a
     * drag. Holding for more than 900 ms without a grabbed unit starts eraser mode (state 5).
     * With a unit grabbed, the hold arms a boost for release instead.
     */
    private static final void handleHold() {
        // Holding over a bar freezes the gesture: no drag test, no hold time and no state change.
        if (GameScreen.pointerY < 21 || GameScreen.pointerY > Viewport.height - 21) {
            return;
        }
        int[] pressPos = PointerState.getPressPos();
        int dx = GameScreen.pointerX - pressPos[0];
        int dy = GameScreen.pointerY - pressPos[1];
        if (!dragged && dx * dx + dy * dy > 1024) {
            dragged = true;
        }
        // The first held frame moves idle (1) to pressed (2). Later frames keep state 2 until a
        // drag or the long press changes it.
        if (state == 1) {
            setState(2);
        }
        if (state == 1 || state == 2) {
            holdTime += 20;
            boolean hasSel = (unitGrabbed && state != 5);
            holdActive = true;
            // holdTime rises 20 per frame, so the long press fires on the 46th held frame, at 920
            // ms.
            if (holdTime > 900) {
                if (!hasSel) {
                    if (state != 5) {
                        updateBattleState();
                    }
                    holdActive = false;
                    longPressFired = true;
                    addEraser();
                    setState(5);
                } else {
                    if (!holdBoostArmed) {
                        updateBattleState();
                    }
                    holdBoostArmed = true;
                }
            }
        }
        // Only state 2 passes this test. A drag becomes a unit move when a unit was grabbed and a
        // path trace otherwise. Both leave states 1 and 2, so hold time stops counting.
        if ((state == 1 || state == 2) && state == 2 && dragged) {
            holdActive = false;
            if (unitGrabbed) {
                if (state != 6) {
                    updateBattleState();
                }
                setState(6);
                return;
            }
            if (state != 4) {
                updateBattleState();
            }
            setState(4);
        }
    }

    /**
     * Called when the press ends. It may boost a unit, place a tapped cell, or do nothing, and
     * then it clears every per-gesture flag.
     */
    private static final void finishGesture() {
        // Clearing the trace anchors first means a tapped cell below is placed alone, without a
        // line back to an earlier cell.
        lastCellX = -1;
        lastCellY = -1;
        if (pressCanScroll) {
            scrollMode = 1;
            clampScroll();
        }
        boolean boostedUnit = false;
        ObjectVector units = GameDataStore.getCombatantList();
        int count = units.size;
        Combatant clickedUnit = null;
        // Hit test matching pickUnitAt's square. Half size is the unit's size times 15 px halved,
        // plus 7, so a size 2 unit gives 22 px around its centre. The first unit in list order
        // wins.
        for (int i = 0; i < count; i++) {
            Combatant u = (Combatant) units.get(i);
            int ux = toScreenX(u.fixedX);
            int uy = toScreenY(u.fixedY);
            if (u.touchesBlocker()) {
                int halfSize = (u.type.size * 15 >> 1) + 7;
                if (GameScreen.pointerX > ux - halfSize && GameScreen.pointerX < ux + halfSize
                        && GameScreen.pointerY > uy - halfSize
                        && GameScreen.pointerY < uy + halfSize) {
                    clickedUnit = u;
                    break;
                }
            }
        }
        // A boost needs a long hold over the unit without moving it. holdBoostArmed is only set
        // when the hold passes 900 ms with a unit grabbed.
        if (clickedUnit != null && !unitMoved && (state == 1 || state == 2) && holdBoostArmed) {
            clickedUnit.tryBoost();
            boostedUnit = true;
            if (StageDirector.isSessionActive()
                    && Combatant.indexOf(clickedUnit) == StageDirector.hintedCombatant) {
                StageDirector.notifyCombatantUsed();
            }
        }
        boolean chargedAttack = false;
        // charge is the 16.16 fraction of the 500 ms after the first 400 ms of holding, clamped to
        // 0..1. Past one half, at 650 ms, the release counts as charged and places nothing.
        // Example: 700 ms gives 300/500 = 0.6.
        if (holdTime > 400 && !longPressFired) {
            int charge = MathUtil.clamp(FixedMathReader.divFixed(holdTime - 400, 500), 0, 65536);
            if (charge > 32768) {
                chargedAttack = true;
            }
        }
        // A plain tap places a cell at the press point. The pointer is moved back to where the
        // press began, an extra eraser is added after a long press, and then a single fill is
        // queued with allowed set.
        if (!dragged && !boostedUnit && !chargedAttack) {
            GameScreen.pointerX = lastPointerX;
            GameScreen.pointerY = lastPointerY;
            if (longPressFired) {
                addEraser();
            }
            if (state == 4 || state == 1 || state == 2) {
                moveCursorPath(true);
            }
        }
        // Every per-gesture flag is cleared here, so the next press starts clean whichever path
        // this release took.
        pressCanScroll = false;
        unitGrabbed = false;
        longPressFired = false;
        holdBoostArmed = false;
        holdActive = false;
        dragged = false;
        unitMoved = false;
        lastFillX = -10000;
        lastFillY = -10000;
    }

    /**
     * Moves the camera at once, without easing. setScroll only moves the easing target.
     */
    public static final void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public static final void setScroll(int x, int y) {
        targetCameraX = x;
        targetCameraY = y;
    }

    /**
     * Eases the camera one step. During a pointer drag (scrollMode 0), the pointer's pixel delta
     * since the last call moves the target the opposite way, only along axes where the map is
     * larger than the screen. The camera is then blended toward the target with fraction 0.86 in
     * key mode or 0.912 for pointer input, and the sprite offsets follow the camera's whole
     * pixels.
     */
    private static final void applyScroll() {
        if (scrollMode == 0) {
            int dx = lastPointerX - GameScreen.pointerX;
            int dy = lastPointerY - GameScreen.pointerY;
            lastPointerX = GameScreen.pointerX;
            lastPointerY = GameScreen.pointerY;
            if (isWideMap()) {
                targetCameraX += dx << 16;
            }
            if (isTallMap()) {
                targetCameraY += dy << 16;
            }
        }
        int frac;
        if (GameScreen.keyMode) {
            frac = FixedMathReader.divFixed(860, 1000);
        } else {
            frac = FixedMathReader.divFixed(912, 1000);
        }
        setCamera(Interpolator.lerp(targetCameraX, cameraX, frac),
                Interpolator.lerp(targetCameraY, cameraY, frac));
        // The arrow flags turn off within 163840 (2.5 px in 16.16) of either horizontal limit. The
        // limits are the same as in clampScroll.
        if (canScroll()) {
            int edgeW = Viewport.width > 240 ? 30 : 15;
            int minX = -edgeW << 16;
            int maxX = MathUtil.max((LevelLoader.mapWidth - 2) * 15 - Viewport.width + edgeW, 0) << 16;
            canScrollLeft = cameraX > minX + 163840;
            canScrollRight = cameraX < maxX - 163840;
        }
        int camX = cameraX >> 16;
        int camY = cameraY >> 16;
        SpriteEffects.offsetX = -camX;
        SpriteEffects.offsetY = -camY;
    }

    /**
     * Keeps the easing target inside the map plus a margin. The margin is 15 px, or 30 on screens
     * wider than 240, at the sides, and 30 px, or 60 on screens taller than 320, above the top.
     * The camera can reach these bounds only through easing. For example, a 240 px screen with 22
     * map columns (300 px without the border) allows x from -15 to 75 px.
     */
    public static void clampScroll() {
        int margin = 15;
        int topMargin = 30;
        if (Viewport.width > 240) {
            margin = 30;
        }
        if (Viewport.height > 320) {
            topMargin = 60;
        }
        int minX = -margin << 16;
        int minY = -topMargin << 16;
        int maxX = MathUtil.max((LevelLoader.mapWidth - 2) * 15 - Viewport.width + margin, 0) << 16;
        // Height is measured without the two 21 px bars, and there is no extra bottom margin. A
        // map shorter than the play area clamps to 0.
        int maxY = MathUtil.max((LevelLoader.mapHeight - 2) * 15 - (Viewport.height - 42), 0) << 16;
        targetCameraX = MathUtil.clamp(targetCameraX, minX, maxX);
        targetCameraY = MathUtil.clamp(targetCameraY, minY, maxY);
    }

    /**
     * Turns the pointer into a border-free cell and queues a fill there. If the pointer jumped
     * more than one cell in either axis since the last cell, a line is traced from the last cell
     * instead, so fast drags leave no gaps. Pointers outside the map do nothing and keep the old
     * anchor.
     */
    private static void moveCursorPath(boolean allowed) {
        if (GameScreen.timerActive) {
            return;
        }
        int px = GameScreen.pointerX;
        int py = GameScreen.pointerY;
        int cellX = toCellX(px);
        int cellY = toCellY(py);
        if (cellX >= 0 && cellX < LevelLoader.mapWidth - 2 && cellY >= 0
                && cellY < LevelLoader.mapHeight - 2) {
            if (lastCellX == -1) {
                lastCellX = cellX;
            }
            if (lastCellY == -1) {
                lastCellY = cellY;
            }
            // Diagonal neighbours count as adjacent, so a one-cell diagonal step queues one cell
            // without a line.
            if (MathUtil.abs(cellX - lastCellX) <= 1 && MathUtil.abs(cellY - lastCellY) <= 1) {
                queueFill(cellX, cellY, allowed);
            } else {
                traceLine(lastCellX, lastCellY, cellX, cellY, true, allowed);
            }
            lastCellX = cellX;
            lastCellY = cellY;
        }
    }

    /**
     * Erasers are capped at 50. Pointer input traces lines between consecutive cells the same
     * way as moveCursorPath.
     */
    private static void addEraser() {
        // Nothing is added while GameScreen's timer runs.
        if (GameScreen.timerActive) {
            return;
        }
        if (erasers.size >= 50) {
            return;
        }
        if (!GameScreen.keyMode) {
            // The plus one turns border-free cells into map indices, which getOrCreateEraser
            // expects.
            int cy = toCellY(GameScreen.pointerY) + 1;
            int cx = toCellX(GameScreen.pointerX) + 1;
            // In this method lastCellX holds the y cell and lastCellY holds the x cell, matching
            // the (row, col) order of getOrCreateEraser.
            if (lastCellX == -1) {
                lastCellX = cy;
            }
            if (lastCellY == -1) {
                lastCellY = cx;
            }
            if (MathUtil.abs(cy - lastCellX) <= 1 && MathUtil.abs(cx - lastCellY) <= 1) {
                Eraser eraser = getOrCreateEraser(cy, cx);
                if (eraser != null) {
                    erasers.add(eraser);
                }
            } else {
                traceLine(lastCellX, lastCellY, cy, cx, false, false);
            }
            lastCellX = cy;
            lastCellY = cx;
            return;
        }
        // Key mode places a single eraser at the cursor, with no line tracing.
        Eraser eraser = getOrCreateEraser(cursorY, cursorX);
        if (eraser != null) {
            erasers.add(eraser);
        }
    }

    /**
     * Returns a new Eraser only for an interior cell that has none yet: columns 1 to width minus
     * 2, rows 1 to height minus 2. An existing eraser at the cell is reset unless it has already
     * burst, and null is returned, so a cell never holds two erasers.
     */
    private static Eraser getOrCreateEraser(int row, int col) {
        if (col <= 0 || col > LevelLoader.mapWidth - 2 || row <= 0 || row > LevelLoader.mapHeight - 2) {
            return null;
        }
        int cnt = erasers.size;
        for (int i = 0; i < cnt; i++) {
            Eraser eraser = (Eraser) erasers.get(i);
            if (eraser.tileY == col && eraser.tileX == row) {
                if (!eraser.hasBurst()) {
                    eraser.reset();
                }
                return null;
            }
        }
        return new Eraser(col, row);
    }

    // Bresenham walk between two cells, collecting fill targets or erasers.
    private static int traceLine(int x0, int y0, int x1, int y1, boolean fill, boolean allowed) {
        // Visits x0..x1 inclusive and returns the number of cells visited, including cells that
        // produced nothing. For steep lines the axes are swapped so each step covers one
        // major-axis cell. Example: (0,0) to (3,1) gives dx 3, dy 1 and err 1, and visits (0,0),
        // (1,0), (2,1), (3,1) for a count of 4.
        PathNode.tracedLine.clear();
        int steep = MathUtil.abs(y1 - y0) > MathUtil.abs(x1 - x0) ? 1 : 0;
        int count = 0;
        if (steep == 1) {
            int tmp = x0;
            x0 = y0;
            y0 = tmp;
            tmp = x1;
            x1 = y1;
            y1 = tmp;
        }
        // The endpoints are swapped to walk left to right, so the collected cells run opposite to
        // the gesture. The flag tells PathNode.runAll or Eraser.addTraced that the order is
        // reversed.
        boolean swapped = false;
        if (x0 > x1) {
            swapped = true;
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
            tmp = y0;
            y0 = y1;
            y1 = tmp;
        }
        int dx = x1 - x0;
        int dy = MathUtil.abs(y1 - y0);
        int err = dx / 2;
        int step = y0 < y1 ? 1 : -1;
        int y = y0;
        int nextX = x0;
        for (; nextX <= x1; nextX++) {
            count++;
            // In steep mode nextX runs along the original y and y along the original x, so the
            // arguments are swapped back here. Erasers take (row, col) and fills take (x, y).
            if (steep == 1) {
                if (!fill) {
                    Eraser eraser = getOrCreateEraser(y, nextX);
                    if (eraser != null) {
                        PathNode.tracedLine.add(eraser);
                    }
                } else {
                    PathNode node;
                    if ((node = createFill(y, nextX, allowed)) != null) {
                        PathNode.tracedLine.add(node);
                    }
                }
            } else if (!fill) {
                Eraser eraser = getOrCreateEraser(nextX, y);
                if (eraser != null) {
                    PathNode.tracedLine.add(eraser);
                }
            } else {
                PathNode node;
                if ((node = createFill(nextX, y, allowed)) != null) {
                    PathNode.tracedLine.add(node);
                }
            }
            err -= dy;
            if (err < 0) {
                y += step;
                err += dx;
            }
        }
        // tracedLine is cleared at the top of each call, so it holds only this line's nodes when
        // they are handed on.
        if (fill) {
            PathNode.runAll(swapped);
        } else {
            Eraser.addTraced(swapped);
        }
        return count;
    }

    /**
     * Accepts only interior map cells (not column or row 0 or the last) whose type is 0 or 2. The
     * cell must hold no enemy mover and must not already sit in pendingFills. The last check is a
     * linear scan over the queue.
     */
    public static boolean isWalkable(int x, int y) {
        if (x <= 0 || y <= 0 || x >= LevelLoader.mapWidth - 1 || y >= LevelLoader.mapHeight - 1) {
            return false;
        }
        short tile = GameDataStore.getTileTypes()[y * LevelLoader.mapWidth + x];
        if (tile != 0 && tile != 2) {
            return false;
        }
        if (MovingEntity.hasEnemyAt(x, y)) {
            return false;
        }
        int cnt = pendingFills.size;
        for (int i = 0; i < cnt; i++) {
            PathNode fill = (PathNode) pendingFills.get(i);
            if (fill.x == x && fill.y == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes border-free cell numbers and builds a node at the map index one higher on each axis,
     * or returns null when that cell is not walkable.
     */
    private static final PathNode createFill(int x, int y, boolean allowed) {
        return isWalkable(x + 1, y + 1) ? new PathNode(x + 1, y + 1, allowed) : null;
    }

    /**
     * Queues one fill and calls expand on it. It returns false, and nothing changes, when the cell
     * is not walkable.
     */
    private static final boolean queueFill(int x, int y, boolean allowed) {
        PathNode node = createFill(x, y, allowed);
        if (node != null) {
            pendingFills.add(node);
            node.expand();
            return true;
        }
        return false;
    }

    /**
     * Finds a unit under the pointer or cursor. Only units that touch a blocker qualify. A find
     * sets unitGrabbed and the grab offset, and a miss clears selectedUnit and unitGrabbed.
     */
    private static boolean pickUnitAt() {
        boolean found = false;
        ObjectVector units = GameDataStore.getCombatantList();
        int count = units.size;
        if (!GameScreen.keyMode) {
            for (int i = 0; i < count; i++) {
                Combatant unit = (Combatant) units.get(i);
                int ux = toScreenX(unit.fixedX);
                int uy = toScreenY(unit.fixedY);
                if (unit.touchesBlocker()) {
                    int halfSize = (unit.type.size * 15 >> 1) + 7;
                    // Pointer input registers each qualifying unit as target id 3000 plus its list
                    // index, with a square hit box around its screen centre. Only a unit grabbed
                    // this frame becomes selectedUnit.
                    PointerState.tryTargetData(i + 3000, unit, KeyStates.isActive(14), GameScreen.pointerX, GameScreen.pointerY, ux - halfSize, uy - halfSize, ux + halfSize, uy + halfSize);
                }
            }
            if (PointerState.getActiveId() >= 3000 && PointerState.getActiveId() < count + 3000) {
                found = true;
                if (PointerState.isGrabbed(PointerState.getActiveId())) {
                    selectedUnit = (Combatant) PointerState.getActiveData();
                    int ux = selectedUnit.fixedX >> 16;
                    int uy = selectedUnit.fixedY >> 16;
                    int cellX = toCellX(GameScreen.pointerX);
                    int cellY = toCellY(GameScreen.pointerY);
                    grabOffsetX = ux - cellX;
                    grabOffsetY = uy - cellY;
                    unitGrabbed = true;
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                Combatant unit = (Combatant) units.get(i);
                if (unit.touchesBlocker()) {
                    int size = unit.type.size;
                    int ux = unit.fixedX >> 16;
                    int uy = unit.fixedY >> 16;
                    int left = ux - unit.getRadius();
                    int top = uy - unit.getRadius();
                    // Key input tests the unit's footprint: size cells from its centre minus
                    // radius. For example, centre 10, radius 1 and size 3 cover cells 9 to 11.
                    if (cursorX >= left && cursorX < left + size && cursorY >= top && cursorY < top + size) {
                        found = true;
                        selectedUnit = unit;
                        grabOffsetX = ux - cursorX;
                        grabOffsetY = uy - cursorY;
                        unitGrabbed = true;
                        break;
                    }
                }
            }
        }
        if (!found) {
            selectedUnit = null;
            unitGrabbed = false;
        }
        return found;
    }

    /**
     * Moves the grabbed unit at most one cell per axis each call. It first probes the new
     * position, then restores the coordinates, and stops if findBlockingEntity reports something there.
     * Otherwise it tries the diagonal, then only y, then only x, taking the first the region check
     * allows. When a move succeeds, moveFrom marks the cells from the saved position on.
     */
    private static void moveSelectedUnit() {
        // Pointer input uses the cell under the pointer and key input the cursor. Both get the
        // grab offset added before the difference is taken.
        int newX;
        int newY;
        if (!GameScreen.keyMode) {
            newX = toCellX(GameScreen.pointerX);
            newY = toCellY(GameScreen.pointerY);
        } else {
            newX = cursorX;
            newY = cursorY;
        }
        newX += grabOffsetX;
        newY += grabOffsetY;
        // Offsets are in 16.16, so anything more than 65536 away is more than one cell and gets
        // clamped to a single step below.
        int tx = (newX << 16) - selectedUnit.fixedX;
        int ty = (newY << 16) - selectedUnit.fixedY;
        if (tx == 0 && ty == 0) {
            return;
        }
        selectedUnit.clearTarget();
        unitMoveStarted = true;
        // The unit's cells are marked with value 2 during the attempt and back to 4 whenever no
        // move results.
        selectedUnit.fillCells(2);
        // Limit each move to one cell per axis.
        if (tx > 65536) {
            newX = (selectedUnit.fixedX >> 16) + 1;
        }
        if (tx < -65536) {
            newX = (selectedUnit.fixedX >> 16) - 1;
        }
        if (ty > 65536) {
            newY = (selectedUnit.fixedY >> 16) + 1;
        }
        if (ty < -65536) {
            newY = (selectedUnit.fixedY >> 16) - 1;
        }
        // The probe moves the unit, asks for a blocker, and restores the exact fixed position. A
        // blocked move then leaves the unit unchanged.
        int savedX = selectedUnit.fixedX;
        int savedY = selectedUnit.fixedY;
        selectedUnit.setPosition(newX, newY);
        boolean blocked = selectedUnit.findBlockingEntity() != null;
        selectedUnit.fixedX = savedX;
        selectedUnit.fixedY = savedY;
        if (blocked) {
            selectedUnit.fillCells(4);
            return;
        }
        int r = selectedUnit.getRadius();
        if (selectedUnit.isRegionEnclosed(newX - r, newY - r)) {
            unitMoved = true;
            selectedUnit.setPosition(newX, newY);
            selectedUnit.moveFrom(savedX, savedY);
            if (StageDirector.isSessionActive() && GameScreen.keyMode
                    && Combatant.indexOf(selectedUnit) == StageDirector.hintedCombatant) {
                StageDirector.notifyCombatantUsed();
            }
            return;
        }
        // After the restore these equal the saved cell, so the single-axis fallbacks change only
        // one coordinate.
        int curX = selectedUnit.fixedX >> 16;
        int curY = selectedUnit.fixedY >> 16;
        if (newY != curY && selectedUnit.isRegionEnclosed(curX - r, newY - r)) {
            unitMoved = true;
            selectedUnit.setPosition(selectedUnit.getX(), newY);
            selectedUnit.moveFrom(savedX, savedY);
            if (StageDirector.isSessionActive() && GameScreen.keyMode
                    && Combatant.indexOf(selectedUnit) == StageDirector.hintedCombatant) {
                StageDirector.notifyCombatantUsed();
            }
            return;
        }
        if (newX != curX && selectedUnit.isRegionEnclosed(newX - r, curY - r)) {
            unitMoved = true;
            selectedUnit.setPosition(newX, selectedUnit.getY());
            selectedUnit.moveFrom(savedX, savedY);
            if (StageDirector.isSessionActive() && GameScreen.keyMode
                    && Combatant.indexOf(selectedUnit) == StageDirector.hintedCombatant) {
                StageDirector.notifyCombatantUsed();
            }
            return;
        }
        selectedUnit.fillCells(4);
    }

    /**
     * Draws one frame in layers. Grid backgrounds come first, then route nodes, filled and
     * enclosed cells, entities, queued fills and erasers, effects, off-screen mover arrows, and,
     * while the battle is running, the cursor and selection overlays. Nothing is drawn until
     * LevelIntro has shown the field.
     */
    public static void render() {
        Platform.elapsedMillis();
        if (introActive) {
            LevelIntro.render();
            drawRouteNodes();
        }
        if (!LevelIntro.fieldShown) {
            return;
        }
        // Drawing the grid twice puts route node paths above the empty cell squares but below
        // filled and enclosed cells.
        drawGrid(true, false);
        drawRouteNodes();
        drawGrid(false, true);
        EffectManager.drawOverlay();
        ObjectVector movers = GameDataStore.getMoverList();
        ObjectVector combatants = GameDataStore.getCombatantList();
        ObjectVector wanderers = GameDataStore.getWandererList();
        ObjectVector particles = GameDataStore.getParticleList();
        ObjectVector chasers = GameDataStore.getChaserList();
        ObjectVector seekers = GameDataStore.getSeekerList();
        int wandererCount = wanderers.size;
        for (int i = 0; i < wandererCount; i++) {
            Wanderer wanderer = (Wanderer) wanderers.get(i);
            if (wanderer.isOnScreen()) {
                wanderer.draw();
            }
        }
        int seekerCount = seekers.size;
        for (int i = 0; i < seekerCount; i++) {
            Seeker seeker = (Seeker) seekers.get(i);
            if (seeker.hasLanded()) {
                seeker.drawCrosshair();
            }
        }
        int combatantCount = combatants.size;
        for (int i = 0; i < combatantCount; i++) {
            Combatant unit = (Combatant) combatants.get(i);
            if (unit.isOnScreen()) {
                unit.draw();
            }
        }
        int moverCount = movers.size;
        // Ground movers are drawn before airborne ones, so airborne movers appear on top. Health
        // bars go over both.
        for (int i = moverCount - 1; i >= 0; i--) {
            MovingEntity entity = (MovingEntity) movers.get(i);
            if (!entity.isAirborne() && entity.isOnScreen()) {
                entity.draw();
            }
        }
        for (int i = moverCount - 1; i >= 0; i--) {
            MovingEntity entity = (MovingEntity) movers.get(i);
            if (entity.isAirborne() && entity.isOnScreen()) {
                entity.draw();
            }
        }
        for (int i = 0; i < moverCount; i++) {
            MovingEntity entity = (MovingEntity) movers.get(i);
            if (entity.isOnScreen()) {
                entity.drawHealthBar();
            }
        }
        int particleCount = particles.size;
        for (int i = 0; i < particleCount; i++) {
            Particle particle = (Particle) particles.get(i);
            if (particle.isOnScreen()) {
                particle.draw();
            }
        }
        int flyingCount = seekers.size;
        for (int i = 0; i < flyingCount; i++) {
            Seeker seeker = (Seeker) seekers.get(i);
            if (seeker.isInFlight()) {
                seeker.draw();
            }
        }
        int numFills = pendingFills.size;
        for (int i = 0; i < numFills; i++) {
            PathNode node = (PathNode) pendingFills.get(i);
            if (node.isOnScreen()) {
                node.draw(i);
            }
        }
        int numErasers = erasers.size;
        for (int i = 0; i < numErasers; i++) {
            ((Eraser) erasers.get(i)).draw();
        }
        EffectManager.drawRings();
        EffectManager.drawMarkers();
        EffectManager.drawCells();
        int chaserCount = chasers.size;
        for (int i = 0; i < chaserCount; i++) {
            Chaser chaser = (Chaser) chasers.get(i);
            if (chaser.isInPlayArea()) {
                chaser.draw();
            }
        }
        // Each off-screen mover gets a 13 px arrow. It is drawn at the left or right edge when its
        // screen y is inside the play area, in a corner when it is beyond both a side and a bar,
        // or on the top or bottom bar edge otherwise.
        int count = movers.size;
        for (int i = 0; i < count; i++) {
            MovingEntity mover = (MovingEntity) movers.get(i);
            if (!mover.isOnScreen()) {
                int moverX = toScreenX(mover.posX);
                int moverY = toScreenY(mover.posY);
                if (moverY >= 21 && moverY < Viewport.height - 21) {
                    if (moverX < 0) {
                        Gfx.drawImageRegion(99, 13, 13, 2, 1, moverY - 6);
                    } else {
                        Gfx.drawImageRegion(99, 13, 13, 0, Gfx.getTargetWidth() - 1 - 13, moverY - 6);
                    }
                } else if (moverX <= 0 || moverX >= Viewport.width) {
                    if (moverX < 0) {
                        if (moverY < 21) {
                            Gfx.drawImageRegion(100, 13, 13, 2, 1, 22);
                        } else {
                            Gfx.drawImageRegion(100, 13, 13, 3, 1, Viewport.height - 21 - 13 - 2);
                        }
                    } else if (moverX > Viewport.width) {
                        if (moverY < 21) {
                            Gfx.drawImageRegion(100, 13, 13, 0, Viewport.width - 13 - 1, 22);
                        } else {
                            Gfx.drawImageRegion(100, 13, 13, 1, Viewport.width - 13 - 1,
                                    Viewport.height - 21 - 13 - 2);
                        }
                    }
                } else if (moverY < 21) {
                    Gfx.drawImageRegion(99, 13, 13, 6, moverX - 6, 23);
                } else if (moverY >= Viewport.height - 21) {
                    Gfx.drawImageRegion(99, 13, 13, 5, moverX - 6, Viewport.height - 21 - 13 - 2);
                }
            }
        }
        // The battle state is checked again here, so the cursor overlays disappear as soon as the
        // battle ends.
        if (!updateBattleState()) {
            int cx;
            int cy;
            if (GameScreen.keyMode) {
                cx = cursorX;
                cy = cursorY;
            } else {
                // Plus one turns the border-free pointer cell into map indices, to match the key
                // cursor.
                cx = toCellX(GameScreen.pointerX) + 1;
                cy = toCellY(GameScreen.pointerY) + 1;
            }
            hoverCellX = cx;
            hoverCellY = cy;
            if (state == 4 || GameScreen.keyMode) {
                boolean blocked;
                Combatant hoverUnit = null;
                if (cx >= 0 && cx < LevelLoader.mapWidth && cy >= 0 && cy < LevelLoader.mapHeight) {
                    // A type 4 cell shows the blocked cursor unless, in key mode, a unit is under
                    // the cursor. The probe with pickUnitAt is undone afterwards so hovering
                    // changes no selection.
                    if (GameDataStore.getTileTypes()[cy * LevelLoader.mapWidth + cx] == 4) {
                        blocked = true;
                        if (GameScreen.keyMode && state != 4) {
                            boolean oldSel = unitGrabbed;
                            Combatant oldUnit = selectedUnit;
                            boolean hit = pickUnitAt();
                            if (hit) {
                                hoverUnit = selectedUnit;
                            }
                            unitGrabbed = oldSel;
                            selectedUnit = oldUnit;
                            blocked = !hit;
                        }
                    } else {
                        blocked = MovingEntity.hasEnemyAt(cx, cy);
                    }
                } else {
                    blocked = false;
                }
                // Plus 7 puts the point at the middle of the 15 px cell.
                int cellPx = toScreenX(cx << 16) + 7;
                int cellPy = toScreenY(cy << 16) + 7;
                if (!blocked) {
                    if (hoverUnit != null) {
                        if (state != 6) {
                            int uox = toScreenX(hoverUnit.fixedX);
                            int uoy = toScreenY(hoverUnit.fixedY);
                            // The range square is 90% of range times 15 px on each side of the
                            // unit centre. It uses the same formula as drawSelectionRing.
                            int radPx =
                                    ((FixedMathReader.mulFixed(hoverUnit.getRange(), 983040)) >> 16)
                                            * 9 / 10;
                            Gfx.setColorArgb(1090493439);
                            Gfx.fillRect(uox - radPx, uoy - radPx, radPx << 1, radPx << 1);
                            Gfx.setColorArgb(-2130730753);
                            Gfx.drawRect(uox - radPx, uoy - radPx, radPx << 1, radPx << 1);
                            Gfx.setColor(16777215);
                            Gfx.drawImage(43, cellPx - 21, cellPy - 21);
                        }
                    } else {
                        // Crosshair lines run from the icon's edges to the screen sides and to the
                        // two bars. On screens taller than 320 px the horizontal line moves up a
                        // pixel, and on others the vertical line moves left.
                        int iconIndex = state == 4 ? 173 : 43;
                        int iconW = Gfx.getImageWidth(iconIndex);
                        int iconH = Gfx.getImageHeight(iconIndex);
                        Gfx.drawImage(iconIndex, cellPx - (iconW >> 1), cellPy - (iconH >> 1));
                        int by = Viewport.height - 21;
                        Gfx.setColor(state == 4 ? 9306053 : 16777215);
                        int yo = Viewport.height > 320 ? -1 : 0;
                        int xo = Viewport.height > 320 ? 0 : -1;
                        Gfx.fillHLine(0, cellPy + yo, cellPx - (iconW >> 1));
                        Gfx.fillHLine(cellPx + (iconW >> 1), cellPy + yo, Viewport.width - (cellPx + (iconW >> 1)));
                        Gfx.fillVLine(cellPx + xo, 21, cellPy - (iconH >> 1) - 21);
                        Gfx.fillVLine(cellPx + xo, cellPy + (iconH >> 1), by - (cellPy + (iconH >> 1)));
                    }
                } else {
                    int by = Viewport.height - 21;
                    Gfx.drawImage(176, cellPx - 22, cellPy - 22);
                    Gfx.setColor(16711680);
                    Gfx.fillHLine(0, cellPy - 1, cellPx - 22);
                    Gfx.fillHLine(cellPx + 22, cellPy - 1, Viewport.width - (cellPx + 22));
                    Gfx.fillVLine(cellPx, 21, cellPy - 22 - 21);
                    Gfx.fillVLine(cellPx, cellPy + 22, by - (cellPy + 22));
                }
            }
            // If the selected unit no longer touches a blocker, its ring is drawn this frame and
            // the selection is then dropped.
            if ((state == 6 || unitGrabbed && state != 5) && selectedUnit != null) {
                drawSelectionRing();
                if (!selectedUnit.touchesBlocker()) {
                    unitGrabbed = false;
                    state = 1;
                    selectedUnit = null;
                }
            }
            if (state == 5) {
                drawTargetCursor(cx, cy);
            }
            // The hold cursor is hidden while holding over a grabbed unit with no boost charges
            // left.
            if (holdActive && !((unitGrabbed && state != 5) && boostCharges == 0)) {
                drawHoverCursor();
            }
        }
        EffectManager.drawSparks();
    }

    public static final void drawEmbers() {
        ObjectVector embers = GameDataStore.getEmberList();
        int count = embers.size;
        for (int i = 0; i < count; i++) {
            Ember ember = (Ember) embers.get(i);
            if (ember.isVisible()) {
                ember.draw();
            }
        }
    }

    /**
     * Draws only the cells that can be visible, plus a margin, on scrollable maps. The drawEmpty
     * pass fills every cell with the grid square. The drawFilled pass draws type 1 cells as image
     * 137 and type 2 cells as rounded squares. Those squares take one colour when their region id
     * is in nodeRegions and another otherwise.
     */
    private static void drawGrid(boolean drawEmpty, boolean drawFilled) {
        short[] tileTypes = GameDataStore.getTileTypes();
        short[] tileFlags = GameDataStore.getTileFlags();
        int gridCols = (Viewport.width / 15) + 4;
        int gridRows = ((Viewport.height - 42) / 15) + 4;
        boolean scrollable = canScroll();
        // The visible window starts one column left of and two rows above the camera, and never
        // before index 1. For example, a camera at 75 px gives column 4, and a 240 px screen then
        // draws up to 20 columns further, stopping at the border.
        int startX = (cameraX >> 16) / 15 - 1;
        int startY = ((cameraY >> 16) + 21) / 15 - 2;
        startX = scrollable ? MathUtil.max(startX, 1) : 1;
        startY = scrollable ? MathUtil.max(startY, 1) : 1;
        int endX = scrollable ? MathUtil.min((startX + gridCols), LevelLoader.mapWidth - 1)
                : LevelLoader.mapWidth - 1;
        int endY = scrollable ? MathUtil.min((startY + gridRows), LevelLoader.mapHeight - 1)
                : LevelLoader.mapHeight - 1;
        short cachedFlags = -1;
        boolean holdsNode = false;
        for (int cx = startX; cx < endX; cx++) {
            for (int cy = startY; cy < endY; cy++) {
                int idx = cy * LevelLoader.mapWidth + cx;
                short tileType = tileTypes[idx];
                int sx = toScreenX(cx << 16);
                int sy = toScreenY(cy << 16);
                if (tileType == 0 || tileType == 4 || !drawFilled) {
                    if (drawEmpty) {
                        Gfx.setColor(GRID_COLOR);
                        Gfx.fillRect(sx + 1, sy + 1, 13, 13);
                    }
                    continue;
                }
                if (tileType == 1) {
                    Gfx.drawImage(137, sx, sy);
                } else if (tileType == 2) {
                    short flags = tileFlags[idx];
                    // Adjacent cells usually share a region id, so the last lookup result is
                    // reused until the id changes.
                    if (flags != cachedFlags) {
                        holdsNode = GameDataStore.getNodeRegions().indexOf(flags) != -1;
                        cachedFlags = flags;
                    }
                    Gfx.setColor(holdsNode ? 15959375 : 7136211);
                    Gfx.fillRect(sx + 1, sy + 2, 13, 11);
                    Gfx.fillRect(sx + 2, sy + 1, 11, 13);
                }
            }
        }
    }

    /**
     * Paths are drawn only for on-screen nodes, and icons for every node in a second pass, so all
     * icons end up above all paths.
     */
    private static void drawRouteNodes() {
        int nodeCount = RouteNode.count();
        for (int i = 0; i < nodeCount; i++) {
            RouteNode node = RouteNode.getByIndex(i);
            if (node.isOnScreen()) {
                node.drawPaths();
            }
        }
        for (int i = 0; i < nodeCount; i++) {
            RouteNode node = RouteNode.getByIndex(i);
            node.drawIcon();
        }
    }

    private static final void drawSelectionRing() {
        // The corner brackets pulse with the sine table sampled at elapsed / 4 degrees, so they
        // make one full cycle every 1440 ms of game time.
        int rot = GeometryUtil.sinTable[(elapsed >> 2) % 360];
        int ux = toScreenX(selectedUnit.fixedX);
        int uy = toScreenY(selectedUnit.fixedY);
        int rPx = FixedMathReader.mulFixed(selectedUnit.getRange(), 983040) >> 16;
        Gfx.setColorArgb(state == 6 ? 1073800510 : 1090493439);
        int r = rPx * 9 / 10;
        Gfx.fillRect(ux - r, uy - r, r << 1, r << 1);
        Gfx.setColorArgb(state == 6 ? -2141847656 : -2130730753);
        Gfx.drawRect(ux - r, uy - r, r << 1, r << 1);
        // Brackets sit at (radius + 1) * 15 px from the centre, with arms half that long and an
        // eighth that wide. A radius 1 unit gives 30 px, with 15 px arms 3 px wide.
        int bsize = selectedUnit.getRadius() + 1;
        int size = bsize * 15;
        int len = size >> 1;
        int brW = size >> 3;
        int bo = FixedMathReader.mulFixed(rot, 458752) >> 16;
        Gfx.setColor(25144);
        Gfx.fillRect(ux - size - bo, uy - size - bo, len, brW);
        Gfx.fillRect(ux - size - bo, uy - size - bo, brW, len);
        Gfx.fillRect(ux + size - len + bo, uy - size - bo, len, brW);
        Gfx.fillRect(ux + size - brW + bo, uy - size - bo, brW, len);
        Gfx.fillRect(ux - size - bo, uy + size - brW + bo, len, brW);
        Gfx.fillRect(ux - size - bo, uy + size - len + bo, brW, len);
        Gfx.fillRect(ux + size - len + bo, uy + size - brW + bo, len, brW);
        Gfx.fillRect(ux + size - brW + bo, uy + size - len + bo, brW, len);
        int baseX = ux;
        int baseY = uy;
        // The inner highlight is two pixels shorter and thinner than each bracket arm and inset by
        // one pixel.
        int segW = len - 2;
        int segH = brW - 2;
        Gfx.setColor(65385);
        ux++;
        uy++;
        Gfx.fillRect(ux - size - bo, uy - size - bo, segW, segH);
        Gfx.fillRect(ux - size - bo, uy - size - bo, segH, segW);
        Gfx.fillRect(baseX - 1 + size - segW + bo, uy - size - bo, segW, segH);
        Gfx.fillRect(baseX - 1 + size - segH + bo, uy - size - bo, segH, segW);
        Gfx.fillRect(baseX + 1 - size - bo, baseY - 1 + size - segH + bo, segW, segH);
        Gfx.fillRect(baseX + 1 - size - bo, baseY - 1 + size - segW + bo, segH, segW);
        Gfx.fillRect(baseX - 1 + size - segW + bo, baseY - 1 + size - segH + bo, segW, segH);
        Gfx.fillRect(baseX - 1 + size - segH + bo, baseY - 1 + size - segW + bo, segH, segW);
    }

    /**
     * Eraser-mode crosshair. Dashed lines start 20 px from the cell centre and run to both bars
     * and both screen sides. The colour blends in over 500 ms from stateStartTime, so 250 ms in
     * gives alpha 127.
     */
    private static final void drawTargetCursor(int cellX, int cellY) {
        int cx = toScreenX(cellX << 16) + 7;
        int cy = toScreenY(cellY << 16) + 7;
        int topY = 21;
        int bottomY = Viewport.height - 21;
        int leftX = 0;
        int rightX = Viewport.width;
        int sz = 20;
        int alpha = MathUtil.clamp((int) (Platform.elapsedMillis() - stateStartTime) * 255 / 500, 0, 255);
        int color = ColorBlend.blend(-1, 16743936, alpha);
        int dash = 60;
        int gap = 60;
        Gfx.setColor(color);
        EffectManager.drawDashedLine(cx, cy - sz, cx, topY, dash, gap, 0);
        EffectManager.drawDashedLine(cx, cy + sz, cx, bottomY, dash, gap, 0);
        EffectManager.drawDashedLine(cx - sz, cy, leftX, cy, dash, gap, 0);
        EffectManager.drawDashedLine(cx + sz, cy, rightX, cy, dash, gap, 0);
        alpha = MathUtil.clamp((int) (Platform.elapsedMillis() - stateStartTime) * 255 / 500, 0, 255);
        color = ColorBlend.blend(-1, 13193216, alpha);
        Gfx.setColor(color);
        EffectManager.drawDashedLine(cx - 1, cy - sz, cx - 1, topY, dash, gap, 0);
        EffectManager.drawDashedLine(cx + 1, cy - sz, cx + 1, topY, dash, gap, 0);
        EffectManager.drawDashedLine(cx - 1, cy + sz, cx - 1, bottomY, dash, gap, 0);
        EffectManager.drawDashedLine(cx + 1, cy + sz, cx + 1, bottomY, dash, gap, 0);
        EffectManager.drawDashedLine(cx - sz, cy - 1, leftX, cy - 1, dash, gap, 0);
        EffectManager.drawDashedLine(cx - sz, cy + 1, leftX, cy + 1, dash, gap, 0);
        EffectManager.drawDashedLine(cx + sz, cy - 1, rightX, cy - 1, dash, gap, 0);
        EffectManager.drawDashedLine(cx + sz, cy + 1, rightX, cy + 1, dash, gap, 0);
        Gfx.drawImageRegion(180, 0, 0, 0, cx, cy);
        Gfx.drawImageRegion(180, 0, 0, 5, cx, cy);
        Gfx.drawImageRegion(180, 0, 0, 6, cx, cy);
        Gfx.drawImageRegion(180, 0, 0, 3, cx, cy);
    }

    /**
     * Long-press progress cursor at the press cell. It appears after 400 ms, and over the next 500
     * ms the dash gap grows from 0 to 60. The four corner sprites fill in turn over 25 steps, 6
     * per quadrant, with the last frames clamped. Boost holds use a different colour and icon set.
     */
    private static final void drawHoverCursor() {
        boolean isBoost = unitGrabbed && state != 5;
        int cellX = toCellX(lastPointerX) + 1;
        int cellY = toCellY(lastPointerY) + 1;
        int cx = toScreenX(cellX << 16) + 7;
        int cy = toScreenY(cellY << 16) + 7;
        if (holdTime > 400) {
            int ease = MathUtil.clamp(FixedMathReader.divFixed(holdTime - 400, 500), 0, 65536);
            int topY = 21;
            int bottomY = Viewport.height - 21;
            int leftX = 0;
            int rightX = Viewport.width;
            int sz = 20;
            int gap = FixedMathReader.roundFixed(ease * 60);
            int dash = 60 - gap;
            int color = isBoost ? 16711904 : 16743936;
            Gfx.setColor(color);
            EffectManager.drawDashedLine(cx, cy - sz, cx, topY, 60, gap, dash);
            EffectManager.drawDashedLine(cx, cy + sz, cx, bottomY, 60, gap, dash);
            EffectManager.drawDashedLine(cx - sz, cy, leftX, cy, 60, gap, dash);
            EffectManager.drawDashedLine(cx + sz, cy, rightX, cy, 60, gap, dash);
            color = isBoost ? 12583040 : 13193216;
            Gfx.setColor(color);
            EffectManager.drawDashedLine(cx - 1, cy - sz, cx - 1, topY, 60, gap, dash);
            EffectManager.drawDashedLine(cx + 1, cy - sz, cx + 1, topY, 60, gap, dash);
            EffectManager.drawDashedLine(cx - 1, cy + sz, cx - 1, bottomY, 60, gap, dash);
            EffectManager.drawDashedLine(cx + 1, cy + sz, cx + 1, bottomY, 60, gap, dash);
            EffectManager.drawDashedLine(cx - sz, cy - 1, leftX, cy - 1, 60, gap, dash);
            EffectManager.drawDashedLine(cx - sz, cy + 1, leftX, cy + 1, 60, gap, dash);
            EffectManager.drawDashedLine(cx + sz, cy - 1, rightX, cy - 1, 60, gap, dash);
            EffectManager.drawDashedLine(cx + sz, cy + 1, rightX, cy + 1, 60, gap, dash);
            // 1638400 is 25 in 16.16, so ease becomes a step from 0 to 25. For example, a hold of
            // 650 ms gives half of 25 = 12, which falls in the second quadrant with frame offset
            // 6.
            ease = FixedMathReader.mulFixed(ease, 1638400) >> 16;
            int baseIcon = isBoost ? 175 : 174;
            int baseAlt = isBoost ? 181 : 180;
            if (ease < 7) {
                Gfx.drawImageRegion(baseIcon, 0, 0, 0, cx, cy);
                Gfx.drawImageRegion(baseIcon + ease, 0, 0, 5, cx, cy);
                Gfx.drawImageRegion(baseIcon, 0, 0, 6, cx, cy);
                Gfx.drawImageRegion(baseIcon, 0, 0, 3, cx, cy);
            } else if (ease >= 7 && ease < 13) {
                int i = ease + 1 - 7;
                Gfx.drawImageRegion(baseIcon, 0, 0, 0, cx, cy);
                Gfx.drawImageRegion(baseAlt, 0, 0, 5, cx, cy);
                Gfx.drawImageRegion(baseIcon, 0, 0, 6, cx, cy);
                Gfx.drawImageRegion(baseIcon + i, 0, 0, 3, cx, cy);
            } else if (ease >= 13 && ease < 19) {
                int i = ease + 1 - 13;
                Gfx.drawImageRegion(baseIcon, 0, 0, 0, cx, cy);
                Gfx.drawImageRegion(baseAlt, 0, 0, 5, cx, cy);
                Gfx.drawImageRegion(baseIcon + i, 0, 0, 6, cx, cy);
                Gfx.drawImageRegion(baseAlt, 0, 0, 3, cx, cy);
            } else {
                int i = ease + 1 - 19;
                i = MathUtil.clamp(i, 1, 6);
                Gfx.drawImageRegion(baseIcon + i, 0, 0, 0, cx, cy);
                Gfx.drawImageRegion(baseAlt, 0, 0, 5, cx, cy);
                Gfx.drawImageRegion(baseAlt, 0, 0, 6, cx, cy);
                Gfx.drawImageRegion(baseAlt, 0, 0, 3, cx, cy);
            }
        }
    }

    /**
     * Recomputes enclosed cells and region ids from the tile map. Cells reachable from corner
     * (0,0) through empty cells are outside, and the remaining empty cells become type 2. Type 4
     * cells are stashed in the flags and restored around that flood. Enclosed areas are then
     * numbered from 5 upward in the flags, and regionIds, regionCellCount and nodeRegions are
     * rebuilt.
     */
    public static final void rebuildPathMap() {
        int mapW = LevelLoader.mapWidth;
        int mapH = LevelLoader.mapHeight;
        short[] tileTypes = GameDataStore.getTileTypes();
        short[] tileFlags = GameDataStore.getTileFlags();
        int gridSize = tileTypes.length;
        // Type 4 cells count as empty during the outside flood, so they never split the outside.
        // The flag value 4 remembers them for restoring.
        for (int i = 0; i < gridSize; i++) {
            if (tileTypes[i] == 4) {
                tileTypes[i] = 0;
                tileFlags[i] = 4;
            } else {
                tileFlags[i] = 0;
            }
        }
        // Mark everything reachable from the corner as outside, the rest becomes enclosed.
        floodFill(0, 0, tileTypes, mapW, mapH, 0, 3);
        for (int x = 0; x < LevelLoader.mapWidth; x++) {
            for (int y = 0; y < LevelLoader.mapHeight; y++) {
                if (tileTypes[y * LevelLoader.mapWidth + x] == 3) {
                    tileTypes[y * LevelLoader.mapWidth + x] = 0;
                } else if (tileTypes[y * LevelLoader.mapWidth + x] == 0) {
                    tileTypes[y * LevelLoader.mapWidth + x] = 2;
                }
            }
        }
        for (int i = 0; i < gridSize; i++) {
            if (tileFlags[i] == 4) {
                tileTypes[i] = 4;
            }
        }
        // Once the types are in the flags, type 4 flags become 2, so regions flood through blocker
        // cells as well as enclosed ones.
        int currentFill = 5;
        GameDataStore.copyTypesToFlags();
        for (int i = 0; i < gridSize; i++) {
            if (tileFlags[i] == 4) {
                tileFlags[i] = 2;
            }
        }
        // A region starts from an enclosed cell, from a blocker cell under a unit's footprint, or
        // from a blocker cell holding a wanderer with an adjacent target. floodFill only relabels
        // cells still holding 2, so a start cell that was already labelled changes nothing.
        for (int y = 1; y < mapH - 1; y++) {
            for (int x = 1; x < mapW - 1; x++) {
                int idx = y * mapW + x;
                boolean shouldFill = false;
                short tile = GameDataStore.getTileTypes()[y * LevelLoader.mapWidth + x];
                if (tile == 2) {
                    shouldFill = true;
                } else if (tile == 4) {
                    ObjectVector units = GameDataStore.getCombatantList();
                    int ucnt = units.size;
                    for (int u = 0; u < ucnt; u++) {
                        Combatant unit = (Combatant) units.get(u);
                        if (unit.touchesBlocker()) {
                            int radius = unit.getRadius();
                            int ucx = unit.getX() - radius;
                            int ucy = unit.getY() - radius;
                            int size = unit.type.size;
                            // The unit's footprint, as fillCells marks it.
                            if (x >= ucx && x < ucx + size && y >= ucy && y < ucy + size) {
                                shouldFill = true;
                                break;
                            }
                        }
                    }
                    if (!shouldFill) {
                        ObjectVector wanderers = GameDataStore.getWandererList();
                        int wcnt = wanderers.size;
                        for (int wi = 0; wi < wcnt; wi++) {
                            Wanderer wander = (Wanderer) wanderers.get(wi);
                            if (wander.hasAdjacentTarget() && wander.getTileX() == x
                                    && wander.getTileY() == y) {
                                shouldFill = true;
                                break;
                            }
                        }
                    }
                }
                if (shouldFill && tileFlags[idx] <= 5) {
                    floodFill(x, y, tileFlags, mapW, mapH, 2, currentFill++);
                }
            }
        }
        int oldCount = regionIds.size();
        int oldCellCount = regionCellCount;
        regionIds.clear();
        regionCellCount = 0;
        for (int y = 1; y < mapH - 1; y++) {
            for (int x = 1; x < mapW - 1; x++) {
                int idx = y * mapW + x;
                short fill = tileFlags[idx];
                if (fill < 5) {
                    continue;
                }
                regionCellCount++;
                // A cell with a flag of 5 or more counts toward regionCellCount, and each id is
                // added once.
                if (regionIds.size() == 0) {
                    regionIds.add(fill);
                } else {
                    if (regionIds.indexOf(fill) == -1) {
                        regionIds.add(fill);
                    }
                }
            }
        }
        // nodeRegions ends up listing every region id that some RouteNode reports as its tile
        // type. drawGrid uses it to pick the colour for enclosed cells.
        IntList nodeRegions = GameDataStore.getNodeRegions();
        nodeRegions.clear();
        int regCount = regionIds.size();
        int nodeCount = RouteNode.count();
        for (int ri = 0; ri < regCount; ri++) {
            int region = regionIds.get(ri);
            if (region < 5) {
                continue;
            }
            for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
                if (RouteNode.getTileType(nodeIndex) != region) {
                    continue;
                }
                if (nodeRegions.indexOf(region) == -1) {
                    nodeRegions.add(region);
                }
            }
        }
        // In key mode, a new region ends path mode.
        if (GameScreen.keyMode && regCount > oldCount && pathMode) {
            resetMoveState();
        }
        // Only growth in both cell count and region count sets regionsChanged. The loop in
        // updateFrame then rebuilds again while TileMatcher asks for it.
        if (regionCellCount > oldCellCount && regCount > oldCount) {
            regionsChanged = true;
            Wanderer.refreshMovingFlags();
        }
    }

    /**
     * The game is won once every wave is complete and no mover is left. It
     * counts as a win only if lives remain.
     */
    public static final boolean checkVictory() {
        // Wave.completedCount must reach the full wave list size and the mover list must be empty.
        // Victory then returns true even with no lives left, leaving won false.
        ObjectVector waves = GameDataStore.getWaveList();
        int waveCount = waves.size;
        boolean allDelivered = (Wave.completedCount == waveCount);
        boolean noActive = GameDataStore.getMoverList().size == 0;
        if (allDelivered && noActive) {
            won = lives > 0;
            return true;
        }
        return false;
    }

    /**
     * True once the battle is over: lives gone, a stop requested in a stage session, or victory.
     * Both render and updateFrame call it every frame, so it must stay cheap.
     */
    public static final boolean updateBattleState() {
        if (lives <= 0) {
            won = false;
            return true;
        }
        if (StageDirector.isSessionActive()) {
            return StageDirector.stopRequested;
        }
        return checkVictory();
    }

    /**
     * Turns a 16.16 map coordinate into a screen pixel: cell times 15, plus the centring offset,
     * minus the camera pixel, minus 15 for the border column. For example, map cell 1 with the
     * camera at 0 on a wide map lands at x 0.
     */
    public static int toScreenX(int fixedX) {
        return (FixedMathReader.mulFixed(fixedX, 983040) >> 16) + getOffsetX() - (cameraX >> 16) - 15;
    }

    public static int toScreenY(int fixedY) {
        return (FixedMathReader.mulFixed(fixedY, 983040) >> 16) + getOffsetY() - (cameraY >> 16) - 15;
    }

    /**
     * Inverse of toScreenX, giving border-free cell numbers: screen x 0 gives cell 0, which is map
     * index 1. Java division truncates toward zero, so up to 14 px left of the map still yield
     * cell 0.
     */
    private static int toCellX(int screenX) {
        return (screenX - getOffsetX() + (cameraX >> 16)) / 15;
    }

    private static int toCellY(int screenY) {
        return (screenY - getOffsetY() + (cameraY >> 16)) / 15;
    }

    public static boolean canScroll() {
        return isWideMap() || isTallMap();
    }

    /**
     * The map is wide when its 15 px cells, without the two border columns, exceed the screen
     * width. For example, 22 columns give 300 px, which is wide on a 240 px screen.
     */
    public static boolean isWideMap() {
        return (LevelLoader.mapWidth - 2) * 15 > Viewport.width;
    }

    public static boolean isTallMap() {
        // Height is compared against the play area without the two 21 px bars.
        return (LevelLoader.mapHeight - 2) * 15 > Viewport.height - 42;
    }

    /**
     * A map narrower than the screen is centred. For example, a 240 px screen and 12 columns (150
     * px) give an offset of 45.
     */
    private static int getOffsetX() {
        int vw = Viewport.width;
        int mapPx = (LevelLoader.mapWidth - 2) * 15;
        if (mapPx >= vw) return 0;
        return ((vw - mapPx) >> 1);
    }

    private static int getOffsetY() {
        int vh = Viewport.height - 42;
        int mapPx = (LevelLoader.mapHeight - 2) * 15;
        if (mapPx >= vh) return 0;
        // Centres within the play area and adds the 21 px top bar.
        return ((vh - mapPx) >> 1) + 21;
    }

    public static final int getLastFillX() {
        return lastFillX;
    }

    public static final int getLastFillY() {
        return lastFillY;
    }

    public static final int getElapsed() {
        return elapsed;
    }

    public static final IntList getRegionIds() {
        return regionIds;
    }

    public static final int getLives() {
        return lives;
    }

    /**
     * Starts the overlay for 300 and removes a life. A warning popup appears only when lives drop
     * from 4, outside a stage session. In a session the loss is reported to StageDirector instead.
     */
    public static final void loseLife() {
        updateBattleState();
        EffectManager.startOverlay(16711680, 300);
        boolean fromFour = lives == 4;
        lives--;
        if (fromFour && !StageDirector.isSessionActive()) {
            PopupManager.yOffset = Viewport.height > 320 ? -Viewport.height / 3 : -(Viewport.height >> 2);
            PopupManager.instance.addPopup(0, ResourceLoader.getString(405), 0, 2000);
        }
        if (StageDirector.isSessionActive()) {
            StageDirector.notifyLifeLost();
        }
    }

    public static final ObjectVector getErasers() {
        return erasers;
    }

    public static final ObjectVector getPendingFills() {
        return pendingFills;
    }

    /**
     * Accepts any map index, including the border, and is true only for committed path cells (type
     * 1).
     */
    public static final boolean isPathCell(int x, int y) {
        if (x < 0 || x >= LevelLoader.mapWidth || y < 0 || y >= LevelLoader.mapHeight) {
            return false;
        }
        return GameDataStore.getTileTypes()[y * LevelLoader.mapWidth + x] == 1;
    }

    public static int getRegionCount() {
        return regionIds.size();
    }
}
