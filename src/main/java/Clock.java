/**
 * Drives a stack of integer handles through a small state machine and calls subclass hooks for
 * each handle. Push, pop and swap ops are queued by static methods and applied together by
 * process, which calls onExit and onPrepare. When required resources changed, process moves to
 * state 1, where update loads batches until counter reaches pending. State 2 then calls onEnter,
 * and state 4 runs fixed 20 ms ticks that dispatch timed input events and onTick to the top
 * handle. All fields except pending, dirty and counter are static, so every instance shares one
 * stack, queue and timer.
 */
public abstract class Clock implements Behavior {
    /**
     * Phase: 0 while process runs, 1 while resources load, 2 before onEnter, 4 while ticking; 3
     * and 5 are also handled by update and render.
     */
    private static int state;
    /**
     * Handles with the top at stackTop, which is -1 when empty; room for 8.
     */
    private static int[] stack = new int[8];
    private static int stackTop;
    /**
     * Encoded ops waiting for process; up to 16 can be queued between flushes.
     */
    private static int[] queue = new int[16];
    private static int queueSize;
    /**
     * Resources left to load after the last recount; while non-zero it also stops the tick loop in
     * state 4.
     */
    private int pending;
    /**
     * Set by the require and clear methods so that the next process recounts pending.
     */
    private boolean dirty;
    /**
     * Time in Platform.elapsedMillis units at which the next 20 ms tick is due.
     */
    private static long timestamp;
    private static int elapsed;
    /**
     * Load steps taken; it starts at -1 so the first step releases unused resources before any
     * batch loads.
     */
    private int counter;

    public final void reset() {
        // stackTop must be -1 before enqueuePush so that handle 0 lands in slot 0; process then
        // runs onPrepare(0, 0) before the first update.
        stackTop = -1;
        queueSize = 0;
        elapsed = 0;
        timestamp = Platform.elapsedMillis();
        state = 0;
        ResourceTracker.init();
        enqueuePush(0);
        process();
    }

    /**
     * Calls onExit on every handle from top to bottom and empties the stack; queued ops are left
     * in place.
     */
    public final void flush() {
        while (stackTop >= 0) {
            onExit(stack[stackTop--]);
        }
    }

    /**
     * Returns how long the caller may wait: the time until the next tick in state 4, 0 after a
     * load step or a run of ticks, and 20 otherwise. Ops queued since the last call are applied
     * first.
     */
    public final int update(long now) {
        flushIfPending();
        if (stackTop < 0) {
            return 0;
        }
        int top = stack[stackTop];
        boolean hasEvent;

        int event;
        switch (state) {
            case 1:  // Pending state - waiting for counter
                // With pending 3, successive calls take counter from -1 to 0 (release only), then
                // 1, 2 and 3 (one batch each), and the fourth call switches to state 2.
                counter++;
                if (counter == 0) {
                    ResourceTracker.releaseUnused();
                } else {
                    ResourceTracker.loadBatch();
                    if (counter == pending) {
                        pending = 0;
                        resetTimer();
                        state = 2;
                    }
                }
                Gfx.setDirty();
                return 0;
                
            case 2:  // Transition state
                resetTimer();
                onEnter(top);
                elapsed = 0;
                state = 4;
                break;
                
            case 3:  // Wait state
                if (elapsed >= 0) {
                    state = 4;
                    resetTimer();
                }
                break;
                
            case 4:  // Active state
                // Next tick not yet due: with timestamp 1040 and now 1025 this returns 15.
                if (timestamp > now) {
                    return (int)(timestamp - now);
                }
                
                // Process ticks of 20 ms
                for (int ticks = 0; timestamp < now && pending == 0; ticks++) {
                    timestamp += 20L;
                    elapsed += 20;
                    
                    // After ten catch-up ticks the clock jumps to now, so a 500 ms stall replays
                    // about 11 ticks, not 25.
                    if (ticks >= 10) {
                        timestamp = now;
                    }
                    
                    hasEvent = false;
                    
                    // Process events
                    while ((event = EventQueue.peekEvent()) != 0 && EventQueue.getLastEventTime() <= timestamp) {
                        EventQueue.takeEvent();
                        
                        switch (event & EventQueue.TYPE_MASK) {
                            case 64:
                                onPointer(stack[stackTop], event, EventQueue.getPointerX(), EventQueue.getPointerY());
                                break;
                            case 48:
                                onKey(stack[stackTop], event, EventQueue.getKeyAction());
                                break;
                            default:
                                onEvent(stack[stackTop], event);
                                break;
                        }
                        
                        // A handler queued an op: it is applied at once and the rest of this
                        // update is dropped, so the old top gets no further events or ticks.
                        if (flushIfPending()) {
                            hasEvent = true;
                            break;
                        }
                    }
                    
                    if (hasEvent) {
                        break;
                    }
                    onTick(top);
                    if (flushIfPending()) {
                        break;
                    }
                }
                
                Gfx.setDirty();
                return 0;
                
            case 5:  // Exit state
                if (elapsed >= 0) {
                    resetTimer();
                    process();
                }
                break;
        }
        
        Gfx.setDirty();
        // States 2, 3 and 5 ask to be called again after one tick length.
        return 20;
    }

    public final void render() {
        // Resize event 81 triggers onResize before the frame is drawn.
        if (EventQueue.takeResizeEvent() == 81) {
            onResize();
        }
        
        // States 0 and 2 paint nothing.
        switch (state) {
            case 1:  // Pending state
                // onLoadProgress runs only once counter has been incremented at least once.
                if (counter >= 0) {
                    onLoadProgress(counter, pending);
                    return;
                }
                break;
                
            case 3: // Wait state
                onPaint(stack[stackTop]);
                int fadeOut = MathUtil.clamp(255 - ((elapsed * 255) / 0), 255);
                Gfx.setColor(0);
                Gfx.setAlpha(fadeOut);
                ClipStack.fillTarget();
                return;
                
            case 4:
                onPaint(stack[stackTop]);
                break;
                
            case 5:
                onPaint(stack[stackTop]);
                int fadeIn = MathUtil.clamp(((elapsed * 255) / 0), 255);
                Gfx.setColor(0);
                Gfx.setAlpha(fadeIn);
                ClipStack.fillTarget();
                return;
        }
    }

    /**
     * Each require or clear call marks the set as changed so that process recounts pending through
     * countNew.
     */
    public final void clearRequired() {
        ResourceTracker.clearRequired();
        dirty = true;
    }

    public final void requireBlock(int block) {
        ResourceTracker.requireBlock(block);
        dirty = true;
    }

    public final void requireImage(int image) {
        ResourceTracker.requireImage(image);
        dirty = true;
    }

    /**
     * Index 0 is the top and 1 the handle below it; index must be less than the stack depth.
     */
    public static final int peek(int index) {
        return stack[stackTop - index];
    }

    public static final int top() {
        return peek(0);
    }

    public static int getElapsed() {
        return elapsed;
    }

    private static void resetTimer() {
        elapsed = 0;
        timestamp = Platform.elapsedMillis();
    }

    public static void enqueuePush(int handle) {
        // Op encoding puts the kind in the top nibble (1 push, 2 pop, 3 swap) and the argument in
        // the low bits. process keeps only the low 20 bits, so handles and results must fit in 20
        // bits.
        queue[queueSize++] = 0x10000000 | handle;
    }

    public static void enqueuePopOne() {
        enqueuePop(1);
    }

    /**
     * process pops exactly one entry per op whatever the result is. The result is only handed to
     * onPrepare of the new top as its second argument.
     */
    public static void enqueuePop(int result) {
        queue[queueSize++] = 0x20000000 | result;
    }

    /**
     * Replaces the top in place; onExit gets the old handle after the new one is stored.
     */
    public static void enqueueSwap(int handle) {
        queue[queueSize++] = 0x30000000 | handle;
    }

    /**
     * Returns true whenever ops were applied so that callers stop the work in progress.
     */
    private boolean flushIfPending() {
        if (queueSize > 0) {
            process();
            return true;
        }
        return false;
    }

    /**
     * Applies queued ops in order, then runs onPrepare on whatever is on top after each one.
     * The loop re-reads queueSize, so ops that onPrepare enqueues are applied in this same
     * pass. Afterwards an empty stack requests exit; otherwise a dirty flag recomputes pending,
     * and the state becomes 1 if pending > 0, else 2.
     */
    private void process() {
        if (queueSize == 0) {
            return;
        }
        // Set to 0 while ops apply, so render paints nothing until a new state is picked.
        state = 0;
        resetTimer();

        for (int i = 0; i < queueSize; i++) {
            int op = queue[i];
            // Keeps the low 20 bits: op 0x20000005 gives handle 5, and as a pop its result is 5.
            int handle = op & 0xFFFFF;
            int result = 0;

            switch (op & 0xF0000000) {
                case 0x20000000:
                    result = handle;
                    onExit(stack[stackTop--]);
                    break;
                case 0x10000000:
                    stack[++stackTop] = handle;
                    break;
                default:
                    if ((op & 0xF0000000) == 0x30000000) {
                        int tmp = stack[stackTop];
                        stack[stackTop] = handle;
                        onExit(tmp);
                    }
                    break;
            }

            // onPrepare runs after every op, so a push followed by a pop in one batch prepares two
            // tops.
            if (stackTop >= 0) {
                onPrepare(stack[stackTop], result);
            }
        }

        queueSize = 0;
        if (stackTop >= 0) {
            if (dirty) {
                dirty = false;
                pending = ResourceTracker.countNew();
                // counter restarts at -1 only on a recount; a clean stack keeps the previous
                // pending, which finished loads have set to 0.
                counter = -1;
            }
            if (pending > 0) {
                state = 1;
            } else {
                state = 2;
            }
        } else {
            Platform.requestExit();
        }
    }

    /**
     * Passes the error code and message from EventQueue to onError; the base onError returns
     * false.
     */
    public final boolean recover() {
        return onError(EventQueue.getErrorCode(), EventQueue.getErrorMessage());
    }

    public boolean onError(int code, String message) {
        return false;
    }

    public abstract int onPrepare(int handle, int result);

    public abstract void onEnter(int handle);

    public abstract void onExit(int handle);

    public abstract void onEvent(int handle, int event);

    public abstract void onResize();

    public abstract void onKey(int handle, int event, int action);

    public abstract void onPointer(int handle, int event, int x, int y);

    public abstract void onTick(int handle);

    public abstract void onPaint(int handle);

    public abstract void onLoadProgress(int done, int total);
}
