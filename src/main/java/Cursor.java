/**
 * A marker on a map cell: x and y in 16.16, its age, and whether its rings expand or shrink.
 */
public final class Cursor {
    int x;
    int y;
    int age;
    boolean expanding;

    Cursor(int x, int y, boolean expanding) {
        this.x = x;
        this.y = y;
        age = 0;
        this.expanding = expanding;
    }

    public Cursor() {
    }
}
