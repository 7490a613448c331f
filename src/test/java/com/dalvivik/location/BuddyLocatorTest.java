/*
 * Drives the BuddyLocator MIDlet end to end on a simulated phone, pressing keys and commands and
 * checking the screens and fields that result. start launches the MIDlet and ends its splash;
 * startAgain exits and relaunches it on the same phone, so tests can check what its record stores
 * kept. row moves the focus to a menu row, select then issues a command there, and type fills the
 * shown text box and confirms it. GPS fixes come from the gps.position and gps.satellites system
 * properties, which the tests change mid-run to make the MIDlet either follow or ignore a new fix.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import net.fenvatro.test.MapTestMidletsTest;
import suite.Phone;
import unnamed.BuddyDetailScreen;
import unnamed.BuddyList;
import unnamed.BuddyMenu;
import unnamed.Geo;
import unnamed.LogStore;
import unnamed.MapDisplay;
import unnamed.MenuCanvas;
import unnamed.SplashScreen;
import unnamed.Waypoint;

public class BuddyLocatorTest {

    /**
     * Set by start and replaced by startAgain with the relaunched instance.
     */
    BuddyLocator midlet;

    /** Starts BuddyLocator and ends its splash with a key. */
    void start() throws Exception {
        midlet = (BuddyLocator) Phone.start("com.dalvivik.location.BuddyLocator");
        Phone.waitFor(SplashScreen.class);
        endSplash();
    }

    /** After Exit, starts BuddyLocator again in the same phone, which keeps its record stores. */
    void startAgain() throws Exception {
        // Quit must succeed before the restart. The splash is left on screen so callers can check
        // it before calling endSplash.
        assertTrue(Phone.quit());
        midlet = (BuddyLocator) Phone.restart();
        Phone.waitFor(SplashScreen.class);
    }

    void endSplash() throws Exception {
        // The splash is painted once before the key that ends it.
        Phone.paint();
        Phone.key(-5);
        assertSame(midlet.mainMenu, Phone.waitFor(MenuCanvas.class));
        Phone.paint();
    }

    /** Moves the focus of the shown menu to this row. */
    MenuCanvas row(int row) throws Exception {
        MenuCanvas menu = (MenuCanvas) Phone.current();
        // Presses -2 while the focus is above the target row and -1 while it is below. i counts
        // the presses, and the assertion stops the loop once the count reaches the number of rows,
        // for example when the row does not exist.
        for (int i = 0; menu.selectedIndex != row; i++) {
            assertTrue("no row " + row, i < menu.items.length);
            Phone.key(menu.selectedIndex < row ? -2 : -1);
        }
        return menu;
    }

    void select(int row, String command) throws Exception {
        row(row);
        Phone.command(command);
    }

    void type(String text) throws Exception {
        ((TextBox) Phone.current()).setString(text);
        Phone.command("OK");
    }

    void gpsAndPrivate(String position) throws Exception {
        // Read by the simulated GPS. The 7 satellites set here are what the location details later
        // report.
        System.setProperty("gps.position", position);
        System.setProperty("gps.satellites", "7");
        // Row 0 of the main menu opens the status choice, and row 0 there picks Private, which the
        // assertion then checks.
        select(0, "Select");
        select(0, "Select");
        assertEquals("Status: Private", midlet.statusItem.text);
        // Private starts the GPS. The switch to the satellite icon marks the first fix, which is
        // awaited for up to 5 s.
        Phone.waitUntil("a first fix", 5000, () -> midlet.satelliteItem.icon == BuddyLocator.satelliteIcon);
    }

    @Test
    public void startEndsTheSplashOnAKeyOrInTimeAndShowsTheSavedPosition() throws Exception {
        start();
        gpsAndPrivate("47.37,8.54");
        select(8, "Select"); // Exit stops the GPS
        assertNull(midlet.locationUpdater);
        assertNull(midlet.proximityWatcher);
        // The relaunch leaves the splash up; this test lets it end on its own rather than with a
        // key.
        startAgain();
        // the title and subtitle under the picture
        assertTrue(MapTestMidletsTest.count(Phone.paint(), 0x000000) > 0);
        // After five seconds with no key pressed, the splash is still shown; the wait that follows
        // covers its ending on its own timer.
        Thread.sleep(5000);
        assertTrue(Phone.current() instanceof SplashScreen);
        Phone.waitFor(MenuCanvas.class);
        assertSame(midlet.mainMenu, Phone.current());
        // The parentheses mark a stored position shown while offline, here the fix saved before
        // the exit.
        assertEquals("(" + Geo.formatCoordinates(47.37, 8.54) + ")", midlet.satelliteItem.text);
        assertEquals("Status: Offline", midlet.statusItem.text);
    }

    @Test
    public void privateFollowsTheGpsAndOfflineStopsAtTheStoredPosition() throws Exception {
        start();
        gpsAndPrivate("47.37,8.54");
        // Pausing and resuming keeps the Private status and a running GPS.
        Phone.pauseAndResume();
        assertEquals("Status: Private", midlet.statusItem.text);
        assertEquals(Geo.formatCoordinates(47.37, 8.54), midlet.satelliteItem.text);
        System.setProperty("gps.position", "46.2,6.1");
        // Waits up to 7 s for the updater to pick up the changed property.
        Phone.waitUntil("the next fix", 7000, () -> Geo.formatCoordinates(46.2, 6.1).equals(midlet.satelliteItem.text));

        // Row 2 of the status choice is Offline.
        select(0, "Select");
        select(2, "Select");
        assertEquals("Status: Offline", midlet.statusItem.text);
        assertEquals("(" + Geo.formatCoordinates(46.2, 6.1) + ")", midlet.satelliteItem.text);
        // Going offline drops the satellite icon and the location updater.
        assertNotSame(BuddyLocator.satelliteIcon, midlet.satelliteItem.icon);
        assertNull(midlet.locationUpdater);
        System.setProperty("gps.position", "40.4,-3.7");
        // After 5.5 s with a new position set, the stored position is still shown, so no GPS
        // reading continues.
        Thread.sleep(5500);
        assertEquals("(" + Geo.formatCoordinates(46.2, 6.1) + ")", midlet.satelliteItem.text);
    }

    @Test
    public void locationDetailsShowTheFixAndFollowNewOnes() throws Exception {
        start();
        // The third value becomes the altitude, as the assertion on items[3] shows.
        gpsAndPrivate("47.37,8.54,400,10");
        select(1, "Select");
        final MapDisplay details = (MapDisplay) Phone.current();
        Phone.paint();
        assertEquals(Geo.formatCoordinates(47.37, 8.54), details.items[0].text);
        // With only one fix there is no course yet; items[2] is not checked.
        assertEquals("Course: N/A", details.items[1].text);
        assertEquals("Altitude: 400.0 meters", details.items[3].text);
        assertEquals("Unassisted/Satellite/Terminal based", details.items[4].text);
        // The fix time is shown as yyyy-MM-dd HH:mm:ss.
        assertTrue(details.items[5].text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Satellites: 7", details.items[6].text);

        System.setProperty("gps.position", "47.38,8.54,410,10");
        Phone.waitUntil("the details follow the next fix", 7000, () -> details.items[0].text.equals(Geo.formatCoordinates(47.38, 8.54)));
        // Moving north at the same longitude gives a course of 0.0 degrees.
        assertEquals("Course: 0.0\u00B0", details.items[1].text);
        assertEquals("Altitude: 410.0 meters", details.items[3].text);
        Phone.command("Back");
        assertSame(midlet.mainMenu, Phone.current());
    }

    @Test
    public void buddiesAreAddedShownAndRemovedAndStayAfterExit() throws Exception {
        // Names are made unique for each run because buddies already stored stay in the store,
        // which is why the existing count is read into before.
        String ann = "ann" + System.nanoTime();
        String bob = "bob" + System.nanoTime();
        start();
        int before = midlet.buddies.size();
        select(2, "Select");
        // Each pass goes through rows 1 and 0 to reach the username prompt. The empty name is
        // accepted as a buddy too, which makes three additions.
        for (String name : new String[] {ann, bob, ""}) {
            select(1, "Select");
            select(0, "Select");
            assertEquals("Enter username", ((TextBox) Phone.current()).getTitle());
            type(name);
        }
        assertEquals(before + 3, midlet.buddies.size());

        select(0, "Select");
        BuddyList list = (BuddyList) Phone.current();
        // New buddies are listed after the existing ones in the order they were added, so bob is
        // at before + 1.
        assertEquals(bob, list.items[before + 1].text);
        select(before + 1, "Details");
        assertEquals(bob, ((BuddyDetailScreen) Phone.current()).profile.username);
        Phone.paint();
        Phone.command("Options");
        assertEquals(bob, ((BuddyMenu) Phone.current()).buddy.username);
        // Row 1 of the buddy's options removes the buddy. The list then shifts, putting the
        // empty-named buddy at before + 1.
        select(1, "Select");
        list = (BuddyList) Phone.waitFor(BuddyList.class);
        assertEquals(before + 2, list.items.length);
        assertEquals("", list.items[before + 1].text);
        Phone.command("Back");
        Phone.command("Back");
        // Row 8 of the main menu is Exit.
        select(8, "Select");
        startAgain();
        endSplash();
        // contains compares by username through Waypoint.equals, so new Waypoints can be used to
        // look up the stored buddies.
        assertTrue(midlet.buddies.contains(new Waypoint(ann)));
        assertFalse(midlet.buddies.contains(new Waypoint(bob)));
        assertTrue(midlet.buddies.contains(new Waypoint("")));
        assertEquals(before + 2, midlet.buddies.size());
    }

    @Test
    public void yourDetailsAreEditedAndStayAfterExit() throws Exception {
        String n = "" + System.nanoTime();
        start();
        Phone.pauseAndResume(); // what is edited after a resume is saved too
        select(3, "Select");
        String[] values = {"nick" + n, "mood" + n, "place" + n, "user" + n, "pw" + n};
        for (int i = 0; i < values.length; i++) {
            // Rows 0 to 4 of the details screen take the nick, mood, place, username and password,
            // in that order.
            select(i, "Edit");
            type(values[i]);
        }
        MenuCanvas details = (MenuCanvas) Phone.current();
        assertEquals("nick" + n, details.items[0].text);
        assertEquals("place" + n, details.items[2].text);
        assertEquals("Username: user" + n, details.items[3].text);
        // The password row shows one '*' for each character.
        assertEquals("Password: " + values[4].replaceAll(".", "*"), details.items[4].text);
        Phone.command("Back");
        // This time Exit is issued as a command rather than by selecting its row.
        Phone.command("Exit");
        startAgain();
        endSplash();
        select(3, "Select");
        details = (MenuCanvas) Phone.current();
        assertEquals("nick" + n, details.items[0].text);
        assertEquals("mood" + n, details.items[1].text);
        assertEquals("place" + n, details.items[2].text);
        assertEquals("Username: user" + n, details.items[3].text);
        // The password is checked in settings because its row only shows it masked.
        assertEquals("pw" + n, midlet.settings.password);
    }

    @Test
    public void advancedShowsRegistrationLogUsageAndAbout() throws Exception {
        start();
        select(6, "Select");
        select(0, "Select");
        // The first Advanced row leads to a LogStore screen with id 91, whose text mentions
        // registration.
        assertEquals(91, ((LogStore) Phone.current()).screenId);
        assertTrue(((LogStore) Phone.current()).text.indexOf("register") > 0);
        Phone.paint();
        Phone.command("Back");

        select(1, "Select");
        MenuCanvas log = (MenuCanvas) Phone.current();
        // One menu row for each logged line, with the last row matching the last line.
        String[] lines = BuddyLocator.logger.getLines();
        assertEquals(lines.length, log.items.length);
        assertEquals(lines[lines.length - 1], log.items[lines.length - 1].text);
        Phone.command("Back");

        select(2, "Select");
        MenuCanvas usage = (MenuCanvas) Phone.current();
        // Sizes are formatted as SizeFormatter does, for example 1536 bytes as 1.5 KB. Nothing has
        // been sent yet, so the count reads 0 B.
        assertTrue(usage.items[0].text.matches("Free 1: [0-9.]+ [KM]?B"));
        assertEquals("Data sent: 0 B", usage.items[4].text);
        Phone.command("Back");

        select(3, "Select");
        assertTrue(((LogStore) Phone.current()).text.indexOf("Version: 0.94") > 0);
        Phone.command("Back");
        // Back from About returns to the Advanced menu, screen 9, and one more Back returns to the
        // main menu.
        assertEquals(9, ((MenuCanvas) Phone.current()).screenId);
        Phone.command("Back");
        assertSame(midlet.mainMenu, Phone.current());
    }
}
