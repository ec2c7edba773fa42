/**
 * A position within a range; the looping flag decides wrapping at end.
 */
public final class Cursor {
    int start;
    int end;
    int pos;
    boolean looping;

    Cursor(int s, int e, boolean l) {
        start = s;
        end = e;
        pos = 0;
        looping = l;
    }

    public Cursor() {
    }
}
