/**
 * Moves one ember in 16.16 fixed point, where 65536 is 1.0, through two stages, with update()
 * called once per tick. In flight, posX/posY are world coordinates shifted left by 16. Each tick
 * adds the velocity plus a vertical sine wobble, bounces off the map's edge tiles and damps the
 * speed. Once age passes 2500, the position is converted to screen pixels and frozen in
 * lockX/lockY, and landed becomes 1. After that, posX/posY hold plain screen pixels that glide to
 * a fixed point, and update() returns true when the glide ends. isVisible() and draw() read landed
 * to pick the coordinate space.
 */
public final class Ember {
    private int posX;
    private int posY;
    private int age;
    private int angle;
    private int velX;
    private int velY;
    private int phase;
    private int lockX;
    private int lockY;
    private int landed;

    /**
     * Applied to both velocity parts after each unblocked move, so the speed keeps 98% of itself
     * per tick.
     */
    private static final int damping = FixedMathReader.divFixed(98, 100);
    private static final int wobbleAmp = FixedMathReader.divFixed(1, 50);
    private static final int wobbleSpeed = FixedMathReader.divFixed(1, 100);

    Ember(int startX, int startY, int angleDeg, int speed) {
        posX = startX;
        posY = startY;
        // The table reads below need an index below 360, which is why the angle is wrapped first.
        angle = MathUtil.wrapAngle(angleDeg % 360);

        // Speed is scaled by 20/1000, so a speed of 65536 (1.0) gives a step of about 1311 (0.02)
        // per tick. The sine of the angle drives X and the cosine drives Y.
        int finalSpeed = FixedMathReader.mulFixed(speed, FixedMathReader.divFixed(20, 1000));
        velX = FixedMathReader.mulFixed(GeometryUtil.sinTable[angle], finalSpeed);
        velY = FixedMathReader.mulFixed(GeometryUtil.cosTable[angle], finalSpeed);
        age = 0;
        phase = 0;
    }

    public final boolean update() {
        age += 20;
        // phase rises by wobbleSpeed each tick and stops at 65536, so the wobble grows from
        // nothing to its full wobbleAmp.
        phase = MathUtil.clamp(phase + wobbleSpeed, 0, 65536);

        if (landed == 0) {
            int wobble = FixedMathReader.mulFixed(FixedMathReader.mulFixed(GeometryUtil.sinTable[(age >> 3) % 360], wobbleAmp), phase);
            int newX = posX + velX;
            int newY = posY + velY + wobble;
            int tileX = newX >> 16;
            int tileY = newY >> 16;
            boolean collision = false;

            // Stepping into column 0 or past the last column reverses X. The move is then skipped
            // and no damping is applied this tick.
            if (tileX <= 0 || tileX > LevelLoader.mapWidth - 1) {
                collision = true;
                velX = -velX;
            }

            if (tileY <= 0 || tileY > LevelLoader.mapHeight - 1) {
                collision = true;
                velY = -velY;
            }

            if (!collision) {
                posX = newX;
                posY = newY;
                velX = FixedMathReader.mulFixed(velX, damping);
                velY = FixedMathReader.mulFixed(velY, damping);
            }

            // age grows by 20 each tick, so this first holds on the 126th update (age 2520).
            if (age > 2500) {
                lockX = PlayField.toScreenX(posX);
                lockY = PlayField.toScreenY(posY);
                posX = lockX;
                posY = lockY;
                landed = 1;
            }
        } else {
            // progress reaches 65536 once age is 833 past 2500, on the 167th update (age 3340).
            // Squaring it makes the glide start slowly.
            int progress = MathUtil.clamp(FixedMathReader.divFixed(age - 2500, 833), 0, 65536);
            int easedProgress = FixedMathReader.mulFixed(progress, progress);

            // Both ends are shifted into 16.16 for the lerp and shifted back. The end points are
            // 30 and 10 shifted left by 16.
            posX = Interpolator.lerp(lockX << 16, 1966080, easedProgress) >> 16;
            posY = Interpolator.lerp(lockY << 16, 655360, easedProgress) >> 16;

            if (easedProgress >= 65536) {
                PlayField.boostCharges++;
                return true;
            }
        }

        return false;
    }

    public final boolean isVisible() {
        if (landed == 1) {
            return true;
        }

        int x = PlayField.toScreenX(posX);
        int y = PlayField.toScreenY(posY);

        // A flying ember counts as visible while its screen point lies within 22 pixels
        // horizontally and 20 vertically of the viewport.
        if (x >= -22 && y >= -20 && x - 22 < Viewport.width && y - 20 < Viewport.height) {
            return true;
        } else {
            return false;
        }
    }

    public final void draw() {
        if (landed == 0) {
            Gfx.drawImage(39, PlayField.toScreenX(posX) - 11, PlayField.toScreenY(posY) - 10);
        } else {
            int x = posX;
            int y = posY;
            // Uses update's glide timing. Multiplying by 262144 (4.0) and shifting gives 0 to 3
            // over the glide, clamped to 3 afterwards, so images 39 to 42 are used.
            int progress = FixedMathReader.mulFixed(FixedMathReader.divFixed(age - 2500, 833), 262144) >> 16;
            int frame = MathUtil.clamp(progress, 0, 3);
            Gfx.drawImage(39 + frame, x - 11, y - 10);
        }
    }
}
