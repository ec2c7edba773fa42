/**
 * Holds the game's shared entity lists and tile arrays as static state. clearAll empties them all
 * except sourceList and destinationList. Tile data is loaded in a set order: setTileTypes widens
 * the level bytes, createTileFlags copies them into a second array, and filterTileTypes can then
 * reduce tileTypes to its two kept values. lookupTile answers position queries from the flags copy
 * only. countWanderersIn and isNodeRegion answer questions from the wanderer list and the region
 * list.
 */
public final class GameDataStore {

    private static ObjectVector moverList = new ObjectVector();

    static {
        new ObjectVector();
    }

    private static ObjectVector chaserList = new ObjectVector();

    private static ObjectVector seekerList = new ObjectVector();

    private static ObjectVector finishedList = new ObjectVector();

    private static ObjectVector sourceList = new ObjectVector();

    private static ObjectVector destinationList = new ObjectVector();

    private static ObjectVector combatantList = new ObjectVector();

    private static ObjectVector wandererList = new ObjectVector();

    private static ObjectVector particleList = new ObjectVector();

    private static ObjectVector waveList = new ObjectVector();

    private static ObjectVector emberList = new ObjectVector();

    /**
     * Null until setTileTypes runs, and null again after clearAll. Every tile method here needs
     * setTileTypes to have run first.
     */
    private static short[] tileTypes;

    /**
     * A separate copy of tileTypes that lookupTile reads. Later changes to tileTypes, such as
     * filterTileTypes, reach it only through copyTypesToFlags.
     */
    private static short[] tileFlags;

    /**
     * Region ids tested by isNodeRegion; a duplicate entry does not change that test's answer.
     */
    private static IntList nodeRegions = new IntList();

    /**
     * sourceList and destinationList are not cleared here and keep their entries across calls.
     */
    public static void clearAll() {
        tileTypes = null;
        tileFlags = null;
        moverList.clear();
        finishedList.clear();
        combatantList.clear();
        wandererList.clear();
        particleList.clear();
        waveList.clear();
        emberList.clear();
        chaserList.clear();
        seekerList.clear();
        nodeRegions.clear();
    }

    public static ObjectVector getMoverList() {
        return moverList;
    }

    public static ObjectVector getFinishedList() {
        return finishedList;
    }

    public static ObjectVector getWaveList() {
        return waveList;
    }

    public static ObjectVector getCombatantList() {
        return combatantList;
    }

    public static ObjectVector getWandererList() {
        return wandererList;
    }

    public static ObjectVector getParticleList() {
        return particleList;
    }

    public static ObjectVector getSourceList() {
        return sourceList;
    }

    public static ObjectVector getDestinationList() {
        return destinationList;
    }

    public static ObjectVector getEmberList() {
        return emberList;
    }

    public static ObjectVector getChaserList() {
        return chaserList;
    }

    public static ObjectVector getSeekerList() {
        return seekerList;
    }

    public static IntList getNodeRegions() {
        return nodeRegions;
    }

    public static short[] getTileTypes() {
        return tileTypes;
    }

    public static short[] getTileFlags() {
        return tileFlags;
    }

    public static void setTileTypes(byte[] types) {
        // Each byte is sign-extended into a short, so a byte 0xFF is stored as -1. A new array
        // replaces the old one, and tileFlags keeps its earlier contents until createTileFlags or
        // copyTypesToFlags runs.
        tileTypes = new short[types.length];
        for (int idx = 0; idx < types.length; idx++) {
            tileTypes[idx] = types[idx];
        }
    }

    public static void createTileFlags() {
        // Needs setTileTypes first. The flags array gets the same length and starts as an exact
        // copy of the types.
        tileFlags = new short[tileTypes.length];
        copyTypesToFlags();
    }

    public static void copyTypesToFlags() {
        // Copies the full length of tileTypes into the existing flags array, so both arrays must
        // have been sized together by createTileFlags.
        Platform.copyArray(tileTypes, 0, tileFlags, 0, tileTypes.length);
    }

    public static void filterTileTypes() {
        int length = tileTypes.length;
        for (int idx = 0; idx < length; idx++) {
            // Only types 1 and 4 survive; for example [1, 2, 4, 7] becomes [1, 0, 4, 0].
            if (tileTypes[idx] != 1 && tileTypes[idx] != 4) {
                tileTypes[idx] = 0;
            }
        }
    }

    static int lookupTile(int x, int y) {
        // Coordinates are 16.16 fixed point, so x = 0x28000 gives tileX 2. The arithmetic shift
        // rounds down, so any negative coordinate gives an index of -1 or less and is rejected
        // below.
        int tileX = x >> 16;
        int tileY = y >> 16;
        if (tileX < 0 || tileX >= LevelLoader.mapWidth) {
            return -1;
        }
        if (tileY < 0 || tileY >= LevelLoader.mapHeight) {
            return -1;
        }
        // Row-major index: with mapWidth 10, tile (3, 2) reads index 23.
        return tileFlags[tileY * LevelLoader.mapWidth + tileX];
    }

    public static boolean isNodeRegion(int region) {
        // indexOf gives -1 when the region is absent.
        int index = nodeRegions.indexOf(region);
        if (index != -1) {
            return true;
        }
        return false;
    }

    /**
     * Counts only wandererList entries, each cast to Wanderer, that are active and stand in the
     * given region.
     */
    public static final int countWanderersIn(int region) {
        ObjectVector wanderers = GameDataStore.wandererList;
        int count = 0;
        int size = wanderers.size;
        for (int idx = 0; idx < size; idx++) {
            Wanderer wanderer = (Wanderer) wanderers.get(idx);
            // getTerrainAt is called for every entry, active or not, before the activity test.
            int wandererRegion = wanderer.getTerrainAt();
            if (wanderer.isActive() && wandererRegion == region) {
                count++;
            }
        }
        return count;
    }
}
