/**
 * Moves one particle in 16.16 fixed point through two phases driven by update, each call counting
 * 20 units of elapsed time. First it drifts with damping, bouncing off the map edges and path
 * cells, and reports done after 7500 units. startMove switches it to a move that eases in from its
 * current position to a target over 500 units. isOnScreen and draw map its position to the screen.
 */
public final class Particle {

    /**
     * 98/100 as a fixed-point factor, so drift speed drops by 2 percent on each tick that moves.
     */
    private static final int damping = FixedMathReader.divFixed(98, 100);
    // Current position in 16.16 fixed point.
    private int x;
    private int y;
    // Velocity in 16.16 fixed point, applied per tick.
    private int velocityX;
    private int velocityY;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    // Accumulated time for phase timing.
    private int elapsed = 0;
    // Phase: 0 = drift, 1 = move toward target.
    private int phase = 0;
    private int angleIndex;

    /**
     * Speed is magnitude times 20/1000; sine feeds the x velocity and cosine the y velocity for
     * the angle in degrees.
     */
    Particle(int x, int y, int angle, int magnitude) {
        this.x = x;
        this.y = y;
        angleIndex = MathUtil.abs(angle % 360);
        int speed = FixedMathReader.mulFixed(magnitude, FixedMathReader.divFixed(20, 1000));
        velocityX = FixedMathReader.mulFixed(GeometryUtil.sinTable[angleIndex], speed);
        velocityY = FixedMathReader.mulFixed(GeometryUtil.cosTable[angleIndex], speed);
    }

    public final void startMove(int toX, int toY) {
        startX = x;
        startY = y;
        targetX = toX;
        targetY = toY;
        // Switch to move mode and reset elapsed time.
        phase = 1;
        elapsed = 0;
    }

    public final boolean update() {
        if (phase == 0) {
            elapsed += 20;
            if (elapsed < 7500) {
                int nextX = x + velocityX;
                int nextY = y + velocityY;
                int tileX = nextX >> 16;
                int tileY = nextY >> 16;
                boolean bounce = false;
                // Check bounce conditions against map bounds and path cells.
                if (tileX <= 0 || tileX > -1 + LevelLoader.mapWidth) {
                    bounce = true;
                    velocityX = -velocityX;
                }
                if (tileY <= 0 || tileY > -1 + LevelLoader.mapHeight) {
                    bounce = true;
                    velocityY = -velocityY;
                }
                boolean inPath = !bounce && PlayField.isPathCell(tileX, tileY);
                if (inPath) {
                    // A path neighbour above or below flips x, and one to the left or right flips
                    // y; a path cell with neither stops the particle.
                    boolean xOk = PlayField.isPathCell(tileX, tileY - 1) || PlayField.isPathCell(tileX, tileY + 1);
                    boolean yOk = PlayField.isPathCell(tileX - 1, tileY) || PlayField.isPathCell(tileX + 1, tileY);
                    if (xOk)
                        velocityX = -velocityX;
                    if (yOk)
                        velocityY = -velocityY;
                    if (!xOk && !yOk) {
                        velocityX = 0;
                        velocityY = 0;
                    }
                } else if (!bounce) {
                    x = nextX;
                    y = nextY;
                    velocityX = FixedMathReader.mulFixed(velocityX, Particle.damping);
                    velocityY = FixedMathReader.mulFixed(velocityY, Particle.damping);
                }
                return false;
            }
            return true;
        }
        // t is elapsed / 500 clamped to one and then squared for an ease-in: at elapsed 250, t =
        // 0.5 and the particle is a quarter of the way there.
        int t = MathUtil.clamp(FixedMathReader.divFixed(elapsed, 500), 0, 65536);
        t = FixedMathReader.mulFixed(t, t);
        // Interpolate toward the target.
        x = Interpolator.lerp(startX, targetX, t);
        y = Interpolator.lerp(startY, targetY, t);
        elapsed += 20;
        // Reaching t = 1 takes 26 calls, as elapsed goes from 0 to 500.
        if (t >= 65536)
            return true;
        return false;
    }

    public final boolean isOnScreen() {
        int screenX = PlayField.toScreenX(x);
        int screenY = PlayField.toScreenY(y);
        // True while the particle lies within the viewport expanded by 10 pixels.
        if (screenX >= -10 && screenY >= -10 && screenX - 10 < Viewport.width && screenY - 10 < Viewport.height)
            return true;
        return false;
    }

    public final void draw() {
        Gfx.drawImage(167, PlayField.toScreenX(x) - 5, PlayField.toScreenY(y) - 5);
    }
}
