/**
 * Builds the menu and info screens and turns their input into game actions. initMenus must run
 * first, because showScreen, runMenuAction and update use the widgets it creates. showScreen
 * attaches the widgets for one screen id to the shared main view. handleKey and handlePointer turn
 * input into a command id, and runMenuAction acts on it: it flips flags in GameScreen and
 * MapController, relabels the shared toggle items and queues screen pushes and pops on Clock.
 * update keeps the scroll arrows in step with the scroller on the info screens, and paint draws
 * the frame beneath the view.
 */
public final class MenuScreens {

    /**
     * Its cycling value, state.values[1], becomes part of levelRow when command 34 runs.
     */
    private static CyclingLabel levelEntry;

    private static CyclingLabel tutorialEntry;

    private static CyclingLabel testEntry;

    private static GridLayout mainMenu;

    public static GridLayout optionsMenu;

    private static GridLayout locationMenu;

    private static GridLayout loginMenu;

    private static GridLayout startMenu;

    /**
     * The toggle labels are created once at class load; initMenus and runMenuAction rewrite their
     * text to match the flag each one flips.
     */
    private static TextLabel showFpsItem = new TextLabel(49, 2, "SHOW FPS", 40);

    private static TextLabel debugScanItem = new TextLabel(56, 2, "DEBUG SCANNING", 40);

    static {
        new TextLabel(55, 2, "HACK GAME", 40);
    }

    private static TextLabel soundItem;

    private static TextLabel locationItem;

    private static TextLabel sessionItem;

    private static AnimatedSprite leftArrow;

    private static AnimatedSprite rightArrow;

    private static Scroller scrollView;

    private static TextLabel debugPrintsItem = new TextLabel(62, 2, "DEBUG PRINTS", 40);

    private static TextLabel serverTestItem = new TextLabel(71, 2, "DEBUG SERVER", 40);

    /**
     * Set false after the first key-mode show of each menu, so its first item is selected only
     * once.
     */
    private static boolean optionsFirstShow = true;

    private static boolean mainFirstShow = true;

    /**
     * Built on the first show of screen 31 or 32 and reused afterwards, so text formatted at that
     * first show stays as it was.
     */
    private static ScrollPane infoPanel = null;

    private static ScrollPane detailsPanel = null;

    public static void initMenus() {
        levelEntry = new CyclingLabel("LEVEL {}");
        // The origin offsets the cycling counter; runMenuAction later adds 12 to its value to form
        // levelRow for the level entry.
        levelEntry.setCount(120);
        tutorialEntry = new CyclingLabel("TUTORIAL {}");
        // 1 << 2 is 4 and 1 << 3 below is 8.
        tutorialEntry.setCount(1 << 2);
        testEntry = new CyclingLabel("TEST {}");
        testEntry.setCount(1 << 3);
        mainMenu = new GridLayout(2);
        mainMenu.axisLocked[0] = true;
        int itemWidth = Viewport.width - 32;
        // The first constructor argument of each TextLabel matches a command id handled in
        // runMenuAction; for example soundItem uses 45, the sound step command.
        mainMenu.addChild(new TextLabel(37, 2, ResourceLoader.getString(338), 40, itemWidth, 20));
        sessionItem = new TextLabel(61, 2, ResourceLoader.getString(344), 40, itemWidth, 20);
        mainMenu.addChild(sessionItem);
        // The sound label indexes strings 349 upward by GameScreen.soundLevel, so every reachable level
        // needs a matching string; level 1 reads string 350.
        soundItem = new TextLabel(45, 2, ResourceLoader.getString(349 + GameScreen.soundLevel), 40, itemWidth, 20);
        mainMenu.addChild(soundItem);
        String locationLabel = ResourceLoader.getString(342);
        // String 343 means on and 342 means off. showScreen and command 60 make the same choice,
        // so all three places must use the same pair.
        if (GameScreen.locationOn) {
            locationLabel = ResourceLoader.getString(343);
        }
        // locationItem switches location tracking on and off; showScreen and the toggle action
        // refresh its label.
        locationItem = new TextLabel(60, 2, locationLabel, 40, itemWidth, 20);
        mainMenu.addChild(locationItem);
        mainMenu.addChild(new TextLabel(43, 2, ResourceLoader.getString(347), 40, itemWidth, 20));
        mainMenu.addChild(new TextLabel(36, 2, ResourceLoader.getString(348), 40, itemWidth, 20));
        optionsMenu = new GridLayout(2);
        optionsMenu.axisLocked[0] = true;
        optionsMenu.addChild(new TextLabel(37, 2, ResourceLoader.getString(337), 40, itemWidth, 20));
        optionsMenu.addChild(new TextLabel(54, 2, ResourceLoader.getString(340), 40, itemWidth, 20));
        // The same soundItem instance sits in both mainMenu and optionsMenu, so one label update
        // shows in both.
        optionsMenu.addChild(soundItem);
        optionsMenu.addChild(new TextLabel(43, 2, ResourceLoader.getString(347), 40, itemWidth, 20));
        optionsMenu.addChild(new TextLabel(39, 2, ResourceLoader.getString(341), 40, itemWidth, 20));
        startMenu = new GridLayout();
        startMenu.axisLocked[0] = true;
        startMenu.addChild(levelEntry);
        // START sends command 34 and START TEST sends command 63, which build levelRow from
        // levelEntry and testEntry.
        startMenu.addChild(new TextLabel(34, 2, "START", 20, 0, 20));
        startMenu.addChild(testEntry);
        startMenu.addChild(new TextLabel(63, 2, "START TEST", 20, 0, 20));
        // Each toggle label is chosen from its flag's current value, so a rebuilt menu shows the
        // state already in force.
        if (!GameScreen.showFps) {
            showFpsItem.label = "SHOW FPS";
        } else {
            showFpsItem.label = "HIDE FPS";
        }
        startMenu.addChild(showFpsItem);
        if (!MapController.manualPosition) {
            debugScanItem.label = "DEBUG SCANNING";
        } else {
            debugScanItem.label = "STOP DBG SCAN";
        }
        startMenu.addChild(debugScanItem);
        if (!MapController.showGpsInfo) {
            debugPrintsItem.label = "DEBUG PRINTS";
        } else {
            debugPrintsItem.label = "DEBUG PRINTS OFF";
        }
        startMenu.addChild(debugPrintsItem);
        if (!GameScreen.useTestServer) {
            serverTestItem.label = "SERVER TEST";
        } else {
            serverTestItem.label = "SERVER TEST OFF";
        }
        startMenu.addChild(serverTestItem);
        // These two send commands 58 and 65: reopening the location screen and resetting the play
        // field over a range of rows.
        startMenu.addChild(new TextLabel(58, 4, "Change location", 20));
        startMenu.addChild(new TextLabel(65, 4, "LOAD LEVELS", 20));
        locationMenu = new GridLayout(4);
        locationMenu.axisLocked[0] = true;
        // Commands 196 to 202 become GameScreen.currentArea as command - 196; for example 200
        // gives area 4.
        locationMenu.addChild(new TextLabel(196, 2, "LONDON 1", 20));
        locationMenu.addChild(new TextLabel(197, 2, "LONDON 2", 20));
        locationMenu.addChild(new TextLabel(198, 2, "LONDON 3", 20));
        locationMenu.addChild(new TextLabel(199, 2, "LONDON 4", 20));
        locationMenu.addChild(new TextLabel(200, 2, "STOCKHOLM", 20));
        locationMenu.addChild(new TextLabel(201, 2, "OFFLINE", 20));
        locationMenu.addChild(new TextLabel(202, 2, "HELSINKI", 20));
        loginMenu = new GridLayout(4);
        loginMenu.axisLocked[0] = true;
        loginMenu.addChild(new TextLabel(51, 2, "LOGIN", 20));
        loginMenu.addChild(new TextLabel(53, 2, "OFFLINE", 20));
    }

    /**
     * Attaches the widgets for one screen id to ScreenViews.mainView; ids not listed add nothing.
     */
    public static void showScreen(int screen) {
        switch (screen) {
            case 6:
                ScreenViews.reset();
                ScreenViews.mainView.attachAt(loginMenu, 32768, 32768);
                // The title is centred vertically in a 53-pixel band; a font height of 13 gives an
                // offset of 20.
                ScreenViews.mainView.attachAnchored(new TextWidget(3, "LOCATION"), 32768, 0, 0, (53 - Gfx.getFontHeight(3)) / 2);
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                break;
            case 8:
                ScreenViews.reset();
                ScreenViews.mainView.attachAt(locationMenu, 32768, 32768);
                ScreenViews.mainView.attachAnchored(new TextWidget(3, "LOCATION"), 32768, 0, 0, (53 - Gfx.getFontHeight(3)) / 2);
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                break;
            case 24:
            case 30:
                String locationLabel = ResourceLoader.getString(342);
                if (GameScreen.locationOn) {
                    locationLabel = ResourceLoader.getString(343);
                }
                locationItem.label = locationLabel;
                // String 345 is shown unless currentArea is 5, when it is 344; command 61 switches
                // the label the same way.
                sessionItem.label = ResourceLoader.getString(345);
                if (GameScreen.currentArea == 5) {
                    sessionItem.label = ResourceLoader.getString(344);
                }
                soundItem.label = ResourceLoader.getString(349 + GameScreen.soundLevel);
                ScreenViews.reset();
                // Both ids are commands handled in runMenuAction: 35 saves progress and opens a
                // dialog, and 37 goes back.
                ScreenViews.setSoftKey(35, 37);
                if (screen == 24) {
                    ScreenViews.mainView.attachAt(mainMenu, 32768, 32768);
                    ScreenViews.mainView.attachAnchored(new TextWidget(3, ResourceLoader.getString(334)), 32768, 0, 0, (21 - Gfx.getFontHeight(2)) / 2);
                }
                if (screen == 30) {
                    ScreenViews.mainView.attachAt(optionsMenu, 32768, 32768);
                    ScreenViews.mainView.attachAnchored(new TextWidget(3, ResourceLoader.getString(335)), 32768, 0, 0, (21 - Gfx.getFontHeight(2)) / 2);
                }
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                // With key input the first item of each menu is selected once, on its first
                // show only, so later visits keep the previous selection.
                if (GameScreen.keyMode) {
                    if (mainFirstShow) {
                        mainMenu.selectFirst();
                        mainFirstShow = false;
                    }
                    if (optionsFirstShow) {
                        optionsMenu.selectFirst();
                        optionsFirstShow = false;
                    }
                }
                break;
            case 31:
            case 32:
                // The application name, version and vendor come from platform properties and fill
                // the template of string 322 on the info screen only.
                String nameText = (String) Platform.getProperty("MIDlet-Name");
                String versionText = (String) Platform.getProperty("MIDlet-Version");
                String vendorText = (String) Platform.getProperty("MIDlet-Vendor");
                String[] infoArgs = new String[] {
                        nameText, versionText, vendorText
                };
                int[] iconIndices = new int[] {
                        89, 90, 91, 92, 93, 94, 95, 96, 97, 98
                };
                // The ten icon indices 89 to 98 are set on the shared formatter before any markup
                // here is rendered.
                GameScreen.formatter.iconIndices = iconIndices;
                TextLayout textLayout;
                // Each panel is built only while its cache field is null. A new Scroller still
                // wraps the cached panel on every show, so the scroll position starts fresh.
                if (screen == 31 && infoPanel == null) {
                    textLayout = new TextLayout();
                    textLayout.setFont(4);
                    String infoText = TextTemplate.format(322, infoArgs);
                    GameScreen.formatter.renderMarkup(textLayout, infoText);
                    infoPanel = new ScrollPane(textLayout, 8, Viewport.width - 16);
                } else if (screen == 32 && detailsPanel == null) {
                    textLayout = new TextLayout();
                    textLayout.setFont(4);
                    GameScreen.formatter.renderMarkup(textLayout, ResourceLoader.getString(325));
                    GameScreen.formatter.renderMarkup(textLayout, ResourceLoader.getString(327));
                    GameScreen.formatter.renderMarkup(textLayout, ResourceLoader.getString(328));
                    detailsPanel = new ScrollPane(textLayout, 8, Viewport.width - 16);
                }
                if (screen == 31) {
                    scrollView = new Scroller(infoPanel).setSpeed(32768);
                } else {
                    scrollView = new Scroller(detailsPanel).setSpeed(32768);
                }
                // The scroller is 94 pixels shorter than the viewport and the border 88 shorter.
                // With the border at y 29 and the scroller at y 32, the scroller sits 3 pixels
                // inside it at the top and bottom; a 320-pixel-high viewport gives a border of 232
                // and a scroller of 226.
                scrollView.setSize(Viewport.width - 16, Viewport.height - 21 - 21 - 16 - 30 - 6);
                scrollView.pack();
                ColorPanel border = new Border();
                border.setSize(Viewport.width - 16, Viewport.height - 21 - 21 - 16 - 30);
                border.pack();
                ScreenViews.reset();
                // In key mode the back label is removed below; the soft key takes its back action.
                if (GameScreen.keyMode) {
                    ScreenViews.setSoftKey(37, 37);
                }
                ScreenViews.mainView.attachAnchored(border, 32768, 0, 0, 29);
                ScreenViews.mainView.attachAnchored(scrollView, 32768, 0, 0, 32);
                int labelWidth = Viewport.width - 16;
                TextLabel backLabel = new TextLabel(37, 2, ResourceLoader.getString(336), 20, labelWidth, 0);
                ScreenViews.mainView.attachAnchored(backLabel, 32768, 65536, 0, -29);
                // The arrows are created anew on every show; update switches their visibility from
                // the scroll fraction.
                leftArrow = new AnimatedSprite(47, 4, 8).enablePingPong();
                ScreenViews.mainView.attachAnchored(leftArrow, 32768, 65536, 0, -63);
                rightArrow = new AnimatedSprite(47, 4, 8, 1).enablePingPong();
                ScreenViews.mainView.attachAnchored(rightArrow, 32768, 0, 0, 33);
                if (screen == 31) {
                    ScreenViews.mainView.attachAnchored(new TextWidget(3, ResourceLoader.getString(323)), 32768, 0, 0, (21 - Gfx.getFontHeight(3)) / 2);
                }
                if (screen == 32) {
                    ScreenViews.mainView.attachAnchored(new TextWidget(3, ResourceLoader.getString(324)), 32768, 0, 0, (21 - Gfx.getFontHeight(3)) / 2);
                }
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                // In key mode there is no back label; it is added first so layout matches, then
                // removed.
                if (GameScreen.keyMode) {
                    ScreenViews.mainView.removeChild(backLabel);
                }
                break;
            case 34:
                ScreenViews.reset();
                ScreenViews.setSoftKey(37, 37);
                ScreenViews.mainView.attachAt(startMenu, 32768, 32768);
                ScreenViews.mainView.attachAnchored(new TextWidget(3, ResourceLoader.getString(334)), 32768, 0, 0, (53 - Gfx.getFontHeight(3)) / 2);
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                // Unlike the main and options menus, the start menu selects its first item on
                // every key-mode show.
                if (GameScreen.keyMode) {
                    startMenu.selectFirst();
                    break;
                }
                break;
        }
    }

    /**
     * A press (event 48) of action 10 always maps to command 0 and of action 11 to
     * ScreenViews.softKeyCommand; any other key is resolved by the main view.
     */
    public static void handleKey(int screen, int event, int action) {
        boolean pressed = event == 48;
        boolean rightSoftKey = action == 11;
        int command;
        if (pressed && action == 10) {
            command = 0;
        } else if (pressed && rightSoftKey) {
            command = ScreenViews.softKeyCommand;
        } else {
            command = ScreenViews.mainView.handleKey(event, action);
        }
        runMenuAction(screen, command);
    }

    public static void handlePointer(int screen, int event, int x, int y) {
        // Pointer input has no soft-key shortcut; the main view alone picks the command.
        int command = ScreenViews.mainView.handlePointer(event, x, y);
        runMenuAction(screen, command);
    }

    /**
     * Dispatches on the command id; screen is the screen the input came from and is used only
     * by command 37.
     */
    private static void runMenuAction(int screen, int command) {
        switch (command) {
            case 32:
                // Command 32 pops one screen with no other change.
                Clock.enqueuePopOne();
                break;
            case 33:
                // Each dialog command builds its choice screen first and then pushes screen 33.
                Dialog.buildChoiceScreen(3, ResourceLoader.getString(356), 36, 35);
                Clock.enqueuePush(33);
                break;
            case 34:
                GameScreen.currentArea = 5;
                // levelRow is a row offset: levels start at 12, tutorials at 8 and tests at 0, each
                // plus that entry's cycling value.
                GameScreen.levelRow = 12 + levelEntry.state.values[1];
                Clock.enqueuePush(25);
                break;
            case 35:
                GameScreen.saveProgress();
                Dialog.buildChoiceScreen(5, ResourceLoader.getString(355), 36, 35);
                Clock.enqueuePush(33);
                break;
            case 36:
                Clock.enqueuePush(31);
                break;
            case 37:
                // Selection is reset only when leaving the main or options screen, so both menus
                // open on their first item next time.
                if (screen == 30 || screen == 24) {
                    optionsMenu.selectFirst();
                    mainMenu.selectFirst();
                }
                // Key states and both map flags are cleared before the pop, so the screen below
                // starts without stale input or map state.
                KeyStates.clearStates();
                MapController.initialized = false;
                MapController.mapLoaded = false;
                Clock.enqueuePopOne();
                break;
            case 38:
                Clock.enqueuePush(22);
                break;
            case 39:
                Dialog.buildChoiceScreen(8, ResourceLoader.getString(360), 36, 35);
                Clock.enqueuePush(33);
                break;
            case 40:
                Dialog.buildChoiceScreen(4, ResourceLoader.getString(358), 36, 35);
                Clock.enqueuePush(33);
                break;
            case 42:
                Clock.enqueuePush(25);
                break;
            case 43:
                Clock.enqueuePush(32);
                break;
            case 44:
                Dialog.buildChoiceScreen(1, ResourceLoader.getString(357), 36, 35);
                Clock.enqueuePush(33);
                break;
            case 45:
                // The next step becomes the sound level; level 1 also plays step 2 before applying the
                // volume.
                GameScreen.soundLevel = SoundPlayer.nextStep();
                // Sound level 1 plays sound 2 before the volume is applied; the label then reads
                // string 349 plus the new level, as in initMenus.
                if (GameScreen.soundLevel == 1) SoundPlayer.playSound(2);
                SoundPlayer.applyVolume();
                soundItem.label = ResourceLoader.getString(349 + GameScreen.soundLevel);
                break;
            case 48:
                Clock.enqueuePush(34);
                break;
            case 49:
                GameScreen.showFps = !GameScreen.showFps;
                if (!GameScreen.showFps) {
                    showFpsItem.label = "SHOW FPS";
                } else {
                    showFpsItem.label = "HIDE FPS";
                }
                break;
            case 50:
                GameScreen.currentArea = 5;
                GameScreen.levelRow = 8 + tutorialEntry.state.values[1];
                Clock.enqueuePush(25);
                break;
            case 54:
                Dialog.buildChoiceScreen(2, ResourceLoader.getString(359), 36, 35);
                Clock.enqueuePush(33);
                break;
            case 55:
                GameScreen.levelRow = 1;
                Clock.enqueuePush(25);
                break;
            case 56:
                MapController.manualPosition = !MapController.manualPosition;
                if (!MapController.manualPosition) {
                    debugScanItem.label = "DEBUG SCANNING";
                } else {
                    debugScanItem.label = "STOP DBG SCAN";
                }
                break;
            case 58:
                // Two screens are popped before screen 8, the location menu, is pushed; the map
                // and hint flags are cleared so the next location starts fresh.
                Clock.enqueuePopOne();
                Clock.enqueuePopOne();
                MapController.initialized = false;
                MapController.mapLoaded = false;
                HintManager.finished = false;
                Clock.enqueuePush(8);
                break;
            case 60:
                GameScreen.locationOn = !GameScreen.locationOn;
                String locationLabel = ResourceLoader.getString(342);
                if (GameScreen.locationOn) {
                    locationLabel = ResourceLoader.getString(343);
                }
                // Turning tracking off stops the existing tracker only when location is supported.
                if (!GameScreen.locationOn) {
                    if (DeviceInfo.supportsLocation()) {
                        DeviceInfo.locationTracker.stop();
                    }
                } else {
                    // A new tracker is created and started each time tracking is turned on.
                    if (DeviceInfo.supportsLocation()) {
                        if (DeviceInfo.supportsLocation()) {
                            DeviceInfo.locationTracker = new LocationTracker();
                        }
                        if (DeviceInfo.supportsLocation()) {
                            DeviceInfo.locationTracker.start();
                        }
                    } else {
                        // Without location support a text dialog is shown, and the flag and label
                        // are forced back to off, so the toggle never stays on.
                        Dialog.buildTextScreen(21, ResourceLoader.getString(544), ResourceLoader.getString(336));
                        Clock.enqueuePush(33);
                        GameScreen.locationOn = false;
                        locationLabel = ResourceLoader.getString(342);
                    }
                }
                locationItem.label = locationLabel;
                break;
            case 61:
                mainMenu.selectFirst();
                MapController.initialized = false;
                MapController.mapLoaded = false;
                HintManager.finished = false;
                // Area 5 switches to area 4: pendingState becomes 24 and screen 5 is pushed. Any
                // other area switches to area 5 and pushes screen 22. Both paths pop one screen
                // and then call enqueuePop(12).
                if (GameScreen.currentArea == 5) {
                    sessionItem.label = ResourceLoader.getString(345);
                    GameScreen.currentArea = 4;
                    MapController.initialized = false;
                    MapController.mapLoaded = false;
                    GameScreen.pendingState = 24;
                    Clock.enqueuePopOne();
                    Clock.enqueuePop(12);
                    Clock.enqueuePush(5);
                } else {
                    sessionItem.label = ResourceLoader.getString(344);
                    GameScreen.currentArea = 5;
                    MapController.initialized = false;
                    MapController.mapLoaded = false;
                    Clock.enqueuePopOne();
                    Clock.enqueuePop(12);
                    Clock.enqueuePush(22);
                }
                break;
            case 62:
                MapController.showGpsInfo = !MapController.showGpsInfo;
                if (!MapController.showGpsInfo) {
                    debugPrintsItem.label = "DEBUG PRINTS";
                } else {
                    debugPrintsItem.label = "DEBUG PRINTS OFF";
                }
                break;
            case 63:
                GameScreen.currentArea = 5;
                GameScreen.levelRow = testEntry.state.values[1];
                Clock.enqueuePush(25);
                break;
            case 65:
                // Resets the play field once for each levelRow from 8 to 131, that is 124 rows.
                for (int row = 8; row < 8 + 124; row++) {
                    GameScreen.levelRow = row;
                    PlayField.reset();
                }
                break;
            case 71:
                GameScreen.useTestServer = !GameScreen.useTestServer;
                // Turning the test server off changes only the label. Turning it on also resets
                // the area and retry count, pops two screens, clears both views and pushes screen
                // 9.
                if (!GameScreen.useTestServer) {
                    serverTestItem.label = "SERVER TEST";
                } else {
                    GameScreen.currentArea = 0;
                    GameScreen.retryCount = 0;
                    Clock.enqueuePopOne();
                    Clock.enqueuePopOne();
                    ScreenViews.mainView.clearChildren();
                    ScreenViews.secondaryView.clearChildren();
                    MapController.initialized = false;
                    MapController.mapLoaded = false;
                    Clock.enqueuePush(9);
                    serverTestItem.label = "SERVER TEST OFF";
                }
                break;
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
                // For example, command 202 sets area 6. Every location choice resets retryCount
                // and pushes screen 9.
                GameScreen.currentArea = command - 196;
                GameScreen.retryCount = 0;
                Clock.enqueuePush(9);
                break;
            case 133:
            case 134:
                // Commands 133 and 134 only reset the options menu selection.
                optionsMenu.selectFirst();
                break;
        }
    }

    public static void update(int screen) {
        // The view ticks on every screen. scrollView is set only by showScreen for screens 31 and
        // 32, so those screens must be shown before they are updated.
        ScreenViews.mainView.tick();
        if (screen == 31 || screen == 32) {
            // The scroll fraction runs from 0 to 65536. At 0 only leftArrow shows, at 65536 only
            // rightArrow shows, and between them both show.
            if (scrollView.getScrollFraction() < 65536) {
                leftArrow.setVisible(true);
            } else {
                leftArrow.setVisible(false);
            }
            if (scrollView.getScrollFraction() > 0) {
                rightArrow.setVisible(true);
            } else {
                rightArrow.setVisible(false);
            }
        }
    }

    public static void paint(int screenId) {
        // Background, selection and frame are drawn before the view, so the view paints over them.
        MenuRenderer.drawBackground();
        MenuRenderer.drawSelection();
        MenuRenderer.drawDefaultFrame();
        ScreenViews.mainView.paint(0, 0);
        // Every screen except the two scrolling info screens ends with clearBackground after the
        // view has painted.
        if (screenId != 32 && screenId != 31) {
            MenuRenderer.clearBackground();
        }
    }
}
