package net.fenvatro;

import static net.fenvatro.test.MapTestMidletsTest.MAP_TILE;
import static net.fenvatro.test.MapTestMidletsTest.paintWhen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import suite.Phone;
import unnamed.LocationProvider2;
import unnamed.MapScreen;
import unnamed.Place;
import unnamed.ServerSyncAlert;

/** The layers of More Fun; FriendsTest, in its own JVM, has the Friends screen. */
public class LayersAndFriendsTest {

    static final int GOTO = 2, WIKIMAPIA = 4, FLICKR = 5, FON = 6;

    @Test
    public void moreFunLayersShowTheirEntriesFollowTheMapAndWikimapiaOrFonAgainRemovesThem() throws Exception {
        MapScreen map = startMap();
        goTo(8.5435f, 47.374f, 3);
        choose("More Fun", WIKIMAPIA);
        waitUntil(() -> map.elements.size() == 4);
        // moved onto Lindenhof and still: the areas of the new view replace the others
        goTo(8.54075f, 47.373f, 2);
        waitUntil(() -> descriptions(map).equals("[Old Town Niederdorf, Lindenhof hill]"));
        // Lindenhof's west edge (8.5400) drawn where it lies, half way between its south and north
        int edgeX = x(map, 8.5400f) + 1, edgeY = (y(map, 47.3725f) + y(map, 47.3735f)) / 2;
        assertEquals(0, Phone.pixel(Phone.paint(), edgeX, edgeY));
        choose("More Fun", WIKIMAPIA);
        assertEquals("[]", descriptions(map));
        paintWhen(map, edgeX, edgeY, MAP_TILE);

        choose("More Fun", FON);
        waitUntil(() -> map.elements.size() == 1);
        Place hotspot = (Place) map.elements.elementAt(0);
        assertEquals("FON_Limmatquai online 8.5432 47.3712", hotspot.name + " " + hotspot.description + " " + hotspot.lon + " " + hotspot.lat);
        // its hotspot marker, a circle above the point
        assertEquals(0xe08000, Phone.pixel(Phone.paint(), x(map, hotspot.lon), y(map, hotspot.lat) - hotspot.width));
        choose("More Fun", FON);
        assertEquals("[]", descriptions(map));

        goTo(-122.41f, 37.80f, 3);
        choose("More Fun", FLICKR);
        waitUntil(() -> map.elements.size() == 1);
        Place photo = (Place) map.elements.elementAt(0);
        assertEquals("-122.4058 37.8024 http://static.flickr.com/101/300000002_b2c3d4e5f6_m.jpg",
                photo.lon + " " + photo.lat + " " + photo.iconPath);
        // the photo's small picture, as the server sends it, is drawn on its point
        paintWhen(map, x(map, photo.lon), y(map, photo.lat), 0x8888AA);
    }

    static MapScreen startMap() throws Exception {
        Phone.useServer();
        Phone.start("net.fenvatro.MapMain");
        return registered();
    }

    /** Past the registration alert, to the map. */
    static MapScreen registered() throws Exception {
        ServerSyncAlert alert = (ServerSyncAlert) Phone.waitFor(ServerSyncAlert.class);
        waitUntil(() -> alert.getString().startsWith("Welcome"));
        Phone.command("OK");
        return (MapScreen) Phone.waitFor(MapScreen.class);
    }

    /** Runs the command, then picks this row of the list it shows. */
    static void choose(String command, int row) throws Exception {
        Phone.command(command);
        select((List) Phone.waitFor(List.class), row);
    }

    static void select(List list, int row) throws Exception {
        list.setSelectedIndex(row, true);
        Phone.display().commandAction(List.SELECT_COMMAND, list);
        Phone.sync();
    }

    static void goTo(float lon, float lat, int zoom) throws Exception {
        choose("More Fun", GOTO);
        Form form = (Form) Phone.waitFor(Form.class);
        ((TextField) form.get(0)).setString(String.valueOf(lon));
        ((TextField) form.get(1)).setString(String.valueOf(lat));
        ((Gauge) form.get(2)).setValue(zoom);
        Phone.command("OK");
    }

    static void addFriend(String nick) throws Exception {
        Phone.command("Add friend");
        ((TextField) ((Form) Phone.current()).get(1)).setString(nick);
        Phone.command("Ok");
    }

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
        for (int i = 2; i < list.size(); i++) {
            all.add(list.getString(i));
        }
        return all.toString();
    }

    static int x(MapScreen map, float lon) {
        return map.width / 2 + (LocationProvider2.lonToX(lon) - map.centerX) / (1 << map.zoom);
    }

    static int y(MapScreen map, float lat) {
        return map.height / 2 + (LocationProvider2.latToY(lat) - map.centerY) / (1 << map.zoom);
    }

    static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("waited 10 s", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A request another phone sends to the server. */
    static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
