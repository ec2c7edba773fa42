/**
 * Turns text with {tag} markup into calls on a TextLayout, optionally after filling a template.
 * Plain runs are appended as text, and tags set alignment (a, y), font (f), image (i), line breaks
 * (n) and spacing (s). When fontIds or iconIndices is set, tag numbers index into it. sizeScale
 * multiplies n and s sizes before rounding.
 */
public final class TextFormatter {
   public int[] fontIds;
   public int[] iconIndices;
   public int sizeScale;

   public TextFormatter() {
      this.fontIds = null;
      this.iconIndices = null;
      this.sizeScale = 65536;
   }

   public final void renderFormatted(TextLayout layout, int templateId, String[] args) {
      this.renderMarkup(layout, TextTemplate.format(templateId, args));
   }

   public final void renderMarkup(TextLayout layout, String text) {
      int length = text.length();
      int end;

      // Splits the text into plain runs and {tag} runs; a '{' preceded by '\' does not open a tag.
      for(int pos = 0; pos < length; pos = end) {
         int search = pos;
         // A plain run ends at the next unescaped '{' or at the end of the text.
         if(text.charAt(pos) != '{') {
            do {
               if((search = text.indexOf(123, search)) < 0) {
                  end = text.length();
                  break;
               }

               // An escaped brace continues the plain run; the backslash itself is passed on with
               // the text.
               if(search <= 0 || text.charAt(search - 1) != '\\') {
                  end = search;
                  break;
               }

               ++search;
            } while(true);
         } else if((search = text.indexOf(125, pos + 1)) < 0) {
            end = text.length();
         } else {
            end = search + 1;
         }

         char tag;
         int value;
         if(text.charAt(pos) == '{') {
            switch(tag = text.charAt(++pos)) {
            case 'a':
               char modifier;
               // A v or h right after 'a' is skipped over; only v changes the single-value form.
               if((modifier = text.charAt(pos + 1)) == 'v' || modifier == 'h') {
                  ++pos;
               }

               value = parseFraction(text, pos + 1);
               int comma;
               // A comma inside the tag gives a pair. For example, {a50,c} passes (50<<16)/100 =
               // 32768 and 32768.
               if((comma = text.indexOf(44, pos)) > pos && comma < end) {
                  layout.appendAlignPair(value, parseFraction(text, comma + 1));
               } else if(modifier == 'v') {
                  layout.appendVerticalAlign(value);
               } else {
                  layout.appendAlign(value);
               }
               break;
            case 'c':
            case 'f':
            case 'i':
               // A 'c' tag reads its number but appends nothing.
               value = parseDigits(text, ++pos);
               if(tag == 'f') {
                  if(fontIds != null) {
                     layout.appendFont(fontIds[value]);
                  } else {
                     layout.appendFont(value);
                  }
               } else if(tag == 'i') {
                  if(iconIndices != null) {
                     layout.appendImage(iconIndices[value]);
                  } else {
                     layout.appendImage(value);
                  }
               }
               break;
            case 'n':
               ++pos;
               // {n} breaks the line; {nN} also passes the scaled N to appendNewLine.
               if(text.charAt(pos) != '}') {
                  value = scaleValue(text, pos);
                  layout.appendLineBreak();
                  layout.appendNewLine(value);
               } else {
                  layout.appendLineBreak();
               }
               break;
            case 's':
               if((modifier = text.charAt(pos + 1)) == 'v' || modifier == 'h') {
                  ++pos;
               }

               ++pos;
               if(text.charAt(pos) != '}') {
                  value = scaleValue(text, pos);
                  // A vertical {svN} has no effect; the other forms append a width.
                  if(modifier != 'v') {
                     layout.appendWidth(value);
                  }
               } else {
                  layout.appendSpace();
               }
               break;
            case 'y':
               value = parseFraction(text, pos + 1);
               layout.appendVerticalAlign(value);
            }
         } else {
            layout.appendText(text, pos, end);
         }
      }

   }

   /**
    * For example, {s8} with the default scale passes 8*65536 to roundFixed.
    */
   private int scaleValue(String text, int pos) {
      return FixedMathReader.roundFixed(this.sizeScale * parseDigits(text, pos));
   }

   // Reads a percentage or an l/t/c/r/b alignment letter as a 16.16 fraction.
   private static int parseFraction(String text, int pos) {
      char c;
      int result;
      // For example, 25 gives (25<<16)/100 = 16384. l and t give 0, r and b give 65536, c gives
      // 32768, and any other letter gives 0.
      if((c = text.charAt(pos)) >= 48 && c <= 57) {
         result = parseDigits(text, pos);
         result = (result << 16) / 100;
         return result;
      } else if(c != 'l' && c != 't') {
         if(c != 'r' && c != 'b') {
            if(c == 'c') {
               result = 32768;
               return result;
            } else {
               result = 0;
               return result;
            }
         } else {
            result = 65536;
            return result;
         }
      } else {
         result = 0;
         return result;
      }
   }

   private static int parseDigits(String text, int pos) {
      int result = 0;

      char c;
      // Stops at the first non-digit and returns 0 if there is none. The closing brace ends the
      // number; without it, charAt throws at the end of the text.
      while((c = text.charAt(pos++)) >= 48 && c <= 57) {
         result = result * 10 + c - 48;
      }

      return result;
   }
}
