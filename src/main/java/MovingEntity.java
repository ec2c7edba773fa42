public final class MovingEntity {
    /**
     * Per-tick movement scale in 16.16 fixed point: 20/1000 of a tile per unit of speed.
     */
    private static final int maxSpeed = FixedMathReader.divFixed(20, 1000);
    /**
     * An entity counts as having reached a path node once both axis offsets fall under an eighth
     * of a tile.
     */
    private static final int reachDistance = FixedMathReader.divFixed(1, 8);
    private static final int turnLimit;
    private static final int turnRange;
    public int posX;
    public int posY;
    public int baseSpeed;
    private int pathIndex;
    public int health;
    public EnemyType definition;
    public int waveIndex;
    public int waveOrder;
    private int hitTimer;
    private IntList path;
    private MovingEntity leader;
    private int digCounter;
    private int ticks;
    private int lateralTimer;
    private int axis;
    public int stunTimer;
    private boolean moved;
    private static final int nearRadius;
    private static int[] axisSigns;
    private static final int innerMin;
    private static final int innerMax;
    private static int[] offsetXY;

    static {
        turnLimit = 500;
        // With turnLimit 500 this gives 500 + (250 << 1) / 3 = 666: the deceleration in advance()
        // takes two thirds of the rest of the cycle.
        turnRange = turnLimit + (750 - turnLimit << 1) / 3;
        nearRadius = FixedMathReader.divFixed(1, 20);
        axisSigns = new int[2];
        innerMin = FixedMathReader.divFixed(9, 20);
        // innerMin and innerMax bound the middle tenth of a tile (0.45 to 0.55), where diagonal
        // movers check both side neighbours.
        innerMax = FixedMathReader.divFixed(11, 20);
        offsetXY = new int[2];
    }

    /**
     * The path is copied so later edits to the shared route do not shift this entity's pathIndex;
     * airborne units take a straight path, others a searched one.
     */
    MovingEntity(RouteNode from, RouteNode to, EnemyType definition, MovingEntity leader, int waveIndex, int waveOrder) {
        // Positions are 16.16 fixed point; +32768 centres them on the tile.
        this.posX = (from.tileX << 16) + 32768;
        this.posY = (from.tileY << 16) + 32768;
        this.definition = definition;
        this.health = this.definition.maxHealth;
        this.baseSpeed = this.definition.speed;
        this.path = isAirborne() ? RouteNode.makePath(from, to).copy() : RouteNode.findPath(from, to).copy();
        this.pathIndex = 0;
        this.digCounter = 0;
        this.lateralTimer = 0;
        this.axis = 0;
        this.leader = leader;
        this.waveIndex = waveIndex;
        this.waveOrder = waveOrder;
        this.moved = false;
        this.ticks = 0;
        this.stunTimer = 0;
    }

    public final boolean isAirborne() {
        if (this.definition.movementType == 2) {
            return true;
        }
        return false;
    }

    /**
     * On death the reward shrinks linearly with ticks alive, e.g. rewardScale 10, rewardTime 1000
     * and ticks 400 give 6, and it is clamped at 0 once ticks pass rewardTime.
     */
    public final void takeDamage(int damage) {
        this.health -= damage;
        if (this.health <= 0) {
            PlayField.bonusScore += MathUtil.max(0, (this.definition.rewardScale * (this.definition.rewardTime - this.ticks)) / this.definition.rewardTime);
            this.health = 0;
            MovingEntity self = this;
            // The drop roll is inclusive, so dropChance 0 still drops on a roll of 0.
            if (!PlayField.updateBattleState() && !StageDirector.isSessionActive() && Platform.randomInt(100) <= self.definition.dropChance) {
                ObjectVector embers = GameDataStore.getEmberList();
                // Ember speed is 3.0 to 5.0 tiles in 16.16 (196608 plus up to 131072).
                int velocity = 196608 + Platform.randomInt(131072);
                embers.add(new Ember(self.posX, self.posY, Platform.randomInt(360), velocity));
            }
            if (this.definition.waveSpeed > 0) {
                Wave.setWaveSpeed(this.waveIndex, this.definition.waveSpeed);
            }
            if (this.definition.clearsWave) {
                Wave.removeMovers(this.waveIndex);
            }
            Chaser.releaseTarget(this);
            Combatant.retarget(this);
            ObjectVector list = GameDataStore.getFinishedList();
            // Followers are relinked to this entity's leader before it is added to the visible
            // list, so none keeps pointing at a dead entity.
            removeReferences(this);
            // The membership check stops a second hit on a dead entity from adding it twice.
            if (list.indexOf(this, 0) == -1) {
                list.add(this);
            }
            PlayField.updateBattleState();
            if (isOnScreen()) {
                EffectManager.spawnExplosion(this.posX, this.posY);
                return;
            }
            return;
        }
        // Surviving hits start the flash timer that advance() counts down by 20 per tick.
        this.hitTimer = 100;
    }

    /**
     * limit -1 disables the inner box; otherwise a point inside the limit square on both axes is
     * excluded, making the test a ring.
     */
    public final boolean isWithinRange(int x, int y, int range, int limit) {
        int dx = FixedMathReader.absFixed(x - this.posX);
        int dy = FixedMathReader.absFixed(y - this.posY);
        if (limit != -1 && dx < limit && dy < limit) {
            return false;
        }
        if (FixedMathReader.mulFixed(dx, dx) + FixedMathReader.mulFixed(dy, dy) < FixedMathReader.mulFixed(range, range)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the last path segment is finished; path must hold at least pathIndex
     * + 2 entries.
     */
    public final boolean advance() {
        RouteNode from = RouteNode.getByIndex(this.path.get(this.pathIndex));
        RouteNode to = RouteNode.getByIndex(this.path.get(this.pathIndex + 1));
        if (this.hitTimer > 0) {
            this.hitTimer -= 20;
            if (this.hitTimer < 0) {
                this.hitTimer = 0;
            }
        }
        if (isAirborne()) {
            int newX = this.posX;
            int newY = this.posY;
            RouteNode next = to;
            int px = newX;
            int py = newY;
            MovingEntity self = this;
            int tx = (next.tileX << 16) + 32768;
            int ty = (next.tileY << 16) + 32768;
            int dx = FixedMathReader.absFixed(px - tx);
            int dy = FixedMathReader.absFixed(py - ty);
            // Axes within nearRadius of the target count as aligned, which prevents jitter around
            // the node centre.
            int sx = (dx < nearRadius ? 0 : px < tx ? 1 : -1) * 1;
            int sy = (dy < nearRadius ? 0 : py < ty ? 1 : -1) * 1;
            // A stun doubles the base speed here rather than slowing the entity.
            int step = self.stunTimer > 0 ? self.baseSpeed << 1 : self.baseSpeed;
            int step2 = FixedMathReader.mulFixed(step, maxSpeed);
            if ((sx == 0 ? 0 : 1) != 0 && (sy == 0 ? 0 : 1) != 0) {
                // Diagonal flight moves along one axis at a time for a random distance.
                if (self.lateralTimer == 0) {
                    MovingEntity alias = self;
                    if (self.axis == 0) {
                        alias.axis = Platform.randomInt(2) == 0 ? 1 : 2;
                    } else {
                        alias.axis = alias.axis == 1 ? 2 : 1;
                    }
                    int dist = self.axis == 1 ? dx : dy;
                    // The leg length is drawn from a quarter to two thirds of the remaining
                    // distance on the chosen axis.
                    int half = MathUtil.max(dist >> 2, 1);
                    int span = MathUtil.max(MathUtil.max((dist << 1) / 3, 1) - half, 0);
                    if (span > 0) {
                        self.lateralTimer = half + Platform.randomInt(span);
                    } else {
                        self.lateralTimer = 0;
                    }
                }
                int move;
                if (self.axis == 1) {
                    move = sx * step2;
                    px = self.posX + move;
                    py = self.posY;
                } else if (self.axis == 2) {
                    move = sy * step2;
                    px = self.posX;
                    py = self.posY + move;
                } else {
                    move = 0;
                    px = 0;
                    py = 0;
                }
                if (self.axis != 0) {
                    // lateralTimer is reduced by the length of the move, whichever way it goes.
                    self.lateralTimer -= MathUtil.abs(move);
                    if (self.lateralTimer <= 0) {
                        self.lateralTimer = 0;
                    }
                }
            } else {
                px = self.posX + (sx * step2);
                py = self.posY + (sy * step2);
            }
            self.posX = px;
            self.posY = py;
            this.moved = true;
        } else {
            RouteNode next2 = to;
            RouteNode cur = from;
            MovingEntity self2 = this;
            int curX = (cur.tileX << 16) + 32768;
            int curY = (cur.tileY << 16) + 32768;
            int nextX = (next2.tileX << 16) + 32768;
            int nextY = (next2.tileY << 16) + 32768;
            int dx2 = FixedMathReader.absFixed(self2.posX - nextX);
            int dy2 = FixedMathReader.absFixed(self2.posY - nextY);
            // The "near" test uses a full-tile box, coarser than reachDistance.
            boolean near = dx2 < 65536 && dy2 < 65536;
            // Ground direction comes from the segment endpoints, not from the current position, so
            // a unit stays on its grid line.
            int dxSign = curX == nextX ? 0 : curX < nextX ? 1 : -1;
            int dySign = curY == nextY ? 0 : curY < nextY ? 1 : -1;
            boolean curving = self2.definition.movementType == 1;
            int stepSpeed = FixedMathReader.mulFixed(self2.stunTimer > 0 ? self2.baseSpeed << 1 : self2.baseSpeed, maxSpeed);
            int stepSpeed2 = stepSpeed;
            if (curving) {
                MovingEntity alias2 = self2;
                int stepSpeed3 = FixedMathReader.mulFixed((self2.stunTimer > 0 ? alias2.definition.speed << 1 : alias2.definition.speed) << 1, maxSpeed);
                // Curving movers run a 750-tick cycle: accelerate quadratically for the first 500
                // ticks, slow down to a stop by turnRange, then stand still for the remainder.
                int cycle = alias2.ticks % 750;
                if (cycle < turnLimit) {
                    int t = FixedMathReader.divFixed(cycle, turnLimit);
                    stepSpeed2 = FixedMathReader.mulFixed(FixedMathReader.mulFixed(t, t), stepSpeed3);
                } else if (cycle >= turnLimit && cycle < turnRange) {
                    stepSpeed2 = FixedMathReader.mulFixed(65536 - FixedMathReader.divFixed(cycle - turnLimit, turnRange - turnLimit), stepSpeed3);
                } else {
                    stepSpeed2 = 0;
                }
            }
            if ((dxSign == 0 ? 0 : 1) != 0 && (dySign == 0 ? 0 : 1) != 0) {
                // Diagonal steps are scaled by about 0.707 so that diagonal speed matches straight
                // speed.
                stepSpeed2 = FixedMathReader.mulFixed(stepSpeed2, FixedMathReader.divFixed(707, 1000));
            }
            int newX2 = self2.posX + (dxSign * stepSpeed2);
            int newY2 = self2.posY + (dySign * stepSpeed2);
            int curTileX = self2.posX >> 16;
            int curTileY = self2.posY >> 16;
            // The look-ahead tile uses the uncurved speed, so digging checks do not stall while a
            // curving mover pauses.
            int aheadTileX = (self2.posX + (dxSign * stepSpeed)) >> 16;
            int aheadTileY = (self2.posY + (dySign * stepSpeed)) >> 16;
            MovingEntity alias3 = self2;
            ObjectVector list = GameDataStore.getCombatantList();
            int idx = 0;
            // Index increments only when nothing is removed, because removeAt shifts the next
            // element into the current slot.
            while (idx < list.size) {
                Combatant combatant = (Combatant) list.get(idx);
                int half2 = (combatant.type.size << 16) >> 1;
                int cx = combatant.fixedX;
                int cy = combatant.fixedY;
                // A combatant is triggered when this entity lies strictly inside its square of
                // side size tiles.
                if (alias3.posX <= cx - half2 || alias3.posX >= cx + half2 || alias3.posY <= cy - half2 || alias3.posY >= cy + half2) {
                    idx++;
                } else {
                    EffectManager.spawnExplosion(cx, cy);
                    combatant.fillCells(combatant.touchesBlocker() ? 2 : 0);
                    list.removeAt(idx);
                }
            }
            boolean nearTarget = near;
            int stepY = dySign;
            int stepX = dxSign;
            int aheadY = aheadTileY;
            int aheadX = aheadTileX;
            int cellY = curTileY;
            int cellX = curTileX;
            MovingEntity self3 = self2;
            boolean dugTile = false;
            if (self3.definition.canDig) {
                short[] tiles = GameDataStore.getTileTypes();
                if (stepX != 0 || stepY != 0) {
                    boolean orthogonal = stepX == 0 || stepY == 0;
                    if (tiles[(aheadY * LevelLoader.mapWidth) + aheadX] == 1) {
                        self3.digCounter += self3.definition.strength;
                        // Digging removes a tile once accumulated strength reaches 12; with
                        // strength 4 that takes three ticks.
                        if (self3.digCounter >= 12) {
                            self3.digCounter = 0;
                            tiles[(aheadY * LevelLoader.mapWidth) + aheadX] = 0;
                            EffectManager.flashCell(aheadX, aheadY);
                            PlayField.needsRebuild = true;
                            if (StageDirector.isSessionActive()) {
                                StageDirector.notifyTileDug();
                            }
                        }
                        dugTile = true;
                    } else if (!orthogonal && !nearTarget) {
                        int offX = self3.posX - (cellX << 16);
                        int offY = self3.posY - (cellY << 16);
                        if (offX > innerMin && offX < innerMax && offY > innerMin && offY < innerMax) {
                            boolean verticalBlocked = tiles[((cellY + stepY) * LevelLoader.mapWidth) + cellX] == 1;
                            boolean horizontalBlocked = tiles[(cellY * LevelLoader.mapWidth) + cellX + stepX] == 1;
                            if (verticalBlocked || horizontalBlocked) {
                                self3.digCounter += self3.definition.strength;
                                if (self3.digCounter >= 12) {
                                    self3.digCounter = 0;
                                    if (verticalBlocked) {
                                        tiles[((cellY + stepY) * LevelLoader.mapWidth) + cellX] = 0;
                                        EffectManager.flashCell(cellX, cellY + stepY);
                                        if (StageDirector.isSessionActive()) {
                                            StageDirector.notifyTileDug();
                                        }
                                    }
                                    if (horizontalBlocked) {
                                        tiles[(cellY * LevelLoader.mapWidth) + cellX + stepX] = 0;
                                        EffectManager.flashCell(cellX + stepX, cellY);
                                        if (StageDirector.isSessionActive()) {
                                            StageDirector.notifyTileDug();
                                        }
                                    }
                                    PlayField.needsRebuild = true;
                                }
                                dugTile = true;
                            }
                        }
                    }
                }
            }
            if (!dugTile) {
                // Curving followers keep a gap whose squared distance is 0.25 (half a tile);
                // others use a squared distance of 2.
                int hitRadius = curving ? FixedMathReader.mulFixed(32768, 32768) : 131072;
                if (self3.leader != null) {
                    MovingEntity lead = self3.leader;
                    // axisSigns is a shared static buffer, so this entity's signs are copied out
                    // before the leader's call overwrites them.
                    self3.updateAxisSigns();
                    int dx3 = axisSigns[0];
                    int dy3 = axisSigns[1];
                    lead.updateAxisSigns();
                    boolean sameHeading = dx3 == axisSigns[0] && dy3 == axisSigns[1];
                    if (sameHeading && Wave.findByIndex(self3.waveIndex).matchesRoute(Wave.findByIndex(self3.leader.waveIndex))) {
                        // The distance to the leader is kept apart from dxSign and dySign, which
                        // queueTiles takes afterwards.
                        int gapX = FixedMathReader.absFixed(self3.posX - self3.leader.posX);
                        int gapY = FixedMathReader.absFixed(self3.posY - self3.leader.posY);
                        if (FixedMathReader.mulFixed(gapX, gapX) + FixedMathReader.mulFixed(gapY, gapY) < hitRadius) {
                            newX2 = self3.posX;
                            newY2 = self3.posY;
                        }
                    }
                }
                // Once set, moved stays true; draw and drawHealthBar skip entities that have never
                // moved.
                if (!self3.moved) {
                    self3.moved = self3.posX != newX2 || self3.posY != newY2;
                }
                self3.posX = newX2;
                self3.posY = newY2;
                self3.digCounter = 0;
            }
            self3.queueTiles(curTileX, curTileY, dxSign, dySign);
        }
        int toX = (to.tileX << 16) + 32768;
        int toY = (to.tileY << 16) + 32768;
        int dx4 = FixedMathReader.absFixed(this.posX - toX);
        int dy4 = FixedMathReader.absFixed(this.posY - toY);
        if (dx4 < reachDistance && dy4 < reachDistance) {
            // Reaching the penultimate index means the final node has been reached, so the entity
            // leaves the path.
            if (this.pathIndex + 1 >= this.path.size() - 1) {
                Chaser.releaseTarget(this);
                Combatant.retarget(this);
                if (PlayField.getLives() > 0) {
                    PlayField.loseLife();
                    if (PlayField.getLives() <= 0) {
                        to.activate();
                    }
                }
                return true;
            }
            this.pathIndex++;
            // Snapping to the node centre keeps rounding error from building up across segments.
            this.posX = toX;
            this.posY = toY;
        }
        if (this.definition.movementType == 1 && this.leader != null) {
            // Curving followers run 75 ticks behind the leader, so their movement cycle trails the
            // leader's.
            this.ticks = this.leader.ticks - 75;
        } else {
            this.ticks += 20;
        }
        if (this.stunTimer > 0) {
            this.stunTimer -= 20;
            if (this.stunTimer <= 0) {
                this.stunTimer = 0;
            }
        }
        return false;
    }

    private void updateAxisSigns() {
        RouteNode from = RouteNode.getByIndex(this.path.get(this.pathIndex));
        RouteNode to = RouteNode.getByIndex(this.path.get(this.pathIndex + 1));
        int fromX = (from.tileX << 16) + 32768;
        int fromY = (from.tileY << 16) + 32768;
        int toX = (to.tileX << 16) + 32768;
        int toY = (to.tileY << 16) + 32768;
        int sx = (fromX == toX ? 0 : fromX < toX ? 1 : -1) * 1;
        int sy = (fromY == toY ? 0 : fromY < toY ? 1 : -1) * 1;
        axisSigns[0] = sx;
        axisSigns[1] = sy;
    }

    /**
     * Removes the current cell, and near a diagonal's cell centre both side cells, from the pending
     * fills.
     */
    private void queueTiles(int tileX, int tileY, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        boolean orthogonal = (dx == 0 && dy != 0) || (dx != 0 && dy == 0);
        ObjectVector fills = PlayField.getPendingFills();
        PathNode node = PathNode.findAt(tileX, tileY);
        if (node != null) {
            fills.remove(node);
        }
        if (!orthogonal) {
            int offX = this.posX - (tileX << 16);
            int offY = this.posY - (tileY << 16);
            if (offX > innerMin && offX < innerMax && offY > innerMin && offY < innerMax) {
                PathNode vertical = PathNode.findAt(tileX, tileY + dy);
                if (vertical != null) {
                    fills.remove(vertical);
                }
                PathNode horizontal = PathNode.findAt(tileX + dx, tileY);
                if (horizontal != null) {
                    fills.remove(horizontal);
                }
            }
        }
    }

    public final boolean isOnScreen() {
        int screenX = PlayField.toScreenX(this.posX);
        int screenY = PlayField.toScreenY(this.posY);
        int spriteId = this.definition.spriteId;
        int w2 = Gfx.getImageWidth(spriteId);
        int h2 = Gfx.getImageHeight(spriteId);
        // The 21-pixel margins keep the top and bottom bands of the viewport out of the visibility
        // test.
        if (screenX >= (-(w2 >> 1)) && screenY >= 21 - (h2 >> 1) && screenX - (w2 >> 1) < Viewport.width && screenY - (h2 >> 1) < Viewport.height - 21) {
            return true;
        }
        return false;
    }

    public final void draw() {
        if (!this.moved) {
            return;
        }
        boolean animated = this.definition.frameCount > 1;
        int frames = this.definition.frameCount << 3;
        // The mask assumes frameCount << 3 is a power of two; frames advance once every 16 ticks.
        int frame = animated ? (this.ticks >> 4) & (frames - 1) : 0;
        if (animated) {
            GeometryUtil.gridToCell(offsetXY, frame, this.definition.frameCount);
        }
        int spriteId = animated ? this.definition.spriteId + offsetXY[0] : this.definition.spriteId;
        int flip = animated ? offsetXY[1] : 0;
        int screenX = PlayField.toScreenX(this.posX);
        int screenY = PlayField.toScreenY(this.posY);
        int w = Gfx.getImageWidth(spriteId);
        int h = Gfx.getImageHeight(spriteId);
        // While hit, the sprite that lies frameCount entries later is drawn first, beneath the
        // normal one.
        if (this.hitTimer > 0) {
            int w2 = Gfx.getImageWidth(spriteId + this.definition.frameCount);
            int h2 = Gfx.getImageHeight(spriteId + this.definition.frameCount);
            Gfx.drawImageRegion(spriteId + this.definition.frameCount, w2, h2, flip, screenX - (w2 >> 1), screenY - (h2 >> 1));
        }
        Gfx.drawImageRegion(spriteId, w, h, flip, screenX - (w >> 1), screenY - (h >> 1));
    }

    public final void drawHealthBar() {
        if (!this.moved) {
            return;
        }
        boolean special = this.definition.spriteId == 133;
        if (this.definition.spriteId == 135) {
            return;
        }
        // A maxHealth of 0 would divide by zero here.
        int healthRatio = FixedMathReader.divFixed(this.health, this.definition.maxHealth);
        int screenX = PlayField.toScreenX(this.posX);
        int screenY = PlayField.toScreenY(this.posY);
        int barW = special ? 22 : 15;
        int spriteW = Gfx.getImageWidth(this.definition.spriteId);
        int barY = special ? (screenY - (spriteW >> 1)) - 3 : screenY + (spriteW >> 1);
        int fillW = FixedMathReader.mulFixed(barW << 16, healthRatio) >> 16;
        // A living entity always shows at least 2 pixels of fill, even when the ratio rounds down
        // to 0.
        if (fillW < 2 && this.health > 0) {
            fillW = 2;
        }
        Gfx.setColor(4194304);
        Gfx.fillRect(screenX - (barW >> 1), barY, barW, 3);
        Gfx.setColor(3211008);
        Gfx.fillRect(screenX - (barW >> 1), barY, fillW, 3);
        Gfx.setColor(4227072);
        Gfx.drawRect(screenX - (barW >> 1), barY, barW, 3);
    }

    /**
     * Leaders are spliced out, so a follower chain survives the loss of a middle member.
     */
    public static void removeReferences(MovingEntity gone) {
        ObjectVector list;
        int n = (list = GameDataStore.getWaveList()).size;
        for (int i = 0; i < n; i++) {
            Wave ship;
            if ((ship = (Wave) list.get(i)).lastMover == gone) {
                ship.lastMover = null;
            }
        }
        ObjectVector list2;
        int n2 = (list2 = GameDataStore.getMoverList()).size;
        for (int i2 = 0; i2 < n2; i2++) {
            MovingEntity other;
            if ((other = (MovingEntity) list2.get(i2)).leader == gone) {
                other.leader = gone.leader;
            }
        }
    }

    /**
     * Only ground entities within one tile on both axes of the tile centre count.
     */
    public static boolean hasEnemyAt(int x, int y) {
        int wx = (x << 16) + 32768;
        int wy = (y << 16) + 32768;
        ObjectVector list;
        int n = (list = GameDataStore.getMoverList()).size;
        for (int i = 0; i < n; i++) {
            MovingEntity other;
            if (!(other = (MovingEntity) list.get(i)).isAirborne()) {
                int dx = FixedMathReader.absFixed(other.posX - wx);
                int dy = FixedMathReader.absFixed(other.posY - wy);
                if (dx < 65536 && dy < 65536) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first follower in list order; a leader with several followers yields only one.
     */
    public static MovingEntity findFollower(MovingEntity lead) {
        ObjectVector list;
        int n = (list = GameDataStore.getMoverList()).size;
        for (int i = 0; i < n; i++) {
            MovingEntity f;
            if ((f = (MovingEntity) list.get(i)).leader == lead) {
                return f;
            }
        }
        return null;
    }
}
