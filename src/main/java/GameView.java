/*
 * Display contract: sets the current screen, exposes its LCDUI Canvas, forces a repaint and
 * reports its size.
 */
import javax.microedition.lcdui.Canvas;

public interface GameView {

    void setScreen(Renderable screen);

    Canvas getCanvas();

    void repaintNow();

    int getWidth();

    int getHeight();
}
