/*
 * Static drawing layer over the MIDP Graphics and Nokia DirectGraphics APIs. It keeps one active
 * target, which is either the screen or an offscreen image, together with an ARGB color and a clip
 * rectangle mirrored in clipRect. Images are addressed by int id: ids below 231 are loaded from
 * streams, and ids from 231 up are offscreen slots made by createOffscreenImage. Drawing with
 * alpha below 255 expands an image to ARGB pixels, caches them per id and blends them through a
 * scratch buffer. Fonts are either platform Fonts or custom painters read from resources, and
 * every text call dispatches on which kind is stored. initBuffers must run before any nonzero
 * target or offscreen image is used.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx {
   private static Graphics screenGraphics;
   private static int screenWidth;
   private static int screenHeight;
   private static int currentTarget;
   private static Image currentImage;
   
   /**
    * Graphics of the current target; every primitive draw goes through it.
    */
   protected static Graphics activeGraphics;
   /**
    * Used for color so that fills and text can carry alpha.
    */
   private static DirectGraphics directGraphics;
   private static int targetWidth;
   private static int targetHeight;
   private static int color;
   private static int alpha;
   /**
    * x, y, width, height of the current clip, kept in step with activeGraphics so getClip and
    * intersectClip never query the Graphics.
    */
   private static int[] clipRect = new int[4];
   
   private static Image[] loadedImages = new Image[231];
   private static Image[] createdImages;
   private static Graphics[] createdGraphics;
   
   /**
    * 251 slots cover the 231 loaded ids plus 20 created ones.
    */
   private static int[][] pixelCache = new int[251][];
   /**
    * Bit 1 marks an image with at least one pixel that is not fully opaque.
    */
   private static int[] imageFlags = new int[251];
   
   /**
    * Each non-null entry is either a Font or a painter cast to TextPainter.
    */
   private static Object[] fonts = new Object[6];
   
   private static boolean dirty;
   /**
    * Grows to the largest image drawn with alpha and is reused between draws.
    */
   private static int[] scratchBuffer = new int[1];

   public static void setDirty() {
      dirty = true;
   }

   public static int getCurrentTarget() {
      return currentTarget;
   }

   /**
    * Target 0 is the screen and any other value is a created image id. Each switch resets the
    * color to opaque white and the clip to the whole target. screenWidth and screenHeight hold the screen
    * size given to setGraphics.
    */
   public static void setTarget(int target) {
      currentTarget = target;
      if(target == 0) {
         currentImage = null;
         activeGraphics = screenGraphics;
         targetWidth = screenWidth;
         targetHeight = screenHeight;
      } else {
         // Created id 231 is slot 0 of createdImages and createdGraphics.
         currentImage = createdImages[target - 231];
         activeGraphics = createdGraphics[target - 231];
         targetWidth = currentImage.getWidth();
         targetHeight = currentImage.getHeight();
      }

      // Fetched again because a DirectGraphics wraps one specific Graphics.
      directGraphics = DirectUtils.getDirectGraphics(activeGraphics);
      color = 16777215;
      alpha = 255;
      applyColor();
      clipRect[0] = 0;
      clipRect[1] = 0;
      clipRect[2] = targetWidth;
      clipRect[3] = targetHeight;
      applyClip();
   }

   public static int getTargetWidth() {
      return targetWidth;
   }

   public static int getTargetHeight() {
      return targetHeight;
   }

   public static int getScreenWidth() {
      return screenWidth;
   }

   public static int getScreenHeight() {
      return screenHeight;
   }

   public static void clearWithColor(int rgb) {
      setColor(rgb);
      fillRect(0, 0, targetWidth, targetHeight);
   }

   public static void setColor(int rgb) {
      // Drops the alpha byte and forces full opacity: 0x80FF0000 becomes opaque red.
      color = rgb & 16777215;
      alpha = 255;
      applyColor();
   }

   public static void setColorArgb(int argb) {
      color = argb & 16777215;
      // The unsigned shift keeps the top byte positive: 0x80000000 gives alpha 128.
      alpha = argb >>> 24;
      applyColor();
   }

   public static void setAlpha(int value) {
      alpha = value & 255;
      applyColor();
   }

   private static void applyColor() {
      if(alpha < 255) {
         directGraphics.setARGBColor(color | alpha << 24);
      } else {
         directGraphics.setARGBColor(color | -16777216);
      }

   }

   public static void fillRect(int x, int y, int width, int height) {
      activeGraphics.fillRect(x, y, width, height);
   }

   public static void drawRect(int x, int y, int width, int height) {
      // Graphics.drawRect covers width + 1 pixels, so subtracting 1 makes the outline exactly
      // width by height.
      activeGraphics.drawRect(x, y, width - 1, height - 1);
   }

   public static void drawLine(int x1, int y1, int x2, int y2) {
      activeGraphics.drawLine(x1, y1, x2, y2);
   }

   public static void fillHLine(int x, int y, int length) {
      activeGraphics.fillRect(x, y, length, 1);
   }

   public static void fillVLine(int x, int y, int length) {
      activeGraphics.fillRect(x, y, 1, length);
   }

   public static void drawThickLine(int x1, int y1, int x2, int y2, int width) {
      ClipStack.drawThickLine(x1, y1, x2, y2, width);
   }

   public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      activeGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public static void fillArc(int x, int y, int width, int height) {
      // A full 0 to 360 degree sweep draws the whole ellipse inside the box.
      activeGraphics.fillArc(x, y, width, height, 0, 360);
   }

   public static void drawArc(int x, int y, int width, int height) {
      activeGraphics.drawArc(x, y, width, height, 0, 360);
   }

   public static int getImageWidth(int id) {
      return getImage(id).getWidth();
   }

   public static int getImageHeight(int id) {
      return getImage(id).getHeight();
   }
   
   public static void drawImage(int id, int x, int y) {
      Image image = getImage(id);
      // Partial alpha cannot go through drawImage, so pixels are blended by hand.
      if(alpha < 255) {
         int width = image.getWidth();
         int height = image.getHeight();
         int[] pixels;
         if((pixels = pixelCache[id]) == null) {
            Image source;
            int sourceWidth = (source = getImage(id)).getWidth();
            int sourceHeight = source.getHeight();
            pixelCache[id] = pixels = new int[sourceWidth * sourceHeight];
            source.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

            // flag images that contain any non-opaque pixel
            boolean translucent = false;
            int[] cached = pixelCache[id];

            for(int n = cached.length; --n >= 0; ) {
               // Any top byte other than 0xFF means the pixel is not opaque.
               if((cached[n] & -16777216) != -16777216) {
                  translucent = true;
                  break;
               }
            }

            if(translucent) {
               imageFlags[id] |= 1;
            }
         }

         int count = width * height;

         if(scratchBuffer.length < count) {
            scratchBuffer = new int[count];
         }

         if((imageFlags[id] & 1) != 0) {
            int[] out = scratchBuffer;
            // The pixel alpha moved to bits 8..15 times (alpha + 1) << 8 lands the product in the
            // top byte: pixel alpha 255 with alpha 127 gives 0xFF00 * 0x8000 = 0x7F800000, so
            // alpha 127, and a transparent pixel stays transparent.
            int factor = alpha + 1 << 8;

            for(int n = count; --n >= 0; ) {
               int pixel = pixels[n];
               int scaled = ((pixel & -16777216) >>> 16) * factor;
               out[n] = pixel & 16777215 | scaled & -16777216;
            }
         } else {
            int[] out = scratchBuffer;
            // For fully opaque images, every pixel takes the global alpha directly.
            int alphaBits = alpha << 24;

            for(int n = count; --n >= 0; ) {
               out[n] = 16777215 & pixels[n] | alphaBits;
            }
         }

         activeGraphics.drawRGB(scratchBuffer, 0, width, x, y, width, height, true);
      } else {
         // Full opacity draws the image as is, with no pixel copy.
         activeGraphics.drawImage(image, x, y, 0);
      }

   }

   public static void drawImageRegion(int id, int width, int height, int transform, int x, int y) {
      activeGraphics.drawRegion(getImage(id), 0, 0, width, height, transform, x, y, 0);
   }

   protected static Image getImage(int id) {
      return id >= 231?createdImages[id - 231]:loadedImages[id];
   }

   /**
    * Takes the first free slot and returns slot + 231, so ids freed by releaseImage are reused.
    */
   public static int createOffscreenImage(int width, int height) {
      Image image = Image.createImage(width, height);
      int slot = 0;

      while(createdImages[slot] != null) {
         ++slot;
      }

      createdImages[slot] = image;
      createdGraphics[slot] = image.getGraphics();
      return slot + 231;
   }

   /**
    * Ids below 231 are ignored here; clearImage frees those.
    */
   public static void releaseImage(int id) {
      if(id >= 231) {
         createdImages[id - 231] = null;
         createdGraphics[id - 231] = null;
         pixelCache[id] = null;
      }

   }

   public static int getFontHeight(int font) {
      return fonts[font] instanceof Font?((Font)fonts[font]).getHeight():((TextPainter)fonts[font]).getHeight();
   }

   public static int getStringWidth(int font, String text) {
      return fonts[font] instanceof Font?((Font)fonts[font]).stringWidth(text):((TextPainter)fonts[font]).measureWidth(text);
   }

   public static int getSubstringWidth(int font, String text, int offset, int length) {
      return fonts[font] instanceof Font?((Font)fonts[font]).substringWidth(text, offset, length):((TextPainter)fonts[font]).measureRange(text, offset, length);
   }

   public static void drawText(int font, String text, int x, int y) {
      if(fonts[font] instanceof Font) {
         activeGraphics.setFont((Font)fonts[font]);
         activeGraphics.drawString(text, x, y, 0);
      } else {
         ((TextPainter)fonts[font]).drawString(text, x, y);
      }

   }

   public static void drawSubstring(int font, String text, int offset, int length, int x, int y) {
      if(fonts[font] instanceof Font) {
         activeGraphics.setFont((Font)fonts[font]);
         activeGraphics.drawSubstring(text, offset, length, x, y, 0);
      } else {
         ((TextPainter)fonts[font]).drawSubstring(text, offset, length, x, y);
      }

   }

   public static int getClipX() {
      return clipRect[0];
   }

   public static int getClipY() {
      return clipRect[1];
   }

   public static int getClipWidth() {
      return clipRect[2];
   }

   public static int getClipHeight() {
      return clipRect[3];
   }

   public static void getClip(int[] out) {
      System.arraycopy(clipRect, 0, out, 0, 4);
   }

   public static void setClip(int x, int y, int width, int height) {
      clipRect[0] = x;
      clipRect[1] = y;
      clipRect[2] = width;
      clipRect[3] = height;
      applyClip();
   }

   private static void applyClip() {
      activeGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
   }

   /**
    * Trims each axis at the end, then at the start; a clip at x 0 width 100 intersected with x 20
    * width 50 becomes width 70, then x 20 width 50.
    */
   public static void intersectClip(int x, int y, int width, int height) {
      for(int axis = 0; axis < 2; ++axis) {
         int start = axis == 0?x:y;
         int size = axis == 0?width:height;
         int overflow;
         if((overflow = clipRect[axis] + clipRect[axis + 2] - (start + size)) > 0) {
            clipRect[axis + 2] -= overflow;
         }

         int shift;
         if((shift = start - clipRect[axis]) > 0) {
            clipRect[axis] += shift;
            clipRect[axis + 2] -= shift;
         }
      }

      applyClip();
   }

   public static void initBuffers() {
      createdImages = new Image[20];
      createdGraphics = new Graphics[20];
   }

   public static void setGraphics(Graphics graphics, int width, int height) {
      screenGraphics = graphics;
      screenWidth = width;
      screenHeight = height;
      setTarget(0);
   }

   protected static void loadFont(int id) {
      int[] header;
      // header[0] picks the font kind: 1 for a platform or colored font, 5 for a bitmap glyph
      // sheet.
      int type = (header = ResourceLoader.readIntResource(ResourceLoader.buildPath(4, id)))[0];
      if(type == 1) {
         int style = header[1];
         int textColor = header[2];
         int outlineColor = header[3];
         // Both colors -1 means a plain platform Font; otherwise a TextRenderer draws with those
         // colors.
         if(textColor == -1 && outlineColor == -1) {
            // The masks pick the MIDP face (96), style (7) and size (24) bits out of one style
            // word.
            fonts[id] = Font.getFont(style & 96, style & 7, style & 24);
         } else {
            fonts[id] = new TextRenderer(style, textColor, outlineColor);
         }
      } else if(type == 5) {
         int resource = header[1];
         int imageId = header[2];
         // The sheet image must be ready because its width is read below.
         ResourceLoader.prepare(2, imageId);
         byte[] data = ResourceLoader.readBytes(resource);
         FontRenderer renderer = new FontRenderer();
         renderer.sheetImageId = imageId;
         ByteStream stream = new ByteStream(data);
         // Big-endian 16-bit glyph count, read straight from the buffer.
         short glyphCount = (short)(((stream.buffer[stream.position++] & 255) << 8 | stream.buffer[stream.position++] & 255));
         renderer.cellHeight = stream.readByte();
         stream.readByte();
         renderer.spacing = stream.readByte();
         renderer.originX = stream.readByte();
         renderer.rightMargin = stream.readByte();
         renderer.lineSpacing = stream.readByte();
         renderer.originY = stream.readByte();
         renderer.bottomMargin = stream.readByte();
         // Padding is taken off the cell: cellHeight 16, originY 2 and bottomMargin 1 give a
         // height of 13; spacing and lineSpacing are reduced the same way.
         renderer.height = renderer.cellHeight - renderer.originY - renderer.bottomMargin;
         renderer.spacing -= renderer.originX + renderer.rightMargin;
         renderer.lineSpacing -= renderer.originY + renderer.bottomMargin;
         stream.readChar();
         stream.readChar();
         renderer.glyphTable = new HashTable(glyphCount);
         short penX = 0;
         short penY = 0;
         int sheetWidth = getImage(imageId).getWidth();

         // Glyphs sit left to right in rows cellHeight tall; with a sheet 64 px wide, penX 60 and
         // advance 8, the glyph starts a new row at penX 0.
         while(stream.getSize() > 0) {
            char ch = stream.readChar();
            short advance = stream.readByte();
            renderer.glyphInfo[0] = advance;
            if(penX + advance > sheetWidth) {
               penX = 0;
               penY += renderer.cellHeight;
            }

            renderer.glyphInfo[1] = penX;
            renderer.glyphInfo[2] = penY;

            // store the glyph info in the open-addressing table under key ch + 1
            HashTable table = renderer.glyphTable;
            int[] info = renderer.glyphInfo;
            // Key ch + 1 keeps 0 free to mark an empty slot, which char 0 would otherwise look
            // like.
            int key = ch + 1;
            int length = table.slots.length;
            // The table stores its probe step in slots[1] and its value size in slots[0]; probing
            // wraps to index 4, the first slot after the header.
            int step = table.slots[1];
            int slot = table.slotIndex(key);
            while(table.slots[slot] != 0) {
               if((slot += step) >= length) {
                  slot = 4;
               }
            }
            table.slots[slot] = key;
            int valueSize = table.slots[0];
            // Copies the advance and sheet position right after the key.
            Platform.copyArray(info, 0, table.slots, slot + 1, valueSize);
            penX += advance;
         }

         fonts[id] = renderer;
      } else {
         new StringBuffer().append("Unknown font type: ").append(header[0]).toString();
      }

   }

   protected static void unloadFont(int id) {
      // hasFont then reports false and a later loadFont fills the slot again.
      fonts[id] = null;
   }

   protected static boolean hasFont(int id) {
      return fonts[id] != null?true:false;
   }

   public static void loadImage(int id, InputStream stream) {
      try {
         loadedImages[id] = Image.createImage(stream);
      } catch (IOException e) {
         ;
      }

   }

   public static void clearImage(int id) {
      loadedImages[id] = null;
      // Drops cached pixels and flags so that a new image at this id is scanned afresh.
      pixelCache[id] = null;
      imageFlags[id] = 0;
   }

   public static boolean isDirty() {
      return dirty;
   }

   public static void clearDirty() {
      dirty = false;
   }
}
