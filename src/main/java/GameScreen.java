/**
 * Runs a game client as a numbered state machine. Each callback inherited from Clock gets the
 * current state number and branches on it: onPrepare picks the resource blocks and handles dialog
 * results, onEnter builds views and sends requests, onKey and onPointer route input, onTick polls
 * the network and advances timers, and onPaint and paintLayer draw. Moves between states are
 * queued through Clock push, pop and swap calls. Login runs through states 13, 14, 15 and 7, then
 * 16 and 9 fetch cameras and markers, which parseTag writes into shared static arrays before the
 * map states 19–23 take over. Play runs through 25–28, and saveProgress and loadProgress keep the
 * profile, scores and the last camera list in one fixed field order.
 */
public final class GameScreen extends Clock {

    /**
     * Set by the constructor to the most recently built screen.
     */
    public static GameScreen instance;

    public static boolean showFps;

    /**
     * Incremented on each location event (event 33); lastFixTime, latitude, longitude and accuracy
     * are refreshed in the same branch of onEvent and nowhere else in this class.
     */
    public static int fixCount;
    public static int frameTimer;
    public static float latitude, longitude;
    public static int accuracy;
    public static long lastFixTime;
    /**
     * Stamped with Platform.elapsedMillis on every pointer event and on every key event except
     * codes 50 and 51, which return before reaching the stamp.
     */
    public static long lastEventTime = 0L;

    /**
     * Last pointer position. After a press or move it first holds the raw point, then, for every
     * event except 66, the point after the rotation conversion in onPointer.
     */
    public static int pointerX, pointerY;
    /**
     * True after any handled key, false after any pointer event. Menus use it to decide whether to
     * preselect their grid, and leaving state 26 for the pause screen clears path mode only while
     * it is true.
     */
    public static boolean keyMode = true;
    private long lastFrameTime;

    /**
     * When set and the area is neither 5 nor 6, the location fetch in state 9 asks the alternate
     * host for a fixed test document instead of the session-based request.
     */
    public static boolean useTestServer = false;

    /**
     * Cameras from the last parsed response. Only the first cameraCount entries are current, and
     * the 128 capacity matches the cap that parseTag enforces when storing.
     */
    public static CameraSite[] cameras = new CameraSite[128];
    /**
     * Camera list from before the latest parse. snapshotCameras fills it, and so does loadProgress
     * from the save, which lets the first fetch after start-up be compared with the saved list.
     */
    private static CameraSite[] previousCameras = new CameraSite[128];
    public static int cameraCount = 0;
    private static int previousCameraCount;
    /**
     * Number of camera tags seen in the last parse. It can exceed 128 because parseTag counts tags
     * it no longer stores; state 20 also uses it as an index into cameras.
     */
    public static int parsedCameraCount;

    /**
     * Markers from the last parse. markerCount is the stored count capped at 128, and
     * markerParseCount is the raw count from the tag walk.
     */
    public static Marker[] markers = new Marker[128];
    private static Marker[] previousMarkers = new Marker[128];
    public static int markerCount;
    private static int markerParseCount;
    /**
     * Indices into cameras, filled by computeChangedCameras; only the first changedCount entries
     * are meaningful.
     */
    public static int[] changedCameras = new int[128];
    public static int changedCount;

    /**
     * Selects both the endpoint and the map image. 5 is the offline mode that isOnline tests, 6
     * sends requests to the alternate host, login success sets 4, and an area tag sets 0–4 or 6.
     */
    public static int currentArea = 0;
    /**
     * Read when the terms choice is cancelled in state 5: values 22 and 24 make the game fetch
     * offline. It is then set to 6.
     */
    public static int pendingState;

    /**
     * The single HTTP request shared by login, location fetch and result posting. It is created
     * lazily and set to null after an authentication failure, so the next send builds a fresh one.
     */
    private HttpRequest connection = null;
    /**
     * Receives a copy of the finished response body in pollResponse; Tween.parse reads it from
     * there.
     */
    private ByteStream responseBuffer = new ByteStream();
    /**
     * Whether the result request in state 10 was sent. When polling finds the connection idle, it
     * chooses between score screens 11 and 12.
     */
    private boolean hackAccepted;
    /**
     * Set by any login failure other than a 401 or a missing session key. It makes state 17 show
     * dialog 18 and drop the connection instead of showing dialog 13.
     */
    private boolean authFailed;

    /**
     * Set when a location fetch gets a 401. The login chain then pops back to the state that
     * pushed it instead of going on to a new fetch, and further login failures offer a retry
     * choice.
     */
    static boolean needsRelogin;
    /**
     * Counts 401 replies to the location fetch. Dispatch 100 and a normal pass through state 16
     * reset it.
     */
    static int retryCount;

    public static int failedScans, failedHacks;

    public static int soundLevel, score, carriedCharges;
    public static int levelIndex;
    public static int siteIndex;
    public static int pickedSiteIndex;
    public static boolean introSeen;
    static boolean termsAccepted;
    /**
     * True only while state 28 is ticking; the key handler in state 28 checks it before allowing a
     * skip.
     */
    public static boolean timerActive = false;
    /**
     * Timer for state 28: it starts at 0, each tick adds 20, and at 6000 the state swaps to 27.
     */
    public static int progress;
    public static boolean locationOn = false;

    public static int selectedCamera;
    /**
     * Reset to -1 before each parse; parsedCameraTotal is derived from it afterwards, and each new
     * camera is stamped with its value.
     */
    private static int areaIndex;
    public static int parsedCameraTotal;

    /**
     * Set when a found camera is confirmed in state 20, as that camera's state plus 12.
     */
    public static int levelRow = 0;
    /**
     * Overlay fade from 0 to 255, computed in the state 28 tick and drawn by paintLayer for that
     * state.
     */
    private static int fadeLevel;

    /**
     * awaitingInput, inputStartTime and inputAccepted record the result of the text entry screen
     * (events 96 and 97). States 14 and 15 act on it only after 500 elapsed units.
     */
    private boolean awaitingInput;
    private int inputStartTime;
    private boolean inputAccepted;
    /**
     * A fetch failure sets hasError and errorMessage; entering the map shows them in dialog 15,
     * and confirming that dialog clears hasError.
     */
    private static boolean hasError;
    private static String errorMessage;
    /**
     * Server message text. lastMessageText remembers the previous one, so a repeat does not raise
     * hasNewMessage again; confirming dialog 17 clears the flag.
     */
    private static String messageText;
    private static String lastMessageText;
    private static boolean hasNewMessage;
    /**
     * Status code taken from the HTTP status line of the last completed response.
     */
    private int httpStatus;
    /**
     * Set from the screen's width and height at start-up and on each resize. While true, onKey
     * swaps directional actions.
     */
    private boolean isLandscape;

    public static TextFormatter formatter;
    public static SpriteEffects renderer = new SpriteEffects();
    /**
     * Device id, login, password and session data. Requests build their URLs from it, and save and
     * load persist the first three.
     */
    private static ApiRequest profile;
    /**
     * Text for the state 1 message screen, laid out in onEnter and centred in onPaint.
     */
    private static TextLayout messageBox = new TextLayout();

    /**
     * Scratch array shared by onPointer (converted touch point) and onLoadProgress (rectangle for
     * each draw call), so its contents only last within one call.
     */
    private int[] touchCoords = new int[4];

    static {
        float[] fadeSteps = {0.05F, 0.05F, 0.1F, 0.2F, 0.4F, 0.8F, 1.0F, 1.0F};
        float[] scaleSteps = {1.0F, 1.0F, 1.0F, 1.2F, 1.2F, 1.5F, 1.5F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F,
                2.0F, 2.0F, 2.0F};
        levelIndex = 0;
        siteIndex = 0;
        messageText = "";
        lastMessageText = "";
        pickedSiteIndex = 0;
    }

    public GameScreen() {
        // Registered before the tables are built, so static code running after this line can reach
        // the screen.
        instance = this;
        new WaveTables();
        new WaveTables();
    }

    /**
     * Called before a state becomes active. It resets the required resource blocks and handles the
     * result of any dialog that was just closed, which it detects by a result code together with
     * Dialog.getCurrentScreen. Every path returns 0.
     */
    public final int onPrepare(int state, int dialogResult) {
        // The dialog state returns before clearRequired, so the blocks required by the state
        // beneath it stay in force.
        if (state == 33) {
            return 0;
        }
        clearRequired();
        requireBlock(1);
        requireBlock(16);
        requireBlock(3);
        requireBlock(15);
        // The map states also need block 5, and until the map is initialised they need the image
        // for the current area, for example area 4 needs image 86.
        if (state == 22 || state == 19 || state == 21 || state == 20 || state == 23) {
            requireBlock(5);
            if (!MapController.initialized) {
                requireImage(82 + currentArea);
            }
        }
        ScreenOrientation.resetOrientation();
        switch (state) {
        // Start-up. The formatter and profile must exist before resetProgress and loadProgress,
        // which write profile fields. The rank is read only after SiteTable.load and the load of
        // the save.
        case 0: {
            if (Gfx.getScreenWidth() > Gfx.getScreenHeight()) {
                isLandscape = true;
            } else {
                isLandscape = false;
            }
            (formatter = new TextFormatter()).fontIds = new int[]{2, 0, 0, 4, 5};
            formatter.sizeScale = 32768;
            ParticleSystem.reset();
            profile = new ApiRequest();
            Viewport.portrait = true;
            Viewport.refresh();
            SiteTable.load();
            MenuScreens.initMenus();
            // loadProgress calls resetProgress itself, so defaults remain for any field a failed
            // load never reaches.
            resetProgress();
            loadProgress();
            levelIndex = SiteTable.getRank();
            SoundPlayer.start(soundLevel);
            MapController.initialized = false;
            HintManager.finished = false;
            Clock.enqueuePush(2);
            return 0;
        }
        // Device id step. If the id is already known it goes straight to 13, then on to login
        // entry; result 12 keeps the state.
        case 3:
            requireBlock(4);
            if (dialogResult != 12) {
                if (profile.imei.equals("IMEI_NOT_SETTED")) {
                    // Result 10 on choice dialog 11 takes the platform's device id property when
                    // one exists. Result 11 takes the fixed placeholder. Either way the chain then
                    // moves on to 13.
                    if (dialogResult == 10 && Dialog.getCurrentScreen() == 11) {
                        Dialog.resetCurrentScreen();
                        Object property;
                        String imei;
                        if ((property = Platform.getProperty("com.nokia.mid.imei")) == null) {
                            imei = "AA-BBBBBB-CCCCCC-D-EE";
                        } else {
                            imei = (String) property;
                        }
                        profile.imei = imei;
                        Clock.enqueueSwap(13);
                        return 0;
                    }
                    if (dialogResult == 11 && Dialog.getCurrentScreen() == 11) {
                        Dialog.resetCurrentScreen();
                        profile.imei = "AA-BBBBBB-CCCCCC-D-EE";
                        Clock.enqueueSwap(13);
                    }
                    return 0;
                }
                Clock.enqueueSwap(13);
            }
            return 0;
        // Intro screen: builds the three-entry grid that onEnter places. Result 10 on dialog 5
        // saves and exits.
        case 4: {
            requireBlock(4);
            MenuRenderer.initMenu();
            (ActionDispatcher.grid = new GridLayout(4)).axisLocked[0] = true;
            int labelWidth = Viewport.width - 32;
            ActionDispatcher.grid.addChild(new TextLabel(66, 2, ResourceLoader.getString(329), 20, labelWidth, 20));
            ActionDispatcher.grid.addChild(new TextLabel(52, 2, ResourceLoader.getString(330), 20, labelWidth, 20));
            ActionDispatcher.grid.addChild(new TextLabel(67, 2, ResourceLoader.getString(331), 20, labelWidth, 20));
            ActionDispatcher.grid.pack();
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 5) {
                saveProgress();
                Dialog.resetCurrentScreen();
                Platform.requestExit();
            }
            return 0;
        }
        // Terms choice. With result 10, the menu is re-initialised if terms were never accepted,
        // otherwise it goes to the device id step. With result 11, it pops and, for pending states
        // 22 or 24, starts an offline fetch. With no result it pushes choice dialog 22.
        case 5:
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 22) {
                Dialog.resetCurrentScreen();
                if (!termsAccepted) {
                    MenuScene.initMenu();
                    return 0;
                }
                Clock.enqueueSwap(3);
                return 0;
            }
            if (dialogResult == 11 && Dialog.getCurrentScreen() == 22) {
                Dialog.resetCurrentScreen();
                Clock.enqueuePopOne();
                // With the area set to 5, state 9 skips the network and swaps straight to the map.
                if (pendingState == 22) {
                    currentArea = 5;
                    Clock.enqueuePush(9);
                }
                if (pendingState == 24) {
                    currentArea = 5;
                    Clock.enqueuePush(9);
                }
                pendingState = 6;
                return 0;
            }
            Dialog.buildChoiceScreen(22, ResourceLoader.getString(354), 36, 35);
            Clock.enqueuePush(33);
            return 0;
        // Main menu: clears needsRelogin so a login started from here runs the full chain, then
        // loads the rank thresholds once and builds the grid that onEnter attaches.
        case 6: {
            requireBlock(4);
            MenuRenderer.initMenu();
            needsRelogin = false;
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 12) {
                Dialog.resetCurrentScreen();
            }
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 5) {
                saveProgress();
                Dialog.resetCurrentScreen();
                Platform.requestExit();
            }
            if (MapController.rankThresholds == null) {
                MapController.rankThresholds = ResourceLoader.readInts(11);
            }
            (MenuRouter.grid = new GridLayout(4)).axisLocked[0] = true;
            int labelWidth = Viewport.width - 32;
            MenuRouter.grid.addChild(new TextLabel(51, 2, ResourceLoader.getString(364), 20, labelWidth, 20));
            MenuRouter.grid.addChild(new TextLabel(53, 2, ResourceLoader.getString(365), 20, labelWidth, 20));
            MenuRouter.grid.addChild(new TextLabel(57, 2, ResourceLoader.getString(366), 20, labelWidth, 20));
            MenuRouter.grid.pack();
            return 0;
        }
        // Login wait state. Its dialog results come from onTick: dialog 16 offers another login
        // attempt (result 10 re-enters the name) or going offline (result 11).
        case 7:
            requireBlock(4);
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 18) {
                Dialog.resetCurrentScreen();
                Clock.enqueuePop(12);
            }
            if (needsRelogin) {
                if (dialogResult == 10 && Dialog.getCurrentScreen() == 16) {
                    Dialog.resetCurrentScreen();
                    Clock.enqueueSwap(14);
                    return 0;
                }
                if (dialogResult == 11 && Dialog.getCurrentScreen() == 16) {
                    Dialog.resetCurrentScreen();
                    currentArea = 5;
                    Clock.enqueuePopOne();
                    return 0;
                }
            }
            return 0;
        // Location fetch. Offline mode skips the request and goes straight to the map; area 6 and
        // useTestServer use the alternate host. The reply is handled in onTick.
        case 9:
            if (connection == null) {
                connection = new HttpRequest();
            }
            if (currentArea != 5) {
                if (currentArea == 6) {
                    connection.sendGet("staging.example", "http://staging.example/secret/get_locations.php");
                    return 0;
                }
                if (!useTestServer) {
                    connection.sendGet("server.example",
                            new StringBuffer()
                            .append("http://server.example/device/get_locations")
                            .append(profile.buildSessionUrl()).toString());
                    return 0;
                }
                connection.sendGet("staging.example", "http://staging.example/secret/flash_test.xml");
                return 0;
            }
            Clock.enqueueSwap(22);
            return 0;
        case 11:
        case 12:
            requireBlock(4);
            ScoreScreen.prepare();
            ScoreScreen.build();
            return 0;
        // Name entry. If the input screen cannot be shown, a fixed login is stored and the chain
        // moves on to the password at once; otherwise onTick waits for event 96 or 97.
        case 14: {
            requireBlock(4);
            TextInputScreen.textBox.setTitle(ResourceLoader.getString(372));
            TextInputScreen.text = profile.login;
            TextInputScreen.limitSize();
            TextInputScreen.setInputMode(0);
            awaitingInput = false;
            if (!TextInputScreen.show()) {
                profile.login = "Calvin";
                Clock.enqueueSwap(15);
            }
            return 0;
        }
        // Password entry, in the same pattern as name entry; a fixed password is used when the
        // input screen cannot be shown, and the chain then goes on to the login request.
        case 15: {
            requireBlock(4);
            TextInputScreen.textBox.setTitle(ResourceLoader.getString(373));
            TextInputScreen.text = profile.password;
            TextInputScreen.limitSize();
            TextInputScreen.setInputMode(1);
            awaitingInput = false;
            if (!TextInputScreen.show()) {
                profile.password = "hobbes";
                Clock.enqueueSwap(7);
            }
            return 0;
        }
        // Login success. Progress, including the new profile, is saved first. During a relogin it
        // pops back to the fetch that pushed the login; otherwise it resets the retry count and
        // fetches.
        case 16:
            requireBlock(4);
            saveProgress();
            if (needsRelogin) {
                Clock.enqueuePopOne();
                return 0;
            }
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 21) {
                Dialog.resetCurrentScreen();
                Clock.enqueueSwap(9);
                return 0;
            }
            retryCount = 0;
            Clock.enqueueSwap(9);
            return 0;
        // Login failure screen. During a relogin it records the error for the map and pops.
        // Otherwise it shows dialog 18 for an authentication failure or dialog 13 for other
        // failures, and result 10 on either pops with 12.
        case 17:
            requireBlock(4);
            if (needsRelogin) {
                errorMessage = ResourceLoader.getString(374);
                hasError = true;
                Clock.enqueuePopOne();
                return 0;
            }
            if (dialogResult == 10 && (Dialog.getCurrentScreen() == 13 || Dialog.getCurrentScreen() == 18)) {
                Dialog.resetCurrentScreen();
                Clock.enqueuePop(12);
                return 0;
            }
            if (authFailed) {
                // A request still in progress is stopped before the reference is dropped.
                if (connection != null && connection.isBusy()) {
                    connection.setState(0);
                }
                connection = null;
                Dialog.buildTextScreen(18, ResourceLoader.getString(434), ResourceLoader.getString(336));
                Clock.enqueuePush(33);
                return 0;
            }
            Dialog.buildTextScreen(13, ResourceLoader.getString(370), ResourceLoader.getString(336));
            Clock.enqueuePush(33);
            return 0;
        // Found camera dialog. Confirming sets levelRow from the camera at index
        // parsedCameraCount, for example state 2 gives row 14, and replaces the dialog with the
        // start of play.
        case 20:
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 9) {
                Dialog.resetCurrentScreen();
                levelRow = cameras[parsedCameraCount].state + 8 + 4;
                Clock.enqueuePopOne();
                Clock.enqueuePush(25);
                break;
            }
            Dialog.buildTextScreen(9, new StringBuffer().append("{ac}Found camera!{n15}Camera id: ")
                    .append(cameras[parsedCameraCount].id).toString(), ResourceLoader.getString(336));
            Clock.enqueuePush(33);
            break;
        case 22:
        case 23:
            break;
        // Pause (30) shares the options handling of 24 but needs block 14 instead of 4 and stops
        // the main sound first.
        case 30:
            requireBlock(14);
            SoundPlayer.stopMain();
            // falls through
        case 24:
            if (state != 30) {
                requireBlock(4);
            }
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 21) {
                Dialog.resetCurrentScreen();
            }
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 1) {
                saveProgress();
                Dialog.resetCurrentScreen();
            }
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 5) {
                saveProgress();
                Dialog.resetCurrentScreen();
                Platform.requestExit();
            }
            // Dialog 2 restarts play: it pops the pause or options state and swaps the state
            // beneath it to 25. Dialog 8 pops twice.
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 2) {
                MenuScreens.optionsMenu.selectFirst();
                saveProgress();
                Dialog.resetCurrentScreen();
                Clock.enqueuePopOne();
                Clock.enqueueSwap(25);
            }
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 8) {
                MenuScreens.optionsMenu.selectFirst();
                saveProgress();
                Dialog.resetCurrentScreen();
                Clock.enqueuePopOne();
                Clock.enqueuePopOne();
            }
            return 0;
        // Round setup: clears map, rank and bonus flags and the play field, then moves straight on
        // to the running state 26.
        case 25:
            requireBlock(14);
            MapController.initialized = false;
            MapController.mapLoaded = false;
            SiteTable.rankRaised = false;
            ScoreScreen.siteBonus = 0;
            PlayField.reset();
            Clock.enqueueSwap(26);
            return 0;
        case 26:
            requireBlock(14);
            return 0;
        // Round end: saves, then posts the result (state 10) only when online and the round was
        // won; otherwise it goes to score screen 11.
        case 27:
            requireBlock(14);
            saveProgress();
            SoundPlayer.playSound(2);
            if (currentArea != 5 && PlayField.won) {
                Clock.enqueueSwap(10);
                return 0;
            }
            Clock.enqueueSwap(11);
            return 0;
        // Timed phase: progress and fade restart from zero each time the state is prepared.
        case 28:
            requireBlock(14);
            progress = 0;
            fadeLevel = 0;
            return 0;
        case 31:
        case 32:
            requireBlock(4);
            requireBlock(13);
            return 0;
        case 34:
            requireBlock(4);
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 3) {
                Dialog.resetCurrentScreen();
            }
            if (dialogResult == 10 && Dialog.getCurrentScreen() == 4) {
                Dialog.resetCurrentScreen();
            }
            return 0;
        default:
            return 0;
        }
        // Reached only by states that break out of the switch (20, 22, 23). Dismissing dialog 15
        // or 17 clears its flag so the map does not show the same error or message again.
        if (dialogResult == 10 && Dialog.getCurrentScreen() == 19) {
            Dialog.resetCurrentScreen();
        }
        if (dialogResult == 10 && Dialog.getCurrentScreen() == 20) {
            Dialog.resetCurrentScreen();
        }
        if (dialogResult == 10 && Dialog.getCurrentScreen() == 15) {
            Dialog.resetCurrentScreen();
            hasError = false;
        }
        if (dialogResult == 10 && Dialog.getCurrentScreen() == 17) {
            Dialog.resetCurrentScreen();
            hasNewMessage = false;
        }
        return 0;
    }

    /**
     * Only leaving the pause state (30) has an effect; every other state returns through the
     * default branch.
     */
    public final void onExit(int state) {
        switch (state) {
        case 30:
            // The pop has already taken the pause off, so the top is the state it returns to; an
            // exit resumes nothing.
            switch (Platform.exitRequested ? 0 : Clock.top()) {
            case 25:
            case 26:
            case 27:
            case 28:
                SoundPlayer.replay();
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Called when a state becomes current. States 19–21 are skipped entirely, and most cases
     * return straight away, so the default break only ends the switch.
     */
    public final void onEnter(int state) {
        if (state != 19 && state != 20 && state != 21) {
            switch (state) {
            case 1:
                // The layout width is four fifths of the screen, for example 192 on a 240-wide
                // screen.
                messageBox.reset();
                messageBox.setFont(1);
                formatter.renderMarkup(messageBox, ResourceLoader.getString(315));
                messageBox.layout((Gfx.getScreenWidth() << 2) / 5, false);
                break;
            case 2:
                // Hub state: sends the player to the intro on first run and to the main menu
                // otherwise; it never stays current.
                CameraSite.prefetchTable();
                ScreenViews.mainView.clearChildren();
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                if (!introSeen) {
                    Clock.enqueueSwap(4);
                    return;
                }
                Clock.enqueueSwap(6);
                return;
            case 3:
                ScreenViews.secondaryView.clearChildren();
                MenuRenderer.initMenu();
                // Without a device id it asks through choice dialog 11, whose result state 3's
                // prepare step handles.
                if (profile.imei.equals("IMEI_NOT_SETTED")) {
                    Dialog.buildChoiceScreen(11, ResourceLoader.getString(353), 36, 35);
                    Clock.enqueuePush(33);
                    return;
                }
                break;
            // Intro layout: top and bottom bars 21 high with 1-pixel rules, the grid ending 8
            // above the vertical centre and the scroll pane starting at the centre.
            case 4: {
                ScreenViews.mainView.clearChildren();
                ScreenViews.mainView.attachAt(new ColorPanel(-1, Viewport.width, 21), 32768, 0);
                ScreenViews.mainView.attachAnchored(new ColorPanel(-1, Viewport.width, 1), 32768, 0, 0, 22);
                ScreenViews.mainView.attachAt(new ColorPanel(-1, Viewport.width, 21), 32768, 65536);
                ScreenViews.mainView.attachAnchored(new ColorPanel(-1, Viewport.width, 1), 32768, 65536, 0, -23);
                ScreenViews.mainView.attachAnchored(new ImageWidget(45), 65536, 65536, 0, -21);
                ScreenViews.mainView.attachAt(new ImageWidget(3), 32768, 65536);
                ScreenViews.setSoftKey(35, 37);
                ScreenViews.mainView.attachAnchored(ActionDispatcher.grid, 32768, 0, 0,
                    Viewport.height / 2 - ActionDispatcher.grid.bounds[3] - 8);
                // Centres the title in the 21-high top bar, for example a font 13 high gives an
                // offset of 4.
                ScreenViews.mainView.attachAnchored(new TextWidget(3, ResourceLoader.getString(333)), 32768, 0, 0,
                    (21 - Gfx.getFontHeight(3)) / 2);
                TextLayout settingsLayout;
                (settingsLayout = new TextLayout()).setFont(4);
                settingsLayout.layout(Viewport.width - 32, false);
                formatter.renderMarkup(settingsLayout, ResourceLoader.getString(332));
                ScrollPane settingsPane = new ScrollPane(settingsLayout, 8, Viewport.width - 16);
                ScreenViews.mainView.attachAnchored(settingsPane, 32768, 0, 0, Viewport.height / 2);
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                // Only key users get a preselected entry, because touch users pick directly.
                if (keyMode) {
                    ScreenViews.mainView.selectChild(ActionDispatcher.grid);
                    ActionDispatcher.grid.selectFirst();
                }
                return;
            }
            case 5:
                MenuScene.layoutOverlay();
                return;
            case 6: {
                ScreenViews.mainView.clearChildren();
                ScreenViews.mainView.attachAt(new ColorPanel(-1, Viewport.width, 21), 32768, 0);
                ScreenViews.mainView.attachAnchored(new ColorPanel(-1, Viewport.width, 1), 32768, 0, 0, 22);
                ScreenViews.mainView.attachAt(new ColorPanel(-1, Viewport.width, 21), 32768, 65536);
                ScreenViews.mainView.attachAnchored(new ColorPanel(-1, Viewport.width, 1), 32768, 65536, 0, -23);
                ScreenViews.mainView.attachAnchored(new ImageWidget(45), 65536, 65536, 0, -21);
                ScreenViews.mainView.attachAt(new ImageWidget(3), 32768, 65536);
                ScreenViews.setSoftKey(35, 37);
                ScreenViews.mainView.attachAnchored(MenuRouter.grid, 32768, 0, 0,
                    Viewport.height / 2 - MenuRouter.grid.bounds[3] - 8);
                ScreenViews.mainView.attachAnchored(new TextWidget(3, ResourceLoader.getString(368)), 32768, 0, 0,
                    (21 - Gfx.getFontHeight(3)) / 2);
                TextLayout loginLayout;
                (loginLayout = new TextLayout()).setFont(4);
                loginLayout.layout(Viewport.width - 32, false);
                formatter.renderMarkup(loginLayout, ResourceLoader.getString(363));
                ScrollPane loginPane = new ScrollPane(loginLayout, 8, Viewport.width - 16);
                ScreenViews.mainView.attachAnchored(loginPane, 32768, 0, 0, Viewport.height / 2);
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                if (keyMode) {
                    ScreenViews.mainView.selectChild(MenuRouter.grid);
                    MenuRouter.grid.selectFirst();
                }
                return;
            }
            // Sends the login request. If the send fails, the request is stopped, dropped and the
            // authentication failure dialog is shown; on success onTick polls for the reply.
            case 7:
                MenuRenderer.buildWaitBox(state);
                authFailed = false;
                if (connection == null) {
                    connection = new HttpRequest();
                }
                if (!connection.sendGet("server.example",
                        new StringBuffer().append("http://server.example/device/")
                        .append(profile.buildLoginUrl()).toString())) {
                    connection.setState(0);
                    connection = null;
                    Dialog.buildTextScreen(18, ResourceLoader.getString(434), ResourceLoader.getString(336));
                    Clock.enqueuePush(33);
                    return;
                }
                break;
            case 8:
            case 24:
            case 30:
            case 31:
            case 32:
            case 34:
                MenuRenderer.initMenu();
                MenuScreens.showScreen(state);
                return;
            case 9:
                MenuRenderer.buildWaitBox(state);
                return;
            // Posts the round result. Whether the send succeeded is kept in hackAccepted for the
            // tick handler.
            case 10: {
                MenuRenderer.buildWaitBox(state);
                ScreenViews.mainView.clearChildren();
                ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
                if (connection == null) {
                    connection = new HttpRequest();
                }
                boolean sent;
                if (currentArea != 6) {
                    sent = connection.sendGet("server.example",
                            new StringBuffer().append("http://server.example/device/hack")
                            .append(profile.buildGameUrl()).toString());
                } else {
                    sent = connection.sendGet("staging.example",
                            new StringBuffer().append("http://staging.example/secret/hack.php")
                            .append(profile.buildGameUrl()).toString());
                }
                hackAccepted = sent;
                return;
            }
            case 13:
                Clock.enqueueSwap(14);
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 20:
                return;
            case 21:
                return;
            // Map entry. A pending error is shown only if there is no new message. The message
            // dialog is pushed otherwise, so at most one of the two is pushed here and the error
            // stays pending.
            case 22:
                MapController.initialize();
                MapController.drawMap();
                MapController.update(22);
                if (hasError && !hasNewMessage) {
                    Dialog.buildTextScreen(15, errorMessage, ResourceLoader.getString(336));
                    Clock.enqueuePush(33);
                }
                if (hasNewMessage) {
                    Dialog.buildTextScreen(17, messageText, ResourceLoader.getString(336));
                    Clock.enqueuePush(33);
                    return;
                }
                break;
            case 23:
                MapController.buildInfoOverlay(MapController.foundByScan);
                return;
            case 25:
                ScreenViews.secondaryView.clearChildren();
                MenuRenderer.initMenu();
                ScreenViews.showPauseButton();
                return;
            case 26:
                SoundPlayer.playSound(1);
                MenuRenderer.initMenu();
                ScreenViews.showPauseButton();
                return;
            case 28:
                ScreenViews.secondaryView.clearChildren();
                MenuRenderer.initMenu();
                ScreenViews.showPauseButton();
                return;
            case 33:
                Dialog.initLayout();
                return;
            default:
                break;
            }
            return;
        }
    }

    /**
     * Platform and system events. 18 and 24 interrupt play, 19 and 23 resume it, 33 brings a
     * location fix, and 96 and 97 report text entry results.
     */
    public final void onEvent(int state, int event) {
        switch (event) {
        case 18:
        case 24:
            SoundPlayer.stopMain();
            // Interrupts during states 25–28 push the pause screen; during state 26 in key mode,
            // path mode is cleared first.
            switch (state) {
            case 26:
                if (keyMode) {
                    PlayField.clearPathMode();
                }
                // falls through
            case 25:
            case 27:
            case 28:
                Clock.enqueuePush(30);
                break;
            default:
                break;
            }
            return;
        case 19:
        case 23:
            KeyStates.clearStates();
            // Resuming while the pause screen is up leaves the sound stopped; the sound replays
            // when the pause is popped.
            if (state != 30) {
                switch (state) {
                case 25:
                case 26:
                case 27:
                case 28:
                    SoundPlayer.replay();
                    return;
                default:
                    return;
                }
            }
            break;
        case 33:
            fixCount++;
            lastFixTime = Platform.elapsedMillis();
            // The raw device coordinates are divided by a fixed scale to give the floats stored
            // for the map.
            latitude = DeviceInfo.getLatitude() / 1.1930465E07F;
            longitude = DeviceInfo.getLongitude() / 1.1930465E07F;
            accuracy = DeviceInfo.getAccuracy();
            return;
        case 96:
            // Only stamps the time and the result. onTick applies it in states 14 and 15 once 500
            // elapsed units have passed.
            inputStartTime = Clock.getElapsed();
            awaitingInput = true;
            inputAccepted = true;
            return;
        case 97:
            inputStartTime = Clock.getElapsed();
            awaitingInput = true;
            inputAccepted = false;
            break;
        default:
            break;
        }
    }

    public final void onResize() {
        if (Gfx.getScreenWidth() > Gfx.getScreenHeight()) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        Viewport.refresh();
        MenuRenderer.initMenu();
        ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
    }

    /**
     * Key input. Event 48 is treated as press and 49 as release; 50 and 51 are dropped before the
     * activity stamp. Action 11 is the right soft key.
     */
    public final void onKey(int state, int event, int gameAction) {
        if (event == 50) {
            return;
        }
        if (event == 51) {
            return;
        }
        lastEventTime = Platform.elapsedMillis();
        int isPress = event == 48 ? 1 : 0;
        int isRelease = event == 49 ? 1 : 0;
        int rightSoftKey = gameAction == 11 ? 1 : 0;
        keyMode = true;
        // Remap directional actions when the screen is in landscape
        if (isLandscape) {
            // Each action is remapped at most once because of the else chain; for example 3
            // becomes 2 and 1 becomes 3.
            if (gameAction == 3) {
                gameAction = 2;
            } else if (gameAction == 4) {
                gameAction = 1;
            } else if (gameAction == 1) {
                gameAction = 3;
            } else if (gameAction == 2) {
                gameAction = 4;
            }
        }
        // Key states are recorded after the landscape remap, so polling code sees the remapped
        // action.
        KeyStates.setKeyState(event, gameAction);
        switch (state) {
        case 1:
            // On the message screen, pressing action 5 or 10 exits.
            if (event == 48 && (gameAction == 5 || gameAction == 10)) {
                Platform.requestExit();
                return;
            }
            break;
        case 4: {
            int action;
            // Intro and main menu: action 10 maps to command 0, the right soft key to the current
            // soft key command, and any other key goes to the view. The result is then dispatched.
            if (event == 48 && gameAction == 10) {
                action = 0;
            } else if (event == 48 && gameAction == 11) {
                action = ScreenViews.softKeyCommand;
            } else {
                action = ScreenViews.mainView.handleKey(event, gameAction);
            }
            ActionDispatcher.dispatch(action);
            return;
        }
        case 5:
            MenuScene.handleKey(event, gameAction);
            return;
        case 6: {
            int action;
            if (event == 48 && gameAction == 10) {
                action = 0;
            } else if (event == 48 && gameAction == 11) {
                action = ScreenViews.softKeyCommand;
            } else {
                action = ScreenViews.mainView.handleKey(event, gameAction);
            }
            MenuRouter.onMenuAction(action);
            return;
        }
        case 8:
        case 24:
        case 30:
        case 31:
        case 32:
        case 34:
            MenuScreens.handleKey(state, event, gameAction);
            return;
        case 11:
        case 12:
        case 29: {
            int action;
            // The view gets the key first; only if it returns 0 does a right soft key press fall
            // back to the soft key command.
            if ((action = ScreenViews.mainView.handleKey(event, gameAction)) == 0 && isPress != 0 && rightSoftKey != 0) {
                action = ScreenViews.softKeyCommand;
            }
            dispatchResult(action);
            break;
        }
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            MapController.onKey(event, gameAction);
            return;
        case 25:
            // Any key release during round setup starts play.
            if (isRelease != 0) {
                Clock.enqueueSwap(26);
                return;
            }
            break;
        case 26:
            if (isRelease != 0 && rightSoftKey != 0) {
                Clock.enqueuePush(30);
                return;
            }
            break;
        case 27:
            // Releases in state 27 are consumed here without any action.
            if (isRelease != 0) {
                return;
            }
            break;
        case 28:
            // The skip only works after the first 300 progress units; setting 6000 makes the next
            // tick swap to 27.
            if (timerActive && progress > 300) {
                progress = 6000;
                return;
            }
            break;
        case 33:
            Dialog.handleKey(event, gameAction);
            return;
        default:
            break;
        }
    }

    /**
     * Pointer input. 64 and 65 also record a press or release of action 14 in the key states; 64
     * and 67 update the pointer; 66 stops after that.
     */
    public final void onPointer(int state, int eventType, int x, int y) {
        lastEventTime = Platform.elapsedMillis();
        keyMode = false;
        if (eventType == 65) {
            KeyStates.setKeyState(49, 14);
        }
        if (eventType == 64) {
            KeyStates.setKeyState(48, 14);
            pointerX = x;
            pointerY = y;
        }
        if (eventType == 67) {
            pointerX = x;
            pointerY = y;
        }
        if (eventType == 66) {
            return;
        }
        // Convert to screen coordinates when the viewport is rotated
        int[] coords = touchCoords;
        // On a rotated viewport the point (x, y) becomes (y, height − x); for example with height
        // 320 a touch at (10, 50) becomes (50, 310).
        if (Viewport.rotated) {
            coords[0] = y;
            coords[1] = Viewport.height - x;
        } else {
            coords[0] = x;
            coords[1] = y;
        }
        int touchX = touchCoords[0];
        int touchY = touchCoords[1];
        pointerX = touchX;
        pointerY = touchY;
        int isPress = eventType == 64 ? 1 : 0;
        switch (state) {
        case 1:
            if (eventType == 64) {
                Platform.requestExit();
                return;
            }
            break;
        case 4:
            ActionDispatcher.dispatch(ScreenViews.mainView.handlePointer(eventType, touchX, touchY));
            return;
        case 5:
            MenuScene.handleTouchAt(eventType, touchX, touchY);
            return;
        case 6:
            MenuRouter.onMenuAction(ScreenViews.mainView.handlePointer(eventType, touchX, touchY));
            return;
        case 8:
        case 24:
        case 30:
        case 31:
        case 32:
        case 34:
            MenuScreens.handlePointer(state, eventType, touchX, touchY);
            return;
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            MapController.onPointer(eventType, touchX, touchY);
            return;
        case 25:
            if (isPress != 0) {
                Clock.enqueueSwap(26);
                return;
            }
            break;
        case 26: {
            int hitResult;
            // A view hit returning 32 (the pause button) pushes the pause screen; any other hit
            // does nothing here.
            if ((hitResult = ScreenViews.mainView.handlePointer(eventType, touchX, touchY)) != 0 && hitResult == 32) {
                Clock.enqueuePush(30);
                return;
            }
            break;
        }
        case 27:
            if (isPress != 0) {
                return;
            }
            break;
        case 33:
            Dialog.handlePointer(eventType, touchX, touchY);
            return;
        default:
            // States with no case of their own pass the view's hit result to dispatchResult, the
            // same way the score screens do with keys.
            dispatchResult(ScreenViews.mainView.handlePointer(eventType, touchX, touchY));
            break;
        }
    }

    /**
     * Turns a view command into state changes. 107, 106 and 37 fall through, so they pop three,
     * two and one states.
     */
    private static void dispatchResult(int buttonAction) {
        switch (buttonAction) {
            case 32:
                Clock.enqueuePush(24);
                break;
            case 107:
                Clock.enqueuePopOne();
            case 106:
                Clock.enqueuePopOne();
            case 37:
                Clock.enqueuePopOne();
                return;
            case 54:
                Clock.enqueueSwap(25);
                return;
            case 100:
                // Retrying the fetch resets the 401 counter, so relogin attempts start again from
                // zero.
                retryCount = 0;
                Clock.enqueueSwap(9);
                return;
            case 101:
                Clock.enqueuePush(18);
                return;
            case 102:
                Clock.enqueuePush(19);
                return;
            case 103:
                Clock.enqueuePush(20);
                return;
            case 104:
                Clock.enqueuePush(21);
                return;
            case 105:
                Clock.enqueuePopOne();
                Clock.enqueueSwap(25);
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame update. Network states poll the shared connection once per tick, and every state
     * ends by advancing frameTimer by 20 and ticking the key states.
     */
    public final void onTick(int state) {
        switch (state) {
            case 5:
                MenuScene.updateOverlay();
                break;
            case 7:
                // pollResponse returns 2 while the reply is arriving, so nothing happens until it
                // returns 1 (done), 3 (idle) or 4 (error).
                switch (pollResponse()) {
                    case 1: {
                        MarkupNode response = Tween.parse(responseBuffer);
                        if (httpStatus != 200) {
                            new StringBuffer().append("Unexpected status code: ").append(httpStatus).toString();
                            // A 401 during a relogin offers retry or offline through dialog 16. A
                            // 401 on a normal login goes to failure screen 13, and any other
                            // status sets authFailed for screen 18.
                            if (httpStatus == 401) {
                                if (needsRelogin) {
                                    Dialog.buildChoiceScreen(16, ResourceLoader.getString(433), 27, 27);
                                    Clock.enqueuePush(33);
                                    break;
                                }
                                Clock.enqueueSwap(17);
                                break;
                            }
                            authFailed = true;
                            Clock.enqueueSwap(17);
                            break;
                        }
                        String sessionKey;
                        // A 200 reply without a session key is handled like a 401.
                        if ((sessionKey = ApiRequest.parseSessionKey(response)) == null) {
                            if (needsRelogin) {
                                Dialog.buildChoiceScreen(16, ResourceLoader.getString(433), 27, 27);
                                Clock.enqueuePush(33);
                                break;
                            }
                            Clock.enqueueSwap(17);
                            break;
                        }
                        profile.setSessionKey(sessionKey);
                        currentArea = 4;
                        Clock.enqueueSwap(16);
                        break;
                    }
                    case 3:
                        authFailed = true;
                        Clock.enqueueSwap(17);
                        break;
                    case 4:
                        authFailed = true;
                        Clock.enqueueSwap(17);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (pollResponse()) {
                    case 1: {
                        if (httpStatus != 200) {
                            new StringBuffer().append("Unexpected status code: ").append(httpStatus).toString();
                            if (httpStatus == 401) {
                                // The post-increment means the first two 401s each push a relogin
                                // (count 0 then 1), and the third (count 2) goes offline with an
                                // error.
                                if (retryCount++ > 1) {
                                    currentArea = 5;
                                    hasError = true;
                                    errorMessage = ResourceLoader.getString(432);
                                    Clock.enqueueSwap(22);
                                } else {
                                    needsRelogin = true;
                                    Clock.enqueuePush(7);
                                }
                            }
                            break;
                        }
                        MarkupNode response;
                        if ((response = Tween.parse(responseBuffer)) == null) {
                            currentArea = 5;
                            hasError = true;
                            errorMessage = ResourceLoader.getString(430);
                        } else {
                            response.toString();
                            // The list is snapshotted only if one is loaded. Right after start-up
                            // cameraCount is 0, so the list restored from the save stays as the
                            // comparison base.
                            if (cameraCount > 0) {
                                snapshotCameras();
                            }
                            areaIndex = -1;
                            parsedCameraCount = 0;
                            markerParseCount = 0;
                            parseTag(response);
                            parsedCameraTotal = areaIndex + 1;
                            // Counts are capped to what parseTag could store, while the raw counts
                            // stay in the parse fields.
                            cameraCount = MathUtil.min(parsedCameraCount, 128);
                            markerCount = MathUtil.min(markerParseCount, 128);
                            computeChangedCameras();
                        }
                        Clock.enqueueSwap(22);
                        break;
                    }
                    case 3:
                        hasError = true;
                        currentArea = 5;
                        errorMessage = ResourceLoader.getString(430);
                        Clock.enqueueSwap(22);
                        break;
                    case 4:
                        hasError = true;
                        currentArea = 5;
                        errorMessage = ResourceLoader.getString(430);
                        Clock.enqueueSwap(22);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Result reply. Any completed reply leads to score screen 11, but only a 200
                // resets the failure counters and reloads cameras and markers.
                switch (pollResponse()) {
                    case 1:
                        if (httpStatus != 200) {
                            new StringBuffer().append("Unexpected status code: ").append(httpStatus).toString();
                            if (httpStatus == 401) {}
                        } else {
                            failedHacks = 0;
                            failedScans = 0;
                            MarkupNode response;
                            if ((response = Tween.parse(responseBuffer)) == null) {
                                currentArea = 5;
                                hasError = true;
                                errorMessage = ResourceLoader.getString(430);
                            } else {
                                response.toString();
                                if (cameraCount > 0) {
                                    snapshotCameras();
                                }
                                areaIndex = -1;
                                parsedCameraCount = 0;
                                markerParseCount = 0;
                                parseTag(response);
                                parsedCameraTotal = areaIndex + 1;
                                cameraCount = MathUtil.min(parsedCameraCount, 128);
                                markerCount = MathUtil.min(markerParseCount, 128);
                                computeChangedCameras();
                            }
                        }
                        Clock.enqueueSwap(11);
                        break;
                    case 3:
                        // An idle connection here means the send never started, so hackAccepted
                        // chooses screen 11 when it did not start and 12 when it did.
                        if (!hackAccepted) {
                            Clock.enqueueSwap(11);
                            break;
                        }
                        Clock.enqueueSwap(12);
                        break;
                    case 4:
                        hasError = true;
                        errorMessage = ResourceLoader.getString(431);
                        Clock.enqueueSwap(12);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
            case 12:
                ScoreScreen.update();
                break;
            case 14:
            case 15:
                // Acts on the first tick more than 500 elapsed units after event 96 or 97. Accept
                // stores the text and moves from name to password or from password to login;
                // cancel pops with 12.
                if (awaitingInput && Clock.getElapsed() - inputStartTime > 500) {
                    if (inputAccepted) {
                        if (state == 14) {
                            profile.login = TextInputScreen.text;
                            Clock.enqueueSwap(15);
                            break;
                        }
                        profile.password = TextInputScreen.text;
                        Clock.enqueueSwap(7);
                        break;
                    }
                    Clock.enqueuePop(12);
                }
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                MapController.update(state);
                break;
            case 24:
            case 31:
            case 32:
                MenuScreens.update(state);
                break;
            case 26:
                // timerActive is cleared in the running state so the skip key only works during
                // the timed state 28.
                timerActive = false;
                PlayField.updateFrame();
                ScreenViews.mainView.tick();
                PopupManager.instance.advanceTime();
                renderer.update();
                ParticleSystem.update();
                break;
            case 28:
                timerActive = true;
                PlayField.updateFrame();
                // Progress rises 20 per tick, so the first phase takes 200 ticks and the whole
                // state 300. 2097152 is 32<<16 and 14680064 is 224<<16, so halfway through the
                // first phase the fade is about 16, and at 6000 it reaches 256 before clamping to
                // 255.
                if ((progress += 20) < 4000) {
                    fadeLevel = MathUtil.clamp(
                            FixedMathReader.mulFixed(FixedMathReader.divFixed(progress, 4000), 2097152) >> 16, 0, 255);
                } else {
                    fadeLevel = MathUtil.clamp(32 + (FixedMathReader.mulFixed(
                            FixedMathReader.divFixed(progress - 4000, 2000), 14680064) >> 16), 0, 255);
                }
                if (progress >= 6000) {
                    Clock.enqueueSwap(27);
                }
                renderer.update();
                ParticleSystem.update();
                PopupManager.instance.advanceTime();
                break;
            case 33:
                Dialog.tick();
                break;
            case 34:
                MenuScreens.update(state);
                break;
            default:
                break;
        }
        // Runs for every state, including those without a case.
        PointerState.setFrame(frameTimer += 20);
        KeyStates.tick();
    }

    // Collects cameras that are new or whose state changed since the last snapshot
    private static void computeChangedCameras() {
        // For each current camera, the inner loop keeps the last previous entry with the same id.
        // For example, previous id 7 in state 1 and current id 7 in state 2 is listed; a camera in
        // state 0 is never listed, whether new or changed.
        changedCount = 0;
        for (int current = 0; current < cameraCount; current++) {
            int previous = -1;
            for (int index = 0; index < previousCameraCount; index++) {
                if (previousCameras[index].id == cameras[current].id) {
                    previous = index;
                }
            }
            if (previous >= 0) {
                if (previousCameras[previous].state != cameras[current].state && cameras[current].state > 0) {
                    changedCameras[changedCount] = current;
                    changedCount++;
                }
            } else if (cameras[current].state > 0) {
                changedCameras[changedCount] = current;
                changedCount++;
            }
        }
    }

    private static void snapshotCameras() {
        // Cameras are copied with copy() and markers rebuilt from their fields, so the next parse
        // can replace the current arrays while the snapshot stays as it is.
        for (int index = 0; index < cameraCount; index++) {
            previousCameras[index] = cameras[index].copy();
        }
        previousCameraCount = cameraCount;
        for (int index = 0; index < markerCount; index++) {
            Marker marker = markers[index];
            previousMarkers[index] = new Marker(marker.id, marker.lat, marker.lng, marker.type);
        }
    }

    // Returns 1 when a response is complete, 2 while pending, 3 when idle, 4 on error
    private int pollResponse() {
        // Drives the request one step per call. It writes pending output, reads what has arrived
        // and advances the parser: status line (3), headers (4), body (5), done (2). A negative
        // read marks state 1.
        if (this.connection.isBusy()) {
            HttpRequest request;
            if ((request = this.connection).connection > 0 && request.state >= 3) {
                if (request.writeBuffer.getSize() > 0) {
                    Connections.writeFrom(request.connection, request.writeBuffer);
                }
                int received;
                if ((received = Connections.readInto(request.connection, request.readBuffer)) < 0) {
                    request.setState(1);
                } else if (received > 0) {
                    request.readBuffer.flip();
                    // Parser states: 3 = status line, 4 = headers, 5 = body, 2 = done
                    parse: {
                        body: {
                            switch (request.state) {
                                case 3:
                                    if (HttpRequest.hasLine(request.readBuffer)) {
                                        String statusLine;
                                        // The code is the text between the first and second space,
                                        // for example "HTTP/1.1 200 OK" gives start 9 and the text
                                        // "200".
                                        int start = (statusLine = HttpRequest.readLine(request.readBuffer)).indexOf(32) + 1;
                                        request.bytesRead = ErrorReporter.parseInt(
                                                statusLine.substring(start, statusLine.indexOf(32, start)), 0);
                                        request.state = 4;
                                        break;
                                    }
                                    // Without a complete line the parse stops, and the partial
                                    // data is kept by the compaction below.
                                    break parse;
                                case 4:
                                    // Breaking out of the switch in states 3 and 4 falls into the
                                    // header loop, so a status line and its headers can be handled
                                    // in one call.
                                    break;
                                case 5:
                                    break body;
                                default:
                                    break parse;
                            }
                            while (true) {
                                if (!HttpRequest.hasLine(request.readBuffer)) {
                                    break parse;
                                }
                                String line;
                                if ((line = HttpRequest.readLine(request.readBuffer)).length() == 0) {
                                    String lengthHeader;
                                    // A blank line ends the headers; if there is no Content-Length
                                    // the length is taken as 0, so the body is complete at once.
                                    if ((lengthHeader = (String) request.headers.get("Content-Length")) == null) {
                                        request.contentLength = 0;
                                    } else {
                                        request.contentLength = ErrorReporter.parseInt(lengthHeader, 0);
                                    }
                                    request.state = 5;
                                    break;
                                }
                                // Each header is split at its first colon and the value trimmed,
                                // for example "Content-Length: 42" stores 42 under
                                // "Content-Length".
                                int colon = line.indexOf(58);
                                String key = line.substring(0, colon);
                                String value = line.substring(colon + 1).trim();
                                request.headers.put(key, value);
                            }
                        }
                        // The body counts as complete once the buffered bytes reach the declared
                        // length.
                        if (request.readBuffer.getSize() >= request.contentLength) {
                            request.state = 2;
                        }
                    }
                    // Move the unread bytes to the start of the buffer
                    ByteStream buffer;
                    // The unread bytes move to the front and the position is set after them so the
                    // next read appends. The buffer is flipped again when complete so the body can
                    // be read from the start.
                    Platform.copyArray((buffer = request.readBuffer).buffer, buffer.position, buffer.buffer, 0,
                            buffer.length - buffer.position);
                    buffer.position = buffer.length - buffer.position;
                    buffer.length = buffer.buffer.length;
                    if (request.state == 2) {
                        request.readBuffer.flip();
                    }
                }
            }
            // The status and the body copy are taken before the request is set back to 0, and the
            // read position is restored after copying.
            if (this.connection.state == 2) {
                httpStatus = this.connection.bytesRead;
                HttpRequest finished = this.connection;
                ByteStream target = this.responseBuffer;
                if (finished.state == 2) {
                    int savedPosition = finished.readBuffer.position;
                    target.clear();
                    target.writeStream(finished.readBuffer);
                    target.flip();
                    finished.readBuffer.position = savedPosition;
                }
                this.connection.setState(0);
                return 1;
            }
            if (this.connection.state == 1) {
                this.connection.setState(0);
                return 4;
            }
            return 2;
        }
        return 3;
    }

    /**
     * Walks the response tree depth first, parent before children, and keeps running counts in the
     * parse fields, which the caller resets before the first call.
     */
    private void parseTag(MarkupNode response) {
        if (response.tag.equals("message") && response.text != null && !response.text.equals("")) {
            messageText = response.text;
            // A message that is the same as, or a suffix of, the previous one does not raise
            // hasNewMessage.
            if (!lastMessageText.endsWith(messageText)) {
                hasNewMessage = true;
            }
            lastMessageText = messageText;
        }
        if (response.tag.equals("area")) {
            String mapIdText = (String) response.getAttribute("map_id");
            // A missing, out-of-range or unparsable map_id becomes 4 (an unparsable one only if
            // ErrorReporter.parseInt returns its default 0 for it); only 0–4 and 6 are kept, for
            // example "9" gives 4 and "6" stays 6.
            int mapId = 4;
            if (mapIdText != null) {
                mapId = ErrorReporter.parseInt(mapIdText, 0);
            }
            if ((mapId < 0 || mapId > 4) && mapId != 6) {
                mapId = 4;
            }
            currentArea = mapId;
        }
        if (response.tag.equals("camera")) {
            int id = ErrorReporter.parseInt((String) response.getAttribute("id"), 0);
            float lat = ErrorReporter.parseFloat((String) response.getAttribute("lat"));
            float lng = ErrorReporter.parseFloat((String) response.getAttribute("lng"));
            float radius = ErrorReporter.parseFloat((String) response.getAttribute("radius"));
            // State is clamped to 0–3, so the later clamp to 0–4 changes nothing. A missing
            // difficulty or level id reads as -1 and is clamped to 0, level ids to at most 120,
            // and under_attack is true only for "1".
            int cameraState = MathUtil.clamp(ErrorReporter.parseInt((String) response.getAttribute("state"), 0), 0, 3);
            String difficultyText = (String) response.getAttribute("difficulty");
            int difficulty = -1;
            if (difficultyText != null) {
                difficulty = ErrorReporter.parseInt(difficultyText, -1);
            }
            String levelIdText = (String) response.getAttribute("level_id");
            int levelId = -1;
            if (levelIdText != null) {
                levelId = ErrorReporter.parseInt(levelIdText, -1);
            }
            String underAttackText = (String) response.getAttribute("under_attack");
            boolean underAttack = false;
            if (underAttackText != null && underAttackText.equals("1")) {
                underAttack = true;
            }
            int clampedDifficulty = MathUtil.clamp(difficulty, 0, 3);
            int clampedState = MathUtil.clamp(cameraState, 0, 4);
            int clampedLevelId = MathUtil.clamp(levelId, 0, 120);
            // Cameras past 128 are counted but not stored, so parsedCameraCount can exceed what
            // the array holds.
            if (parsedCameraCount < 128) {
                cameras[parsedCameraCount] = new CameraSite(id, lat, lng, radius, areaIndex, clampedState,
                        clampedDifficulty, underAttack, clampedLevelId);
            }
            parsedCameraCount++;
        }
        // A clue attaches its text to the camera parsed just before it; the bound keeps that index
        // inside the 128 slots.
        if (response.tag.equals("clue") && response.text != null && !response.text.equals("")
                && parsedCameraCount < 129) {
            cameras[parsedCameraCount - 1].setText(response.text);
        }
        if (response.tag.equals("marker")) {
            int id = ErrorReporter.parseInt((String) response.getAttribute("id"), 0);
            float lat = ErrorReporter.parseFloat((String) response.getAttribute("lat"));
            float lng = ErrorReporter.parseFloat((String) response.getAttribute("lng"));
            // Marker types are clamped to 1–6, so a missing type gives 1.
            int type = MathUtil.clamp(ErrorReporter.parseInt((String) response.getAttribute("type"), 0), 1, 6);
            if (markerParseCount < 128) {
                markers[markerParseCount] = new Marker(id, lat, lng, type);
            }
            markerParseCount++;
        }
        for (int index = 0; index < response.children.size; index++) {
            parseTag(response.getChild(index));
        }
    }

    /**
     * The message screen (state 1) draws directly on the screen. All other states draw layer 0
     * through the viewport.
     */
    public final void onPaint(int state) {
        if (state != 1) {
            Viewport.beginDraw();
            paintLayer(0);
            Viewport.draw();
            return;
        }
        Gfx.setColor(0);
        ClipStack.fillTarget();
        Gfx.setColor(16777215);
        ClipStack.fillTarget();
        // The box is centred with 50 pixels kept for the button. The button is centred below the
        // box one font height lower and sized to the label plus 5 pixels of padding on each side.
        int boxX = (Gfx.getScreenWidth() - messageBox.getLayoutWidth()) / 2;
        int boxY = (Gfx.getScreenHeight() - 50 - messageBox.getHeight()) / 2;
        messageBox.draw(boxX, boxY);
        int buttonWidth = Gfx.getStringWidth(1, ResourceLoader.getString(316)) + 10;
        int buttonHeight = Gfx.getFontHeight(1) + 10;
        int buttonX = (Gfx.getScreenWidth() - buttonWidth) / 2;
        int buttonY = boxY + messageBox.getHeight() + Gfx.getFontHeight(1);
        Gfx.drawRect(buttonX, buttonY, buttonWidth, buttonHeight);
        Gfx.drawText(1, ResourceLoader.getString(316), buttonX + 5, buttonY + 5);
    }

    /**
     * Draws the state at the given stack layer as returned by Clock.peek; the FPS readout is drawn
     * only for layer 0.
     */
    public final void paintLayer(int layer) {
        int currentState;
        switch (currentState = Clock.peek(layer)) {
        case 3:
            MenuRenderer.drawBackground();
            MenuRenderer.drawDefaultFrame();
            MenuRenderer.drawSelection();
            break;
        case 4:
            MenuRenderer.drawBackground();
            Gfx.setColorArgb(-1);
            ScreenViews.mainView.paint(0, 0);
            MenuRenderer.clearBackground();
            break;
        case 5:
            MenuScene.paint(layer);
            break;
        case 6:
            MenuRenderer.drawBackground();
            Gfx.setColorArgb(-1);
            ScreenViews.mainView.paint(0, 0);
            MenuRenderer.clearBackground();
            break;
        case 7:
        case 9:
        case 10:
            MenuRenderer.drawBackground();
            MenuRenderer.drawDefaultFrame();
            MenuRenderer.waitBox.tick();
            MenuRenderer.waitBox.paint(0, 0);
            break;
        case 8:
        case 24:
        case 31:
        case 32:
        case 34:
            MenuScreens.paint(currentState);
            break;
        case 11:
        case 12:
            ScoreScreen.paint();
            break;
        case 13:
            Gfx.clearWithColor(-16777216);
            break;
        case 16:
        case 17:
            MenuRenderer.drawBackground();
            MenuRenderer.drawDefaultFrame();
            MenuRenderer.drawSelection();
            break;
        case 18:
            MenuRenderer.drawBackground();
            ScreenViews.mainView.paint(0, 0);
            break;
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            MapController.render();
            break;
        case 25:
        case 26:
        case 28:
        case 30:
            MenuRenderer.drawPlayScreen(currentState);
            if (currentState == 28) {
                MenuRenderer.drawOverlayFade(fadeLevel);
            }
            break;
        case 27:
            ScreenViews.mainView.paint(0, 0);
            break;
        case 33:
            Dialog.paint();
            break;
        default:
            break;
        }
        if (showFps && layer == 0 && currentState != 0) {
            long now = Platform.elapsedMillis();
            int fps = 0;
            // The FPS is the inverse of the time since the last frame, for example 40 ms gives 25.
            // A zero gap shows 0 instead of dividing by zero.
            if (now - lastFrameTime > 0L) {
                fps = (int) (1000L / (now - lastFrameTime));
            }
            lastFrameTime = now;
            Gfx.drawText(4, new StringBuffer().append("FPS: ").append(fps).toString(),
                    Viewport.width - 8 - Gfx.getStringWidth(4, new StringBuffer().append("FPS: ").append(fps).toString()),
                    45);
        }
    }

    /**
     * Draws the loading screen without the normal state machine: a background, a 112 by 296 panel
     * with optional images and caption, and a vertical bar filled from the bottom.
     */
    public final void onLoadProgress(int current, int total) {
        // Draw dialog background
        Viewport.beginDraw();
        if (ResourceLoader.isPresent(5, 5)) {
            if (MenuRenderer.backgroundBands == null) {
                MenuRenderer.backgroundBands = ResourceLoader.readInts(5);
            }
            MenuRenderer.drawBands(MenuRenderer.backgroundBands);
        } else {
            Gfx.clearWithColor(10790052);
        }

        // Calculate dialog dimensions (112x296)
        touchCoords[0] = (Viewport.width - 112) / 2;
        touchCoords[1] = (Viewport.height - 296) / 2;
        touchCoords[2] = 112;
        touchCoords[3] = 296;

        Gfx.setColor(16777215);
        ClipStack.fillRect(touchCoords);
        Gfx.setColor(2697513);
        ClipStack.drawRect(touchCoords);

        if (ResourceLoader.isPresent(2, 2)) {
            ImageDrawer.drawImageAligned(2, touchCoords, 0, 65536);
        }

        if (ResourceLoader.isPresent(2, 1)) {
            ImageDrawer.drawImageAligned(1, touchCoords, 0, 0);
        }

        if (ResourceLoader.isPresent(4, 3)) {
            // The caption is centred in a width 21 pixels narrower, and the width is then restored
            // for the bar that follows.
            touchCoords[2] -= 21;
            ImageDrawer.drawTextCentered(3, ResourceLoader.getString(318), touchCoords);
            touchCoords[2] += 21;
        }

        // Draw progress bar background
        touchCoords[0] = touchCoords[0] + touchCoords[2] - 4 - 17;  // right-aligned
        touchCoords[1] = touchCoords[1] + 4;                         // top padding
        touchCoords[2] = 17;                                          // width
        touchCoords[3] = touchCoords[3] - 8;                         // height
        Gfx.setColor(4802889);
        ClipStack.fillRect(touchCoords);
        Gfx.setColor(2697513);
        ClipStack.drawRect(touchCoords);

        // Draw progress bar fill (bottom-up)
        touchCoords[0] += 2;
        touchCoords[2] -= 4;
        touchCoords[1] += 2;
        touchCoords[3] -= 4;

        // The fill is the inner height (the bar height minus 4) scaled by current/total. With a
        // 288-high bar the inner height is 284, so current 1 of 2 fills 142 pixels measured up
        // from the bottom.
        int fillHeight = touchCoords[3] * current / total;
        touchCoords[1] = touchCoords[1] + touchCoords[3] - fillHeight;
        touchCoords[3] = fillHeight;

        Gfx.setColor(16777215);
        ClipStack.fillRect(touchCoords);
        Viewport.draw();
    }

    /**
     * Defaults that apply before any save is read; loadProgress calls this first, so a missing or
     * mismatched save leaves exactly these values.
     */
    private static void resetProgress() {
        profile.imei = "IMEI_NOT_SETTED";
        profile.login = "";
        profile.password = "";
        score = 0;
        soundLevel = 1;
        SoundPlayer.step = 1;
        failedHacks = 0;
        failedScans = 0;
        pickedSiteIndex = 0;
        selectedCamera = -1;
    }

    // Save layout must match loadProgress
    public static void saveProgress() {
        ByteStream out;
        (out = new ByteStream()).clear();
        // The header string is checked by loadProgress, which rejects any save whose header
        // differs.
        out.writeString("CCTV_1.0.18_41");
        out.writeString(profile.imei);
        out.writeString(profile.login);
        out.writeString(profile.password);
        out.writeInt(soundLevel);

        // Exactly 123 slot flags are written, matching the fixed loop in loadProgress.
        for (int index = 0; index < 123; index++) {
            out.writeBoolean(SiteTable.slotWon[index]);
        }

        // The camera count is written before the entries so the loader knows how many nine-field
        // records follow.
        out.writeInt(cameraCount);

        for (int index = 0; index < cameraCount; index++) {
            out.writeInt(cameras[index].id);
            out.writeFloat(cameras[index].lat);
            out.writeFloat(cameras[index].lng);
            out.writeFloat(cameras[index].radius);
            out.writeInt(cameras[index].area);
            out.writeInt(cameras[index].state);
            out.writeInt(cameras[index].difficulty);
            out.writeBoolean(cameras[index].underAttack);
            out.writeInt(cameras[index].levelId);
        }

        out.writeInt(score);
        out.writeInt(carriedCharges);
        out.writeInt(failedScans);
        out.writeInt(failedHacks);
        out.writeBoolean(introSeen);
        // Hint flags are written per slot using HintManager.slotCount at save time; the loader
        // reads the same count, so that count must not change between save and load.
        for (int index = 0; index < HintManager.slotCount; index++) {
            out.writeByte(HintManager.slotShown[index]);
        }

        out.writeBoolean(termsAccepted);
        out.flip();
        SaveStore.saveToStore(out);
    }

    /**
     * Returns false if there is no stored data or the header differs. Camera records go into
     * previousCameras with previousCameraCount and not into cameras, so they only serve as the
     * base for change detection.
     */
    private static boolean loadProgress() {
        resetProgress();
        ByteStream in;
        if (!SaveStore.loadFromStore(in = new ByteStream())) {
            return false;
        }
        if ("CCTV_1.0.18_41".compareTo(in.readString()) != 0) {
            return false;
        }
        profile.imei = in.readString();
        profile.login = in.readString();
        profile.password = in.readString();
        soundLevel = in.readInt();

        for (int index = 0; index < 123; index++) {
            SiteTable.slotWon[index] = in.readBoolean();
        }

        previousCameraCount = in.readInt();

        for (int index = 0; index < previousCameraCount; index++) {
            int id = in.readInt();
            // Floats are rebuilt from their int bit patterns.
            float lat = Float.intBitsToFloat(in.readInt());
            float lng = Float.intBitsToFloat(in.readInt());
            float radius = Float.intBitsToFloat(in.readInt());
            int cameraArea = in.readInt();
            int cameraState = in.readInt();
            int difficulty = in.readInt();
            boolean underAttack = in.readBoolean();
            int levelId = in.readInt();
            previousCameras[index] = new CameraSite(id, lat, lng, radius, cameraArea, cameraState, difficulty,
                    underAttack, levelId);
        }

        score = in.readInt();
        carriedCharges = in.readInt();
        failedScans = in.readInt();
        failedHacks = in.readInt();
        introSeen = in.readBoolean();

        for (int index = 0; index < HintManager.slotCount; index++) {
            HintManager.slotShown[index] = in.readByte();
        }

        termsAccepted = in.readBoolean();
        return true;
    }

    /**
     * Ends the timed phase: the next tick in state 28 passes 6000 and swaps to 27.
     */
    public static final void skipProgress() {
        progress = 6000;
    }

    /**
     * Error code 1 switches to the state 1 message screen and reports the error as handled; other
     * codes go to Clock's handling.
     */
    public final boolean onError(int code, String message) {
        if (code == 1) {
            Clock.enqueueSwap(1);
            return true;
        }
        return super.onError(code, message);
    }

    /**
     * Area 5 is the offline mode set by failed fetches and by choosing offline.
     */
    public static boolean isOnline() {
        return currentArea != 5;
    }

}
