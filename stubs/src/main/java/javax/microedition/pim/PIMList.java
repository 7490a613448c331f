// Stand-in for JSR-75 PIM (javax.microedition.pim.PIMList), which MicroEmulator lacks.
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Declares only items() and close(); JSR-75's PIMList has many more methods.
 */
public interface PIMList {

    /** The list's items, in the phone book's order. */
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
