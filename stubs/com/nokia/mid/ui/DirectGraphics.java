// Stand-in for the Nokia UI API's DirectGraphics (a device API no registry serves): only the member Gfx calls.
package com.nokia.mid.ui;

/**
 * Only setARGBColor, unlike Nokia's fuller interface.
 */
public interface DirectGraphics {
   void setARGBColor(int argb);
}
