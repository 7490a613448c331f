package stubs;

import java.util.List;

/**
 * Stands in for two of the map's layers, each answering with the entries of its data file that
 * lie in the requested bounding box, in the forms Track.parseStream reads:
 * - wikimapia.org/d/?x1=west&y1=south&x2=east&y2=north: the areas of wikimapia.txt that overlap
 *   the box, as <blocks><b x1 y1 x2 y2 t/></blocks>;
 * - proxy.example/mob/jsontoxml.php?url=<maps.fon.com ...&sWLat&sWLng&nELat&nELng&viewon&viewoff
 *   &max>: the access points of fon.txt in the box (online ones if viewon=true, offline ones if
 *   viewoff=true, at most max), as <markers><wpt lat lon name desc/></markers>.
 */
final class Layers implements Endpoint {

    private final List<String[]> areas = Data.read("wikimapia.txt");
    private final List<String[]> hotspots = Data.read("fon.txt");

    public Answer answer(Request r) {
        StringBuilder b = new StringBuilder();
        if (r.host.equals("wikimapia.org")) {
            double west = Data.number(r.param("x1")), south = Data.number(r.param("y1"));
            double east = Data.number(r.param("x2")), north = Data.number(r.param("y2"));
            for (String[] a : areas) {
                if (Data.number(a[1]) <= east && Data.number(a[3]) >= west && Data.number(a[2]) <= north && Data.number(a[4]) >= south) {
                    b.append("<b x1=\"").append(a[1]).append("\" y1=\"").append(a[2]).append("\" x2=\"").append(a[3])
                            .append("\" y2=\"").append(a[4]).append("\" t=\"").append(Data.xml(a[0])).append("\"/>");
                }
            }
            return Answer.xml("<blocks>" + b + "</blocks>");
        }
        Request fon = new Request("GET", r.param("url") == null ? "" : r.param("url"));
        double south = Data.number(fon.param("sWLat")), west = Data.number(fon.param("sWLng"));
        double north = Data.number(fon.param("nELat")), east = Data.number(fon.param("nELng"));
        double max = fon.param("max") == null ? Double.MAX_VALUE : Data.number(fon.param("max"));
        int n = 0;
        for (String[] h : hotspots) {
            double lat = Data.number(h[1]), lon = Data.number(h[2]);
            boolean online = h[3].equals("true");
            if (n < max && lat >= south && lat <= north && lon >= west && lon <= east
                    && "true".equals(fon.param(online ? "viewon" : "viewoff"))) {
                b.append("<wpt lat=\"").append(h[1]).append("\" lon=\"").append(h[2]).append("\" name=\"")
                        .append(Data.xml(h[0])).append("\" desc=\"").append(online ? "online" : "offline").append("\"/>");
                n++;
            }
        }
        return Answer.xml("<markers>" + b + "</markers>");
    }
}
