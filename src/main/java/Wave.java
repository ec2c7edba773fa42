/** A timed wave that spawns a series of movers along a route. */
public final class Wave {

    /**
     * Latest mover spawned by this wave; the next spawn uses it as leader.
     */
    public MovingEntity lastMover = null;

    private int startTime;
    private int enemyType;
    private int targetCount;
    private int toId;
    private int fromId;
    private int interval;
    private int progress;
    private int timer;
    private boolean launched;
    private boolean prepared;
    private boolean dispatchPending;
    /**
     * Load index, matched against mover.waveIndex and by findByIndex.
     */
    private int index;

    /**
     * Waves that have spawned all targetCount movers; static, so shared by every wave until
     * resetCompleted.
     */
    public static int completedCount;

    private static IntList scratchList = new IntList();
    private static boolean lastWaveShown = false;

    /** Creates the wave; movers are spawned later by {@link #tickAll()}. */
    Wave(int startTime, int enemyType, int targetCount, int fromId, int toId, int interval, int index) {
        this.startTime = startTime;
        this.enemyType = enemyType;
        this.targetCount = targetCount;
        this.fromId = fromId;
        this.toId = toId;
        this.interval = interval;
        this.index = index;
        this.progress = 0;
        this.timer = 0;
        this.launched = false;
        // Static, so creating any wave re-arms the one-shot popup for all of them.
        lastWaveShown = false;
    }

    /** Raw tick delay before this wave begins dispatching. */
    public final int getStartTime() {
        return startTime;
    }

    /** Returns the enemy type the movers are spawned as. */
    public final int getEnemyType() {
        return enemyType;
    }

    /** Returns the id of the route node the movers start from. */
    public final int getFromId() {
        return fromId;
    }

    /** Whether this and {@code other} share the same start and destination. */
    public final boolean matchesRoute(Wave other) {
        return other.fromId == fromId && other.toId == toId;
    }

    /** Zeros the completed counter. */
    public static void resetCompleted() {
        completedCount = 0;
    }

    /**
     * Advances every wave's state machine: prepares its route shortly
     * before launch, spawns the next mover when due, and schedules the next
     * dispatch. Shows a one-shot popup when the last wave is prepared.
     */
    public static void tickAll() {
        // All timing here is compared in the units PlayField.getElapsed() returns, against
        // startTime.
        int now = PlayField.getElapsed();
        ObjectVector all = GameDataStore.getWaveList();
        int size = all.size;

        for (int i = 0; i < size; i++) {
            Wave shp = (Wave) all.get(i);
            // Finished waves are skipped whole, timer included. A wave with targetCount 0 is
            // skipped from the first tick, so it is never prepared and never counted in
            // completedCount.
            if (shp.progress >= shp.targetCount) {
                continue;
            }

            // Prepare the route slightly before the first mover launches.
            if (!shp.prepared && now >= shp.startTime - 1500) {
                // For example startTime 5000 prepares at 3500; a startTime below 1500 prepares on
                // the first tick.
                shp.prepared = true;
                shp.activate();
                PlayField.updateBattleState();

                EnemyType type = LevelLoader.getEntry(shp.enemyType);
                RouteNode origin = RouteNode.findById(shp.fromId);
                // The origin shows this icon until the first spawn sets it to -1.
                origin.iconId = type.iconId;
                // Decrements the origin's level once per wave, since prepared stops this from
                // repeating.
                origin.level--;

                // Fires when every other wave has finished, which means this one is the last
                // still pending.
                if (completedCount == size - 1 && !lastWaveShown) {
                    lastWaveShown = true;
                    // lastWaveShown is set even when a session is active, so the popup is not
                    // retried later.
                    if (!StageDirector.isSessionActive()) {
                        int adj = 0;
                        // Taller viewports lift the popup by a third of the height, smaller ones
                        // by a quarter; for example a height of 400 gives -133.
                        if (Viewport.height > 320) {
                            adj = -Viewport.height / 3;
                        } else {
                            adj = -(Viewport.height >> 2);
                        }
                        PopupManager.yOffset = adj;
                        PopupManager.instance.addPopup(0, ResourceLoader.getString(404), 0, 2000);
                    }
                }
            }

            // Preparation above has already run in this pass, so the route is set up before the
            // first spawn even when both fire on one tick.
            if (!shp.launched && now >= shp.startTime) {
                shp.launched = true;
                shp.dispatchPending = true;
            }

            if (shp.launched) {
                // The first mover spawns on the same tick as launch; later ones follow the
                // interval timer below.
                if (shp.dispatchPending) {
                    RouteNode origin = RouteNode.findById(shp.fromId);
                    RouteNode destination = RouteNode.findById(shp.toId);
                    if (origin.iconId != -1) {
                        origin.iconId = -1;
                        origin.drawOnOverlay();
                    }
                    EnemyType type = LevelLoader.getEntry(shp.enemyType);
                    // Only a flags value of exactly 1 marks a convoy.
                    boolean convoy = type.flags == 1;
                    if (convoy) {
                        // In a convoy the first mover uses entry 3 and every later mover uses
                        // entry 4, instead of enemyType.
                        int leadId = shp.progress == 0 ? 3 : 4;
                        type = LevelLoader.getEntry(leadId);
                    }
                    // followsLeader below is read from the convoy entry when one replaced the
                    // type.
                    MovingEntity leader = null;
                    // Only the first mover of a follower wave chains to the previous wave;
                    // later movers follow this wave's own last spawn.
                    if (type.followsLeader && shp.lastMover == null) {
                        Wave prev = findByIndex(shp.index - 1);
                        if (prev != null) {
                            // Follow the last mover spawned by the previous wave.
                            int wantedOrder = prev.progress - 1;
                            ObjectVector movers = GameDataStore.getMoverList();
                            int count = movers.size;
                            for (int m = 0; m < count; m++) {
                                MovingEntity mover = (MovingEntity) movers.get(m);
                                if (mover.waveIndex == prev.index && mover.waveOrder == wantedOrder) {
                                    leader = mover;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Non-follower types land here too, so every mover after a wave's first
                        // gets the previous spawn as leader.
                        leader = shp.lastMover;
                    }
                    MovingEntity spawned = new MovingEntity(origin, destination, type, leader, shp.index, shp.progress);
                    GameDataStore.getMoverList().add(spawned);
                    shp.lastMover = spawned;
                    shp.dispatchPending = false;
                    shp.progress++;
                    if (shp.progress >= shp.targetCount) {
                        // Counted once per wave, since the check at the top skips the wave from
                        // now on.
                        completedCount++;
                    }
                }

                // Assumes one call per 20 units of elapsed time; the remainder is kept so long
                // intervals do not drift.
                shp.timer += 20;
                // At most one mover spawns per tick even when interval is below 20, because
                // dispatchPending is a flag; interval 500 spawns every 25 ticks.
                if (shp.timer >= shp.interval) {
                    shp.timer -= shp.interval;
                    shp.dispatchPending = true;
                }
            }
        }
    }

    /**
     * Moving startTime after preparation or launch undoes neither; both flags are set only once.
     */
    public final void setStartTime(int startMs) {
        startTime = startMs;
    }

    /** Resets every route node on the path between this wave's endpoints. */
    public final void activate() {
        RouteNode origin = RouteNode.findById(fromId);
        RouteNode destination = RouteNode.findById(toId);
        scratchList.clear();
        // The cleared list is replaced by makePath's result, so the clear only affects the old
        // instance.
        scratchList = RouteNode.makePath(origin, destination);
        int cnt = scratchList.size();
        for (int i = 0; i < cnt; i++) {
            // The path holds node indices, read with getByIndex, not the ids findById takes.
            RouteNode node = RouteNode.getByIndex(scratchList.get(i));
            node.resetFlash();
        }
    }

    /** Returns the wave with the given load index, or null if unknown. */
    public static Wave findByIndex(int loadIndex) {
        ObjectVector all = GameDataStore.getWaveList();
        int cnt = all.size;
        for (int i = 0; i < cnt; i++) {
            Wave shp = (Wave) all.get(i);
            if (shp.index == loadIndex) {
                return shp;
            }
        }
        return null;
    }

    /** Sets the speed of every mover of the given wave whose kind is not 3. */
    public static void setWaveSpeed(int waveIndex, int speed) {
        ObjectVector all = GameDataStore.getMoverList();
        int cnt = all.size;
        for (int i = 0; i < cnt; i++) {
            MovingEntity mover = (MovingEntity) all.get(i);
            if (mover.waveIndex == waveIndex && mover.definition.kind != 3) {
                mover.baseSpeed = speed;
            }
        }
    }

    /** Removes every mover of the given wave and releases its references. */
    public static void removeMovers(int waveIndex) {
        ObjectVector all = GameDataStore.getMoverList();
        int i = 0;
        // The size is re-read each pass and i advances only when nothing is removed, so removal
        // never skips an entry.
        while (i < all.size) {
            MovingEntity mover = (MovingEntity) all.get(i);
            if (mover.waveIndex == waveIndex) {
                // Chasers, combatants and other references are detached from the mover while it is
                // still in the list, then it is removed.
                Chaser.releaseTarget(mover);
                Combatant.retarget(mover);
                EffectManager.spawnExplosion(mover.posX, mover.posY);
                MovingEntity.removeReferences(mover);
                all.removeAt(i);
            } else {
                i++;
            }
        }
    }
}
