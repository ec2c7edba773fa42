/*
 * Copies the device position from the javax.microedition.location API into DeviceInfo. start and
 * stop are counted through the static listenerCount. Only the first start looks up a provider with
 * default Criteria and registers this object with default interval, timeout and age (-1). Only a
 * stop that brings the count to zero or below removes the listener. Lookup failures and refused
 * permission are caught, so no listener is registered in those cases. Each update that carries
 * coordinates stores the converted latitude, longitude and accuracy, queues event 0x21, then
 * briefly takes DeviceInfo's class lock.
 */
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationTracker implements LocationListener {

   private static LocationProvider provider;

   private static int listenerCount;

   private static Class cachedClass;

   public final synchronized void start() {
      // The count rises even when no provider is found, so each start still needs its own stop.
      if (listenerCount++ > 0) return;
      try {
         Criteria criteria = new Criteria();
         if ((provider = LocationProvider.getInstance(criteria)) != null) {
            provider.setLocationListener(this, -1, -1, -1);
         }
      } catch (LocationException le) {
         // no location provider available
      } catch (SecurityException se) {
         // location access not permitted
      }
   }

   public final synchronized void stop() {
      if (--listenerCount > 0) return;

      if (provider != null) {
         provider.setLocationListener(null, -1, -1, -1);
      }
      provider = null;
   }

   public final synchronized void locationUpdated(LocationProvider provider, Location location) {
      if (provider == null) {
         return;
      }

      if (location == null) {
         return;
      }

      QualifiedCoordinates qualifiedCoordinates = location.getQualifiedCoordinates();
      if (qualifiedCoordinates == null) {
         return;
      }

      // Latitude and longitude are converted and stored as fields of DeviceInfo, then event 0x21 is
      // queued.
      DeviceInfo.latitude = HashTable.degreesToAngle(qualifiedCoordinates.getLatitude());
      DeviceInfo.longitude = HashTable.degreesToAngle(qualifiedCoordinates.getLongitude());
      float horiz = qualifiedCoordinates.getHorizontalAccuracy();
      // getHorizontalAccuracy gives NaN when the accuracy is unknown, and -1 stands for that case
      // in DeviceInfo.
      if (Float.isNaN(horiz)) {
         DeviceInfo.accuracy = -1;
      }
      else {
         DeviceInfo.accuracy = (int)horiz;
      }
      EventQueue.queueEvent(0x21);
      // The class is looked up by name once and then reused; a missing class is rethrown as
      // NoClassDefFoundError.
      Class clazz = (cachedClass == null ? (cachedClass = loadClass("DeviceInfo")) : cachedClass);
      // Locks DeviceInfo's class and releases it at once, so this waits for any code holding that lock to
      // finish.
      synchronized (clazz) {
      }
   }

   public final void providerStateChanged(LocationProvider provider, int newState) {
   }

   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException cne) {
         throw new NoClassDefFoundError(cne.getMessage());
      }
   }

}
