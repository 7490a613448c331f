// Stand-in for JSR-75 PIM (javax.microedition.pim.PIMException), which MicroEmulator lacks.
package javax.microedition.pim;

/**
 * Unlike JSR-75's PIMException, this stub has no reason code or getReason().
 */
public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
