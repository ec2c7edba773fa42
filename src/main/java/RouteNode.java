/**
 * Registry of the route nodes kept in one static list; lookups are linear scans, so the first match in
 * insertion order wins when positions or ids repeat.
 */
public final class RouteNode {

  /**
   * Every spawned node lives in this shared list; the node indices used by paths and getByIndex
   * are positions in it, and clearAll invalidates them.
   */
  private static ObjectVector nodes = new ObjectVector();
  /**
   * Single buffer returned by both makePath and findPath, so each call overwrites the list an
   * earlier caller holds.
   */
  private static IntList pathBuffer = new IntList();
  public int tileX;
  public int tileY;
  /**
   * Selects sprite and screen box: 0 uses a 51-pixel box with the level number, 2 a 25-pixel
   * animated sprite, any other value a 15-pixel box.
   */
  public byte kind;
  private int id;
  /**
   * One bit per neighbour index, set by findPath once that branch has been tried and cleared at
   * the start of each search.
   */
  private int flags;
  public int iconId;
  public int level;
  /**
   * Counts down from 750 by 20 per updateAll; a link flashes in drawPaths only while both of its
   * end nodes have time left.
   */
  private int flashTimer;
  /**
   * Cached result of the node's own box test in isOnScreen, read by activate and drawIcon.
   */
  private boolean onScreen;
  private boolean active;
  /**
   * Glow time left, 200 down to 0, restarted at random intervals once the node is active.
   */
  private int glowTimer;
  /**
   * Time since activation in steps of 20, driving both the two-frame animation and the glow
   * schedule.
   */
  private int animTime;
  private int nextGlowTime;
  private ObjectVector neighbors;

  public static final void clearAll() {
    nodes.clear();
  }

  /**
   * Nodes start inactive with iconId -1, which makes drawNumber show the level; ids and positions
   * are not checked for duplicates.
   */
  public static final void spawn(int x, int y, int id, int type) {
    RouteNode u = new RouteNode();
    u.tileX = x;
    u.tileY = y;
    u.kind = (byte) type;
    u.neighbors = new ObjectVector();
    u.id = id;
    u.iconId = -1;
    u.active = false;
    u.glowTimer = 0;
    u.animTime = 0;
    u.nextGlowTime = 0;
    nodes.add(u);
  }

  /**
   * Returns null when no node sits on that exact tile.
   */
  public static final RouteNode findAt(int x, int y) {
    int count = nodes.size;
    for (int i = 0; i < count; i++) {
      RouteNode u = (RouteNode) nodes.get(i);
      if (x == u.tileX && y == u.tileY)
        return u;
    }
    return null;
  }

  public static final RouteNode findById(int id) {
    int count = nodes.size;
    for (int i = 0; i < count; i++) {
      RouteNode u = (RouteNode) nodes.get(i);
      if (u.id == id)
        return u;
    }
    return null;
  }

  public static final RouteNode getByIndex(int i) {
    return (RouteNode) nodes.get(i);
  }

  /**
   * Matches by identity and returns -1 when the node is not in the list.
   */
  private static int indexOf(RouteNode u) {
    int size = nodes.size;
    for (int i = 0; i < size; i++) {
      if ((RouteNode) nodes.get(i) == u)
        return i;
    }
    return -1;
  }

  public static final int count() {
    return nodes.size;
  }

  /**
   * Tile flags are stored row by row, e.g. tile (3, 2) on a 40-wide map reads entry 2 * 40 + 3 =
   * 83.
   */
  public static final int getTileType(int nodeIndex) {
    RouteNode u = (RouteNode) nodes.get(nodeIndex);
    return GameDataStore.getTileFlags()[u.tileY * LevelLoader.mapWidth + u.tileX];
  }

  /**
   * True when the point lies within 2 tiles of any node or of any straight or diagonal link drawn
   * from a node to one of its neighbours.
   */
  public static final boolean isNearby(int x, int y) {
    int count = nodes.size;
    for (int i = 0; i < count; i++) {
      RouteNode u = (RouteNode) nodes.get(i);
      int ux = u.tileX;
      int uy = u.tileY;
      if (x >= ux - 2 && x <= ux + 2 && y >= uy - 2 && y <= uy + 2)
        return true;
      ObjectVector nb = u.neighbors;
      int nbCount = nb.size;
      if (nbCount > 0) {
        for (int j = 0; j < nbCount; j++) {
          RouteNode n = (RouteNode) nb.get(j);
          int nx = n.tileX;
          int ny = n.tileY;
          if (x >= nx - 2 && x <= nx + 2 && y >= ny - 2 && y <= ny + 2)
            return true;
          // A vertical link counts if the point is within 2 columns of it and inside its row span
          // widened by 2; the horizontal case mirrors this.
          if (ux == nx) {
            int minY = MathUtil.min(uy, ny);
            int maxY = MathUtil.max(uy, ny);
            if (MathUtil.abs(x - ux) <= 2 && y >= minY - 2 && y <= maxY + 2)
              return true;
          } else if (uy == ny) {
            int minX = MathUtil.min(ux, nx);
            int maxX = MathUtil.max(ux, nx);
            if (MathUtil.abs(y - uy) <= 2 && x >= minX - 2 && x <= maxX + 2)
              return true;
          } else {
            // diagonal link: test each step along the line
            int sx = nx < ux ? -1 : 1;
            int sy = ny < uy ? -1 : 1;
            // The step count comes from the horizontal distance, and each step moves one tile on
            // both axes. Node (0, 0) to (3, 3) tests (0, 0), (1, 1) and (2, 2); the end tile was
            // already tested above.
            int dist = MathUtil.abs(ux - nx);
            for (int d = 0; d < dist; d++) {
              int px = ux + d * sx;
              int py = uy + d * sy;
              if (x >= px - 2 && x <= px + 2 && y >= py - 2 && y <= py + 2)
                return true;
            }
          }
        }
      }
    }
    return false;
  }

  public final void addNeighbor(RouteNode neighbor) {
    neighbors.add(neighbor);
  }

  private static int randomDelay() {
    return 300 + Platform.randomInt(700);
  }

  public final void activate() {
    active = true;
    glowTimer = 200;
    animTime = 0;
    nextGlowTime = randomDelay();
    // Positions are tile coordinates shifted left 16 bits, so subtracting 65536 places the flash
    // one tile left of the node.
    EffectManager.startFlash((tileX << 16) - 65536, tileY << 16);
    // Recentres the view on the node only when it was not visible at the last isOnScreen check.
    if (PlayField.canScroll() && !onScreen) {
      // Adding 32768, half a tile in this scale, targets the tile's centre.
      int screenX = PlayField.toScreenX((tileX << 16) + 32768);
      int screenY = PlayField.toScreenY((tileY << 16) + 32768);
      // The scroll puts that centre in the middle of the viewport, shifted back into the 16-bit
      // scale, then clampScroll limits it.
      PlayField.setScroll(
          (screenX - (Viewport.width >> 1)) << 16,
          (screenY - (Viewport.height >> 1)) << 16);
      PlayField.clampScroll();
    }
  }

  /**
   * Two-entry path of node indices without searching; -1 appears if either node is not registered.
   */
  public static IntList makePath(RouteNode from, RouteNode to) {
    pathBuffer.clear();
    pathBuffer.add(indexOf(from));
    pathBuffer.add(indexOf(to));
    return pathBuffer;
  }

  // Depth-first walk over neighbour links; each node's flags mark the branches already taken.
  public static IntList findPath(RouteNode from, RouteNode to) {
    int count = nodes.size;
    for (int i = 0; i < count; i++) {
      getByIndex(i).flags = 0;
    }
    pathBuffer.clear();
    RouteNode cur = from;
    for (;;) {
      int nbCount = cur.neighbors.size;
      int ci = indexOf(cur);
      pathBuffer.add(ci);
      // The target ends the walk; any other node with no links makes the search backtrack.
      if (nbCount == 0 || cur == to) {
        if (cur == to) {
          return pathBuffer;
        }
        int idx;
        for (;;) {
          // Backtracking pops path entries from the end until it reaches a node with more than one
          // neighbour and an untried one, that is, a lowest clear flag bit below its neighbour
          // count.
          idx = pathBuffer.size() - 1;
          RouteNode node = getByIndex(pathBuffer.get(idx));
          nbCount = node.neighbors.size;
          if (nbCount > 1) {
            int bit = 0;
            int fl = node.flags;
            while ((fl & (1 << bit)) != 0) {
              bit++;
            }
            if (bit < nbCount) {
              break;
            }
          }
          // Dead ends and fully tried branch nodes are dropped from the path.
          pathBuffer.removeAt(idx);
        }
        // The branching node is taken off the path here because the next loop pass pushes it
        // again.
        cur = (RouteNode) nodes.get(pathBuffer.get(idx));
        pathBuffer.removeAt(idx);
        continue;
      }
      // A node with one neighbour always follows neighbour 0 without marking it. A branching node
      // takes the lowest unmarked index and marks it, e.g. flags 0b011 choose neighbour 2.
      int bit = 0;
      if (nbCount != 1) {
        int fl = cur.flags;
        if (fl != 0) {
          for (int b = 0; b < 31; b++) {
            if ((fl & (1 << b)) == 0) {
              bit = b;
              break;
            }
          }
        }
        cur.flags |= 1 << bit;
      }
      cur = (RouteNode) cur.neighbors.get(bit);
    }
  }

  /**
   * Updates onScreen from the node's own box, but also reports true when a neighbour or a link
   * midpoint is in view so links can be drawn.
   */
  public final boolean isOnScreen() {
    int cx = PlayField.toScreenX((tileX << 16) + 32768);
    int cy = PlayField.toScreenY((tileY << 16) + 32768);
    boolean on;
    // The usable band runs from y 21 to the viewport height minus 21, so a box must overlap that
    // band and the viewport width.
    int viewH = Viewport.height - 21;
    switch (kind) {
      // Kind 0 tests the 51-pixel square around the centre; centre x -30 gives left -55 and right
      // edge -4, so the node is off screen.
      case 0: {
        int left = cx - 25;
        int top = cy - 25;
        on = left < Viewport.width && top < viewH && left + 51 >= 0 && top + 51 > 21;
        break;
      }
      // Kind 2 uses the same 25-pixel box that drawIcon fills, offset 18 left and 7 up from the
      // centre.
      case 2: {
        int left = cx + 7 - 25;
        int top = cy - 7;
        on = left < Viewport.width && top < viewH && left + 25 >= 0 && top + 25 > 21;
        break;
      }
      default: {
        int left = cx - 7;
        int top = cy - 7;
        on = left < Viewport.width && top < viewH && left + 15 >= 0 && top + 15 > 21;
        break;
      }
    }
    onScreen = on;
    ObjectVector nb = neighbors;
    int nbCount = nb.size;
    if (nbCount == 0)
      return onScreen;
    boolean visible = false;
    for (int i = 0; i < nbCount; i++) {
      RouteNode neighbor = (RouteNode) nb.get(i);
      int nx = PlayField.toScreenX((neighbor.tileX << 16) + 32768);
      int ny = PlayField.toScreenY((neighbor.tileY << 16) + 32768);
      // Midpoint of the link on screen, so a long link whose ends are both out of view can still
      // count as visible.
      int mx = cx + nx >> 1;
      int my = cy + ny >> 1;
      if (nx < Viewport.width && nx + 15 >= 0 && ny < viewH && ny + 15 > 21) {
        visible = true;
        break;
      }
      if (mx < Viewport.width && mx + 15 >= 0 && my < viewH && my + 15 > 21) {
        visible = true;
        break;
      }
    }
    return onScreen || visible;
  }

  public final void drawOnOverlay() {
    // The previous target is restored afterwards so later drawing goes back to it.
    int prev = Gfx.getCurrentTarget();
    Gfx.setTarget(MenuRenderer.getOverlayHandle());
    drawNumber();
    Gfx.setTarget(prev);
  }

  public final void drawPaths() {
    int cx = PlayField.toScreenX((tileX << 16) + 32768);
    int cy = PlayField.toScreenY((tileY << 16) + 32768);
    ObjectVector nb = neighbors;
    int nbCount = nb.size;
    boolean flashing = flashTimer > 0;
    Gfx.setColor(11724770);
    for (int i = 0; i < nbCount; i++) {
      RouteNode other = (RouteNode) nb.get(i);
      if (flashing && other.flashTimer > 0) {
        // Phase is the position in a 250-step cycle as a fraction, squared and scaled by 255
        // (16711680 is 255 shifted left 16). A flashTimer of 625 gives 125 / 250 = 0.5, squared
        // 0.25, intensity about 63.
        int phase = FixedMathReader.divFixed(flashTimer % 250, 250);
        int intensity = FixedMathReader.mulFixed(
            FixedMathReader.mulFixed(phase, phase), 16711680) >> 16;
        int col = ColorBlend.blend(16777215, 16728832, MathUtil.clamp(intensity, 0, 255));
        Gfx.setColor(col);
      } else {
        Gfx.setColor(11724770);
      }
      int ox = PlayField.toScreenX((other.tileX << 16) + 32768);
      int oy = PlayField.toScreenY((other.tileY << 16) + 32768);
      boolean sameRow = cy == oy;
      boolean sameCol = cx == ox;
      // Straight links are drawn as a 3-pixel band on one side of the centre line plus two single
      // lines on the other; diagonal links as five parallel lines offset horizontally.
      if (sameRow) {
        int sx = cx > ox ? ox : cx;
        int w = MathUtil.abs(cx - ox);
        Gfx.fillRect(sx, cy - 3, w, 3);
        Gfx.fillHLine(sx, cy + 1, w);
        Gfx.fillHLine(sx, cy + 3, w);
      } else if (sameCol) {
        int sy = cy > oy ? oy : cy;
        int h = MathUtil.abs(cy - oy);
        Gfx.fillRect(cx - 3, sy, 3, h);
        Gfx.fillVLine(cx + 1, sy, h);
        Gfx.fillVLine(cx + 3, sy, h);
      } else {
        Gfx.drawLine(cx - 2, cy, ox - 2, oy);
        Gfx.drawLine(cx - 3, cy, ox - 3, oy);
        Gfx.drawLine(cx - 4, cy, ox - 4, oy);
        Gfx.drawLine(cx + 1, cy, ox + 1, oy);
        Gfx.drawLine(cx + 4, cy, ox + 4, oy);
      }
    }
  }

  public final void drawIcon() {
    int sx = PlayField.toScreenX((tileX << 16) + 32768);
    int sy = PlayField.toScreenY((tileY << 16) + 32768);
    // Drawing depends on the onScreen value left by the last isOnScreen call.
    if (!onScreen)
      return;
    switch (kind) {
      case 0:
        drawNumber();
        break;
      case 2: {
        int cx = PlayField.toScreenX((tileX << 16) + 32768);
        int cy = PlayField.toScreenY((this.tileY << 16) + 32768);
        if (!this.active) {
          Gfx.drawImage(169, cx + 7 - 25, cy - 7);
          return;
        }
        // Active nodes alternate images 170 and 171 every 50 steps of animTime; 130 % 100 / 50
        // gives frame 0, and 160 gives frame 1.
        int frame = this.animTime % 100 / 50;
        frame = MathUtil.clamp(frame, 0, 1);
        int dx = cx + 7 - 25;
        int dy = cy - 7;
        Gfx.drawImage(frame + 170, dx, dy);
        if (this.glowTimer > 0) {
          // The glow runs 200 down to 0, so the white overlay fades quadratically, e.g. 100 gives
          // alpha about 63.
          int ratio = FixedMathReader.divFixed(this.glowTimer, 200);
          ratio = MathUtil.clamp(ratio, 0, 65536);
          int alphaVal = FixedMathReader.mulFixed(
              FixedMathReader.mulFixed(ratio, ratio), 16711680) >> 16;
          Gfx.setColorArgb((alphaVal << 24) + 16777215);
          Gfx.fillRect(dx, dy, 25, 25);
          // Colour returns to plain white after the translucent fill.
          Gfx.setColor(16777215);
        }
        break;
      }
      default:
        Gfx.drawImage(172, sx - 5, sy - 5);
        break;
    }
  }

  /**
   * Shared scratch rectangle for the number text, reused by every node's drawNumber.
   */
  private static final int[] textBox = new int[4];

  private final void drawNumber() {
    int sx = PlayField.toScreenX((tileX << 16) + 32768);
    int sy = PlayField.toScreenY((tileY << 16) + 32768);
    Gfx.drawImage(168, sx - 25, sy - 25);
    if (iconId == -1) {
      int lvl = level;
      String text;
      // Levels below 10 get a leading zero, e.g. 7 shows as 07.
      if (lvl < 10) {
        text = new StringBuffer().append("0").append(lvl).toString();
      } else {
        text = new StringBuffer().append("").append(lvl).toString();
      }
      textBox[0] = sx - 25;
      textBox[1] = sy - 25;
      textBox[2] = 51;
      textBox[3] = 51;
      ImageDrawer.drawTextOffset(5, text, textBox, 32768, 32768, 0, -3);
    } else {
      // The icon is centred horizontally and drawn 14 pixels below the top of the 51-pixel frame.
      int spriteW = Gfx.getImageWidth(iconId);
      Gfx.drawImage(iconId, sx - (spriteW >> 1), sy - 25 + 14);
    }
  }

  public final void resetFlash() {
    // 750 covers three of the 250-step flash cycles used in drawPaths.
    flashTimer = 750;
  }

  public static final void updateAll() {
    int count = nodes.size;
    for (int i = 0; i < count; i++) {
      RouteNode u = (RouteNode) nodes.get(i);
      if (u.flashTimer > 0) {
        // Timers advance a fixed 20 per call and stop at 0.
        u.flashTimer -= 20;
        if (u.flashTimer < 0)
          u.flashTimer = 0;
      }
      if (u.active) {
        u.animTime += 20;
        if (u.glowTimer > 0) {
          u.glowTimer -= 20;
          if (u.glowTimer <= 0)
            u.glowTimer = 0;
        }
        // Restarts the glow at random intervals of 300 to 999 ms.
        if (u.animTime >= u.nextGlowTime) {
          u.glowTimer = 200;
          u.nextGlowTime = u.animTime + randomDelay();
        }
      }
    }
  }

}
