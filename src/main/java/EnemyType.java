/**
 * Plain field holder with no behaviour of its own: one enemy type, filled by LevelLoader from a
 * row of table 13.
 */
public final class EnemyType {

    /**
     * There is no constructor, so every field starts as 0 or false until assigned.
     */
    int     spriteId;      // 133 = boss health bar, 135 = no health bar
    int     frameCount;    // animation frames, a power of two
    int     rewardScale;   // score for a kill at once
    int     maxHealth;
    int     speed;         // 16.16 tiles per second
    int     flags;         // 1 = convoy: the first mover uses type 3, later ones type 4
    int     rewardTime;    // ms over which the reward decays to 0
    int     movementType;  // 0 ground, 1 ground in pulses, 2 air
    int     strength;      // digging strength; a wall breaks at 12
    boolean canDig;
    boolean followsLeader;
    boolean clearsWave;    // a kill removes the whole wave
    int     dropChance;    // 0..100
    int     iconId;
    int     waveSpeed;     // no column: stays 0
    byte    kind;          // row index
}
