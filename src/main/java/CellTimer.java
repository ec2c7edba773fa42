/**
 * One pending blast in TileMatcher: packedTimer holds the source tile in the high 16 bits and the
 * remaining milliseconds in the low 16, origin the packed cell that started it, cell the packed
 * (x << 16) + y cell it acts on.
 */
public final class CellTimer
{
    int packedTimer;
    int origin;
    int cell;

    /**
     * Stores the three packed values as given; nothing is unpacked or range-checked here.
     */
    CellTimer(final int packedTimer, final int origin, final int cell) {
        this.packedTimer = packedTimer;
        this.origin = origin;
        this.cell = cell;
    }
}
