/**
 * Runs a fixed pool of 1000 Tween slots as short-lived square particles. reset() has to run before
 * anything else, because the private constructor is what allocates the static array; each reset
 * replaces every slot with a fresh Tween. The spawn methods claim slots whose isRunning() is
 * false, start them and give each a one-off push in offsetX/offsetY. update() turns that push into
 * a velocity in endX/endY and moves startX/startY. draw() paints each running slot as a 3×3 square
 * whose alpha follows its elapsed share of durationTicks, measured on the shared time counter.
 */
public final class ParticleSystem {
    private static final int PARTICLE_COUNT = 1000;

    private static Tween[] particles;

    /**
     * Advanced by 20 in every update(); draw() measures each particle's age against it.
     */
    public static int time;
    private static int frameCount;

    static {
        int[] colors = {
            -13369396, -39322, -256, -1, -12723969, -16711936, -16711681, -256, -35241, -4482561, -224, -14622560, -16727809, -35241, -4482561, -224, -14622560
        };
        time = 0;
    }

    private ParticleSystem() {
        particles = new Tween[PARTICLE_COUNT];

        for (int i = 0; i < PARTICLE_COUNT; i++) {
            particles[i] = new Tween((byte)0);
        }
    }

    public static void reset() {
        new ParticleSystem();
        frameCount = 0;
    }

    public static void hideAll() {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Pushes both start tick and duration to -10000 for every slot.
            particles[i].durationTicks = -10000;
            particles[i].startTick = -10000;
        }
    }

    public static void update() {
        frameCount++;
        time += 20;

        for (int i = 0; i < PARTICLE_COUNT; i++) {
            Tween t = particles[i];

            // Slots for which isRunning() returns true are the ones moved and drawn. The spawners
            // take slots where it returns false.
            if (t.isRunning()) {
                // speed is forced to 1.0, so the pending push is added to the velocity unchanged.
                // The offsets are zeroed below so the push counts only once.
                t.speed = 1.0f;
                t.endX += t.offsetX / t.speed;
                t.endY += t.offsetY / t.speed;
                // Position moves by 2% of the velocity each tick, then the velocity keeps 97% of
                // itself.
                t.startX += t.endX * 0.02f;
                t.startY += t.endY * 0.02f;
                t.scale = 0.97f;
                t.endX *= t.scale;
                t.endY *= t.scale;
                t.offsetX = 0.0f;
                t.offsetY = 0.0f;

                int px = (int)(t.startX + 0.5) + SpriteEffects.offsetX;
                int py = (int)(t.startY + 0.5) + SpriteEffects.offsetY;

                // A slot whose point reaches or passes any viewport edge, including 0 itself, has
                // its duration set to 0.
                if (px >= Viewport.width || px <= 0 || py >= Viewport.height || py <= 0) {
                    t.durationTicks = 0;
                }
            }
        }
    }

    public static void draw() {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            Tween t = particles[i];

            if (t.isRunning()) {
                int px = (int)(t.startX + 0.5) + SpriteEffects.offsetX;
                int py = (int)(t.startY + 0.5) + SpriteEffects.offsetY;
                // Example: a slot started 350 before time with duration 700 gives progress 32768,
                // and the next line turns that into alpha 127.
                int progress = MathUtil.clamp(FixedMathReader.divFixed(time - t.startTick, t.durationTicks), 0, 65536);
                // 16711680 is 255 shifted left by 16, so alpha runs from 0 to 255 as progress goes
                // from 0 to 65536.
                int alpha = FixedMathReader.mulFixed(progress, 16711680) >> 16;
                // The alpha goes into the top byte, with t.easing added below it.
                Gfx.setColorArgb((alpha << 24) + t.easing);
                Gfx.fillRect(px - 1, py - 1, 3, 3);
                // Reset after each square so later drawing is not affected.
                Gfx.setAlpha(-1);
            }
        }
    }

    public static void spawnSparks(int x, int y, int angle, int color) {
        int count = 8;

        // Each of the 8 sparks scans from index 0 for a free slot. If none is free, that spark is
        // dropped.
        for (int i = 0; i < count; i++) {
            int idx = 0;

            while (idx < PARTICLE_COUNT) {
                Tween t = particles[idx];

                if (!t.isRunning()) {
                    float force = Platform.randomInt(200) + 70;
                    // The spread is angle plus randomInt(10), in degrees, converted to radians.
                    float ang = (float)(angle + Platform.randomInt(10)) * 3.1415927f / 180.0f;

                    t = particles[idx];
                    Platform.randomInt(800);
                    t.start(x, y, 700, color);

                    // The push points along the chosen angle with length force, and update()
                    // applies it on the next tick.
                    particles[idx].offsetX = force * (float)Math.cos(ang);
                    particles[idx].offsetY = force * (float)Math.sin(ang);
                    break;
                }

                idx++;
            }
        }
    }

    public static void spawnBurst(int x, int y, int count, int duration, int color) {
        // Works like spawnSparks but over a random full-circle direction with a weaker push. A
        // count of 0 spawns nothing.
        for (int i = 0; i < count; i++) {
            int idx = 0;

            while (idx < PARTICLE_COUNT) {
                Tween t = particles[idx];

                if (!t.isRunning()) {
                    float force = Platform.randomInt(50) + 50;
                    float angle = (float)Platform.randomInt(360) * 3.1415927f / 180.0f;

                    t = particles[idx];
                    Platform.randomInt(800);
                    t.start(x, y, duration, color);

                    particles[idx].offsetX = force * (float)Math.cos(angle);
                    particles[idx].offsetY = force * (float)Math.sin(angle);
                    break;
                }

                idx++;
            }
        }
    }
}
