/**
 * Homing projectile with a fading trail; positions are 16.16 fixed point in map units, and heading
 * is in fixed-point degrees. findNearestTarget picks the closest airborne mover in range that no
 * chaser in the GameDataStore chaser list already targets. Each step() records the position,
 * steers toward the target after a straight start, moves, then tests for a hit or, without a
 * target, for leaving the map; draw renders the trail and head. The static scratch vectors
 * candidates and claimedTargets are shared by all instances and cleared at the start of each use.
 */
public final class Chaser {

    private static final int[] shades = new int[8];
    private static final int[] altShades = new int[8];
    private static ObjectVector candidates;
    private static ObjectVector claimedTargets;
    private int posX;
    private int posY;
    private int heading;
    private int speed;
    private int damage;
    private boolean mirrored;
    private int flightTime;
    private MovingEntity target;
    private int trailCount;
    /**
     * Up to eight past positions as x,y pairs, oldest first; trailCount says how many pairs are
     * filled.
     */
    private int[] trail;
    private static int[] palette = ResourceLoader.readInts(9);

    static {
        candidates = new ObjectVector();
        claimedTargets = new ObjectVector();

        // step is 1/8, so shade i is 255 * (i + 1) / 8 clamped to 32..255: i = 0 gives about 31,
        // raised to 32, and i = 7 gives 255. Each shade blends palette[1] with palette[0], or with
        // 0xFF00E0 for altShades.
        int step = FixedMathReader.divFixed(1, 8);
        for (int i = 0; i < 8; i++) {
            int shade = MathUtil.clamp(FixedMathReader.mulFixed(step * (i + 1), 255 << 16) >> 16, 32, 255);
            shades[i] = ColorBlend.blend(palette[1], palette[0], shade);
            altShades[i] = ColorBlend.blend(palette[1], 0xFF00E0, shade);
        }

    }

    Chaser(int posX, int posY, int heading,
            int damage, MovingEntity target, boolean mirrored) {
        this.trail = new int[16];
        this.posX = posX;
        this.posY = posY;
        this.heading = heading;
        // 12 * 0.02 in fixed point, i.e. 0.24 map units per step, matching the 20 ms tick that
        // step() adds to flightTime.
        this.speed = FixedMathReader.mulFixed(FixedMathReader.divFixed(1200, 100), FixedMathReader.divFixed(20, 1000));
        this.target = target;
        this.flightTime = 0;
        this.damage = damage;
        this.mirrored = mirrored;
        this.trailCount = 0;
    }

    public static MovingEntity findNearestTarget(int x, int y, int range) {
        ObjectVector primary;
        MovingEntity entity;
        int count = (primary = GameDataStore.getMoverList()).size;
        if (count == 0) {
            return null;
        }
        candidates.clear();
        for (int i = 0; i < count; i++) {
            // A mover qualifies only when it is airborne, is not already the target of any
            // existing chaser (found by a linear scan of the chaser list), and passes
            // isWithinRange.
            if ((entity = (MovingEntity) primary.get(i)).isAirborne()) {
                ObjectVector pending;
                int pendingCount = (pending = GameDataStore.getChaserList()).size;
                int j = 0;
                Chaser claimer;
                while (true) {
                    if (j < pendingCount) {
                        Chaser other;
                        if ((other = (Chaser) pending.get(j)).target == entity) {
                            claimer = other;
                            break;
                        }
                        j++;
                        continue;
                    }
                    claimer = null;
                    break;
                }
                if (claimer == null && entity.isWithinRange(x, y, range, -1)) {
                    candidates.add(entity);
                }
            }
        }
        int candCount;
        if ((candCount = candidates.size) == 0) {
            return null;
        }
        entity = null;
        int bestDist = 0;
        for (int k = 0; k < candCount; k++) {
            MovingEntity candidate;
            int dx = FixedMathReader.absFixed((candidate = (MovingEntity) candidates.get(k)).posX - x);
            int dy = FixedMathReader.absFixed(candidate.posY - y);
            // Squared distance in fixed point, so no root is needed; the first candidate seeds
            // bestDist and later ones replace it only when strictly closer, so ties keep list
            // order.
            int dist = FixedMathReader.mulFixed(dx, dx) + FixedMathReader.mulFixed(dy, dy);
            if (k == 0 || dist < bestDist) {
                entity = candidate;
                bestDist = dist;
            }
        }
        return entity;
    }

    public static final void releaseTarget(MovingEntity target) {
        // Collects the matching chasers first, then clears their target in a second pass; such
        // chasers stop homing and are afterwards removed only by the off-map test in step.
        claimedTargets.clear();
        ObjectVector pending;
        int pendingCount = (pending = GameDataStore.getChaserList()).size;
        for (int i = 0; i < pendingCount; i++) {
            Chaser chaser;
            if ((chaser = (Chaser) pending.get(i)).target == target) {
                claimedTargets.add(chaser);
            }
        }
        int claimedCount = claimedTargets.size;
        for (int i = 0; i < claimedCount; i++) {
            ((Chaser) claimedTargets.get(i)).target = null;
        }
    }

    /**
     * Advances the chaser by one step. Updates the trail, optionally re-aims at
     * the target, moves forward, and checks for hits. Returns true when the
     * chaser should be removed (it hit something or, without a target, left
     * the map).
     */
    public final boolean step() {
        int slot;
        // The first eight steps append the pre-move position; after that the pairs shift down one
        // slot and the newest fills slots 14 and 15, keeping the last eight positions oldest
        // first.
        if (trailCount < 8) {
            slot = this.trailCount++ << 1;
            this.trail[slot] = posX;
            this.trail[slot + 1] = posY;
        } else {
            for (int i = 0; i < 7; i++) {
                slot = i << 1;
                this.trail[slot] = this.trail[slot + 2];
                this.trail[slot + 1] = this.trail[slot + 3];
            }
            this.trail[14] = this.posX;
            this.trail[15] = this.posY;
        }
        int newHeading;
        // Homing starts once flightTime exceeds 400, which with 20 added per surviving step is the
        // 22nd call. turnStep is 360 times 0.02, 7.2 degrees in fixed point, passed with the
        // target bearing to turnToward.
        if (flightTime > 400 && target != null) {
            int turnStep = FixedMathReader.mulFixed(360 << 16, FixedMathReader.divFixed(20, 1000));
            newHeading = (GeometryUtil.atan2Degrees(posX, posY, target.posX, target.posY) + 720) % 360;
            heading = GeometryUtil.turnToward(heading, turnStep, 30, newHeading);
        }
        // Integer degrees wrapped into 0..359 for the table lookup; adding 720 keeps headings down
        // to -720 degrees non-negative before the modulo.
        newHeading = ((heading >> 16) + 720) % 360;
        int offsetX = FixedMathReader.mulFixed(GeometryUtil.cosTable[newHeading], speed);
        int offsetY = FixedMathReader.mulFixed(GeometryUtil.sinTable[newHeading], speed);
        posX += offsetX;
        posY += offsetY;
        if (target != null) {
            ObjectVector primary;
            int count = (primary = GameDataStore.getMoverList()).size;
            boolean hit = false;
            for (int i = 0; i < count; i++) {
                MovingEntity entity;
                // Any airborne mover within 16384 (a quarter unit) on both axes is hit, not only
                // the target; the first such mover in list order takes the damage and step returns
                // true.
                if ((entity = (MovingEntity) primary.get(i)).isAirborne()
                        && FixedMathReader.absFixed(entity.posX - this.posX) < 16384
                        && FixedMathReader.absFixed(entity.posY - this.posY) < 16384) {
                    entity.takeDamage(this.damage);
                    hit = true;
                    break;
                }
            }
            if (hit) {
                return true;
            }
        } else {
            // Without a target, step returns true once the chaser is more than one unit (65536)
            // outside the map on any side.
            int maxX = (LevelLoader.mapWidth << 16) + 65536;
            int maxY = (LevelLoader.mapHeight << 16) + 65536;
            if (posX < -65536 || posY < -65536 || posX > maxX || posY > maxY) {
                return true;
            }
        }
        flightTime += 20;
        return false;
    }

    public final boolean isInPlayArea() {
        // Returns false during the first steps (flightTime up to 100) and whenever the head falls
        // outside the screen width or the band between the 21-pixel top and bottom bars.
        if (flightTime > 100) {
            int screenX = PlayField.toScreenX(posX);
            int screenY = PlayField.toScreenY(posY);
            if (screenX >= 0 && screenX < Viewport.width && screenY > 21 && screenY < Viewport.height - 21) {
                return true;
            }
        }
        return false;
    }

    public final void draw() {
        int screenX = PlayField.toScreenX(posX);
        int screenY = PlayField.toScreenY(posY);
        int x = screenX;
        int y = screenY;
        int idx = this.trailCount - 1;
        // Walks from the head back through the trail, newest pair first; segment k uses shade k,
        // so with a full trail the newest segment gets shades[7] (weight 255) and the oldest gets
        // shades[0].
        for (int k = this.trailCount - 1; k >= 0; k--) {
            int j = k << 1;
            int nx = PlayField.toScreenX(this.trail[j]);
            int ny = PlayField.toScreenY(this.trail[j + 1]);
            Gfx.setColor(mirrored ? altShades[idx--] : shades[idx--]);
            Gfx.drawLine(x, y, nx, ny);
            x = nx;
            y = ny;
        }

        Gfx.setColor(mirrored ? 0xFF00E0 : palette[0]);
        Gfx.fillRect(screenX - 1, screenY - 1, 2, 2);
    }
}
