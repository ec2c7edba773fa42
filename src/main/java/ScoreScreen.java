/**
 * Shows the end-of-level score. prepare splits GameScreen.score into a base score and four bonuses
 * (site, charges, lives, kills) and saves progress, build lays out the panel and caches the
 * strings, then update and paint run each frame. After a won level, update walks animTick through
 * 5000-tick phases that slide in one bonus column at a time and count displayScore up to the bonus
 * total, pausing when the area-5 rank rises. paint draws the columns where update placed them, the
 * charge icon and the running total. prepare must run before build, and build before the first
 * paint.
 */
public final class ScoreScreen {

    private static SpriteGroup rootPanel;  // Root sprite container
    private static int baseScore;           // Score left after bonuses
    /**
     * Bonus total counted so far by update; paint prints it as the running total.
     */
    private static int displayScore = 0;
    /**
     * startCharges is the charge count at prepare; chargesLeft, the number beside the charge icon,
     * drops from it as update counts the charges above five.
     */
    private static int startCharges;
    private static int chargesLeft;
    private static int livesBonus;          // Lives left × 75
    private static int chargesBonus;
    public static int siteBonus;
    private static int killsBonus;
    private static TextLayout rankLabel;
    /**
     * Horizontal anchors of the four bonus columns in 16.16 fixed point (0x8000 is 0.5). build
     * parks them at 0x40000, and update moves only the current phase's column, parking the others
     * at 0x38000.
     */
    private static int column1X;
    private static int column2X;
    private static int column3X;
    private static int column4X;
    /**
     * buttonHeight is 48 plus the font-4 height; listHeight is the grid height plus 2; both offset
     * items placed above the list at the panel bottom.
     */
    private static int buttonHeight;
    private static int listHeight;
    private static int animTick;            // Tick counter for score animation
    /**
     * While true, update holds animTick and paint shows rankLabel instead of the columns, until
     * 5000 units of Clock.getElapsed pass from rankUpStartTime.
     */
    private static boolean showingRankUp;
    private static int rankUpStartTime;

    // Cached display strings for column rendering
    private static String siteBonusLabel;
    private static String siteBonusText;    // Site bonus display
    private static String chargesText;      // Charges display
    private static String chargesBonusText; // Charges bonus display
    private static String livesLabel;       // Lives bonus label
    private static String livesBonusText;   // Lives bonus value
    private static String killsLabel;       // Kills bonus label
    private static String killsBonusText;   // Kills bonus value

    // Animation state
    private static int flashTimer;          // Frames left to show the highlighted icon
    private static int lastCharges;         // Last counted charges value
    /**
     * Set in phase 4; paint then centres the final total and uses a shorter offset for the rank
     * row.
     */
    private static boolean finished;

    private static ColorPanel listRule;     // Rule above the list
    /**
     * Refilled on each finished paint with x, y, width and height of the band between the title
     * rows and the list, where the final total is centred.
     */
    private static final int[] clipRect = new int[4];
    private static TextLayout levelUpLabel;

    /**
     * Computes the bonuses once per score screen. baseScore is the score minus every bonus, so
     * baseScore plus the fully counted displayScore equals GameScreen.score.
     */
    public static void prepare() {
        showingRankUp = false;
        finished = false;

        // tallyRewards runs first; the lives, charges and bonusScore below are read after it.
        PlayField.tallyRewards();

        livesBonus = PlayField.lives * 75;
        // Only charges beyond five earn 125 each, floored at 0; for example, 8 gives 375.
        chargesBonus = MathUtil.max((PlayField.boostCharges - 5) * 125, 0);
        killsBonus = PlayField.bonusScore;
        // With score 5000, site 500, 3 lives (225), 8 charges (375) and kills 300, baseScore is
        // 3600.
        baseScore = GameScreen.score - livesBonus - chargesBonus - siteBonus - killsBonus;
        animTick = 0;
        displayScore = 0;
        // Both start at the full charge count; update lowers chargesLeft as the charges above five
        // are counted.
        startCharges = PlayField.boostCharges;
        chargesLeft = startCharges;
        // Outside battle, and again past the unlock limit, all bonuses are zeroed so baseScore
        // holds the whole score.
        if (!PlayField.won)
            clearBonuses();
        if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
            clearBonuses();
        } else {
            // carriedCharges is capped at 5 and is left untouched past the unlock limit.
            GameScreen.carriedCharges = MathUtil.min(PlayField.boostCharges, 5);
        }
        // Runs last, after the bonuses and carriedCharges are settled.
        GameScreen.saveProgress();
    }

    /**
     * siteBonus is cleared too, since the count adds it on top of baseScore.
     */
    private static final void clearBonuses() {
        livesBonus = 0;
        chargesBonus = 0;
        siteBonus = 0;
        baseScore = GameScreen.score;
        killsBonus = 0;
    }

    public static void build() {
        ScreenViews.reset();
        if (!PlayField.won)
            ScreenViews.setSoftKey(37, 33);
        int childWidth = Viewport.width - 16;
        
        GridLayout grid = new GridLayout(2);
        String title;
        if (!PlayField.won) {
            title = ResourceLoader.getString(0x153);
            grid.addChild(new TextLabel(54, 2, title, 20, childWidth, 20));
        } else {
            title = ResourceLoader.getString(0x150);
            grid.addChild(new TextLabel(37, 2, title, 20, childWidth, 20));
        }
        grid.pack();
        listHeight = grid.bounds[3] + (16 / 8);
        
        // startY sums the rows above the bonus columns and line adds the column block, so line is
        // 126 plus the font-2 height plus three font-4 heights; bottomY adds listHeight below
        // that.
        int startY = 16 + Gfx.getFontHeight(2);
        startY++;
        startY += 22;
        startY += (32 / 2);
        startY += 2 * Gfx.getFontHeight(4);
        startY += (32 / 2);
        startY++;
        int line = startY + (8 + Gfx.getFontHeight(4) + 8);
        line += (48 / 2);
        line += 8;
        line += 6;
        int bottomY = line + listHeight;
        
        rootPanel = new SpriteGroup();
        // top equals line, the height of everything above the list.
        int top = bottomY - listHeight;
        rootPanel.attachAt(new Border(childWidth, top), 0x8000, 0);
        
        String buttonText;
        if (PlayField.won) {
            buttonText = ResourceLoader.getString(0x19f);
        } else {
            buttonText = ResourceLoader.getString(0x1a0);
        }
        // Past the unlock limit this text replaces both the won and the lost text.
        if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
            buttonText = ResourceLoader.getString(0x1a1);
        }
        
        final int buttonPad = 48;
        buttonHeight = buttonPad + Gfx.getFontHeight(4);
        
        // Won: vertical anchor 0 with offset 8; otherwise anchor 0x8000 (0.5) raised by half of
        // buttonHeight.
        if (PlayField.won) {
            TextWidget label = new TextWidget(2, buttonText);
            rootPanel.attachAnchored(label, 0x8000, 0, 0, 8);
        } else {
            TextWidget label = new TextWidget(2, buttonText);
            rootPanel.attachAnchored(label, 0x8000, 0x8000, 0, -buttonHeight / 2);
        }
        
        // Separator below the title in battle mode
        if (PlayField.won) {
            ColorPanel separator = new ColorPanel(-1, childWidth - 16, 1);
            rootPanel.attachAnchored(separator, 0x8000, 0, 0, 16 + Gfx.getFontHeight(2));
        }
        
        // Rule above the list
        listRule = new ColorPanel(-1, childWidth - 16, 1);
        // Anchored at the bottom (0x10000) and lifted by the list and button heights; build and
        // update toggle its visibility.
        rootPanel.attachAnchored(listRule, 0x8000, 0x10000, 0, -listHeight - buttonHeight);
        rootPanel.attachAt(grid, 0x8000, 0x10000);
        
        rootPanel.setSize(childWidth, bottomY);
        
        // Centres the panel vertically between margins of 21 at top and bottom: with viewport
        // height 320 and a panel 200 tall, y is (320 - 42 - 200) / 2 + 21 = 60.
        ScreenViews.mainView.attachAnchored(rootPanel, 0x8000, 0, 0, (Viewport.height - 21 - 21 - rootPanel.bounds[3]) / 2 + 21);
        
        // Select the list for key input
        if (GameScreen.keyMode) {
            // In key mode the first grid item is selected and the selection passes from the main
            // view through the panel to the grid, so key input reaches the list.
            grid.selectFirst();
            rootPanel.selectChild(grid);
            ScreenViews.mainView.selectChild(rootPanel);
        }
        
        ScreenViews.mainView.setSize(Viewport.width, Viewport.height);
        
        // Cache display strings for column rendering
        String s1 = ResourceLoader.getString(418);
        siteBonusLabel = s1;
        // Site, lives and kills values are final here; the charges strings start at zero and
        // update rebuilds them as it counts.
        siteBonusText = new StringBuffer().append("+").append(siteBonus).append(" ").append(ResourceLoader.getString(419)).toString();
        chargesText = new StringBuffer().append(ResourceLoader.getString(420)).append(" (0)").toString();
        chargesBonusText = new StringBuffer().append("+0 ").append(ResourceLoader.getString(419)).toString();
        livesLabel = ResourceLoader.getString(421);
        livesBonusText = new StringBuffer().append("+").append(livesBonus).append(" ").append(ResourceLoader.getString(419)).toString();
        killsLabel = ResourceLoader.getString(425);
        killsBonusText = new StringBuffer().append("+").append(killsBonus).append(" ").append(ResourceLoader.getString(419)).toString();
        
        // Rank label
        rankLabel = new TextLayout();
        rankLabel.setFont(4);
        String[] fmtArgs = new String[2];
        fmtArgs[0] = "" + SiteTable.getRank();
        fmtArgs[1] = SiteTable.getCurrentTitle();
        // Format 0x1a6 takes the rank number and the current title as its two arguments.
        s1 = TextTemplate.format(0x1a6, fmtArgs);
        GameScreen.formatter.renderMarkup(rankLabel, s1);
        rankLabel.layout(rootPanel.bounds[2] - 16, false);
        column1X = Viewport.width;
        if (!PlayField.won && GameScreen.currentArea == 5) column1X = rootPanel.bounds[0] + (16 / 2);
        column1X = 0x40000;
        column2X = 0x40000;
        column3X = 0x40000;
        column4X = 0x40000;
        if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
            // levelRow is lowered for the check and restored after it; both steps must stay paired,
            // as in paint().
            GameScreen.levelRow--;
            if (StageDirector.isSessionActive()) {
                int bonus = -1;
                // Rows 8 to 11 map to a level-up string; any other row leaves levelUpLabel empty,
                // and paint draws it the same way.
                switch (GameScreen.levelRow) {
                case 8:
                    bonus = 0x22d;
                    break;
                case 9:
                    bonus = 0x238;
                    break;
                case 10:
                    bonus = 0x241;
                    break;
                case 11:
                    bonus = 0x249;
                    break;
                }
                levelUpLabel = new TextLayout();
                if (bonus != -1) {
                    levelUpLabel.setFont(4);
                    GameScreen.formatter.renderMarkup(levelUpLabel, ResourceLoader.getString(bonus));
                    levelUpLabel.layout(rootPanel.bounds[2] - 16, false);
                }
                // The list rule is hidden while the level-up text is shown.
                listRule.visible = false;
            } else {
                listRule.visible = true;
            }
            GameScreen.levelRow++;
        }
        return;
    }

    public static void update() {
        boolean sessionActive = StageDirector.isSessionActive();
        // The animation runs only after a won level and outside an active session.
        if (PlayField.won && !sessionActive) {
            // Rank for the running total before this update; compared at the end to detect a
            // rank-up.
            int rankBefore = MapController.rankFor(baseScore + displayScore);
            if (showingRankUp) {
                if (Clock.getElapsed() - rankUpStartTime > 5000) {
                    showingRankUp = false;
                }
            } else {
                // Each 5000-tick phase: slide in, count up, slide out
                int phase = animTick / 5000;
                // phase is read before the 20-tick advance, step and percent after it; phases 0 to
                // 3 show the site, charges, lives and kills columns, and phase 4 finishes.
                animTick += 20;
                // step is the 500-tick tenth of the phase, 0 to 9.
                int step = animTick % 5000 / 500 % 10;
                int percent;
                // Steps 0 and 9 give percent 0 to 90 in tens (250 ticks into the step gives
                // 100*250/5000 = 5, times 10 = 50); steps 1 to 8 give 0 to 99, reaching 99 at tick
                // 4499 (100*3999/4000), which is why the counts below divide by 99.
                if (step == 0) {
                    percent = 100 * (animTick % 5000) / 5000 * 10;
                } else if (step == 9) {
                    percent = 100 * (animTick % 5000 - 4500) / 5000 * 10;
                } else {
                    percent = 100 * (animTick % 5000 - 500) / 4000;
                }
                // All columns are parked at 0x38000 (3.5) on each update, so only the current
                // phase's column leaves that position.
                column2X = 229376;
                column1X = 229376;
                column3X = 229376;
                column4X = 229376;
                int slideX;
                // Step 0 slides from 0x38000 toward the rest position 0x8000 (percent 90 gives
                // 32768 + 19660 = 52428); steps 1 to 8 hold at 0x8000; step 9 moves away, reaching
                // 32768 - 176947 = -144179 at percent 90.
                if (step == 0) {
                    slideX = 32768 + 196608 * (100 - percent) / 100;
                } else if (step == 9) {
                    slideX = 32768 - percent * 196608 / 100;
                } else {
                    slideX = 32768;
                }
                switch (phase) {
                    case 0:
                        column1X = slideX;
                        if (step > 0 && step < 9) {
                            displayScore = siteBonus * percent / 99;
                        }
                        if (GameScreen.currentArea != 5) {
                            // Outside area 5, this skips the rest of phase 0 after one update, so
                            // the site-bonus column is only shown in that area.
                            animTick += 5000;
                        }
                        break;
                    case 1:
                        column2X = slideX;
                        // Steps 1 to 4 end at percent 49, so the charges count reaches its full value
                        // there; steps 5 to 8 then add the charges bonus using percent - 50.
                        if (step > 0 && step < 5) {
                            int counted = chargesBonus * percent / 49;
                            // Only charges above five are counted: with 8 charges, percent 49
                            // gives 3, so chargesLeft ends at 5.
                            int charges = MathUtil.max(startCharges - 5, 0) * percent / 49;
                            if (lastCharges != charges) {
                                // Each change in the counted charges restarts a 10-frame icon flash.
                                flashTimer = 10;
                            }
                            lastCharges = charges;
                            chargesLeft = startCharges - charges;
                            chargesText = new StringBuffer().append(ResourceLoader.getString(420)).append(" (").append(charges).append(")").toString();
                            chargesBonusText = new StringBuffer().append("+").append(counted).append(" ").append(ResourceLoader.getString(419)).toString();
                        }
                        if (step > 4 && step < 9) {
                            displayScore = siteBonus + chargesBonus * (percent - 50) / 49;
                        }
                        break;
                    case 2:
                        column3X = slideX;
                        if (step > 0 && step < 9) {
                            displayScore = siteBonus + chargesBonus + livesBonus * percent / 99;
                        }
                        break;
                    case 3:
                        column4X = slideX;
                        if (step > 0 && step < 9) {
                            displayScore = siteBonus + chargesBonus + livesBonus + killsBonus * percent / 99;
                        }
                        break;
                    // Phase 4 sets the exact total; from tick 25000 on no case matches and every
                    // column stays parked.
                    case 4:
                        finished = true;
                        listRule.visible = false;
                        displayScore = siteBonus + chargesBonus + livesBonus + killsBonus;
                        break;
                    default:
                        break;
                }
            }
            // Pause the animation when the rank goes up
            if (GameScreen.currentArea == 5 && rankBefore < MapController.rankFor(baseScore + displayScore)) {
                showingRankUp = true;
                rankUpStartTime = Clock.getElapsed();
            }
        }
    }

    public static void paint() {
        MenuRenderer.drawBackground();
        MenuRenderer.drawDefaultFrame();
        ScreenViews.mainView.paint(0, 0);
        // Drawing below is clipped to the panel; both exits pop the clip pushed here.
        ClipStack.pushClip(); Gfx.intersectClip(rootPanel.bounds[0], rootPanel.bounds[1], rootPanel.bounds[2], rootPanel.bounds[3]);
        boolean showLevelUp = false;
        // Same lowered-levelRow check as build, so the label drawn here is the one build made.
        if (HintManager.isAfterLimit(GameScreen.siteIndex)) {
            GameScreen.levelRow--;
            showLevelUp = StageDirector.isSessionActive();
            GameScreen.levelRow++;
        }
        if (showLevelUp) {
            int labelY = Gfx.getFontHeight(2) + 16 + 4;
            levelUpLabel.draw(rootPanel.bounds[0] + 8, rootPanel.bounds[1] + labelY);
            ClipStack.popClip();
            return;
        }
        int rowY = 16 + Gfx.getFontHeight(2);
        if (!finished) {
            rowY++;
            rowY += 22;
            rowY += 16;
        } else {
            rowY++;
            rowY += 2 + (20 - Gfx.getFontHeight(4)) / 2;
        }
        if (showingRankUp) {
            // Blink the rank label for the first second
            if (Clock.getElapsed() - rankUpStartTime < 1000) {
                // The label is visible for 160 units, then hidden for 160.
                if ((Clock.getElapsed() - rankUpStartTime) / 80 % 4 < 2) {
                    rankLabel.draw(rootPanel.bounds[0] + 8, rootPanel.bounds[1] + rowY);
                }
            } else {
                rankLabel.draw(rootPanel.bounds[0] + 8, rootPanel.bounds[1] + rowY);
            }
        } else {
            // Each column draws its label on rowY and its value one font-4 line lower, at the
            // horizontal anchor update set.
            int lineHeight = Gfx.getFontHeight(4);
            ImageDrawer.drawTextOffset(4, siteBonusLabel, rootPanel.bounds, column1X, 0, 0, rowY);
            ImageDrawer.drawTextOffset(4, siteBonusText, rootPanel.bounds, column1X, 0, 0, rowY + lineHeight);
            ImageDrawer.drawTextOffset(4, chargesText, rootPanel.bounds, column2X, 0, 0, rowY);
            ImageDrawer.drawTextOffset(4, chargesBonusText, rootPanel.bounds, column2X, 0, 0, rowY + lineHeight);
            ImageDrawer.drawTextOffset(4, livesLabel, rootPanel.bounds, column3X, 0, 0, rowY);
            ImageDrawer.drawTextOffset(4, livesBonusText, rootPanel.bounds, column3X, 0, 0, rowY + lineHeight);
            ImageDrawer.drawTextOffset(4, killsLabel, rootPanel.bounds, column4X, 0, 0, rowY);
            ImageDrawer.drawTextOffset(4, killsBonusText, rootPanel.bounds, column4X, 0, 0, rowY + lineHeight);
        }
        int iconY = 16 + Gfx.getFontHeight(2) + 4;
        if (!PlayField.won) {
            iconY = 8;
        }
        // Image 39 replaces image 10 while flashTimer is positive; the timer drops once per paint,
        // so a flash started by update lasts 10 paints.
        if (flashTimer > 0) {
            ImageDrawer.drawImageOffset(39, rootPanel.bounds, 0, 0, 8, iconY);
        } else {
            ImageDrawer.drawImageOffset(10, rootPanel.bounds, 0, 0, 8, iconY);
        }
        // chargesLeft is drawn right of the icon at x 34, centred on a row 20 tall.
        ImageDrawer.drawTextOffset(4, new StringBuffer().append("").append(chargesLeft).toString(), rootPanel.bounds, 0, 0, 34, iconY + (20 - Gfx.getFontHeight(4)) / 2);
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (GameScreen.currentArea == 5) {
            // The meter is drawn with the running total, baseScore plus displayScore.
            MapController.drawLevelProgress(rootPanel.bounds[0] + 8, rootPanel.bounds[1] + rootPanel.bounds[3] - listHeight - 8, rootPanel.bounds[2] - 16, displayScore + baseScore);
        }
        // While counting, label 423 and the running displayScore share one line above the list at
        // the left and right anchors; once finished, label 424 and the total are centred in
        // clipRect.
        if (!finished) {
            ImageDrawer.drawTextOffset(4, ResourceLoader.getString(423), rootPanel.bounds, 0, 65536, 8, -listHeight - 16 - 24);
            ImageDrawer.drawTextOffset(4, new StringBuffer().append("").append(displayScore).append(ResourceLoader.getString(419)).toString(), rootPanel.bounds, 65536, 65536,
                    -8, -listHeight - 16 - 24);
        } else {
            clipRect[0] = rootPanel.bounds[0];
            int offsetY = 16 + Gfx.getFontHeight(2);
            offsetY++;
            offsetY += 22;
            clipRect[1] = rootPanel.bounds[1] + offsetY;
            clipRect[2] = rootPanel.bounds[2];
            // The height leaves out the rows above offsetY, the list and 32 more units above it.
            clipRect[3] = rootPanel.bounds[3] - offsetY - listHeight - 24 - 8;
            ImageDrawer.drawTextOffset(2, ResourceLoader.getString(424), clipRect, 32768, 32768, 0, -8 - Gfx.getFontHeight(4));
            ImageDrawer.drawTextOffset(2, new StringBuffer().append("").append(displayScore).append(" ").append(ResourceLoader.getString(419)).toString(), clipRect, 32768,
                    32768, 0, -8 + Gfx.getFontHeight(4));
        }
        ClipStack.popClip();
    }


}
