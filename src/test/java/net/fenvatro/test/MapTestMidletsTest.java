package net.fenvatro.test;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import suite.Phone;
import unnamed.LocationProvider2;
import unnamed.Place;

public class MapTestMidletsTest {

    /** The colour of the replacement server's Google map tiles. */
    public static final int MAP_TILE = 0xF2EFE9;

    @Test
    public void helloMapIsFilledWithTilesFromTheServer() throws Exception {
        Phone.useServer();
        Phone.start("net.fenvatro.test.HelloMap");
        LocationProvider2 map = (LocationProvider2) Phone.waitFor(LocationProvider2.class);
        int w = map.getWidth(), h = map.getHeight();
        Image screen = paintWhen(map, w / 2, h / 2, MAP_TILE);
        for (int x = w / 4; x < w; x += w / 4) {
            for (int y = h / 4; y < h; y += h / 4) {
                assertEquals("tile at " + x + "," + y, MAP_TILE, Phone.pixel(screen, x, y));
            }
        }
    }

    @Test
    public void simpleMapShowsSanFranciscoWithItsThreeMarkers() throws Exception {
        Phone.useServer();
        Phone.start("net.fenvatro.test.SimpleMapMidlet");
        LocationProvider2 map = (LocationProvider2) Phone.waitFor(LocationProvider2.class);
        assertEquals(-122.4067, map.getLongitude(), 1e-3);
        assertEquals(37.803, map.getLatitude(), 1e-3);
        // two steps out and one to the west, all three markers are on the 176x220 screen
        Phone.key('1');
        Phone.key('1');
        Phone.key(-3);
        Place withIcon = (Place) map.extraElements.elementAt(0);
        Place plain = (Place) map.extraElements.elementAt(1);
        Place fromUrl = (Place) map.extraElements.elementAt(2);

        // the icon of /icon.png, a plain marker in its colour, and the photo the server sends for the URL
        Image screen = paintWhen(map, x(map, fromUrl) + 30, y(map, fromUrl), 0x8888AA);
        assertEquals(0xD03030, Phone.pixel(screen, x(map, withIcon), y(map, withIcon)));
        assertEquals(plain.color, Phone.pixel(screen, x(map, plain), y(map, plain) - plain.width));
    }

    public static int x(LocationProvider2 map, Place p) {
        return map.width / 2 + (p.screenX - map.centerX) / (1 << map.zoom);
    }

    public static int y(LocationProvider2 map, Place p) {
        return map.height / 2 + (p.screenY - map.centerY) / (1 << map.zoom);
    }

    /** Paints the map until the pixel at x, y has this colour (tiles and icons load in the background). */
    public static Image paintWhen(LocationProvider2 map, int x, int y, int rgb) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Image screen = Phone.paint();
        while (Phone.pixel(screen, x, y) != rgb && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            screen = Phone.paint();
        }
        assertEquals(rgb, Phone.pixel(screen, x, y));
        return screen;
    }
}
