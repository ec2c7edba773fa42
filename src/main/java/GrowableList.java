/**
 * Holds nothing; MenuRenderer's static initializer builds one and drops it.
 */
public final class GrowableList {

    /**
     * Both arguments are ignored and the object keeps no state.
     */
    public GrowableList(int capacity, int step) {
    }
}
