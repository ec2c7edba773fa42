/**
 * A wall cell the player traces; a traced line's cells collect in tracedLine until runAll moves
 * them into the pending fills.
 */
public final class PathNode {

   public static ObjectVector tracedLine = new ObjectVector();

   /**
    * Walkable cells reached by the current expand walk, in step order; cleared at the start of
    * each walk.
    */
   private static ObjectVector stepsTaken = new ObjectVector();

   private boolean blocking;

   int x;

   int y;

   // visited cells, each packed as (x << 16) + y
   private static IntList visited = new IntList();


   PathNode() {
      this(0, 0, false);
   }

   PathNode(int x, int y, boolean blocking) {
      this.x = x;
      this.y = y;
      this.blocking = blocking;
   }


   /**
    * Each traced cell is appended to the pending fills and expanded at once, so expand sees it as
    * the last entry and the entry before it as the previous cell. With reverse set, the line is
    * fed from its far end.
    */
   public static void runAll(boolean reverse) {
      ObjectVector list = PlayField.getPendingFills();
      int count = tracedLine.size;
      PathNode node;
      if (reverse) {
         for (int i = count-1; i >= 0; i--) {
            node = (PathNode)tracedLine.get(i);
            list.add(node);
            node.expand();
         }
      } else {
         for (int i = 0; i < count; i++) {
            node = (PathNode)tracedLine.get(i);
            list.add(node);
            node.expand();
         }
      }
      tracedLine.clear();
   }

   /**
    * Linear scan of the pending fills that returns the first node at the cell, or null if none is
    * there.
    */
   public static PathNode findAt(int x, int y) {
      ObjectVector list = PlayField.getPendingFills();
      PathNode node;
      int count = list.size;
      for (int i = 0; i < count; i++) {
         if ((node = (PathNode)list.get(i)).x == x && node.y == y) {
            return node;
         }
      }
      return null;
   }

   /**
    * Treats the cell as a 9-pixel box starting 3 pixels past its screen point. The box is off
    * screen when it ends left of or above 0, or starts at or past the viewport's width or height.
    * Example: a box at x = -10 ends at -1 and is hidden, while one at x = -9 ends at 0 and shows.
    */
   public final boolean isOnScreen() {
      int x = PlayField.toScreenX(this.x << 16) + 3;
      int y = PlayField.toScreenY(this.y << 16) + 3;
      if (x + 9 < 0
      || y + 9 < 0
      || x >= Viewport.width
      || y >= Viewport.height) {
         return false;
      }
      return true;
   }

   public final void draw(int frame) {
      int x = PlayField.toScreenX(this.x << 16);
      int y = PlayField.toScreenY(this.y << 16);
      frame = 140 + MathUtil.clamp(frame, 0, 2);
      Gfx.drawImage(frame, x, y);
   }

   /**
    * True when a tile of type 4 lies in the 3×3 block around the cell. Cells in the border band
    * give false, which also keeps the neighbour reads inside the array.
    */
   private final static boolean isNearWall(int x, int y) {
      short[] cells = GameDataStore.getTileTypes();
      if (x <= 0 || y <= 0 || x >= LevelLoader.mapWidth-2 || y >= LevelLoader.mapHeight-2) {
         return false;
      }
      for (int i = y-1; i <= y+1; i++) {
         for (int j = x-1; j <= x+1; j++) {
            if (cells[(i*LevelLoader.mapWidth)+j] == 4) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * A cell blocks a detour if its tile is not 0 or the current walk has already visited it, so a
    * detour never steps back onto its own path or either end.
    */
   private final static boolean isBlocked(int x, int y) {
      if (GameDataStore.getTileTypes()[(y*LevelLoader.mapWidth)+x] != 0) {
         return true;
      }

      int length = visited.size();
      int pos;
      for (int i = 0; i < length; i++) {
         // Packed entries decode as x = pos >> 16 and y = pos & 0xFFFF; for example, (3,7) is
         // stored as 196615. This holds only while y stays below 65536.
         if (x == ((pos = visited.get(i)) >> 16) && y == (pos & 0xFFFF)) {
            return true;
         }
      }
      return false;
   }

   public final void expand() {

      // Does nothing away from walls, or once timeSinceFill reaches the limit (2000 in key mode,
      // otherwise 500).
      if (!PathNode.isNearWall(this.x, this.y) || PlayField.timeSinceFill >= (GameScreen.keyMode ? 2000 : 500)) {
         return;
      }

      short[] cells = GameDataStore.getTileTypes();
      // Copy of this cell, appended after the walk so that it follows the inserted gap cells.
      PathNode node = new PathNode(this.x, this.y, this.blocking);
      ObjectVector list = PlayField.getPendingFills();
      int count = list.size;
      int curX = this.x;
      int curY = this.y;
      int lastX;
      int lastY;
      PathNode lastNode;
      // With fewer than two pending fills there is no previous traced cell. The walk then runs
      // between this cell and the last filled cell, which must itself be near a wall.
      if (((count) < 2)) {
         if (!isNearWall((lastX = PlayField.getLastFillX()), (lastY = PlayField.getLastFillY()))) {
            return;
         }

         // without a previous node, walk from the last filled cell towards this one
         int ex = lastX;
         int ey = lastY;
         lastX = curX;
         lastY = curY;
         curX = ex;
         curY = ey;
      } else {
         // runAll has just appended this node last, so the entry before it is the previous traced
         // cell.
         lastNode = (PathNode)list.get((count)-2);
         lastX = lastNode.x;
         lastY = lastNode.y;
      }

      int width = MathUtil.abs(curX - lastX);
      int height = MathUtil.abs(curY - lastY);

      // Cells more than 5 apart on either axis are left unconnected.
      if (width > 5 || height > 5) {
         return;
      }
      stepsTaken.clear();
      visited.clear();
      visited.add((lastX << 16) + lastY);
      visited.add((curX << 16) + curY);
      int stepX;
      int stepY;
      int prevX;
      int prevY;
      boolean moved;
      // Moves cur one cell at a time toward last, by the sign of each difference; a free direct
      // cell (tile 0) is taken without the visited check. Example: from (10,10) toward (13,8), it
      // steps to (11,9), (12,8), then (13,8), where both steps become 0 and the loop ends.
      while (true) {
         prevX = curX;
         prevY = curY;
         // Stops on the map's edge band, so every neighbour read below stays inside the array.
         if (curX <= 0 || curY <= 0 || curX > LevelLoader.mapWidth-2 || curY > LevelLoader.mapHeight-2) {
            break;
         }
         if (lastX < curX) {
            stepX = -1;
         }
         else if (lastX > curX) {
            stepX = 1;
         }
         else stepX = 0;
         if (lastY < curY) {
            stepY = -1;
         }
         else if (lastY > curY) {
            stepY = 1;
         }
         else stepY = 0;
         if (stepX == 0 && stepY == 0) {
            break;
         }
         if (cells[((curY+stepY)*LevelLoader.mapWidth)+(curX+stepX)] == 0) {
            curX += stepX;
            curY += stepY;
            recordStep(curX, curY);
            continue;
         }

         // the direct cell is taken: try to step around it
         moved = false;
         // Diagonal cell taken: try the horizontal part alone first, then the vertical part.
         if ((stepX != 0 && stepY != 0)
         && ((cells[(curY*LevelLoader.mapWidth)+curX+stepX] == 0 && !isBlocked(curX+stepX, curY))
         || (cells[((curY+stepY)*LevelLoader.mapWidth)+curX] == 0 && !isBlocked(curX, curY+stepY)))) {

            if (cells[(curY*LevelLoader.mapWidth)+curX+stepX] == 0 && !isBlocked(curX+stepX, curY)) {
               curX += stepX;
               recordStep(curX, curY);
            } else {
               curY += stepY;
               recordStep(curX, curY);
            }
            moved = true;
         }
         // Horizontal step taken: try a diagonal, y−1 before y+1.
         if ((stepX != 0 && !moved)
         && ((cells[((curY-1)*LevelLoader.mapWidth)+curX+stepX] == 0 && !isBlocked(curX+stepX, curY-1))
         || (cells[((curY+1)*LevelLoader.mapWidth)+curX+stepX] == 0 && !isBlocked(curX+stepX, curY+1)))) {

            if (cells[((curY-1)*LevelLoader.mapWidth)+curX+stepX] == 0 && !isBlocked(curX+stepX, curY-1)) {
               curX += stepX;
               curY -= 1;
               recordStep(curX, curY);
            } else {
               curX += stepX;
               curY += 1;
               recordStep(curX, curY);
            }
            moved = true;
         }
         // Vertical step taken: try a diagonal, x−1 before x+1.
         if ((stepY != 0 && !moved)
         && ((cells[((curY+stepY)*LevelLoader.mapWidth)+curX-1] == 0 && !isBlocked(curX-1, curY+stepY))
         || (cells[((curY+stepY)*LevelLoader.mapWidth)+curX+1] == 0 && !isBlocked(curX+1, curY+stepY)))) {

            if (cells[((curY+stepY)*LevelLoader.mapWidth)+curX-1] == 0 && !isBlocked(curX-1, curY+stepY)) {
               curX -= 1;
               curY += stepY;
               recordStep(curX, curY);
            } else {
               curX += 1;
               curY += stepY;
               recordStep(curX, curY);
            }
            moved = true;
         }
         // Pure horizontal move still stuck: sidestep to y−1, else y+1, without advancing x.
         if ((stepY == 0 && stepX != 0 && !moved)
         && ((cells[((curY-1)*LevelLoader.mapWidth)+curX] == 0 && !isBlocked(curX, curY-1))
         || (cells[((curY+1)*LevelLoader.mapWidth)+curX] == 0 && !isBlocked(curX, curY+1)))) {

            if (cells[((curY-1)*LevelLoader.mapWidth)+curX] == 0 && !isBlocked(curX, curY-1)) {
               curY -= 1;
               recordStep(curX, curY);
            } else {
               curY += 1;
               recordStep(curX, curY);
            }
         }
         else if ((stepX == 0 && stepY != 0 && !moved)
         && ((cells[(curY*LevelLoader.mapWidth)+curX-1] == 0 && !isBlocked(curX-1, curY))
         || (cells[(curY*LevelLoader.mapWidth)+curX+1] == 0 && !isBlocked(curX+1, curY)))) {

            if (cells[(curY*LevelLoader.mapWidth)+curX-1] == 0 && !isBlocked(curX-1, curY)) {
               curX -= 1;
               recordStep(curX, curY);
            } else {
               curX += 1;
               recordStep(curX, curY);
            }
         }

         // No branch moved the walker, so it is stuck; stopping here keeps a walled-in walk from
         // looping forever.
         if (prevX == curX && prevY == curY) {
            break;
         }
      }

      // Steps are added latest first. When the walk ran from this cell toward the previous one,
      // the gap cells therefore read from the previous cell toward this one, and the copy appended
      // below puts this cell last.
      for (int i = stepsTaken.size-1; i >= 0; i--) {
         PathNode step;
         if ((step = (PathNode)stepsTaken.get(i)) == null) {
            continue;
         }

         list.add(step);
      }
      list.remove(this);
      list.add(node);
   }

   /**
    * Every step is marked visited, but only cells that PlayField.isWalkable accepts become nodes.
    */
   private static final void recordStep(int x, int y) {
      visited.add((x << 16) + y);
      if (!PlayField.isWalkable(x, y)) return;
      stepsTaken.add(new PathNode(x, y, false));
   }

}
