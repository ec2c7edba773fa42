// Stand-in for JSR-179 (Location API, a device API no registry serves): only what LocationTracker uses.
package javax.microedition.location;

public class Coordinates {
   private final double latitude;
   private final double longitude;

   /**
    * Two arguments; JSR-179's constructor also takes altitude.
    */
   public Coordinates(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public double getLatitude() {
      return latitude;
   }

   public double getLongitude() {
      return longitude;
   }
}
