/**
 * Holds the shared entity lists and tile arrays for the loaded level; clearAll empties them
 * between levels.
 */
public final class GameDataStore {

    private static ObjectVector primaryList = new ObjectVector();

    static {
        new ObjectVector();
    }

    private static ObjectVector pendingList = new ObjectVector();

    private static ObjectVector removedList = new ObjectVector();

    private static ObjectVector visibleList = new ObjectVector();

    private static ObjectVector spawnList = new ObjectVector();

    private static ObjectVector blockedList = new ObjectVector();

    private static ObjectVector timerList = new ObjectVector();

    private static ObjectVector cacheList = new ObjectVector();

    private static ObjectVector effectList = new ObjectVector();

    private static ObjectVector slotList = new ObjectVector();

    private static ObjectVector deadList = new ObjectVector();

    private static short[] tileTypes;

    private static short[] tileFlags;

    private static IntList stringTable = new IntList();

    /**
     * spawnList and blockedList are not cleared here and keep their entries across calls.
     */
    public static void clearAll() {
        tileTypes = null;
        tileFlags = null;
        primaryList.clear();
        visibleList.clear();
        timerList.clear();
        cacheList.clear();
        effectList.clear();
        slotList.clear();
        deadList.clear();
        pendingList.clear();
        removedList.clear();
        stringTable.clear();
    }

    public static ObjectVector getPrimaryList() {
        return primaryList;
    }

    public static ObjectVector getVisibleList() {
        return visibleList;
    }

    public static ObjectVector getSlotList() {
        return slotList;
    }

    public static ObjectVector getTimerList() {
        return timerList;
    }

    public static ObjectVector getCacheList() {
        return cacheList;
    }

    public static ObjectVector getEffectList() {
        return effectList;
    }

    public static ObjectVector getSpawnList() {
        return spawnList;
    }

    public static ObjectVector getBlockedList() {
        return blockedList;
    }

    public static ObjectVector getDeadList() {
        return deadList;
    }

    public static ObjectVector getPendingList() {
        return pendingList;
    }

    public static ObjectVector getRemovedList() {
        return removedList;
    }

    public static IntList getStringTable() {
        return stringTable;
    }

    public static short[] getTileTypes() {
        return tileTypes;
    }

    public static short[] getTileFlags() {
        return tileFlags;
    }

    public static void setTileTypes(byte[] types) {
        tileTypes = new short[types.length];
        for (int idx = 0; idx < types.length; idx++) {
            // Bytes are sign-extended, so source values above 127 become negative shorts.
            tileTypes[idx] = (short) types[idx];
        }
    }

    /**
     * Requires tileTypes to be set first; flags start as a copy of the types.
     */
    public static void createTileFlags() {
        tileFlags = new short[tileTypes.length];
        copyTypesToFlags();
    }

    public static void copyTypesToFlags() {
        Platform.copyArray(tileTypes, 0, tileFlags, 0, tileTypes.length);
    }

    /**
     * Keeps only types 1 and 4 and zeroes all others, changing tileTypes in place.
     */
    public static void filterTileTypes() {
        int length = tileTypes.length;
        for (int idx = 0; idx < length; idx++) {
            if (tileTypes[idx] != 1 && tileTypes[idx] != 4) {
                tileTypes[idx] = 0;
            }
        }
    }

    /**
     * x and y are 16.16 fixed point; x = 0x30000 gives tile column 3. Off-map points return -1.
     */
    static int lookupTile(int x, int y) {
        int tileX = x >> 16;
        int tileY = y >> 16;
        if (tileX < 0 || tileX >= LevelLoader.mapWidth) {
            return -1;
        }
        if (tileY < 0 || tileY >= LevelLoader.mapHeight) {
            return -1;
        }
        // Reads flags, not types, so changes made after copyTypesToFlags are seen here.
        return tileFlags[tileY * LevelLoader.mapWidth + tileX];
    }

    public static boolean containsString(int hash) {
        int index = stringTable.indexOf(hash);
        if (index != -1) {
            return true;
        }
        return false;
    }

    /**
     * Counts only cacheList entries, each cast to Wanderer, that are active and stand on the given
     * terrain type.
     */
    public static final int countMatchingEntities(int type) {
        ObjectVector entities = GameDataStore.cacheList;
        int count = 0;
        int size = entities.size;
        for (int idx = 0; idx < size; idx++) {
            Wanderer wanderer = (Wanderer) entities.get(idx);
            int terrain = wanderer.getTerrainAt();
            if (wanderer.isActive() && terrain == type) {
                count++;
            }
        }
        return count;
    }
}
