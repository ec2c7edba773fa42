/*
 * Contract for an object that can be paused, started and painted onto an LCDUI Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
  void pauseApp();
  void startApp();
  void paint(Graphics g);
}
