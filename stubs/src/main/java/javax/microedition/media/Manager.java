/*
 * Stands in for MicroEmulator's MMAPI Manager, whose createPlayer(locator) returns null, with the one
 * member the suite calls: createPlayer("capture://...") gives the camera stand-in (CapturePlayer),
 * any other locator null, as MicroEmulator's does. This jar comes before MicroEmulator's on the
 * class path, so this class is the one loaded.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    /**
     * A null locator gives null; MMAPI throws IllegalArgumentException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CapturePlayer(locator);
        }
        return null;
    }
}
