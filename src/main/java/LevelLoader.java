public final class LevelLoader {

    // Loaded level data
    private static ObjectVector towerTypes = new ObjectVector();
    private static ObjectVector enemyTypes = new ObjectVector();
    private static IntList wallCells = new IntList();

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

        // Load the tower types from table 12 (14 values per entry)
        towerTypes.clear();
        for (int i = 0; i < 4; i++) {
            // Table 12 is re-read on every pass and entry i starts at i*14, so it must hold at
            // least 56 values.
            int[] ints = ResourceLoader.readInts(12);
            int offset = i * 14;
            TowerType tower = new TowerType();
            tower.imageId = ints[offset];
            tower.targetType = ints[offset + 1];
            tower.cooldownTicks = (ints[offset + 3] * 100) / 100;
            tower.size = ints[offset + 11];
            tower.spriteId = ints[offset + 12];
            tower.limit = ints[offset + 13];
            // The level bars fit a body of size 2, 3 or 4 cells.
            tower.shape = MathUtil.clamp(tower.size - 2, 0, 2);

            tower.interval = ints[offset + 5];
            tower.turnLimit = ints[offset + 8];
            tower.levels = ints[offset + 2];

            // Mode depends on the image id
            switch (tower.imageId) {
                case 0xB1: tower.attackMode = 0; break;
                case 0xB3: tower.attackMode = 1; break;
                case 0xB5: tower.attackMode = 2; break;
                default:   tower.attackMode = 0; break;
            }

            // The per-level lists are stored in further int tables
            int damageList = ints[offset + 4];
            int costList = ints[offset + 6];
            int rangeList = ints[offset + 7];

            int[] damages = ResourceLoader.readInts(damageList);
            int[] costs = ResourceLoader.readInts(costList);
            int[] ranges = ResourceLoader.readInts(rangeList);

            tower.damage = new int[damages.length];
            Platform.copyArray(damages, 0, tower.damage, 0, damages.length);
            for (int a = 0; a < tower.damage.length; a++) {
                tower.damage[a] = (tower.damage[a] * 100) / 100;
            }

            tower.costs = new int[costs.length];
            Platform.copyArray(costs, 0, tower.costs, 0, costs.length);

            tower.ranges = new int[ranges.length];
            for (int a = 0; a < ranges.length; a++) {
                tower.ranges[a] = FixedMathReader.divFixed(ranges[a], 100);
            }

            int baseSpeed = ints[offset + 9];
            tower.boostLevels = ints[offset + 10];
            // baseSpeed is shifted into 16.16 form and scaled by 20/1000; for example, 50 gives
            // 1.0.
            tower.turnSpeed = FixedMathReader.mulFixed(baseSpeed << 16, FixedMathReader.divFixed(20, 1000));
            tower.colorType = i;

            // Every non-positive count becomes -1, so later code sees a single value for these
            // cases.
            if (tower.cooldownTicks <= 0) tower.cooldownTicks = -1;
            towerTypes.add(tower);
        }

        // Load the enemy types from table 13 (13 values per entry)
        enemyTypes.clear();
        for (int i = 0; i < 6; i++) {
            int[] tdata = ResourceLoader.readInts(13);
            int toff = i * 13;
            EnemyType enemy = new EnemyType();
            enemy.spriteId = tdata[toff];
            enemy.frameCount = tdata[toff + 1];
            enemy.rewardScale = tdata[toff + 2];
            // Integer division truncates the 75% scaling: 10 becomes 7.
            enemy.maxHealth = (tdata[toff + 3] * 75) / 100;
            // Fixed-point ratio: (readValue / 100) * (75 / 100)
            enemy.speed = FixedMathReader.mulFixed(FixedMathReader.divFixed(tdata[toff+4], 100), FixedMathReader.divFixed(75, 100));
            enemy.iconId = tdata[toff + 12];
            // chance is always kept within 0..100.
            enemy.dropChance = MathUtil.clamp(tdata[toff + 11], 0, 100);
            // The byte cast is lossless because i stays below 6.
            enemy.kind = (byte)i;
            enemy.movementType = tdata[toff + 7];
            enemy.followsLeader = tdata[toff + 9] != 0;
            enemy.clearsWave = tdata[toff + 10] != 0;
            enemy.strength = tdata[toff + 8];
            enemy.canDig = enemy.strength > 0;
            enemy.flags = tdata[toff + 5];
            // The stored value is multiplied by 1000, so 3 becomes 3000.
            enemy.rewardTime = tdata[toff + 6] * 1000;
            enemyTypes.add(enemy);
        }

        // Find the level's entry in table 16 (12 values per entry)
        int[] levelInfo = ResourceLoader.readInts(16);
        int row = 0;
        // Table 16 must contain an entry whose first value is levelId; otherwise this scan runs
        // past the end and throws.
        while (levelInfo[row * 12] != levelId) { row++; }
        int waveSetId = levelInfo[row * 12 + 2];
        int areaId = levelInfo[row * 12 + 1];
        timeLimit = levelInfo[row * 12 + 6];
        PlayField.lives = levelInfo[row * 12 + 5];
        PlayField.boostCharges = GameScreen.carriedCharges;

        // Get the path rules for this area from table 15
        int[] areaTable = ResourceLoader.readInts(15);
        // Table 15 holds a pair per area: the map string index at areaId*2 and the path rule table
        // at areaId*2+1.
        int ruleTable = areaTable[areaId * 2 + 1];

        // Nodes and both node lists are cleared before parsing, so rules only ever add to an empty
        // set.
        RouteNode.clearAll();
        GameDataStore.getSourceList().clear();
        GameDataStore.getDestinationList().clear();

        // Parse path rules
        int ruleCount = SymbolTable.countOf(ruleTable);
        for (int ri = 0; ri < ruleCount; ri++) {
            int rule = SymbolTable.valueAt(ruleTable, ri);
            int ruleType = SymbolTable.typeOf(rule);
            switch (ruleType) {
                case 1: {// Node: x, y, id, kind
                    int nodeX = SymbolTable.entryAt(rule, 0);
                    int nodeY = SymbolTable.entryAt(rule, 1);
                    int nodeId = SymbolTable.fieldValue(rule, 9);
                    int kind = SymbolTable.fieldValue(rule, 10);
                    RouteNode.spawn(nodeX + 1, nodeY + 1, nodeId, kind);
                    // Kind 0 nodes go to the source list and kind 2 to the destination list; other
                    // kinds exist only in the RouteNode registry.
                    if (kind == 0) {
                        GameDataStore.getSourceList().add(RouteNode.findAt(nodeX + 1, nodeY + 1));
                    } else if (kind == 2) {
                        GameDataStore.getDestinationList().add(RouteNode.findAt(nodeX + 1, nodeY + 1));
                    }
                    break;
                }
                case 2: {// Link node: from, to
                    int fromId = SymbolTable.fieldValue(rule, 5);
                    int toId = SymbolTable.fieldValue(rule, 6);
                    RouteNode from = RouteNode.findById(fromId);
                    RouteNode to = RouteNode.findById(toId);
                    // The link is added on the from node only, which is used without a null check.
                    from.addNeighbor(to);
                    break;
                }
            }
        }

        // Load the waves of the selected wave set from table 14
        Wave.resetCompleted();
        ObjectVector waves = GameDataStore.getWaveList();
        waves.clear();
        int waveSet = ResourceLoader.readInts(14)[waveSetId];
        int recordCount = SymbolTable.countOf(waveSet);
        for (int index = 0; index < recordCount; index++) {
            int record = SymbolTable.valueAt(waveSet, index);
            int recordType = SymbolTable.typeOf(record);
            if (recordType == 0) {
                // The stored value is scaled by 4/3 and truncated; for example, 300 gives 5500 +
                // 400 = 5900.
                int startTime = 5500 + (int)(SymbolTable.fieldValue(record, 2) * 1.3333334F);
                int enemyType = SymbolTable.fieldValue(record, 3);
                int count = SymbolTable.fieldValue(record, 4);
                int fromId = SymbolTable.fieldValue(record, 5);
                int toId = SymbolTable.fieldValue(record, 6);
                int interval = SymbolTable.fieldValue(record, 7);
                // index is the position in the full wave set, so kept waves can have gaps in
                // this index when other record types are skipped.
                waves.add(new Wave(startTime, enemyType, count, fromId, toId, interval, index));
            }
        }

        // Load the map text for the selected area (table 15)
        int mapIndex = ResourceLoader.readInts(15)[areaId * 2];
        wallCells.clear();
        String mapData = ResourceLoader.getString(mapIndex);
        int mapLen = mapData.length();
        int mapX = 0;
        int mapY = 0;
        for (int mi = 0; mi < mapLen; mi++) {
            // mapX is advanced before the character is read, so the first character of a row is
            // column 1.
            mapX++;
            char ch = mapData.charAt(mi);
            int towerIndex = -1;
            // Cases '1' to '4' fall through on purpose: the first case hit sets towerIndex (0 to 3),
            // and all four share the Combatant creation, picking one of the four tower types.
            switch (ch) {
                case '1': {
                    towerIndex = 0;
                }
                case '2': {
                    if (towerIndex == -1) towerIndex = 1;
                }
                case '3': {
                    if (towerIndex == -1) towerIndex = 2;
                }
                case '4': {
                    if (towerIndex == -1) towerIndex = 3;
                    GameDataStore.getCombatantList().add(new Combatant(mapX + 1, mapY + 2, (TowerType) towerTypes.get(towerIndex)));
                    break;
                }
                case 'P': {
                    GameDataStore.getWandererList().add(new Wanderer(mapX, mapY + 1));
                    break;
                }
                case '#': {
                    wallCells.add(mapX);
                    wallCells.add(mapY + 1);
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
        // wallCells holds flattened x, y pairs, so the pair count is half its size.
        int terrainCount = wallCells.size() >> 1;
        for (int ti = 0; ti < terrainCount; ti++) {
            int tx = wallCells.get(ti << 1);
            int ty = wallCells.get((ti << 1) + 1);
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
        wallCells.clear();
    }

    /**
     * Marks cells taken by wanderers, towers and route nodes with 4. Nodes of kind 0, -1 and 2
     * reach one cell left (and kind 0/-1 one row up), so those nodes must not sit on the map edge.
     */
    private static final void markOccupied(byte[] terrain) {
        ObjectVector wanderers = GameDataStore.getWandererList();
        int count = wanderers.size;
        for (int ei = 0; ei < count; ei++) {
            Wanderer wanderer = (Wanderer)wanderers.get(ei);
            // Positions are 16.16 fixed point; the shift keeps the tile index.
            int ex = wanderer.posX >> 16;
            int ey = wanderer.posY >> 16;
            terrain[ey * mapWidth + ex] = 4;
        }
        ObjectVector combatants = GameDataStore.getCombatantList();
        int towerCount = combatants.size;
        for (int ti = 0; ti < towerCount; ti++) {
            Combatant tower = (Combatant) combatants.get(ti);
            tower.markCells(terrain);
        }
        // Block cells around route nodes
        int n = RouteNode.count();
        for (int i = 0; i < n; i++) {
            RouteNode node = RouteNode.getByIndex(i);
            int x = node.tileX;
            int y = node.tileY;
            switch (node.kind) {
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
     * index follows the load order of the six enemy types (0..5).
     */
    public static final EnemyType getEntry(int index) {
        return (EnemyType)enemyTypes.get(index);
    }

}
