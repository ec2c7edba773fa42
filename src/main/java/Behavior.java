/**
 * What the MIDlet and the event queue drive: Clock implements it and Constants.defaultBehavior
 * holds the one instance.
 */
public interface Behavior {
    /** Boot: clears the stack and pushes handle 0. */
    void reset();

    /** One pass of the tick loop at time now (ms since Platform's start); returns the delay in ms. */
    int update(long now);

    /** Draws the current frame. */
    void render();

    /** Exit: runs onExit for every stacked handle. */
    void flush();

    /** Hands the error that EventQueue.submitError stored to the handler; true when handled. */
    boolean recover();
}
