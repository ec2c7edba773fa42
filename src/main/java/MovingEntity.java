/**
 * Moves one enemy along a route of tile nodes in 16.16 fixed-point coordinates, one 20-unit tick
 * per advance call. Airborne movers fly toward the next node and zig-zag on diagonals. Ground
 * movers follow the segment direction, trigger combatants they enter, dig through blocking tiles,
 * keep a gap behind a leader and clear pending fills under them. takeDamage handles death, reward
 * and clean-up, and the static helpers scan the shared mover and wave lists. axisSigns and
 * offsetXY are static scratch arrays that each filling call overwrites.
 */
public final class MovingEntity {
    /**
     * 0.02 in fixed point, scaling a speed per 1000 time units down to one 20-unit tick.
     */
    private static final int tickScale = FixedMathReader.divFixed(20, 1000);
    /**
     * An entity counts as having reached a route node once both axis offsets fall under an eighth
     * of a tile.
     */
    private static final int reachDistance = FixedMathReader.divFixed(1, 8);
    /**
     * Length of the speed-up phase of the 750-tick pulse cycle in advance.
     */
    private static final int accelTicks;
    private static final int stopTicks;
    public int posX;
    public int posY;
    public int baseSpeed;
    /**
     * Index in path of the node being left; pathIndex + 1 is the target, so it must stay below
     * path.size() - 1.
     */
    private int pathIndex;
    public int health;
    public EnemyType definition;
    public int waveIndex;
    public int waveOrder;
    /**
     * Set to 100 by a hit that does not kill and cut by 20 per advance, so the hit sprite shows
     * for five ticks.
     */
    private int hitTimer;
    private IntList path;
    /**
     * Mover that this one keeps a gap behind; removeReferences re-links it when the leader is
     * removed.
     */
    private MovingEntity leader;
    /**
     * Dig progress: strength is added on each blocked tick and a tile is cleared at 12, so
     * strength 5 needs three ticks.
     */
    private int digCounter;
    /**
     * Time alive, advanced 20 per tick; drives the pulse cycle, the animation frame and the death
     * reward.
     */
    private int ticks;
    /**
     * Distance still to fly on the current axis during a diagonal; 0 means a new axis is picked.
     */
    private int lateralTimer;
    /**
     * 0 before the first diagonal, then 1 for moving along x and 2 for moving along y.
     */
    private int axis;
    /**
     * While positive, movement speed is doubled; it counts down by 20 per advance.
     */
    public int stunTimer;
    /**
     * False until the first change of position; draw and drawHealthBar skip the entity until then.
     */
    private boolean moved;
    /**
     * An airborne mover counts as aligned with its target on an axis within 1/20 of a tile.
     */
    private static final int nearRadius;
    /**
     * Filled by updateAxisSigns for every instance: x sign, then y sign of the current segment.
     */
    private static int[] axisSigns;
    /**
     * innerMin and innerMax bound the middle band of a cell, 0.45 to 0.55 of a tile, where
     * diagonal digging and fill removal also check side cells.
     */
    private static final int innerMin;
    private static final int innerMax;
    /**
     * Filled by gridToCell for draw: a sprite offset, then a drawing transform.
     */
    private static int[] offsetXY;

    static {
        accelTicks = 500;
        // With accelTicks 500 this gives 500 + (250 << 1) / 3 = 666: the deceleration in advance()
        // takes two thirds of the rest of the cycle.
        stopTicks = accelTicks + (750 - accelTicks << 1) / 3;
        nearRadius = FixedMathReader.divFixed(1, 20);
        axisSigns = new int[2];
        innerMin = FixedMathReader.divFixed(9, 20);
        innerMax = FixedMathReader.divFixed(11, 20);
        offsetXY = new int[2];
    }

    MovingEntity(RouteNode from, RouteNode to, EnemyType definition, MovingEntity leader, int waveIndex, int waveOrder) {
        // Positions are 16.16 fixed point; +32768 centres them on the tile.
        this.posX = (from.tileX << 16) + 32768;
        this.posY = (from.tileY << 16) + 32768;
        this.definition = definition;
        this.health = this.definition.maxHealth;
        this.baseSpeed = this.definition.speed;
        // Airborne movers take their route from makePath, ground movers from findPath.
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
            // An ember drops only when updateBattleState returns false, no StageDirector session
            // is active and randomInt(100) is at most dropChance.
            if (!PlayField.updateBattleState() && !StageDirector.isSessionActive() && Platform.randomInt(100) <= this.definition.dropChance) {
                ObjectVector embers = GameDataStore.getEmberList();
                // 3.0 in 16.16 plus a random part bounded by 2.0.
                int velocity = 196608 + Platform.randomInt(131072);
                embers.add(new Ember(this.posX, this.posY, Platform.randomInt(360), velocity));
            }
            if (this.definition.waveSpeed > 0) {
                Wave.setWaveSpeed(this.waveIndex, this.definition.waveSpeed);
            }
            if (this.definition.clearsWave) {
                Wave.removeMovers(this.waveIndex);
            }
            // Chasers, combatants, waves and followers drop their links to this entity before it
            // is queued as finished.
            Chaser.releaseTarget(this);
            Combatant.retarget(this);
            ObjectVector list = GameDataStore.getFinishedList();
            removeReferences(this);
            // Further damage after death passes the health check again, so the list is checked to
            // avoid adding this entity twice.
            if (list.indexOf(this, 0) == -1) {
                list.add(this);
            }
            PlayField.updateBattleState();
            // The explosion is drawn only when the sprite overlaps the visible area.
            if (isOnScreen()) {
                EffectManager.spawnExplosion(this.posX, this.posY);
                return;
            }
            return;
        }
        this.hitTimer = 100;
    }

    /**
     * Squared-distance test against range; a limit of -1 turns off the inner square. In tiles,
     * range 2 with dx 1 and dy 1 gives 2 < 4, which is true, but limit 1.5 puts both offsets
     * inside the square, so the result is false.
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
     * Runs one tick of movement; returns true when the entity reaches the last node of its path,
     * otherwise false.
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
            int px = this.posX;
            int py = this.posY;
            int tx = (to.tileX << 16) + 32768;
            int ty = (to.tileY << 16) + 32768;
            int dx = FixedMathReader.absFixed(px - tx);
            int dy = FixedMathReader.absFixed(py - ty);
            // A sign is 0 once that axis is within nearRadius of the target, so the flyer stops
            // moving on an aligned axis.
            int sx = (dx < nearRadius ? 0 : px < tx ? 1 : -1) * 1;
            int sy = (dy < nearRadius ? 0 : py < ty ? 1 : -1) * 1;
            int speed = this.stunTimer > 0 ? this.baseSpeed << 1 : this.baseSpeed;
            // Speed 5.0 gives a step of 0.1 tile per tick, and 0.2 while stunTimer is positive.
            int step = FixedMathReader.mulFixed(speed, tickScale);
            if ((sx == 0 ? 0 : 1) != 0 && (sy == 0 ? 0 : 1) != 0) {
                // Diagonal flight moves along one axis at a time for a random distance.
                if (this.lateralTimer == 0) {
                    // The first axis is random; after that the axis alternates each time
                    // lateralTimer runs out.
                    if (this.axis == 0) {
                        this.axis = Platform.randomInt(2) == 0 ? 1 : 2;
                    } else {
                        this.axis = this.axis == 1 ? 2 : 1;
                    }
                    int dist = this.axis == 1 ? dx : dy;
                    // The leg runs from a quarter to two thirds of the distance left on the new
                    // axis; dist 3.0 gives 0.75 plus randomInt(1.25). A span of 0 leaves
                    // lateralTimer at 0, so the axis flips again on the next tick.
                    int half = MathUtil.max(dist >> 2, 1);
                    int span = MathUtil.max(MathUtil.max((dist << 1) / 3, 1) - half, 0);
                    if (span > 0) {
                        this.lateralTimer = half + Platform.randomInt(span);
                    } else {
                        this.lateralTimer = 0;
                    }
                }
                int move;
                if (this.axis == 1) {
                    move = sx * step;
                    px = this.posX + move;
                    py = this.posY;
                } else if (this.axis == 2) {
                    move = sy * step;
                    px = this.posX;
                    py = this.posY + move;
                } else {
                    move = 0;
                    px = 0;
                    py = 0;
                }
                if (this.axis != 0) {
                    // lateralTimer is reduced by the length of the move, whichever way it goes.
                    this.lateralTimer -= MathUtil.abs(move);
                    if (this.lateralTimer <= 0) {
                        this.lateralTimer = 0;
                    }
                }
            } else {
                // Aligned on one axis, the flyer moves on the other; with both signs 0 it stays in
                // place.
                px = this.posX + (sx * step);
                py = this.posY + (sy * step);
            }
            this.posX = px;
            this.posY = py;
            this.moved = true;
        } else {
            // The direction comes from the segment's end points, not the current position, so
            // drift is corrected by the snap to the node centre further down.
            int curX = (from.tileX << 16) + 32768;
            int curY = (from.tileY << 16) + 32768;
            int nextX = (to.tileX << 16) + 32768;
            int nextY = (to.tileY << 16) + 32768;
            int dx = FixedMathReader.absFixed(this.posX - nextX);
            int dy = FixedMathReader.absFixed(this.posY - nextY);
            // near means within one tile of the target on both axes; it rules out corner digging.
            boolean near = dx < 65536 && dy < 65536;
            int dxSign = curX == nextX ? 0 : curX < nextX ? 1 : -1;
            int dySign = curY == nextY ? 0 : curY < nextY ? 1 : -1;
            boolean pulsing = this.definition.movementType == 1;
            int stepSpeed = FixedMathReader.mulFixed(this.stunTimer > 0 ? this.baseSpeed << 1 : this.baseSpeed, tickScale);
            int moveSpeed = stepSpeed;
            if (pulsing) {
                // Peak pulse speed is twice definition.speed and ignores baseSpeed. At cycle 250,
                // t is 0.5 and moveSpeed is 0.25 of the peak; at cycle 583 the slowdown is half
                // done, giving 0.5 of the peak.
                int pulseSpeed = FixedMathReader.mulFixed((this.stunTimer > 0 ? this.definition.speed << 1 : this.definition.speed) << 1, tickScale);
                // Pulsing movers run a 750-tick cycle: accelerate quadratically for the first 500
                // ticks, slow down to a stop by stopTicks, then stand still for the remainder.
                int cycle = this.ticks % 750;
                if (cycle < accelTicks) {
                    int t = FixedMathReader.divFixed(cycle, accelTicks);
                    moveSpeed = FixedMathReader.mulFixed(FixedMathReader.mulFixed(t, t), pulseSpeed);
                } else if (cycle >= accelTicks && cycle < stopTicks) {
                    moveSpeed = FixedMathReader.mulFixed(65536 - FixedMathReader.divFixed(cycle - accelTicks, stopTicks - accelTicks), pulseSpeed);
                } else {
                    moveSpeed = 0;
                }
            }
            if ((dxSign == 0 ? 0 : 1) != 0 && (dySign == 0 ? 0 : 1) != 0) {
                // 0.707 is about 1/sqrt(2), so a diagonal move covers the same distance per tick
                // as an orthogonal one.
                moveSpeed = FixedMathReader.mulFixed(moveSpeed, FixedMathReader.divFixed(707, 1000));
            }
            int newX = this.posX + (dxSign * moveSpeed);
            int newY = this.posY + (dySign * moveSpeed);
            int curTileX = this.posX >> 16;
            int curTileY = this.posY >> 16;
            // The look-ahead tile uses the unpulsed speed, so digging checks do not stall while a
            // pulsing mover pauses.
            int aheadTileX = (this.posX + (dxSign * stepSpeed)) >> 16;
            int aheadTileY = (this.posY + (dySign * stepSpeed)) >> 16;
            // A removed combatant is not followed by idx++, so the element shifted into its slot
            // is checked next; a size of 2 gives half as 1.0 tile.
            ObjectVector list = GameDataStore.getCombatantList();
            int idx = 0;
            while (idx < list.size) {
                Combatant combatant = (Combatant) list.get(idx);
                int half = (combatant.type.size << 16) >> 1;
                int cx = combatant.fixedX;
                int cy = combatant.fixedY;
                // A combatant is triggered when this entity lies strictly inside its square of
                // side size tiles.
                if (this.posX <= cx - half || this.posX >= cx + half || this.posY <= cy - half || this.posY >= cy + half) {
                    idx++;
                } else {
                    EffectManager.spawnExplosion(cx, cy);
                    combatant.fillCells(combatant.touchesBlocker() ? 2 : 0);
                    list.removeAt(idx);
                }
            }
            boolean dugTile = false;
            // A blocking tile (type 1) ahead holds the mover in place until it is dug out; tiles
            // are stored row-major with mapWidth columns.
            if (this.definition.canDig) {
                short[] tiles = GameDataStore.getTileTypes();
                if (dxSign != 0 || dySign != 0) {
                    boolean orthogonal = dxSign == 0 || dySign == 0;
                    if (tiles[(aheadTileY * LevelLoader.mapWidth) + aheadTileX] == 1) {
                        this.digCounter += this.definition.strength;
                        if (this.digCounter >= 12) {
                            this.digCounter = 0;
                            tiles[(aheadTileY * LevelLoader.mapWidth) + aheadTileX] = 0;
                            EffectManager.flashCell(aheadTileX, aheadTileY);
                            PlayField.needsRebuild = true;
                            if (StageDirector.isSessionActive()) {
                                StageDirector.notifyTileDug();
                            }
                        }
                        dugTile = true;
                    } else if (!orthogonal && !near) {
                        int offX = this.posX - (curTileX << 16);
                        int offY = this.posY - (curTileY << 16);
                        if (offX > innerMin && offX < innerMax && offY > innerMin && offY < innerMax) {
                            boolean verticalBlocked = tiles[((curTileY + dySign) * LevelLoader.mapWidth) + curTileX] == 1;
                            boolean horizontalBlocked = tiles[(curTileY * LevelLoader.mapWidth) + curTileX + dxSign] == 1;
                            if (verticalBlocked || horizontalBlocked) {
                                this.digCounter += this.definition.strength;
                                if (this.digCounter >= 12) {
                                    this.digCounter = 0;
                                    if (verticalBlocked) {
                                        tiles[((curTileY + dySign) * LevelLoader.mapWidth) + curTileX] = 0;
                                        EffectManager.flashCell(curTileX, curTileY + dySign);
                                        if (StageDirector.isSessionActive()) {
                                            StageDirector.notifyTileDug();
                                        }
                                    }
                                    if (horizontalBlocked) {
                                        tiles[(curTileY * LevelLoader.mapWidth) + curTileX + dxSign] = 0;
                                        EffectManager.flashCell(curTileX + dxSign, curTileY);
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
                // Pulsing followers keep a gap whose squared distance is 0.25 (half a tile);
                // others use a squared distance of 2.
                int followGap = pulsing ? FixedMathReader.mulFixed(32768, 32768) : 131072;
                if (this.leader != null) {
                    MovingEntity lead = this.leader;
                    // axisSigns is shared, so this entity's signs are read before the leader's
                    // call overwrites them.
                    this.updateAxisSigns();
                    int ownSignX = axisSigns[0];
                    int ownSignY = axisSigns[1];
                    lead.updateAxisSigns();
                    boolean sameHeading = ownSignX == axisSigns[0] && ownSignY == axisSigns[1];
                    if (sameHeading && Wave.findByIndex(this.waveIndex).matchesRoute(Wave.findByIndex(this.leader.waveIndex))) {
                        // The distance to the leader is kept apart from dxSign and dySign, which
                        // removeFillsUnder takes afterwards.
                        int gapX = FixedMathReader.absFixed(this.posX - this.leader.posX);
                        int gapY = FixedMathReader.absFixed(this.posY - this.leader.posY);
                        // Too close to a leader with the same heading on a matching route: the
                        // move is dropped for this tick.
                        if (FixedMathReader.mulFixed(gapX, gapX) + FixedMathReader.mulFixed(gapY, gapY) < followGap) {
                            newX = this.posX;
                            newY = this.posY;
                        }
                    }
                }
                // moved turns true on the first change of position and is not reset after that.
                if (!this.moved) {
                    this.moved = this.posX != newX || this.posY != newY;
                }
                this.posX = newX;
                this.posY = newY;
                // A tick not spent digging discards partial dig progress.
                this.digCounter = 0;
            }
            // Passes the tile held before this tick's move.
            this.removeFillsUnder(curTileX, curTileY, dxSign, dySign);
        }
        int toX = (to.tileX << 16) + 32768;
        int toY = (to.tileY << 16) + 32768;
        int dx = FixedMathReader.absFixed(this.posX - toX);
        int dy = FixedMathReader.absFixed(this.posY - toY);
        // The reach test runs for both movement kinds and measures against the target centre.
        if (dx < reachDistance && dy < reachDistance) {
            // The target is the last node, so the entity has escaped. A life is taken if any
            // remain, and the node is activated when that was the last one; ticks and stunTimer
            // are not updated on this tick.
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
            // Snapping to the node centre removes drift before the next segment starts.
            this.posX = toX;
            this.posY = toY;
        }
        if (this.definition.movementType == 1 && this.leader != null) {
            // Pulsing followers run 75 ticks behind the leader, so their movement cycle trails the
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

    /**
     * Stores the current segment's direction signs in axisSigns, computed the same way as dxSign
     * and dySign in advance.
     */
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
    private void removeFillsUnder(int tileX, int tileY, int dx, int dy) {
        // A mover with no direction clears nothing.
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
            // Side cells are cleared only while the mover is in the 0.45 to 0.55 band of the cell
            // on both axes.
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
        int w = Gfx.getImageWidth(spriteId);
        int h = Gfx.getImageHeight(spriteId);
        // Visible when the sprite box centred on the position overlaps the viewport horizontally,
        // and vertically overlaps the band from 21 pixels below the top to 21 above the bottom.
        if (screenX >= (-(w >> 1)) && screenY >= 21 - (h >> 1) && screenX - (w >> 1) < Viewport.width && screenY - (h >> 1) < Viewport.height - 21) {
            return true;
        }
        return false;
    }

    public final void draw() {
        if (!this.moved) {
            return;
        }
        // Each frame index lasts 16 tick units; the mask works as a modulo only when frameCount
        // times 8 is a power of two, so frameCount 2 gives indices 0 to 15.
        boolean animated = this.definition.frameCount > 1;
        int frames = this.definition.frameCount << 3;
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
        // While hitTimer is positive, the image frameCount ids after the current one is drawn
        // first, under the normal sprite.
        if (this.hitTimer > 0) {
            int hitW = Gfx.getImageWidth(spriteId + this.definition.frameCount);
            int hitH = Gfx.getImageHeight(spriteId + this.definition.frameCount);
            Gfx.drawImageRegion(spriteId + this.definition.frameCount, hitW, hitH, flip, screenX - (hitW >> 1), screenY - (hitH >> 1));
        }
        Gfx.drawImageRegion(spriteId, w, h, flip, screenX - (w >> 1), screenY - (h >> 1));
    }

    public final void drawHealthBar() {
        if (!this.moved) {
            return;
        }
        // Sprite 133 gets a 22-pixel bar above the sprite and sprite 135 gets none; other sprites
        // get a 15-pixel bar below.
        boolean special = this.definition.spriteId == 133;
        if (this.definition.spriteId == 135) {
            return;
        }
        int healthRatio = FixedMathReader.divFixed(this.health, this.definition.maxHealth);
        int screenX = PlayField.toScreenX(this.posX);
        int screenY = PlayField.toScreenY(this.posY);
        int barW = special ? 22 : 15;
        int spriteW = Gfx.getImageWidth(this.definition.spriteId);
        int barY = special ? (screenY - (spriteW >> 1)) - 3 : screenY + (spriteW >> 1);
        // Health 30 of 100 on a 15-pixel bar gives 4.5, which truncates to 4; a living entity
        // shows at least 2 pixels.
        int fillW = FixedMathReader.mulFixed(barW << 16, healthRatio) >> 16;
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
     * Clears each wave's lastMover that points at gone and re-links each follower of gone to
     * gone's own leader, so follow chains stay joined.
     */
    public static void removeReferences(MovingEntity gone) {
        ObjectVector waves;
        int waveCount = (waves = GameDataStore.getWaveList()).size;
        for (int i = 0; i < waveCount; i++) {
            Wave wave;
            if ((wave = (Wave) waves.get(i)).lastMover == gone) {
                wave.lastMover = null;
            }
        }
        ObjectVector movers;
        int moverCount = (movers = GameDataStore.getMoverList()).size;
        for (int i = 0; i < moverCount; i++) {
            MovingEntity other;
            if ((other = (MovingEntity) movers.get(i)).leader == gone) {
                other.leader = gone.leader;
            }
        }
    }

    /**
     * True when a ground mover is within one tile on both axes of the centre of tile (x, y);
     * airborne movers are ignored.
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
     * Returns the first mover in list order whose leader is lead, or null.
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
