/*
 * Runs the MIDlet in Public status against the buddy server, with a second phone played by plain
 * HTTP requests. bobReports sends bob's position to the server's location page and returns the
 * answer, which includes the position of each buddy listed in buddyPhoneNoArray. publicWithBob
 * logs in as me, adds bob, shortens the poll interval and goes Public. The tests then check the
 * reported fix, a failed poll, bob's row and details, a wrong password, an incoming message, and
 * adding buddies from a temporary phone book file.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import suite.Phone;
import unnamed.BuddyDetailScreen;
import unnamed.BuddyList;
import unnamed.ContactItemList;
import unnamed.ContactListScreen;
import unnamed.Geo;
import unnamed.IconTextItem;
import unnamed.LogStore;
import unnamed.MessageListScreen;
import unnamed.TitleBar;
import unnamed.Waypoint;

/** BuddyLocator's Public status with the buddy server, buddy messages, a buddy from the contacts. */
public class PublicStatusTest {

    private final BuddyLocatorTest phone = new BuddyLocatorTest();
    /**
     * The nanoTime suffixes give fresh account names for each test instance, so positions and
     * messages from earlier runs on the shared server do not show up.
     */
    private final String me = "me" + System.nanoTime();
    private final String bob = "bob" + System.nanoTime();

    /** A page of the buddy server, asked as another phone would ask it. */
    private static String server(String page) throws Exception {
        // The delimiter \A matches only at the start of the input, so the whole body is read as
        // one token. An empty body yields "" instead of throwing.
        InputStream in = new URL("http://location.example/location/" + page).openStream();
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /** Bob reports his position and asks for mine, as his phone would. */
    private String bobReports(String latitude, String longitude) throws Exception {
        // Bob lists me in buddyPhoneNoArray (its brackets URL-encoded), so the server's answer
        // carries my last reported position.
        return server("location.php?phoneNo=" + bob + "&password=pw&latitude=" + latitude + "&longitude=" + longitude
            + "&accuracy=20&nick=Bob&mood=fine&locationName=Gen\u00e8ve&buddyPhoneNoArray%5B0%5D=" + me);
    }

    /** Starts as user me (password pw) at a GPS fix, with bob on the list, and goes Public polling every second. */
    private void publicWithBob() throws Exception {
        Phone.useServer();
        // Bob reports before this phone starts, so the server already has a position for him.
        bobReports("46.2", "6.1");
        System.setProperty("gps.position", "47.37,8.54,400,10");
        phone.start();
        // Main menu row 3 opens your details, where rows 3 and 4 take the user name and the
        // password.
        phone.select(3, "Select");
        phone.select(3, "Edit");
        phone.type(me);
        phone.select(4, "Edit");
        phone.type("pw");
        Phone.command("Back");
        phone.select(2, "Select");
        phone.select(1, "Select");
        phone.select(0, "Select");
        // The typed number becomes bob's buddy entry.
        phone.type(bob);
        Phone.command("Back");
        phone.midlet.settings.pollInterval = 1; // the poll interval of your details (no row edits it), in seconds
        phone.select(0, "Select");
        phone.select(1, "Select");
        // Main menu rows 0 and then 1 switch the status, and the status row must read Public at
        // once.
        assertEquals("Status: Public", phone.midlet.statusItem.text);
    }

    @Test
    public void publicReportsYourPositionAndShowsWhatBuddiesReportedOrTheLoginError() throws Exception {
        publicWithBob();
        // Bob's view is polled until it holds my fix lines in this order. Because the check is
        // indexOf > 0, a match at the very start of the answer would not count.
        Phone.waitUntil("my fix on the server", 5000,
            () -> bobReports("46.2", "6.1").indexOf("latitude=47.37\nlongitude=8.54\naccuracy=10.0\n") > 0);
        // a poll that fails, with no server where the proxy settings point, and the next ones
        String port = System.getProperty("https.proxyPort");
        // With both proxy ports at port 1, the polls in the next 1.5 s fail to connect. Afterwards
        // the saved port is set back.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        Thread.sleep(1500);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyPort", port);
        // Bob moves to 46.3,6.2, and a later poll must pick this up within 3 s, which shows that
        // polling goes on after the failures.
        bobReports("46.3", "6.2");
        // Vector.indexOf compares by equals, so this finds bob's entry only if a Waypoint made
        // from the same name equals it.
        int row = phone.midlet.buddies.indexOf(new Waypoint(bob));
        Waypoint buddy = (Waypoint) phone.midlet.buddies.elementAt(row);
        Phone.waitUntil("bob's next position", 3000, () -> buddy.latitude == 46.3);
        phone.midlet.locationPoller.intervalMillis = 600000; // no list is rebuilt under the keys below
        Thread.sleep(1500);

        phone.select(2, "Select");
        phone.select(0, "Select");
        BuddyList list = (BuddyList) Phone.current();
        assertEquals("Bob", list.items[row].text);
        // The row shows the nick the server sent, not the number, and its icon must be the
        // greenBallIcon instance itself.
        assertSame(BuddyLocator.greenBallIcon, ((IconTextItem) list.items[row]).icon);
        phone.select(row, "Details");
        BuddyDetailScreen details = (BuddyDetailScreen) Phone.current();
        assertEquals(bob + " / Online", ((TitleBar) details.header).title);
        // A null entry skips row 4. The last row is the accuracy of 20 that bob reported,
        // formatted as a distance.
        String[] shown = {"Bob", "fine", "Gen\u00e8ve", Geo.formatCoordinates(46.3, 6.2), null, Geo.formatDistance(20)};
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != null) {
                assertEquals(shown[i], details.items[i].text);
            }
        }

        Phone.command("Back");
        Phone.command("Back");
        Phone.command("Back");
        phone.select(3, "Select");
        phone.select(4, "Edit");
        // With the password changed to "wrong", going Public again must end in an "Incorrect
        // login" alert.
        phone.type("wrong");
        Phone.command("Back");
        phone.select(0, "Select");
        phone.select(0, "Select");
        phone.select(0, "Select");
        phone.select(1, "Select");
        assertEquals("Incorrect login", ((Alert) Phone.waitFor(Alert.class)).getTitle());
    }

    @Test
    public void aMessageToYouIsAlertedListedAndOpened() throws Exception {
        publicWithBob();
        // Bob sends me a message through the server. The URL-encoded text reaches the list as
        // "Lunch at noon?".
        server("message.php?from=" + bob + "&password=pw&to=" + me + "&message=Lunch+at+noon%3F");
        assertEquals("You have a new buddy message.", ((Alert) Phone.waitFor(Alert.class)).getString());
        Phone.command("OK");
        assertSame(phone.midlet.mainMenu, Phone.current());
        // Main menu row 7 opens the message list.
        phone.select(7, "Select");
        MessageListScreen list = (MessageListScreen) Phone.current();
        assertEquals("Bob: Lunch at noon?", list.items[0].text);
        long sent = list.getSelectedMessage().timestamp;
        // The send time must lie within 5 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 5000);
        Phone.command("Select");
        LogStore message = (LogStore) Phone.current();
        assertEquals("Bob", message.header.title);
        // The body holds the sender's number, the send time formatted by DateFormatter, and the
        // message on its own line.
        assertEquals("From: " + bob + "\nSent: " + unnamed.DateFormatter.formatDate(sent) + "\nMessage:\nLunch at noon?", message.text);
        Phone.command("Back");
        assertTrue(Phone.current() instanceof MessageListScreen);
    }

    /** Starts with this phone book and opens Buddy list > Add new buddy > Contact list. */
    private ContactListScreen contacts(String book) throws Exception {
        // The temporary file is deleted when the JVM exits. It holds one contact per line, with
        // the name and then the numbers separated by semicolons. The pim.contacts property points
        // the emulated phone book at the file before start.
        File file = File.createTempFile("contacts", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), book.getBytes("UTF-8"));
        System.setProperty("pim.contacts", file.getPath());
        phone.start();
        phone.select(2, "Select");
        phone.select(1, "Select");
        phone.select(1, "Select");
        return (ContactListScreen) Phone.current();
    }

    @Test
    public void aNumberOfAContactIsAddedAsABuddy() throws Exception {
        // Carl is row 1, so contacts are listed in the file's order.
        assertEquals("Carl", contacts("Ann Example;+41 79 111 11 11;+41 79 222 22 22\nCarl;555\n").items[1].text);
        phone.select(0, "Add...");
        assertEquals("Ann Example", ((ContactItemList) Phone.current()).contactName);
        // Row 1 is Ann's second number, which becomes the buddy's username, while the buddy list
        // shows her contact name.
        phone.select(1, "Add");
        Waypoint added = (Waypoint) phone.midlet.buddies.lastElement();
        assertEquals("+41 79 222 22 22", added.username);
        // After the add, the contact list is shown again.
        Phone.waitFor(ContactListScreen.class);
        Phone.command("Cancel");
        Phone.command("Back");
        phone.select(0, "Select");
        BuddyList list = (BuddyList) Phone.current();
        assertEquals("Ann Example", list.items[list.items.length - 1].text);
    }

    /** Lists without rows, an empty phone book and no messages, take the keys and open nothing. */
    @Test
    public void anEmptyContactListAndNoMessagesTakeKeys() throws Exception {
        assertEquals(0, contacts("").items.length);
        // On an empty list, key -2 and Add... must not fail and must leave the contact list on
        // screen.
        Phone.key(-2);
        Phone.command("Add...");
        assertTrue(Phone.current() instanceof ContactListScreen);
        Phone.command("Cancel");
        Phone.command("Back");
        Phone.command("Back");
        phone.select(7, "Select");
        // The empty message list likewise takes the key and Select without opening anything.
        Phone.key(-2);
        Phone.command("Select");
        assertTrue(Phone.current() instanceof MessageListScreen);
        Phone.command("Back");
        assertSame(phone.midlet.mainMenu, Phone.current());
    }
}
