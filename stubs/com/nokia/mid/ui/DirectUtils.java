// Stand-in for the Nokia UI API's DirectUtils (a device API no registry serves): wraps a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      // Sets the colour on the wrapped Graphics; MIDP has no alpha, so the top byte is dropped.
      return new DirectGraphics() {
         public void setARGBColor(int argb) {
            g.setColor(argb & 0xFFFFFF);
         }
      };
   }
}
