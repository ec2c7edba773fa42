public final class Entity {
    public int id;
    public int group;
    public int state;
    public final float[] position = new float[3];
    public final float[] velocity = new float[3];
    private float[] acceleration = new float[3];
    private float[] rotation = new float[3];
    public final int[] tags = new int[16];
    public Object userData;
    public int timer;
    public int health;
    public int score;
    public int lives;
    public int depth;
    public int layer;
    public Entity parent;
    public Entity sibling;

    public Entity() {
        id = -1;
        // The default entity links to itself as parent and sibling, so walks through either link
        // end on itself.
        sibling = parent = this;
        reset();
    }

    /**
     * This constructor skips reset and the self-links, so parent and sibling stay null.
     */
    public Entity(int id) {
        this.id = id;
    }

    public final String toString() {
        return new StringBuffer().append("[Entity ").append(id).append(", ").append(group).append("]").toString();
    }

    /**
     * Keeps id, group, score, lives, depth, layer and the links. Only the runtime state is
     * cleared.
     */
    public final void reset() {
        state = 0;
        health = 0;
        timer = 0;
        userData = null;
        ArrayUtils.clearFloats(position);
        ArrayUtils.clearFloats(velocity);
        ArrayUtils.clearFloats(acceleration);
        ArrayUtils.clearFloats(rotation);
        ArrayUtils.fill(tags, 0);
    }
}
