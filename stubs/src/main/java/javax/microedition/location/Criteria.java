// Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria, which MicroEmulator
// lacks: what a caller asks of a location provider. The stand-in has one provider, which takes any.
package javax.microedition.location;

public class Criteria {

    public Criteria() {
    }

    /**
     * Ignored; JSR-179 keeps it.
     */
    public void setHorizontalAccuracy(int accuracy) {
    }
}
