/**
 * Runs the camera tour at the start of a level, with update called once per 20 ms step and render
 * once per frame. reset groups the waves by the route node they come from. update then shows a
 * place message, waits in phase 0, pans to each group and steps through its waves in phase 1,
 * scrolls back in phase 2 and calls endIntro in phase 3. All state is static, so reset must run
 * before the first update of each level. During an active session the tour is skipped: the camera
 * is centred and the intro ends at once.
 */
public final class LevelIntro
{
    private static ObjectVector groups;
    /**
     * Position in groups of the node being visited in phase 1.
     */
    private static int index;
    /**
     * Camera focus in 16.16 fixed-point tile units. centerView turns it into the play field's
     * scroll.
     */
    private static int camX;
    private static int camY;
    /**
     * Start point of the current eased move, saved before the move begins.
     */
    private static int targetX;
    private static int targetY;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Milliseconds since reset, read by isIntroDone.
     */
    private static int ticks;
    /**
     * Milliseconds within the current phase or wave slot. Phase changes set it to -20, so the +=
     * 20 at the end of update brings it to 0.
     */
    private static int timer;
    private static int phase;
    /**
     * Rises by 20 per update up to 1000 and drives the grid's fade-in alpha.
     */
    private static int fadeLevel;
    private static boolean messageShown;
    private static boolean fadeDone;
    /**
     * Set when the camera has returned, either at the end of phase 2 or when the intro is skipped.
     */
    public static boolean fieldShown;
    /**
     * codeChars and codeSteps are the tables that the three-character level code walks through.
     */
    private static final char[] codeChars;
    private static final int[] codeSteps;
    
    /**
     * Groups the level's waves by source node into groups, keeping first-seen order, then
     * puts the camera at the map centre and restarts the intro sequence.
     */
    public static void reset() {
        LevelIntro.groups.clear();
        final ObjectVector waves = GameDataStore.getWaveList();
        for (int i = 0, size = waves.size; i < size; ++i) {
            final Wave wave = (Wave)waves.get(i);
            // Groups are matched by node identity, so waves with the same source share one group.
            final RouteNode node = RouteNode.findById(wave.getFromId());
            TextTemplate group = null;
            for (int j = 0, groupCount = LevelIntro.groups.size; j < groupCount; ++j) {
                final TextTemplate candidate = (TextTemplate)LevelIntro.groups.get(j);
                if (candidate.owner == node) {
                    group = candidate;
                    break;
                }
            }
            boolean isNew = false;
            if (group == null) {
                isNew = true;
                group = new TextTemplate(node);
            }
            group.parts.add(wave);
            if (isNew) {
                LevelIntro.groups.add(group);
            }
        }
        // Map centre in fixed-point tiles, which is where the camera starts.
        LevelIntro.halfWidth = FixedMathReader.divFixed(LevelLoader.mapWidth, 2);
        LevelIntro.halfHeight = FixedMathReader.divFixed(LevelLoader.mapHeight, 2);
        LevelIntro.camX = LevelIntro.halfWidth;
        LevelIntro.camY = LevelIntro.halfHeight;
        LevelIntro.timer = 0;
        LevelIntro.index = 0;
        // The move target starts equal to the camera, so the first pan begins at the map centre.
        LevelIntro.targetX = LevelIntro.camX;
        LevelIntro.targetY = LevelIntro.camY;
        LevelIntro.phase = 0;
        LevelIntro.fadeDone = false;
        LevelIntro.fadeLevel = 0;
        LevelIntro.fieldShown = false;
        LevelIntro.ticks = 0;
        LevelIntro.messageShown = false;
    }
    
    public static void startScroll() {
        // Goes straight to phase 2 from the pause or the node visits, scrolling back from wherever
        // the camera is. It has no effect in phases 2 and 3.
        if (LevelIntro.phase == 1 || LevelIntro.phase == 0) {
            LevelIntro.targetX = LevelIntro.camX;
            LevelIntro.targetY = LevelIntro.camY;
            LevelIntro.phase = 2;
            LevelIntro.timer = 0;
        }
    }
    
    /**
     * Ends the intro. It clears the intro flag, shakes the screen, and shows the result popup
     * unless a session is running. It then rebuilds each node's level as the number of waves
     * that come from it, and clears every node's icon.
     */
    private static void endIntro() {
        PlayField.introActive = false;
        EffectManager.startOverlay(9557193, 750);
        if (!StageDirector.isSessionActive()) {
            PopupManager.instance.setExpiry(0, -1);
            // The popup is raised by a third of the height on screens taller than 320 and by a
            // quarter otherwise: a height of 480 gives -160, and 320 gives -80.
            PopupManager.yOffset = ((Viewport.height > 320) ? (-Viewport.height / 3) : (-(Viewport.height >> 2)));
            PopupManager.instance.addPopup(1, ResourceLoader.getString(GameScreen.isOnline() ? 402 : 400), 1, 2000);
        }
        PlayField.setScroll(PlayField.cameraX, PlayField.cameraY);
        final ObjectVector waves = GameDataStore.getWaveList();
        final int size = waves.size;
        // Levels are zeroed first because phase 1 raised them once for each wave it showed.
        for (int i = 0; i < RouteNode.count(); ++i) {
            final RouteNode node = RouteNode.findById(i);
            node.level = 0;
            node.iconId = -1;
        }
        for (int j = 0; j < size; ++j) {
            final RouteNode node = RouteNode.findById(((Wave)waves.get(j)).getFromId());
            ++node.level;
        }
    }
    
    public static boolean isIntroDone() {
        // True once more than 250 ms have passed, that is from the 13th update that is not
        // skipped.
        return LevelIntro.ticks > 250;
    }
    
    /**
     * Advances the intro by one 20 ms step through phases 0 (pause), 1 (visit each node group), 2
     * (scroll back) and 3 (finish).
     */
    public static void update() {
        if (StageDirector.isSessionActive()) {
            // The centre is half the map when the map is wider than the view. Otherwise it is half
            // the screen width divided by 15, the same scale that centerView multiplies by.
            final int centerX = PlayField.isWideMap() ? FixedMathReader.divFixed(LevelLoader.mapWidth, 2) : FixedMathReader.divFixed(Viewport.width >> 1, 15);
            final int centerY = PlayField.isTallMap() ? FixedMathReader.divFixed(LevelLoader.mapHeight, 2) : FixedMathReader.divFixed(Viewport.height >> 1, 15);
            LevelIntro.camX = centerX;
            LevelIntro.camY = centerY;
            
            centerView();
            LevelIntro.fieldShown = true;
            endIntro();
            return;
        }
        if (!LevelIntro.messageShown) {
            String place;
            if (GameScreen.isOnline()) {
                place = ResourceLoader.getString(399) + " " + GameScreen.cameras[GameScreen.parsedCameraCount].text;
            }
            else {
                place = SiteTable.getDescription(GameScreen.siteIndex) + ", " + SiteTable.getName(GameScreen.siteIndex);
            }
            // Three-character code derived from the level row
            String code = "";
            final int length = LevelIntro.codeChars.length;
            int i = GameScreen.levelRow;
            for (int j = 0; j < 3; ++j) {
                final char c = LevelIntro.codeChars[i % length];
                final int step = LevelIntro.codeSteps[i % LevelIntro.codeSteps.length];
                // i steps backwards once it passes the table length and forwards otherwise, and it
                // falls back to half the step if it goes negative. Level row 0 picks '2', then 'C'
                // at index 2, then 'Y' at index 7.
                if (i > length) {
                    i -= step;
                }
                else {
                    i += step;
                }
                if (i < 0) {
                    i = step >> 1;
                }
                char shown;
                // Only the first character turns '#' into 'X'.
                if (j == 0 && c == '#') {
                    shown = 'X';
                }
                else {
                    shown = c;
                }
                code += shown;
            }
            final String message = TextTemplate.format(398, new String[]{ place, "BB-" + code });
            PopupManager.yOffset = ((Viewport.height > 320) ? (-Viewport.height / 3) : (-(Viewport.height >> 2)));
            PopupManager.instance.addPopup(0, message, 0, 3000);
            LevelIntro.messageShown = true;
        }
        LevelIntro.ticks += 20;
        // The fade reaches 1000 after 50 updates, one second, and then stops changing.
        if (!LevelIntro.fadeDone && (LevelIntro.fadeLevel += 20) >= 1000) {
            LevelIntro.fadeLevel = 1000;
            LevelIntro.fadeDone = true;
        }
        if (LevelIntro.phase == 0) {
            // The tour pauses for 2250 ms before the first visit.
            if (LevelIntro.timer >= 2250) {
                // -20 so that the increment at the end of this update starts the new phase at 0.
                LevelIntro.timer = -20;
                LevelIntro.phase = 1;
            }
        }
        else if (LevelIntro.phase == 1) {
            final TextTemplate group = (TextTemplate)LevelIntro.groups.get(LevelIntro.index);
            final int tileX = group.owner.tileX;
            final int tileY = group.owner.tileY;
            // Tile centre in 16.16 fixed point, where 32768 is half a tile.
            final int nodeX = (tileX << 16) + 32768;
            final int nodeY = (tileY << 16) + 32768;
            // The first second of each visit pans from the previous position to the node.
            if (LevelIntro.timer < 1000) {
                moveCamera(nodeX, nodeY);
            }
            else {
                // Once the pan time is over the camera snaps onto the node, and the target moves
                // there too.
                LevelIntro.targetX = nodeX;
                LevelIntro.camX = nodeX;
                LevelIntro.targetY = nodeY;
                LevelIntro.camY = nodeY;
                // After the 1 s pan, each wave gets a 1500 ms slot. Its icon shows for the
                // first 750 ms of that slot.
                final int slotTime = LevelIntro.timer - 1000;
                final int slotElapsed = slotTime % 1500;
                final int slot = slotTime / 1500;
                // At timer 3700, slotTime is 2700, so the slot is 1 and 1200 ms have passed in it:
                // the second wave's icon is hidden.
                if (slot < group.parts.size) {
                    final Wave wave = (Wave)group.parts.get(slot);
                    // The selected index makes activate and the level increase happen once per
                    // wave and not on every frame.
                    if (group.selectedIndex != slot) {
                        group.selectedIndex = slot;
                        ++group.owner.level;
                        wave.activate();
                    }
                    final int enemyType = wave.getEnemyType();
                    if (slotElapsed < 750) {
                        group.owner.iconId = LevelLoader.getEntry(enemyType).iconId;
                    }
                    else {
                        group.owner.iconId = -1;
                    }
                }
                else {
                    group.owner.iconId = -1;
                    // After the last group the tour moves on to scrolling back. Otherwise the next
                    // group's pan starts from this node, because the target was set to it.
                    if (++LevelIntro.index >= LevelIntro.groups.size) {
                        LevelIntro.phase = 2;
                    }
                    LevelIntro.timer = -20;
                }
            }
        }
        else if (LevelIntro.phase == 2) {
            // Eases back to the same centre that the skipped-intro path uses.
            if (LevelIntro.timer < 1000) {
                final int endX = PlayField.isWideMap() ? FixedMathReader.divFixed(LevelLoader.mapWidth, 2) : FixedMathReader.divFixed(Viewport.width >> 1, 15);
                final int endY = PlayField.isTallMap() ? FixedMathReader.divFixed(LevelLoader.mapHeight, 2) : FixedMathReader.divFixed(Viewport.height >> 1, 15);
                moveCamera(endX, endY);
            }
            else {
                LevelIntro.fieldShown = true;
                LevelIntro.phase = 3;
            }
        }
        else {
            endIntro();
        }
        // The timer advances after the phase logic, so each phase sees 0 on its first update after
        // a reset to -20.
        LevelIntro.timer += 20;
        // Runs on every update, so the play field camera follows camX and camY.
        centerView();
    }
    
    /**
     * Turns the fixed-point tile focus into pixels at 15 per tile, since 983040 is 15 in 16.16. It
     * then subtracts half the viewport so the focus sits at the screen centre, keeping the result
     * in 16.16.
     */
    private static final void centerView() {
        final int halfW = Viewport.width >> 1;
        final int halfH = Viewport.height >> 1;
        PlayField.setCamera(FixedMathReader.mulFixed(LevelIntro.camX, 983040) - (halfW << 16), FixedMathReader.mulFixed(LevelIntro.camY, 983040) - (halfH << 16));
    }
    
    /**
     * Eases from the stored target toward x, y over 1000 ms using 1 - (1-t)^4, so the move slows
     * down near the end.
     */
    private static final void moveCamera(final int x, final int y) {
        final int t = FixedMathReader.divFixed(LevelIntro.timer, 1000);
        final int inverseSquared = FixedMathReader.mulFixed(65536 - t, 65536 - t);
        // At t = 0.5, (1 - t)^2 is 0.25 and its square is 0.0625, so eased is 0.9375: 94 percent
        // of the way there after half the time.
        final int eased = 65536 - FixedMathReader.mulFixed(inverseSquared, inverseSquared);
        LevelIntro.camX = Interpolator.lerp(LevelIntro.targetX, x, eased);
        LevelIntro.camY = Interpolator.lerp(LevelIntro.targetY, y, eased);
    }
    
    /**
     * Draws a scrolling grid behind the tour until phase 3. Its lines are 37 pixels apart, shifted
     * by the camera, in the same RGB as the end-of-intro overlay, with an alpha that depends on
     * the phase.
     */
    public static final void render() {
        if (LevelIntro.phase == 3) {
            return;
        }
        // The grid starts 21 pixels down and leaves 42 pixels of the height out.
        final int gridHeight = Viewport.height - 42;
        final int columns = Viewport.width / 37 + 1;
        final int rows = gridHeight / 37 + 1;
        // The focus is halved and then scaled by 15, so the grid scrolls at half the play field's
        // speed.
        final int scrollX = FixedMathReader.mulFixed(FixedMathReader.mulFixed(LevelIntro.camX, 32768), 983040) >> 16;
        final int scrollY = FixedMathReader.mulFixed(FixedMathReader.mulFixed(LevelIntro.camY, 32768), 983040) >> 16;
        // Only the remainder matters, because the pattern repeats every 37 pixels.
        final int offsetX = scrollX % 37;
        final int offsetY = scrollY % 37;
        if (LevelIntro.phase == 1 || LevelIntro.phase == 0) {
            if (!LevelIntro.fadeDone) {
                // Alpha rises with fadeLevel: the fraction times 128 (8388608 is 128 in 16.16)
                // goes into the top byte, so halfway gives alpha 64.
                Gfx.setColor((FixedMathReader.mulFixed(MathUtil.clamp(FixedMathReader.divFixed(LevelIntro.fadeLevel, 1000), 0, 65536), 8388608) >> 16 << 24) + 9557193);
            }
            else {
                Gfx.setColor(-2137926455);
            }
        }
        else {
            // In phase 2 the alpha falls from 128 at timer 0 to 0 at 1000 ms.
            Gfx.setColor((FixedMathReader.mulFixed(65536 - MathUtil.clamp(FixedMathReader.divFixed(LevelIntro.timer, 1000), 0, 65536), 8388608) >> 16 << 24) + 9557193);
        }
        for (int i = 0; i < columns; ++i) {
            Gfx.fillVLine(offsetX + i * 37, 21, gridHeight);
        }
        for (int j = 0; j < rows; ++j) {
            final int lineY = 21 + offsetY + j * 37;
            Gfx.fillHLine(0, lineY, Viewport.width);
            // Stops once a line drops below the grid area, which runs from 21 to 21 + gridHeight.
            if (lineY > 21 + gridHeight) {
                break;
            }
        }
        Gfx.setColor(0);
    }
    
    static {
        LevelIntro.groups = new ObjectVector();
        codeChars = new char[] { '2', '9', 'C', 'Z', 'X', '#', 'V', 'Y', '1', '0', '4', '7', 'K', 'H', 'S', '8', '3' };
        codeSteps = new int[] { 2, 3, 5, 3, 4, 3, 2, 6, 4, 3, 2, 1, 3 };
    }
}
