// Stand-in for JSR-179 (Location API, a device API no registry serves): only what LocationTracker uses.
package javax.microedition.location;

public interface LocationListener {
   void locationUpdated(LocationProvider provider, Location location);

   void providerStateChanged(LocationProvider provider, int newState);
}
