/**
 * Builds and runs one modal dialog at a time in a static sprite tree. startScreen fills the
 * content group with a border and scrollable markup text and sets the two result codes.
 * buildTextScreen adds one button and buildChoiceScreen adds two image buttons. Pointer and key
 * input turn a button choice into a Clock pop op that carries firstResult or secondResult to the
 * screen beneath. initLayout centres content in a root sized to the viewport, and paint dims the
 * layer behind before drawing a frame and the tree.
 */
public final class Dialog {
   /**
    * startScreen always sets this to 10; secondResult is 0 for text screens and 11 for choice
    * screens.
    */
   private static int firstResult;
   private static int secondResult;
   /**
    * -1 after resetCurrentScreen; otherwise the screen id last given to startScreen.
    */
   private static int currentScreen;
   private static TextLayout layout;
   private static SpriteGroup content;
   private static SpriteGroup root;
   private static TextLabel firstButton;
   private static TextLabel secondButton;
   private static int contentWidth;
   private static int contentHeight;

   public static void initLayout() {
      root.clearChildren();
      root.attachAt(content, 32768, 32768);
      root.setSize(Viewport.width, Viewport.height);
   }

   public static int getCurrentScreen() {
      return currentScreen;
   }

   public static void resetCurrentScreen() {
      currentScreen = -1;
   }

   public static void buildTextScreen(int screen, String text, String label) {
      startScreen(screen, text, 0);
      // Id 46 is the value root.handlePointer returns for this button, which maps it to
      // firstResult.
      secondButton = new TextLabel(46, 2, label, 8, contentWidth, 20);
      // A single button stands in for both, so the focus and selection code never sees a null.
      // Here secondResult is 0, yet a pop op still removes one stack entry.
      firstButton = secondButton;
      SpriteGroup group = new SpriteGroup();
      group.setSize(firstButton.bounds[2], firstButton.bounds[3]);
      group.attachAt(firstButton, 32768, 32768);
      group.pack();
      content.attachAt(group, 32768, 65536);
      if (GameScreen.keyMode) {
         firstButton.setFocus(true);
      }

      group.setSize(firstButton.bounds[2], firstButton.bounds[3]);
      layoutContent();
   }

   public static void buildChoiceScreen(int screen, String text, int firstImage, int secondImage) {
      startScreen(screen, text, 11);
      // Two buttons side by side: (216 - 4) / 2 = 106 px each, leaving 4 px between them.
      int buttonWidth = (contentWidth - 4) / 2;
      // Ids 46 and 47 are the values handlePointer maps to firstResult and secondResult.
      firstButton = new TextLabel(46, 4, "", 0, buttonWidth, 20);
      secondButton = new TextLabel(47, 4, "", 0, buttonWidth, 20);
      firstButton.pack();
      secondButton.pack();
      SpriteGroup firstGroup = new SpriteGroup();
      SpriteGroup secondGroup = new SpriteGroup();
      firstGroup.setSize(firstButton.bounds[2], firstButton.bounds[3]);
      secondGroup.setSize(secondButton.bounds[2], secondButton.bounds[3]);
      firstGroup.attachAt(firstButton, 32768, 32768);
      secondGroup.attachAt(secondButton, 32768, 32768);
      firstGroup.attachAt(new ImageWidget(firstImage), 32768, 32768);
      secondGroup.attachAt(new ImageWidget(secondImage), 32768, 32768);
      firstGroup.pack();
      secondGroup.pack();
      content.attachAt(firstGroup, 0, 65536);
      content.attachAt(secondGroup, 65536, 65536);
      if (GameScreen.keyMode) {
         // In key mode the second button starts focused, so an action 5 with no focus change pops
         // with secondResult 11.
         secondButton.setFocus(true);
      }

      firstGroup.setSize(firstButton.bounds[2], firstButton.bounds[3]);
      secondGroup.setSize(secondButton.bounds[2], secondButton.bounds[3]);
      layoutContent();
   }

   private static void layoutContent() {
      content.setSize(contentWidth, contentHeight);
      content.pack();
   }

   private static TextLayout startScreen(int screen, String text, int secondary) {
      currentScreen = screen;
      content.clearChildren();
      contentWidth = 216;
      ColorPanel border = new Border();
      firstResult = 10;
      secondResult = secondary;
      layout.reset();
      layout.setFont(4);
      GameScreen.formatter.renderMarkup(layout, text);
      ScrollPane scrollPane = new ScrollPane(layout, 8, contentWidth);
      // Text height is capped at four lines of font 4, plus 48; for example, 100 px of text with a
      // 15 px font gives min(100, 60) + 48 = 108, and the border gets 76.
      contentHeight = MathUtil.min(layout.getHeight(), Gfx.getFontHeight(4) << 2) + 30 + 16 + 2;
      border.setSize(contentWidth, contentHeight - 32);
      content.attachAt(border, 0, 0);
      content.attachAt(scrollPane, 32768, 0);
      return layout;
   }

   public static void handlePointer(int event, int x, int y) {
      int result;
      // root.handlePointer returns the id of the widget under the pointer; ids other than 46 and
      // 47 queue nothing.
      if ((result = root.handlePointer(event, x, y)) == 46) {
         Clock.enqueuePop(firstResult);
         return;
      }

      if (result == 47) {
         Clock.enqueuePop(secondResult);
      }

   }

   public static void handleKey(int event, int action) {
      // Only event 48 counts as a press. Actions 3 and 4 move focus, 5 confirms the focused button,
      // and 10 and 11 pick a button directly.
      int pressed = event == 48?1:0;
      // action holds one value per call, so each key event queues at most one pop.
      boolean rightSoftKey = action == 11?true:false;
      int leftSoftKey = action == 10?1:0;
      if(pressed!=0 && action == 3) {
         firstButton.setFocus(true);
         secondButton.setFocus(false);
      }

      if(pressed!=0 && action == 4) {
         firstButton.setFocus(false);
         secondButton.setFocus(true);
      }

      if(pressed!=0 && action == 5) {
         if(firstButton.hasFocus()) {
            Clock.enqueuePop(firstResult);
         } else {
            Clock.enqueuePop(secondResult);
         }
      }

      if(pressed!=0 && leftSoftKey!=0) {
         Clock.enqueuePop(firstResult);
      }

      if(pressed!=0 && rightSoftKey) {
         Clock.enqueuePop(secondResult);
      }

   }

   public static void tick() {
      root.tick();
   }

   public static void paint() {
      GameScreen.instance.paintLayer(1);
      // 0x80000000 gives black at alpha 128, half-darkening the layer painted underneath.
      Gfx.setColorArgb(-2147483648);
      Gfx.fillRect(0, 0, Viewport.width, Viewport.height);
      // -1 is opaque white, restored for the frame and widgets.
      Gfx.setColorArgb(-1);
      // peek(1) is the handle under the dialog on the Clock stack, so the stack must hold at least
      // two handles when paint runs.
      if(Clock.peek(1) == 22) {
         MenuRenderer.drawFrame(true, true);
      } else {
         MenuRenderer.drawDefaultFrame();
      }
      root.paint(0, 0);
   }

   static {
      layout = new TextLayout();
      content = new SpriteGroup();
      root = new SpriteGroup();
   }
}
