// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider, which
// MicroEmulator lacks: a GPS receiver whose position comes from system properties, read again at
// every update, so a test or the start command can move it:
//   gps.position    "lat,lon[,alt[,accuracy]]" (degrees, metres): the current position;
//   gps.file        when gps.position is unset or empty: a file of such lines, one played per update,
//                   holding the last one at its end;
//   gps.satellites  satellites in view, reported in the fix's NMEA sentences.
// With neither position set the provider is TEMPORARILY_UNAVAILABLE and hands out invalid fixes.
// Proximity listeners fire once when a delivered fix is within their radius, then are dropped.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    /** Registrations: {ProximityListener, Coordinates, Float radius}. */
    private static final Vector PROXIMITY = new Vector();

    private volatile int state;
    private volatile Thread updater;
    private int fileLine;
    private Location last;

    private LocationProvider() {
        state = position(false) != null ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
    }

    /**
     * criteria is ignored; JSR-179 returns null when no provider meets it.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    public int getState() {
        return state;
    }

    /**
     * Hands a fix to the listener every interval seconds (the first at once; -1 = every second,
     * 0 = state changes only) from a thread of its own; a null listener stops the updates.
     */
    public synchronized void setLocationListener(final LocationListener listener, final int interval,
            int timeout, int maxAge) {
        updater = null;
        if (listener == null) {
            return;
        }
        updater = new Thread("GPS stand-in") {
            public void run() {
                while (updater == this) {
                    try {
                        Location fix = nextFix();
                        int newState = fix.isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
                        if (newState != state) {
                            state = newState;
                            listener.providerStateChanged(LocationProvider.this, newState);
                        }
                        if (interval != 0) {
                            listener.locationUpdated(LocationProvider.this, fix);
                        }
                        if (fix.isValid()) {
                            reached(fix);
                        }
                        Thread.sleep(1000L * (interval > 0 ? interval : 1));
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        updater.setDaemon(true);
        updater.start();
    }

    /**
     * No radius check here, unlike JSR-179, which rejects a radius that is not positive.
     * monitoringStateChanged is never called.
     */
    public static void addProximityListener(ProximityListener listener, Coordinates coordinates,
            float radius) throws LocationException {
        if (listener == null || coordinates == null) {
            throw new NullPointerException();
        }
        PROXIMITY.addElement(new Object[] {listener, coordinates, new Float(radius)});
    }

    public static void removeProximityListener(ProximityListener listener) {
        synchronized (PROXIMITY) {
            for (int i = PROXIMITY.size() - 1; i >= 0; i--) {
                if (((Object[]) PROXIMITY.elementAt(i))[0] == listener) {
                    PROXIMITY.removeElementAt(i);
                }
            }
        }
    }

    /** Fires, once each, the proximity registrations the fix lies within. */
    private static void reached(Location fix) {
        Vector hit = new Vector();
        synchronized (PROXIMITY) {
            for (int i = PROXIMITY.size() - 1; i >= 0; i--) {
                Object[] r = (Object[]) PROXIMITY.elementAt(i);
                if (fix.getQualifiedCoordinates().distance((Coordinates) r[1]) <= ((Float) r[2]).floatValue()) {
                    PROXIMITY.removeElementAt(i);
                    hit.addElement(r);
                }
            }
        }
        for (int i = 0; i < hit.size(); i++) {
            Object[] r = (Object[]) hit.elementAt(i);
            ((ProximityListener) r[0]).proximityEvent((Coordinates) r[1], fix);
        }
    }

    /** The position setting's current line, or null; advance moves on in the gps.file. */
    private String position(boolean advance) {
        String line = System.getProperty("gps.position");
        if (line != null && line.trim().length() > 0) {
            return line;
        }
        String file = System.getProperty("gps.file");
        if (file == null || file.length() == 0) {
            return null;
        }
        Vector lines = new Vector();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String l = in.readLine(); l != null; l = in.readLine()) {
                if (l.trim().length() > 0) {
                    lines.addElement(l);
                }
            }
        } catch (IOException e) {
            System.err.println("gps.file: " + e);
        }
        if (lines.isEmpty()) {
            return null;
        }
        int i = Math.min(fileLine, lines.size() - 1);
        if (advance) {
            fileLine = i + 1;
        }
        return (String) lines.elementAt(i);
    }

    /** Reads the position setting into a fix; course and speed come from the move since the last fix. */
    private Location nextFix() {
        long now = System.currentTimeMillis();
        String line = position(true);
        if (line == null) {
            return new Location(null, Float.NaN, Float.NaN, now, null);
        }
        String[] f = line.split(",");
        QualifiedCoordinates qc = new QualifiedCoordinates(Double.parseDouble(f[0].trim()),
                Double.parseDouble(f[1].trim()),
                f.length > 2 ? Float.parseFloat(f[2].trim()) : Float.NaN,
                f.length > 3 ? Float.parseFloat(f[3].trim()) : Float.NaN, Float.NaN);
        float course = Float.NaN;
        float speed = Float.NaN;
        if (last != null && last.isValid() && now > last.getTimestamp()) {
            float metres = last.getQualifiedCoordinates().distance(qc);
            speed = metres * 1000 / (now - last.getTimestamp());
            if (metres > 0) {
                course = last.getQualifiedCoordinates().azimuthTo(qc);
            }
        }
        last = new Location(qc, course, speed, now, nmea(qc, now));
        return last;
    }

    /** A GGA sentence for the fix and, when gps.satellites is set, a GSV one with the count in view. */
    private static String nmea(QualifiedCoordinates qc, long time) {
        String satellites = System.getProperty("gps.satellites", "");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        double lat = Math.abs(qc.getLatitude());
        double lon = Math.abs(qc.getLongitude());
        String gga = String.format(Locale.ROOT, "GPGGA,%02d%02d%02d.00,%02d%07.4f,%s,%03d%07.4f,%s,1,%s,,%s,M,,M,,",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                (int) lat, (lat - (int) lat) * 60, qc.getLatitude() < 0 ? "S" : "N",
                (int) lon, (lon - (int) lon) * 60, qc.getLongitude() < 0 ? "W" : "E",
                satellites, Float.isNaN(qc.getAltitude()) ? "" : String.valueOf(qc.getAltitude()));
        String text = sentence(gga);
        if (satellites.length() > 0) {
            text += sentence("GPGSV,1,1," + satellites);
        }
        return text;
    }

    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
    }
}
