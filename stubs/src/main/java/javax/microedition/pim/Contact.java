// Stand-in for JSR-75 PIM (javax.microedition.pim.Contact), which MicroEmulator lacks.
package javax.microedition.pim;

/** One phone book entry. */
public interface Contact {

    int FORMATTED_NAME = 105;
    int TEL = 115;
    int UID = 117;

    /** The value at this index of the field; IndexOutOfBoundsException past its values. */
    String getString(int field, int index);

    int countValues(int field);
}
