public final class UnitTable {
  public static boolean[] occupied = new boolean[123];
  public static boolean loaded = false;
  private static int[] records;
  private static int[] minRanges = new int[123];
  private static int[] maxRanges = new int[123];

  public static void load() {
    MapController.zoomThresholds = ResourceLoader.readInts(11);
    records = ResourceLoader.readInts(17);

    // Records are 12 ints per unit for 41 units; min and max hold 3 levels per unit, so 123
    // entries each.
    for(int unit = 0; unit < 41; ++unit) {
      int base = unit * 12;

      for(int level = 0; level < 3; ++level) {
        // Fields 7 and 5 are resource ids of per-level int lists.
        minRanges[unit * 3 + level] = ResourceLoader.readInts(records[base + 7])[level];
        maxRanges[unit * 3 + level] = ResourceLoader.readInts(records[base + 5])[level];
      }
    }

  }

  public static String getName(int unit) {
    return ResourceLoader.getString(records[unit * 12 + 3]);
  }

  public static int getCost(int unit) {
    return records[unit * 12 + 1];
  }

  public static int getSpeed(int unit) {
    return records[unit * 12 + 2];
  }

  /**
   * Levels of 3 or above are clamped to the last level, 2.
   */
  public static int getSpriteFrame(int unit, int level) {
    if(level >= 3) {
      level = 2;
    }

    // Adds a fixed 11 to the stored minimum.
    return minRanges[unit * 3 + level] + 8 + 4 - 1;
  }

  public static int getDamageLevel(int unit, int level) {
    if(level >= 3) {
      level = 2;
    }

    return maxRanges[unit * 3 + level];
  }

  public static int getSoundId(int unit, int level) {
    // Level 3 or above gives sound 0 with no lookup.
    return level >= 3 ? 0 : ResourceLoader.readInts(records[unit * 12 + 6])[level];
  }

  /**
   * Same value or one below gives 4, one above 3, two above 1, further above 5, further below 0.
   */
  public static int getDirectionCode(int from, int to) {
    return from != to && from - 1 != to?(from + 1 == to?3:(from + 2 == to?1:(from < to?5:0))):4;
  }

  /**
   * Returns 3 when all of the unit's three slots are taken.
   */
  public static int getFreeSlot(int unit) {
    for(int slot = 0; slot < 3; ++slot) {
      if(!occupied[unit * 3 + slot]) {
        return slot;
      }
    }

    return 3;
  }

  public static String getCurrentTitle() {
    return ResourceLoader.getString(getLevelIndex() + 435);
  }

  public static int getLevelIndex() {
    int level = 0;

    // Keeps the highest of the 10 thresholds the score reaches; this assumes the thresholds rise.
    for(int i = 0; i < 10; ++i) {
      if(GameScreen.score >= MapController.zoomThresholds[i]) {
        level = i;
      }
    }

    return level;
  }

  public static String getDescription(int unit) {
    return ResourceLoader.getString(records[unit * 12 + 11]);
  }

  public static boolean isUnlocked(int unit) {
    return records[unit * 12 + 4] <= GameScreen.levelIndex;
  }

  public static boolean isCurrent(int unit) {
    return records[unit * 12 + 4] == GameScreen.levelIndex;
  }
}
