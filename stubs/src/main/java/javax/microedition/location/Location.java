// Stand-in for JSR-179 (Location API) javax.microedition.location.Location, which MicroEmulator
// lacks: one fix as LocationProvider hands it to its listener (see LocationProvider for where the
// position comes from).
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates;
    private final float course;
    private final float speed;
    private final long timestamp;
    private final String nmea;

    Location(QualifiedCoordinates coordinates, float course, float speed, long timestamp, String nmea) {
        this.coordinates = coordinates;
        this.course = course;
        this.speed = speed;
        this.timestamp = timestamp;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** A satellite receiver knows no address. */
    public AddressInfo getAddressInfo() {
        return null;
    }

    public float getCourse() {
        return course;
    }

    /** Metres per second. */
    public float getSpeed() {
        return speed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Satellite, terminal based, unassisted. */
    public int getLocationMethod() {
        return isValid() ? 0x00000001 | 0x00010000 | 0x00080000 : 0;
    }

    /** The fix's NMEA sentences for "application/X-jsr179-location-nmea"; nothing for other types. */
    public String getExtraInfo(String mimeType) {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }
}
