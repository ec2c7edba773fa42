/**
 * Keeps a fixed stack of saved clip rectangles for Gfx, plus helpers that narrow the clip to a
 * region, draw, and then restore it. pushClip saves the current clip in the next slot.
 * intersectClip and drawTiledColumn build the narrowed clip in the slot just above it and apply
 * it; when the result is empty they undo the push. Each successful narrowing must be matched by
 * exactly one popClip, which tileRegion and drawTiledColumn do themselves. Rectangles are int
 * arrays ordered x, y, width, height. The class also wraps text, draws thick lines and blends
 * colors.
 */
public final class ClipStack {
   /**
    * intersectClip writes into the slot above the top as scratch, so at most seven narrowings can
    * be nested.
    */
   private static int[][] clipStack = new int[8][4];
   /**
    * Number of saved rectangles; slot clipDepth is the next free one.
    */
   private static int clipDepth;

   public static void setClipRect(int[] rect) {
      Gfx.setClip(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * Reuses the slot's own array, so a later push at the same depth overwrites the returned
    * rectangle.
    */
   public static int[] pushClip() {
      int[] rect = clipStack[clipDepth++];
      rect[0] = Gfx.getClipX();
      rect[1] = Gfx.getClipY();
      rect[2] = Gfx.getClipWidth();
      rect[3] = Gfx.getClipHeight();
      return rect;
   }

   /**
    * Restores the most recently pushed rectangle, so it must follow a push.
    */
   public static void popClip() {
      setClipRect(clipStack[--clipDepth]);
   }

   public static boolean clipToRect(int[] rect) {
      return intersectClip(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * On false, the clip and the depth are left as they were; on true, the caller must call popClip
    * afterwards.
    */
   public static boolean intersectClip(int x, int y, int width, int height) {
      int[] saved = pushClip();
      // The narrowed rectangle is built in the next slot, so the saved copy stays intact for
      // popClip.
      int[] clip = clipStack[clipDepth];
      Platform.copyArray(saved, 0, clip, 0, 4);

      for(int axis = 0; axis < 2; ++axis) {
         int start = axis == 0?x:y;
         int size = axis == 0?width:height;
         int excess;
         // Trims the far edge. For example, a clip with x 0 and width 100 against x 20 and width
         // 50 gives excess 100 - 70 = 30, leaving width 70.
         if((excess = clip[axis] + clip[axis + 2] - (start + size)) > 0) {
            clip[axis + 2] = clip[axis + 2] - excess;
         }

         // Trims the near edge. Continuing the example, excess 20 moves x to 20 and width to 50.
         if((excess = start - clip[axis]) > 0) {
            clip[axis] = clip[axis] + excess;
            clip[axis + 2] = clip[axis + 2] - excess;
         }

         // Undoes the push, so a failed call needs no popClip.
         if(clip[axis + 2] <= 0) {
            --clipDepth;
            return false;
         }
      }

      setClipRect(clip);
      return true;
   }

   public static void fillTarget() {
      Gfx.fillRect(0, 0, Gfx.getTargetWidth(), Gfx.getTargetHeight());
   }

   public static void drawLeftColumn(int height) {
      drawTiledColumn(1, height, 0);
   }

   /**
    * Narrows only the vertical clip, to rows 25 through 25+height, then stacks the same image
    * downward at column x, using the region form when tile is non-zero.
    */
   public static void drawTiledColumn(int x, int height, int tile) {
      int tileHeight = Gfx.getImageHeight(6);
      int tileWidth = Gfx.getImageWidth(6);
      int y = 25;
      int[] saved = pushClip();
      int[] clip;
      Platform.copyArray(saved, 0, clip = clipStack[clipDepth], 0, 4);
      int excess;
      // Same trimming as intersectClip, applied to the y axis only.
      if((excess = clip[1] + clip[3] - (y + height)) > 0) {
         clip[3] = clip[3] - excess;
      }

      if((excess = y - clip[1]) > 0) {
         clip[1] = clip[1] + excess;
         clip[3] = clip[3] - excess;
      }

      boolean visible;
      if(clip[3] <= 0) {
         --clipDepth;
         visible = false;
      } else {
         setClipRect(clip);
         visible = true;
      }

      if(visible) {
         // The last tile may run past bottom; the clip hides the overflow.
         for(int bottom = y + height; y < bottom; y += tileHeight) {
            if(tile == 0) {
               Gfx.drawImage(6, x, y);
            } else {
               Gfx.drawImageRegion(6, tileWidth, tileHeight, tile, x, y);
            }
         }

         popClip();
      }
   }

   /**
    * Repeats the image in a grid from the region's top-left corner, clipping partial tiles at the
    * right and bottom. Nothing is drawn when the region lies outside the current clip.
    */
   public static void tileRegion(int tile, int[] region) {
      int tileWidth = Gfx.getImageWidth(tile);
      int tileHeight = Gfx.getImageHeight(tile);
      if(clipToRect(region)) {
         int bottom = region[1] + region[3];
         int right = region[0] + region[2];

         for(int y = region[1]; y < bottom; y += tileHeight) {
            for(int x = region[0]; x < right; x += tileWidth) {
               Gfx.drawImage(tile, x, y);
            }
         }

         popClip();
      }
   }

   public static void fillRect(int[] rect) {
      Gfx.fillRect(rect[0], rect[1], rect[2], rect[3]);
   }

   public static void drawRect(int[] rect) {
      Gfx.drawRect(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * Makes rect cover the whole target.
    */
   public static void resetRect(int[] rect) {
      rect[0] = 0;
      rect[1] = 0;
      rect[2] = Gfx.getTargetWidth();
      rect[3] = Gfx.getTargetHeight();
   }

   public static int blendColor(int from, int to, int amount) {
      return ColorBlend.blend(from, to, amount);
   }

   public static void drawThickLine(int x1, int y1, int x2, int y2, int size) {
      int deltaX = x2 - x1;
      int deltaY = y2 - y1;
      // Without this return, a zero-length line would divide by zero below.
      if(deltaX == 0 && deltaY == 0) {
         return;
      }

      // Steps along the longer axis in 13-bit fixed point, stamping a square at each step.
      int steps = MathUtil.max(MathUtil.abs(deltaX), MathUtil.abs(deltaY));
      // For example, from (0,0) to (10,4): steps is 10, stepX is 8192 (one pixel per step) and
      // stepY is 4*8192/10 = 3276.
      int stepX = (deltaX << 13) / steps;
      int stepY = (deltaY << 13) / steps;
      // Shifting the start back by half the size centres each square on the line.
      int posX = (x1 - (size >> 1)) << 13;
      int posY = (y1 - (size >> 1)) << 13;

      // Runs steps+1 times, so both endpoints are stamped.
      for(; steps >= 0; --steps) {
         Gfx.fillRect(posX >> 13, posY >> 13, size, size);
         posX += stepX;
         posY += stepY;
      }

   }

   // Finds the next line starting at range[0] that fits maxWidth and stores its bounds in range[0..1].
   public static boolean wrapText(int[] range, int font, String text, int maxWidth, boolean forceBreak) {
      // A width of zero or less never fits.
      if(maxWidth <= 0) {
         return false;
      }

      int length = text.length();
      int start = range[0];

      // start and end advance together past leading spaces and newlines; if only whitespace
      // remains, the method returns false.
      for(int end = start; start < length; ++end) {
         if(!isWhitespace(text.charAt(start))) {
            // Index of the latest break opportunity in this line; 0 means none has been found yet.
            int breakAt = 0;
            char previous = 0;
            int lineStart = end;

            while(end < length) {
               char current;
               boolean newline = (current = text.charAt(end++)) == '\n';
               // 173 is the soft hyphen
               boolean breakable = isWhitespace(current) || previous == 173;
               // Widths are measured only at break candidates and at the end of the text.
               if(newline || breakable || end == length) {
                  boolean tooWide;
                  if((tooWide = Gfx.getSubstringWidth(font, text, lineStart, end - lineStart) > maxWidth)) {
                     // When the line is too wide, it is cut at the last break, so the overflowing
                     // word starts the next line.
                     if(breakAt > 0) {
                        end = breakAt;
                        break;
                     }

                     // A first word wider than maxWidth fails unless forceBreak is set.
                     if(!forceBreak) {
                        return false;
                     }
                  }

                  if(newline || tooWide) {
                     // Drops characters one at a time until the line fits. This cuts a word
                     // partway when forceBreak let it through, and removes the newline itself.
                     while(Gfx.getSubstringWidth(font, text, lineStart, end - lineStart) > maxWidth) {
                        --end;
                     }
                     break;
                  }

                  if(breakable) {
                     // For a space this is the space's index. After a soft hyphen it is the index
                     // of the character that follows, so the break falls just after the hyphen.
                     breakAt = end - 1;
                  }
               }

               previous = current;
            }

            // Trailing spaces and newlines are trimmed, so range[1], which is exclusive, ends at
            // visible text; passing it back as range[0] resumes after this line.
            while(isWhitespace(text.charAt(end - 1))) {
               --end;
            }

            range[0] = lineStart;
            range[1] = end;
            return true;
         }

         ++start;
      }

      return false;
   }

   /**
    * Only space and line feed count here; tabs do not.
    */
   public static boolean isWhitespace(char c) {
      return c == 32 || c == 10;
   }
}
