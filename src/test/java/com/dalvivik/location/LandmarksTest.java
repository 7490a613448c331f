/*
 * Exercises the MIDlet's landmark screens against the JSR-179 landmark stores. The tests cover
 * adding the current position under a typed name, listing landmarks from every store with their
 * details, renaming and removing a landmark in the app's own store, naming the position row after
 * a nearby landmark, and walking rows by key. Helpers seed stores with add, open the list and wait
 * on it with list and filled, find a row by its text with row, and look a landmark up by name with
 * stored. Wherever a test seeds a store, it does so before phone.start.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.TextBox;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Test;

import suite.Phone;
import unnamed.Geo;
import unnamed.LandmarkListForm;
import unnamed.LandmarkMenu;
import unnamed.LandmarkRow;
import unnamed.LocationForm;
import unnamed.MenuCanvas;

public class LandmarksTest {

    private final BuddyLocatorTest phone = new BuddyLocatorTest();

    /** Opens the landmark list from the main menu and waits until its rows are read from the stores. */
    private LandmarkListForm list() throws Exception {
        phone.select(5, "Select");
        phone.select(0, "Select");
        return filled((LandmarkListForm) Phone.current());
    }

    private LandmarkListForm filled(final LandmarkListForm list) throws Exception {
        // filled works on a list already on screen, so it also serves after Add, rename and remove
        // return to the list. It waits up to 5 s.
        Phone.waitUntil("the landmark list", 5000, () -> list.selectedIndex == 0);
        return list;
    }

    /**
     * Returns the first row whose text equals text exactly, or -1 when none does. text must not be
     * null, since it is the receiver of equals.
     */
    private static int row(MenuCanvas list, String text) {
        for (int i = 0; i < list.items.length; i++) {
            if (text.equals(list.items[i].text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null store name selects the default store. A named store that does not exist yields null
     * from getInstance, and the lookup then returns null instead of throwing. When names repeat,
     * the first match is returned.
     */
    private static Landmark stored(String store, String name) throws Exception {
        LandmarkStore s = LandmarkStore.getInstance(store);
        Enumeration e = s == null ? null : s.getLandmarks();
        while (e != null && e.hasMoreElements()) {
            Landmark l = (Landmark) e.nextElement();
            if (l.getName().equals(name)) {
                return l;
            }
        }
        return null;
    }

    /**
     * addLandmark needs an existing store, so a named store is created on first use. The default
     * store always exists. Each landmark gets the description "about name" and a horizontal
     * accuracy of 12, which the details screen shows as "12.0 meters".
     */
    private static Landmark add(String store, String name, double lat, double lon) throws Exception {
        if (store != null && LandmarkStore.getInstance(store) == null) {
            LandmarkStore.createLandmarkStore(store);
        }
        Landmark l = new Landmark(name, "about " + name, new QualifiedCoordinates(lat, lon, 0, 12, 0), new AddressInfo());
        LandmarkStore.getInstance(store).addLandmark(l, null);
        return l;
    }

    @Test
    public void addThisLocationStoresTheFixOrTheFallbackInTheAppsStore() throws Exception {
        phone.start();
        phone.select(5, "Select");
        phone.select(1, "Select");
        TextBox name = (TextBox) Phone.current();
        assertEquals("Enter name", name.getTitle());
        // With no name typed yet, the box offers a default beginning with "Location #", which type
        // then replaces.
        assertTrue(name.getString().startsWith("Location #"));
        phone.type("nowhere");
        LocationForm form = (LocationForm) Phone.current();
        // Without a fix the form shows 0,0 as the coordinates, and the stored landmark's latitude
        // is exactly 0.
        assertEquals(Geo.formatCoordinates(0, 0), form.items[1].text);
        Phone.command("Add");
        LandmarkListForm list = filled((LandmarkListForm) Phone.current());
        assertTrue(row(list, "nowhere") >= 0);
        // buddylocator is the app's own store, which Add writes to.
        assertEquals(0, stored("buddylocator", "nowhere").getQualifiedCoordinates().getLatitude(), 0);
        Phone.command("Back");
        // Two Backs return to the main menu, so row 5 opens the landmark menu again.
        Phone.command("Back");
        phone.gpsAndPrivate("47.37,8.54,400,10");
        phone.select(5, "Select");
        phone.select(1, "Select");
        phone.type("here");
        form = (LocationForm) Phone.current();
        assertEquals(Geo.formatCoordinates(47.37, 8.54), form.items[1].text);
        // The last value of the fix string shows up as the accuracy row, "10.0 meters".
        assertEquals("10.0 meters", form.items[2].text);
        Phone.command("Add");
        filled((LandmarkListForm) Phone.current());
        assertEquals(8.54, stored("buddylocator", "here").getQualifiedCoordinates().getLongitude(), 0);
    }

    @Test
    public void theListShowsEveryStoreAndDetailsShowTheLandmark() throws Exception {
        Landmark home = add(null, "home", 47.0, 8.0);
        // Fields 2 and 4 are AddressInfo.STREET and AddressInfo.CITY. They show up in the details
        // as rows 5 and 7, with empty text for the fields left unset.
        home.getAddressInfo().setField(2, "Main street 1");
        home.getAddressInfo().setField(4, "Bern");
        add("other", "hut", 46.5, 7.5);
        phone.start();
        // The fix is 0.01 degree north of home, so the distance row expects the distance of about
        // 1.1 km that Geo.formatDistance makes of it.
        phone.gpsAndPrivate("47.01,8.0");
        LandmarkListForm list = list();
        assertTrue(row(list, "hut") >= 0);
        phone.select(row(list, "home"), "Details");
        LandmarkRow details = (LandmarkRow) Phone.current();
        String[] texts = {"about home", Geo.formatCoordinates(47.0, 8.0), "12.0 meters",
            Geo.formatDistance(home.getQualifiedCoordinates().distance(new QualifiedCoordinates(47.01, 8.0, 0, 0, 0))),
            "", "Main street 1", "", "Bern"};
        assertEquals(texts.length, details.items.length);
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], details.items[i].text);
        }
        Phone.command("Options");
        // A landmark in the default store offers just one option, while the own-store landmark
        // below has options at rows 1 and 2.
        assertEquals(1, ((LandmarkMenu) Phone.current()).items.length);
        Phone.command("Back");
        Phone.command("Back");
        // Two Backs must return the very same list object, not a rebuilt one.
        assertSame(list, Phone.current());
    }

    @Test
    public void ownLandmarksAreRenamedAndRemoved() throws Exception {
        // This landmark is put in the app's own store, so its menu offers rename at row 1 and
        // remove at row 2.
        Landmark mine = add("buddylocator", "mine", 45.0, 7.0);
        phone.start();
        LandmarkListForm list = list();
        phone.select(row(list, "mine"), "Details");
        Phone.command("Options");
        phone.select(1, "Select");
        assertEquals("Set name", ((TextBox) Phone.current()).getTitle());
        // The name box must survive a pause and resume, so the typed name still renames the
        // landmark.
        Phone.pauseAndResume();
        phone.type("ours");
        list = filled((LandmarkListForm) Phone.current());
        assertEquals(-1, row(list, "mine"));
        // Renaming must keep the same Landmark object in the store.
        assertSame(mine, stored("buddylocator", "ours"));

        phone.select(row(list, "ours"), "Details");
        Phone.command("Options");
        phone.select(2, "Select");
        list = filled((LandmarkListForm) Phone.current());
        assertEquals(-1, row(list, "ours"));
        // Removing deletes the landmark from the store, not only its row.
        assertNull(stored("buddylocator", "ours"));
    }

    @Test
    public void nearAStoredLandmarkThePositionRowShowsItsName() throws Exception {
        add("buddylocator", "spot", 45.5, 6.5);
        phone.start();
        phone.gpsAndPrivate("45.5,6.5");
        // The fix falls exactly on the landmark, and the position row must show its name within 16
        // s.
        Phone.waitUntil("the landmark's name", 16000, () -> "spot".equals(phone.midlet.satelliteItem.text));
        // A move of 0.1 degree north, about 11 km, must bring the coordinates back, so a name
        // appears only near the landmark.
        System.setProperty("gps.position", "45.6,6.5");
        Phone.waitUntil("the coordinates again", 7000, () -> Geo.formatCoordinates(45.6, 6.5).equals(phone.midlet.satelliteItem.text));
    }

    @Test
    public void rowsWithoutAFixOrAddressAreWalkedByKeysAndTooltipsAreWhole() throws Exception {
        add(null, "far", 40.0, 3.0).getAddressInfo().setField(4, "Madrid");
        phone.start();
        // Right after start, the settings latitude is set to NaN. With that, the form's row
        // reached by one key -1 press must read "No accuracy set".
        phone.midlet.settings.latitude = Double.NaN;
        phone.select(5, "Select");
        phone.select(1, "Select");
        phone.type("x");
        Phone.key(-1);
        assertEquals("No accuracy set", ((LocationForm) Phone.current()).getCurrentItem().text);
        Phone.command("Back");
        phone.select(0, "Select");
        LandmarkListForm list = filled((LandmarkListForm) Phone.current());
        phone.select(row(list, "far"), "Details");
        Phone.key(-1);
        // The same key on the details of "far" must land on its city row, "Madrid".
        assertEquals("Madrid", ((LandmarkRow) Phone.current()).getCurrentItem().text);
        Phone.command("Options");
        LandmarkMenu menu = (LandmarkMenu) Phone.current();
        assertEquals("See map where this", menu.items[0].tooltip.line1);
        // The tooltip text is split over two lines, and the second keeps its leading space so the
        // two parts join whole.
        assertEquals(" landmark is.", menu.items[0].tooltip.line2);
    }
}
