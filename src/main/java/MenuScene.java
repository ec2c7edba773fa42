public final class MenuScene {

  private static TextLayout canvasLayer = new TextLayout();
  private static SpriteGroup mainGroup = new SpriteGroup();
  private static SpriteGroup overlayGroup = new SpriteGroup();
  private static TextLabel buttonStart;
  private static TextLabel buttonOptions;
  private static TextLabel buttonExit;
  private static int panelWidth;
  private static int panelHeight;
  private static boolean soundOn;

  public static void initMenu() {
    soundOn = true;
    String motd = ResourceLoader.getString(319);
    mainGroup.clearChildren();
    panelWidth = 216;
    ColorPanel bg = new Border();
    canvasLayer.reset();
    canvasLayer.setFont(4);
    GameScreen.formatter.renderMarkup(canvasLayer, motd);
    ScrollPane scrollArea = new ScrollPane(canvasLayer, 8, panelWidth);
    // Text area is at least four lines of font 4 tall, plus fixed room for the buttons and
    // margins.
    panelHeight = MathUtil.max(canvasLayer.getHeight(), Gfx.getFontHeight(4) << 2) + 30 + 16 + 2 + 30 + 4;
    bg.setSize(panelWidth, panelHeight - 66);
    mainGroup.attachAt(bg, 0, 0);
    mainGroup.attachAt(scrollArea, 32768, 0);
    int halfW = (panelWidth - 4) / 2;
    buttonStart = new TextLabel(46, 4, "", 0, halfW, 20);
    buttonOptions = new TextLabel(47, 4, "", 0, halfW, 20);
    buttonExit = new TextLabel(70, 4, ResourceLoader.getString(320), 0, panelWidth, 20);
    buttonStart.pack();
    buttonOptions.pack();
    buttonExit.pack();
    SpriteGroup leftGroup = new SpriteGroup();
    SpriteGroup rightGroup = new SpriteGroup();
    leftGroup.setSize(buttonStart.bounds[2], buttonStart.bounds[3]);
    rightGroup.setSize(buttonOptions.bounds[2], buttonOptions.bounds[3]);
    leftGroup.attachAt(buttonStart, 32768, 32768);
    rightGroup.attachAt(buttonOptions, 32768, 32768);
    leftGroup.attachAt(new ImageWidget(36), 32768, 32768);
    rightGroup.attachAt(new ImageWidget(35), 32768, 32768);
    leftGroup.pack();
    rightGroup.pack();
    // Places the wide button just above the paired buttons, 4 pixels apart.
    mainGroup.attachAnchored(buttonExit, 32768, 65536, 0, -leftGroup.bounds[3] - 4);
    mainGroup.attachAt(leftGroup, 0, 65536);
    mainGroup.attachAt(rightGroup, 65536, 65536);
    if (GameScreen.keyMode) {
      buttonOptions.setFocus(true);
    }
    // Sizes are set again after attaching, so group bounds follow the packed labels.
    leftGroup.setSize(buttonStart.bounds[2], buttonStart.bounds[3]);
    rightGroup.setSize(buttonOptions.bounds[2], buttonOptions.bounds[3]);
    mainGroup.setSize(panelWidth, panelHeight);
    mainGroup.pack();
  }

  public static void layoutOverlay() {
    overlayGroup.clearChildren();
    overlayGroup.attachAt(mainGroup, 32768, 32768);
    overlayGroup.setSize(Viewport.width, Viewport.height);
  }

  public static void handleTouchAt(int event, int x, int y) {
    int choice = overlayGroup.handlePointer(event, x, y);
    activateChoice(choice);
  }

  public static void handleKey(int event, int action) {
    // Only event 48, a key press, is handled; every other event is ignored.
    boolean pressed = event == 48;
    boolean rightSoftKey = action == 11;
    boolean leftSoftKey = action == 10;
    if (pressed) {
      if (action == 1) {
        soundOn = false;
        buttonStart.setFocus(false);
        buttonOptions.setFocus(false);
        buttonExit.setFocus(true);
      }
      if (action == 2) {
        soundOn = true;
        buttonStart.setFocus(true);
        buttonOptions.setFocus(false);
        buttonExit.setFocus(false);
      }
      if (action == 3 && soundOn) {
        buttonStart.setFocus(true);
        buttonOptions.setFocus(false);
        buttonExit.setFocus(false);
      }
      if (action == 4 && soundOn) {
        buttonStart.setFocus(false);
        buttonOptions.setFocus(true);
        buttonExit.setFocus(false);
      }
      // Activates whichever button reports focusable first; 0 matches no choice and does nothing.
      if (action == 5 || leftSoftKey) {
        int id = 0;
        if (buttonStart.hasFocus()) {
          id = 46;
        } else if (buttonOptions.hasFocus()) {
          id = 47;
        } else if (buttonExit.hasFocus()) {
          id = 70;
        }
        activateChoice(id);
      }
      if (rightSoftKey) {
        activateChoice(47);
      }
    }
  }

  private static void activateChoice(int choice) {
    if (choice == 46) {
      GameScreen.termsAccepted = true;
      Clock.enqueueSwap(3);
    } else if (choice == 47) {
      Clock.enqueuePopOne();
    } else if (choice == 70) {
      Platform.openUrl(ResourceLoader.getString(321));
    }
  }

  public static void updateOverlay() {
    overlayGroup.tick();
  }

  public static void setProgress(int step) {
    GameScreen.instance.paintLayer(step + 1);
    if (step != 0)
      return;
    // Half-alpha black darkens the view before the menu is painted; only step 0 draws the overlay.
    Gfx.setColorArgb(-2147483648);
    Gfx.fillRect(0, 0, Viewport.width, Viewport.height);
    Gfx.setColorArgb(-1);
    MenuRenderer.drawDefaultFrame();
    overlayGroup.paint(0, 0);
  }

}
