/**
 * Synchronized static queue of events, each held as four ints [type, x, y, milliseconds since
 * Platform.startTime] in an IntRingBuffer. Producers fill the shared eventBuffer and append it;
 * the peek and take calls read an entry back into eventBuffer through readEvent. readEvent also
 * records the last type and time, the key action for type group 48 and the pointer position for
 * group 64, which the getters later return. The high nibble of the type, masked by TYPE_MASK,
 * selects the group.
 */
public final class EventQueue {

    public static final int TYPE_MASK = 240;
    public static final int TYPE_LIFECYCLE = 16;
    public static final int TYPE_RESIZE = 80;
    private static IntRingBuffer queue = new IntRingBuffer();
    private static int[] eventBuffer = new int[4];
    private static int[] lastValues = new int[]{50, 0, 0, 0};
    private static int lastEventType;
    private static int keyAction;
    private static int pointerX;
    private static int pointerY;
    private static long lastEventTime;
    private static String errorMessage;
    private static int errorCode;

    public static synchronized void queueEvent(int type) {
        long currentTimeMillis = System.currentTimeMillis();
        // Only the type and time slots are written here, so x and y carry whatever the previous
        // write left in eventBuffer.
        eventBuffer[0] = type;
        eventBuffer[3] = (int) (currentTimeMillis - Platform.startTime);
        queue.append(eventBuffer);
    }

    public static synchronized void queueEventArgs(int type, int x, int y) {
        long currentTimeMillis = System.currentTimeMillis();
        eventBuffer[0] = type;
        eventBuffer[1] = x;
        eventBuffer[2] = y;
        eventBuffer[3] = (int) (currentTimeMillis - Platform.startTime);
        queue.append(eventBuffer);
        // An exact type of 48 also copies its x and y into lastValues.
        if (type == 48) {
            lastValues[1] = eventBuffer[1];
            lastValues[2] = eventBuffer[2];
            System.currentTimeMillis();
        }
    }

    public static synchronized void queueEventArgsNoTrack(int type, int x, int y) {
        long currentTimeMillis = System.currentTimeMillis();
        eventBuffer[0] = type;
        eventBuffer[1] = x;
        eventBuffer[2] = y;
        eventBuffer[3] = (int) (currentTimeMillis - Platform.startTime);
        queue.append(eventBuffer);
    }

    public static boolean submitError(int errorCode, String message) {
        EventQueue.errorCode = errorCode;
        errorMessage = message;
        // Stores the code and message for getErrorCode and getErrorMessage, then returns whatever
        // the default behaviour's recover() reports.
        return Constants.defaultBehavior.recover();
    }

    private static int readEvent(int index, boolean remove) {
        // Removing an entry closes the gap: if the slot lies before writeIndex, the later entries
        // move down and writeIndex drops; otherwise the slot has wrapped past the array end, so
        // the entries from readIndex move up one and readIndex advances. Example: capacity 8,
        // readIndex 6, writeIndex 2 and index 1 give slot 7, so slot 6 moves to 7 and readIndex
        // becomes 7.
        if (remove) {
            IntRingBuffer ring = queue;
            // On an empty ring nothing is copied and the last-event fields are refreshed from the
            // buffer's current contents; the public callers check the size first.
            if (ring.readIndex != ring.writeIndex) {
                int slot = (ring.readIndex + index) % ring.capacity;
                Platform.copyArray(ring.slots, slot * ring.slotSize, eventBuffer, 0, ring.slotSize);
                if (slot < ring.writeIndex) {
                    Platform.copyArray(ring.slots, (slot + 1) % ring.capacity * ring.slotSize, ring.slots, slot * ring.slotSize, (ring.writeIndex - slot) * ring.slotSize);
                    ring.writeIndex = (ring.writeIndex - 1) % ring.capacity;
                } else {
                    Platform.copyArray(ring.slots, ring.readIndex * ring.slotSize, ring.slots, (ring.readIndex + 1) * ring.slotSize, (slot - ring.readIndex) * ring.slotSize);
                    ring.readIndex = (ring.readIndex + 1) % ring.capacity;
                }
            }
        } else {
            queue.readInto(eventBuffer, index);
        }
        lastEventType = eventBuffer[0];
        lastEventTime = eventBuffer[3];
        switch (lastEventType & TYPE_MASK) {
            case 48:
                keyAction = eventBuffer[2];
                break;
            case 64:
                pointerX = eventBuffer[1];
                pointerY = eventBuffer[2];
                break;
        }
        return lastEventType;
    }

    public static synchronized int peekEvent() {
        if (queue.size() > 0) {
            return readEvent(0, false);
        }
        return 0;
    }

    /**
     * Returns the first pause or resume event without removing it, or 0 when none is queued.
     */
    public static synchronized int peekLifecycleEvent() {
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            // Reads each entry only to test its type; the match is then read again through
            // readEvent so the last-event fields update.
            queue.readInto(eventBuffer, i);
            if ((eventBuffer[0] & TYPE_MASK) == TYPE_LIFECYCLE) {
                return readEvent(i, false);
            }
        }
        return 0;
    }

    public static synchronized int takeEvent() {
        if (queue.size() > 0) {
            return readEvent(0, true);
        }
        return 0;
    }

    /**
     * Removes and returns the first resize event, skipping earlier events, or 0 if none
     * is queued.
     */
    public static synchronized int takeResizeEvent() {
        int size = queue.size();
        // Earlier entries stay queued; only the matching entry is removed.
        for (int i = 0; i < size; i++) {
            queue.readInto(eventBuffer, i);
            if ((eventBuffer[0] & TYPE_MASK) == TYPE_RESIZE) {
                return readEvent(i, true);
            }
        }
        return 0;
    }

    public static long getLastEventTime() {
        return lastEventTime;
    }

    public static int getKeyAction() {
        return keyAction;
    }

    public static int getPointerX() {
        return pointerX;
    }

    public static int getPointerY() {
        return pointerY;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public static int getErrorCode() {
        return errorCode;
    }
}
