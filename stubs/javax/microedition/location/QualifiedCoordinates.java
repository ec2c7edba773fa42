// Stand-in for JSR-179 (Location API, a device API no registry serves): only what LocationTracker uses.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
   private final float horizontalAccuracy;

   public QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy) {
      super(latitude, longitude);
      // A negative accuracy is kept here; JSR-179 throws IllegalArgumentException for it.
      this.horizontalAccuracy = horizontalAccuracy;
   }

   public float getHorizontalAccuracy() {
      return horizontalAccuracy;
   }
}
