/**
 * Plain field holder with no behaviour of its own; every field starts at zero and the arrays start
 * null. One tower type, filled by LevelLoader from a row of table 12.
 */
public final class TowerType {

    int   imageId;       // body image; imageId + 1 is the inactive body
    int   attackMode;    // 0 instant hit, 1 chaser spread, 2 seeker
    int   targetType;    // 0 any, 1 ground only, 2 air only
    int   levels;        // starting maxLevel
    int   limit;         // cap of maxLevel
    int   cooldownTicks; // ms between shots, -1 for none
    int   interval;      // ms between XP pulls
    int   turnLimit;     // degrees of aim tolerance
    /**
     * A 20 ms tick gives 50 ticks a second, so 65536 turns 50 degrees a second.
     */
    int   turnSpeed;     // 16.16 degrees per 20 ms tick
    int   boostLevels;   // level used during a boost
    int   size;          // footprint in cells
    int   spriteId;      // first turret image
    int   colorType;     // 0..3
    int   shape;         // 0..2, index into the level-bar widths
    int[] damage;        // per level
    int[] costs;         // per level, XP spent per shot
    /**
     * 65536 is one tile.
     */
    int[] ranges;        // per level, range in 16.16 tiles
}
