public final class LevelLoader {

    // Loaded level data
    private static ObjectVector spriteList = new ObjectVector();
    private static ObjectVector tileList = new ObjectVector();
    private static IntList mapBuilder = new IntList();

    public static int mapWidth;
    public static int mapHeight;
    public static int timeLimit;

    public static void loadLevel(int levelId) {
        // Any id outside 0..131 falls back to level 0 instead of failing.
        if (levelId < 0) levelId = 0;
        if (levelId >= 132) levelId = 0;

        // The world is emptied first so nothing from the previous level survives the rebuild
        // below.
        GameDataStore.clearAll();

        // Load sprite definitions from table 12 (14 values per entry)
        spriteList.clear();
        for (int i = 0; i < 4; i++) {
            // Table 12 is re-read on every pass and entry i starts at i*14, so it must hold at
            // least 56 values.
            int[] ints = ResourceLoader.readInts(12);
            int offset = i * 14;
            TowerType ld = new TowerType();
            ld.imageId = ints[offset];
            ld.targetType = ints[offset + 1];
            ld.cooldownTicks = (ints[offset + 3] * 100) / 100;
            ld.size = ints[offset + 11];
            ld.spriteId = ints[offset + 12];
            ld.limit = ints[offset + 13];
            // The level bars fit a body of size 2, 3 or 4 cells.
            ld.shape = MathUtil.clamp(ld.size - 2, 0, 2);

            ld.interval = ints[offset + 5];
            ld.turnLimit = ints[offset + 8];
            ld.levels = ints[offset + 2];

            // Mode depends on the sprite id
            switch (ld.imageId) {
                case 0xB1: ld.attackMode = 0; break;
                case 0xB3: ld.attackMode = 1; break;
                case 0xB5: ld.attackMode = 2; break;
                default:   ld.attackMode = 0; break;
            }

            // Frame data is stored in further int tables
            int numA = ints[offset + 4];
            int numB = ints[offset + 6];
            int numC = ints[offset + 7];

            int[] idsA = ResourceLoader.readInts(numA);
            int[] idsB = ResourceLoader.readInts(numB);
            int[] idsC = ResourceLoader.readInts(numC);

            ld.damage = new int[idsA.length];
            Platform.copyArray(idsA, 0, ld.damage, 0, idsA.length);
            for (int a = 0; a < ld.damage.length; a++) {
                ld.damage[a] = (ld.damage[a] * 100) / 100;
            }

            ld.costs = new int[idsB.length];
            Platform.copyArray(idsB, 0, ld.costs, 0, idsB.length);

            ld.ranges = new int[idsC.length];
            for (int a = 0; a < idsC.length; a++) {
                ld.ranges[a] = FixedMathReader.divFixed(idsC[a], 100);
            }

            int baseSpeed = ints[offset + 9];
            ld.boostLevels = ints[offset + 10];
            // baseSpeed is shifted into 16.16 form and scaled by 20/1000; for example, 50 gives
            // 1.0.
            ld.turnSpeed = FixedMathReader.mulFixed(baseSpeed << 16, FixedMathReader.divFixed(20, 1000));
            ld.colorType = i;

            // Every non-positive count becomes -1, so later code sees a single value for these
            // cases.
            if (ld.cooldownTicks <= 0) ld.cooldownTicks = -1;
            spriteList.add(ld);
        }

        // Load tile definitions from table 13 (13 values per entry)
        tileList.clear();
        for (int i = 0; i < 6; i++) {
            int[] tdata = ResourceLoader.readInts(13);
            int toff = i * 13;
            EnemyType td = new EnemyType();
            td.spriteId = tdata[toff];
            td.frameCount = tdata[toff + 1];
            td.rewardScale = tdata[toff + 2];
            // Integer division truncates the 75% scaling: 10 becomes 7.
            td.maxHealth = (tdata[toff + 3] * 75) / 100;
            // Fixed-point ratio: (readValue / 100) * (75 / 100)
            td.speed = FixedMathReader.mulFixed(FixedMathReader.divFixed(tdata[toff+4], 100), FixedMathReader.divFixed(75, 100));
            td.iconId = tdata[toff + 12];
            // chance is always kept within 0..100.
            td.dropChance = MathUtil.clamp(tdata[toff + 11], 0, 100);
            // The byte cast is lossless because i stays below 6.
            td.kind = (byte)i;
            td.movementType = tdata[toff + 7];
            td.followsLeader = tdata[toff + 9] != 0;
            td.clearsWave = tdata[toff + 10] != 0;
            td.strength = tdata[toff + 8];
            td.canDig = td.strength > 0;
            td.flags = tdata[toff + 5];
            // The stored value is multiplied by 1000, so 3 becomes 3000.
            td.rewardTime = tdata[toff + 6] * 1000;
            tileList.add(td);
        }

        // Find the level's entry in table 16 (12 values per entry)
        int[] levelInfo = ResourceLoader.readInts(16);
        int li = 0;
        // Table 16 must contain an entry whose first value is levelId; otherwise this scan runs
        // past the end and throws.
        while (levelInfo[li * 12] != levelId) { li++; }
        int layoutId = levelInfo[li * 12 + 2];
        int areaId = levelInfo[li * 12 + 1];
        timeLimit = levelInfo[li * 12 + 6];
        PlayField.lives = levelInfo[li * 12 + 5];
        PlayField.boostCharges = GameScreen.lives;

        // Get the path rules for this area from table 15
        int[] waveList = ResourceLoader.readInts(15);
        // Table 15 holds a pair per area: the map string index at areaId*2 and the path rule table
        // at areaId*2+1.
        int waveTable = waveList[areaId * 2 + 1];

        // Nodes and both node lists are cleared before parsing, so rules only ever add to an empty
        // set.
        RouteNode.clearAll();
        GameDataStore.getSourceList().clear();
        GameDataStore.getDestinationList().clear();

        // Parse path rules
        int rulebcount = SymbolTable.countOf(waveTable);
        for (int ri = 0; ri < rulebcount; ri++) {
            int rule = SymbolTable.valueAt(waveTable, ri);
            int ruleType = SymbolTable.typeOf(rule);
            switch (ruleType) {
                case 1: {// Node: x, y, variant, type
                    int spawnX = SymbolTable.entryAt(rule, 0);
                    int spawnY = SymbolTable.entryAt(rule, 1);
                    int variant = SymbolTable.fieldValue(rule, 9);
                    int spawnType = SymbolTable.fieldValue(rule, 10);
                    RouteNode.spawn(spawnX + 1, spawnY + 1, variant, spawnType);
                    // Type 0 nodes go to the spawn list and type 2 to the blocked list; other
                    // types exist only in the RouteNode registry.
                    if (spawnType == 0) {
                        GameDataStore.getSourceList().add(RouteNode.findAt(spawnX + 1, spawnY + 1));
                    } else if (spawnType == 2) {
                        GameDataStore.getDestinationList().add(RouteNode.findAt(spawnX + 1, spawnY + 1));
                    }
                    break;
                }
                case 2: {// Link node: from, to
                    int ownerID = SymbolTable.fieldValue(rule, 5);
                    int linkTarget = SymbolTable.fieldValue(rule, 6);
                    RouteNode site1 = RouteNode.findById(ownerID);
                    RouteNode site2 = RouteNode.findById(linkTarget);
                    // The link is added on site1 only; site1 is used without a null check.
                    site1.addNeighbor(site2);
                    break;
                }
            }
        }

        // Load waves for the selected layout from table 14
        Wave.resetCompleted();
        ObjectVector gridSites = GameDataStore.getWaveList();
        gridSites.clear();
        int layoutList = ResourceLoader.readInts(14)[layoutId];
        int layoutCount = SymbolTable.countOf(layoutList);
        for (int sr2 = 0; sr2 < layoutCount; sr2++) {
            int site = SymbolTable.valueAt(layoutList, sr2);
            int siteType = SymbolTable.typeOf(site);
            if (siteType == 0) {
                // The stored value is scaled by 4/3 and truncated; for example, 300 gives 5500 +
                // 400 = 5900.
                int arrivalFrame = 5500 + (int)(SymbolTable.fieldValue(site, 2) * 1.3333334F);
                int spawnedEnemyId = SymbolTable.fieldValue(site, 3);
                int requiredTypeId = SymbolTable.fieldValue(site, 4);
                int requiredVariant = SymbolTable.fieldValue(site, 5);
                int minCount = SymbolTable.fieldValue(site, 6);
                int maxCount = SymbolTable.fieldValue(site, 7);
                // sr2 is the position in the full layout list, so kept waves can have gaps in
                // this index when other site types are skipped.
                gridSites.add(new Wave(arrivalFrame, spawnedEnemyId, requiredTypeId, requiredVariant, minCount, maxCount, sr2));
            }
        }

        // Load the map text for the selected area (table 15)
        int mapIndex = ResourceLoader.readInts(15)[areaId * 2];
        mapBuilder.clear();
        String mapData = ResourceLoader.getString(mapIndex);
        int mapLen = mapData.length();
        int mapX = 0;
        int mapY = 0;
        for (int mi = 0; mi < mapLen; mi++) {
            // mapX is advanced before the character is read, so the first character of a row is
            // column 1.
            mapX++;
            char ch = mapData.charAt(mi);
            int spawnDir = -1;
            // Cases '1' to '4' fall through on purpose: the first case hit sets spawnDir (0 to 3),
            // and all four share the Combatant creation, picking one of the four sprite entries.
            switch (ch) {
                case '1': {
                    spawnDir = 0;
                }
                case '2': {
                    if (spawnDir == -1) spawnDir = 1;
                }
                case '3': {
                    if (spawnDir == -1) spawnDir = 2;
                }
                case '4': {
                    if (spawnDir == -1) spawnDir = 3;
                    GameDataStore.getCombatantList().add(new Combatant(mapX + 1, mapY + 2, (TowerType) spriteList.get(spawnDir)));
                    break;
                }
                case 'P': {
                    GameDataStore.getWandererList().add(new Wanderer(mapX, mapY + 1));
                    break;
                }
                case '#': {
                    mapBuilder.add(mapX);
                    mapBuilder.add(mapY + 1);
                    break;
                }
                // Each '\n' or '\r' ends a row, so a CR LF pair counts as two rows.
                case '\n': case '\r': {
                    if (mapY == 0) {
                        // Width comes from the first row alone, and mapX already includes the
                        // newline here; for example, "####\n" gives 6.
                        mapWidth = mapX + 1;
                    }
                    mapX = 0;
                    mapY++;
                    break;
                }
            }
        }
        // Map rows are stored from y = 1 onward. For example, two lines each ending in a newline
        // give mapY 2 and height 5.
        mapHeight = mapY + 3;

        // Build terrain from map
        byte[] terrain = new byte[mapWidth * mapHeight];
        for (int mi = 0, len = terrain.length; mi < len; mi++) {
            terrain[mi] = 0;
        }
        // mapBuilder holds flattened x, y pairs, so the pair count is half its size.
        int terrainCount = mapBuilder.size() >> 1;
        for (int ti = 0; ti < terrainCount; ti++) {
            int tx = mapBuilder.get(ti << 1);
            int ty = mapBuilder.get((ti << 1) + 1);
            // The index is row-major, so a '#' on a row longer than the first row lands in the
            // next row or outside the array.
            terrain[ty * mapWidth + tx] = 1;
        }
        // Mark occupied cells
        markOccupied(terrain);

        GameDataStore.setTileTypes(terrain);
        GameDataStore.createTileFlags();

        // The path map is rebuilt only after tile types and flags are in place.
        PlayField.rebuildPathMap();
        mapBuilder.clear();
    }

    /**
     * Marks cells taken by wanderers, towers and path nodes with 4. Nodes of kind 0, -1 and 2
     * reach one cell left (and kind 0/-1 one row up), so those nodes must not sit on the map edge.
     */
    private static final void markOccupied(byte[] terrain) {
        ObjectVector enemies = GameDataStore.getWandererList();
        int c = enemies.size;
        for (int ei = 0; ei < c; ei++) {
            Wanderer e = (Wanderer)enemies.get(ei);
            // Positions are 16.16 fixed point; the shift keeps the tile index.
            int ex = e.posX >> 16;
            int ey = e.posY >> 16;
            terrain[ey * mapWidth + ex] = 4;
        }
        ObjectVector timers = GameDataStore.getCombatantList();
        int tc = timers.size;
        for (int ti = 0; ti < tc; ti++) {
            Combatant tower = (Combatant) timers.get(ti);
            tower.markCells(terrain);
        }
        // Block cells around path nodes
        int n = RouteNode.count();
        for (int i = 0; i < n; i++) {
            RouteNode site = RouteNode.getByIndex(i);
            int x = site.tileX;
            int y = site.tileY;
            switch (site.kind) {
                case 1:
                    terrain[y * mapWidth + x] = 4;
                    break;
                // This is a 2x2 block covering the node cell, the cell to its left, and the row
                // below.
                case 2:
                    terrain[y * mapWidth + x] = 4;
                    terrain[(y + 1) * mapWidth + x] = 4;
                    terrain[y * mapWidth + x - 1] = 4;
                    terrain[(y + 1) * mapWidth + x - 1] = 4;
                    break;
                // This is a 3x3 block centred on the node.
                case -1:
                case 0:
                    terrain[y * mapWidth + x - 1] = 4;
                    terrain[y * mapWidth + x] = 4;
                    terrain[y * mapWidth + x + 1] = 4;
                    terrain[(y + 1) * mapWidth + x - 1] = 4;
                    terrain[(y + 1) * mapWidth + x] = 4;
                    terrain[(y + 1) * mapWidth + x + 1] = 4;
                    terrain[(y - 1) * mapWidth + x - 1] = 4;
                    terrain[(y - 1) * mapWidth + x] = 4;
                    terrain[(y - 1) * mapWidth + x + 1] = 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * index follows the load order of the six tile definitions (0..5).
     */
    public static final EnemyType getEntry(int index) {
        return (EnemyType)tileList.get(index);
    }

}
