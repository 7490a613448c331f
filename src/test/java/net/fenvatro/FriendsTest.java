/*
 * Tests the Friends screen of the map MIDlet end to end. A second account is registered and
 * located by HTTP, and then this phone registers its account, adds an unknown and then a known
 * nickname, locates its friends, centres the map on one, removes another and sets automatic
 * updates. Helpers from LayersAndFriendsTest send requests, add friends, read the friend rows and
 * select. MapMainTest starts and restarts the MIDlet and holds its map. The last part checks that
 * a second Ok leaves one polling thread and that the automatic setting survives a restart.
 */
package net.fenvatro;

import static net.fenvatro.LayersAndFriendsTest.addFriend;
import static net.fenvatro.LayersAndFriendsTest.get;
import static net.fenvatro.LayersAndFriendsTest.goTo;
import static net.fenvatro.LayersAndFriendsTest.rows;
import static net.fenvatro.LayersAndFriendsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.impl.ui.CommandManager;

import suite.Phone;
import unnamed.FriendsScreen;
import unnamed.MapScreen;
import unnamed.Place;
import unnamed.ServerSyncAlert;

/** MapMain's Friends screen (its automatic update keeps running, so it has a JVM of its own). */
public class FriendsTest {

    @Test
    public void friendsRegisterAddLocateCentreRemoveAndKeepTheirParam() throws Exception {
        MapMainTest.start();
        MapScreen map = MapMainTest.map;
        // a second phone registers bobby and sends its position
        String bob = get("http://mapserver.example/register.php?d=1&username=bob&password=pw&nickName=bobby");
        get("http://maps.example/locateMe.php?showLastLocations=true&id=" + bob.substring(3, bob.indexOf('\n')) + "&lon=8.54&lat=47.37");

        // from the soft-key Menu of MicroEmulator's window, whose list is shown while the command runs
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        // sync lets the command's work run, so the menu list is current before it is read.
        Phone.sync();
        List menu = (List) Phone.current();
        // The Friends entry is found by its label, so the test does not depend on its place in the
        // menu.
        select(menu, MapMainTest.entries(menu).indexOf("Friends..."));
        FriendsScreen friends = (FriendsScreen) Phone.waitFor(FriendsScreen.class);
        Phone.command("Set my username/password");
        Form account = (Form) Phone.current();
        ((TextField) account.get(1)).setString("anna lee"); // a space stays in the name
        ((TextField) account.get(2)).setString("secret");
        Phone.command("Ok");
        ServerSyncAlert registered = (ServerSyncAlert) Phone.waitFor(ServerSyncAlert.class);
        // The alert's text changes once the server answers, so the test waits for the welcome text
        // and does not read it at once.
        Phone.waitUntil(() -> registered.getString().equals("Welcome back anna lee"));
        Phone.command("OK");

        Phone.command("Friends...");
        addFriend("nobody");
        Alert refused = (Alert) Phone.waitFor(Alert.class);
        // An unknown nickname is refused with an alert that names it.
        assertEquals("Unknown nickname: nobody\n", refused.getString());
        Phone.display().commandAction(Alert.DISMISS_COMMAND, refused);
        Phone.sync();
        addFriend("bobby");
        // Item 0 is the status line, and friends start at index 2. Four items means samplefriend
        // at 2 and bobby at 3, the indexes the selections below use.
        Phone.waitUntil(() -> friends.size() == 4);
        Phone.command("Cancel");
        assertEquals("[samplefriend, bobby]", rows(friends));

        Phone.command("Where are my friends?");
        Phone.waitUntil(() -> friends.getString(0).equals("Status:updated..."));
        // After locating, bobby's row adds the age of his position in seconds.
        assertTrue(rows(friends), rows(friends).matches("\\[samplefriend, bobby \\d+ s ago\\]"));
        Place bobby = (Place) map.elements.elementAt(0);
        // bobby's Place carries the name and the coordinates the second phone sent.
        assertEquals("bobby 8.54 47.37", bobby.name + " " + bobby.lon + " " + bobby.lat);
        Phone.command("Cancel");
        assertTrue(Phone.current() == map);
        // After goTo, selecting row 3 (bobby) must leave the map centred on his position to within
        // 1e-4 degree.
        goTo(0, 0, 5);
        Phone.command("Friends...");
        select(friends, 3);
        assertTrue(Phone.current() == map);
        assertEquals(8.54, map.getLongitude(), 1e-4);
        assertEquals(47.37, map.getLatitude(), 1e-4);

        Phone.command("Friends...");
        // Row 2 is samplefriend, which is removed once Ok confirms.
        friends.setSelectedIndex(2, true);
        Phone.command("Remove friend");
        Phone.command("Ok");
        assertTrue(rows(friends), rows(friends).matches("\\[bobby \\d+ s ago\\]"));

        // automatic every 10 s, still so after a restart
        Phone.command("Param");
        // Choice 0 in each group turns automatic updates on and picks the first interval, which
        // the restart check reads as "10 sec".
        Form param = (Form) Phone.current();
        ((ChoiceGroup) param.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) param.get(1)).setSelectedIndex(0, true);
        Phone.command("Ok");
        // OK again while it runs keeps its one polling thread
        Phone.command("Param");
        Phone.command("Ok");
        // The one-second wait gives a second polling thread time to appear before the count.
        Thread.sleep(1000);
        // Counts the threads with a frame from an inner class of FriendsScreen in their stack. The
        // count must stay at 1.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().startsWith("unnamed.FriendsScreen$"))).count());
        Phone.command("Cancel");
        // After the restart, the Param form must show the saved choices again.
        MapMainTest.restart();
        Phone.command("Friends...");
        Phone.command("Param");
        param = (Form) Phone.current();
        assertEquals("automatic true, 10 sec", ((ChoiceGroup) param.get(0)).getString(0) + " " + ((ChoiceGroup) param.get(0)).isSelected(0)
                + ", " + ((ChoiceGroup) param.get(1)).getString(((ChoiceGroup) param.get(1)).getSelectedIndex()));
    }
}
