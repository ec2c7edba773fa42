/**
 * Holds one map site: a position, radius, area, a state clamped to 0..4, display text, difficulty,
 * an attack flag and a level id. It also chooses a level row index for the site. copy rebuilds a
 * site through the constructor and then restores the text, which the constructor resets.
 * pickLevelRow returns a fixed index when levelId is set. Otherwise it draws a row group and
 * difficulty from the site's fields and picks at random among the table-16 records that match
 * both. It collects those matches in one static scratch array shared by all sites. prefetchTable
 * reads the same table ahead of time.
 */
public final class CameraSite {
    public int id;
    public float lat;
    public float lng;
    public float radius;
    public int area;
    public int state;
    public String text;
    public int difficulty;
    public boolean underAttack;
    public int levelId;
    /**
     * Scratch list of matching record indices; only the first count entries are valid after each
     * scan, and 120 records at most (12..131) can match.
     */
    private static final int[] matches = new int[132];

    public CameraSite(int id, float lat, float lng, float radius, int area, int state, int difficulty, boolean underAttack, int levelId) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.area = area;
        this.state = state;
        // state is clamped to 0..4.
        if (this.state < 0) {
            this.state = 0;
        }
        if (this.state > 4) {
            this.state = 4;
        }
        text = "";
        this.difficulty = difficulty;
        this.underAttack = underAttack;
        this.levelId = levelId;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final CameraSite copy() {
        CameraSite copy = new CameraSite(id, lat, lng, radius, area, state, difficulty, underAttack, levelId);
        // Set after construction because the constructor always starts text as "".
        copy.text = text;
        return copy;
    }

    /**
     * A non-zero levelId maps straight to index levelId+11, so 1 gives 12. Otherwise, later
     * rules override earlier ones: underAttack overrides state, and difficulty overrides
     * rowDifficulty. Records 12 to 131 of table 16, 12 ints each, are then matched on fields 7
     * and 8 (rowDifficulty and rowGroup).
     */
    public final int pickLevelRow() {
        if (levelId != 0) {
            return (levelId - 1) + 8 + 4;
        }
        int rowGroup = 2;
        // Defaults are group 2 with difficulty 1 or 2; for example, state 3, not under attack and
        // difficulty 0 leaves group 2 and difficulty 1 or 2.
        int rowDifficulty = Platform.randomInt(2) + 1;
        if (state == 0) {
            rowGroup = 0;
            rowDifficulty = 0;
        }
        if (state == 1) {
            rowDifficulty = 1;
            rowGroup = Platform.randomInt(3);
        }
        if (underAttack) {
            rowGroup = Platform.randomInt(2);
            rowDifficulty = Platform.randomInt(2);
        }
        if (difficulty != 0) {
            rowDifficulty = difficulty - 1;
        }
        int count = 0;
        int[] entries = ResourceLoader.readInts(16);
        for (int i = 12; i < 132; i++) {
            int base = i * 12;
            if (entries[base + 7] == rowDifficulty && entries[base + 8] == rowGroup) {
                matches[count] = i;
                count++;
            }
        }
        // Picks uniformly among this call's matches; entries past count left by earlier calls are
        // never read.
        return matches[Platform.randomInt(count)];
    }

    public static void prefetchTable() {
        ResourceLoader.readInts(16);
    }
}
