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
    public int startTime;
    public int lifetime;
    public int frame;
    public int frameRate;
    public int frameCount;
    public int imageId;
    public Entity prev;
    public Entity next;

    public Entity() {
        id = -1;
        // The default entity links to itself as prev and next, so walks through either link
        // end on itself.
        next = prev = this;
        reset();
    }

    /**
     * This constructor skips reset and the self-links, so prev and next stay null.
     */
    public Entity(int id) {
        this.id = id;
    }

    public final String toString() {
        return new StringBuffer().append("[Entity ").append(id).append(", ").append(group).append("]").toString();
    }

    /**
     * Keeps id, group, frame, frameRate, frameCount, imageId and the links. Only the runtime state is
     * cleared.
     */
    public final void reset() {
        state = 0;
        lifetime = 0;
        startTime = 0;
        userData = null;
        ArrayUtils.clearFloats(position);
        ArrayUtils.clearFloats(velocity);
        ArrayUtils.clearFloats(acceleration);
        ArrayUtils.clearFloats(rotation);
        ArrayUtils.fill(tags, 0);
    }
}
