/**
 * Maps key codes to directions: 3 and 4 give horizontal -1 and +1, 1 and 2 give vertical -1 and
 * +1, and others give 0; only 48 and 50 count as action keys.
 */
public final class Keys {

    public static int leftRightDirection(int key) {
        if (key == 3) {
            return -1;
        }
        if (key == 4) {
            return 1;
        }
        return 0;
    }

    public static int upDownDirection(int key) {
        if (key == 1) {
            return -1;
        }
        if (key == 2) {
            return 1;
        }
        return 0;
    }

    public static boolean isActionKey(int key) {
        if (key != 48 && key != 50) {
            return false;
        }
        return true;
    }
}
