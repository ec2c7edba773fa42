// Stand-in for JSR-179 (Location API, a device API no registry serves): only what LocationTracker uses.
package javax.microedition.location;

public class LocationException extends Exception {
}
