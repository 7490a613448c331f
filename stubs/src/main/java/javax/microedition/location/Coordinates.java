// Stand-in for JSR-179 (Location API) javax.microedition.location.Coordinates, which
// MicroEmulator lacks: a point with the distance between two points.
package javax.microedition.location;

public class Coordinates {

    private static final double EARTH_RADIUS = 6371009.0;

    private final double latitude;
    private final double longitude;
    private final float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    /** Great-circle distance in metres (haversine on a sphere of the earth's mean radius). */
    public float distance(Coordinates to) {
        double dLat = Math.toRadians(to.latitude - latitude);
        double dLon = Math.toRadians(to.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(to.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    /** Course in degrees from this point to another, clockwise from north. */
    float azimuthTo(Coordinates to) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
