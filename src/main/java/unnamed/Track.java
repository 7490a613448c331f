/*
 * Holds one map track, a line of points kept as paired world coordinates plus a vector of Place
 * waypoints, and moves it between the GPSTrack record store, HTTP, XML input and KML or GPX
 * output. Static factories build a Track and register it in the shared tracks vector, which tells
 * the global listener. A stored track first reads only its record header (name, counts, start
 * time). getCoords later pulls the whole record through loadData and decodes the points, per-point
 * time, elevation, course and speed, and then the waypoint texts. URL tracks hand the download to
 * an HttpFetcher whose listener is the track, while stream tracks are parsed at once by
 * parseStream, which reports onTrackLoaded to the global and the per-track listener when it ends
 * or fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

final public class Track implements ResponseListener {

    /**
     * Loading alert shown by the URL and stream constructors; parseStream rewrites its text with
     * the waypoint count as points are read, and only while it is not null.
     */
    public Alert alert;
    /**
     * The URL exactly as given, before map expansion; parseStream can rewrite it (network link
     * href, viewFormat), and reload fetches whatever it holds then.
     */
    public String url;
    /**
     * Set when a fetch starts, after a stream parse or after loadData reads the record; loadData
     * reads the store only while this is false, so URL and stream tracks never touch the store.
     */
    public boolean loaded = false;
    /**
     * -1 means no record in the GPSTrack store; loadData, getCoords and deleteRecord leave the
     * store alone in that case.
     */
    public int recordId = -1;
    /**
     * Interleaved world coordinates, Y from latitude at even indexes and X from longitude at the
     * next odd index; two points give [y0, x0, y1, x1], and pointCount is half the length.
     */
    public int[] coords;

    /**
     * Per-point values indexed by point number (coords index / 2); only getCoords fills them from
     * a stored record, and the writers emit them only when they are non-null.
     */
    public long[] times = null;
    public float[] elevations = null;
    public float[] courses = null;
    public float[] speeds = null;

    /**
     * Shared prototype Place; an IconStyle end tag replaces template with a fresh copy of it, so
     * styles never change this object.
     */
    public static Place defaultPoint = new Place(0.0F, 0.0F);
    /**
     * Each new waypoint is a copyAt of this Place, so an icon or color set by a parsed IconStyle
     * carries over to the waypoints that follow it.
     */
    public Place template = defaultPoint;
    public String name = "Noname";
    public Vector waypoints = new Vector();
    /**
     * Raw record bytes read by loadData; getCoords decodes them and upload posts them.
     */
    public byte[] data = null;

    /**
     * Static listener told of every track by addTrack and of each load result by parseStream and
     * handleCode.
     */
    public static TrackListener globalListener = null;
    public TrackListener listener = null;
    /**
     * Counts come from the record header for stored tracks; parseStream sets waypointCount to
     * waypoints.size() and pointCount to count / 2 at the end of the document.
     */
    public int waypointCount = 0;
    public int pointCount = 0;
    /**
     * Set by a parse exception, an HTTP error code or handleMessage; setListener uses it to report
     * a failure that happened before the listener was attached.
     */
    public boolean failed = false;
    public long startTime;
    public boolean saved = false;
    public static int sequence = 0;
    public static int retryLimit = 5;

    /**
     * Every track made by a factory or by loadAll, in creation order; removeTrack takes one out.
     */
    public static Vector tracks = new Vector();
    /**
     * Becomes 1 when a viewRefreshMode element holds exactly "onStop"; otherwise stays 0.
     */
    public int refreshMode = 0;
    private PlaceValidator validator;

    public static Track createNamed(Display d, String name) {
        // The track has no record, no coordinates and no waypoints until something is parsed into
        // it.
        Track mt = new Track(d, name);
        addTrack(mt);
        return mt;
    }

    public static Track fromUrl(Display d, String url, String message,
            MapCanvas map) {
        // The constructor starts the fetcher before the track is registered, so the fetch is
        // already under way when onTrackAdded fires.
        Track mt = new Track(d, url, message, map);
        addTrack(mt);
        return mt;
    }

    public static Track fromStream(Display d, Displayable r,
            InputStream input, String message) {
        // The stream is parsed inside the constructor, so the global listener gets onTrackLoaded
        // before onTrackAdded, and the per-track listener is still null at that point; d must not
        // be null here.
        Track mt = new Track(d, input, message);
        addTrack(mt);
        return mt;
    }

    /**
     * Every new track fires onTrackAdded on the global listener, including each record found by
     * loadAll.
     */
    private static void addTrack(Track mt) {
        System.out.println("Add track:" + mt.name + " " + globalListener);
        // Registration and the onTrackAdded callback happen together; the listener is skipped only
        // while none is set.
        tracks.addElement(mt);
        if (globalListener != null) {
            globalListener.onTrackAdded(mt);
        }
    }

    /**
     * Helper method to read a big endian integer
     */
    private static long readBigEndian(byte[] data, int pos, int count) {
        long result = 0;
        while (count-- > 0) {
            int b = data[pos++];
            // Java bytes are signed, so 0xFF arrives as -1 and becomes 255 here; bytes 0x01, 0xFF
            // with count 2 give (1 << 8) + 255 = 511.
            if (b < 0) {
                b = 256 + b;
            }
            result = (result << 8) + b;
        }
        return result;
    }

    /**
     * Write the track to the outputstream in the given format
     */
    public final void export(OutputStream output, int format) {
        // Format 1 writes GPX; any other value, including 0, writes KML.
        switch (format) {
            case 1: // GPX
                writeGpx(output);
                break;
            default:
                writeKml(output);
                break;
        }
    }

    /**
     * Load all tracks from local storage
     */
    public static void loadAll() {
        try {
            // Opening with true creates the store when it is absent, so a first run finds zero
            // records.
            RecordStore rs
                    = RecordStore.openRecordStore("GPSTrack", true);
            System.out.println("RECORD STORE OPEN size:"
                    + rs.getSize());
            RecordEnumeration records =
                    rs.enumerateRecords(null, null, false);
            int count = 0;
            while (records.hasNextElement()) {
                int rd = records.nextRecordId();
                int rsize = rs.getRecordSize(rd);
                System.out.println("Record " + (count) + " Size:" + rsize
                        + " rd:" + rd);
                String s = "Record " + (count++) + " Size:" + rsize + " rd:"
                        + rd;
                try {
                    // Each record becomes a header-only track; an exception from one header, such
                    // as a record too short for the fixed offsets, is caught here so the remaining
                    // records still load.
                    addTrack(new Track(null, rd));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The constructors above open and close their own handle, so this close only ends the
            // enumeration's handle.
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a specific recordid
     */
    private void loadRecord() {
        try {

            RecordStore rs
                    = RecordStore.openRecordStore("GPSTrack", true);
            // Header layout read here: bytes 0 to 63 hold the name padded with zero bytes, then a
            // 3-byte point count at offset 65, a 4-byte waypoint count at 68 and an 8-byte start
            // time at 72, all big-endian.
            byte[] data = rs.getRecord(recordId);

            //Find the length of the name
            int last = 63;
            // Walks back from byte 63 past trailing zero padding; a name "Walk" followed by 60
            // zero bytes leaves last at 3 and a 4-byte string.
            while (last >= 0 && data[last] == 0) {
                last--;
            }
            try {
                name = new String(data, 0, last + 1, "UTF-8");
            } catch (Exception ex) {
                // Falls back to the platform default encoding when the UTF-8 decode throws.
                name = new String(data, 0, last + 1);
            }

            name = name.trim();

            // Three bytes allow at most 16777215 points; these counts size the arrays that
            // getCoords fills later.
            pointCount = (int) readBigEndian(data, 65, 3);
            waypointCount = (int) readBigEndian(data, 68, 4);
            startTime = readBigEndian(data, 72, 8);

            System.out.println("Header:" + pointCount + " waypoints:"
                    + waypointCount + " time:" + startTime);

            if (Utils.debug) {
                System.out.println("Trying to read:" + recordId + " size:"
                        + rs.getRecordSize(recordId));
            }

            rs.closeRecordStore();

        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Constructor to load from local storage, reads header only
     */
    private Track(Display d, int recordId) {
        // Only the header is read here; coords stays null so the first getCoords call loads and
        // decodes the full record.
        this.recordId = recordId;
        loadRecord();
    }

    private Track(Display d, String name) {
        // A track with just a name; it has no record id, so loadData and deleteRecord leave the
        // store alone.
        this.name = name;
    }

    /**
     * Constructor to create new from url.
     */
    private Track(Display d, String url, String message,
            MapCanvas map) {
        this.url = url;

        // The alert appears only when a display is given; parseStream skips its alert updates when
        // alert is null.
        if (d != null) {
            alert = new Alert("Loading", message, null, AlertType.INFO);
            d.setCurrent(alert);
            alert.setTimeout(Alert.FOREVER);
        }

        String fetchUrl = url;
        if (map != null) {
            // Expansion fills the template from the map's current state, while this.url keeps the
            // unexpanded form for reload.
            fetchUrl = map.expandTemplate(this.url);
        }
        if (Utils.debug) {
            System.out.println("url:" + fetchUrl);
        }

        int pos = 0;
        // The name is the text after the last '/', so a fetch of ".../tracks/walk.kml" gives
        // "walk.kml"; a URL ending in '/' keeps its whole text as the name.
        if ((pos = fetchUrl.lastIndexOf('/')) == -1) {
            pos = 0;
        }
        if (pos == fetchUrl.length() - 1) {
            pos = 0;
        } else {
            pos++;
        }

        name = fetchUrl.substring(pos);
        System.out.println("Will fetch:" + fetchUrl);
        HttpFetcher fetcher = new HttpFetcher(fetchUrl);
        fetcher.listener = this;
        fetcher.start();
        // Set at once, before the fetch completes, so loadData will never read the store for this
        // track.
        loaded = true;
    }


    public final void fetch(String url, MapCanvas map) {
        // The unexpanded template is kept, so reload expands it again with the map's current
        // values.
        this.url = url;
        String fetchUrl = url;
        if (map != null) {
            fetchUrl = map.expandTemplate(fetchUrl);
        }

        System.out.println("Will fetch:" + fetchUrl);
        // Every call starts a separate fetcher with this track as its listener; reload reaches
        // here with the stored url.
        HttpFetcher fetcher = new HttpFetcher(fetchUrl);
        fetcher.listener = this;
        fetcher.start();
    }

    /**
     * Constructor to create new from an input stream.
     */
    private Track(Display d, InputStream input, String message) {
        url = "none";

        // Unlike the URL constructor this one always uses the display, so d must not be null.
        alert = new Alert("Loading", message, null, AlertType.INFO);
        d.setCurrent(alert);
        alert.setTimeout(Alert.FOREVER);
        // Parsing runs to completion here, so loaded is set only after the listeners have already
        // been told.
        parseStream(input);
        loaded = true;
    }

    /**
     * Clears the parsed waypoints and track points
     */
    private void reset() {
        // coords is not cleared, so a parse that finds no line keeps the previous line and only
        // its waypoints change.
        waypointCount = 0;
        waypoints.removeAllElements();
        pointCount = 0;
    }

    private static float parseCoord(String s) {
        // A null or non-numeric string throws, which in parseStream ends the whole parse through
        // its outer catch.
        return Float.parseFloat(s);
    }

    /**
     * Called to parse a XML-inputstream for kml routes or waypoints
     */
    public final boolean parseStream(InputStream stream) {
        // A copy of the current waypoints; at the end of the document each parsed waypoint equal
        // to an old one is swapped for the old object, so references other code holds stay in the
        // list with refreshed attributes.
        Vector oldWaypoints = new Vector();
        for (int i = 0; i < waypoints.size(); i++) {
            oldWaypoints.addElement(waypoints.elementAt(i));
        }
        reset();

        Place waypoint;

        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(stream, "UTF-8");

            // Parse state: inWaypoint routes child elements of wpt/place/blip/marker into
            // tmpWaypoint, inPoint collects loose fields (pointLon, pointLat, wptName,
            // description, color and so on) until the closing tag builds a Place, and inBlocks
            // sends b elements to rectangles.
            boolean inWaypoint = false;

            String pointLon = "", pointLat = "", wptName = "";

            String description = "";

            boolean inPoint = false;
            boolean isLineString = false;
            boolean inIconStyle = false;

            String icon = null;
            boolean inNetworkLink = false;
            String photoUrl = null;

            // -1 means unset for both; they are reset after every point so one point's style does
            // not leak into the next.
            int color = -1;
            int markerType = -1;
            String phone = null;
            String address = null;

            Place tmpWaypoint = null;


            // tmpCoords is a growing buffer and count is the number of ints used, two per point.
            int[] tmpCoords = null;
            int count = 0;
            boolean inBlocks = false;
            String imageUrl = null;

            // Collects the attributes of values elements until a point closes; a wpt takes the
            // table over and leaves it null.
            Hashtable attributes = new Hashtable();

            // The loop leaves only by the return at END_DOCUMENT or by an exception into the catch
            // below; both paths return false.
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {

                    System.out.println("end doc...");
                    //Keep the old waypoint objects, taking over the new attributes
                    for (int i = 0; i < waypoints.size(); i++) {
                        // Matching uses Place.equals; when several old entries equal the same new
                        // one, the last match ends up in the list.
                        Place w = (Place) waypoints.elementAt(i);
                        for (int t = 0; t < oldWaypoints.size(); t++) {
                            Object toFind = oldWaypoints.elementAt(t);
                            if (w.equals(toFind)) {
                                ((Place) toFind).attributes = w.attributes;
                                waypoints.setElementAt(toFind, i);
                            }
                        }
                    }

                    if (waypoints != null) {
                        waypointCount = waypoints.size();
                    }

                    if (tmpCoords != null) {
                        // The buffer is trimmed to the used length; 300 trkpt elements give count
                        // 600 in a 768-int buffer, so coords gets 600 ints and pointCount 300.
                        coords = new int[count];
                        pointCount = count / 2;
                        System.arraycopy(tmpCoords, 0, coords, 0, count);
                    }


                    if (globalListener != null) {
                        // The global listener is told first, then the per-track listener.
                        globalListener.onTrackLoaded(this);
                    }

                    if (listener != null) {
                        listener.onTrackLoaded(this);
                    }

                    return false;
                } else if (event == XmlPullParser.START_TAG) {
                    // Tag names are lowercased, so "Placemark" and "placemark" match the same
                    // branch.
                    String t = parser.getName().toLowerCase();
                    System.out.println("Starttag:" + t);

                    if (inBlocks) {
                        // Inside blocks only b elements matter; every other start tag is ignored
                        // until blocks closes.
                        if (t.equals("b")) { //Rectangle

                            // A missing x1, y1, x2 or y2 attribute makes parseCoord throw and
                            // aborts the parse; the rectangle goes into the waypoints vector like
                            // any other place.
                            RectangleOverlay ro = new RectangleOverlay(
                                    parseCoord(parser.getAttributeValue(
                                    null,
                                    "x1")),
                                    parseCoord(
                                    parser.getAttributeValue(null,
                                    "y1")),
                                    parseCoord(parser.getAttributeValue(
                                    null,
                                    "x2")),
                                    parseCoord(
                                    parser.getAttributeValue(null,
                                    "y2")));
                            ro.description = parser.getAttributeValue(null,
                                    "t");
                            waypoints.addElement(ro);
                        }
                    } else {

                        // The flag decides what a later href means: inside a link it replaces the
                        // track url, outside it becomes the image URL used when an IconStyle
                        // closes.
                        if (t.equals("link") || t.equals("networklink")) {
                            inNetworkLink = true;
                        } else if (t.equals("blocks")) {
                            inBlocks = true;
                        } else if (t.equals("href")) {
                            // These text elements follow one pattern: next() moves to the text,
                            // getText() reads it and the second next() moves to the end tag, so
                            // the element must hold plain text only.
                            parser.next();
                            String txt = parser.getText();
                            if (inNetworkLink) {
                                // The href is URL-encoded and passed as the url parameter of a
                                // proxy address, which becomes the url that reload fetches.
                                this.url = "http://127.0.0.1/j2memap/mob/kmlProxy.php?url="
                                        + Utils.urlEncode(txt);
                                System.out.println("URL:" + this.url);
                            } else {
                                imageUrl = txt;
                            }
                            parser.next();
                        } else if (t.equals("viewformat")) {
                            // The view format is appended as a query string; a url "X" and format
                            // "BBOX=[bbox]" become "X?BBOX=[bbox]".
                            String format = readText(parser);
                            this.url = this.url + '?' + format;
                        } else if (t.equals(("viewrefreshtime"))) {
                            // The refresh time is read and printed only; nothing stores it.
                            parser.next();
                            t = parser.getText();
                            System.out.println("Refresh time:" + t);
                            parser.next();
                        } else if (t.equals(("viewrefreshmode"))) {
                            parser.next();
                            t = parser.getText();
                            System.out.println("Refresh mode:" + t);
                            parser.next();
                            // The text is not lowercased, so only the exact spelling "onStop" sets
                            // the mode.
                            if (t.equals("onStop")) {
                                refreshMode = 1;
                            }

                        } else if (t.equals("item") || t.equals("waypoint")
                                || t.equals("placemark") || t.equals("poi")
                                || t.equals("flag")) {
                            // inPoint marks a single-point element. Its coordinates go to
                            // pointLon (longitude) and pointLat (latitude) instead of into the
                            // line, and its name does not rename the track.
                            inPoint = true;
                        } else if (t.equals("name")) {
                            // This branch comes before the inWaypoint branch, so a name inside a
                            // wpt is handled here; when not inside a point element the text also
                            // becomes the track name.
                            parser.next();
                            wptName = parser.getText();
                            parser.next();
                            if (inPoint == false) {
                                this.name = wptName;
                            }

                            if (inWaypoint) {
                                tmpWaypoint.name = wptName;
                            }
                        } else if (t.equals("street") || t.equals("address")) {
                            parser.next();
                            // The address waits in a local until the point closes and is then put
                            // on the new waypoint.
                            address = parser.getText();
                            parser.next();
                            if (inPoint == false) {
                                this.name = wptName;
                            }

                        } else if (t.equals("iconstyle")) {
                            inIconStyle = true;
                        } else if (t.equals("values")) {
                            // The table can be null after a wpt took it over, so it is recreated
                            // before new values are read.
                            if (attributes == null) {
                                attributes = new Hashtable();
                            }
                            //Read the attributes
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String key = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                System.out.println("name:" + key + " " + value);
                                attributes.put(key, value);
                            }

                            // Inside a wpt the collected table becomes that waypoint's attributes,
                            // and the next values element starts a new one.
                            if (tmpWaypoint != null) {
                                tmpWaypoint.attributes = attributes;
                                attributes = null;
                            }
                        } else if (t.equals("linestring")) {
                            // Clearing inPoint makes the following coordinates fill the line
                            // instead of a single point.
                            inPoint = false;
                            isLineString = true;
                        } else if (t.equals("position")) {
                            // x is longitude and y is latitude.
                            pointLon = parser.getAttributeValue(null, "x");
                            pointLat = parser.getAttributeValue(null, "y");
                        } else if (t.equals("coordinates")) {
                            //<coordinates> ... </coordinates>
                            parser.next();
                            String s = parser.getText().trim();
                            System.out.println("Coord:" + s);
                            // Counts lines by searching for newlines from index 1 onward;
                            // "1.5,2.5,0\n3.5,4.5,0" gives two points, so the array gets four
                            // ints.
                            int pos1 = 0;
                            int v = 0;
                            int numPoints = 0;
                            while (pos1 != -1) {
                                pos1 = s.indexOf('\n', pos1 + 1);
                                numPoints++;
                            }
                            System.out.println("Count:" + numPoints);
                            int[] coords = new int[2 * numPoints];
                            int index = 0;
                            int pos = 0;
                            // Each pass takes the longitude up to the first comma and the latitude
                            // up to the next comma or newline, dropping any altitude; in the
                            // example above the first pass reads lon "1.5" and lat "2.5".
                            while ((v = s.indexOf(',', pos)) != -1) {
                                String lon = s.substring(pos, v);
                                // The latitude ends at the altitude's comma or at the end of its line.
                                int v2 = s.indexOf(',', v + 1);
                                int eol = s.indexOf('\n', v + 1);
                                if (v2 == -1 || (eol != -1 && eol < v2)) {
                                    v2 = eol;
                                }
                                // A last line with neither altitude nor newline runs its latitude
                                // to the end of the text.
                                if (v2 == -1) {
                                    v2 = s.length();
                                }
                                String lat = s.substring(v + 1, v2);
                                // In a point only the last pair read survives, in pointLon and
                                // pointLat.
                                if (inPoint == true) {
                                    pointLon = lon;
                                    pointLat = lat;
                                } else {
                                    // Y is written before X, the same layout coords uses
                                    // everywhere.
                                    coords[index++] = MapCanvas.latToY(Float.parseFloat(lat));
                                    coords[index++] = MapCanvas.lonToX(Float.parseFloat(lon));
                                    System.out.println(coords[index - 2] + " "
                                            + coords[index - 1]);
                                }

                                // Reading continues only from the next newline, so tuples
                                // separated by spaces on a single line yield just the first point.
                                if ((v + 1) < s.length()) {
                                    //There are more to read.
                                    if ((pos = s.indexOf('\n', v + 1)) == -1) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Only a LineString keeps these values, replacing any trkpt points
                            // gathered so far; coordinates outside one do not touch tmpCoords.
                            if (isLineString) {
                                tmpCoords = coords;
                                count = index;
                            }
                            parser.next();
                        } else if (t.equals(("coord"))) {
                            // A coord element is a point by itself, with lon and lat attributes.
                            inPoint = true;
                            pointLon = parser.getAttributeValue(null, "lon");
                            pointLat = parser.getAttributeValue(null, "lat");
                        } else if (t.equals(("trkseg")) || t.equals(("rteseg"))) {
                            // Each new segment drops the points gathered so far, so only the last
                            // trkseg or rteseg of the document remains.
                            tmpCoords = null;
                            count = 0;
                        } else if (t.equals(("result"))) {
                            inPoint = true;

                        } else if (t.equals(("trkpt")) || t.equals(("rtept"))) {
                            // A trkpt without a lat or lon attribute uses 0 for it.
                            float lat = 0;
                            float lon = 0;
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String key = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                if (key.equals("lat")) {
                                    lat = parseCoord(value);
                                }

                                if (key.equals("lon")) {
                                    lon = parseCoord(value);
                                }
                            }

                            if (tmpCoords == null) {
                                tmpCoords = new int[256];
                            }

                            // count is always even and the length a multiple of 256, so count >=
                            // length means the buffer is full; it grows by 256 ints, room for 128
                            // more points.
                            if (count >= tmpCoords.length) {
                                //Grow the buffer
                                int[] coords = new int[tmpCoords.length + 256];
                                System.arraycopy(tmpCoords, 0, coords, 0, tmpCoords.length);
                                tmpCoords = coords;
                            }
                            tmpCoords[count++] = MapCanvas.latToY(lat);
                            tmpCoords[count++] = MapCanvas.lonToX(lon);
                        } else if (t.equals(("wpt"))
                                || t.equals("place") || t.equals("blip") || t.equals("marker")) {
                            // Child elements up to the closing wpt go to the inWaypoint branch and
                            // fill tmpWaypoint.
                            inWaypoint = true;

                            float lat = 0;
                            float lon = 0;
                            //<wpt lat="28.897576" lon="-82.702080">
                            wptName = null;

                            // Missing lon or lat attributes make parseCoord throw and abort the
                            // parse.
                            lon = parseCoord(parser.getAttributeValue(
                                    null,
                                    "lon"));
                            lat = parseCoord(parser.getAttributeValue(
                                    null,
                                    "lat"));
                            // copyAt takes longitude first, then latitude.
                            tmpWaypoint = template
                                    .copyAt(lon, lat);
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String key = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                if (key.equals("name") || key.equals("title")) {
                                    tmpWaypoint.name = value;
                                }

                                if (key.equals("desc")) {
                                    tmpWaypoint.description = value;
                                }

                                if (key.equals("tel") && !value.equals("")) {
                                    tmpWaypoint.phone = value;
                                }
                                if (key.equals("addr") && !value.equals("")) {
                                    tmpWaypoint.address = value;
                                }
                                if (key.equals("photo") && !value.equals("")) {
                                    tmpWaypoint.iconPath = value;
                                }
                                if (key.equals("ais")) {
                                    // The ais value is split at its bang separators and joined
                                    // with newlines into the shared description, which is only put
                                    // on a Place when a point element closes.
                                    String sp[] = Utils.splitByBang(value);
                                    StringBuffer buf = new StringBuffer();
                                    for (int l = 0; l < sp.length; l++) {
                                        buf.append(sp[l] + "\n");
                                    }
                                    description = buf.toString();

                                }

                                if (alert != null) {
                                    alert.setString("Read " + description + "("
                                            + waypoints.size() + ")");
                                }
                            }

                            if (Utils.debug) {
                                System.out.println("New waypoint..."
                                        + tmpWaypoint.toDataString());
                            }
                            // The waypoint joins the list now; later child elements fill in the
                            // same object.
                            waypoints.addElement(tmpWaypoint);



                        } else if (inWaypoint == true) {

                            // Any other child of a wpt is read as text; name is already taken by
                            // the earlier branch, and desc overrides cmt when it comes later.
                            t = parser.getName().toLowerCase();
                            parser.next();
                            String text = parser.getText();
                            parser.next();

                            if (t.equals(("name"))) {
                                tmpWaypoint.name = text;
                            } else if (t.equals(("cmt"))) {
                                tmpWaypoint.description = text;
                            } else if (t.equals(("desc"))) {
                                tmpWaypoint.description = text;

                            }
                        } else if (t.equals("photo")) {
                            // Both image URLs are built from the element's server, id and secret
                            // attributes: the "_s" form becomes iconUrl and the "_m" form
                            // iconPath.
                            photoUrl = "http://static.flickr.com/"
                                    + parser.getAttributeValue(null, "server") + "/"
                                    + parser.getAttributeValue(null, "id") + "_"
                                    + parser.getAttributeValue(null, "secret") + "_s.jpg";
                            System.out.println("PhotoURL:" + photoUrl);
                            // This place comes from the longitude and latitude attributes, not
                            // from template, so IconStyle settings do not apply to it.
                            Place pw = new Place(parseCoord(
                                    parser.getAttributeValue(null,
                                    "longitude")),
                                    parseCoord(parser.getAttributeValue(
                                    null,
                                    "latitude")));
                            pw.iconUrl = photoUrl;
                            pw.iconPath = "http://static.flickr.com/"
                                    + parser.getAttributeValue(null, "server") + "/"
                                    + parser.getAttributeValue(null, "id") + "_"
                                    + parser.getAttributeValue(null, "secret") + "_m.jpg";
                            waypoints.addElement(pw);

                        } else if (inPoint == true) {
                            // Latitude goes to pointLat and longitude to pointLon, matching the
                            // copyAt(lon, lat) call when the item closes.
                            if (t.equals(("geo:lat")) || t.equals(("lat"))
                                    || t.equals(("latitude"))) {
                                parser.next();
                                pointLat = parser.getText();
                                parser.next();
                            } else if (t.equals(("geo:long")) || t.equals(("lng"))
                                    || t.equals(("longitude"))) {
                                parser.next();
                                pointLon = parser.getText();
                                parser.next();
                            } else if (t.equals(("name")) || t.equals(("title"))) {
                                parser.next();
                                wptName = parser.getText();
                                parser.next();
                                System.out.println("Read: name:" + wptName);
                            } else if (t.equals(("link"))) {
                            } else if (t.equals(("type"))) {
                                parser.next();
                                String txt = parser.getText();
                                try {
                                    // A numeric type becomes the marker type; any other text
                                    // becomes the description only while description still holds
                                    // its starting empty value.
                                    markerType = Integer.parseInt(txt);
                                } catch (Exception ex) {
                                    if (description == "") {
                                        description = txt;
                                    }
                                }
                                parser.next();
                            } else if (t.equals(("severity"))) {
                                parser.next();
                                // Severity 5 gives pure red 0xff0000, 4 to 2 add more green, and
                                // any other number gives 0xff8080; non-numeric text throws and
                                // ends the parse.
                                int s = Integer.parseInt(parser.getText());
                                switch (s) {
                                    case 2:
                                        color = 0xff6000;
                                        break;
                                    case 3:
                                        color = 0xff4000;
                                        break;
                                    case 4:
                                        color = 0xff2000;
                                        break;
                                    case 5:
                                        color = 0xff0000;
                                        break;
                                    default:
                                        color = 0xff8080;
                                        break;
                                }

                                parser.next();
                            } else if (t.equals(("color"))) {
                                parser.next();
                                String s = parser.getText();
                                // Color text counts only inside IconStyle; everything up to an 'x'
                                // is dropped, so "0xff00ff00" parses as ff00ff00, which the int
                                // cast turns into -16711936.
                                if (inIconStyle) {
                                    int pos = s.indexOf('x');

                                    if (pos != -1) {
                                        s = s.substring(pos + 1);
                                    }
                                    color = (int) Long.parseLong(s, 16);
                                }
                                parser.next();
                            } else if (t.equals(("icon"))) {
                                parser.next();
                                icon = parser.getText();
                                parser.next();
                            } else if (t.equals(("tel"))) {
                                parser.next();
                                phone = parser.getText().trim();
                                parser.next();
                            } else if (t.equals(("photourl"))) {
                                parser.next();
                                photoUrl = parser.getText();
                                parser.next();
                            }

                            // This check sits outside the chain above, so description and desc are
                            // read whatever other branch ran first.
                            if (t.equals("description") || t.equals("desc")) {
                                parser.next();
                                description = parser.getText();
                                parser.next();
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName().toLowerCase();
                    System.out.println("end tag:" + tag);
                    // A placemark only closes a point while pointLon is not null; the end of a
                    // LineString sets it to null, so line placemarks add no waypoint.
                    if (tag.equals("item") || tag.equals("flag")
                            || tag.equals("poi") || tag.equals("waypoint")
                            || tag.equals("result")
                            || (tag.equals("placemark") && pointLon != null)) {
                        // The new point starts as a copy of template at pointLon, pointLat;
                        // missing coordinates make parseCoord throw and abort the parse.
                        inPoint = false;

                        System.out.println("Location: " + pointLon + " lat:"
                                + pointLat + " name:" + wptName);
                        waypoint = template
                                .copyAt(parseCoord(pointLon),
                                parseCoord(pointLat));
                        if (wptName != null) {
                            waypoint.name = wptName;
                        }

                        if (phone != null) {
                            waypoint.phone = phone;
                        }

                        if (icon != null) {
                            waypoint.iconUrl = icon;
                        }
                        if (description != null) {
                            waypoint.description = description;
                        }
                        if (photoUrl != null) {
                            waypoint.iconPath = photoUrl;
                        }
                        if (address != null) {
                            waypoint.address = address;
                        }

                        if (color != -1) {
                            waypoint.color = color;
                        }
                        // color and markerType are reset after every point; pointLon and pointLat
                        // are not, so a point without its own coordinates reuses the last ones
                        // read.
                        color = -1;
                        if (markerType != -1) {
                            waypoint.markerType = markerType;
                        }
                        markerType = -1;

                        //Add attributes

                        Enumeration enumeration = attributes.keys();
                        while (enumeration.hasMoreElements()) {
                            String s = (String) enumeration.nextElement();
                            waypoint.setAttribute(s, attributes.get(s));
                        }
                        // The attribute table is emptied for the next point after its entries are
                        // copied onto this waypoint.
                        attributes.clear();

                        address = phone = photoUrl = null;

                        waypoints.addElement(waypoint);

                        if (alert != null) {
                            alert.setString("Read " + description + "("
                                    + waypoints.size() + ")");
                        }

                        icon = null;
                        description = null;
                        wptName = null;
                    } else if (tag.equals("link") || tag.equals("networklink")) {
                        inNetworkLink = false;
                    } else if (tag.equals("blocks")) {
                        inBlocks = false;
                    } else if (tag.equals(("wpt"))) {
                        inWaypoint = false;
                    } else if (tag.equals(("trkseg"))) {
                        // A trkseg end changes no state; the next trkseg start clears the buffer.
                        continue;
                    } else if (tag.equals(("linestring"))) {
                        isLineString = false;
                        // Nulling pointLon stops the enclosing placemark from also becoming a
                        // point.
                        pointLon = null;
                    } else if (tag.equals(("iconstyle"))) {
                        inIconStyle = false;
                        // The template becomes a fresh copy of defaultPoint that carries either
                        // the last href image or the parsed color, and every later waypoint is
                        // copied from it; imageUrl is not cleared, so later IconStyles reuse the
                        // same image.
                        template = defaultPoint.copyAt(defaultPoint.lon, defaultPoint.lat);
                        if (imageUrl != null) {
                            Image img = Utils.loadImageFromUrl(imageUrl);
                            template.setIcon(img, 0, 0);
                        } else {
                            template.color = color;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Waypoints added before the error stay in the vector, while waypointCount and
            // pointCount keep the zeros set by reset and coords keeps its old value.
            ex.printStackTrace();
            Utils.showAlert("Importing", ex.toString(),
                    AlertType.ERROR, Alert.FOREVER);
            try {
                // The one-second pause comes before the listeners are told.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (globalListener != null) {
                globalListener.onTrackLoaded(this);
            }
            if (listener != null) {
                listener.onTrackLoaded(this);
            }
            failed = true;
            return false;
        }
    }

    private static String readText(KXmlParser xmlr) {
        // Returns the element's text, or the empty string when reading throws.
        String txt = "";
        try {
            xmlr.next();
            txt = xmlr.getText();
            xmlr.next();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return txt;
    }

    public final void handleCode(int code) {
        // An HTTP error status ends the load: an alert with the code and URL, failed set, and both
        // listeners told.
        String errMsg = "Error " + code + " while accessing the URL " + url
                + "\n check the URL..";
        System.out.println(errMsg);
        Utils.showAlert("Error", errMsg, AlertType.ERROR,
                Alert.FOREVER);

        failed = true;

        if (globalListener != null) {
            globalListener.onTrackLoaded(this);
        }
        if (listener != null) {
            listener.onTrackLoaded(this);
        }
    }

    public final void handleMessage(HttpFetcher httpFetch) {
        // Only marks the track failed; no listener is told here.
        failed = true;
    }

    public final boolean handleValue(String text) {
        // Reports every value as not handled.
        return false;
    }

    /**
     * Sets the listener notified for all tracks
     */
    public static void setGlobalListener(TrackListener listener) {
        globalListener = listener;
    }

    public final void setListener(TrackListener listener) {
        this.listener = listener;
        // A listener attached after a failure is told at once; a load that succeeded before this
        // call is not replayed.
        if (failed && this.listener != null) {
            this.listener.onTrackLoaded(this);
        }
    }

    public final String upload(String url) {
        // Returns "Sending ok", "error..." with the status code, or the text of any exception,
        // including one from data being null.
        String result = "Sending ok";
        try {
            // Stored tracks load their record first, so the whole record is posted as-is.
            if (recordId != -1) {
                loadData();
            }
            System.out.println("the url:" + url);
            DataOutputStream output = null;

            HttpConnection c = null;
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            c.setRequestMethod(HttpConnection.POST);
            output = c.openDataOutputStream();
            System.out.println("open input stream...");

            System.out.println("writing ");
            // The body is written one byte at a time from data.
            for (int i = 0; i < data.length; i++) {
                output.writeByte(data[i]);
            }

            System.out.println("flush");
            output.flush();
            output.close();

            System.out.println(c.getResponseMessage());

            int rc = c.getResponseCode();
            if (rc == HttpConnection.HTTP_OK) {
                InputStream is = c.openInputStream();
                is = null;
                System.out.println("Loaded..");
            } else {
                System.out.println("error.." + rc);
                result = "error..." + rc;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = ex.toString();
        }
        return result;
    }

    /*
     * Read the data from local storage
     */
    public final void loadData() {
        // The record is read at most once, guarded by loaded.
        if (loaded == false && recordId != -1) {
            try {
                RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
                data = rs.getRecord(recordId);
                loaded = true;

                if (Utils.debug) {
                    System.out.println("Trying to read:" + recordId + " size:"
                            + rs.getRecordSize(recordId));
                }
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Get the (X,Y) coordinates in world format :P
     */
    public final int[] getCoords()
    {
        int[] result = null;
        // The record is decoded only the first time; any later call, or a track with no record,
        // returns the current coords, which can be null.
        if (coords == null && recordId != -1) {
            loadData();
            try {
                if (data != null) {
                    // Array sizes come from pointCount in the header read by loadRecord.
                    coords = new int[(pointCount * 2)];
                    times = new long[pointCount];
                    elevations = new float[pointCount];
                    speeds = new float[pointCount];
                    courses = new float[pointCount];

                    ByteArrayInputStream bins = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bins);

                    // Layout read here: 64 name bytes, point and waypoint counts as ints, start
                    // and end times as longs, for 88 bytes in all, then 28 bytes per point; point
                    // 2 therefore starts at 88 + 2 * 28 = 144.
                    byte[] chars = new byte[64];
                    in.read(chars);
                    in.readInt();//pointCount
                    in.readInt();//waypointCount
                    in.readLong();//long startTime
                    in.readLong();//long endTime

                    float lon, lat, alt, dir, spd;
                    long t;
                    for (int i = 0; i < pointCount; i++) {
                        // Per point: longitude, latitude, altitude, course and speed as floats,
                        // then the time as a long.
                        lon = in.readFloat();
                        lat = in.readFloat();
                        alt = in.readFloat();
                        dir = in.readFloat();
                        spd = in.readFloat();

                        t = in.readLong();
                        System.out.println("[" + i + "]" + lon + " " + lat
                                + " alt:" + alt + " dir:" + dir + " sp:" + spd
                                + " " + t);
                        coords[2 * i + 1] = MapCanvas.lonToX(lon);
                        coords[2 * i] = MapCanvas.latToY(lat);

                        times[i] = t;
                        elevations[i] = alt;
                        courses[i] = dir;
                        speeds[i] = spd;
                    }
                    result = coords;

                    //Read the waypoints stored after the points

                    byte chars2[];
                    for (int i = 0; i < this.waypointCount; i++) {
                    	// One unsigned length byte precedes each waypoint text, so each text is at
                    	// most 255 bytes; at the end of the data read() gives -1 and the array
                    	// allocation throws into the catch.
                    	int length = in.read();
                        chars2 = new byte[length];
                        in.read(chars2);
                        // The bytes are decoded with the platform default encoding and handed to
                        // Place.parse.
                        String s = new String(chars2);
                        System.out.println(s);
                        Place wp = Place.parse(s);
                        waypoints.addElement(wp);
                    }
                }
            } catch (Exception ex) {
                // coords is already assigned when a failure comes after allocation, so this call
                // may return null while later calls return the partly filled arrays without
                // rereading.
                ex.printStackTrace();
            }
        } else {
            // Tracks without a record, or already decoded, simply return the field.
            result = coords;
        }
        return result;
    }

    /**
     * Returns the waypoints
     */
    public final Vector getWaypoints() {
        // A stored track's waypoints come with its points, so they are read together.
        getCoords();
        // For stored tracks the first call appends the record's waypoints; later calls do not
        // append them again because getCoords reads only once.
        return waypoints;
    }

    /**
     * Escapes the XML special characters of a text written into an element
     */
    private static String escapeXml(String text) {
        // Only &, < and > are replaced and quotes stay as they are, which suits element text, the
        // only place the writers use it; "a<b & c" becomes "a&lt;b &amp; c".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                default:
                    buf.append(ch);
                    break;
            }
        }
        return buf.toString();
    }

    private void writeKml(OutputStream out) {

        // Writes one Placemark per waypoint and then one LineString Placemark for the track.
        PrintStream printStream = new PrintStream(out);
        printStream.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        printStream.print("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
        printStream.print("<Folder>\n");

        Enumeration enumeration;
        Place place;
        if (getWaypoints() != null) {
            enumeration = getWaypoints().elements();
            while (enumeration.hasMoreElements()) {
                place = (Place) enumeration.nextElement();

                //Write the waypoint
                printStream.print(" <Placemark>\n");
                if (place.name != null) {
                    printStream.print("  <name>" + escapeXml(place.name) + "</name>\n");
                }

                if (place.description != null) {
                    printStream.print("  <description>" + escapeXml(place.description)
                            + "</description>\n");
                }

                printStream.print("  <Style>\n");
                // The alpha byte is forced to ff, so color 0xff0000 is written as "ffff0000".
                printStream.print("   <IconStyle><color>"
                        + Integer.toHexString(0xff000000 | place.color)
                        + "</color></IconStyle>\n");
                printStream.print("  </Style>\n");

                printStream.print("  <Point>\n");
                printStream.print("   <coordinates>" + place.lon + "," + place.lat
                        + "," + "0.0" + "</coordinates>\n");
                printStream.print("  </Point>\n");
                printStream.print(" </Placemark>\n");
            }
        }


        // getCoords fills the coords field that the loop below reads directly.
        if (getCoords() != null) {
            //Write the track now..

            printStream.print(" <Placemark>\n");
            printStream.print("<styleUrl>root://styles#default+icon=0x307</styleUrl>");
            printStream.print("  <LineString>\n");
            printStream.print("   <coordinates>\n    ");
            for (int i = 0; i < coords.length; i += 2) {
                // The even entry is Y and turns back into latitude, the odd entry X into
                // longitude; each line is written as lon,lat,alt.
                float lat = MapCanvas.yToLat(coords[i]);
                float lon = MapCanvas.xToLon(coords[i + 1]);
                float alt = 0;
                // Tracks parsed from XML have no elevations, so their altitude is written as 0.
                if (elevations != null) {
                    alt = elevations[i / 2];
                }
                printStream.print(lon + "," + lat + "," + alt + "\n");
            }

            printStream.print("\n   </coordinates>\n");
            printStream.print("  </LineString>\n");
            printStream.print(" </Placemark>\n");
        }

        printStream.print("</Folder>\n");
        printStream.print("</kml>");

        printStream.print("");
    }

    private void writeGpx(OutputStream out) {
        // Writes wpt elements first and then a single trk with one trkseg holding every point.
        PrintStream printStream = new PrintStream(out);
        //Write the header
        printStream.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        printStream.print("<gpx version=\"1.0\" creator=\"J2MEMAP http://mapapp.example\"\n"
                + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "    \t\txmlns=\"http://www.topografix.com/GPX/1/0\"\n"
                + "    \t\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");

        Enumeration enumeration;

        Place place;
        if (getWaypoints() != null) {
            enumeration = getWaypoints().elements();
            while (enumeration.hasMoreElements()) {
                place = (Place) enumeration.nextElement();

                //Write the waypoint
                printStream.print(" <wpt lat=\"" + place.lat + "\" lon=\"" + place.lon + "\">\n");
                if (place.name != null) {
                    printStream.print("  <name>" + escapeXml(place.name) + "</name>\n");
                }

                if (place.description != null) {
                    printStream.print("  <desc>" + escapeXml(place.description)
                            + "</desc>\n");
                }
                printStream.print("  </wpt>\n");
            }
        }


        if (getCoords() != null) {
            printStream.print(" <trk>\n  <trkseg>\n");
            for (int i = 0; i < coords.length; i += 2) {
                float lat = MapCanvas.yToLat(coords[i]);
                float lon = MapCanvas.xToLon(coords[i + 1]);

                printStream.print("   <trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n");
                // ele, speed, course and time appear only for stored tracks, the only ones whose
                // per-point arrays are filled.
                if (elevations != null) {
                    printStream.print("    <ele>" + elevations[i / 2] + "</ele>\n");
                }
                if (speeds != null) {
                    printStream.print("    <speed>" + speeds[i / 2] + "</speed>\n");
                }
                if (courses != null) {
                    printStream.print("    <course>" + courses[i / 2] + "</course>\n");
                }
                if (times != null) {
                    // The time is written in UTC, as its "Z" says.
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    c.setTime(new Date(times[i / 2]));

                    String timeString = c.get(Calendar.YEAR) + "-"
                            + padNumber((c.get(Calendar.MONTH) + 1), 2) + "-"
                            + padNumber(c.get(Calendar.DATE), 2) + "T"
                            + padNumber(c.get(Calendar.HOUR_OF_DAY), 2) + ":"
                            + padNumber(c.get(Calendar.MINUTE), 2) + ":"
                            + padNumber(c.get(Calendar.SECOND), 2) + "Z";
                    printStream.print("    <time>" + timeString + "</time>\n");
                }
                printStream.print("   </trkpt>\n");
            }
            printStream.print(" </trkseg>\n  </trk>\n");
        }
        printStream.print("</gpx>\n");
        printStream.print("");
    }

    private static String padNumber(int val, int size) {
        // Pads with leading zeros to size and then keeps only the last size characters:
        // padNumber(7, 2) gives "07" and padNumber(123, 2) gives "23".
        String txt = val + "";
        while (txt.length() < size) {
            txt = "0" + txt;
        }
        
        //Truncate
        if(txt.length()>size) {
        	txt = txt.substring(txt.length()-size);
        }
        
        return txt;
    }

    /**
     * Delete old records
     */
    private void deleteRecord() {
        // recordId becomes -1 after a delete, so repeated calls leave the store alone.
        if (recordId != -1) {
            try {
                RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
                rs.deleteRecord(recordId);
                recordId = -1;
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Change the name
     */
    public final void setName(String name) {
        // Only the in-memory name changes; for a stored track loadData first pulls the record
        // bytes into data.
        if (recordId != -1) {
            loadData();
            this.name = name;
        }
        
        this.name = name;
    }

   /**
     * Remove and delete record
     */
    public static void removeTrack(Track track) {
       
        // Removes the track from the list and deletes its record; no listener is told.
        tracks.removeElement(track);
        track.deleteRecord();
    }

    public final void reload(MapCanvas map) {
        // Fetches the kept url again, so a url rewritten by a network link or viewFormat during
        // the last parse is what gets fetched.
        fetch(url, map);
    }

    public final boolean accept(Place p) {
        // Without a validator every place is rejected.
        if (validator != null) {
            return validator.accept(p);
        } else {
            return false;
        }
    }
}
