// Stand-in for the Nokia UI API's DirectUtils (a device API no registry serves): wraps a MIDP Graphics; on
// MicroEmulator the ARGB colour keeps its alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {
   /**
    * Only getDirectGraphics; Nokia's createImage methods are absent.
    */
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      // Sets the colour on the wrapped Graphics; MIDP has no alpha, so on MicroEmulator's Java2D
      // Graphics the colour is set again with its alpha, and the following draws blend.
      return new DirectGraphics() {
         public void setARGBColor(int argb) {
            g.setColor(argb & 0xFFFFFF);
            if (g instanceof J2SEDisplayGraphics) {
               ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
            }
         }
      };
   }
}
