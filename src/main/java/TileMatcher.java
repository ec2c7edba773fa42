/**
 * All state is static and shared across calls. effects holds pending CellTimer timers; activeCells
 * holds the packed origins of cells that have started effects.
 */
public final class TileMatcher
{
    private static ObjectVector effects = new ObjectVector();
    private static IntList activeCells;
    /**
     * Per-region buffer of packed (x << 16) + y cells collected by spreadEffects. It is cleared
     * before each region scan, so it only holds the region being processed.
     */
    private static IntList scratchCells = new IntList();
    /**
     * Distinct colours seen around one cell. At most the 8 neighbours in offsets can add a colour,
     * so 9 entries are enough.
     */
    private static short[] neighborColors = new short[9];
    /**
     * Ids of regions that are not node regions, rebuilt by removeMatches.
     */
    private static IntList matchRegions;
    /**
     * The part of matchRegions with no active wanderer inside, as judged by hasWandererIn.
     */
    private static IntList emptyRegions;
    /**
     * Eight (dx, dy) pairs, read two at a time: the four orthogonal neighbours first, then the
     * four diagonals.
     */
    private static final int[] offsets =
    {
        -1, 0, 1, 0, 0, -1, 0, 1, -1, -1, -1, 1, 1, 1, 1, -1
    };

    static
    {
        activeCells = new IntList();
        matchRegions = new IntList();
        emptyRegions = new IntList();
    }

    /**
     * matchRegions and emptyRegions are left alone here because removeMatches rebuilds them on every
     * call.
     */
    public static final void clearLists()
    {
        effects.clear();
        activeCells.clear();
    }

    /**
     * Clears the cell only when both colours are among matchRegions and at least one is
     * also in emptyRegions, meaning no active wanderer is in it. The second empty test already
     * includes the first, so the guard just requires either colour to be empty.
     */
    private static final boolean tryMatch(int x, int y, short firstColor, short secondColor)
    {
        // Linear searches of the lists that removeMatches has just rebuilt.
        boolean firstMatched = matchRegions.indexOf(firstColor) != -1;
        boolean secondMatched = matchRegions.indexOf(secondColor) != -1;

        if(!firstMatched || !secondMatched)
        {
            return false;
        }

        boolean firstEmpty;
        if (emptyRegions.indexOf(firstColor) != -1) {
            firstEmpty = true;
        } else {
            firstEmpty = false;
        }

        boolean eitherEmpty = firstEmpty || emptyRegions.indexOf(secondColor) != -1;

        if(!firstEmpty && !eitherEmpty)
        {
            return false;
        }
        else
        {
            // The cell becomes type 0 in the shared tile array at index y * mapWidth + x, and the
            // same cell is flashed.
            GameDataStore.getTileTypes()[y * LevelLoader.mapWidth + x] = 0;
            EffectManager.flashCell(x, y);
            return true;
        }
    }

    /**
     * Scans interior type-1 cells that sit between two different colours, where flag values of 5
     * and above count as colours, and clears those tryMatch accepts. The count is added to
     * PlayField.regionCellCount, and the method returns true when at least one cell was cleared.
     */
    public static final boolean removeMatches()
    {
        int removed = 0;
        // Both lists are rebuilt each call, so tryMatch sees this call's regions and wanderers.
        matchRegions.clear();
        emptyRegions.clear();
        int regionCount = PlayField.getRegionCount();
        IntList regionIds = PlayField.getRegionIds();

        // Only the first getRegionCount() region ids are used. Regions for which isNodeRegion is
        // true are skipped entirely.
        for(int i = 0; i < regionCount; ++i)
        {
            int region = regionIds.get(i);

            // Node regions never enter matchRegions, so a pair involving one is never cleared.
            if(!GameDataStore.isNodeRegion(region))
            {
                matchRegions.add(region);

                if(!hasWandererIn(region))
                {
                    emptyRegions.add(region);
                }
            }
        }

        short[] tileTypes = GameDataStore.getTileTypes();
        short[] tileFlags = GameDataStore.getTileFlags();

        // Border rows and columns are skipped, so every neighbour index below, including the
        // diagonals at ±mapWidth±1, stays inside the array.
        for(int y = 1; y < LevelLoader.mapHeight - 1; ++y)
        {
            for(int x = 1; x < LevelLoader.mapWidth - 1; ++x)
            {
                int cell = y * LevelLoader.mapWidth + x;

                if(tileTypes[cell] == 1)
                {
                    short left = tileFlags[cell - 1];
                    short right = tileFlags[cell + 1];
                    // True only when all four diagonal neighbours carry a colour. In that case the
                    // side checks below are skipped and only the pair itself matters.
                    boolean diagonalsColored = tileFlags[cell - LevelLoader.mapWidth - 1] >= 5 && tileFlags[cell - LevelLoader.mapWidth + 1] >= 5 && tileFlags[cell + LevelLoader.mapWidth - 1] >= 5 && tileFlags[cell + LevelLoader.mapWidth + 1] >= 5;
                    boolean firstSideOk = true;
                    boolean secondSideOk = true;

                    // Horizontal neighbours of different colours
                    if(left != right && left >= 5 && right >= 5)
                    {
                        if(!diagonalsColored)
                        {
                            short aboveType = tileTypes[cell - LevelLoader.mapWidth];
                            short belowType = tileTypes[cell + LevelLoader.mapWidth];
                            short aboveFlag = tileFlags[cell - LevelLoader.mapWidth];
                            short belowFlag = tileFlags[cell + LevelLoader.mapWidth];
                            // Otherwise the cells above and below must each be type 1 or coloured.
                            // Example: left 5 and right 6, with the cell above of type 0 and flag
                            // 2, fails here, so tryMatch is not called.
                            firstSideOk = aboveType == 1 || aboveFlag >= 5;
                            secondSideOk = belowType == 1 || belowFlag >= 5;
                        }

                        if(firstSideOk && secondSideOk && tryMatch(x, y, left, right))
                        {
                            ++removed;
                            // A cell cleared horizontally is not tested vertically, so it is
                            // counted once.
                            continue;
                        }
                    }

                    short above = tileFlags[cell - LevelLoader.mapWidth];
                    short below = tileFlags[cell + LevelLoader.mapWidth];

                    // Vertical neighbours of different colours
                    if(above != below && above >= 5 && below >= 5)
                    {
                        // The same rule turned 90 degrees: the left and right cells must each be
                        // type 1 or coloured.
                        if(!diagonalsColored)
                        {
                            short leftType = tileTypes[cell - 1];
                            short rightType = tileTypes[cell + 1];
                            firstSideOk = leftType == 1 || left >= 5;
                            secondSideOk = rightType == 1 || right >= 5;
                        }

                        if(firstSideOk && secondSideOk && tryMatch(x, y, above, below))
                        {
                            ++removed;
                        }
                    }
                }
            }
        }

        // Adds this call's cleared count, which may be 0, to the running total.
        PlayField.regionCellCount += removed;

        if(removed > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // Returns the first cell carrying the given flag, packed as (x << 16) + y, or -1.
    private static final int findCellOf(int flag)
    {
        short[] tileFlags = GameDataStore.getTileFlags();

        // The scan is row-major from (1, 1) and skips the border, so the topmost, then leftmost,
        // hit wins.
        for(int y = 1; y < LevelLoader.mapHeight - 1; ++y)
        {
            for(int x = 1; x < LevelLoader.mapWidth - 1; ++x)
            {
                if(tileFlags[y * LevelLoader.mapWidth + x] == flag)
                {
                    // Example: a hit at x 3, y 2 returns 196610.
                    return (x << 16) + y;
                }
            }
        }

        // -1 cannot clash with a hit, because x and y are at least 1 and every packed value is at
        // least 65537.
        return -1;
    }

    public static final boolean hasWandererIn(int region)
    {
        ObjectVector wanderers = GameDataStore.getWandererList();
        int count = wanderers.size;

        for(int i = 0; i < count; ++i)
        {
            Wanderer wanderer = (Wanderer)wanderers.get(i);
            int wandererRegion = wanderer.getTerrainAt();

            // Inactive wanderers never count. An empty list gives false.
            if(wanderer.isActive() && wandererRegion == region)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Works in three passes. It starts effects from regions whose first cell is not yet active,
     * queues ring effects around blockers, then drops active origins that no effect references.
     */
    public static final void spreadEffects()
    {
        IntList regionIds = PlayField.getRegionIds();
        // Uses the full size of the id list, while removeMatches uses only the first
        // getRegionCount() ids.
        int regionCount = regionIds.size();

        for(int regionIndex = 0; regionIndex < regionCount; ++regionIndex)
        {
            int region = regionIds.get(regionIndex);
            // The region's first cell in row-major order is its key in activeCells and the origin
            // of its timers. A region with no flagged cell starts nothing.
            int cellPos = findCellOf(region);

            if(cellPos != -1)
            {
                boolean alreadyActive = false;
                int activeCount = activeCells.size();

                // Linear membership test; each region is started at most once while its origin
                // stays active.
                for(int i = 0; i < activeCount; ++i)
                {
                    if(activeCells.get(i) == cellPos)
                    {
                        alreadyActive = true;
                        break;
                    }
                }

                // A region with a wanderer in it starts nothing and is not marked active.
                if(!alreadyActive && !hasWandererIn(region))
                {
                    // Marked active before its timers are queued. The pruning pass at the end
                    // keeps it only if some timer carries this origin.
                    activeCells.add(cellPos);
                    short[] tileTypes = GameDataStore.getTileTypes();
                    scratchCells.clear();

                    // (x, y) covers the 3×3 block around each interior (row, col), so x and y can
                    // reach the border. The neighbour loop below therefore checks bounds.
                    for(int row = 1; row < LevelLoader.mapHeight - 1; ++row)
                    {
                        for(int col = 1; col < LevelLoader.mapWidth - 1; ++col)
                        {
                            for(int y = row - 1; y <= row + 1; ++y)
                            {
                                for(int x = col - 1; x <= col + 1; ++x)
                                {
                                    short tileType = tileTypes[y * LevelLoader.mapWidth + x];
                                    int colorCount = 0;
                                    short[] tileFlags = GameDataStore.getTileFlags();

                                    // Collect the distinct colours around the cell
                                    for(int dir = 0; dir < (offsets.length >> 1); ++dir)
                                    {
                                        int neighborX = x + offsets[dir << 1];
                                        int neighborY = y + offsets[(dir << 1) + 1];

                                        if(neighborY >= 0 && neighborY < LevelLoader.mapHeight && neighborX >= 0 && neighborX < LevelLoader.mapWidth)
                                        {
                                            short color = tileFlags[neighborY * LevelLoader.mapWidth + neighborX];

                                            if(color >= 5)
                                            {
                                                boolean isNew = true;

                                                for(int k = 0; k < colorCount; ++k)
                                                {
                                                    if(neighborColors[k] == color)
                                                    {
                                                        isNew = false;
                                                        break;
                                                    }
                                                }

                                                if(isNew)
                                                {
                                                    neighborColors[colorCount++] = color;
                                                }
                                            }
                                        }
                                    }

                                    // 0 when no colours, -1 when the wanted colour is absent, else the colour count
                                    int neighborResult;
                                    if(colorCount == 0)
                                    {
                                        neighborResult = 0;
                                    }
                                    else
                                    {
                                        boolean hasWanted = false;

                                        for(int k = 0; k < colorCount; ++k)
                                        {
                                            if(neighborColors[k] == region)
                                            {
                                                hasWanted = true;
                                                break;
                                            }
                                        }

                                        if(hasWanted)
                                        {
                                            neighborResult = colorCount;
                                        }
                                        else
                                        {
                                            neighborResult = -1;
                                        }
                                    }

                                    // Picked only when the cell is type 1 and its one neighbouring
                                    // colour is this region. Example: for region 7, neighbours
                                    // coloured 7 and 7 give a count of 1 and qualify, while 7 and
                                    // 8 give 2 and do not.
                                    if(tileType == 1 && neighborResult == 1)
                                    {
                                        scratchCells.add((x << 16) + y);
                                        EffectManager.addBlockedCell(x, y);
                                    }
                                }
                            }
                        }
                    }

                    int scratchCount = scratchCells.size();
                    int delay;

                    // updateBlasts takes 20 off per tick, so 625 fires on the 32nd tick and 2500
                    // on the 125th.
                    if(GameDataStore.isNodeRegion(region))
                    {
                        delay = 625;
                    }
                    else
                    {
                        delay = 2500;
                    }

                    for(int i = 0; i < scratchCount; ++i)
                    {
                        int target = scratchCells.get(i);
                        // Packs the source region into the high 16 bits and the delay into the low
                        // 16, so the delay must stay below 65536. Example: region 7 with delay 2500
                        // gives 461252.
                        effects.add(new CellTimer((region << 16) + delay, cellPos, target));
                    }
                }
            }
        }

        // Every combatant for which touchesBlocker() is true and whose getTile() is below 5 queues
        // ring timers.
        ObjectVector timers = GameDataStore.getCombatantList();
        int timerCount = timers.size;

        for(int timerIndex = 0; timerIndex < timerCount; ++timerIndex)
        {
            Combatant combatant = (Combatant)timers.get(timerIndex);

            if(combatant.touchesBlocker() && combatant.getTile() < 5)
            {
                int radius = combatant.getRadius();
                int left = combatant.getX() - radius;
                int top = combatant.getY() - radius;
                short[] tileTypes = GameDataStore.getTileTypes();
                // The ring is size + 2 wide and starts one cell up and left of (x - radius, y -
                // radius). Top and bottom rows are walked fully; middle rows only at their two
                // ends. There is no bounds check, so the ring must lie inside the map.
                int side = combatant.type.size + 2;

                // Walk the border ring around the blocker
                for(int row = 0; row < side; ++row)
                {
                    if(row == 0 || row == side - 1)
                    {
                        for(int col = 0; col < side; ++col)
                        {
                            int y = top - 1 + row;
                            int x = left - 1 + col;
                            int tileType = tileTypes[y * LevelLoader.mapWidth + x];

                            if(tileType == 1)
                            {
                                // Ring timers carry origin 0 and region part 0, so the packed
                                // timer is just the 2500 delay. Example: size 2 gives side 4; rows
                                // 0 and 3 walk 4 cells each and rows 1 and 2 check two ends, 12
                                // cells in all.
                                effects.add(new CellTimer(2500, 0, (x << 16) + y));
                            }
                        }
                    }
                    else
                    {
                        int y = top - 1 + row;
                        // Middle rows check only the two end cells: the left one at left - 1, and
                        // the right one side - 1 further on.
                        int leftX = left - 1;
                        int leftType = tileTypes[y * LevelLoader.mapWidth + leftX];

                        if(leftType == 1)
                        {
                            effects.add(new CellTimer(2500, 0, (leftX << 16) + y));
                        }

                        int rightX = leftX + (side - 1);
                        int rightType = tileTypes[y * LevelLoader.mapWidth + rightX];

                        if(rightType == 1)
                        {
                            effects.add(new CellTimer(2500, 0, (rightX << 16) + y));
                        }
                    }
                }
            }
        }

        int activeIndex = 0;
        // effectCount is read once; effects does not change during this loop.
        int effectCount = effects.size;
        while(activeIndex < activeCells.size())
        {
            int activeOrigin = activeCells.get(activeIndex);
            boolean referenced = false;

            for(int i = 0; i < effectCount; ++i)
            {
                // Ring timers carry origin 0, which never equals a packed interior cell, so they
                // keep no origin alive.
                if(activeOrigin == ((CellTimer)effects.get(i)).origin)
                {
                    referenced = true;
                    break;
                }
            }

            if(!referenced)
            {
                // The index stays put after a removal and moves on only when the origin is kept.
                activeCells.removeAt(activeIndex);
            }
            else
            {
                ++activeIndex;
            }
        }
    }

    /**
     * Called once per tick. It counts each effect down by 20, fires the expired ones, then drops
     * active origins whose cell no longer belongs to any region.
     */
    public static final void updateBlasts()
    {
        int effectIdx = effects.size;

        // With no timers the method returns at once, which also skips the activeCells pruning at
        // the end.
        if (effectIdx <= 0) {
            return;
        }

        effectIdx = 0;
        boolean needsUpdate = false;
        short[] tileTypes = GameDataStore.getTileTypes();

        // effects.size is read on every pass because fired timers are removed inside the loop.
        while (effectIdx < effects.size) {
            CellTimer effect = (CellTimer) effects.get(effectIdx);
            int packedTimer = effect.packedTimer;
            // Type is the source region from spreadEffects, or 0 for ring effects. It is kept only
            // to repack the updated timer.
            int type = packedTimer >> 16;
            // The low 16 bits hold the remaining delay, and each call takes 20 off. Example:
            // 461252 holds region 7 and 2500, and becomes 461232 after one call.
            int timer = (packedTimer & 0xFFFF) - 20;
            int cell = effect.cell;

            // At zero or below, the timer fires and is removed whatever happens to its cell.
            if (timer <= 0) {
                needsUpdate = true;

                int cellX = cell >> 16;
                int cellY = cell & 0xFFFF;
                // A cell on row 0, on column 0 or outside the map is left alone; only its timer is
                // dropped.
                if (cellY > 0 && cellY < LevelLoader.mapHeight && cellX > 0 && cellX < LevelLoader.mapWidth) {

                    short[] tileFlags = GameDataStore.getTileFlags();
                    boolean found = false;
                    // Looks for an active wanderer in any coloured region touching the cell's 3×3
                    // block. If one is found, the cell is spared and only its blocked mark is
                    // removed.
                    for (int y = cellY - 1; y <= cellY + 1; y++) {
                        for (int x = cellX - 1; x <= cellX + 1; x++) {
                            if (y > 0 && y < LevelLoader.mapHeight && x > 0 && x < LevelLoader.mapWidth) {
                                // Only flags of 5 and above are region colours; lower flags are
                                // ignored here.
                                short color = tileFlags[y * LevelLoader.mapWidth + x];
                                if (color >= 5 && hasWandererIn(color)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) break;
                    }

                    if (found) {
                        EffectManager.removeBlockedCell(cellX, cellY);
                    } else if (tileTypes[cellY * LevelLoader.mapWidth + cellX] == 1) {
                        tileTypes[cellY * LevelLoader.mapWidth + cellX] = 0;
                        EffectManager.flashCell(cellX, cellY);
                    } else {
                        EffectManager.removeBlockedCell(cellX, cellY);
                    }
                }

                effects.remove(effect);
            } else {
                // Keeps the region part and stores the reduced delay back.
                effect.packedTimer = (type << 16) + timer;
                effectIdx++;
            }
        }

        if (needsUpdate) {
            // Set whenever any timer fired, even if no tile changed.
            PlayField.needsRebuild = true;
        }

        IntList regionIds = PlayField.getRegionIds();
        int regionCount = regionIds.size();
        effectIdx = 0;

        // Keeps only active origins that are still the first cell of some region. Each origin
        // costs one findCellOf map scan per region.
        while (effectIdx < activeCells.size()) {
            int origin = activeCells.get(effectIdx);
            boolean found = false;

            for (int i = 0; i < regionCount; i++) {
                int region = regionIds.get(i);
                int cellOrigin = findCellOf(region);
                if (cellOrigin == origin) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                activeCells.removeAt(effectIdx);
            } else {
                effectIdx++;
            }
        }
    }
}
