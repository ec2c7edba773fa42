public abstract class ToggleWidget extends Component {

    /**
     * Shared scratch buffer for absolute bounds.
     */
    public static final int[] bounds2 = new int[4];
    public boolean enabled = true;
    public int value;

    /**
     * Focus flag, see isFocusable() / setFocus().
     */
    public boolean active;

    /**
     * Here visibility and the enabled flag are the same field.
     */
    public void setVisible(final boolean b) {
        this.enabled = b;
    }

    public boolean isVisible() {
        return this.enabled;
    }

    /**
     * Return true if the component is focusable.
     */
    public final boolean isFocusable() {
        return this.active;
    }

    public final void setFocus(final boolean active) {
        this.active = active;
    }

    public int getPreferredWidth() {
        return this.value;
    }
}
