public final class LevelIntro
{
    private static ObjectVector groups;
    private static int index;
    private static int camX;
    private static int camY;
    private static int targetX;
    private static int targetY;
    private static int halfWidth;
    private static int halfHeight;
    private static int ticks;
    private static int timer;
    private static int phase;
    private static int fadeLevel;
    private static boolean messageShown;
    private static boolean fadeDone;
    public static boolean fieldShown;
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
            final RouteNode findById = RouteNode.findById(wave.getFromId());
            TextTemplate textTemplate = null;
            for (int j = 0, size2 = LevelIntro.groups.size; j < size2; ++j) {
                final TextTemplate textTemplate2 = (TextTemplate)LevelIntro.groups.get(j);
                if (textTemplate2.owner == findById) {
                    textTemplate = textTemplate2;
                    break;
                }
            }
            boolean b = false;
            if (textTemplate == null) {
                b = true;
                textTemplate = new TextTemplate(findById);
            }
            textTemplate.parts.add(wave);
            if (b) {
                LevelIntro.groups.add(textTemplate);
            }
        }
        LevelIntro.halfWidth = FixedMathReader.divFixed(LevelLoader.mapWidth, 2);
        LevelIntro.halfHeight = FixedMathReader.divFixed(LevelLoader.mapHeight, 2);
        LevelIntro.camX = LevelIntro.halfWidth;
        LevelIntro.camY = LevelIntro.halfHeight;
        LevelIntro.timer = 0;
        LevelIntro.index = 0;
        LevelIntro.targetX = LevelIntro.camX;
        LevelIntro.targetY = LevelIntro.camY;
        LevelIntro.phase = 0;
        LevelIntro.fadeDone = false;
        LevelIntro.fadeLevel = 0;
        LevelIntro.fieldShown = false;
        LevelIntro.ticks = 0;
        LevelIntro.messageShown = false;
    }
    
    /**
     * Skips straight to the final scroll-back phase from the start pause or from the tour. It
     * starts from the current camera position.
     */
    public static void startScroll() {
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
            PopupManager.yOffset = ((Viewport.height > 320) ? (-Viewport.height / 3) : (-(Viewport.height >> 2)));
            PopupManager.instance.addPopup(1, ResourceLoader.getString(GameScreen.isOnline() ? 402 : 400), 1, 2000);
        }
        PlayField.setScroll(PlayField.cameraX, PlayField.cameraY);
        final ObjectVector waves = GameDataStore.getWaveList();
        final int size = waves.size;
        for (int i = 0; i < RouteNode.count(); ++i) {
            final RouteNode findById = RouteNode.findById(i);
            findById.level = 0;
            findById.iconId = -1;
        }
        for (int j = 0; j < size; ++j) {
            final RouteNode findById2 = RouteNode.findById(((Wave)waves.get(j)).getFromId());
            ++findById2.level;
        }
    }
    
    public static boolean isIntroDone() {
        return LevelIntro.ticks > 250;
    }
    
    /**
     * Advances the intro by one 20 ms step through phases 0 (pause), 1 (visit each node group), 2
     * (scroll back) and 3 (finish).
     */
    public static void update() {
        if (StageDirector.isSessionActive()) {
            // With a session running the intro is skipped. The camera goes straight to the final
            // position and ends.
            final int divFixed = PlayField.isWideMap() ? FixedMathReader.divFixed(LevelLoader.mapWidth, 2) : FixedMathReader.divFixed(Viewport.width >> 1, 15);
            final int divFixed2 = PlayField.isTallMap() ? FixedMathReader.divFixed(LevelLoader.mapHeight, 2) : FixedMathReader.divFixed(Viewport.height >> 1, 15);
            LevelIntro.camX = divFixed;
            LevelIntro.camY = divFixed2;
            
            centerView();
            LevelIntro.fieldShown = true;
            endIntro();
            return;
        }
        if (!LevelIntro.messageShown) {
            String string;
            if (GameScreen.isOnline()) {
                string = ResourceLoader.getString(399) + " " + GameScreen.cameras[GameScreen.parsedCameraCount].text;
            }
            else {
                string = SiteTable.getDescription(GameScreen.spare) + ", " + SiteTable.getName(GameScreen.spare);
            }
            // Three-character code derived from the hint value
            String string2 = "";
            final int length = LevelIntro.codeChars.length;
            int i = GameScreen.levelRow;
            for (int j = 0; j < 3; ++j) {
                final char c = LevelIntro.codeChars[i % length];
                final int n3 = LevelIntro.codeSteps[i % LevelIntro.codeSteps.length];
                // The index walks through the character table by the step values, turning back
                // once past the length. If it goes negative it restarts at half the step.
                if (i > length) {
                    i -= n3;
                }
                else {
                    i += n3;
                }
                if (i < 0) {
                    i = n3 >> 1;
                }
                char c2;
                // A '#' is never used as the first character; it is replaced by 'X'.
                if (j == 0 && c == '#') {
                    c2 = 'X';
                }
                else {
                    c2 = c;
                }
                string2 += c2;
            }
            final String string3 = "BB-" + string2;
            final String format = TextTemplate.format(398, new String[]{ string, string3 });
            PopupManager.yOffset = ((Viewport.height > 320) ? (-Viewport.height / 3) : (-(Viewport.height >> 2)));
            PopupManager.instance.addPopup(0, format, 0, 3000);
            LevelIntro.messageShown = true;
        }
        LevelIntro.ticks += 20;
        if (!LevelIntro.fadeDone && (LevelIntro.fadeLevel += 20) >= 1000) {
            LevelIntro.fadeLevel = 1000;
            LevelIntro.fadeDone = true;
        }
        if (LevelIntro.phase == 0) {
            if (LevelIntro.timer >= 2250) {
                // Set to -20 because the += 20 at the end of this call brings the timer to 0.
                LevelIntro.timer = -20;
                LevelIntro.phase = 1;
            }
        }
        else if (LevelIntro.phase == 1) {
            final TextTemplate textTemplate = (TextTemplate)LevelIntro.groups.get(LevelIntro.index);
            final int tileX = textTemplate.owner.tileX;
            final int tileY = textTemplate.owner.tileY;
            // Tile centre in 16.16 fixed point: the tile coordinate shifted left 16, plus half a
            // tile (32768).
            final int tileX2 = (tileX << 16) + 32768;
            final int tileY2 = (tileY << 16) + 32768;
            if (LevelIntro.timer < 1000) {
                moveCamera(tileX2, tileY2);
            }
            else {
                final int n4 = tileX2;
                LevelIntro.targetX = n4;
                LevelIntro.camX = n4;
                final int n5 = tileY2;
                LevelIntro.targetY = n5;
                LevelIntro.camY = n5;
                // After the 1 s pan, each wave gets a 1500 ms slot. Its icon shows for the
                // first 750 ms of that slot.
                final int n6 = LevelIntro.timer - 1000;
                final int n7 = n6 % 1500;
                final int n8 = n6 / 1500;
                if (n8 < textTemplate.parts.size) {
                    final Wave wave = (Wave)textTemplate.parts.get(n8);
                    // The selected index makes activate and the level increase happen once per
                    // wave and not on every frame.
                    if (textTemplate.selectedIndex != n8) {
                        textTemplate.selectedIndex = n8;
                        ++textTemplate.owner.level;
                        wave.activate();
                    }
                    final int sourceId = wave.getSourceId();
                    if (n7 < 750) {
                        textTemplate.owner.iconId = LevelLoader.getEntry(sourceId).iconId;
                    }
                    else {
                        textTemplate.owner.iconId = -1;
                    }
                }
                else {
                    textTemplate.owner.iconId = -1;
                    // When the last group is done, go to the scroll-back phase. Otherwise the next
                    // group starts with a fresh timer.
                    if (++LevelIntro.index >= LevelIntro.groups.size) {
                        LevelIntro.phase = 2;
                    }
                    LevelIntro.timer = -20;
                }
            }
        }
        else if (LevelIntro.phase == 2) {
            if (LevelIntro.timer < 1000) {
                final int n9 = PlayField.isWideMap() ? FixedMathReader.divFixed(LevelLoader.mapWidth, 2) : FixedMathReader.divFixed(Viewport.width >> 1, 15);
                final int n10 = PlayField.isTallMap() ? FixedMathReader.divFixed(LevelLoader.mapHeight, 2) : FixedMathReader.divFixed(Viewport.height >> 1, 15);
                moveCamera(n9, n10);
            }
            else {
                LevelIntro.fieldShown = true;
                LevelIntro.phase = 3;
            }
        }
        else {
            endIntro();
        }
        LevelIntro.timer += 20;
        centerView();
    }
    
    private static final void centerView() {
        final int n = Viewport.width >> 1;
        final int n2 = Viewport.height >> 1;
        // 983040 is 15.0 in fixed point, so camera tile units become 15 px per tile, and half the
        // viewport is taken off to centre the view.
        PlayField.setCamera(FixedMathReader.mulFixed(LevelIntro.camX, 983040) - (n << 16), FixedMathReader.mulFixed(LevelIntro.camY, 983040) - (n2 << 16));
    }
    
    /**
     * Eases from the stored target toward n, n2 over 1000 ms using 1 - (1-t)^4, so the move slows
     * down near the end.
     */
    private static final void moveCamera(final int n, final int n2) {
        final int divFixed = FixedMathReader.divFixed(LevelIntro.timer, 1000);
        final int mulFixed = FixedMathReader.mulFixed(65536 - divFixed, 65536 - divFixed);
        final int n3 = n;
        final int n4 = n2;
        final int n5 = LevelIntro.targetX;
        final int n6 = LevelIntro.targetY;
        final int n7 = 65536 - FixedMathReader.mulFixed(mulFixed, mulFixed);
        LevelIntro.camX = Interpolator.lerp(n5, n3, n7);
        LevelIntro.camY = Interpolator.lerp(n6, n4, n7);
    }
    
    public static final void render() {
        if (LevelIntro.phase == 3) {
            return;
        }
        final int n = Viewport.height - 42;
        final int n2 = Viewport.width / 37 + 1;
        final int n3 = n / 37 + 1;
        // Scroll offset for a 37 px grid. The camera is halved, then scaled by 15.
        final int n4 = FixedMathReader.mulFixed(FixedMathReader.mulFixed(LevelIntro.camX, 32768), 983040) >> 16;
        final int n5 = FixedMathReader.mulFixed(FixedMathReader.mulFixed(LevelIntro.camY, 32768), 983040) >> 16;
        final int n6 = n4 % 37;
        final int n7 = n5 % 37;
        if (LevelIntro.phase == 1 || LevelIntro.phase == 0) {
            if (!LevelIntro.fadeDone) {
                // While fading in, alpha rises to 128 over 1000 ms. In phase 2 it falls back as
                // the timer runs.
                Gfx.setColor((FixedMathReader.mulFixed(MathUtil.clamp(FixedMathReader.divFixed(LevelIntro.fadeLevel, 1000), 0, 65536), 8388608) >> 16 << 24) + 9557193);
            }
            else {
                Gfx.setColor(-2137926455);
            }
        }
        else {
            Gfx.setColor((FixedMathReader.mulFixed(65536 - MathUtil.clamp(FixedMathReader.divFixed(LevelIntro.timer, 1000), 0, 65536), 8388608) >> 16 << 24) + 9557193);
        }
        for (int i = 0; i < n2; ++i) {
            Gfx.fillVLine(n6 + i * 37, 21, n);
        }
        for (int j = 0; j < n3; ++j) {
            final int n8 = 21 + n7 + j * 37;
            Gfx.fillHLine(0, n8, Viewport.width);
            // Stops once a line drops below the grid area, which runs from 21 to 21 + n.
            if (n8 > 21 + n) {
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
