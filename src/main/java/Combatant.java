/**
 * Runs one placed unit on the tile map, driven by update() once per 20 ms tick and by draw() once
 * per frame. Positions are kept in 16.16 fixed point and share the tile arrays and mover, chaser,
 * seeker and unit lists in GameDataStore. Each tick update() checks whether the footprint sits
 * validly. It turns XP into a level, picks the nearest eligible mover in range and turns toward
 * it. Once aimed, it fires one of three attack kinds, and each shot costs XP. draw() reads the
 * level, the shown XP and the boost state that update() leaves behind, and retarget() is called
 * from outside when a mover that units may be aiming at is lost.
 */
public final class Combatant {
    /**
     * Pixel offset for the bottom row of level bars, indexed by type.shape, so shape must be 0, 1
     * or 2.
     */
    private static final int[] BAR_SHIFTS = new int[] {
	    1, 1, 1 };
	/**
	 * Pixel width of one level-bar segment, also indexed by type.shape.
	 */
	private static final int[] BAR_WIDTHS = new int[] {
	    6, 10, 14 };

	/**
	 * draw() uses entry 0 as the empty segment colour and entry 1 as the filled colour.
	 */
	private static final int[] levelTints = ResourceLoader.readInts(10);

    /**
     * A tile coordinate shifted left 16, so fixedX >> 16 is the tile column and the low 16 bits
     * are the fraction.
     */
    public int fixedX;
    public int fixedY;
    // Heading angle in 16.16 fixed-point degrees
    private int heading;
    // Current level index
    private int level;
    // Last displayed level
    private int displayLevel;
    // Maximum level reachable
    public int maxLevel;
    // Cooldown timer in ms
    private int cooldown;
    // Timer that grants XP when it runs out, in ms
    private int idleTimer;
    /**
     * Recomputed on every unpaused tick, and the change from false to true resets XP and
     * targeting.
     */
    public boolean onValidTile;
    // Last fire target X coordinate
    private int targetX;
    // Last fire target Y coordinate
    private int targetY;
    // Current XP points
    private int xp;
    // XP shown during draw
    private int xpShown;
    // Delay before the shown XP catches up, in ms
    private int flashTimer;
    // Elapsed time toward the next pull in ms
    private int pullTimer;
    // Pause timer after clearTarget in ms
    private int pauseTimer;
    // Post-shot attack delay in ms
    private int attackDelay;
    // Boost timer in ms
    private int boostTimer;
    // Blink toggle state
    private int blinkToggle;
    // Current attack target
    private MovingEntity target;
    // True once turned toward the target
    private boolean turned;
    // Permit re-search after a retarget
    private boolean searchEnabled;
    // Target search scratch list reused across ticks
    private static IntList candidates;
    // Type definition
    TowerType type;

    static {
	    // One list shared by every unit. It holds flat pairs (mover index, squared distance) and
	    // is cleared at the start of each search.
	    candidates = new IntList();
    }

    /**
     * setPosition runs last because it reads type.size, which must already be assigned.
     */
    Combatant(int x, int y, TowerType type) {
        this.pullTimer = 0;
        this.pauseTimer = 0;
        this.xp = 0;
        this.xpShown = 0;
        this.flashTimer = 0;
        this.type = type;
        this.heading = 90 << 16;
        this.cooldown = 0;
        this.level = 0;
        this.onValidTile = false;
        this.maxLevel = this.type.levels;
        this.idleTimer = 0;
        this.attackDelay = 0;
        this.boostTimer = 0;
        this.blinkToggle = 0;
        this.target = null;
        this.searchEnabled = true;
        setPosition(x, y);
    }

    /**
     * An odd size gets a half-tile (1 << 15) offset so the centre lies mid-tile, and an even size
     * sits on a tile corner. Example: size 3 at x 5 gives fixedX (5 << 16) + 32768, which is 5.5
     * tiles.
     */
    public final void setPosition(int x, int y) {
        boolean centered = (this.type.size & 1) == 0;
        this.fixedX = (x << 16) + (centered ? 0 : 1 << 15);
        this.fixedY = (y << 16) + (centered ? 0 : 1 << 15);
    }

    public final int getX() {
        return this.fixedX >> 16;
    }

    public final int getY() {
        return this.fixedY >> 16;
    }

    /**
     * Scans the ring one tile outside the footprint, with corners excluded. It returns true at
     * once if any ring tile has type 2. Otherwise it returns true only when every ring tile has
     * type 1 or 4.
     */
    public final boolean touchesBlocker() {
        short[] tiles = GameDataStore.getTileTypes();
        int radius = getRadius();
        int left = (this.fixedX >> 16) - radius;
        int top = (this.fixedY >> 16) - radius;

        // The ring is one tile wider on each side. Example: size 2 gives span 4, with footprint
        // rows 1 and 2 and ring rows 0 and 3.
        int span = this.type.size + 2;
        for (int row = 0; row < span; row++) {
            if (row == 0 || row == span - 1) {
                // Top and bottom ring rows skip columns 0 and span - 1, so the corner tiles are
                // never checked.
                for (int col = 1; col < span - 1; col++) {
                    if (tiles[(top - 1 + row) * LevelLoader.mapWidth + (left - 1 + col)] == 2) {
                        return true;
                    }
                }
            } else {
                if (tiles[(top - 1 + row) * LevelLoader.mapWidth + (left - 1)] == 2) {
                    return true;
                }
                if (tiles[(top - 1 + row) * LevelLoader.mapWidth + (left - 1 + (span - 1))] == 2) {
                    return true;
                }
            }
        }

        // The top and bottom rows hold size tiles each, and so do the two side columns. Both
        // counts must reach 2 * size, e.g. 4 each for size 2.
        int need = this.type.size * 2;
        int edgeCount = 0;
        int sideCount = 0;
        for (int row = 0; row < span; row++) {
            if (row == 0 || row == span - 1) {
                for (int col = 1; col < span - 1; col++) {
                    short tile = tiles[(top - 1 + row) * LevelLoader.mapWidth + (left - 1 + col)];
                    if (tile == 1 || tile == 4) {
                        edgeCount++;
                    }
                }
            } else {
                short tile;
                if ((tile = tiles[(top - 1 + row) * LevelLoader.mapWidth + (left - 1)]) == 1 || tile == 4) {
                    sideCount++;
                }
                if ((tile = tiles[(top - 1 + row) * LevelLoader.mapWidth + (left - 1 + (span - 1))]) == 1 || tile == 4) {
                    sideCount++;
                }
            }
        }
        
        if (edgeCount == need && sideCount == need) {
            return true;
        }
        return false;
    }

    /**
     * Takes x and y as the top-left tile, not a fixed-point centre. It is true only when every
     * tile of the size-by-size square has type 2.
     */
    public final boolean isRegionEnclosed(int x, int y) {
        short[] tiles = GameDataStore.getTileTypes();
        int count = 0;
        int width = this.type.size;
        int height = width;
        int area = width * width;

        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                if (tiles[(y + dy) * LevelLoader.mapWidth + (x + dx)] == 2) {
                    count++;
                }
            }
        }

        if (count == area) {
            return true;
        }
        return false;
    }

    /**
     * During a boost, level holds type.boostLevels, so ranges needs an entry at that index too.
     */
    public final int getRange() {
        return this.type.ranges[this.level];
    }

    /**
     * Returns the first ground mover in list order whose half-tile box overlaps this unit's box,
     * which reaches one tile from the centre on each side. Airborne movers never block.
     */
    public final MovingEntity findBlockingEntity() {
        ObjectVector entities;
        int count = (entities = GameDataStore.getMoverList()).size;
        MovingEntity entity;
        for (int i = 0; i < count; i++) {
            if (!(entity = (MovingEntity) entities.get(i)).isAirborne()) {
                boolean overlapX = false;
                // With the unit at 5.5 tiles, it overlaps movers whose posX lies strictly between
                // 4.0 and 7.0 tiles.
                if (this.fixedX + (1 << 16) > entity.posX - (1 << 15) && this.fixedX - (1 << 16) < entity.posX + (1 << 15)) {
                    overlapX = true;
                }
                boolean overlapY = false;
                if (this.fixedY + (1 << 16) > entity.posY - (1 << 15) && this.fixedY - (1 << 16) < entity.posY + (1 << 15)) {
                    overlapY = true;
                }
                if (overlapX && overlapY) {
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Spends one shared charge only while not already boosted. The 8000 ms timer lasts 400 ticks.
     */
    public final void tryBoost() {
        if (PlayField.boostCharges > 0 && this.boostTimer == 0) {
            PlayField.boostCharges--;
            this.boostTimer = 8000;
            EffectManager.addRing(this.fixedX, this.fixedY);
        }
    }

    /**
     * For the next 25 ticks, update() only counts down cooldown and then returns.
     */
    public final void clearTarget() {
        this.pauseTimer = 500;
        this.target = null;
    }

    /**
     * Every timer here is decremented by 20, so the caller must invoke this once per 20 ms. The
     * steps run in order: timers, validity, level, target search, pulls, aiming and firing, then
     * the idle XP grant.
     */
    public final void update() {
        // Cooldown keeps running even while paused, because this comes before the pause return.
        if (this.cooldown > 0) {
            this.cooldown -= 20;
            if (this.cooldown <= 0) {
                this.cooldown = 0;
            }
        }
        // While paused the boost, flash and idle timers freeze as well, because the method returns
        // before reaching them.
        if (this.pauseTimer > 0) {
            this.pauseTimer -= 20;
            if (this.pauseTimer > 0) {
                return;
            }
            this.pauseTimer = 0;
        }
        if (this.boostTimer > 0) {
            this.boostTimer -= 20;
            if (this.boostTimer <= 0) {
                this.boostTimer = 0;
            }
        }
        // The shown XP catches up to the real XP only when this timer runs out, 500 ms after a
        // pull.
        if (this.flashTimer > 0) {
            this.flashTimer -= 20;
            if (this.flashTimer <= 0) {
                this.flashTimer = 0;
                this.xpShown = this.xp;
            }
        }

        boolean wasValid = this.onValidTile;

        // Valid means the unit touches a blocker and its region holds no route node.
        this.onValidTile = !touchesBlocker() || GameDataStore.isNodeRegion(getTile()) ? false : true;
        
        // Only the tick on which the unit becomes valid starts it fresh with no XP and no target.
        if (this.onValidTile && !wasValid) {
            this.attackDelay = 0;
            this.pullTimer = 0;
            this.target = null;
            this.xp = 0;
            this.xpShown = 0;
            this.flashTimer = 0;
        }
        if (this.onValidTile) {
            // Caps XP at the start of the top level (300 with maxLevel 4) before the level is
            // computed from it.
            if (this.xp > (this.maxLevel - 1) * 100) {
                this.xp = (this.maxLevel - 1) * 100;
            }
        	// Maps XP to a level in 100-point bands: 1–100 gives 1, 101–200 gives 2, and 0 gives
        	// 0. Example: xp 250 gives level 3. While boosted, both levels are forced to
        	// type.boostLevels.
        	levelBlock: {
                if (this.boostTimer == 0) {
                    if (this.xp > 0) {
                    	int lo = 1;
                    	int hi = 100;
                    	int lvl = 1;
                    	// Ends because any positive xp lies in some band, and the cap above keeps
                    	// it at or below (maxLevel - 1) * 100.
                    	while (true) {
                    		if (this.xp >= lo && this.xp <= hi) {
                    			this.level = lvl;
                    			break;
                    		}
                    		lo += 100;
                    		hi += 100;
                    		lvl++;
                    	}
                    } else {
                    	this.level = 0;
                    }
                    // Uses the same band mapping for the lagging xpShown. The labelled break
                    // leaves the whole block once displayLevel is found.
                    if (this.xpShown > 0) {
                    	int lo = 1;
                    	int hi = 100;
                    	int lvl = 1;
                    	while (true) {
                    		if (this.xpShown >= lo && this.xpShown <= hi) {
                    			this.displayLevel = lvl;
                    			break levelBlock;
                    		}
                    		lo += 100;
                    		hi += 100;
                    		lvl++;
                    	}
                    } else {
                    	this.displayLevel = 0;
                    }
                } else {
                	this.level = this.type.boostLevels;
                	this.displayLevel = this.level;
                }
            }
            // A new target is searched for only when no post-shot delay is running.
            if (this.attackDelay == 0) {
                if (this.target != null && this.target.health <= 0) {
                    this.target = null;
                }
                if (this.target == null) {
                    // A false searchEnabled, set by retarget(), skips exactly one search and then
                    // re-enables searching for the next tick.
                    if (this.searchEnabled) {
                        MovingEntity nearestEntity = null;
                        ObjectVector entities = GameDataStore.getMoverList();
                        candidates.clear();
                        // The per-level range serves as the search range.
                        int range = this.type.ranges[this.level];
                        int count = entities.size;
                        MovingEntity entity;
                        for (int i = 0; i < count; i++) {
                            boolean airborne = (entity = (MovingEntity) entities.get(i)).isAirborne();
                            int mode;
                            boolean skip = false;
                            // targetType 0 accepts every mover, 1 skips airborne ones and 2 skips
                            // ground ones.
                            if ((mode = this.type.targetType) != 0) {
                                if ((airborne && mode == 1) || (!airborne && mode == 2)) {
                                    skip = true;
                                }
                            }
                            // The extra reach is half the footprint in fixed point. Example: size
                            // 3 gives 98304, which is 1.5 tiles.
                            if (!skip && entity.isWithinRange(this.fixedX, this.fixedY, range, this.type.size << 16 >> 1)
                                && entity.health > 0) {
                                int dx = entity.posX - this.fixedX;
                                int dy = entity.posY - this.fixedY;

                                // The squared distance is only compared, so no square root is
                                // needed.
                                int dist = FixedMathReader.mulFixed(dx, dx)
                                        + FixedMathReader.mulFixed(dy, dy);
                                candidates.add(i);
                                candidates.add(dist);
                            }
                        }

                        int pairs;
                        // Keeps the smallest distance. Because the comparison is strict, a tie
                        // keeps the mover found earlier in the list.
                        if ((pairs = candidates.size() >> 1) != 0) {
                        	int bestIdx = -1;
                        	int bestDist = -1;
                            for (int i = 0; i < pairs; i++) {
                            	int idx = candidates.get(i << 1);
                            	int dist = candidates.get((i << 1) + 1);
                                if (bestIdx == -1) {
                                	bestIdx = idx;
                                	bestDist = dist;
                                } else if (bestDist > dist) {
                                	bestIdx = idx;
                                	bestDist = dist;
                                }
                            }

                            if (bestIdx != -1) {
                                nearestEntity = (MovingEntity) entities.get(bestIdx);
                            }
                        }

                        // Stays null when no candidate passed, and the search repeats on the next
                        // tick.
                        this.target = nearestEntity;
                    } else {
                        this.searchEnabled = true;
                    }
                }
            } else {
            	this.attackDelay -= 20;
                if (this.attackDelay <= 0) {
                    this.attackDelay = 0;
                }
            }
            // Once per type.interval, the unit tries to draw a particle from a ready Wanderer on
            // its tile flag and gains XP for it. Subtracting the interval keeps the leftover time.
            if (this.pullTimer > this.type.interval) {
                this.pullTimer -= this.type.interval;
                boolean eligible = false;
                if (this.boostTimer <= 0) {
                    boolean cooling = (this.cooldown > 0);
                    // Example with maxLevel 4: not cooling, pulls stop at 300 XP. Cooling, the cap
                    // is 200 and the limit 233. The max with 0 covers maxLevel 0 or 1.
                    int cap = MathUtil.max((this.maxLevel - (cooling ? 2 : 1)) * 100, 0);

                    if (this.xp < cap + (cooling ? 33 : 0)) {
                        if (this.idleTimer == 0) {
                            eligible = true;
                        }
                    }
                }
                if (eligible) {
                    Wanderer wanderer = null;
                    Particle particle;
                    // All three must succeed: a Wanderer on this tile flag, that Wanderer ready,
                    // and shoot() returning a particle.
                    if ((wanderer = Wanderer.findRandomAt(getTile())) != null 
                        && wanderer.isReady() && (particle = wanderer.shoot(this)) != null) {
                    	particle.startMove(this.fixedX, this.fixedY);
                    	// Delays the bar update by 500 ms, so the gain shows late.
                    	this.flashTimer = 500;
                        this.addXp();
                    }
                }
            }

            // The timer advances after the check, so the first pull needs more than one whole
            // interval.
            this.pullTimer += 20;
            if (this.target != null) {
                int range = this.type.ranges[this.level];
                int reach = this.type.size << 16 >> 1;
                if (this.target.isWithinRange(this.fixedX, this.fixedY, range, reach)) {
                    MovingEntity aimed = this.target;
                    // Adding 720 before the modulo turns a negative angle into the range 0–359.
                    int aim = (GeometryUtil.atan2Degrees(
                    		this.fixedX, this.fixedY, aimed.posX, aimed.posY) + 720) % 360;

                    this.heading = GeometryUtil.turnToward(this.heading, this.type.turnSpeed, this.type.turnLimit, aim);

                    // Counts as aimed when the heading is within turnLimit degrees of the aim, so
                    // it can fire before turning fully.
                    this.turned = MathUtil.angularDistance((this.heading >> 16) - aim) <= this.type.turnLimit ? true : false;

                    if (this.turned) {
                        // A cooldownTicks of -1 bypasses the cooldown gate. The cooldown is then
                        // set to -1, which the countdown at the top ignores.
                        if (this.cooldown == 0 || this.type.cooldownTicks == -1) {
                            // Snaps the heading exactly onto the target just before the shot.
                            this.heading = aim << 16;
                            this.cooldown = this.type.cooldownTicks;
                            // Each shot spends XP by level and never goes below 0. xpShown is
                            // synced at once with the flash cancelled, so the bar drops
                            // immediately.
                            this.xp -= this.type.costs[this.level];

                            if (this.xp < 0) {
                                this.xp = 0;
                            }
                            this.flashTimer = 0;
                            this.xpShown = this.xp;

                            // Mode 2 launches a seeker, mode 1 fires chasers and mode 0 hits
                            // directly. Any other mode spends the XP and cooldown but fires
                            // nothing.
                            switch (this.type.attackMode) {
                            case 2:
                                spawnSeeker(aimed);
                                break;
                            case 1:
                                // Only the first chaser keeps the aimed target, and each other
                                // chaser takes its own findNearestTarget result. Heading offsets
                                // are degrees in 16.16. Boosted it fires six at ±9, ±18 and ±24.
                                // Otherwise it fires one at level 0, two at ±11 at level 1, three
                                // at 0 and ±11 at level 2, and four at ±9 and ±18 above that.
                                MovingEntity primary = aimed;
                                int shotX = this.fixedX;
                                int shotY = this.fixedY;
                                int shotHeading = this.heading;
                                int damage = this.type.damage[this.level];
                                int searchRange = this.type.ranges[this.level];
                                ObjectVector pending = GameDataStore.getChaserList();
                                if (this.boostTimer > 0) {
                                	pending.add(new Chaser(shotX, shotY, shotHeading - (24 << 16), damage, primary, true));
                                	pending.add(new Chaser(shotX, shotY, shotHeading - (18 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), true));
                                	pending.add(new Chaser(shotX, shotY, shotHeading - (9 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), true));
                                	pending.add(new Chaser(shotX, shotY, shotHeading + (9 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), true));
                                	pending.add(new Chaser(shotX, shotY, shotHeading + (18 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), true));
                                	pending.add(new Chaser(shotX, shotY, shotHeading + (24 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), true));
                                } else if (this.level == 0) {
                                	pending.add(new Chaser(shotX, shotY, shotHeading, damage, primary, false));
                                } else if (this.level == 1) {
                                	pending.add(new Chaser(shotX, shotY, shotHeading - (11 << 16), damage, primary, false));
                                	pending.add(new Chaser(shotX, shotY, shotHeading + (11 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), false));
                                } else if (this.level == 2) {
                                	pending.add(new Chaser(shotX, shotY, shotHeading, damage, primary, false));
                                	pending.add(new Chaser(shotX, shotY, shotHeading - (11 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), false));
                                	pending.add(new Chaser(shotX, shotY, shotHeading + (11 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), false));
                                } else {
                                	pending.add(new Chaser(shotX, shotY, shotHeading - (18 << 16), damage, primary, false));
                                	pending.add(new Chaser(shotX, shotY, shotHeading - (9 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), false));
                                	pending.add(new Chaser(shotX, shotY, shotHeading + (9 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), false));
                                	pending.add(new Chaser(shotX, shotY, shotHeading + (18 << 16), damage, Chaser.findNearestTarget(shotX, shotY, searchRange), false));
                                }
                                break;
                            case 0:
                            	fireAt(aimed);
                                break;
                            }
                        }
                    }
                } else {
                    // When the target leaves range, its follower takes over only if the follower
                    // is in range. Otherwise the next tick searches anew.
                    MovingEntity next;
                    if ((next = MovingEntity.findFollower(this.target)) == null 
                        || !next.isWithinRange(this.fixedX, this.fixedY, range, reach)) {
                        this.target = null;
                    } else {
                        this.target = next;
                    }
                }
            }
        }
        // Runs even when the unit is invalid, and grants 18 XP once when it expires.
        if (this.idleTimer > 0) {
            this.idleTimer -= 20;
            if (this.idleTimer <= 0) {
                this.idleTimer = 0;
                addXp();
            }
        }
    }

    /**
     * Places the seeker 0.9 tile ahead along the snapped heading. attackDelay equals the seeker's
     * flight time, so no new target is chosen until it lands.
     */
    private final void spawnSeeker(MovingEntity target) {
        ObjectVector list = GameDataStore.getSeekerList();
        int damage = this.type.damage[this.level];
        int splashRadius = Seeker.getSplashRadius(this.level);
        // Dividing by ANGLE_STEP and multiplying back quantises the heading before >> 16 turns it
        // into whole degrees below 360.
        int angle = (FixedMathReader.mulFixed(
        		FixedMathReader.divFixed(this.heading, ANGLE_STEP), ANGLE_STEP) >> 16) % 360;

        int[] offset = GeometryUtil.polarOffset(
        		FixedMathReader.divFixed(9, 10), 0, angle);
        Seeker seeker = new Seeker(
        		this.fixedX + offset[0], this.fixedY + offset[1], target.posX, target.posY,
            splashRadius, damage, this.boostTimer > 0);
        list.add(seeker);

        this.attackDelay = seeker.getDuration();
    }

    /**
     * Damage is applied at once, and the sparks are only visual. Units whose imageId is 177 emit
     * one spark half a tile ahead with a 150 ms delay. All others emit two mirrored sparks with a
     * 350 ms delay.
     */
    private final void fireAt(MovingEntity target) {
        this.targetX = target.posX;
        this.targetY = target.posY;
        int angle = (FixedMathReader.mulFixed(
        		FixedMathReader.divFixed(this.heading, ANGLE_STEP), ANGLE_STEP) >> 16) % 360;
        int sparkFill;
        int sparkEdge;
        int dx;
        int dy;
        if (this.boostTimer > 0) {
            sparkFill = 16711904;
            sparkEdge = 12583040;
        } else {
            sparkFill = 8218865;
            sparkEdge = 6113457;
        }
        // Mixes the fill colour with a fixed colour at weight 40, giving the third colour addSpark
        // receives.
        int blended = ColorBlend.blend(16777215, sparkFill, 40);
        
        if (this.type.imageId == 177) {
            dx = FixedMathReader.mulFixed(GeometryUtil.cosTable[angle], 1 << 15);
            dy = FixedMathReader.mulFixed(GeometryUtil.sinTable[angle], 1 << 15);
            EffectManager.addSpark(this.fixedX + dx, this.fixedY + dy, this.targetX, this.targetY,
                    1 << 14, sparkFill, sparkEdge, blended, 208);
            this.attackDelay = 150;
        } else {
            // Offsets of (0.6, 0.3) and (0.6, -0.3) tile, rotated by the angle, place the two
            // sparks on either side of the heading line.
            dx = FixedMathReader.divFixed(6, 10);
            dy = FixedMathReader.divFixed(3, 10);
            int[] offset = GeometryUtil.polarOffset(dx, dy, angle);
            EffectManager.addSpark(this.fixedX + offset[0], this.fixedY + offset[1], this.targetX, this.targetY,
                    1 << 15, sparkFill, sparkEdge, blended, 208);
            int[] mirroredOffset = GeometryUtil.polarOffset(dx, -dy, angle);
            EffectManager.addSpark(this.fixedX + mirroredOffset[0], this.fixedY + mirroredOffset[1],
                    this.targetX, this.targetY, 1 << 15, sparkFill, sparkEdge, blended, 208);
            this.attackDelay = 350;
        }
        target.takeDamage(this.type.damage[this.level]);
    }

    /**
     * Reads the flag array, not the type array used elsewhere, at the tile under the centre.
     */
    public final int getTile() {
        short[] tiles = GameDataStore.getTileFlags();
        return tiles[(this.fixedY >> 16) * LevelLoader.mapWidth + (this.fixedX >> 16)];
    }

    /**
     * Allows up to 100 * maxLevel, but update() trims XP to (maxLevel - 1) * 100 on the next valid
     * tick. Example: with maxLevel 4, XP can briefly reach 400 and then drops to 300.
     */
    private final void addXp() {
        this.xp += 18;
        int max;
        if (this.xp > (max = 100 * this.maxLevel)) {
            this.xp = max;
        }
    }

    /**
     * Uses size * 15 pixels as the unit's extent. The top and bottom limits are shifted by 21
     * pixels.
     */
    public final boolean isOnScreen() {
        int screenX;
        int screenY;
        if ((screenX = PlayField.toScreenX(this.fixedX)) < -(this.type.size * 15 >> 1)
            || (screenY = PlayField.toScreenY(this.fixedY)) < 21 - (this.type.size * 15)
            || screenX - (this.type.size * 15 << 1) >= Viewport.width 
            || screenY - (this.type.size * 15 << 1) >= Viewport.height - 21) {
            return false;
        }
        return true;
    }

    public final void draw() {
        int screenX = PlayField.toScreenX(this.fixedX);
        int screenY = PlayField.toScreenY(this.fixedY);
        int size = this.type.size;
        int color;
        switch (this.type.colorType) {
        case 0:
            color = 3211008;
            break;
        case 1:
            color = 16723968;
            break;
        case 2:
            color = 16760864;
            break;
        case 3:
            color = 4243711;
            break;
        default:
            color = 0;
            break;
        }
        Gfx.setColor(color);
        int half = size * 15 >> 1;
        // The valid state draws image imageId, and the invalid state draws the next image id.
        int frame = this.onValidTile ? this.type.imageId : this.type.imageId + 1;
        int right = screenX + half;
        int top = screenY - half;
        int left = screenX - half;
        int bottom = screenY + half;

        Gfx.drawImage(frame, left, top);

        // Wraps the heading into 0–360, scales it by 32/360 and masks it to 0–31. Example: 90
        // degrees gives index 8.
        int angleIdx = FixedMathReader.mulFixed(MathUtil.wrapAngle(this.heading, 360 << 16),
        		FixedMathReader.divFixed(32, 360)) >> 16 & 31;
        int imgIdx;
        int imgW = Gfx.getImageWidth(imgIdx = this.type.spriteId);
        int imgH = Gfx.getImageHeight(imgIdx);
        // Fills spriteCell with the image offset and region argument for this direction. It is
        // shared scratch, so draws must not overlap.
        GeometryUtil.indexToCell(spriteCell, angleIdx);
        Gfx.drawImageRegion(imgIdx + spriteCell[0],
        		imgW, imgH, spriteCell[1], screenX - (imgW >> 1), screenY - (imgH >> 1));

        // Boosted, the bar shows boostLevels - 1 segments. Otherwise it shows maxLevel - 1.
        int segments = this.boostTimer > 0 ? this.type.boostLevels - 1 : this.maxLevel - 1;
        int barShift = BAR_SHIFTS[this.type.shape];
        int barWidth = BAR_WIDTHS[this.type.shape];
        // The shown XP never exceeds the real XP, e.g. right after a shot lowered XP during a
        // flash.
        if (this.xpShown > this.xp) {
            this.xpShown = this.xp;
        }
        if (this.boostTimer > 0) {
            for (int seg = 0; seg < segments; seg++) {
                int segNum = seg + 1;
                int segColor;
                if (this.boostTimer > 0) {
                    // Cycles 1 to 4, stepping every 128 ms of remaining boost, to pick which
                    // segment is highlighted.
                    int phase = (this.boostTimer >> 7 & 3) + 1;
                    int col = ColorBlend.blend(16711904, 16711872, Platform.randomInt(255));
                    if (phase == segNum) {
                        col = ColorBlend.blend(16777215, col, 32);
                    }

                    if ((segNum == 1 && phase == 3)
                        || (segNum == 3 && phase == 1)) {
                        col = 12583040;
                    }
                    segColor = col;
                } else {
                    segColor = 0;
                }
                Gfx.setColor(segColor);
                // Top segments run left to right, starting three segment widths before the right
                // edge. The bottom ones mirror them from the left edge.
                Gfx.fillRect(right - 3 * (barWidth + 1) + seg * (barWidth + 1),
                		top + 1, barWidth, 3);
                Gfx.fillRect(left + 2 * (barWidth + 1) + barShift - seg * (barWidth + 1),
                		bottom - 3 - 1, barWidth, 3);
            }
        } else {
            for (int seg = 0; seg < segments; seg++) {
                int fillColor;
                // Holds a fill width in pixels, with -1 meaning empty. Example: barWidth 10,
                // displayLevel 2 and xpShown 150. Segment 0 fills all 10 pixels. Segment 1 fills
                // 10 * 50 / 100 = 5, clamped to 1–9. Segment 2 stays empty.
                if (this.displayLevel == 0 || this.displayLevel < seg + 1) {
                    fillColor = -1;
                } else if (this.displayLevel > seg + 1) {
                    fillColor = barWidth;
                } else {
                    fillColor = MathUtil.clamp(barWidth * MathUtil.clamp(this.xpShown - (this.displayLevel - 1) * 100, 0, 100) / 100,
                        1, this.displayLevel >= this.maxLevel - 1
                        		? barWidth : barWidth - 1);
                }
                Gfx.setColor(levelTints[0]);
                Gfx.fillRect(right - 3 * (barWidth + 1) + seg * (barWidth + 1),
                		top + 1, barWidth, 3);
                Gfx.fillRect(left + 2 * (barWidth + 1) + barShift - seg * (barWidth + 1),
                		bottom - 3 - 1, barWidth, 3);
                if (fillColor != -1) {
                    Gfx.setColor(levelTints[1]);
                    Gfx.fillRect(right - 3 * (barWidth + 1) + seg * (barWidth + 1),
                    		top + 1, fillColor, 3);
                    // The bottom bar fills from its right end, which mirrors the top bar.
                    Gfx.fillRect(left + 2 * (barWidth + 1) + barShift - seg * (barWidth + 1) 
                        + (barWidth - fillColor), bottom - 3 - 1, fillColor , 3);
                }
            }
        }
        this.blinkToggle ^= 1;
    }

    /**
     * Stores value, narrowed through byte, into every type tile of the size-by-size footprint. The
     * top-left corner is found from the centre tile minus getRadius().
     */
    public final void fillCells(int value) {
        short[] tiles = GameDataStore.getTileTypes();
        int size = this.type.size;
        int left = (this.fixedX >> 16) - this.getRadius();
        int top = (this.fixedY >> 16) - this.getRadius();

        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                tiles[(top + dy) * LevelLoader.mapWidth + (left + dx)] = (byte) value;
            }
        }
    }

    /**
     * Writes 4 into a separate byte grid over the same footprint fillCells uses.
     */
    public final void markCells(byte[] cells) {
        int size = this.type.size;
        int left = (this.fixedX >> 16) - getRadius();
        int top = (this.fixedY >> 16) - getRadius();

        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                cells[(top + dy) * LevelLoader.mapWidth + (left + dx)] = 4;
            }
        }
    }

    /**
     * Offset from the centre tile to the footprint's top-left corner. Example: size 3 centred on
     * tile 5 starts at tile 4, and size 5 at tile 3.
     */
    public final int getRadius() {
        if (this.type.size > 3) {
            return 2;
        }
        return 1;
    }

    /**
     * Marks the footprint at oldX, oldY with 2 and the current footprint with 4. The position ends
     * unchanged, so the caller sets the new position first.
     */
    public final void moveFrom(int oldX, int oldY) {
    	int savedX = this.fixedX;
    	int savedY = this.fixedY;
        this.fixedX = oldX;
        this.fixedY = oldY;
        fillCells(2);
        this.fixedX = savedX;
        this.fixedY = savedY;
        fillCells(4);
    }

    /**
     * Compares by identity and returns -1 when the unit is not in the list.
     */
    public static int indexOf(Combatant combatant) {
    	ObjectVector list;
        int size = (list = GameDataStore.getCombatantList()).size;
        for (int i = 0; i < size; i++) {
            if ((Combatant) list.get(i) == combatant) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any unit aiming at the lost mover switches to its follower if the follower is in range.
     * Otherwise the unit clears its target and skips one search tick.
     */
    public static final void retarget(MovingEntity lost) {
    	ObjectVector list;
        int size = (list = GameDataStore.getCombatantList()).size;
        for (int i = 0; i < size; i++) {
        	Combatant combatant;
            if ((combatant = (Combatant) list.get(i)).target == lost) {
                MovingEntity next = MovingEntity.findFollower(lost);
                int range = combatant.type.ranges[combatant.level];
                int reach = combatant.type.size << 16 >> 1;
                if (next != null && next.isWithinRange(combatant.fixedX, combatant.fixedY, range, reach)) {
                    combatant.target = next;
                } else {
                    combatant.target = null;
                    combatant.searchEnabled = false;
                }
            }
        }
    }

    // Sprite column and transform scratch reused across draws (filled by GeometryUtil.indexToCell)
	private static int[] spriteCell = new int[2];
	/**
	 * Holds 360/32 in fixed point. spawnSeeker and fireAt use it to quantise the heading before
	 * computing offsets.
	 */
	private static final int ANGLE_STEP = FixedMathReader.divFixed(360, 32);

}
