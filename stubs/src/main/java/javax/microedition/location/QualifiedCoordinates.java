// Stand-in for JSR-179 (Location API) javax.microedition.location.QualifiedCoordinates, which
// MicroEmulator lacks: a point with its accuracy.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    /**
     * No range checks here, unlike JSR-179.
     */
    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
