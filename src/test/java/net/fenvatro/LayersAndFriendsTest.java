/*
 * Checks the map's More Fun layers against the server. Each layer fills the map's element list for
 * the view shown, and choosing the same entry a second time empties it. The places are painted at
 * the pixel that x and y compute from longitude, latitude and zoom. The package-visible static
 * helpers drive the phone's screens by command and read the map's state back as strings.
 */
package net.fenvatro;

import static net.fenvatro.test.MapTestMidletsTest.MAP_TILE;
import static net.fenvatro.test.MapTestMidletsTest.paintWhen;
import static net.fenvatro.MapMainTest.moreFun;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import suite.Phone;
import unnamed.MapCanvas;
import unnamed.MapScreen;
import unnamed.Place;

/** The layers of More Fun; FriendsTest, in its own JVM, has the Friends screen. */
public class LayersAndFriendsTest {

    @Test
    public void moreFunLayersShowTheirEntriesFollowTheMapAndWikimapiaOrFonAgainRemovesThem() throws Exception {
        MapMainTest.start();
        MapScreen map = MapMainTest.map;
        goTo(8.5435f, 47.374f, 3);
        moreFun("Wikimapia");
        // The wait is a condition rather than an assertion, as the layer's entries arrive after
        // the command returns.
        Phone.waitUntil(() -> map.elements.size() == 4);
        // moved onto Lindenhof and still: the areas of the new view replace the others
        goTo(8.54075f, 47.373f, 2);
        Phone.waitUntil(() -> descriptions(map).equals("[Old Town Niederdorf, Lindenhof hill]"));
        // Lindenhof's west edge (8.5400) drawn where it lies, half way between its south and north
        int edgeX = x(map, 8.5400f) + 1, edgeY = (y(map, 47.3725f) + y(map, 47.3735f)) / 2;
        // 0 is the pixel value of the area's edge line here; after the layer is removed the same
        // point must show the map tile's colour instead.
        assertEquals(0, Phone.pixel(Phone.paint(), edgeX, edgeY));
        moreFun("Wikimapia");
        assertEquals("[]", descriptions(map));
        paintWhen(map, edgeX, edgeY, MAP_TILE);

        moreFun("Fon Search");
        Phone.waitUntil(() -> map.elements.size() == 1);
        Place hotspot = (Place) map.elements.elementAt(0);
        assertEquals("FON_Limmatquai online 8.5432 47.3712", hotspot.name + " " + hotspot.description + " " + hotspot.lon + " " + hotspot.lat);
        // its hotspot marker, a circle above the point
        assertEquals(0xe08000, Phone.pixel(Phone.paint(), x(map, hotspot.lon), y(map, hotspot.lat) - hotspot.width));
        moreFun("Fon Search");
        assertEquals("[]", descriptions(map));

        // Fon is off again by now, so the single element waited for is the Flickr photo.
        goTo(-122.41f, 37.80f, 3);
        moreFun("Flickr Search");
        Phone.waitUntil(() -> map.elements.size() == 1);
        Place photo = (Place) map.elements.elementAt(0);
        assertEquals("-122.4058 37.8024 http://static.flickr.com/101/300000002_b2c3d4e5f6_m.jpg",
                photo.lon + " " + photo.lat + " " + photo.iconPath);
        // the photo's small picture, as the server sends it, is drawn on its point
        paintWhen(map, x(map, photo.lon), y(map, photo.lat), 0x8888AA);
    }

    /**
     * Selects by row number and fires the list's SELECT_COMMAND on the display, as the select key
     * does; Phone.sync follows before the caller looks at the screen.
     */
    static void select(List list, int row) throws Exception {
        list.setSelectedIndex(row, true);
        Phone.display().commandAction(List.SELECT_COMMAND, list);
        Phone.sync();
    }

    /**
     * Fills the Goto form: text field 0 takes the longitude, field 1 the latitude, and gauge 2 the
     * zoom, each float written as the text String.valueOf gives.
     */
    static void goTo(float lon, float lat, int zoom) throws Exception {
        moreFun("Goto(Lat/Lon)");
        Form form = (Form) Phone.waitFor(Form.class);
        ((TextField) form.get(0)).setString(String.valueOf(lon));
        ((TextField) form.get(1)).setString(String.valueOf(lat));
        ((Gauge) form.get(2)).setValue(zoom);
        Phone.command("OK");
    }

    /**
     * Item 1 of the form shown after Add friend takes the nick before Ok confirms it.
     */
    static void addFriend(String nick) throws Exception {
        Phone.command("Add friend");
        ((TextField) ((Form) Phone.current()).get(1)).setString(nick);
        Phone.command("Ok");
    }

    /**
     * Each element must be a Place; descriptions keep the list's order, so a whole layer compares
     * as one string, and an empty layer gives "[]".
     */
    static String descriptions(MapScreen map) {
        java.util.List<String> all = new java.util.ArrayList<String>();
        for (int i = 0; i < map.elements.size(); i++) {
            all.add(((Place) map.elements.elementAt(i)).description);
        }
        return all.toString();
    }

    /** The friend rows, after the status row and the separator. */
    static String rows(List list) {
        java.util.List<String> all = new java.util.ArrayList<String>();
        // Starting at row 2 skips the two fixed rows; a list of two rows or fewer yields "[]".
        for (int i = 2; i < list.size(); i++) {
            all.add(list.getString(i));
        }
        return all.toString();
    }

    /**
     * The map-unit offset from the centre is divided by 2 to the zoom and added to the middle
     * column: at zoom 2 an offset of 40 units on a 240-wide screen gives 120 + 10 = 130, and
     * integer division drops any remainder toward zero.
     */
    static int x(MapScreen map, float lon) {
        return map.width / 2 + (MapCanvas.lonToX(lon) - map.centerX) / (1 << map.zoom);
    }

    /**
     * The same as x, for rows, from the latitude's map units and centerY.
     */
    static int y(MapScreen map, float lat) {
        return map.height / 2 + (MapCanvas.latToY(lat) - map.centerY) / (1 << map.zoom);
    }

    /** A request another phone sends to the server. */
    static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The \A delimiter makes the whole body a single token, so next() returns all of it;
            // an empty body makes next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
