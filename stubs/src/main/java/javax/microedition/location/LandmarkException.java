// Stand-in for JSR-179 (Location API) javax.microedition.location.LandmarkException, which
// MicroEmulator lacks.
package javax.microedition.location;

public class LandmarkException extends Exception {

    public LandmarkException(String message) {
        super(message);
    }
}
