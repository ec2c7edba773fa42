/**
 * Base node of a widget tree. Each component keeps a local rectangle {x, y, width, height} and an
 * optional list of children, created on the first add. paint, tick and pack walk the children in
 * index order through getChild until it returns null. paint hands each child this component's
 * origin plus the incoming offset, so child positions are relative to their parent. Input
 * handling, focus and visibility have do-nothing defaults: they return 0, return false or report
 * visible, and subclasses override them.
 */
public class Component
{
    /**
     * Layout rectangle as {x, y, width, height}, with x and y relative to the parent's origin. The
     * array reference is final, but setSize and subclasses rewrite its values.
     */
    public final int[] bounds;
    /**
     * Stays null until the first addChild, so every reader checks for null and treats it as having
     * no children.
     */
    public ObjectVector children;
    
    public Component() {
        this.bounds = new int[4];
    }
    
    public final int childCount() {
        return (this.children == null) ? 0 : this.children.size;
    }
    
    public final Component getChild(final int index) {
        // An out-of-range index gives null instead of throwing, and the child loops rely on that
        // null to stop.
        return (this.children == null || index < 0 || index >= this.children.size) ? null : ((Component)this.children.get(index));
    }
    
    public void addChild(final Component component) {
        if (this.children == null) {
            this.children = new ObjectVector();
        }
        this.children.add(component);
    }
    
    public void clearChildren() {
        if (this.children != null) {
            this.children.clear();
        }
    }
    
    public void pack() {
        int n = 0;
        Component child;
        while ((child = this.getChild(n)) != null) {
            child.pack();
            ++n;
        }
    }
    
    public int handlePointer(final int event, final int x, final int y) {
        return 0;
    }
    
    public void setSize(final int width, final int height) {
        this.bounds[2] = width;
        this.bounds[3] = height;
    }
    
    public final void getAbsoluteBounds(final int[] out, final int x, final int y) {
        out[0] = this.bounds[0] + x;
        out[1] = this.bounds[1] + y;
        out[2] = this.bounds[2];
        out[3] = this.bounds[3];
    }
    
    public int getTouchMargin() {
        return 0;
    }
    
    public int handleKey(final int event, final int key) {
        return 0;
    }
    
    /**
     * The point is in the parent's coordinate space, and the right and bottom edges are exclusive:
     * a box at x 5 that is 10 wide contains x 5 to 14.
     */
    public final boolean containsPoint(int x, int y) {
        x -= this.bounds[0];
        y -= this.bounds[1];
        return x >= 0 && y >= 0 && x < this.bounds[2] && y < this.bounds[3];
    }
    
    public void tick() {
        if (!this.isVisible()) {
            return;
        }
        int n = 0;
        Component child;
        while ((child = this.getChild(n)) != null) {
            child.tick();
            ++n;
        }
    }
    
    public void paint(final int x, final int y) {
        if (!this.isVisible()) {
            return;
        }
        int n = 0;
        Component child;
        while ((child = this.getChild(n)) != null) {
            // Offsets add up down the tree. A parent at x 10 inside an offset of 4 passes 14 to
            // each child.
            child.paint(this.bounds[0] + x, this.bounds[1] + y);
            ++n;
        }
    }
    
    public boolean hasFocus() {
        return false;
    }
    
    public boolean isVisible() {
        return true;
    }
    
    public void setVisible(final boolean visible) {
    }
    
    public void setFocus(final boolean focused) {
    }
    
    public boolean focusBounds(final int[] out) {
        if (this.hasFocus()) {
            // With a zero offset the result is just the local bounds, and it is written only while
            // focused.
            this.getAbsoluteBounds(out, 0, 0);
            return true;
        }
        return false;
    }
}
