public final class SiteTable {
  /**
   * Indexed as site * 3 + slot, like levelIds and slotRanks.
   */
  public static boolean[] slotWon = new boolean[123];
  public static boolean rankRaised = false;
  private static int[] records;
  private static int[] levelIds = new int[123];
  private static int[] slotRanks = new int[123];

  public static void load() {
    MapController.rankThresholds = ResourceLoader.readInts(11);
    records = ResourceLoader.readInts(17);

    // Records are 12 ints per site for 41 sites; levelIds and slotRanks hold 3 per site, so 123
    // entries each.
    for(int site = 0; site < 41; ++site) {
      // Record fields read here and below: 1 x, 2 y, 3 name string id, 4 level index that unlocks
      // the site, 5 rank list id, 6 reward list id, 7 level id list id, 11 description string id.
      int base = site * 12;

      for(int slot = 0; slot < 3; ++slot) {
        // Fields 7 and 5 are resource ids of per-slot int lists.
        levelIds[site * 3 + slot] = ResourceLoader.readInts(records[base + 7])[slot];
        slotRanks[site * 3 + slot] = ResourceLoader.readInts(records[base + 5])[slot];
      }
    }

  }

  public static String getName(int site) {
    return ResourceLoader.getString(records[site * 12 + 3]);
  }

  public static int getX(int site) {
    return records[site * 12 + 1];
  }

  public static int getY(int site) {
    return records[site * 12 + 2];
  }

  /**
   * Slots of 3 or above are clamped to the last slot, 2.
   */
  public static int getLevelId(int site, int slot) {
    // Negative slots are not clamped.
    if(slot >= 3) {
      slot = 2;
    }

    // Adds a fixed 11 to the stored level id.
    return levelIds[site * 3 + slot] + 8 + 4 - 1;
  }

  public static int getSlotRank(int site, int slot) {
    if(slot >= 3) {
      slot = 2;
    }

    return slotRanks[site * 3 + slot];
  }

  public static int getReward(int site, int slot) {
    // Slot 3 or above gives reward 0 with no lookup.
    return slot >= 3 ? 0 : ResourceLoader.readInts(records[site * 12 + 6])[slot];
  }

  /**
   * Same value or one below gives 4, one above 3, two above 1, further above 5, further below 0.
   */
  public static int getMarkerCode(int playerRank, int slotRank) {
    // For example playerRank 5 with slotRank 7 gives 1.
    return playerRank != slotRank && playerRank - 1 != slotRank?(playerRank + 1 == slotRank?3:(playerRank + 2 == slotRank?1:(playerRank < slotRank?5:0))):4;
  }

  /**
   * Returns 3 when all of the site's three slots are won.
   */
  public static int getFreeSlot(int site) {
    for(int slot = 0; slot < 3; ++slot) {
      if(!slotWon[site * 3 + slot]) {
        return slot;
      }
    }

    return 3;
  }

  public static String getCurrentTitle() {
    // Title strings follow each other from id 435, one per rank 0 to 9.
    return ResourceLoader.getString(getRank() + 435);
  }

  public static int getRank() {
    // A score below every threshold also yields 0, the same as reaching only the first.
    int rank = 0;

    // Keeps the highest of the 10 thresholds the score reaches; this assumes the thresholds rise.
    for(int i = 0; i < 10; ++i) {
      if(GameScreen.score >= MapController.rankThresholds[i]) {
        rank = i;
      }
    }

    return rank;
  }

  public static String getDescription(int site) {
    return ResourceLoader.getString(records[site * 12 + 11]);
  }

  public static boolean isUnlocked(int site) {
    // Stays true once levelIndex reaches the site's field 4, unlike isCurrent which matches only
    // that level.
    return records[site * 12 + 4] <= GameScreen.levelIndex;
  }

  public static boolean isCurrent(int site) {
    return records[site * 12 + 4] == GameScreen.levelIndex;
  }
}
