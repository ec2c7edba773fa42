/**
 * Base UI node. bounds is {x, y, w, h} relative to the parent. Children are created lazily, so a
 * leaf holds no list.
 */
public class Component
{
    public final int[] bounds;
    public ObjectVector children;
    
    public Component() {
        this.bounds = new int[4];
    }
    
    public final int childCount() {
        return (this.children == null) ? 0 : this.children.size;
    }
    
    public final Component getChild(final int n) {
        // Returns null for any index outside the range, and the child loops use that null to know
        // when to stop.
        return (this.children == null || n < 0 || n >= this.children.size) ? null : ((Component)this.children.get(n));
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
    
    public int handlePointer(final int n, final int n2, final int n3) {
        return 0;
    }
    
    public void setSize(final int n, final int n2) {
        this.bounds[2] = n;
        this.bounds[3] = n2;
    }
    
    public final void getAbsoluteBounds(final int[] array, final int n, final int n2) {
        array[0] = this.bounds[0] + n;
        array[1] = this.bounds[1] + n2;
        array[2] = this.bounds[2];
        array[3] = this.bounds[3];
    }
    
    public int getTouchMargin() {
        return 0;
    }
    
    public int handleKey(final int n, final int n2) {
        return 0;
    }
    
    /**
     * Point in parent coordinates. The left and top edges count as inside; the right and bottom
     * edges do not.
     */
    public final boolean containsPoint(int n, int n2) {
        n -= this.bounds[0];
        n2 -= this.bounds[1];
        return n >= 0 && n2 >= 0 && n < this.bounds[2] && n2 < this.bounds[3];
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
    
    public void paint(final int n, final int n2) {
        if (!this.isVisible()) {
            return;
        }
        int n3 = 0;
        Component child;
        while ((child = this.getChild(n3)) != null) {
            // Children are offset by this component's own position, so nested bounds stay
            // relative.
            child.paint(this.bounds[0] + n, this.bounds[1] + n2);
            ++n3;
        }
    }
    
    public boolean hasFocus() {
        return false;
    }
    
    public boolean isVisible() {
        return true;
    }
    
    public void setVisible(final boolean b) {
    }
    
    public void setFocus(final boolean b) {
    }
    
    public boolean focusBounds(final int[] array) {
        if (this.hasFocus()) {
            this.getAbsoluteBounds(array, 0, 0);
            return true;
        }
        return false;
    }
}
