/**
 * Runs a scrolling map screen whose state is held entirely in static fields. initialize sets the
 * latitude and longitude box and a header panel for GameScreen.currentArea. drawMap then builds
 * the map image with its camera, marker or site icons once per load, and buildInfoOverlay fills
 * bottomPanel for Clock state 23. After that, update, onKey, onPointer and render run per frame or
 * per event. Key and pointer input becomes integer command ids, which handleCommand turns into
 * Clock pushes, pops and swaps; update runs the cursor physics, the timed locate sequence in state
 * 19 and the highlight tours. initialize must run before drawMap, which reads mapPanel, mapCanvas
 * and regionCode from it, and drawMap must run before update or render, which read mapImage and
 * positionMarker.
 */
public final class MapController {

    /**
     * When true, update, the state 19 distance test and the readout use manualLat and manualLon in
     * place of the GameScreen fix, and onKey moves them with the arrow actions.
     */
    public static boolean manualPosition = false;

    /**
     * Header panel built once by initialize; render paints it centred only while Clock.top() is
     * 21.
     */
    private static SpriteGroup mainPanel;
    /**
     * Content of the scroller: the map image, circles, icons and the position layer, all placed in
     * map-image pixels.
     */
    private static SpriteGroup mapPanel;
    /**
     * Scroller wrapping mapPanel. getOffset fills scrollOffset with the map pixel at the view's
     * top-left, and the view starts 21 pixels down, below the top bar.
     */
    private static Scroller mapCanvas;
    /**
     * update sets offsetX and offsetY to the target position in image pixels; command 102 refuses
     * to start when that point lies more than 200 pixels outside the image.
     */
    private static PulseMarker positionMarker;
    private static SizedWidget positionLayer;


    /**
     * The box edges. North is greater than south, so (lat - northLat) / (southLat - northLat) runs
     * from 0 at the top edge to 1 at the bottom edge. The initial values equal those of area 6.
     */
    private static float northLat = 60.192F;
    private static float southLat = 60.1647F;
    private static float westLon = 24.9176F;
    private static float eastLon = 24.9755F;
    /**
     * Holds 82 + area; drawMap subtracts 82 again to choose tile map 20 + area.
     */
    private static int regionCode = 0;
    /**
     * Count of command ids, starting at 132, that handleCommand treats as marker picks:
     * cameraCount outside area 5 and 41 in area 5.
     */
    private static int markerCount;
    private static float manualLon;
    private static float manualLat;
    /**
     * Lowest GameScreen.accuracy seen during the first 5000 ms of state 19, reset to 10000000 when
     * command 102 starts it.
     */
    private static int bestAccuracy;
    /**
     * Grows by 20 on each update. pinTiming stores the value at which a pulse began, so a stored 0
     * marks a free slot.
     */
    private static int tickCounter;
    public static boolean initialized = false;
    /**
     * Scratch x, y, width, height rectangle shared by the drawing helpers; each helper writes the
     * fields it needs before use.
     */
    private static int[] rectBuffer = new int[4];
    /**
     * Ten pulse slots. Slot i keeps its start tick in pinTiming[i] and its map-pixel x and y in
     * pinPositions[2i] and pinPositions[2i + 1].
     */
    private static int[] pinTiming = new int[10];
    private static int[] pinPositions = new int[20];
    /**
     * Milliseconds into the current locate cycle, stepped by 20 per update. render also derives
     * the side-bar chase phase from it.
     */
    private static int animTime;
    /**
     * The locate crosshair in map pixels eases from displayPos toward targetPos.
     */
    private static int[] displayPos = new int[2];
    private static int[] targetPos = new int[2];
    /**
     * Cursor in map-image pixels, starting at the screen centre; Viewport.width / 2 is integer
     * division before widening to float.
     */
    private static float cursorX = Viewport.width / 2;
    private static float cursorY = Viewport.height / 2;
    /**
     * Key-mode velocity. The kicks add to it on each update while a direction is held, and a
     * factor of 0.95 damps it.
     */
    private static float velocityX;
    private static float velocityY;
    private static int kickX;
    private static int kickY;
    private static SpriteGroup bottomPanel;
    /**
     * Keeps the hold phase of each locate cycle to one recorded pulse.
     */
    private static boolean pinRecorded;
    public static boolean showGpsInfo = false;
    /**
     * Clock.getElapsed() value at the last tour step, shared by updateTour and updateSearch.
     */
    private static int lastMarkerTime;
    /**
     * Tour position, -1 when idle. updateTour uses it as an index into GameScreen.changedCameras;
     * updateSearch uses it directly as a site index.
     */
    private static int currentMarkerIndex;
    /**
     * Indexed by camera index, or by site index 0 to 40 in area 5. Entries stay null for cameras
     * in state 0 and for sites drawMap does not show.
     */
    private static StatusIcon[] markerSprites = new StatusIcon[128];
    private static Sizable mapImage;
    /**
     * Eleven values read in initialize; rankFor and rankThreshold use the first ten.
     */
    public static int[] rankThresholds;
    /**
     * While true, drawMap only rebuilds the controls; command 61 clears it so the next call
     * rebuilds everything.
     */
    public static boolean mapLoaded;
    /**
     * Set when the state 19 test found a camera; buildInfoOverlay picks header string 378 or 379
     * from it.
     */
    public static boolean foundByScan = false;
    /**
     * 0 shows INFO, and the fire key sends a pointer press at the cursor; 1 shows SCAN, and the
     * fire key issues command 102. update sets it from cursor hits in key mode.
     */
    private static int scanMode;
    private static AutoScrollView scrollContainer;
    /**
     * True when the info content is taller than 160 pixels and is wrapped in scrollContainer;
     * onKey then forwards up and down actions to it.
     */
    private static boolean scrollOverflow = false;
    /**
     * Shared buffer filled by mapCanvas.getOffset; render, onKey, update and handleCommand each
     * refill it before reading.
     */
    public static final int[] scrollOffset = new int[2];

    /**
     * Scales the box width in degrees by 55800 and divides by the image width. For the area 6 box,
     * 0.0579 degrees wide, and an image 1000 pixels wide, this gives about 3.23.
     */
    public static float metersPerPixel() {
        return 55800.0F * (eastLon - westLon) / mapImage.getWidth();
    }

    /**
     * Equirectangular approximation: converts both differences to radians, scales the longitude
     * difference by the cosine of the mean latitude, and multiplies the straight-line length by
     * the mean Earth radius in km, then by 1000. A latitude change of 0.001 degrees gives 1.745e-5
     * rad, about 111 m.
     */
    private static float distanceMeters(float lat1, float lon1, float lat2, float lon2) {
        float dLon = lon2 * 3.1415927F / 180.0F - lon1 * 3.1415927F / 180.0F;
        float dLat = lat2 * 3.1415927F / 180.0F - lat1 * 3.1415927F / 180.0F;
        float x = (float) Math.cos((lat1 * 3.1415927F / 180.0F + lat2 * 3.1415927F / 180.0F) / 2.0F) * dLon;
        return 6371.009F * (float) Math.sqrt(dLat * dLat + x * x) * 1000.0F;
    }

    /**
     * The hint calls run on every call; everything after the initialized check runs once, until
     * command 61 clears the flag.
     */
    public static void initialize() {
        foundByScan = false;
        if (!initialized) {
            HintManager.cancelSkip();
        }
        HintManager.updateEnding();
        if (GameScreen.currentArea == 5) {
            HintManager.showCommandHints();
        } else {
            HintManager.showPlacementHints();
        }

        if (initialized) return;
        initialized = true;

        // Thresholds must be loaded before drawLevelProgress or rankFor run, since both index this
        // array.
        rankThresholds = ResourceLoader.readInts(11);

        SoundPlayer.playSound(2);

        // Clears all ten pulse slots so no pulse from an earlier session is still drawn.
        for (int index = 0; index < 10; index++) {
            pinTiming[index] = 0;
        }

        SpriteGroup topInfo = new SpriteGroup();
        TextLayout stateDescLayout = new TextLayout();
        stateDescLayout.setFont(4);
        GameScreen.formatter.renderFormatted(stateDescLayout, 377, new String[] {"16:08"});
        // The body wraps to 151 pixels, the same width the ScrollPane below is given, leaving room
        // for the image on the right of the 216-pixel panel.
        stateDescLayout.layout(151, false);
        ScrollPane topInfoScroller = new ScrollPane(stateDescLayout, 0, 151);

        // Height is the title row (font 2 height + 8), 4 padding, the body or at least 41 pixels,
        // and 4 more. With a 14-pixel font and a short body: 22 + 4 + 41 + 4 = 71.
        int topInfoHeight = Gfx.getFontHeight(2) + 8;
        topInfoHeight += 4;
        topInfoHeight += MathUtil.max(stateDescLayout.getHeight(), 41);
        topInfoHeight += 4;

        topInfo.attachAt(new Border(216, topInfoHeight), 0, 0);
        topInfo.attachAnchored(new TextWidget(2, ResourceLoader.getString(376)), 32768, 0, 0, 4);
        topInfo.attachAnchored(new ColorPanel(0xFFFFFFFF, 208, 1), 32768, 0, 0, Gfx.getFontHeight(2) + 4);
        // The body sits 4 pixels in from the left and the image 4 pixels in from the right, both
        // just under the rule.
        topInfo.attachAnchored(topInfoScroller, 0, 0, 4, Gfx.getFontHeight(2) + 8);
        topInfo.attachAnchored(new ImageWidget(76), 65536, 0, -4, Gfx.getFontHeight(2) + 8);
        topInfo.setSize(216, topInfoHeight);
        mainPanel = topInfo;

        mapPanel = new SpriteGroup();
        mapCanvas = new Scroller(mapPanel).setAxisLocked(0, false);

        // Sets the lat/lon box the map image covers. Case 5 is the whole globe, and that area
        // places markers from SiteTable pixel values rather than coordinates. Any other area keeps
        // the previous values.
        switch (GameScreen.currentArea) {
            case 0:
                northLat =  51.51311F;
                westLon  = -0.10111F;
                southLat =  51.50277F;
                eastLon  = -0.08450F;
                break;
            case 1:
                northLat =  51.52495F;
                westLon  = -0.07870F;
                southLat =  51.51465F;
                eastLon  = -0.06215F;
                break;
            case 2:
                northLat =  51.523083F;
                westLon  = -0.088_363F;
                southLat =  51.50925F;
                eastLon  = -0.067_592F;
                break;
            case 3:
                northLat =  51.525_185F;
                westLon  = -0.132_678F;
                southLat =  51.511_883F;
                eastLon  = -0.111_473F;
                break;
            case 4:
                northLat =  59.342_41F;
                westLon  =  18.066_86F;
                southLat =  59.333_69F;
                eastLon  =  18.083_96F;
                break;
            case 5:
                northLat = 90.0F;
                westLon  = -180.0F;
                southLat = -90.0F;
                eastLon  = 180.0F;
                break;
            case 6:
                northLat = 60.192F;
                southLat = 60.1647F;
                westLon = 24.9176F;
                eastLon = 24.9755F;
                break;
        }

        // drawMap reads this to pick the tile map, so it must be set before the first drawMap
        // after an area change.
        regionCode = 82 + GameScreen.currentArea;
        // The manual position starts at the box centre. For area 6 this is latitude 60.17835 and
        // longitude 24.94655.
        manualLat = (southLat + northLat) / 2.0F;
        manualLon = (eastLon + westLon) / 2.0F;
    }

    /**
     * Builds bottomPanel, which render paints in state 23: in area 5 for site
     * GameScreen.siteIndex, otherwise for camera GameScreen.parsedCameraCount. The scanned flag
     * lets a camera under attack still get its confirm button and skip the attack hint.
     */
    public static void buildInfoOverlay(boolean scanned) {
        Platform.elapsedMillis();

        TextLayout titleLayout = new TextLayout();
        TextLayout descZone = new TextLayout();

        int iconIndex = 77;
        titleLayout.setFont(4);
        descZone.setFont(4);

        boolean rankTooLow = false;
        // Marker code 5 for the site's free slot marks the rank as too low: the body gets string
        // 393 and no confirm button is added.
        if (GameScreen.currentArea == 5) {
            if (SiteTable.getMarkerCode(GameScreen.levelIndex, SiteTable.getSlotRank(GameScreen.siteIndex, SiteTable.getFreeSlot(GameScreen.siteIndex))) == 5) {
                rankTooLow = true;
            }

            // Sites past the hint limit use title string 546 + pendingCount, so each pass of
            // command 68 shows the next string, and they get the three-button row.
            if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
                iconIndex = 68;
                GameScreen.formatter.renderFormatted(titleLayout, 546 + HintManager.pendingCount, new String[] { "" + SiteTable.getName(GameScreen.siteIndex), "", "" + SiteTable.getReward(GameScreen.siteIndex, SiteTable.getFreeSlot(GameScreen.siteIndex)) });
                GameScreen.formatter.renderMarkup(descZone, SiteTable.getDescription(GameScreen.siteIndex));
            } else {
                // The icon is 62 + marker code, which matches the StatusIcon image drawMap gives
                // the site; free slot 3 uses 69, which is 62 + 7, the code drawMap uses for that
                // case.
                iconIndex = 62 + SiteTable.getMarkerCode(GameScreen.levelIndex, SiteTable.getSlotRank(GameScreen.siteIndex, SiteTable.getFreeSlot(GameScreen.siteIndex)));
                if (SiteTable.getFreeSlot(GameScreen.siteIndex) == 3) iconIndex = 69;
                GameScreen.formatter.renderFormatted(titleLayout, 390, new String[] { "" + SiteTable.getName(GameScreen.siteIndex), "", "" + SiteTable.getReward(GameScreen.siteIndex, SiteTable.getFreeSlot(GameScreen.siteIndex)) });
                GameScreen.formatter.renderMarkup(descZone, SiteTable.getDescription(GameScreen.siteIndex));
                if (rankTooLow) {
                    GameScreen.formatter.renderMarkup(descZone, ResourceLoader.getString(393));
                }
            }
        } else {
            // A camera index outside 0 to cameraCount - 1 returns before bottomPanel is replaced,
            // leaving the earlier panel in place.
            if (GameScreen.parsedCameraCount < 0) return;
            if (GameScreen.parsedCameraCount >= GameScreen.cameraCount) return;
            String stateLabel = "";
            // States 0 to 3 each pick a label, and under attack overrides it; any other state
            // leaves the label empty.
            switch (GameScreen.cameras[GameScreen.parsedCameraCount].state) {
                case 0: stateLabel = ResourceLoader.getString(587); break;
                case 1: stateLabel = ResourceLoader.getString(586); break;
                case 2: stateLabel = ResourceLoader.getString(588); break;
                case 3: stateLabel = ResourceLoader.getString(590); break;
            }
            if (GameScreen.cameras[GameScreen.parsedCameraCount].underAttack) stateLabel = ResourceLoader.getString(589);
            // The arguments are id, camera text and state label; the text is reused as the clue
            // body below.
            String[] titleArgs = new String[] {"" + GameScreen.cameras[GameScreen.parsedCameraCount].id, GameScreen.cameras[GameScreen.parsedCameraCount].text, stateLabel};
            GameScreen.formatter.renderFormatted(titleLayout, 389, titleArgs);
            // State 2 and above shows the clue again in the body, and state 3 adds another line.
            // Cameras under attack get a hint only below state 3 and when not scanned.
            if (GameScreen.cameras[GameScreen.parsedCameraCount].state >= 2) {
                GameScreen.formatter.renderMarkup(descZone, titleArgs[1]);
            }
            if (GameScreen.cameras[GameScreen.parsedCameraCount].state >= 3) {
                GameScreen.formatter.renderMarkup(descZone, "{al}" + ResourceLoader.getString(391));
            }
            if (GameScreen.cameras[GameScreen.parsedCameraCount].underAttack) {
                if (!scanned) {
                    if (GameScreen.cameras[GameScreen.parsedCameraCount].state < 3) {
                        GameScreen.formatter.renderMarkup(descZone, "{al}" + ResourceLoader.getString(392));
                    }
                }
            }
        }

        bottomPanel = new SpriteGroup();
        SpriteGroup contentArea = new SpriteGroup();

        // The title wraps beside the icon. A 32-pixel-wide icon leaves 160 pixels for text.
        int titleWrapWidth = 192 - Gfx.getImageWidth(iconIndex);
        titleLayout.layout(titleWrapWidth, false);

        descZone.layout(200, false);

        int contentWidth = titleWrapWidth;
        ScrollPane titleScroller = new ScrollPane(titleLayout, 0, contentWidth);

        contentWidth = 200;
        ScrollPane descScroller = new ScrollPane(descZone, 0, contentWidth);

        // Stacks the header line, the icon or title (whichever is taller), a 10-pixel row for the
        // animated sprites, and the description, with paddings. With a 12-pixel font, a 32-pixel
        // icon, a 24-pixel title and a 60-pixel body: 16 + 4 + 32 + 4 + 10 + 4 + 60 + 4 + 6 = 140.
        int panelHeight = 4 + Gfx.getFontHeight(4);
        panelHeight += 4;
        panelHeight += MathUtil.max(Gfx.getImageHeight(iconIndex), titleLayout.getHeight());
        panelHeight += 4;
        panelHeight += 10;
        panelHeight += 4;
        panelHeight += descZone.getHeight();
        panelHeight += 4;
        panelHeight += 6;

        ColorPanel border = new Border(216, panelHeight);
        bottomPanel.attachAt(border, 0, 0);

        if (GameScreen.currentArea != 5) {
            if (foundByScan)
                contentArea.attachAnchored(new TextWidget(4, ResourceLoader.getString(378)), 32768, 0, 0, 4);
            else
                contentArea.attachAnchored(new TextWidget(4, ResourceLoader.getString(379)), 32768, 0, 0, 4);
        } else {
            contentArea.attachAnchored(new TextWidget(4, ResourceLoader.getString(380)), 32768, 0, 0, 4);
        }
        contentArea.attachAnchored(new ColorPanel(0xFFFFFFFF, 200, 1), 32768, 0, 0, 4 + Gfx.getFontHeight(4));
        contentArea.attachAnchored(new ImageWidget(iconIndex), 65536, 0, -8, 8 + Gfx.getFontHeight(4));
        contentArea.attachAnchored(titleScroller, 0, 0, 8, 8 + Gfx.getFontHeight(4));
        // Six animated sprites sit in a row at x 36 to 156, 24 apart, 18 pixels above the
        // description top. Each kind uses phases 0, 5 and 10 so the sprites are out of step.
        contentArea.attachAnchored(new AnimatedSprite(15, 9, 18), 0, 0, 108, panelHeight - 10 - 8 - descZone.getHeight());
        contentArea.attachAnchored(new AnimatedSprite(15, 9, 18).setPhase(5), 0, 0, 132, panelHeight - 10 - 8 - descZone.getHeight());
        contentArea.attachAnchored(new AnimatedSprite(15, 9, 18).setPhase(10), 0, 0, 156, panelHeight - 10 - 8 - descZone.getHeight());
        contentArea.attachAnchored(new AnimatedSprite(15, 9, 18, 2), 0, 0, 84, panelHeight - 10 - 8 - descZone.getHeight());
        contentArea.attachAnchored(new AnimatedSprite(15, 9, 18, 2).setPhase(5), 0, 0, 60, panelHeight - 10 - 8 - descZone.getHeight());
        contentArea.attachAnchored(new AnimatedSprite(15, 9, 18, 2).setPhase(10), 0, 0, 36, panelHeight - 10 - 8 - descZone.getHeight());
        // The description top is panelHeight - 7 - its height, matching the space reserved in the
        // sum above.
        contentArea.attachAnchored(descScroller, 0, 0, 8, panelHeight - 4 - descZone.getHeight() - 3);
        contentArea.setSize(216, panelHeight - 6);

        // bounds[3] holds the height set by setSize. Content under 160 pixels is attached
        // directly; taller content goes into a 160-pixel AutoScrollView, and the border and
        // panelHeight become 166. So a 200-pixel body still gives a 166-pixel panel.
        if (contentArea.bounds[3] < 160) {
            scrollOverflow = false;
            bottomPanel.attachAnchored(contentArea, 0, 0, 0, 3);
        } else {
            scrollOverflow = true;
            scrollContainer = new AutoScrollView(contentArea);
            scrollContainer.setSize(216, 160);
            bottomPanel.attachAnchored(scrollContainer, 0, 0, 0, 3);
            border.setSize(216, 166);
            panelHeight = 166;
        }

        // Soft key 64 is a command that handleCommand treats as closing the panel while state 23
        // is on top.
        ScreenViews.setSoftKey(64, 33, ScreenViews.secondaryView);
        ScreenViews.secondaryView.setSize(Viewport.width, Viewport.height);

        TextLabel yesBtn;
        // Commands from this row: 59 pops and pushes state 25, 68 advances the hint count, and 69
        // ends the hint sequence. The 68 button is left out when levelRow is 11.
        GridLayout buttonRow = new GridLayout(2);
        buttonRow.addChild(new TextLabel(59, 2, ResourceLoader.getString(384), 0, 216, 20));
        if (GameScreen.levelRow != 11) {
            buttonRow.addChild(new TextLabel(68, 2, ResourceLoader.getString(385), 0, 216, 20));
        }
        buttonRow.addChild(new TextLabel(69, 2, ResourceLoader.getString(386), 0, 216, 20));

        TextLabel cameraYesBtn = null;
        boolean skipYesButton = false;
        if (GameScreen.currentArea != 5) {
            // The confirm button is shown only for cameras below state 3 not under attack, or when
            // the camera was scanned. Otherwise skipYesButton keeps the panel from reserving button
            // height.
            if (GameScreen.cameras[GameScreen.parsedCameraCount].state < 3 && (!GameScreen.cameras[GameScreen.parsedCameraCount].underAttack || scanned)) {
                // The confirm label sends command 59, the same command as the first button of the
                // row.
                cameraYesBtn = new TextLabel(59, 2, ResourceLoader.getString(382), 0, 216, 20);
                bottomPanel.attachAt(cameraYesBtn, 0, 65536);
            } else {
                skipYesButton = true;
            }
            // In key mode the confirm button takes focus so the fire key acts on it.
            if (GameScreen.keyMode && !skipYesButton) bottomPanel.selectChild(cameraYesBtn);

        } else if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
            buttonRow.pack();
            bottomPanel.attachAt(buttonRow, 0, 65536);
            if (GameScreen.keyMode) {
                bottomPanel.selectChild(buttonRow);
                buttonRow.selectFirst();
            }
        } else {
            // Area 5 sites before the limit get the confirm button unless rankTooLow.
            if (rankTooLow == false) {
                yesBtn = new TextLabel(59, 2, ResourceLoader.getString(382), 0, 216, 20);
                bottomPanel.attachAt(yesBtn, 0, 65536);
                if (GameScreen.keyMode) bottomPanel.selectChild(yesBtn);
            }
        }

        bottomPanel.pack();
        // The final height adds room for whatever was attached: nothing extra with no button, the
        // packed row height for the three-button row, or 30 pixels for the single 20-pixel button.
        if (skipYesButton || rankTooLow) {
            bottomPanel.setSize(216, panelHeight + 2);
        } else if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
            bottomPanel.setSize(216, panelHeight + 2 + buttonRow.bounds[3]);
        } else {
            bottomPanel.setSize(216, panelHeight + 2 + 30);
        }

        // Centres the panel on the screen.
        bottomPanel.bounds[0] = (Viewport.width - bottomPanel.bounds[2]) / 2;
        bottomPanel.bounds[1] = (Viewport.height - bottomPanel.bounds[3]) / 2;

        Platform.elapsedMillis();
    }

    /**
     * A first call after initialize builds the whole map. Later calls, while mapLoaded stays true,
     * only rebuild the controls and, during a busy hint in area 5, ease to the picked site.
     */
    public static void drawMap() {

        if (mapLoaded) {
            drawMapControls();
            if (HintManager.busy && GameScreen.currentArea == 5) {
                mapCanvas.easeTo(SiteTable.getX(GameScreen.pickedSiteIndex), SiteTable.getY(GameScreen.pickedSiteIndex));
                cursorX = SiteTable.getX(GameScreen.pickedSiteIndex);
                cursorY = SiteTable.getY(GameScreen.pickedSiteIndex);
            }
            return;
        }

        mapLoaded = true;

        mapPanel.clearChildren();
        // A fresh array drops sprites from any earlier area, so the hit and tour code cannot reach
        // a stale icon.
        markerSprites = new StatusIcon[128];

        // Tile map 20 + area, since regionCode holds 82 + area.
        mapImage = TileMap.load(20 + (regionCode - 82));
        mapPanel.attachAt(new SizedWidget(mapImage), 0, 0);

        ToolButton touchArea = new ToolButton();
        touchArea.setSize(mapImage.getWidth(), mapImage.getHeight());
        touchArea.activate();

        velocityX = 0.0F;
        velocityY = 0.0F;
        // Area 5 starts the cursor on the picked site. Other areas start it on the selected
        // camera, or on the image centre when no camera is selected.
        if (GameScreen.currentArea == 5) {
            cursorX = SiteTable.getX(GameScreen.pickedSiteIndex);
            cursorY = SiteTable.getY(GameScreen.pickedSiteIndex);
        } else {
            cursorX = viewCoord(0);
            cursorY = viewCoord(1);
        }

        // Resets the tours so the first step starts at the first entry.
        currentMarkerIndex = -1;
        lastMarkerTime = 0;

        if (GameScreen.currentArea != 5) {
            for (int index = 0; index < GameScreen.parsedCameraTotal; index++) {
                int latPixel = (int) ((0 - northLat) / (southLat - northLat) * 65536.0F);
                int lonPixel = (int) ((0 - westLon) / (eastLon - westLon) * 65536.0F);
                mapPanel.attachAt(new CircleDrawer(), lonPixel, latPixel);
            }

            markerCount = 0;

            for (int index = 0; index < GameScreen.cameraCount; index++) {
                // Positions are fractions of the box scaled by 65536, which attachAt takes as
                // placement: a camera at the box centre gives 32768 on both axes. The circle gets
                // the camera radius cast to int.
                int latPixel = (int) ((GameScreen.cameras[index].lat - northLat) / (southLat - northLat) * 65536.0F);
                int lonPixel = (int) ((GameScreen.cameras[index].lng - westLon) / (eastLon - westLon) * 65536.0F);
                mapPanel.attachAt(new CircleDrawer((int) (GameScreen.cameras[index].radius)), lonPixel, latPixel);
                if (GameScreen.cameras[index].state > 0) {
                    // Converts the fraction to image pixels and moves the icon 11 left and 28 up.
                    // With lonPixel 32768 and an 800-pixel-wide image, x is 400 - 11 = 389.
                    int screenX = ((lonPixel * mapImage.getWidth()) >> 16) - 11;
                    int screenY = ((latPixel * mapImage.getHeight()) >> 16) - 28;
                    // Only cameras with state above 0 get a clickable StatusIcon, with image 53 +
                    // state - 1. Cameras in state 0 keep a null entry, which the hit tests skip.
                    markerSprites[index] = new StatusIcon(53 + GameScreen.cameras[index].state - 1, index, GameScreen.cameras[index].underAttack);
                    mapPanel.attachAnchored(markerSprites[index], 0, 0, screenX, screenY);
                    // Draws the camera id 18 pixels above its icon when the test server is in use.
                    if (GameScreen.useTestServer) {
                        mapPanel.attachAnchored(new TextWidget(4, "" + GameScreen.cameras[index].id), 0, 0, screenX, screenY - 18);
                    }
                }
            }

            // Set after the loop, so the command range covers every camera index, including those
            // without an icon.
            markerCount = GameScreen.cameraCount;

            for (int index = 0; index < GameScreen.markerCount; index++) {
                int latPixel = (int) ((GameScreen.markers[index].lat - northLat) / (southLat - northLat) * 65536.0F);
                int lonPixel = (int) ((GameScreen.markers[index].lng - westLon) / (eastLon - westLon) * 65536.0F);
                int screenX = ((lonPixel * mapImage.getWidth()) >> 16) - 11;
                int screenY = ((latPixel * mapImage.getHeight()) >> 16) - 28;
                // Extra markers use image 70 + type - 1, with the same 11 and 28 offsets as camera
                // icons.
                mapPanel.attachAnchored(new ImageWidget(70 + GameScreen.markers[index].type - 1), 0, 0, screenX, screenY);
            }
        } else {
            // Area 5 has 40 sites plus one extra marker at index 40, for 41 command ids in total.
            markerCount = 41;

            for (int index = 0; index < 40; index++) {
                // A site appears when it is unlocked and either its slot rank is at most
                // levelIndex + 2 or its free slot is above 0.
                if (SiteTable.isUnlocked(index) && (SiteTable.getSlotRank(index, SiteTable.getFreeSlot(index)) <= GameScreen.levelIndex + 2 || SiteTable.getFreeSlot(index) > 0)) {
                    int screenX = SiteTable.getX(index) - 9;
                    int screenY = SiteTable.getY(index) - 28;
                    int markerCode = SiteTable.getMarkerCode(GameScreen.levelIndex, SiteTable.getSlotRank(index, SiteTable.getFreeSlot(index)));

                    // Free slot 3 uses marker code 7, giving image 69, and shifts 14 left instead
                    // of 9.
                    if (SiteTable.getFreeSlot(index) == 3) {
                        markerCode = 7;
                        screenX = SiteTable.getX(index) - 14;
                        screenY = SiteTable.getY(index) - 28;
                    }

                    markerSprites[index] = new StatusIcon(62 + markerCode, index, SiteTable.getFreeSlot(index));
                    mapPanel.attachAnchored(markerSprites[index], 0, 0, screenX, screenY);

                    int slotRank = SiteTable.getSlotRank(index, SiteTable.getFreeSlot(index));
                    // While rankRaised is set, sites that match updateSearch's test start hidden;
                    // the search tour then blinks them and its reset shows them again.
                    if ((SiteTable.isCurrent(index) && SiteTable.getMarkerCode(GameScreen.levelIndex, slotRank) != 5) || (SiteTable.getMarkerCode(GameScreen.levelIndex, slotRank) == 1 && SiteTable.isUnlocked(index))) {
                        if (SiteTable.rankRaised) {
                            markerSprites[index].setVisible(false);
                        }
                    }
                }
            }

            int screenX = SiteTable.getX(40) - 9;
            int screenY = SiteTable.getY(40) - 28;
            // Site 40 always gets an icon so that index 40, the last command id, has a sprite for
            // render's crosshair.
            markerSprites[40] = new StatusIcon();
            mapPanel.attachAnchored(markerSprites[40], 0, 0, screenX, screenY);
        }

        positionMarker = new PulseMarker();
        // The position marker fills the whole map panel; update moves it by setting its offsets.
        // It is hidden in area 5.
        SizedWidget scaledLayer = new SizedWidget(positionMarker);
        positionLayer = scaledLayer;
        mapPanel.attachFilled(scaledLayer);

        if (GameScreen.currentArea == 5) {
            positionLayer.visible = false;
        }

        mapPanel.setSize(mapImage.getWidth(), mapImage.getHeight());
        ScreenViews.mainView.clearChildren();
        mapCanvas.pack();

        // The visible map is the viewport minus the 21-pixel top and bottom bars, placed just
        // under the top bar.
        mapCanvas.setSize(Viewport.width, Viewport.height - 21 - 21);
        ScreenViews.mainView.attachAnchored(mapCanvas, 0, 0, 0, 21);

        drawMapControls();
        ScreenOrientation.applyOrientation(new int[2], 1);

        // Centres the cursor. With a 320-pixel-high viewport the vertical term is 278 / 2 - 21 =
        // 118, so a cursorY of 500 gives an offset of 382.
        int mapX = (int) (cursorX + 0.5F) - Viewport.width / 2;
        int mapY = (int) (cursorY + 0.5F) - ((Viewport.height - 21 - 21) / 2 - 21);
        mapCanvas.setOffset(mapX, mapY);

        // During a busy hint the view eases to site 40. Otherwise area 5 jumps to the picked site,
        // and other areas centre the selected camera only when its pixel lies inside the image.
        if (HintManager.busy && GameScreen.currentArea == 5) {
            mapCanvas.easeTo(SiteTable.getX(40), SiteTable.getY(40));
        } else if (GameScreen.currentArea == 5) {
            mapCanvas.setOffset(SiteTable.getX(GameScreen.pickedSiteIndex) - Viewport.width / 2, SiteTable.getY(GameScreen.pickedSiteIndex) - Viewport.height / 2);
            cursorX = SiteTable.getX(GameScreen.pickedSiteIndex);
            cursorY = SiteTable.getY(GameScreen.pickedSiteIndex);
        } else {
            for (int index = 0; index < GameScreen.cameraCount; index++) {
                if (GameScreen.cameras[index].id == GameScreen.selectedCamera) {
                    int latPixel = (int) ((GameScreen.cameras[index].lat - northLat) / (southLat - northLat) * 65536.0F);
                    int lonPixel = (int) ((GameScreen.cameras[index].lng - westLon) / (eastLon - westLon) * 65536.0F);
                    int screenX = (lonPixel * mapImage.getWidth()) >> 16;
                    int screenY = (latPixel * mapImage.getHeight()) >> 16;

                    if (screenX >= 0 && screenX < mapImage.getWidth() &&
                            screenY >= 0 && screenY < mapImage.getHeight()) {
                        int offX = screenX - Viewport.width / 2;
                        // The vertical centre here adds 21 for the top bar rather than subtracting
                        // it as above.
                        int offY = screenY - (Viewport.height / 2 + 21);
                        mapCanvas.setOffset(offX, offY);
                        cursorX = screenX;
                        cursorY = screenY;
                    }
                    break;
                }
            }
        }

        ScreenViews.mainView.pack();
        ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
    }

    private static void drawMapControls() {
        // Rebuilds the overlay from scratch on each call, so it can run on every drawMap without
        // stacking duplicate children.
        ScreenViews.secondaryView.clearChildren();
        ScreenViews.secondaryView.attachAt(new ColorPanel(0xFFFFFFFF, Viewport.width, 21), 32768, 0);
        ScreenViews.secondaryView.attachAt(new ColorPanel(0xFFFFFFFF, Viewport.width, 21), 32768, 65536);

        if (GameScreen.currentArea != 5) {
            // Outside area 5 a centred image button sits on the bottom bar. The bottom separators
            // are each (width - 140) / 2 wide, leaving a 140-pixel gap for it; a 240-pixel screen
            // gives two 50-pixel lines.
            ScreenViews.secondaryView.attachAt(new ImageButton(51, 102).setImages(51, 52), 32768, 65536);
            ScreenViews.secondaryView.attachAnchored(new ColorPanel(0xFFFFFFFF, Viewport.width, 1), 0, 0, 0, 22);
            ScreenViews.secondaryView.attachAnchored(new ColorPanel(0xFFFFFFFF, Viewport.width - 140 >> 1, 1), 0, 65536, 0, -22);
            ScreenViews.secondaryView.attachAnchored(new ColorPanel(0xFFFFFFFF, Viewport.width - 140 >> 1, 1), 65536, 65536, 0, -22);
            ScreenViews.secondaryView.attachAt(new ImageWidget(3), 32768, 0);
        } else {
            ScreenViews.secondaryView.attachAnchored(new ColorPanel(0xFFFFFFFF, Viewport.width, 1), 0, 0, 0, 22);
            ScreenViews.secondaryView.attachAnchored(new ColorPanel(0xFFFFFFFF, Viewport.width, 1), 0, 65536, 0, -22);
            ScreenViews.secondaryView.attachAt(new ImageWidget(3), 32768, 0);
        }

        // During a busy hint in area 5 the soft key sends 69, which ends the sequence; otherwise
        // it sends 32, which pushes state 24.
        if (HintManager.busy && GameScreen.currentArea == 5) {
            ScreenViews.setSoftKey(69, 4, ScreenViews.secondaryView);
        } else {
            ScreenViews.setSoftKey(32, 4, ScreenViews.secondaryView);
        }

        new ImageWidget(79);
        // The overlay covers the whole screen so its bars and button take pointer events before
        // the map.
        ScreenViews.secondaryView.setSize(Viewport.width, Viewport.height);
    }

    public static void onKey(int keyCode, int action) {
        // While a hint sequence is busy, keys are ignored unless the info panel, state 23, is on
        // top.
        if (HintManager.busy && Clock.top() != 23) return;

        // In state 21 only a release does anything: it pops the state.
        if (Clock.top() == 21) {
            if (keyCode == 49) Clock.enqueuePopOne();
            return;
        }

        // 48 and 49 look like press and release codes. Action 11 on press takes its command from
        // ScreenViews.softKeyCommand.
        boolean keyPressed = keyCode == 48;
        boolean keyReleased = keyCode == 49;
        boolean isFire = action == 11;
        int commandId = 0;

        // Any press stops a running tour and shows the map again before the key is handled.
        if (keyPressed){
            HintManager.scheduleSkip();
            if (SiteTable.rankRaised && GameScreen.currentArea == 5) updateSearch(true);
            if (GameScreen.changedCount > 0 && GameScreen.currentArea != 5) updateTour(true);
        }

        if (keyPressed && isFire) {
            commandId = ScreenViews.softKeyCommand;
        }

        // In state 23 keys go to the panel. Up and down also scroll an overflowing panel and reset
        // its idle timer. A result of 1 from the panel is not passed on, so the panel stays open.
        if (Clock.top() == 23) {
            if (commandId == 0) {
                if (scrollOverflow && (action == 1 || action == 2)) {
                    scrollContainer.idleTime = 0;
                    scrollContainer.scroller.handleKey(keyCode, action);
                }
                commandId = bottomPanel.handleKey(keyCode, action);
            }
            if (commandId != 1) handleCommand(commandId);
            return;
        }

        if (commandId == 0) {
            // In manual mode only presses act. Action 10 starts a pulse at the manual position;
            // the arrows move it by 0.0005 degrees, which distanceMeters puts at about 56 m of
            // latitude. Up raises the latitude, moving the point north.
            if (manualPosition) {
                if (keyCode == 48) {
                    switch (action) {
                        case 10:
                            pinTiming[0] = tickCounter;
                            pinPositions[0] = (int) ((manualLon - westLon) * mapImage.getWidth() / (eastLon - westLon));
                            pinPositions[1] = (int) ((manualLat - northLat) * mapImage.getHeight() / (southLat - northLat));
                            break;
                        case  3: manualLon -= 0.0005F; break;
                        case  4: manualLon += 0.0005F; break;
                        case  1: manualLat += 0.0005F; break;
                        case  2: manualLat -= 0.0005F; break;
                    }
                }
            } else {
                // A press sets a kick from the direction helpers and the matching release clears
                // it; update turns the kicks into velocity.
                if (keyPressed) {
                    if (action == 3 || action == 4) kickX = Keys.leftRightDirection(action);
                    if (action == 1 || action == 2) kickY = Keys.upDownDirection(action);
                } else if (keyReleased) {
                    if (action == 3 || action == 4) kickX = 0;
                    if (action == 1 || action == 2) kickY = 0;
                }

                // Action 5 acts as a tap at the cursor. In scan mode 0 it sends pointer press 64
                // or release 65 at the cursor's screen position, with 21 added for the top bar; in
                // scan mode 1 a press becomes command 102.
                if (action == 5) {
                    mapCanvas.getOffset(scrollOffset);
                    int pointerAction = 0;
                    if (keyCode == 48) pointerAction = 64;
                    if (keyCode == 49) pointerAction = 65;

                    if (scanMode == 0) {
                        commandId = ScreenViews.mainView.handlePointer(pointerAction, (int) (cursorX - scrollOffset[0]), (int) (cursorY - scrollOffset[1] + 21.0F));
                    } else if (scanMode == 1 && keyCode == 48) {
                        commandId = 102;
                    }
                }
            }
        }
        handleCommand(commandId);
    }

    /**
     * Pointer events go first to the overlay bars, then to the info panel in state 23, where a 1
     * result closes nothing and returns, then to the map content.
     */
    public static void onPointer(int action, int x, int y) {
        if (HintManager.busy && Clock.top() != 23) return;

        if (SiteTable.rankRaised && GameScreen.currentArea == 5) updateSearch(true);
        if (GameScreen.changedCount > 0 && GameScreen.currentArea != 5) updateTour(true);

        // Passes the action to the hint manager before any view sees it.
        HintManager.onKeyPressed(action);
        int commandId = ScreenViews.secondaryView.handlePointer(action, x, y);

        if (Clock.top() == 23 && commandId == 0) {
            commandId = bottomPanel.handlePointer(action, x, y);
            if (commandId == 1) return;
        }

        if (commandId == 0) {
            commandId = ScreenViews.mainView.handlePointer(action, x, y);
        }

        // On a press, any marker icon being dragged starts a pulse at its bottom centre. Area 5
        // checks all 41 site entries.
        if (action == 64) {
            int cameraTotal = GameScreen.cameraCount;
            if (GameScreen.currentArea == 5) cameraTotal = 41;
            for (int index = 0; index < cameraTotal; index++) {
                if (markerSprites[index] != null && markerSprites[index].dragging) {
                    pinTiming[0] = tickCounter;
                    pinPositions[0] = markerSprites[index].bounds[0] + markerSprites[index].bounds[2] / 2;
                    pinPositions[1] = markerSprites[index].bounds[1] + markerSprites[index].bounds[3];
                }
            }
        }

        handleCommand(commandId);
    }

    /**
     * Commands 132 to 132 + markerCount - 1 pick a marker and open the info panel; the switch
     * handles the rest, and unknown ids do nothing.
     */
    private static void handleCommand(int commandId) {
        if (commandId >= 132 && commandId < 132 + markerCount) {
            if (GameScreen.currentArea == 5) {
                // The site index is the command minus 132, so command 172 picks site 40. Sites
                // past the hint limit start the busy sequence at pendingCount 0, which sets
                // levelRow 8.
                GameScreen.pickedSiteIndex = GameScreen.siteIndex = commandId - 132;
                GameScreen.levelRow = SiteTable.getLevelId(commandId - 132, SiteTable.getFreeSlot(GameScreen.siteIndex));

                if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
                    HintManager.busy = true;
                    HintManager.pendingCount = 0;
                    GameScreen.levelRow = 8 + HintManager.pendingCount;
                }

                // Pops whatever overlay is on top unless it is state 22, so the panel is pushed
                // over state 22 and does not stack on another overlay.
                if (Clock.top() != 22) Clock.enqueuePopOne();
                Clock.enqueuePush(23);
                return;

            } else {
                foundByScan = false;
                GameScreen.parsedCameraCount = commandId - 132;
                GameScreen.levelRow = (GameScreen.cameras[GameScreen.parsedCameraCount].state + 8) + 4;
                // pickLevelRow decides the row used for this camera. The selected id is stored so
                // viewCoord and render can find the camera again after the list changes.
                GameScreen.levelRow = GameScreen.cameras[GameScreen.parsedCameraCount].pickLevelRow();
                GameScreen.selectedCamera = GameScreen.cameras[GameScreen.parsedCameraCount].id;

                if (Clock.top() != 22) Clock.enqueuePopOne();
                Clock.enqueuePush(23);
                return;
            }
        }

        switch (commandId) {
            case 37:
                Clock.enqueuePopOne();
                break;
            case 101:
                if (Clock.top() != 22) Clock.enqueuePopOne();
                Clock.enqueuePush(18);
                break;
            case 1:
            // Commands 1 and 64 close only the info panel and also end a busy hint; in any other
            // state they return without effect.
            case 64:
                if (Clock.top() == 23) {
                    if (HintManager.busy) {
                        HintManager.busy = false;
                     }
                    Clock.enqueuePopOne();
                } else return;
                break;
            // Each 68 moves to the next hint row and reopens the panel until the count reaches 4.
            // Counts 1, 2 and 3 push state 23 again; count 4 clears busy.
            case 68:
                HintManager.pendingCount++;
                GameScreen.levelRow = 8 + HintManager.pendingCount;
                Clock.enqueuePopOne();
                if (HintManager.pendingCount < 4) {
                    Clock.enqueuePush(23);
                } else {
                    HintManager.busy = false;
                }
                break;
            case 69:
                HintManager.busy = false;
                Clock.enqueuePopOne();
                break;
            case 59:
                Clock.enqueuePopOne();
                Clock.enqueuePush(25);
                break;
            // Clears the loaded flags so the next entry rebuilds the screen. From area 5 it also
            // switches to area 4 and sets pendingState 22 before the Clock pop and push.
            case 61:
                initialized = false;
                mapLoaded = false;
                HintManager.finished = false;
                if (GameScreen.currentArea == 5) {
                    GameScreen.currentArea = 4;
                    initialized = false;
                    mapLoaded = false;
                    GameScreen.pendingState = 22;
                    Clock.enqueuePop(12);
                    Clock.enqueuePush(5);
                }
                break;

            case 32:
                if (Clock.top() != 22) Clock.enqueuePopOne();
                Clock.enqueuePush(24);
                break;
            // Starts state 19 only after three checks, each of which instead opens a dialog in
            // state 33: location off without a manual position, a stale fix, or a marker far off
            // the map.
            case 102:
                if (Clock.top() != 22) Clock.enqueuePopOne();

                boolean invalid = false;
                int[] mapPos = new int[2];
                mapPos[0] = positionMarker.offsetX;
                mapPos[1] = positionMarker.offsetY;

                // Bounds allow 200 pixels of slack: on an 800-pixel-wide image, an offsetX of 1000
                // passes and 1001 fails.
                if (mapPos[0] < -200) invalid = true;
                if (mapPos[1] < -200) invalid = true;
                if (mapPos[0] > mapImage.getWidth() + 200) invalid = true;
                if (mapPos[1] > mapImage.getHeight() + 200) invalid = true;

                if (!GameScreen.locationOn && !manualPosition) {
                    Dialog.buildTextScreen(19, ResourceLoader.getString(361), ResourceLoader.getString(336));
                    Clock.enqueuePush(33);
                    break;
                }

                // Ten seconds with no fresh position counts as stale, unless a manual position
                // is used.
                if (Platform.elapsedMillis() - GameScreen.lastFixTime > 10000L && !manualPosition) {
                    Dialog.buildTextScreen(20, ResourceLoader.getString(362), ResourceLoader.getString(336));
                    Clock.enqueuePush(33);
                    break;
                }

                if (invalid) {
                    Dialog.buildTextScreen(23, ResourceLoader.getString(591), ResourceLoader.getString(336));
                    Clock.enqueuePush(33);
                    break;
                }

                // The scan starts with a large distance so any real accuracy reading lowers it.
                // targetPos is a random point at least 8 pixels inside the visible view.
                bestAccuracy = 10000000;
                mapCanvas.getOffset(scrollOffset);
                // The y term subtracts 21 because screen y is map y minus the scroll offset plus
                // 21.
                targetPos[0] = scrollOffset[0] + 8 + Platform.randomInt(Viewport.width - 16);
                targetPos[1] = scrollOffset[1] + 8 - 21 + Platform.randomInt(Viewport.height - 16);
                // animTime restarts at 0 and steps by 20, so in update the divisor (500 -
                // animTime) / 20 stays at least 1 while animTime is below 500.
                animTime = 0;
                Clock.enqueuePush(19);
                break;
        }
    }

    /**
     * Per-frame step for the given Clock state: hint timing in 22, view ticks, tours, cursor
     * physics, the position marker and the state 19 and 21 timers.
     */
    public static void update(int state) {
        if (state == 22) {
            // Refreshes the hint ending only after more than 10 seconds without an event and more
            // than 10 seconds since the last refresh.
            if (Platform.elapsedMillis() - GameScreen.lastEventTime > 10000L && Clock.getElapsed() - HintManager.finishTime > 10000) {
                HintManager.finished = false;
                HintManager.updateEnding();
                HintManager.finishTime = Clock.getElapsed();
            }
            HintManager.showNextMessage();
            PopupManager.instance.advanceTime();
        }

        // While a hint sequence is busy in state 22, the panel for site 40 opens once the state
        // has lasted more than 2000 ms.
        if (state == 22 && HintManager.busy) {
            GameScreen.siteIndex = 40;
            foundByScan = false;
            if (Clock.getElapsed() > 2000) {
                Clock.enqueuePush(23);
            }
        }

        ScreenViews.mainView.tick();
        if (state == 23) bottomPanel.tick();

        // Steps by the same 20 as animTime, so pulse ages and the locate cycle use the same time
        // scale.
        tickCounter += 20;
        float targetLat = GameScreen.latitude;
        float targetLon = GameScreen.longitude;

        if (GameScreen.currentArea != 5) {
            updateTour(false);
            HintManager.showPlacementHints();
        } else {
            updateSearch(false);
        }

        if (manualPosition) {
            targetLat = manualLat;
            targetLon = manualLon;
        } else if (GameScreen.keyMode) {
            int STEP = 4;

            // Inside the 80-pixel margins the kick accumulates. Once the cursor reaches a margin,
            // the velocity is set to 4 toward the middle and the kick is cleared: at cursorX 50
            // the sign of -30 is negative, so the velocity becomes +4.
            if (cursorX > 80.0F && cursorX < mapImage.getWidth() - 80) {
                velocityX += kickX;
            } else {
                velocityX = -MathBox.sign(cursorX - 80.0F) * 4.0F;
                kickX = 0;
            }

            if (cursorY > 80.0F && cursorY < mapImage.getHeight() - 80) {
                velocityY += kickY;
            } else {
                velocityY = -MathBox.sign(cursorY - 80.0F) * 4.0F;
                kickY = 0;
            }

            // Applied after the kick. A held kick of 1 settles at a velocity of 19 (v = 0.95 × (v
            // + 1)), and the cursor then moves 4.75 pixels per update.
            velocityX *= 0.95F;
            velocityY *= 0.95F;
            cursorX += velocityX / STEP;
            cursorY += velocityY / STEP;
            mapCanvas.getOffset(scrollOffset);

            // Edge scrolling runs only when no hint or tour is active; a cursor within 80 pixels
            // of a view edge accelerates the canvas toward that edge.
            if (!HintManager.isBusy()) {
                if (!HintManager.busy && ((GameScreen.changedCount == 0 && GameScreen.currentArea != 5) || (currentMarkerIndex == -1 && GameScreen.currentArea == 5))) {
                    if (cursorX - scrollOffset[0] < 80.0F) mapCanvas.accelerate(0, -131072);
                    if (cursorX - scrollOffset[0] > Viewport.width - 80) mapCanvas.accelerate(0, 131072);
                    if (cursorY - scrollOffset[1] < 80.0F) mapCanvas.accelerate(1, -131072);
                    if (cursorY - scrollOffset[1] > Viewport.height - 80 - 21 - 21) {
                        mapCanvas.accelerate(1, 131072);
                    }
                }
            }

            // Outside area 5 the scan mode only resets when the cursor is over a marker
            boolean onMarker = true;
            if (GameScreen.currentArea != 5) {
                onMarker = false;
                int cameraTotal = GameScreen.cameraCount;
                int index = 0;
                while (true) {
                    if (index >= cameraTotal) {
                        break;
                    }

                    if (markerSprites[index] != null           &&
                            RectUtil.containsPoint(markerSprites[index].bounds, (int) (cursorX + 0.5F), (int) (cursorY + 0.5F), 20)) {
                        onMarker = true;
                        break;
                    } else {
                        // Each marker missed before a hit sets scanMode to 1 (the scan), which a
                        // hit turns back to 0. With no markers at all, onMarker stays false and
                        // scanMode is left unchanged.
                        scanMode = 1;
                    }
                    ++index;
                }
            }

            // A hit on any camera icon within a 20-pixel margin returns to INFO mode.
            if (onMarker) {
                scanMode = 0;
            }
        }

        // Same interpolation as drawMap but in floats. For area 6 with a 1000-pixel-high image,
        // latitude 60.17835 is halfway, so yPos is 500.
        float yPos = (targetLat - northLat) * mapImage.getHeight() / (southLat - northLat);
        float xPos = (targetLon - westLon) * mapImage.getWidth() / (eastLon - westLon);
        positionMarker.offsetX = (int) xPos;
        positionMarker.offsetY = (int) yPos;

        // For the first 5000 ms the lowest accuracy is tracked. After that, the first camera whose
        // distance is inside its radius is chosen: none swaps to state 21 and counts a failed
        // scan, while a hit selects the camera and swaps to the info panel.
        if (Clock.top() == 19) {
            if (Clock.getElapsed() > 5000) {

                int target = -1;
                // With no fix yet, fixCount is 0 and no camera is tested, so the scan counts as
                // failed.
                if (GameScreen.fixCount > 0) {
                    for (int index = 0; index < GameScreen.cameraCount; index++) {
                        float distance = distanceMeters(GameScreen.latitude, GameScreen.longitude, GameScreen.cameras[index].lat, GameScreen.cameras[index].lng);
                        if (manualPosition)
                            distance = distanceMeters(manualLat, manualLon, GameScreen.cameras[index].lat, GameScreen.cameras[index].lng);
                        if (distance < GameScreen.cameras[index].radius) {
                            target = index;
                            break;
                        }
                    }
                }
                SoundPlayer.stopAll();
                if (target < 0) {
                    GameScreen.failedScans++;
                    GameScreen.selectedCamera = -1;
                    Clock.enqueueSwap(21);
                } else {
                    GameScreen.parsedCameraCount = target;
                    GameScreen.selectedCamera = GameScreen.cameras[target].id;
                    GameScreen.levelRow = GameScreen.cameras[GameScreen.parsedCameraCount].pickLevelRow();
                    foundByScan = true;
                    Clock.enqueueSwap(23);
                }

            } else if (GameScreen.accuracy < bestAccuracy) {
                bestAccuracy = GameScreen.accuracy;
            }

            // Each 1000 ms cycle eases the crosshair for 500 ms, holds it and records one pulse
            // until 1000, then picks a new target. At animTime 20 the gap is split over 24
            // remaining steps; at 480 the divisor is 1, so the crosshair reaches the target.
            animTime += 20;
            if (animTime <= 500) {
                if (animTime < 500) {
                    displayPos[0] += (targetPos[0] - displayPos[0]) / ((500 - animTime) / 20);
                    displayPos[1] += (targetPos[1] - displayPos[1]) / ((500 - animTime) / 20);
                } else {
                    displayPos[0] = targetPos[0];
                    displayPos[1] = targetPos[1];
                }
            } else if (animTime <= 1000) {
                if (!pinRecorded) {
                    // Uses the first free slot. When all ten are busy no pulse is added, but
                    // pinRecorded is still set so the cycle does not retry.
                    for (int index = 0; index < 10; index++) {
                        if (pinTiming[index] == 0) {
                            pinTiming[index] = tickCounter;
                            pinPositions[index << 1] = displayPos[0];
                            pinPositions[(index << 1) + 1] = displayPos[1];
                            break;
                        }
                    }
                    pinRecorded = true;
                }
            } else {
                mapCanvas.getOffset(scrollOffset);
                targetPos[0] = scrollOffset[0] + 8 + Platform.randomInt(Viewport.width - 16);
                targetPos[1] = scrollOffset[1] + 8 - 21 + Platform.randomInt(Viewport.height - 16);

                // From 3500 ms on, targets are drawn around the real or manual position within -30
                // to +29 pixels, so the last cycles home in on it.
                if (Clock.getElapsed() >= 3500) {
                    float lat = GameScreen.latitude;
                    float lon = GameScreen.longitude;
                    if (manualPosition) {
                        lat = manualLat;
                        lon = manualLon;
                    }
                    float pinY = (lat - northLat) * mapImage.getHeight() / (southLat - northLat);
                    float pinX = (lon - westLon) * mapImage.getWidth() / (eastLon - westLon);
                    targetPos[0] = (int) (pinX + 0.5F) + Platform.randomInt(60) - 30;
                    targetPos[1] = (int) (pinY + 0.5F) + Platform.randomInt(60) - 30;
                }
                animTime = 0;
                pinRecorded = false;
            }

        } else if (Clock.top() == 21) {
            if (Clock.getElapsed() > 5000) Clock.enqueuePopOne();
        }
    }

    /**
     * Walks GameScreen.changedCameras, one camera every 2000 ms of Clock time, blinking the
     * current icon; resetMode, set by user input, ends the walk and returns the view to the
     * selected camera.
     */
    private static void updateTour(boolean resetMode) {
        if (resetMode && GameScreen.changedCount > 0) {
            GameScreen.changedCount = 0;
            if (currentMarkerIndex >= 0) {
                int index = GameScreen.changedCameras[currentMarkerIndex];
                markerSprites[index].setVisible(true);
            }

            cursorX = viewCoord(0);
            cursorY = viewCoord(1);
            mapCanvas.easeTo((int) cursorX, (int) cursorY);
        }

        // Every 2000 ticks the tour moves to the next changed camera. An off-map camera is skipped:
        // the view is not moved to it.
        if (GameScreen.changedCount > 0 && Clock.getElapsed() - lastMarkerTime > 2000) {
            lastMarkerTime = Clock.getElapsed();
            // The previous icon is made visible before the step so a camera hidden mid-blink is
            // not left hidden.
            int next = currentMarkerIndex + 1;
            if (currentMarkerIndex >= 0) markerSprites[GameScreen.changedCameras[currentMarkerIndex]].setVisible(true);
            currentMarkerIndex = next;

            // The step after the last camera reads that camera again; only the end check below acts
            // then.
            int cameraIndex = GameScreen.changedCameras[MathUtil.min(next, GameScreen.changedCount - 1)];
            // Same 16.16 conversion as drawMap; inside the box the product with the image size
            // stays in int range for images under 32768 pixels.
            int latPix = (int) ((GameScreen.cameras[cameraIndex].lat - northLat) / (southLat - northLat) * 65536.0F);
            int lonPix = (int) ((GameScreen.cameras[cameraIndex].lng - westLon) / (eastLon - westLon) * 65536.0F);
            int screenX = (lonPix * mapImage.getWidth()) >> 16;
            int screenY = (latPix * mapImage.getHeight()) >> 16;

            if (screenX >= 0 && screenX < mapImage.getWidth() &&
                    screenY >= 0 && screenY < mapImage.getHeight()) {
                if (next < GameScreen.changedCount) {
                    mapCanvas.easeTo(screenX, screenY);
                    cursorX = screenX;
                    cursorY = screenY;
                }
            }

            // After the last camera, the tour clears changedCount, shows that camera's icon, and
            // eases back to the selected camera or the image centre.
            if (next >= GameScreen.changedCount) {
                markerSprites[GameScreen.changedCameras[GameScreen.changedCount - 1]].setVisible(true);
                GameScreen.changedCount = 0;
                cursorX = viewCoord(0);
                cursorY = viewCoord(1);
                mapCanvas.easeTo((int) cursorX, (int) cursorY);
            }
        }

        if (GameScreen.changedCount > 0 && currentMarkerIndex >= 0) {
            int index = GameScreen.changedCameras[currentMarkerIndex];
            // Blinks with a 1280 ms period: hidden while Clock time / 160 mod 8 is 0 to 3. At 700
            // ms the value is 4, so the icon shows.
            if (Clock.getElapsed() / 160 % 8 < 4) {
                markerSprites[index].setVisible(false);
            } else {
                markerSprites[index].setVisible(true);
            }
        }
    }

    /**
     * Returns one pixel coordinate of the selected camera on the image, axis 0 for x and 1 for y.
     * With no selection, or an id not in the list, it returns the image centre. A camera at a
     * quarter of the width gives 16384 × 800 >> 16 = 200 on an 800-pixel-wide image.
     */
    private static int viewCoord(int axis) {
        if (GameScreen.selectedCamera < 0) {
            return axis == 0 ? mapImage.getWidth() / 2 : mapImage.getHeight() / 2;
        } else {
            for (int index = 0; index < GameScreen.cameraCount; index++) {
                if (GameScreen.cameras[index].id == GameScreen.selectedCamera) {
                    int latPix = (int) ((GameScreen.cameras[index].lat - northLat) / (southLat - northLat) * 65536.0f);
                    int lonPix = (int) ((GameScreen.cameras[index].lng - westLon) / (eastLon - westLon) * 65536.0f);
                    int screenX = (lonPix * mapImage.getWidth()) >> 16;
                    int screenY = (latPix * mapImage.getHeight()) >> 16;
                    return axis == 0 ? screenX : screenY;
                }
            }
            return axis == 0 ? mapImage.getWidth() / 2 : mapImage.getHeight() / 2;
        }
    }

    /**
     * Area 5 counterpart of updateTour: steps through sites matching the rank test every 2000 ms
     * and blinks the current one, and resetMode ends it and shows every site icon again.
     */
    private static void updateSearch(boolean resetMode) {
        if (resetMode && SiteTable.rankRaised == true) {
            SiteTable.rankRaised = false;
            if (currentMarkerIndex >= 0) {
                markerSprites[currentMarkerIndex].setVisible(true);
            }

            mapCanvas.easeTo(SiteTable.getX(GameScreen.pickedSiteIndex), SiteTable.getY(GameScreen.pickedSiteIndex));
            cursorX = SiteTable.getX(GameScreen.pickedSiteIndex);
            cursorY = SiteTable.getY(GameScreen.pickedSiteIndex);

            for (int index = 0; index < 41; index++) {
                if (markerSprites[index] != null) {
                    markerSprites[index].setVisible(true);
                }
            }
        }

        if (SiteTable.rankRaised && Clock.getElapsed() - lastMarkerTime > 2000) {
            lastMarkerTime = Clock.getElapsed();

            // The search continues after the current site, so each step moves to a later index
            // until it runs past 40.
            int index = currentMarkerIndex + 1;
            // Finds the next site after the current one that is current with a marker code other than 5, or
            // unlocked with marker code 1. This is the same test drawMap uses.
            for (; index < 41; index++) {
                int slotRank = SiteTable.getSlotRank(index, SiteTable.getFreeSlot(index));

                if ((SiteTable.isCurrent(index) && SiteTable.getMarkerCode(GameScreen.levelIndex, slotRank) != 5) ||
                        (SiteTable.getMarkerCode(GameScreen.levelIndex, slotRank) == 1 && SiteTable.isUnlocked(index))) {

                    if (currentMarkerIndex >= 0 && markerSprites[currentMarkerIndex] != null) {
                        markerSprites[currentMarkerIndex].setVisible(true);
                    }

                    currentMarkerIndex = index;
                    mapCanvas.easeTo(SiteTable.getX(index), SiteTable.getY(index));
                    cursorX = SiteTable.getX(index);
                    cursorY = SiteTable.getY(index);
                    break;
                }
            }

            // Running past index 40 ends the search and returns the view to the bonus site.
            if (index >= 41) {
                if (currentMarkerIndex >= 0) markerSprites[currentMarkerIndex].setVisible(true);
                currentMarkerIndex = -1;
                SiteTable.rankRaised = false;
                mapCanvas.easeTo(SiteTable.getX(GameScreen.pickedSiteIndex), SiteTable.getY(GameScreen.pickedSiteIndex));
                cursorX = SiteTable.getX(GameScreen.pickedSiteIndex);
                cursorY = SiteTable.getY(GameScreen.pickedSiteIndex);
            }
        }

        if (SiteTable.rankRaised && currentMarkerIndex >= 0) {
            // Blinks with a 320 ms period: hidden while Clock time / 80 mod 4 is 0 or 1.
            if ((Clock.getElapsed() / 80) % 4 < 2) {
                if (markerSprites[currentMarkerIndex] != null) {
                    markerSprites[currentMarkerIndex].setVisible(false);
                }
            } else {
                if (markerSprites[currentMarkerIndex] != null) {
                    markerSprites[currentMarkerIndex].setVisible(true);
                }
            }
        }
    }

    /**
     * Paints in layers: background, map, side columns, corner brackets, the chase bars outside
     * state 22, pulses, the selection crosshair, then overlays by state, the controls, the
     * optional GPS readout, and the bottom and stats bars.
     */
    public static void render() {

        Gfx.clearWithColor(8231576);
        Gfx.setColor(0xFFFFFFFF);
        ScreenViews.mainView.paint(0, 0);
        
        // Both columns stop 2 + 21 + 21 + 6 pixels short of the screen height.
        ClipStack.drawLeftColumn(Viewport.height - 2 - 21 - 21 - 6);
        ClipStack.drawTiledColumn(Viewport.width - 2, Viewport.height - 2 - 21 - 21 - 6, 2);
        Gfx.setColor(0xFFFFFFFF);

        // Triples of x, y and a vertical direction. Each draws a 16-pixel horizontal arm and a
        // 16-pixel vertical arm (direction << 4), mirrored at the right edge: a downward corner at
        // y 29, a pair pointing down and up at the middle, and an upward corner 29 above the
        // bottom.
        int[] bars = {8, 29, 1, 8, (Viewport.height - 21 - 21) / 2 + 21, 1, 8, (Viewport.height - 21 - 21) / 2 + 21, -1, 8, Viewport.height - 21 - 8, -1};
        for (int bar = 0; bar < bars.length; bar += 3) {
            Gfx.drawLine(bars[bar], bars[bar + 1], bars[bar] + 16, bars[bar + 1]);
            Gfx.drawLine(bars[bar], bars[bar + 1], bars[bar], bars[bar + 1] + (bars[bar + 2] << 4));
            Gfx.drawLine(Viewport.width - bars[bar], bars[bar + 1], Viewport.width - bars[bar] - 16, bars[bar + 1]);
            Gfx.drawLine(Viewport.width - bars[bar], bars[bar + 1], Viewport.width - bars[bar], bars[bar + 1] + (bars[bar + 2] << 4));
        }

        if (Clock.top() != 22) {
            int centerY = (Viewport.height - 21 - 21) / 2 + 21;
            for (int segment = 0; segment < 7; segment++) {
                int segmentOffset = 9 + segment * 36;
                // The phase runs through 14 steps per 500 ms of animTime: at animTime 500 it is 0,
                // so segment 0 is brightest, with 128 on its neighbours. Phase 13 also lights
                // segment 0 at 128 so the chase wraps.
                int phase = ((animTime * 28) / 1000) % 14;

                int alpha = 16; 
                if (segment == phase - 1 || (phase == 13 && segment == 0)) alpha = 128;
                if (segment == phase)         alpha = 255;
                if (segment == phase + 1) alpha = 128;

                // In state 19 the bars fade in over the first 1000 ms of Clock time; in other
                // states they fade out over that time and stay at alpha 0 afterwards.
                if (Clock.top() == 19) {
                    if (Clock.getElapsed() < 1000) alpha = (alpha * Clock.getElapsed()) / 1000;
                } else {
                    if (Clock.getElapsed() < 1000) alpha = (alpha * (1000 - Clock.getElapsed())) / 1000;
                    else                            alpha = 0;
                }

                // Alpha goes into the top byte over white.
                int color = 0x00FFFFFF + (alpha << 24);
                Gfx.setColor(color);
                // Each segment is 4 × 31 pixels, in two columns 6 pixels apart at each side,
                // mirrored above and below the centre and 36 pixels apart.
                Gfx.fillRect(6, centerY - segmentOffset - 31, 4, 31);
                Gfx.fillRect(6, centerY + segmentOffset, 4, 31);
                Gfx.fillRect(Viewport.width - 4 - 6, centerY - segmentOffset - 31, 4, 31);
                Gfx.fillRect(Viewport.width - 4 - 6, centerY + segmentOffset, 4, 31);
                Gfx.fillRect(12, centerY - segmentOffset - 31, 4, 31);
                Gfx.fillRect(12, centerY + segmentOffset, 4, 31);
                Gfx.fillRect(Viewport.width - 4 - 12, centerY - segmentOffset - 31, 4, 31);
                Gfx.fillRect(Viewport.width - 4 - 12, centerY + segmentOffset, 4, 31);
                }
            Gfx.setColor(0xFFFFFFFF);
            Gfx.setColor(0xFFFFFFFF);
        }

        mapCanvas.getOffset(scrollOffset);
        int px = -scrollOffset[0];
        int py = -scrollOffset[1] + 21;

        // A slot is freed when drawPulse reports its age outside 0 to 1000.
        for (int index = 0; index < 10; index++) {
            if (pinTiming[index] != 0) {
                if (!drawPulse(pinPositions[index << 1] + px, pinPositions[(index << 1) + 1] + py, tickCounter - pinTiming[index])) pinTiming[index] = 0;
            }
        }

        Gfx.setColor(0xFFFFFFFF);
        int selIndex;
        if (GameScreen.currentArea != 5) {
            selIndex = -1;
            for (int index = 0; index < GameScreen.cameraCount; index++) {
                if (GameScreen.cameras[index].id == GameScreen.selectedCamera) { selIndex = index; break; }
            }
            if (selIndex != -1 && selIndex < markerSprites.length && markerSprites[selIndex] != null) {
                // Centres on the icon, rounding half sizes up, in screen coordinates. The radius
                // swings 19 ± 4 with a 2000 ms period of the sine.
                int posX = markerSprites[selIndex].bounds[0] + (markerSprites[selIndex].bounds[2] + 1) / 2 - scrollOffset[0];
                int posY = markerSprites[selIndex].bounds[1] + (markerSprites[selIndex].bounds[3] + 1) / 2 - scrollOffset[1] + 21;
                drawCrosshair(posX, posY, 0x80FFFFFF, 19 + (int) ((float) Math.sin(Clock.getElapsed() * 3.1415927F / 1000.0F) * 4.0F), 2);
            }
        } else {
            int siteIndex = GameScreen.siteIndex;
            // This reads markerSprites at GameScreen.siteIndex with no null check. That sprite must be
            // created in drawMap.
            int posX = markerSprites[siteIndex].bounds[0] + (markerSprites[siteIndex].bounds[2] + 1) / 2 - scrollOffset[0];
            int posY = markerSprites[siteIndex].bounds[1] + (markerSprites[siteIndex].bounds[3] + 1) / 2 - scrollOffset[1] + 21;
            drawCrosshair(posX, posY, 0x80FFFFFF, 17 + (int) ((float) Math.sin(Clock.getElapsed() * 3.1415927F / 1000.0F) * 4.0F), 2);
        }

        Gfx.setColor(0xFFFFFFFF);

        if (Clock.top() == 21) {
            int x = (Viewport.width - mainPanel.bounds[2]) / 2;
            int y = (Viewport.height - mainPanel.bounds[3]) / 2;
            mainPanel.paint(x, y);
        }

        // The locate crosshair has guide lines from the left edge at x 4 and from y 25 that stop
        // 18 pixels short of it.
        if (Clock.top() == 19) {
            mapCanvas.getOffset(scrollOffset);
            int shiftX = -scrollOffset[0];
            int shiftY = -scrollOffset[1] + 21;
            drawCrosshair(displayPos[0] + shiftX, displayPos[1] + shiftY, 0xFFFFFFFF, 20, 2);

            Gfx.setColor(0xFFFFFFFF);
            Gfx.drawLine(4, displayPos[1] + shiftY, displayPos[0] + shiftX - 18, displayPos[1] + shiftY);
            Gfx.drawLine(displayPos[0] + shiftX, 25, displayPos[0] + shiftX, displayPos[1] + shiftY - 18);
        }

        if (Clock.top() == 23 && Clock.getElapsed() > 500) {
            int shiftX = -scrollOffset[0];
            int shiftY = -scrollOffset[1] + 21;
            // The pulse gets Clock time between 500 and 1000, so only the second half of
            // drawPulse's animation shows at the site.
            int posX = SiteTable.getX(GameScreen.siteIndex) + shiftX;
            int posY = SiteTable.getY(GameScreen.siteIndex) + shiftY;
            if (Clock.getElapsed() < 1000) {
                drawPulse(posX, posY, Clock.getElapsed());
            }
            bottomPanel.paint(0, 0);
        }

        if (GameScreen.keyMode && (Clock.top() == 22 || Clock.top() == 19)) {
            mapCanvas.getOffset(scrollOffset);
            // The key cursor image is drawn 21 pixels up and left of the cursor, and the guide
            // lines leave a 21-pixel gap around it and run to the screen edges.
            int posX = (int) (cursorX + 0.5F) - scrollOffset[0] - 21;
            int posY = (int) (cursorY + 0.5F) - scrollOffset[1] - 21 + 21;
            int lineX = (int) (cursorX + 0.5F) - scrollOffset[0] - 1;
            int lineY = (int) (cursorY + 0.5F) - scrollOffset[1] + 21;

            Gfx.drawImage(43, posX, posY);
            Gfx.drawLine(0, lineY, lineX - 21, lineY);
            Gfx.drawLine(lineX + 21, lineY, Viewport.width, lineY);
            Gfx.drawLine(lineX, 0, lineX, lineY - 21);
            Gfx.drawLine(lineX, lineY + 21, lineX, Viewport.height);
        }

        if (Clock.top() == 22) {
            HintManager.redrawMessages();
            PopupManager.instance.drawPopups();
            Gfx.setColor(0xFFFFFFFF);
        }

        Gfx.setColor(0xFFFFFFFF);
        ScreenViews.secondaryView.paint(0, 0);
        Gfx.setColor(0xFFFFFFFF);

        if (showGpsInfo) {
            int fH = Gfx.getFontHeight(4);
            int y = fH + 75;

            // With a manual position, fixCount is forced to 1 so the readout uses the manual position.
            if (manualPosition) GameScreen.fixCount = 1;
            if (GameScreen.fixCount > 0) {
                float fMinDist = 400000000.0F;
                float lat = GameScreen.latitude;
                float lon = GameScreen.longitude;
                if (manualPosition) {
                    lat = manualLat;
                    lon = manualLon;
                }
                for (int index = 0; index < GameScreen.cameraCount; index++) {
                    float fDist = distanceMeters(lat, lon, GameScreen.cameras[index].lat, GameScreen.cameras[index].lng);
                    if (fDist < fMinDist) fMinDist = fDist;
                }
                Gfx.drawText(4, "GPS locked", 10, y);
                y += fH;
                Gfx.drawText(4, "Lat : " + lat, 10, y);
                y += fH;
                Gfx.drawText(4, "Long: " + lon, 10, y);
                y += fH;
                Gfx.drawText(4, "Accuracy: " + GameScreen.accuracy + " m", 10, y);
                y += fH;
                Gfx.drawText(4, "Distance: " + fMinDist + " m", 10, y);
            } else {
                Gfx.drawText(4, "Waiting GPS...", 0, y);
            }
        }


        if (GameScreen.currentArea == 5) {
            drawInfoBar();
        } else {

            rectBuffer[0] = 0;
            rectBuffer[1] = 0;
            rectBuffer[2] = Viewport.width;
            rectBuffer[3] = 21;
            rectBuffer[1] = Viewport.height - 21;
            rectBuffer[3] = 21;

            // The bottom label follows scanMode, so key users can see what the fire key will do.
            if (scanMode == 0) {
                ImageDrawer.drawTextOffset(2, "INFO", rectBuffer, 32768, 0, 0, -Gfx.getFontHeight(2) / 2);
            } else if (scanMode == 1) {
                ImageDrawer.drawTextOffset(2, "SCAN", rectBuffer, 32768, 0, 0, -Gfx.getFontHeight(2) / 2);
            }
        }

        // The stats bar is hidden while the info panel is open or hints are waiting.
        if (Clock.top() != 23 && !HintManager.hasPendingMessages()) {
            drawStatsBar();
        }
    }

    /**
     * Bottom bar for area 5: a centred image with string 365, an image 50 pixels in from each end,
     * and, when no panel or hint is showing, the title line and the level progress bar above the
     * bar.
     */
    private static void drawInfoBar() {
        rectBuffer[0] = 0;
        rectBuffer[1] = 0;
        rectBuffer[2] = Viewport.width;
        rectBuffer[3] = 21;
        rectBuffer[1] = Viewport.height - 21;
        rectBuffer[3] = 21;

        ImageDrawer.drawImageAligned(61, rectBuffer, 32768, 32768);
        ImageDrawer.drawTextCentered(4, ResourceLoader.getString(365), rectBuffer);

        ImageDrawer.drawImageOffset(11, rectBuffer, 0, 32768, 50, 0);
        ImageDrawer.drawImageOffset(11, rectBuffer, 65536, 32768, -50, 0);


        if (Clock.top() != 23 && !HintManager.hasPendingMessages()) {
            rectBuffer[0] = 8;
            // The title sits above the 24-pixel progress bar, whose bottom is at height - 29, with
            // 8 pixels between them.
            rectBuffer[1] = Viewport.height - 21 - 8 - 24 - 8 - Gfx.getFontHeight(4);
            rectBuffer[2] = Viewport.width - 16;
            rectBuffer[3] = 8 + Gfx.getFontHeight(4);
            ImageDrawer.drawTextCentered(4, "" + SiteTable.getCurrentTitle() + " (" + GameScreen.levelIndex + ")", rectBuffer);

            drawLevelProgress(9, Viewport.height - 21 - 8, Viewport.width - 16 - 1, GameScreen.score);
        }
    }

    /**
     * Top stats strip: carried charges on the left, and a count/total on the right. In area 5 this
     * is unlocked sites within rank levelIndex + 2 out of 40; otherwise it is cameras with state
     * above 0 out of cameraCount, so 12 such sites show as 12/40.
     */
    private static void drawStatsBar() {
        rectBuffer[0] = 10;
        rectBuffer[1] = 33;
        rectBuffer[2] = Viewport.width - 16 - 4;
        rectBuffer[3] = 20;
        int count = 0;

        TiledBarLayout.paintBarSegments(7, rectBuffer[0] + 1, rectBuffer[1], rectBuffer[2] / 2 + 1);
        TiledBarLayout.paintBarSegments(7, rectBuffer[0] + rectBuffer[2] / 2, rectBuffer[1], rectBuffer[2] / 2);

        ImageDrawer.drawImageOffset(10, rectBuffer, 0, 65536, 4, 0);
        ImageDrawer.drawTextOffset(4, "" + GameScreen.carriedCharges, rectBuffer, 0, 32768, 34, 0);

        int total = 40;

        for (int index = 0; index < 40; index++) {
            if (SiteTable.getSlotRank(index, SiteTable.getFreeSlot(index)) <= GameScreen.levelIndex + 2) {
                if (SiteTable.isUnlocked(index)) count++;
            }
        }

        if (GameScreen.currentArea != 5) {
            total = GameScreen.cameraCount;
            count = 0;
            for (int index = 0; index < GameScreen.cameraCount; index++) {
                if (GameScreen.cameras[index].state > 0) count++;
            }
            ImageDrawer.drawImageOffset(58, rectBuffer, 65536, 65536, -4, 0);
        } else {
            ImageDrawer.drawImageOffset(59, rectBuffer, 65536, 65536, -4, 0);
        }
        ImageDrawer.drawTextOffset(4, "" + count + "/" + total, rectBuffer, 65536, 32768, -30, 0);
    }

    /**
     * Draws a 24-pixel bar whose bottom is at y, then a fill inset by 1 pixel on each side, scaled
     * between the current and next rank thresholds, with a value / next threshold label.
     */
    public static void drawLevelProgress(int x, int y, int barWidth, int value) {
        rectBuffer[0] = x;
        rectBuffer[1] = y - 24;
        rectBuffer[2] = barWidth;
        rectBuffer[3] = 24;

        Gfx.setColor(0xFFFFFF);

        TiledBarLayout.paintBar(7, rectBuffer);

        rectBuffer[0]++;
        rectBuffer[1]++;
        rectBuffer[2] -= 2;
        rectBuffer[3] -= 2;

        // Values of 420000 and above draw a full bar with no threshold math.
        if (value < 420000) {
            // When the next threshold equals the current one, the bar is drawn full, which also
            // avoids a division by zero. At level 9, rankThreshold clamps level + 1 to 9, which
            // causes the same case.
            if (rankThreshold(rankFor(value) + 1) == rankThreshold(rankFor(value))) {
                rectBuffer[2] = barWidth - 2;
            } else {
                // Thresholds of 1000 and 3000 with a value of 2000 and barWidth 200 give 198 ×
                // 1000 / 2000 = 99 pixels.
                rectBuffer[2] = ((barWidth - 2) * (value - rankThreshold(rankFor(value)))) / (rankThreshold(rankFor(value) + 1) - rankThreshold(rankFor(value)));
            }
            // Past half width and still below the next threshold, the fill loses one pixel: a
            // value of 2990 gives 197, drawn as 196.
            if (rectBuffer[2] > barWidth / 2 && value < rankThreshold(rankFor(value) + 1)) {
                rectBuffer[2]--;
            }
        } else {
            rectBuffer[2] = barWidth - 2;
        }

        TiledBarLayout.paintBar(12, rectBuffer);

        rectBuffer[2] = barWidth - 2;

        // At the top rank the next threshold clamps to rankThresholds[9], so the label shows that
        // value.
        ImageDrawer.drawTextCentered(4, value + " " + ResourceLoader.getString(419) + " / " + rankThreshold(rankFor(value) + 1) + " " + ResourceLoader.getString(419), rectBuffer);
    }

    /**
     * Returns a rank from 0 to 9. With thresholds 0, 100, 300 and so on, a value of 150 gives 1.
     */
    public static int rankFor(int value) {
        int level = 0;
        for (int index = 0; index < 10; index++) {
            // Returns the highest index whose threshold is at or below the value. This assumes
            // rankThresholds is ascending; a value below index 0 gives level 0.
            if (value >= rankThresholds[index]) level = index;
        }
        return level;
    }

    /**
     * Clamps the rank to 0 to 9 so callers can ask for rank + 1 without going past the ten entries
     * rankFor uses.
     */
    private static int rankThreshold(int level) {
        if (level < 0) level = 0;
        if (level >= 10) level = 9;
        return rankThresholds[level];
    }

    /**
     * Draws corner brackets of a square with side 2 × radius. Each arm runs from a corner to
     * radius / 4 from the axis, so radius 20 gives arms from ±20 to ±5. The colour is reset to
     * white afterwards.
     */
    private static void drawCrosshair(int x, int y, int color, int radius, int lineWidth) {
        Gfx.setColor(color);
        Gfx.drawThickLine(x - radius, y - radius, x - radius / 4, y - radius, lineWidth);
        Gfx.drawThickLine(x - radius, y + radius, x - radius / 4, y + radius, lineWidth);
        Gfx.drawThickLine(x + radius / 4, y - radius, x + radius, y - radius, lineWidth);
        Gfx.drawThickLine(x + radius / 4, y + radius, x + radius, y + radius, lineWidth);
        Gfx.drawThickLine(x - radius, y - radius, x - radius, y - radius / 4, lineWidth);
        Gfx.drawThickLine(x + radius, y - radius, x + radius, y - radius / 4, lineWidth);
        Gfx.drawThickLine(x - radius, y + radius / 4, x - radius, y + radius, lineWidth);
        Gfx.drawThickLine(x + radius, y + radius / 4, x + radius, y + radius, lineWidth);
        Gfx.setColor(0xFFFFFFFF);
    }

    /**
     * Returns false when elapsed is outside 0 to 1000 so callers free the slot. step rises from 0
     * to 7 over 500 ms, falls to 5 by 750 ms, and returns to 7 by 1000: elapsed 250 gives 3, 625
     * gives 6, and 875 gives 6.
     */
    private static boolean drawPulse(int x, int y, int elapsed) {
        if (elapsed < 0 || elapsed > 1000) return false;
        int step;
        if (elapsed < 500) {
            step = (elapsed * 7) / 500;
        } else if (elapsed < 750) {
            step = 7 - ((elapsed - 500) << 1) / 250;
        } else {
            step = 5 + ((elapsed - 750) << 1) / 250;
        }
        // Ring 7 - step is drawn at 255, its neighbours at 96, rings past 8 - step are skipped and
        // the rest are drawn at 16. At step 3, ring 4 is brightest, rings 3 and 5 are 96, rings 6
        // and 7 are skipped and rings 0 to 2 are 16. Radius grows 16 per ring in the first half
        // and 8 per ring after, with a line width of 2 × ring.
        for (int ring = 0; ring < 8; ring++) {
            int alpha = 16;
            if (ring == 7 - step) alpha = 255;
            if (ring == 6 - step) alpha = 96;
            if (ring == 8 - step) alpha = 96;
            if (ring > 8 - step) alpha = 0;
            if (alpha == 0) continue;
            int color = 0x00FFFFFF + (alpha << 24);
            if (elapsed < 500) {
                drawCrosshair(x, y, color, 4 + (ring << 4), ring << 1);
            } else {
                drawCrosshair(x, y, color, 8 + (ring << 3), ring << 1);
            }
        }
        return true;
    }

    /**
     * Finds the first camera whose state equals kind, or, for kind -1, the first camera with state
     * above 0 that is under attack. It writes its image pixel to pos and eases the view to a point
     * a quarter of the viewport height toward the map's vertical middle, clamped to the image.
     * With a 320-pixel viewport a camera at y 100 gives a target y of 180 and returns 1. No match
     * returns 1 and leaves pos unchanged.
     */
    public static int snapToMarker(int kind, int[] pos) {
        int index = 0;
        while (index < GameScreen.cameraCount) {
            if (GameScreen.cameras[index].state == kind || (kind == -1 && GameScreen.cameras[index].state > 0 && GameScreen.cameras[index].underAttack)) {
                int latPix = (int) ((GameScreen.cameras[index].lat - northLat) / (southLat - northLat) * 65536.0F);
                int lonPix = (int) ((GameScreen.cameras[index].lng - westLon) / (eastLon - westLon) * 65536.0F);
                int screenX = (lonPix * mapImage.getWidth()) >> 16;
                int screenY = (latPix * mapImage.getHeight()) >> 16;
                pos[0] = screenX;
                pos[1] = screenY;
                int shift = Viewport.height / 4;
                // A camera in the top half gets a negative shift, so the target moves down; a
                // camera in the bottom half moves up and the method returns -1.
                if (screenY < mapImage.getHeight() / 2) shift = -shift;
                int targetY = MathUtil.max(0, MathUtil.min(mapImage.getHeight() - 1, screenY - shift));
                if (screenX >= 0 && screenX < mapImage.getWidth() && targetY >= 0 && targetY < mapImage.getHeight()) {
                    mapCanvas.easeTo(screenX, targetY);
                    cursorX = screenX;
                    cursorY = targetY;
                }
                // Gives the sign of the shift applied, 1 or -1, through MathUtil.sign. A viewport
                // under 4 pixels tall makes shift zero, and so the result.
                return -MathUtil.sign(shift);
            } else {
                ++index;
            }
        }
        return 1;
    }
}
