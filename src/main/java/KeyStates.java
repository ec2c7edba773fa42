/**
 * Tracks one of four states for each of 35 keys. Event 48 sets 3, and tick turns 3 into 2 and 1
 * into 0. Event 49 turns 3 into 1, so a press released before the next tick still reads active for
 * one tick, or turns 2 into 0. A key of -1 is ignored. isActive is true for any state other than
 * 0.
 */
public final class KeyStates {
    private static int[] states = new int[35];

    public static void tick() {
        for (int i = 0; i < 35; i++) {
            if (states[i] == 3) {
                states[i] = 2;
            }
            if (states[i] == 1) {
                states[i] = 0;
            }
        }
    }

    public static void setKeyState(int event, int key) {
        if (key != -1) {
            if (event == 48) {
                states[key] = 3;
            }
            if (event == 49) {
                if (states[key] == 3) {
                    states[key] = 1;
                }
                if (states[key] == 2) {
                    states[key] = 0;
                }
            }
        }
    }

    public static boolean isActive(int key) {
        if (states[key] != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearStates() {
        for (int i = 0; i < 35; i++) {
            states[i] = 0;
        }
    }
}
