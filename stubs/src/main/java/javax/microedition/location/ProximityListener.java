// Stand-in for JSR-179 (Location API) javax.microedition.location.ProximityListener, which
// MicroEmulator lacks.
package javax.microedition.location;

public interface ProximityListener {

    /** coordinates: the registered point that was reached; location: the fix that reached it. */
    void proximityEvent(Coordinates coordinates, Location location);

    void monitoringStateChanged(boolean isMonitoringActive);
}
