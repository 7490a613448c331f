package stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the map's geocoder and router, proxy.example/mob/, over the named places of the
 * data file places.txt (name|address|phone|latitude|longitude). Both take the maps query in url=
 * (q, near, saddr, daddr; sll and sspn: the map's north-east and south-west corners).
 * - find.php: the places whose name and address hold every word of q (as word beginnings), within
 *   SEARCH_METRES (or the map's half diagonal) of near or of the map's centre, nearest first; with
 *   no q, the places near names; "A to B" in q is a route. Answer: MapMain.parseStream's
 *   <page><location>... or <page><error>.
 * - dir.php: resolves saddr and daddr ("lat,lon", or the place of the data file that holds every
 *   word, nearest the map's centre) and answers a straight route: the encoded polyline (1e-5
 *   degrees, as MapMain.decodePolyline reads it) and two steps, the way with its distance and
 *   bearing and the arrival.
 */
final class Places implements Endpoint {

    static final double SEARCH_METRES = 30000;
    private static final int MAX_RESULTS = 10;
    private static final String[] BEARINGS = {
        "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west",
    };

    private final List<String[]> places = Data.read("places.txt");

    public Answer answer(Request r) {
        if (r.param("url") == null) {
            return new Answer(400, "no url= given");
        }
        Request maps = new Request("GET", r.param("url"));
        // The map's corners, north,east in sll and south,west in sspn: its centre and half diagonal.
        String corners = "";
        for (String pair : maps.query.split("&")) {
            if (pair.startsWith("sll=") || pair.startsWith("sspn=")) {
                corners += "," + Request.decode(pair.substring(pair.indexOf('=') + 1));
            }
        }
        String[] c = (corners + ",,,,").substring(1).split(",", -1);
        double lat = (Data.number(c[0]) + Data.number(c[2])) / 2;
        double lon = (Data.number(c[1]) + Data.number(c[3])) / 2;
        double radius = Math.max(SEARCH_METRES, Data.distance(Data.number(c[0]), Data.number(c[1]), Data.number(c[2]), Data.number(c[3])) / 2);
        if (Double.isNaN(lat + lon + radius)) {
            lat = 0;
            lon = 0;
            radius = SEARCH_METRES;
        }
        if (r.path.equals("/mob/dir.php")) {
            return route(text(maps.param("saddr")), text(maps.param("daddr")), lat, lon);
        }
        if (!r.path.equals("/mob/find.php")) {
            return new Answer(404, "no such page " + r.path);
        }
        String what = text(maps.param("q"));
        String where = text(maps.param("near"));
        if (what.contains(" to ")) {
            return route(what.substring(0, what.indexOf(" to ")), what.substring(what.indexOf(" to ") + 4), lat, lon);
        }
        List<String[]> found = new ArrayList<>();
        if (what.length() == 0) {
            for (String[] p : places) {
                if (matches(p, where)) {
                    found.add(p);
                }
            }
            String[] point = locate(where, lat, lon);
            if (found.isEmpty() && point != null) {
                found.add(point);
            }
        } else {
            if (where.length() > 0) {
                String[] point = locate(where, lat, lon);
                if (point == null) {
                    return error("Could not find " + where);
                }
                lat = Data.number(point[3]);
                lon = Data.number(point[4]);
            }
            for (String[] p : places) {
                if (matches(p, what) && Data.distance(lat, lon, Data.number(p[3]), Data.number(p[4])) <= radius) {
                    found.add(p);
                }
            }
        }
        if (found.isEmpty()) {
            return error(what.length() == 0 ? "Could not find " + where
                    : "No results for " + what + (where.length() == 0 ? " in this area" : " near " + where));
        }
        final double lat0 = lat, lon0 = lon;
        found.sort(Comparator.comparingDouble(p -> Data.distance(lat0, lon0, Data.number(p[3]), Data.number(p[4]))));
        StringBuilder b = new StringBuilder("<page>");
        for (String[] p : found.subList(0, Math.min(MAX_RESULTS, found.size()))) {
            b.append("<location><point lat=\"").append(p[3]).append("\" lng=\"").append(p[4]).append("\"/><title>")
                    .append(Data.xml(p[0])).append("</title>");
            if (p[1].length() > 0) {
                b.append("<address>");
                for (String line : p[1].split(", ")) {
                    b.append("<line>").append(Data.xml(line)).append("</line>");
                }
                b.append("</address><phone>").append(Data.xml(p[2])).append("</phone>");
            }
            b.append("</location>");
        }
        return Answer.xml(b.append("</page>").toString());
    }

    /** A straight route between two places, or the error for one not found. */
    private Answer route(String from, String to, double lat, double lon) {
        String[] a = locate(from, lat, lon), z = locate(to, lat, lon);
        if (a == null || z == null) {
            return error("Could not find " + (a == null ? from : to));
        }
        double lat1 = Data.number(a[3]), lon1 = Data.number(a[4]), lat2 = Data.number(z[3]), lon2 = Data.number(z[4]);
        long metres = Math.round(Data.distance(lat1, lon1, lat2, lon2));
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        String bearing = BEARINGS[(int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360 / 45) % 8];
        StringBuilder points = new StringBuilder();
        long lat5 = Math.round(lat1 * 1e5), lon5 = Math.round(lon1 * 1e5);
        encode(lat5, points);
        encode(lon5, points);
        encode(Math.round(lat2 * 1e5) - lat5, points);
        encode(Math.round(lon2 * 1e5) - lon5, points);
        return Answer.xml("<page><directions><source lat=\"" + a[3] + "\" lng=\"" + a[4] + "\">" + Data.xml(a[0])
                + "</source><destination lat=\"" + z[3] + "\" lng=\"" + z[4] + "\">" + Data.xml(z[0])
                + "</destination><polyline><points>" + points + "</points></polyline><segments>"
                + "<segment meters=\"" + metres + "\" pointIndex=\"0\">Head " + bearing + " for "
                + (metres < 1000 ? metres + " m" : metres / 100 / 10.0 + " km") + " to " + Data.xml(z[0])
                + "</segment><segment meters=\"0\" pointIndex=\"1\">Arrive at " + Data.xml(z[0])
                + "</segment></segments></directions></page>");
    }

    /** One value of an encoded polyline: zig-zag sign, then 5-bit chunks from the lowest, 63 added. */
    private static void encode(long value, StringBuilder b) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    /**
     * A point as a place entry: "lat,lon" as given, else the place holding every word of the text
     * that is nearest to lat, lon; null when there is none.
     */
    private String[] locate(String text, double lat, double lon) {
        String[] parts = text.split(",");
        if (parts.length == 2 && !Double.isNaN(Data.number(parts[0])) && !Double.isNaN(Data.number(parts[1]))) {
            return new String[] {text, "", "", parts[0].trim(), parts[1].trim()};
        }
        String[] best = null;
        for (String[] p : places) {
            if (matches(p, text) && (best == null || Data.distance(lat, lon, Data.number(p[3]), Data.number(p[4]))
                    < Data.distance(lat, lon, Data.number(best[3]), Data.number(best[4])))) {
                best = p;
            }
        }
        return best;
    }

    /** Whether each word of the text begins a word of the place's name or address (any case). */
    private static boolean matches(String[] place, String text) {
        String[] words = text.toLowerCase().split("[^\\p{L}\\p{N}]+");
        String own = " " + (place[0] + " " + place[1]).toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ");
        boolean any = false;
        for (String w : words) {
            if (w.length() > 0) {
                if (!own.contains(" " + w)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** A query value with the '+' of its spaces undone. */
    private static String text(String s) {
        return s == null ? "" : s.replace('+', ' ').trim();
    }

    private static Answer error(String text) {
        return Answer.xml("<page><error>" + Data.xml(text) + "</error></page>");
    }
}
