public final class CameraSite {
    public int id;
    public float speed;
    public float posX;
    public float posY;
    public int frame;
    public int level;
    public String text;
    public int variant;
    public boolean flipped;
    public int direction;
    /**
     * Scratch list of matching indexes, shared by all instances.
     */
    private static final int[] weights = new int[132];

    public CameraSite(int i, float spd, float x, float y, int frameIndex, int lvl, int var, boolean flip, int dir) {
        id = i;
        speed = spd;
        posX = x;
        posY = y;
        frame = frameIndex;
        level = lvl;
        // level is clamped to 0..4.
        if (level < 0) {
            level = 0;
        }
        if (level > 4) {
            level = 4;
        }
        text = "";
        variant = var;
        flipped = flip;
        direction = dir;
    }

    public final void setText(String s) {
        text = s;
    }

    public final CameraSite copy() {
        CameraSite copy = new CameraSite(id, speed, posX, posY, frame, level, variant, flipped, direction);
        copy.text = text;
        return copy;
    }

    /**
     * A non-zero direction maps straight to index direction+11, so 1 gives 12. Otherwise, later
     * rules override earlier ones: flipped overrides level, and variant overrides type. Records 12
     * to 131 of table 16, 12 ints each, are then matched on fields 7 and 8.
     */
    public final int pickRandomIndex() {
        if (direction != 0) {
            return (direction - 1) + 8 + 4;
        }
        int candidates = 2;
        int type = Platform.randomInt(2) + 1;
        if (level == 0) {
            candidates = 0;
            type = 0;
        }
        if (level == 1) {
            type = 1;
            candidates = Platform.randomInt(3);
        }
        if (flipped) {
            candidates = Platform.randomInt(2);
            type = Platform.randomInt(2);
        }
        if (variant != 0) {
            type = variant - 1;
        }
        int n = 0;
        int[] entries = ResourceLoader.readInts(16);
        for (int i = 12; i < 132; i++) {
            int b = i * 12;
            if (entries[b + 7] == type && entries[b + 8] == candidates) {
                weights[n] = i;
                n++;
            }
        }
        return weights[Platform.randomInt(n)];
    }

    public static void prefetchTable() {
        ResourceLoader.readInts(16);
    }
}
