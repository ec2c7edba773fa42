// Stand-in for JSR-179 (Location API, a device API no registry serves): only what LocationTracker uses.
package javax.microedition.location;

public class Location {
   private final QualifiedCoordinates coordinates;

   /**
    * Public here; JSR-179's Location constructor is protected.
    */
   public Location(QualifiedCoordinates coordinates) {
      this.coordinates = coordinates;
   }

   public QualifiedCoordinates getQualifiedCoordinates() {
      return coordinates;
   }
}
