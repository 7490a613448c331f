package net.fenvatro.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import suite.Phone;
import unnamed.ImageCache;
import unnamed.MapCanvas;
import unnamed.Place;

public class MapTestMidletsTest {

    static {
        // the phone's file system (JSR-75) under target/, as a phone of its own
        System.setProperty("user.home", new File("target/maptest-home").getAbsolutePath());
    }

    /** The colours of the replacement server's tiles: Google map and satellite, VirtualEarth, Ask, Yahoo maps. */
    public static final int MAP_TILE = 0xF2EFE9, SAT_TILE = 0x2F4F2F, VE_TILE = 0xE9E3D2, ASK_TILE = 0xEDE6F2, YAHOO_TILE = 0xE6EEF2;
    /** The scale bar's red and the background of a marker's label. */
    static final int SCALE_BAR = 0xFF0000, LABEL = 0xFFFFE0;

    @Test
    public void helloMapIsFilledWithTilesFromTheServer() throws Exception {
        MapCanvas map = helloMap();
        int w = map.getWidth(), h = map.getHeight();
        Image screen = paintWhen(map, w / 2, h / 2, MAP_TILE);
        for (int x = w / 4; x < w; x += w / 4) {
            for (int y = h / 4; y < h; y += h / 4) {
                assertEquals("tile at " + x + "," + y, MAP_TILE, Phone.pixel(screen, x, y));
            }
        }
    }

    @Test
    public void helloMapResumesWithTheMapItShowedBeforeThePause() throws Exception {
        MapCanvas map = helloMap();
        Phone.pauseAndResume();
        assertSame(map, Phone.current());
    }

    @Test
    public void helloMapArrowsPanAndTheZoomBoxZooms() throws Exception {
        MapCanvas map = helloMap();
        // At zoom 17 one screen pixel is 1 << 17 map units, as x() and y() below divide. Right
        // (-4) and up (-1) each move the map 20 pixels.
        int x = map.centerX, y = map.centerY, scale = 1 << 17;
        Phone.key(-4);
        Phone.key(-1);
        assertEquals(x + 20 * scale, map.centerX);
        assertEquals(y - 20 * scale, map.centerY);
        // 3 opens a box of the next zoom, an arrow moves it 4 pixels, 5 zooms into it
        Phone.key('3');
        Phone.key(-3);
        assertEquals(17, map.zoom);
        Phone.key('5');
        assertEquals(16, map.zoom);
        // The box moved 4 pixels left, so the new centre is 20 - 4 = 16 zoom-17 pixels east of the
        // start.
        assertEquals(x + 16 * scale, map.centerX);
        Phone.key('1');
        assertEquals(17, map.zoom);
        paintWhen(map, map.width / 2, map.height / 2, MAP_TILE);
    }

    @Test
    public void helloMapSwitchesSatelliteProvidersAndScaleBar() throws Exception {
        MapCanvas map = helloMap();
        int x = map.width / 2, y = map.height / 2;
        paintWhen(map, x, y, MAP_TILE);
        Phone.key('5');
        paintWhen(map, x, y, SAT_TILE);
        Phone.key('5');
        // 0 steps through the providers in this order; the fourth press comes back to the first.
        int[] providers = {VE_TILE, ASK_TILE, YAHOO_TILE, MAP_TILE};
        for (int i = 0; i < providers.length; i++) {
            Phone.key('0');
            paintWhen(map, x, y, providers[i]);
        }
        assertTrue(count(Phone.paint(), SCALE_BAR) > 0);
        Phone.key('#');
        Phone.paint();
        assertEquals(0, count(Phone.paint(), SCALE_BAR));
        Phone.key('#');
        assertTrue(count(Phone.paint(), SCALE_BAR) > 0);
    }

    @Test
    public void theExtendedMenuShowsLatLonHidesTheScaleBarStopsTheNetworkAndDumpsTheCache() throws Exception {
        final MapCanvas map = helloMap();
        final int x = map.width / 2, y = map.height / 2;
        // The white pixels of a plain map, before the coordinates are drawn over it.
        int white = count(paintWhen(map, x, y, MAP_TILE), 0xFFFFFF);
        Phone.key('*');
        Phone.key('1');
        Phone.paint();
        assertTrue(count(Phone.paint(), 0xFFFFFF) > white);
        Phone.key('*');
        Phone.key('2');
        Phone.paint();
        assertEquals(0, count(Phone.paint(), SCALE_BAR));
        Phone.key('*');
        Phone.key('6');
        // no tile request while the network is off, even for tiles that are missing
        assertFalse(printed(new Steps() {
            public void run() throws Exception {
                Phone.key('5');
                paintFor(2000);
                assertTrue(Phone.pixel(Phone.paint(), x, y) != SAT_TILE);
            }
        }).contains("stubs: "));
        Phone.key('*');
        Phone.key('6');
        // With the network on again, the missing satellite tiles load.
        paintWhen(map, x, y, SAT_TILE);
        assertTrue(printed(new Steps() {
            public void run() throws Exception {
                Phone.key('*');
                Phone.key('7');
            }
        }).contains("Total: " + ImageCache.count));
    }

    @Test
    public void draggingPansAndEachToolbarButtonDoesItsOwnAction() throws Exception {
        MapCanvas map = helloMap();
        Phone.paint();
        int x = map.centerX, scale = 1 << 17;
        // Dragging 10 pixels right moves the map with the finger, so the centre goes 10 pixels
        // west: x - 10 * scale.
        Phone.display().pointerPressed(60, 150);
        Phone.display().pointerDragged(70, 160);
        Phone.sync();
        assertEquals(x - 10 * scale, map.centerX);
        tap(map, 1);
        assertEquals(16, map.zoom);
        tap(map, 2);
        assertEquals(17, map.zoom);
        tap(map, 3);
        assertTrue(map.satelliteMode);
        tap(map, 4);
        // Button 4 picks the next provider, index 1.
        assertEquals(1, MapCanvas.getProvider());
        tap(map, 0);
        // Button 0 switches the canvas height between 176 and 220.
        assertEquals(176, map.getHeight());
        tap(map, 0);
        assertEquals(220, map.getHeight());
        // the gap left of X belongs to no button
        Phone.display().pointerPressed(map.buttonBounds[0][0] - 2, 8);
        Phone.sync();
        assertEquals(17, map.zoom);
    }

    @Test
    public void simpleMapShowsSanFranciscoWithItsThreeMarkers() throws Exception {
        MapCanvas map = start("net.fenvatro.test.SimpleMapMidlet");
        assertEquals(-122.4067, map.getLongitude(), 1e-3);
        assertEquals(37.803, map.getLatitude(), 1e-3);
        // two steps out and one to the west, all three markers are on the 176x220 screen
        Phone.key('1');
        Phone.key('1');
        Phone.key(-3);
        Place withIcon = (Place) map.elements.elementAt(0);
        Place plain = (Place) map.elements.elementAt(1);
        Place fromUrl = (Place) map.elements.elementAt(2);

        // the icon of /icon.png, a plain marker in its colour, and the photo the server sends for the URL
        Image screen = paintWhen(map, x(map, fromUrl) + 30, y(map, fromUrl), 0x8888AA);
        assertEquals(0xD03030, Phone.pixel(screen, x(map, withIcon), y(map, withIcon)));
        assertEquals(plain.color, Phone.pixel(screen, x(map, plain), y(map, plain) - plain.width));
    }

    @Test
    public void simpleMapSelectsTheNextAndPreviousMarkerAndShowsItsNameAndDescription() throws Exception {
        MapCanvas map = start("net.fenvatro.test.SimpleMapMidlet");
        Place named = (Place) map.elements.elementAt(0);
        Phone.key('9');
        assertSame(named, map.nearestElement);
        assertEquals(named.screenX, map.centerX);
        Phone.paint();
        assertTrue(count(Phone.paint(), LABEL) > 0);
        Phone.key('9');
        assertSame(map.elements.elementAt(1), map.nearestElement);
        // The second marker shows no label.
        assertEquals(0, count(Phone.paint(), LABEL));
        // 7 goes back: from the second marker to the first, then round to the third.
        Phone.key('7');
        Phone.key('7');
        assertSame(map.elements.elementAt(2), map.nearestElement);
    }

    @Test
    public void directModeLoadsWholeTilesFromTheTileServers() throws Exception {
        final MapCanvas map = helloMap();
        // "Use proxy download" off, as MapMain sets it: 256-pixel tiles, each fetched by itself
        String out = printed(new Steps() {
            public void run() throws Exception {
                map.setBufferMode(false);
                paintWhen(map, map.width / 2, map.height / 2, MAP_TILE);
            }
        });
        // A single request for the whole 256-pixel tile at 0,0.
        assertTrue(out, out.contains("stubs: GET http://mt.google.com/mt?v=w2.46&x=0&y=0&zoom=17 -> 200"));
    }

    @Test
    public void proxyTilesAreFetchedForTheWholeScreenAndKept() throws Exception {
        final MapCanvas map = helloMap();
        final int x = map.width / 2, y = map.height / 2;
        paintWhen(map, x, y, MAP_TILE);
        // at zoom 17 the screen's lower part shows the world's second row of 128-pixel tiles
        assertNotNull(ImageCache.getOrLoad(0, 128, 17, 0, 128, false));
        Phone.key('5');
        paintWhen(map, x, y, SAT_TILE);
        // back to the map, its tiles come from the cache
        String out = printed(new Steps() {
            public void run() throws Exception {
                Phone.key('5');
                paintFor(2500);
                assertEquals(MAP_TILE, Phone.pixel(Phone.paint(), x, y));
            }
        });
        assertFalse(out, out.contains("stubs: "));
    }

    @Test
    public void tilesKeptInTheRecordStoreShowAfterARestartWithoutTheServer() throws Exception {
        MapCanvas map = helloMap();
        final int x = map.width / 2, y = map.height / 2;
        // "use RMS for caching"
        ImageCache.persistent = true;
        try {
            paintWhen(restart(), x, y, MAP_TILE);
            paintFor(1000);
            String out = printed(new Steps() {
                public void run() throws Exception {
                    // The second run must show the tiles the first run stored, without a request.
                    paintWhen(restart(), x, y, MAP_TILE);
                    paintFor(1000);
                }
            });
            assertFalse(out, out.contains("stubs: "));
        } finally {
            ImageCache.persistent = false;
        }
    }

    @Test
    public void tilesAskedForWhileTheServerIsUnreachableLoadOnceItIsBack() throws Exception {
        // The server must be running first: http.proxyPort is read here and set back in finally,
        // and setProperty throws on a null value.
        Phone.useServer();
        String port = System.getProperty("http.proxyPort");
        // A port opened and closed again, so nothing listens on it and every tile request fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        MapCanvas map;
        try {
            map = helloMap();
            paintFor(1500);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // With the proxy back, the tiles that failed must still load.
        paintWhen(map, map.width / 2, map.height / 2, MAP_TILE);
    }

    @Test
    public void tilesCachedInFilesLeaveNoFileOpen() throws Exception {
        // "use file system if possible": tiles are written to files, and read back in the next run
        File[] files = new File(System.getProperty("user.home"), ".microemulator/filesystem/cache").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        MapCanvas map = helloMap();
        ImageCache.fileCache = true;
        try {
            map = restart();
            paintWhen(map, map.width / 2, map.height / 2, MAP_TILE);
            paintFor(1000);
            // Files may close a little after painting, hence the 3 s wait.
            Phone.waitUntil("cache files left open", 3000, () -> openFiles("/filesystem/cache/") == 0);
            map = restart();
            paintWhen(map, map.width / 2, map.height / 2, MAP_TILE);
            Phone.waitUntil("cache files left open", 3000, () -> openFiles("/filesystem/cache/") == 0);
        } finally {
            ImageCache.fileCache = false;
        }
    }

    /** The files under this folder that this JVM holds open. */
    static int openFiles(String folder) throws Exception {
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(fd.toPath()).toString().contains(folder) ? 1 : 0;
            } catch (Exception closedMeanwhile) {
            }
        }
        return n;
    }

    /** Closes the MIDlet and starts it again on the same phone (its record stores and files kept), with no tiles in memory. */
    static MapCanvas restart() throws Exception {
        // Only a HelloMap run can be restarted this way.
        HelloMap midlet = (HelloMap) MIDletBridge.getCurrentMIDlet();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        Thread.sleep(1500);
        // The limit drops to 0 and then back up to 20, so the run starts with no tiles in memory,
        // and no record-store entries are listed either.
        ImageCache.setMaxImages(0);
        ImageCache.rmsEntries.removeAllElements();
        ImageCache.setMaxImages(20);
        return ((HelloMap) Phone.restart()).map;
    }

    static MapCanvas helloMap() throws Exception {
        return start("net.fenvatro.test.HelloMap");
    }

    static boolean started;

    /**
     * Starts the MIDlet. The tests share one JVM, so first the last MIDlet closes, as the window's
     * Close MIDlet does it (its tile loader ends with it), and the map starts as on a fresh phone: no
     * tiles, the first provider, the network on, 128-pixel tiles through the proxy.
     */
    static MapCanvas start(String midlet) throws Exception {
        Phone.useServer();
        if (started) {
            MapCanvas last = (MapCanvas) Phone.current();
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
            // A loader still running would keep fetching tiles in the tests after this one.
            assertFalse("the closed map's loader ends", last.running);
            Thread.sleep(1500);
            ImageCache.setMaxImages(0);
            ImageCache.setMaxImages(20);
            MapCanvas.setProvider(0);
            ImageCache.blocked = false;
            ImageCache.direct = true;
            MapCanvas.tileSize = 128;
        }
        started = true;
        Phone.start(midlet);
        return (MapCanvas) Phone.waitFor(MapCanvas.class);
    }

    /** Taps the middle of this toolbar button. */
    static void tap(MapCanvas map, int button) throws Exception {
        Phone.paint();
        // buttonBounds[b] holds a button's left edge and width, so this is its middle.
        int x = map.buttonBounds[button][0] + map.buttonBounds[button][1] / 2;
        Phone.display().pointerPressed(x, 8);
        Phone.display().pointerReleased(x, 8);
        Phone.sync();
    }

    /**
     * Map units from the centre, divided by 2^zoom: at zoom 17 a place 20 << 17 units east is 20
     * pixels right of the middle.
     */
    public static int x(MapCanvas map, Place p) {
        return map.width / 2 + (p.screenX - map.centerX) / (1 << map.zoom);
    }

    public static int y(MapCanvas map, Place p) {
        return map.height / 2 + (p.screenY - map.centerY) / (1 << map.zoom);
    }

    /** The number of pixels of this colour on the screen. */
    public static int count(Image screen, int rgb) {
        int w = screen.getWidth(), h = screen.getHeight(), n = 0;
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Masks the alpha byte off before comparing.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Paints the map until the pixel at x, y has this colour (tiles and icons load in the background). */
    public static Image paintWhen(MapCanvas map, int x, int y, int rgb) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Image screen = Phone.paint();
        while (Phone.pixel(screen, x, y) != rgb && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            screen = Phone.paint();
        }
        // Runs after 10 s even without a match, so a timeout fails with both colours shown.
        assertEquals(rgb, Phone.pixel(screen, x, y));
        return screen;
    }

    /** Paints the map every 100 ms for this long, as the phone does while tiles load. */
    static void paintFor(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            Phone.paint();
            Thread.sleep(100);
        }
    }

    public interface Steps {
        void run() throws Exception;
    }

    /** What the phone and the server (a line per request) print while the steps run. */
    public static String printed(Steps steps) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush, so nothing is lost when System.out is set back.
        System.setOut(new PrintStream(bytes, true));
        try {
            steps.run();
        } finally {
            System.setOut(out);
        }
        // Prints the captured text after all, so the test log still shows it.
        out.print(bytes);
        return bytes.toString();
    }
}
