/*
 * Checks the Tracks menu against two track records written straight into the GPSTrack store,
 * before MapMain reads them on a fresh start. The tests run in name order and build on each other.
 * job2 renames and deletes ride, job3 exports walk and imports two KML files, and job4 uploads
 * walk and the last imported track. pick relies on the menu's rows standing in the same order as
 * Track.tracks. The static walk bytes let job4 match the stored record with what reaches the
 * collector.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import suite.Phone;
import unnamed.Track;
import unnamed.MapScreen;
import unnamed.ObexScreen;
import unnamed.Place;

/**
 * Issue 13: MapMain's Tracks menu, over two tracks of the GPSTrack store kept from a run before this
 * one. The phone keeps its stores in files (here under target/) as MicroEmulator's window does: the
 * headless device's stores in memory close for good at the first close, where MIDP counts the opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TracksTest {

    /**
     * Set after the second start in the class setup.
     */
    static MapScreen map;
    /**
     * The walk record's bytes as stored, kept to compare with an uploaded body.
     */
    static byte[] walk;

    @BeforeClass
    public static void storeTwoTracksAndStartAgain() throws Exception {
        // user.home and the file store mode must be set before start, so the stores and the c:
        // root that exports write to live under target/.
        File home = new File("target/tracks-home").getAbsoluteFile();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        System.setProperty("user.home", home.getPath());
        Phone.rms = "file";
        MapMainTest.start();
        // Removes a GPSTrack store left by an earlier run; an absent store throws, and that is
        // ignored.
        try {
            RecordStore.deleteRecordStore("GPSTrack");
        } catch (Exception absent) {
        }
        RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
        walk = track("walk", new float[] {2.29f, 48.85f, 2.30f, 48.86f, 2.31f, 48.87f}, new Place("Cafe", 2.3f, 48.86f, 12, false));
        rs.addRecord(walk, 0, walk.length);
        byte[] ride = track("ride", new float[] {2.20f, 48.80f, 2.25f, 48.82f}, null);
        rs.addRecord(ride, 0, ride.length);
        rs.closeRecordStore();
        // Exiting and starting again makes MapMain read the two records when it starts.
        Phone.command("Exit");
        Phone.waitUntil(Phone::quit);
        Track.tracks.removeAllElements(); // a new run of the phone has none yet
        MapMainTest.start();
        map = MapMainTest.map;
    }

    /** A GPSTrack record: 64 bytes of name, point and waypoint counts, times, the points, the waypoints. */
    static byte[] track(String name, float[] lonLat, Place waypoint) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The name is padded with zero bytes, or cut, to exactly 64 bytes.
        out.write(java.util.Arrays.copyOf(name.getBytes("UTF-8"), 64));
        // The counts come first: walk's six floats give 3 points, and the waypoint count is 0 or
        // 1.
        out.writeInt(lonLat.length / 2);
        out.writeInt(waypoint == null ? 0 : 1);
        // Start and end times in milliseconds, 600000 apart, which is ten minutes.
        out.writeLong(1200000000000L);
        out.writeLong(1200000600000L);
        for (int i = 0; i < lonLat.length; i += 2) {
            out.writeFloat(lonLat[i]);
            out.writeFloat(lonLat[i + 1]);
            // Each point is lon and lat, then three fixed floats, and then a time; the 35 is what
            // exports show as the altitude.
            out.writeFloat(35);
            out.writeFloat(90);
            out.writeFloat(4);
            // i steps by 2, so each point is 120000 ms, two minutes, after the one before it.
            out.writeLong(1200000000000L + i * 60000);
        }
        if (waypoint != null) {
            byte[] text = waypoint.toDataString().getBytes();
            // write(int) sends one byte, so only the low eight bits of the length go out.
            out.write(text.length);
            out.write(text);
        }
        // Walk's record is 88 header bytes (64 + 4 + 4 + 8 + 8) and 28 bytes for each of its three
        // points, then the waypoint's length byte and text.
        return bytes.toByteArray();
    }

    static List tracks() throws Exception {
        // Tracks is a map command, so the map must be current first.
        Phone.waitFor(MapScreen.class);
        Phone.command("Tracks");
        return (List) Phone.waitFor(List.class);
    }

    static Track pick(List list, String name) {
        list.setSelectedIndex(MapMainTest.entries(list).indexOf(name), true);
        // The row number is used as the index into Track.tracks, so the menu must list the tracks
        // in that order.
        return (Track) Track.tracks.elementAt(list.getSelectedIndex());
    }

    /** Waits for an alert whose text holds this and returns its text. */
    static String alert(String text) throws Exception {
        // Any alert whose text contains the given piece matches, so part of a message is enough.
        Phone.waitUntil(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().indexOf(text) >= 0);
        return ((Alert) Phone.current()).getString();
    }

    static void dismiss() throws Exception {
        // Fires the alert's own DISMISS_COMMAND on the display, as the phone does when the alert
        // is dismissed.
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.sync();
    }

    static void answer(String text) throws Exception {
        ((TextBox) Phone.waitFor(TextBox.class)).setString(text);
        Phone.command("OK");
    }

    @Test
    public void job1ListsTheStoredAndRecordedTracks() throws Exception {
        // The two records written in the setup, in either order.
        Vector stored = MapMainTest.entries(tracks());
        assertTrue(stored.toString(), stored.size() == 2 && stored.contains("walk") && stored.contains("ride"));
        Phone.command("Back");
        Phone.key('*'); // the extended menu
        // Starting a recording adds a third track that has no name yet.
        Phone.key('4'); // record a track
        assertTrue(map.showRecording);
        // The recorded track is listed after the stored ones with an empty name, so the expected
        // text is the stored list with ", " added before the closing bracket.
        assertEquals(stored.toString().replace("]", ", ]"), MapMainTest.entries(tracks()).toString());
        Phone.command("Back");
    }

    @Test
    public void job2ShowsHidesRenamesAndDeletes() throws Exception {
        Track walkTrack = pick(tracks(), "walk");
        // FIRE toggles the track: the first press shows it as the route.
        Phone.key(-5); // Show/Hide
        assertTrue(map.isCurrentRoute(walkTrack));
        // Three points, y and x for each.
        assertEquals(6, map.routeLine.length);
        assertEquals("Cafe", ((Place) map.elements.elementAt(0)).name);
        pick(tracks(), "walk");
        Phone.key(-5);
        assertFalse(map.isCurrentRoute(walkTrack));
        // A second press hides the track and clears the route line.
        assertEquals(null, map.routeLine);

        pick(tracks(), "ride");
        Phone.command("Rename");
        answer("bike");
        List list = (List) Phone.waitFor(List.class);
        assertTrue(MapMainTest.entries(list).contains("bike"));
        pick(list, "bike");
        Phone.command("Delete");
        assertFalse(MapMainTest.entries((List) Phone.current()).contains("bike"));
        RecordStore rs = RecordStore.openRecordStore("GPSTrack", false);
        // Only walk's record is left in the store.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        Phone.command("Back");
    }

    @Test
    public void job3ExportsKmlAndGpxThatImportAgain() throws Exception {
        File dir = new File("target/tracks-home/.microemulator/filesystem/c");
        List list = tracks();
        TimeZone zone = TimeZone.getDefault();
        // A zone other than UTC checks that the exported times are written in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris")); // a phone not set to UTC
        for (String type : new String[] {"KML", "GPX"}) {
            pick(list, "walk");
            Phone.command("Export " + type);
            answer("file:///c/tracks-test-walk." + type.toLowerCase());
            // Each export ends with an alert, and dismissing it returns to the track list for the
            // next type.
            alert("written to");
            dismiss();
            list = (List) Phone.waitFor(List.class);
        }
        TimeZone.setDefault(zone);
        String kml = new String(Files.readAllBytes(new File(dir, "tracks-test-walk.kml").toPath()), "UTF-8");
        // With altitude 35 on each of three points, splitting on ",35.0" gives 4 pieces; three
        // trkpt elements likewise give 4 pieces below.
        assertTrue(kml, kml.contains("<name>Cafe</name>") && kml.contains("2.3,48.86,0.0") && kml.split(",35.0").length == 4);
        String gpx = new String(Files.readAllBytes(new File(dir, "tracks-test-walk.gpx").toPath()), "UTF-8");
        assertTrue(gpx, gpx.contains("<name>Cafe</name>") && gpx.split("<trkpt ").length == 4 && gpx.contains("<ele>35.0</ele>")
                && gpx.contains("<time>2008-01-10T21:20:00Z</time>"));

        // a KML written by hand: a 0x colour, a line's points without altitude, one a line
        Files.write(new File(dir, "tracks-test-plain.kml").toPath(), ("<kml><Folder><Placemark><name>Cafe</name>"
                + "<Style><IconStyle><color>0xff00ff00</color></IconStyle></Style><Point><coordinates>2.3,48.86</coordinates></Point>"
                + "</Placemark><Placemark><LineString><coordinates>2.29,48.85\n2.3,48.86\n2.31,48.87</coordinates></LineString>"
                + "</Placemark></Folder></kml>").getBytes("UTF-8"));
        // Import reads the hand-written file and then shows the map with it.
        Phone.command("Import");
        answer("file:///c/tracks-test-plain.kml");
        Phone.waitFor(MapScreen.class);
        Track plain = (Track) Track.tracks.lastElement();
        // The LineString's three coordinate pairs become the track's points, even without
        // altitudes.
        assertEquals(3, plain.pointCount);
        // The 0x-prefixed colour is read as hex, and masking with 0xffffff drops its top byte.
        assertEquals(0x00ff00, ((Place) plain.waypoints.elementAt(0)).color & 0xffffff);

        // the KML comes back as the same track: all its points, the waypoint in its colour
        tracks();
        Phone.command("Import");
        answer("file:///c/tracks-test-walk.kml");
        Phone.waitFor(MapScreen.class);
        Track imported = (Track) Track.tracks.lastElement();
        assertTrue(map.isCurrentRoute(imported));
        assertEquals(3, imported.pointCount);
        Place cafe = (Place) imported.waypoints.elementAt(0);
        assertEquals("Cafe", cafe.name);
        // The waypoint's colour in the exported KML comes back as 0x0000ff.
        assertEquals(0x0000ff, cafe.color & 0xffffff);
    }

    @Test
    public void job4UploadsAStoredAndAnImportedTrackAndShowsObexNotSupported() throws Exception {
        pick(tracks(), "walk");
        Phone.command("Upload");
        // The upload URL is typed into the TextBox the Upload command opens.
        answer("http://devicereport.example/hunterupload1.4.php");
        alert("Sending ok");
        boolean received = false;
        // A report whose body equals walk's stored bytes shows the record was sent unchanged.
        for (stubs.DeviceReports.Report r : stubs.DeviceReports.received()) {
            received |= java.util.Arrays.equals(walk, r.body);
        }
        assertTrue(received);
        dismiss();
        // the track imported in job 3 has no stored record: it goes as its KML
        List list = (List) Phone.waitFor(List.class);
        // The last row is the track imported last in job3.
        list.setSelectedIndex(list.size() - 1, true);
        Phone.command("Upload");
        answer("http://devicereport.example/hunterupload1.4.php");
        alert("Sending ok");
        java.util.List<stubs.DeviceReports.Report> reports = stubs.DeviceReports.received();
        String kml = new String(reports.get(reports.size() - 1).body, "UTF-8");
        // The coordinates carry the float rounding of the imported values.
        assertTrue(kml, kml.contains("<name>Cafe</name>") && kml.contains("2.300003,48.860016,0.0"));
        dismiss();

        list = (List) Phone.waitFor(List.class);
        Phone.command("Send (OBEX)");
        ObexScreen obex = (ObexScreen) Phone.waitFor(ObexScreen.class);
        // This phone has no OBEX support, and the screen's info item says so.
        assertTrue(obex.infoItem.getText().indexOf("not seems to support Obex") >= 0);
        Phone.command("Close");
        // Close returns to the very same list object.
        assertEquals(list, Phone.current());
    }
}
