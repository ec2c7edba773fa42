import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level MIDlet driving the game loop and canvas rendering.
 */
public class GameMidlet extends MIDlet implements Renderable, Runnable {

    /** Free memory sampled when the class is loaded. */
    private static long startMemory = Runtime.getRuntime().freeMemory();

    /** True once the heavy boot sequence has completed once. */
    private static volatile boolean ready = false;

    /** Held while the first paint is still in flight. */
    private static volatile boolean loading = false;

    /** Guard flag toggled while the user is paused. */
    private boolean paused;

    /** Last known surface width; used to detect size changes between frames. */
    private static int lastWidth;

    /** Last known surface height; used to detect size changes between frames. */
    private static int lastHeight;

    /** Worker thread spawned on {@link #startApp()}. */
    private static Thread gameThread = null;

    /** Creates the MIDlet. */
    public GameMidlet() {
        // The returned time is discarded; only Connections.start() has an effect here.
        System.currentTimeMillis();
        Connections.start();
    }

    /**
     * Requests shutdown and notifies the game thread so it can drop out of
     * its wait.
     */
    protected synchronized void destroyApp(boolean forced) {
        // Sets the exit flag first so the tick loop and paint() both stop before the thread
        // reference is cleared.
        Platform.requestExit();
        paused = false;
        // Clearing the reference makes a running loop see gameThread != self and break out on its
        // next check.
        gameThread = null;
        // Wakes the game thread if it is parked in wait() while paused, so it can observe the
        // exit.
        notify();
    }

    /** Invoked by MIDP when the user interrupts us (phone call, task switch, ...). */
    public synchronized void pauseApp() {
        paused = true;
        // Event 19 on resume pairs with this event 18; both go through the same queue the tick
        // loop drains.
        EventQueue.queueEvent(18);
    }

    /**
     * Invoked every time the midlet re-foregrounds. First run uses this to kick
     * off the game thread; later runs simply nudge the thread awake.
     */
    public synchronized void startApp() {
        paused = false;
        // A non-null thread means boot already ran, so a later startApp only resumes and must not
        // spawn a second loop.
        if (gameThread != null) {
            EventQueue.queueEvent(19);
            notify();
            return;
        }

        Hub.canvas.setScreen(this);

        Display display = Display.getDisplay(this);
        // Set before the canvas is shown so run() spins until paint() clears it, guaranteeing one
        // paint before boot.
        loading = true;
        display.setCurrent(Hub.canvas.getCanvas());

        gameThread = new Thread(this);
        gameThread.start();
    }

    /** Runs the boot sequence once, then the tick loop until exit or replacement. */
    public void run() {
        // Capture the enclosing thread; if we are swapped out the loop bails.
        Thread self = gameThread;

        // ready is static, so a reconstructed MIDlet in the same VM skips the boot sequence.
        if (!ready) {
            // Spin until the first paint has landed.
            while (loading) {
                // Busy-waits on repaint; paint() clears loading only once the canvas reports a
                // positive width and height.
                Hub.canvas.repaintNow();
            }

            synchronized (this) {
                // Hand the platform layer a handle to us before anything draws.
                Platform.init(this, startMemory);

                // Seeds the size so paint() does not report a resize on the first frame after
                // boot.
                lastWidth = Gfx.getScreenWidth();
                lastHeight = Gfx.getScreenHeight();

                ResourceLoader.init();
                Display.getDisplay(this);
                Gfx.initBuffers();

                Constants.defaultBehavior.reset();

                // Cache MIDP widgets used by the text-entry screen.
                TextInputScreen.display = Display.getDisplay(this);
                TextInputScreen.okCommand = new Command("OK", Command.OK, 0);
                TextInputScreen.cancelCommand = new Command("Cancel", Command.CANCEL, 0);

                // The text box accepts at most 16 characters with no input constraints.
                TextInputScreen.textBox = new TextBox("", "", 16, TextField.ANY);
                TextInputScreen.textBox.addCommand(TextInputScreen.okCommand);
                TextInputScreen.textBox.addCommand(TextInputScreen.cancelCommand);

                TextInputScreen.textBox.setCommandListener(new TextInputScreen());

                // Set last and inside the lock, so paint(), which also synchronizes on this, never
                // draws a half-initialised game.
                ready = true;
            }
        }

        long deadline = 0L;

        // Main tick loop. Exits as soon as we're swapped out or asked to stop.
        while (gameThread == self && !Platform.exitRequested) {
            Thread.yield();
            boolean paintFrame = true;
            synchronized (this) {
                if (gameThread != self) {
                    // This thread has been replaced.
                    break;
                }

                // The cast truncates to int; a deadline that has already passed gives a
                // non-positive pause and no sleep.
                int pause = (int) (deadline - Platform.elapsedMillis());
                // deadline is 0 only before the first tick, so the first iteration never sleeps.
                if (deadline > 0L && pause > 0) {
                    try {
                        // Sleeping while holding the monitor blocks paint(), pauseApp() and
                        // startApp() until the frame delay has elapsed.
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        // ignored: we'll just recompute the delay next round.
                    }
                }

                long tick = Platform.elapsedMillis();
                int delay;
                // A handled error retries the tick once.
                try {
                    delay = Constants.defaultBehavior.update(tick);
                } catch (Error err) {
                    if (!handleError(err)) {
                        throw err;
                    }
                    // The retry is not protected; a second failure propagates out of run().
                    delay = Constants.defaultBehavior.update(tick);
                } catch (RuntimeException ex) {
                    if (!handleError(ex)) {
                        throw ex;
                    }
                    delay = Constants.defaultBehavior.update(tick);
                }

                // For example, tick 1000 with a delay of 40 gives a deadline of 1040, so the next
                // pass sleeps until then.
                deadline = tick + delay;

                // Wait while paused and the event queue reports pending work.
                while (gameThread != null && paused && EventQueue.peekLifecycleEvent() != 0) {
                    // Suppresses the repaint for this pass because the loop was parked rather than
                    // ticking.
                    paintFrame = false;
                    try {
                        // Released by notify() in startApp() or destroyApp().
                        wait();
                    } catch (InterruptedException ie) {
                        // Ignored: we simply re-check the run flag.
                    }
                }
            }
            // Painting happens outside the lock, since repaintNow() may call back into the
            // synchronized paint().
            if (paintFrame && Gfx.isDirty()) {
                Hub.canvas.repaintNow();
                Gfx.clearDirty();
            }
        }

        // A loop that ended only because it was replaced skips shutdown and leaves it to the newer
        // thread.
        if (Platform.exitRequested) {
            Constants.defaultBehavior.flush();
            Connections.stop();
            notifyDestroyed();
        }
    }

    /**
     * Called by the rendering path between ticks; forwards the actual paint
     * to the active game once init has finished.
     */
    public final synchronized void paint(Graphics g) {
        if (Platform.exitRequested) {
            return;
        }
        int width = Hub.canvas.getWidth();
        int height = Hub.canvas.getHeight();
        Gfx.setGraphics(g, width, height);
        // Zero-sized surfaces skip drawing and leave loading set, so run() keeps waiting for a
        // real frame.
        if (width > 0 && height > 0) {
            if (ready) {
                if (width != lastWidth || height != lastHeight) {
                    lastWidth = width;
                    lastHeight = height;
                    // Event 81 reports a canvas size change; it is queued once per change, not
                    // once per frame.
                    EventQueue.queueEvent(81);
                }
                try {
                    Constants.defaultBehavior.render();
                } catch (Error err) {
                    if (!handleError(err)) {
                        throw err;
                    }
                } catch (RuntimeException ex) {
                    if (!handleError(ex)) {
                        throw ex;
                    }
                }
            }
            // Cleared even before ready is set, which is what releases the boot spin in run().
            loading = false;
        }
    }

    /**
     * Gives the recovery handler a chance to reconfigure state after a fatal
     * error. Returns whether the caller should resume, or rethrow.
     */
    private static boolean handleError(Throwable t) {
        // Collects before and after reporting to free memory, especially for OutOfMemoryError.
        System.gc();
        int outOfMemory = 0;
        if (t instanceof OutOfMemoryError) {
            System.gc();
            outOfMemory = 1;
        }
        // The formatted text is built and then discarded; only outOfMemory and the raw message
        // reach EventQueue.
        String message = t.getMessage();
        if (message != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(t.getClass().getName()).append(" : ").append(message);
            sb.toString();
        } else {
            t.getClass().getName();
        }
        // A false result makes both callers rethrow the original throwable.
        boolean recovered = EventQueue.submitError(outOfMemory, t.getMessage());
        System.gc();
        return recovered;
    }
}
