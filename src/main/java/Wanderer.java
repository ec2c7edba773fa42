/** Map actors that relocate around the map and can fire at combatants. */
public final class Wanderer {

    /** Scratch list used by {@link #findRandomAt(int)}. */
    private static IntList selection = new IntList();

    /** X position in 16.16 fixed point. */
    public int posX;
    /** Y position in 16.16 fixed point. */
    public int posY;
    private int idleTicks;

    /** Remaining shots; once it reaches zero while moving the actor drops out. */
    private int shotsLeft;
    private int cooldown;

    /** True whenever the actor is currently considering movement this tick. */
    public boolean moving;
    private boolean alive;

    /** Builds a new wanderer parked at tile {@code (tx, ty)}. */
    Wanderer(int tx, int ty) {
        reset(tx, ty, false);
    }

    /** Re-seeds the wanderer for a fresh map spawn; optionally adds a marker effect. */
    private final void reset(int tileX, int tileY, boolean spawnFx) {
        idleTicks = 0;
        moving = false;
        posX = tileX << 16;
        posY = tileY << 16;
        // Shots are randomised between 25 and 44.
        shotsLeft = 25 + Platform.randomInt(20);
        cooldown = 0;
        alive = true;
        if (spawnFx) {
            // Adds 32768, half a tile in 16.16, to centre the marker.
            EffectManager.addMarker(posX + 32768, posY + 32768, false);
        }
    }

    /** Tile column (integer floor of posX). */
    public final int getTileX() {
        return posX >> 16;
    }

    /** Tile row (integer floor of posY). */
    public final int getTileY() {
        return posY >> 16;
    }

    /** Advances the actor's state machine / cooldown by {@code dt} ms. */
    public final void update() {
        int dt = 20;
        // Assumes a fixed 20 ms step per call and clamps the cooldown at zero.
        cooldown = MathUtil.max(cooldown - dt, 0);
        if (alive) {
            boolean wasMoving = moving;
            moving = hasAdjacentTarget() && !GameDataStore.isNodeRegion(getTerrainAt());
            if (moving) {
                if (!wasMoving) {
                    idleTicks = 0;
                }
                // Out of shots: the tile is rewritten and the actor goes inactive until relocate()
                // runs.
                if (shotsLeft <= 0) {
                    short[] tiles = GameDataStore.getTileTypes();
                    // moving is always true here, so the tile becomes 2.
                    tiles[(this.posY >> 16) * LevelLoader.mapWidth + (this.posX >> 16)] = (short) (this.moving ? 2 : 0);
                    idleTicks = 0;
                    alive = false;
                    PlayField.needsRebuild = true;
                    EffectManager.addMarker(posX + 32768, posY + 32768, true);
                    if (!TileMatcher.hasWandererIn(getTerrainAt())) {
                        PlayField.updateBattleState();
                    }
                }
                if (alive) {
                    idleTicks += dt;
                }
            }
            return;
        }
        // An inactive actor relocates after 6000 ms; relocate() may pre-set idleTicks to stagger
        // this.
        if (idleTicks >= 6000) {
            idleTicks = 0;
            relocate();
        } else {
            idleTicks += dt;
        }
    }

    /** Sets the shots left to the short value (17). */
    public final void setFewShots() {
        shotsLeft = 17;
    }

    /** Sets the shots left to 25. */
    public final void setManyShots() {
        shotsLeft = 25;
    }

    /** Clamps the shots left to a minimum of 5. */
    public final void ensureMinShots() {
        if (shotsLeft < 5) {
            shotsLeft = 5;
        }
    }

    /** True if the shots left are exactly 25. */
    public final boolean hasManyShots() {
        return shotsLeft == 25;
    }

    /** Returns the map value at this wanderer's position. */
    public final int getTerrainAt() {
        return GameDataStore.lookupTile(posX, posY);
    }

    /** True when moving was opted in AND the wanderer remains alive. */
    public final boolean isActive() {
        return moving && alive;
    }

    /**
     * True when a cardinal neighbour has tile type 2, or all four neighbours
     * have type 1 or 4.
     */
    public final boolean hasAdjacentTarget() {
        int tileX = posX >> 16;
        int tileY = posY >> 16;
        short[] tiles = GameDataStore.getTileTypes();
        // No bounds checks: the actor must sit at least one tile inside the map edge, which
        // relocate() ensures by picking from 2 to size-3.
        if (tiles[tileY * LevelLoader.mapWidth + tileX - 1] == 2) {
            return true;
        }
        if (tiles[tileY * LevelLoader.mapWidth + tileX + 1] == 2) {
            return true;
        }
        if (tiles[(tileY - 1) * LevelLoader.mapWidth + tileX] == 2) {
            return true;
        }
        if (tiles[(tileY + 1) * LevelLoader.mapWidth + tileX] == 2) {
            return true;
        }
        int hits = 0;
        short s;
        if ((s = tiles[tileY * LevelLoader.mapWidth + tileX - 1]) == 1 || s == 4) {
            hits++;
        }
        if ((s = tiles[tileY * LevelLoader.mapWidth + tileX + 1]) == 1 || s == 4) {
            hits++;
        }
        if ((s = tiles[(tileY - 1) * LevelLoader.mapWidth + tileX]) == 1 || s == 4) {
            hits++;
        }
        if ((s = tiles[(tileY + 1) * LevelLoader.mapWidth + tileX]) == 1 || s == 4) {
            hits++;
        }
        return hits == 4;
    }

    /** True when the wanderer is alive and overlapping the current viewport. */
    public final boolean isOnScreen() {
        if (!alive) {
            return false;
        }
        int drawTX = PlayField.toScreenX(posX);
        int drawTY = PlayField.toScreenY(posY);
        // The 7-pixel margin keeps partly visible sprites; the bottom edge test uses > where the
        // right edge test uses >=.
        if (drawTX < -7 || drawTY < -7 || drawTX - 7 >= Viewport.width || drawTY - 7 > Viewport.height) {
            return false;
        }
        return true;
    }

    /** Draws the wanderer icon, the optional moving marker and the animated overlay. */
    public final void draw() {
        int drawTX = PlayField.toScreenX(posX);
        int drawTY = PlayField.toScreenY(posY);
        if (moving) {
            Gfx.drawImage(138, drawTX, drawTY);
        }
        // Pick the glyph based on the shots left.
        int glyph;
        int mood;
        if (shotsLeft > 16) {
            glyph = 143;
            mood = 146;
        } else if (shotsLeft > 8 && shotsLeft <= 16) {
            glyph = 144;
            mood = 153;
        } else {
            glyph = 145;
            mood = 160;
        }
        Gfx.drawImage(glyph, drawTX + 7 - 7, drawTY + 7 - 7);
        if (moving) {
            // Advances one frame every 64 ms of idleTicks and cycles through 7 frames from mood.
            Gfx.drawImage(mood + (idleTicks >> 6) % 7, drawTX + 7 - 15, drawTY + 7 - 15);
        }
    }

    /** Fires a particle at the given combatant and enters the post-shot cooldown. */
    public final Particle shoot(Combatant target) {
        ObjectVector particles = GameDataStore.getParticleList();
        // Adds 180 to flip the atan2 result, then folds it back into 0–359.
        int ang = (GeometryUtil.atan2Degrees(posX, posY, target.fixedX, target.fixedY) + 180) % 360;
        // The speed lies between 3.0 and 5.0 tiles in 16.16 fixed point.
        int speed = 196608 + Platform.randomInt(131072);
        Particle shot = new Particle(posX + 32768, posY + 32768, ang, speed);
        particles.add(shot);
        if (shotsLeft > 0) {
            shotsLeft--;
        }
        cooldown = 1000;
        return shot;
    }

    /** Checks whether the post-shot cooldown has expired. */
    public final boolean isReady() {
        return cooldown == 0;
    }

    /** Hunts for an unobstructed floor tile and teleports there, staggering respawn timers. */
    private void relocate() {
        int tries = 0;
        boolean found = false;
        int tileX;
        int tileY;
        while (true) {
            // Gives up after 14 random tries and stays inactive with a head start that shrinks by
            // 600 per dead actor, e.g. 2 dead gives 800.
            if (++tries >= 15) {
                tileX = 0;
                tileY = 0;
                alive = false;
                ObjectVector wanderers = GameDataStore.getWandererList();
                int n = wanderers.size;
                int ct = 0;
                for (int k = 0; k < n; k++) {
                    Wanderer w = (Wanderer) wanderers.get(k);
                    if (!w.alive) {
                        ct++;
                    }
                }
                idleTicks = 2000 + ct * -600;
                break;
            }
            tileX = 2 + Platform.randomInt(LevelLoader.mapWidth - 4);
            tileY = 2 + Platform.randomInt(LevelLoader.mapHeight - 4);
            short[] tiles = GameDataStore.getTileTypes();
            boolean ok;
            if (tiles[tileY * LevelLoader.mapWidth + tileX] == 0) {
                ok = true;
                scan:
                for (int ny = tileY - 1; ny <= tileY + 1; ny++) {
                    for (int nx = tileX - 1; nx <= tileX + 1; nx++) {
                        // Rejects a spot with any tile of type 4 in its 3x3 neighbourhood, which
                        // keeps actors from touching.
                        if (nx > 0 && nx < LevelLoader.mapWidth - 1 && ny > 0 && ny < LevelLoader.mapHeight - 1 && tiles[ny * LevelLoader.mapWidth + nx] == 4) {
                            ok = false;
                            break scan;
                        }
                    }
                }
            } else {
                ok = false;
            }
            if (ok && PathNode.findAt(tileX, tileY) == null && !RouteNode.isNearby(tileX, tileY)) {
                found = true;
                break;
            }
        }
        if (found) {
            reset(tileX, tileY, true);
            short[] tiles = GameDataStore.getTileTypes();
            // Marks the new tile as 4 so later relocations avoid the area around it.
            tiles[(this.posY >> 16) * LevelLoader.mapWidth + (this.posX >> 16)] = 4;
            ObjectVector wanderers = GameDataStore.getWandererList();
            int n = wanderers.size;
            int cdStep = 600;
            for (int k = 0; k < n; k++) {
                Wanderer w = (Wanderer) wanderers.get(k);
                if (!w.alive) {
                    // Each inactive actor is pulled 600, 1200, ... further back in turn, spacing
                    // out their respawns.
                    w.idleTicks = w.idleTicks - cdStep;
                    cdStep += 600;
                }
            }
        }
    }

    /** Spawns a new wanderer (inactive) if we're under the level's cap. */
    static final void spawnIfNeeded() {
        ObjectVector wanderers = GameDataStore.getWandererList();
        // The cap is LevelLoader.timeLimit, compared with the current number of actors.
        if (wanderers.size < LevelLoader.timeLimit) {
            Wanderer nw = new Wanderer(1, 1);
            nw.alive = false;
            nw.relocate();
            wanderers.add(nw);
        }
    }

    /** Picks a random active wanderer whose map value matches {@code tileId}. */
    public static final Wanderer findRandomAt(int tileId) {
        selection.clear();
        ObjectVector wanderers = GameDataStore.getWandererList();
        int n = wanderers.size;
        for (int k = 0; k < n; k++) {
            Wanderer w = (Wanderer) wanderers.get(k);
            if (w.getTerrainAt() == tileId && w.isActive()) {
                selection.add(k);
            }
        }
        int pick = selection.size();
        if (pick == 0) {
            return null;
        }
        if (pick == 1) {
            int idx = selection.get(0);
            return (Wanderer) wanderers.get(idx);
        }
        // Picks uniformly among the matching active actors.
        int chosen = Platform.randomInt(pick);
        int idx = selection.get(chosen);
        return (Wanderer) wanderers.get(idx);
    }

    /** Recalculates every wanderer's moving flag against its current tile. */
    public static final void refreshMovingFlags() {
        ObjectVector wanderers = GameDataStore.getWandererList();
        int n = wanderers.size;
        for (int k = 0; k < n; k++) {
            Wanderer w = (Wanderer) wanderers.get(k);
            boolean old = w.moving;
            w.moving = w.hasAdjacentTarget() && !GameDataStore.isNodeRegion(w.getTerrainAt());
            if (w.moving && !old) {
                w.idleTicks = 0;
            }
        }
    }
}
