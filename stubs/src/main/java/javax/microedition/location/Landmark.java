// Stand-in for JSR-179 (Location API) javax.microedition.location.Landmark, which MicroEmulator
// lacks: a named place as kept in a LandmarkStore.
package javax.microedition.location;

public class Landmark {

    private String name;
    /**
     * Fixed at construction in this stub, as are the two fields below, unlike JSR-179, whose
     * Landmark has setters for all three.
     */
    private final String description;
    private final QualifiedCoordinates coordinates;
    private final AddressInfo addressInfo;

    public Landmark(String name, String description, QualifiedCoordinates coordinates,
            AddressInfo addressInfo) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
        this.description = description;
        this.coordinates = coordinates;
        this.addressInfo = addressInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public AddressInfo getAddressInfo() {
        return addressInfo;
    }
}
