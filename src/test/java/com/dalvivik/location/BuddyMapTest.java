/*
 * Drives the buddy-locator MIDlet through its map screen in three ways: opened from the main menu
 * and following your own fix, opened from a buddy's details, and opened from a landmark's details.
 * Each test switches Phone to the map server and walks menus by row index and soft-key label. It
 * then checks the MapScreen's centre, the pixels of its markers and which screen Back returns to.
 * The buddy helper puts a Waypoint into the MIDlet's shared buddies vector before any menu reads
 * it.
 */
package com.dalvivik.location;

import static net.fenvatro.test.MapTestMidletsTest.MAP_TILE;
import static net.fenvatro.test.MapTestMidletsTest.paintWhen;
import static net.fenvatro.test.MapTestMidletsTest.x;
import static net.fenvatro.test.MapTestMidletsTest.y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.After;
import org.junit.Test;

import suite.Phone;
import unnamed.BuddyMenu;
import unnamed.ImageCache;
import unnamed.LandmarkListForm;
import unnamed.LandmarkMenu;
import unnamed.MapScreen;
import unnamed.Place;
import unnamed.Waypoint;

public class BuddyMapTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own harness and buddy
     * list.
     */
    private final BuddyLocatorTest phone = new BuddyLocatorTest();

    /** Back ends the map's tile loader, which notices within its one-second sleep. */
    @After
    public void loaderEnds() throws Exception {
        // 1100 ms is one full loader sleep plus a 100 ms margin, so the next test does not start
        // while this map's loader still runs.
        Thread.sleep(1100);
    }

    /**
     * The coordinates are set before the waypoint joins the vector, so any list or map that reads
     * it sees a position. The waypoint is returned so callers can find its row with indexOf.
     */
    private Waypoint buddy(String name, double lat, double lon) {
        Waypoint w = new Waypoint(name);
        w.latitude = lat;
        w.longitude = lon;
        phone.midlet.buddies.addElement(w);
        return w;
    }

    /** Asserts that the place's marker is painted in its colour where its coordinates are. */
    private static void marker(MapScreen map, Image screen, Place p) {
        // The pixel read is p.width rows above the point that x and y project the place to, and it
        // must equal the place's own color.
        assertEquals(p.color, Phone.pixel(screen, x(map, p), y(map, p) - p.width));
    }

    @Test
    public void theMapShowsTilesYouAndYourBuddiesFollowsYouPansZoomsAndGoesBack() throws Exception {
        Phone.useServer();
        phone.start();
        // a first valid fix without coordinates, on the map
        phone.select(4, "Select");
        // This Location constructor is not public, so reflection reaches it to build a fix whose
        // coordinates are NaN. The MIDlet receives it through locationUpdated as if the provider
        // had sent it.
        Constructor<Location> fix = Location.class.getDeclaredConstructor(QualifiedCoordinates.class, float.class, float.class, long.class, String.class);
        fix.setAccessible(true);
        phone.midlet.locationUpdated(LocationProvider.getInstance(null),
            fix.newInstance(new QualifiedCoordinates(Double.NaN, Double.NaN, 0, 0, 0), Float.NaN, Float.NaN, 0L, null));
        // Back leaves this first map, so the second Select on row 4 opens a new MapScreen after a
        // real fix is set.
        Phone.command("Back");
        // Ann is added before the map opens, so the assertions expect her marker as the last entry
        // of extraElements.
        buddy("ann", 40.7, -74.0);
        phone.gpsAndPrivate("47.37,8.54");
        phone.select(4, "Select");
        final MapScreen map = (MapScreen) Phone.current();
        // Both marker checks read this one image, which paintWhen returns for an offset from the
        // screen centre and MAP_TILE.
        Image screen = paintWhen(map, map.width / 2 - 30, map.height / 2 + 40, MAP_TILE);
        marker(map, screen, map.centerItem);
        marker(map, screen, (Place) map.extraElements.lastElement());

        // Changing the gps.position property moves the emulated fix, and the map must follow to
        // within 0.1 degree of longitude -3.7 inside 7 s.
        System.setProperty("gps.position", "40.4,-3.7");
        Phone.waitUntil("the map follows the fix", 7000, () -> Math.abs(map.getLongitude() + 3.7) < 0.1);
        assertEquals(-3.7, map.centerItem.lon, 1e-3);
        int x = map.centerX;
        Phone.key(-4);
        // One press moves the centre by 20 pixels scaled by 2^zoom. For example, at zoom 3 centerX
        // grows by 20 * 8 = 160.
        assertEquals(x + 20 * (1 << map.zoom), map.centerX);
        Phone.key('3');
        Phone.key(-5);
        assertEquals(16, map.zoom);
        Phone.command("Back");
        // Back must return the shared main menu itself, not a new screen.
        assertSame(phone.midlet.mainMenu, Phone.current());
        // leaving the map ends its tile loader; the next map starts its own
        assertFalse(ImageCache.running);
    }

    @Test
    public void aBuddysMapIsCentredOnThatBuddyAndStaysWhenYouMove() throws Exception {
        Phone.useServer();
        phone.start();
        Waypoint bob = buddy("bob", 35.7, 139.7);
        phone.gpsAndPrivate("47.37,8.54");
        phone.select(2, "Select");
        phone.select(0, "Select");
        // Bob's row in the buddy list is his index in the buddies vector, so the list has to keep
        // the vector's order.
        phone.select(phone.midlet.buddies.indexOf(bob), "Details");
        Phone.command("Options");
        phone.select(0, "Select");
        final MapScreen map = (MapScreen) Phone.current();
        // After a pause and resume, the same MapScreen must still be current rather than a rebuilt
        // one.
        Phone.pauseAndResume();
        assertSame(map, Phone.current());
        assertEquals(35.7, map.getLatitude(), 0.1);
        assertEquals(139.7, map.getLongitude(), 0.1);
        // a new fix of yours moves neither the view nor the buddy's marker
        final Object fix = phone.midlet.lastLocation;
        Phone.waitUntil("the next fix", 7000, () -> phone.midlet.lastLocation != fix);
        Phone.sync();
        assertEquals(35.7, map.getLatitude(), 0.1);
        // The view and centerItem both stay on bob's 35.7 while your own fix is at 47.37.
        assertEquals(35.7, map.centerItem.lat, 1e-3);
        Phone.command("Back");
        // Back leads to the BuddyMenu holding bob, the same Waypoint object.
        assertSame(bob, ((BuddyMenu) Phone.current()).buddy);
    }

    @Test
    public void aLandmarksMapIsCentredOnItWithTheOthers() throws Exception {
        Phone.useServer();
        Landmark lake = new Landmark("lake", null, new QualifiedCoordinates(60.0, 25.0, 0, 0, 0), new AddressInfo());
        Landmark cape = new Landmark("cape", null, new QualifiedCoordinates(-34.0, 18.5, 0, 0, 0), new AddressInfo());
        // Both landmarks go into the default store, the one a null name selects, before start.
        LandmarkStore.getInstance(null).addLandmark(lake, null);
        LandmarkStore.getInstance(null).addLandmark(cape, null);
        phone.start();
        phone.select(5, "Select");
        phone.select(0, "Select");
        LandmarkListForm list = (LandmarkListForm) Phone.current();
        // The wait needs both rows read and the selection at 0, so the selections below act on a
        // filled list.
        Phone.waitUntil("the landmark list", 5000, () -> list.selectedIndex == 0 && list.items.length == 2);
        phone.select(0, "Details");
        Phone.command("Options");
        phone.select(0, "Select");
        MapScreen map = (MapScreen) Phone.current();
        assertEquals(60.0, map.getLatitude(), 0.1);
        assertEquals(25.0, map.getLongitude(), 0.1);
        Image screen = paintWhen(map, map.width / 2 + 30, map.height / 2 + 30, MAP_TILE);
        // The marker checked is the fourth entry of extraElements, painted on the map centred on
        // the lake.
        marker(map, screen, (Place) map.extraElements.elementAt(3));
        Phone.command("Back");
        // Back must return to the LandmarkMenu of the lake, the same Landmark object that was
        // stored.
        assertSame(lake, ((LandmarkMenu) Phone.current()).landmark);
    }
}
