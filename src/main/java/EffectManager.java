/**
 * Keeps every short-lived play-field effect in static state, with an update call and a draw call
 * for each kind: blocked cells drawn as animated sprites and pruned against tile types, sparks,
 * rings and markers held in lists, a tinted screen overlay that fades out, and a timed chain of
 * explosions spreading in four directions. Each update call advances its effect by 20 time units,
 * so a lifetime in those units maps straight to a number of calls. Cell coordinates are shifted
 * left 16 into 16.16 world coordinates before PlayField maps them to screen pixels, while
 * spawnExplosion and startFlash take world coordinates directly.
 */
public final class EffectManager {
    // Cells are packed as (x << 16) + y.
    private static IntList blockedCells = new IntList();
    /**
     * Each list holds one effect class and is cast on read: SweepEffect here, SaveStore in rings,
     * Cursor in markers.
     */
    private static ObjectVector sparks = new ObjectVector();
    private static ObjectVector rings = new ObjectVector();
    private static ObjectVector markers = new ObjectVector();

    /**
     * Counts down from overlayDuration by 20 per decayOverlay call; the overlay is drawn only
     * while it is above zero.
     */
    private static int overlayTimer;
    private static int overlayDuration;
    private static int overlayAlpha;
    private static int overlayColor;
    /**
     * True from startFlash until flashTime, which grows by 20 per updateFlash call, reaches 5000,
     * that is after 250 calls.
     */
    private static boolean flashing;
    private static int flashTime;
    /**
     * Slot i of these three arrays is one emitter moving along direction pair i of flashDirs: 0
     * left, 1 right, 2 up, 3 down.
     */
    private static int[] flashTimers = new int[4];
    private static int[] flashXs = new int[4];
    private static int[] flashYs = new int[4];
    /**
     * Ping-pong order, so the cell animation runs 0 to 3 and back without jumping from the last
     * frame to the first.
     */
    private static int[] frameCycle = {0, 1, 2, 3, 2, 1};
    private static final int[] flashDirs = {
        -1, 0, 1, 0, 0, -1, 0, 1
    };
    /**
     * Emitter step per flash update: 720896 is 11.0 cells per 1000 time units and divFixed(20,
     * 1000) is 1310, so the product is 14410, about 0.22 of a cell per call.
     */
    private static final int flashSpeed = FixedMathReader.mulFixed(720896, FixedMathReader.divFixed(20, 1000));

    /**
     * Clears every effect list and stops overlay and flash; the flash timers and positions are left
     * as they are, since they are only read while flashing is true.
     */
    public static final void reset() {
        ParticleSystem.hideAll();
        blockedCells.clear();
        sparks.clear();
        rings.clear();
        markers.clear();
        overlayTimer = 0;
        flashing = false;
        GameScreen.renderer.reset();
    }

    public static final void addBlockedCell(int x, int y) {
        // The linear scan keeps each cell at most once; unpacking with >> 16 and & 0xffff only
        // gives back the same x and y when y lies in 0..65535.
        if (indexOfCell(x, y) == -1) blockedCells.add((x << 16) + y);
    }

    public static final void removeBlockedCell(int x, int y) {
        int idx;
        // Does nothing for a cell that is not in the list.
        if ((idx = indexOfCell(x, y)) != -1) blockedCells.removeAt(idx);
    }

    public static final void pruneBlockedCells() {
        int i = 0;
        short[] ss = GameDataStore.getTileTypes();

        // Drops every cell whose tile type is no longer 1; i only advances when a cell is kept,
        // because removeAt shifts the following entries down into slot i.
        while(i < blockedCells.size()) {
            int cell;
            int cx = (cell = blockedCells.get(i)) >> 16;
            // Tile types are row-major: cell (3, 2) on a map 20 wide reads index 2 * 20 + 3 = 43.
            if (ss[(cell & '\uffff') * LevelLoader.mapWidth + cx] != 1) {
                blockedCells.removeAt(i);
            } else {
                ++i;
            }
        }

    }

    public static final void drawCells() {
        // A new frame every 32 elapsed units; i is reused below to hold each packed cell.
        int i = (PlayField.getElapsed() >> 5) % frameCycle.length;
        int sprite = frameCycle[i];
        int count = blockedCells.size();
        // Cells are culled against the band that starts 21 pixels below the top and ends 21 pixels
        // above the bottom.
        int limit = Viewport.height - 21;

        for(int j = 0; j < count; ++j) {
            int cx = (i = blockedCells.get(j)) >> 16;
            int cy = i & '\uffff';
            int sx = PlayField.toScreenX(cx << 16);
            int sy = PlayField.toScreenY(cy << 16);
            // Skips a 15-pixel sprite that lies fully right of the screen, starts inside the
            // bottom band, or ends at or above the top band.
            if (sx < Viewport.width && sy < limit && sx + 15 >= 0 && sy + 15 > 21) {
                // The frame index 0 to 3 selects sprites 204 to 207.
                Gfx.drawImage(sprite + 204, sx - 7 + 7, sy - 7 + 7);
            }
        }

    }

    /**
     * Returns the list index of the first entry whose unpacked x and y both match, or -1.
     */
    private static final int indexOfCell(int x, int y) {
        int count = blockedCells.size();

        for(int i = 0; i < count; ++i) {
            int cell;
            int cx = (cell = blockedCells.get(i)) >> 16;
            if ((cell & '\uffff') == y && cx == x) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removes the cell first, then emits at its centre (7 pixels in from the tile corner) in
     * renderer coordinates, which are offset by SpriteEffects' offset.
     */
    public static final void flashCell(int x, int y) {
        removeBlockedCell(x, y);
        int px = PlayField.toScreenX(x << 16) + 7 - SpriteEffects.offsetX;
        int py = PlayField.toScreenY(y << 16) + 7 - SpriteEffects.offsetY;
        GameScreen.renderer.spawnFlash(new float[]{(float)px, (float)py, 0.0F});
    }

    /**
     * x and y are 16.16 world coordinates. One burst goes to the renderer, then three spark sprays
     * whose third arguments are 120 apart, each with its own random blend between the same two
     * colours.
     */
    public static final void spawnExplosion(int x, int y) {
        int sx = PlayField.toScreenX(x) - SpriteEffects.offsetX;
        int sy = PlayField.toScreenY(y) - SpriteEffects.offsetY;
        GameScreen.renderer.spawnBurst(new float[]{(float)sx, (float)sy, 0.0F});
        ParticleSystem.spawnSparks(sx, sy, -5, ColorBlend.blend(15143956, 16756736, Platform.randomInt(255)));
        ParticleSystem.spawnSparks(sx, sy, 115, ColorBlend.blend(15143956, 16756736, Platform.randomInt(255)));
        ParticleSystem.spawnSparks(sx, sy, 235, ColorBlend.blend(15143956, 16756736, Platform.randomInt(255)));
    }

    /**
     * A spark lives until its advance call in pruneSparks reports it finished.
     */
    public static void addSpark(int originX, int originY, int targetX, int targetY, int scale, int colorA, int colorB, int colorC, int spriteBase) {
        sparks.add(new SweepEffect(originX, originY, targetX, targetY, scale, colorA, colorB, colorC, spriteBase));
    }

    /**
     * Rings last 500 time units, that is 25 updateRings calls.
     */
    public static void addRing(int x, int y) {
        rings.add(new SaveStore(x, y));
    }

    /**
     * Markers last 600 time units, that is 30 updateMarkers calls; expanding picks the direction
     * of growth and the colours in drawMarkers.
     */
    public static void addMarker(int x, int y, boolean expanding) {
        markers.add(new Cursor(x, y, expanding));
    }

    /**
     * The timer starts at duration, so the fade ratio starts at 1.0; the overlay alpha peaks at 128.
     */
    public static void startOverlay(int color, int duration) {
        overlayDuration = duration;
        overlayTimer = duration;
        overlayColor = color;
        overlayAlpha = 128;
    }

    public static void decayOverlay() {
        // Does nothing once the timer is zero; otherwise subtracts one 20-unit step and clamps an
        // overshoot to zero.
        if (overlayTimer > 0 && (overlayTimer -= 20) <= 0) {
            overlayTimer = 0;
        }
    }

    public static void drawOverlay() {
        if (overlayTimer > 0) {
            // t is the remaining fraction in 16.16, and alpha is t squared times the peak: with
            // half the time left, t is 32768, t squared is 16384 (0.25), and alpha is 0.25 * 128 =
            // 32.
            int t = MathUtil.clamp(FixedMathReader.divFixed(overlayTimer, overlayDuration), 0, 65536);
            Gfx.setColorArgb((FixedMathReader.mulFixed(FixedMathReader.mulFixed(t, t), overlayAlpha << 16) >> 16 << 24) + overlayColor);
            // Covers the full width between the 21-pixel top and bottom bands.
            Gfx.fillRect(0, 21, Viewport.width, Viewport.height - 42);
        }
    }

    public static void pruneSparks() {
        int i = 0;

        while(i < sparks.size) {
            // The index stays put after a removal so that the entry shifted into slot i is not
            // skipped.
            if (((SweepEffect)sparks.get(i)).advance()) {
                sparks.removeAt(i);
            } else {
                ++i;
            }
        }

    }

    public static void drawSparks() {
        int n = sparks.size;

        for(int i = 0; i < n; ++i) {
            SweepEffect sweep;
            (sweep = (SweepEffect)sparks.get(i)).cacheCorners();
            // isVisible is static and takes no spark, so it is paired with the cacheCorners call
            // just made on this spark.
            if (SweepEffect.isVisible()) {
                sweep.draw();
            }
        }

    }

    public static void updateRings() {
        int i = 0;

        while(i < rings.size) {
            SaveStore v = (SaveStore)rings.get(i);
            // Removed on reaching 500; i stays put after a removal because the next ring shifts
            // into slot i.
            v.frame += 20;
            if (v.frame >= 500) {
                rings.removeAt(i);
            } else {
                ++i;
            }
        }

    }

    public static void drawRings() {
        int n = rings.size;

        for(int i = 0; i < n; ++i) {
            int y0;
            int x0;
            int shade;
            SaveStore v;
            // t is frame / 500 and eased is t squared, so the motion starts slowly and speeds up
            // toward the end.
            int t = MathUtil.clamp(FixedMathReader.divFixed((v = (SaveStore)rings.get(i)).frame, 500), 0, 65536);
            int eased = FixedMathReader.mulFixed(t, t);
            int sx = PlayField.toScreenX(v.x);
            int sy = PlayField.toScreenY(v.y);
            // The sprite travels from (19, 0) on screen (1245184 is 19.0) toward 11 pixels left
            // and 10 above the ring's point as eased goes from 0 to 1.
            int px = Interpolator.lerp(1245184, sx - 11 << 16, eased) >> 16;
            int py = Interpolator.lerp(0, sy - 10 << 16, eased) >> 16;
            // eased * 4 picks sprites 39 to 42: eased 0.5 gives frame 2, and eased 1 gives 4,
            // clamped to 3.
            int frame = MathUtil.clamp(FixedMathReader.mulFixed(eased, 262144) >> 16, 0, 3);
            Gfx.drawImage(frame + 39, px, py);
            // 4325376 is 66.0, so the chevrons start 77 pixels from the centre and close in to 11.
            int off = 11 + (FixedMathReader.mulFixed(65536 - eased, 4325376) >> 16);
            // Shade, in 0..255, rises linearly until eased reaches 2/3 (43690) and then falls
            // three times as fast: about 127 at eased 1/3, 255 at 2/3 and 0 at 1.
            int flipAt = FixedMathReader.divFixed(2, 3);
            if (eased < flipAt) {
                shade = FixedMathReader.mulFixed(MathUtil.clamp(FixedMathReader.mulFixed(eased, FixedMathReader.divFixed(65536, flipAt)), 0, 65536), 16711680) >> 16;
            } else {
                shade = FixedMathReader.mulFixed(MathUtil.clamp(65536 - FixedMathReader.mulFixed(eased - flipAt, 196608), 0, 65536), 16711680) >> 16;
            }

            // Each pass draws four chevrons, above, below, left and right of the point, with the
            // apex pointing away from the centre, 23 pixels across and four lines thick going
            // outward.
            for(int k = 0; k < 3; ++k) {
                Gfx.setColorArgb((shade << 24) + 16777215);
                y0 = sy - off;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, y0 + 5);
                y0 = sy - off;
                Gfx.drawLine(sx, y0, sx + 11, y0 + 5);
                y0 = sy - off - 1;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, sy - off + 5 - 1);
                y0 = sy - off - 1;
                Gfx.drawLine(sx, y0, sx + 11, sy - off + 5 - 1);
                y0 = sy - off - 2;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, sy - off + 5 - 2);
                y0 = sy - off - 2;
                Gfx.drawLine(sx, y0, sx + 11, sy - off + 5 - 2);
                y0 = sy - off - 3;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, sy - off + 5 - 3);
                y0 = sy - off - 3;
                Gfx.drawLine(sx, y0, sx + 11, sy - off + 5 - 3);
                y0 = sy + off;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, y0 - 5);
                y0 = sy + off;
                Gfx.drawLine(sx, y0, sx + 11, y0 - 5);
                y0 = sy + off + 1;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, sy + off - 5 + 1);
                y0 = sy + off + 1;
                Gfx.drawLine(sx, y0, sx + 11, sy + off - 5 + 1);
                y0 = sy + off + 2;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, sy + off - 5 + 2);
                y0 = sy + off + 2;
                Gfx.drawLine(sx, y0, sx + 11, sy + off - 5 + 2);
                y0 = sy + off + 3;
                x0 = sx - 11;
                Gfx.drawLine(sx, y0, x0, sy + off - 5 + 3);
                y0 = sy + off + 3;
                Gfx.drawLine(sx, y0, sx + 11, sy + off - 5 + 3);
                x0 = sx - off;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5, sy - 11);
                x0 = sx - off;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5, sy + 11);
                x0 = sx - off - 1;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5 - 1, sy - 11);
                x0 = sx - off - 1;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5 - 1, sy + 11);
                x0 = sx - off - 2;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5 - 2, sy - 11);
                x0 = sx - off - 2;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5 - 2, sy + 11);
                x0 = sx - off - 3;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5 - 3, sy - 11);
                x0 = sx - off - 3;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx - off + 5 - 3, sy + 11);
                x0 = sx + off;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5, sy - 11);
                x0 = sx + off;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5, sy + 11);
                x0 = sx + off + 1;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5 + 1, sy - 11);
                x0 = sx + off + 1;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5 + 1, sy + 11);
                x0 = sx + off + 2;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5 + 2, sy - 11);
                x0 = sx + off + 2;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5 + 2, sy + 11);
                x0 = sx + off + 3;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5 + 3, sy - 11);
                x0 = sx + off + 3;
                y0 = sy;
                Gfx.drawLine(x0, y0, sx + off - 5 + 3, sy + 11);
                // Each further ring of chevrons sits 7 pixels farther out at three quarters of the
                // previous alpha, for example 200, 150, 112.
                off += 7;
                shade = shade * 3 >> 2;
            }
        }

    }

    public static void updateMarkers() {
        int i = 0;

        while(i < markers.size) {
            Cursor v = (Cursor)markers.get(i);
            // Removed on reaching 600; i stays put after a removal for the same reason as in
            // updateRings.
            v.age += 20;
            if (v.age >= 600) {
                markers.removeAt(i);
            } else {
                ++i;
            }
        }

    }

    public static void drawMarkers() {
        int n = markers.size;

        for(int i = 0; i < n; ++i) {
            int y0; int x0;
            Cursor v;
            int sx = PlayField.toScreenX((v = (Cursor)markers.get(i)).x);
            int sy = PlayField.toScreenY(v.y);
            int t = MathUtil.clamp(FixedMathReader.divFixed(v.age, 600), 0, 65536);
            // Alpha is 255 * (1 - t squared) and is taken before t may be reversed, so every
            // marker fades out over its life whichever way it moves.
            int alpha = FixedMathReader.mulFixed(65536 - FixedMathReader.mulFixed(t, t), 16711680) >> 16;
            // Markers that do not expand run the ring growth in reverse, shrinking toward the cell.
            if (!v.expanding) {
                t = 65536 - t;
            }

            int sq = FixedMathReader.mulFixed(t, t);
            int sq2 = FixedMathReader.mulFixed(sq, sq);
            // Expanding markers are all white; the others use different colours for outline and
            // fill.
            int outer = v.expanding ? 16777215 : 11206634;
            int inner = v.expanding ? 16777215 : 5177293;
            Gfx.setColorArgb((alpha << 24) + inner);
            // A filled and outlined 15-by-15 square centred on the point, at the fading alpha.
            Gfx.fillRect(sx - 7, sy - 7, 15, 15);
            Gfx.setColorArgb((alpha << 24) + outer);
            Gfx.drawRect(sx - 7, sy - 7, 15, 15);
            // sq2 is t to the fourth power and drives the same rise-then-fall shade as in
            // drawRings, here over the growth of the squares.
            int flipAt = FixedMathReader.divFixed(2, 3);
            int shade;
            if (sq2 < flipAt) {
                shade = FixedMathReader.mulFixed(MathUtil.clamp(FixedMathReader.mulFixed(sq2, FixedMathReader.divFixed(65536, flipAt)), 0, 65536), 16711680) >> 16;
            } else {
                shade = FixedMathReader.mulFixed(MathUtil.clamp(65536 - FixedMathReader.mulFixed(sq2 - flipAt, 196608), 0, 65536), 16711680) >> 16;
            }

            int sizeA;
            int sizeB;
            int sizeC;
            // 4915200 is 75.0, so the first square grows from 15 to 90 pixels; 8192 is 0.125, so
            // each next square is an eighth larger, for example 40, 45, 50 (5.625 truncated to 5).
            sizeA = 15 + (FixedMathReader.mulFixed(sq2, 4915200) >> 16);
            sizeB = sizeA + (FixedMathReader.mulFixed(sizeA << 16, 8192) >> 16);
            sizeC = sizeB + (FixedMathReader.mulFixed(sizeB << 16, 8192) >> 16);
            Gfx.setColorArgb((shade << 24) + outer);
            x0 = sx - (sizeA >> 1);
            y0 = sy - (sizeA >> 1);
            Gfx.drawRect(x0, y0, sizeA, sizeA);
            int tint1;
            // The three outer squares use the outer colour at shade, two thirds of it and four
            // ninths of it.
            Gfx.setColorArgb(((tint1 = shade * 2 / 3) << 24) + outer);
            x0 = sx - (sizeB >> 1);
            y0 = sy - (sizeB >> 1);
            Gfx.drawRect(x0, y0, sizeB, sizeB);
            Gfx.setColorArgb((tint1 * 2 / 3 << 24) + outer);
            x0 = sx - (sizeC >> 1);
            y0 = sy - (sizeC >> 1);
            Gfx.drawRect(x0, y0, sizeC, sizeC);
            // The same three squares are traced again one pixel inside in the inner colour, giving
            // each a two-tone edge.
            Gfx.setColorArgb((shade << 24) + inner);
            x0 = sx - (sizeA >> 1) + 1;
            y0 = sy - (sizeA >> 1) + 1;
            Gfx.drawRect(x0, y0, sizeA - 2, sizeA - 2);
            int tint2;
            Gfx.setColorArgb(((tint2 = shade * 2 / 3) << 24) + inner);
            x0 = sx - (sizeB >> 1) + 1;
            y0 = sy - (sizeB >> 1) + 1;
            Gfx.drawRect(x0, y0, sizeB - 2, sizeB - 2);
            Gfx.setColorArgb((tint2 * 2 / 3 << 24) + inner);
            x0 = sx - (sizeC >> 1) + 1;
            y0 = sy - (sizeC >> 1) + 1;
            Gfx.drawRect(x0, y0, sizeC - 2, sizeC - 2);
            Gfx.setColor(16777215);
        }

    }

    /**
     * x and y are 16.16 world coordinates. The four emitters start one cell (65536) left, right,
     * above and below, each waiting a random delay from randomInt(250) before its first burst,
     * while one explosion fires at the centre at once.
     */
    public static final void startFlash(int x, int y) {
        flashing = true;
        flashTime = 0;
        flashXs[0] = x - 65536;
        flashYs[0] = y;
        flashXs[1] = x + 65536;
        flashYs[1] = y;
        flashXs[2] = x;
        flashYs[2] = y - 65536;
        flashXs[3] = x;
        flashYs[3] = y + 65536;
        flashTimers[0] = Platform.randomInt(250);
        flashTimers[1] = Platform.randomInt(250);
        flashTimers[2] = Platform.randomInt(250);
        flashTimers[3] = Platform.randomInt(250);
        spawnExplosion(x, y);
    }

    public static final void updateFlash() {
        if (flashing) {
            for(int i = 0; i < 4; ++i) {
                if (flashTimers[i] == 0) {
                    // The jitter square grows from 3.0 cells (196608) to 12.0 cells (196608 +
                    // 589824) over the 5000-unit flash.
                    int size = 196608 + FixedMathReader.mulFixed(MathUtil.clamp(FixedMathReader.divFixed(flashTime, 5000), 0, 65536), 589824);
                    // An emitter moves only on the calls where it fires, so how far it travels
                    // depends on how often its random delay runs out.
                    flashXs[i] += flashSpeed * flashDirs[i << 1];
                    flashYs[i] += flashSpeed * flashDirs[(i << 1) + 1];
                    // Each burst lands at a random point in a square of side size around the
                    // emitter; at the start that is within 1.5 cells either way.
                    spawnExplosion(flashXs[i] - (size >> 1) + Platform.randomInt(size), flashYs[i] - (size >> 1) + Platform.randomInt(size));
                    flashTimers[i] = Platform.randomInt(250);
                } else {
                    // Counts down 20 per call and clamps at zero, so the emitter fires on the call
                    // after its delay runs out.
                    flashTimers[i] -= 20;
                    if (flashTimers[i] <= 0) {
                        flashTimers[i] = 0;
                    }
                }
            }

            if ((flashTime += 20) >= 5000) {
                flashing = false;
            }
        }

    }

    /**
     * Draws dashes of length dash every step pixels along the line, the first starting start
     * pixels from (x1, y1); step must be positive for the loop to end.
     */
    public static final void drawDashedLine(int x1, int y1, int x2, int y2, int step, int dash, int start) {
        float dx = (float)(x2 - x1);
        float dy = (float)(y2 - y1);
        float len;
        dx /= (len = (float)Math.sqrt(dx * dx + dy * dy));
        dy /= len;
        int[] saved = new int[4];
        int[] seg = new int[4];
        Gfx.getClip(saved);
        // Clipping to the line's bounding box, at least one pixel wide and tall, trims a last dash
        // that runs past (x2, y2); the caller's clip is saved first and restored at the end.
        Gfx.intersectClip(MathUtil.min(x1, x2), MathUtil.min(y1, y2), MathUtil.max(MathUtil.abs(x2 - x1), 1), MathUtil.max(MathUtil.abs(y2 - y1), 1));
        int horiz = y1 == y2 ? 1 : 0;
        int vert = x1 == x2 ? 1 : 0;

        // Example: with length 20, step 6, dash 3 and start 0, the dashes cover 0-3, 6-9, 12-15
        // and 18-21, the last one cut by the clip.
        while((float)start < len) {
            seg[0] = x1 + MathBox.round((float)start * dx);
            seg[1] = y1 + MathBox.round((float)start * dy);
            seg[2] = x1 + MathBox.round((float)(start + dash) * dx);
            seg[3] = y1 + MathBox.round((float)(start + dash) * dy);
            // Axis-aligned lines use span fills from the smaller end with a non-negative length;
            // any other slope uses drawLine.
            if (horiz != 0) {
                Gfx.fillHLine(seg[2] > seg[0] ? seg[0] : seg[2], seg[1], seg[2] > seg[0] ? seg[2] - seg[0] : seg[0] - seg[2]);
            } else if (vert != 0) {
                Gfx.fillVLine(seg[0], seg[3] > seg[1] ? seg[1] : seg[3], seg[3] > seg[1] ? seg[3] - seg[1] : seg[1] - seg[3]);
            } else {
                Gfx.drawLine(seg[0], seg[1], seg[2], seg[3]);
            }

            start += step;
        }

        Gfx.setClip(saved[0], saved[1], saved[2], saved[3]);
    }
}
