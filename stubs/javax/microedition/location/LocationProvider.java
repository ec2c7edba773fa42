// Stand-in for JSR-179 (Location API): the device's GPS, which no registry serves. The provider
// reports a fix built from the system properties location.latitude, location.longitude and
// location.accuracy (metres; unset means unknown) to its listener about once a second while one is set.
package javax.microedition.location;

public abstract class LocationProvider {
   /**
    * Criteria are ignored and null never comes back; JSR-179 gives null when none match.
    */
   public static LocationProvider getInstance(Criteria criteria) throws LocationException {
      if (System.getProperty("location.latitude") == null) {
         throw new LocationException();
      }
      return new LocationProvider() {
      };
   }

   private Thread thread;

   /**
    * Fixes arrive every second whatever the interval; JSR-179 sends none for interval 0.
    */
   public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
      if (thread != null) {
         thread.interrupt();
         thread = null;
      }
      if (listener == null) {
         return;
      }
      thread = new Thread() {
         public void run() {
            while (!isInterrupted()) {
               listener.locationUpdated(LocationProvider.this, new Location(new QualifiedCoordinates(
                     Double.parseDouble(System.getProperty("location.latitude", "0")),
                     Double.parseDouble(System.getProperty("location.longitude", "0")),
                     Float.parseFloat(System.getProperty("location.accuracy", "NaN")))));
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e) {
                  return;
               }
            }
         }
      };
      thread.setDaemon(true);
      thread.start();
   }
}
