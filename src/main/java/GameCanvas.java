/*
 * Full-screen MIDP canvas that hands painting and show/hide notifications to one static
 * Renderable, and turns key and pointer input into EventQueue events. setScreen must run before
 * the first paint or notification, since game starts as null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameView {

	/**
	 * Static, so every GameCanvas instance shares one screen.
	 */
	private static Renderable game;

	@Override
	public final void setScreen(Renderable screen) {
		game = screen;
        this.setFullScreenMode(true);
	}
	
	@Override
	public final Canvas getCanvas()
    {
	    return this;
    }
	
	@Override
	public final void repaintNow() {
		repaint();
		// serviceRepaints blocks until the pending paint is done, so the frame is drawn before
		// this returns.
		serviceRepaints();
	}
	
	public final void hideNotify() {

		game.pauseApp();
	}

	public final void showNotify() {

		game.startApp();

	}

	public final void keyPressed(int keyCode) {
		// Key events carry both the raw code and the KeyMapper translation.
		EventQueue.queueEventArgs(48, keyCode, KeyMapper.translate(this, keyCode));
	}

	public final void keyReleased(int keyCode) {
		EventQueue.queueEventArgs(49, keyCode, KeyMapper.translate(this, keyCode));
	}

	public final void pointerPressed(int x, int y) {
		EventQueue.queueEventArgsNoTrack(64, x, y);
	}

	public final void pointerReleased(int x, int y) {
		EventQueue.queueEventArgsNoTrack(65, x, y);
	}

	public final void pointerDragged(int x, int y) {
		EventQueue.queueEventArgsNoTrack(67, x, y);
	}

	public final void paint(final Graphics graphics) {
		game.paint(graphics);
	}
	
}
