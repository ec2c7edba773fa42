/**
 * A map marker from the server's marker tag: id, position in degrees and type (1 to 6, drawn as
 * image 70 + type - 1).
 */
public final class Marker {
    public int id;
    public float lat;
    public float lng;
    public int type;

    /**
     * All four values are stored as given; type is not range-checked here.
     */
    public Marker(int id, float lat, float lng, int type) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.type = type;
    }
}
