// Stand-in for JSR-179 (Location API) javax.microedition.location.AddressInfo, which MicroEmulator
// lacks: the textual address fields of a landmark (1 extension, 2 street, 3 postal code, 4 town...).
package javax.microedition.location;

import java.util.Hashtable;

public class AddressInfo {

    private final Hashtable fields = new Hashtable();

    public AddressInfo() {
    }

    /**
     * Any int is taken as a field here; JSR-179 rejects unknown field constants.
     */
    public String getField(int field) {
        return (String) fields.get(new Integer(field));
    }

    public void setField(int field, String value) {
        if (value == null) {
            fields.remove(new Integer(field));
        } else {
            fields.put(new Integer(field), value);
        }
    }
}
