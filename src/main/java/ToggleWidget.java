/**
 * Abstract Component base with visibility, focus and touch-margin flags, where visibility is
 * stored in enabled. scratchBounds is one static four-int buffer shared by all instances and
 * subclasses.
 */
public abstract class ToggleWidget extends Component {

    public static final int[] scratchBounds = new int[4];
    public boolean enabled = true;
    public int touchMargin;

    /**
     * Focus flag, see hasFocus() / setFocus().
     */
    public boolean active;

    public void setVisible(final boolean b) {
        this.enabled = b;
    }

    public boolean isVisible() {
        return this.enabled;
    }

    /**
     * Return true if the component has focus.
     */
    public final boolean hasFocus() {
        return this.active;
    }

    public final void setFocus(final boolean active) {
        this.active = active;
    }

    public int getTouchMargin() {
        return this.touchMargin;
    }
}
