/**
 * Builds and runs a modal dialog showing scrollable text from string 319 with accept, decline and
 * link buttons. initMenu lays out mainGroup and must run before layoutOverlay, which places that
 * group in a full-viewport overlayGroup. Touch and key input then resolve to button ids 46, 47 or
 * 70 and go through activateChoice. All state is static, so only one dialog exists at a time.
 */
public final class MenuScene {

  private static TextLayout textLayout = new TextLayout();
  private static SpriteGroup mainGroup = new SpriteGroup();
  private static SpriteGroup overlayGroup = new SpriteGroup();
  private static TextLabel acceptButton;
  private static TextLabel declineButton;
  private static TextLabel termsButton;
  private static int panelWidth;
  private static int panelHeight;
  /**
   * True while focus may move sideways between accept and decline; false after focus moves up to
   * the terms button.
   */
  private static boolean lowerRowFocused;

  public static void initMenu() {
    lowerRowFocused = true;
    String termsText = ResourceLoader.getString(319);
    mainGroup.clearChildren();
    panelWidth = 216;
    ColorPanel bg = new Border();
    textLayout.reset();
    textLayout.setFont(4);
    GameScreen.formatter.renderMarkup(textLayout, termsText);
    ScrollPane scrollArea = new ScrollPane(textLayout, 8, panelWidth);
    // Height is the text height, at least four lines of font 4, plus a fixed 82 pixels. Text 100
    // high gives 182, and the background then gets 182 - 66 = 116.
    panelHeight = MathUtil.max(textLayout.getHeight(), Gfx.getFontHeight(4) << 2) + 30 + 16 + 2 + 30 + 4;
    bg.setSize(panelWidth, panelHeight - 66);
    mainGroup.attachAt(bg, 0, 0);
    mainGroup.attachAt(scrollArea, 32768, 0);
    // Each lower button takes half the panel less a 4-pixel gap, 106 pixels for the 216 panel.
    int halfW = (panelWidth - 4) / 2;
    acceptButton = new TextLabel(46, 4, "", 0, halfW, 20);
    declineButton = new TextLabel(47, 4, "", 0, halfW, 20);
    termsButton = new TextLabel(70, 4, ResourceLoader.getString(320), 0, panelWidth, 20);
    acceptButton.pack();
    declineButton.pack();
    termsButton.pack();
    SpriteGroup leftGroup = new SpriteGroup();
    SpriteGroup rightGroup = new SpriteGroup();
    leftGroup.setSize(acceptButton.bounds[2], acceptButton.bounds[3]);
    rightGroup.setSize(declineButton.bounds[2], declineButton.bounds[3]);
    leftGroup.attachAt(acceptButton, 32768, 32768);
    rightGroup.attachAt(declineButton, 32768, 32768);
    leftGroup.attachAt(new ImageWidget(36), 32768, 32768);
    rightGroup.attachAt(new ImageWidget(35), 32768, 32768);
    leftGroup.pack();
    rightGroup.pack();
    // The terms button uses the same vertical anchor as the two groups and is lifted by the group
    // height plus 4, so it sits above them.
    mainGroup.attachAnchored(termsButton, 32768, 65536, 0, -leftGroup.bounds[3] - 4);
    mainGroup.attachAt(leftGroup, 0, 65536);
    mainGroup.attachAt(rightGroup, 65536, 65536);
    // In key mode decline starts focused, so selecting straight away declines.
    if (GameScreen.keyMode) {
      declineButton.setFocus(true);
    }
    leftGroup.setSize(acceptButton.bounds[2], acceptButton.bounds[3]);
    rightGroup.setSize(declineButton.bounds[2], declineButton.bounds[3]);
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
      // Action 1 moves focus to the terms button and blocks the sideways actions 3 and 4 until
      // action 2 returns focus to accept.
      if (action == 1) {
        lowerRowFocused = false;
        acceptButton.setFocus(false);
        declineButton.setFocus(false);
        termsButton.setFocus(true);
      }
      if (action == 2) {
        lowerRowFocused = true;
        acceptButton.setFocus(true);
        declineButton.setFocus(false);
        termsButton.setFocus(false);
      }
      if (action == 3 && lowerRowFocused) {
        acceptButton.setFocus(true);
        declineButton.setFocus(false);
        termsButton.setFocus(false);
      }
      if (action == 4 && lowerRowFocused) {
        acceptButton.setFocus(false);
        declineButton.setFocus(true);
        termsButton.setFocus(false);
      }
      // Action 5 or the left soft key activates whichever button holds focus; with none focused
      // the id stays 0, which activateChoice ignores.
      if (action == 5 || leftSoftKey) {
        int id = 0;
        if (acceptButton.hasFocus()) {
          id = 46;
        } else if (declineButton.hasFocus()) {
          id = 47;
        } else if (termsButton.hasFocus()) {
          id = 70;
        }
        activateChoice(id);
      }
      // The right soft key always declines, whatever has focus.
      if (rightSoftKey) {
        activateChoice(47);
      }
    }
  }

  /**
   * 46 records acceptance and enqueues a swap to 3, 47 pops one Clock entry, and 70 opens the
   * address in string 321. Any other id, including 0, does nothing.
   */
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

  public static void paint(int layer) {
    GameScreen.instance.paintLayer(layer + 1);
    if (layer != 0)
      return;
    // Half-alpha black darkens the view before the menu is painted; only layer 0 draws the overlay.
    Gfx.setColorArgb(-2147483648);
    Gfx.fillRect(0, 0, Viewport.width, Viewport.height);
    Gfx.setColorArgb(-1);
    MenuRenderer.drawDefaultFrame();
    overlayGroup.paint(0, 0);
  }

}
