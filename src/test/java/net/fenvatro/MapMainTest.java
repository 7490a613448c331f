/*
 * Drives MapMain through its commands against the test server and checks what each screen, setting
 * and record store holds afterwards. start() gives a phone with no stores, and restart() exits and
 * starts again on the same stores. Both pass through registered(), which waits out the server's
 * alert and sets the static app and map that every test then uses. forgetSettings runs before each
 * start so settings are read back from storage and not kept from the run before. The remaining
 * helpers pick list entries, fields and More Fun choices on the current screen, so each step
 * depends on the screen the previous command left.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stubs.DeviceReports;
import suite.Phone;
import unnamed.DeviceReporter;
import unnamed.DirectionsForm;
import unnamed.ImageCache;
import unnamed.MapCanvas;
import unnamed.MapScreen;
import unnamed.Place;
import unnamed.RecommendForm;
import unnamed.ServerSyncAlert;
import unnamed.SettingsStore;
import unnamed.Utils;

/**
 * MapMain's jobs through its own commands, on the replacement server: registration, My Places,
 * Goto, Param, views, details, Recommend, Help/About/Clear cache, Exit, Find and Directions.
 */
public class MapMainTest {

    /**
     * Set by registered() on every start or restart; static so that LayersAndFriendsTest and
     * TakePictureTest reach the running MIDlet and its map.
     */
    static MapMain app;
    static MapScreen map;

    @Test
    public void startsWithTheServerAlertThenShowsTheMapWithItsCommands() throws Exception {
        // Counted before starting, so the report this start sends can be told from those earlier
        // tests left with the collector.
        int reports = DeviceReports.received().size();
        String welcome = start();
        // A first start registers a new user, and the welcome carries the Id the settings then
        // store.
        assertTrue(welcome, welcome.startsWith("Welcome: you are registered as user " + app.settings.getInt("Id", -1)));
        assertEquals("[MyPlaces, Find, Directions, Map/Compass, Tracks, More Fun, Param, Friends..., Exit]",
                Phone.labels(map).toString());
        // Any non-zero centre pixel shows the map has painted something.
        assertTrue(Phone.pixel(Phone.paint(), map.getWidth() / 2, map.getHeight() / 2) != 0);
        // the four sample places on first start
        Phone.command("MyPlaces");
        assertEquals("[San Francisco, World View, Paris, SatueOfLiberty]", entries((List) Phone.current()).toString());
        // the device report runs once, after the first registration, and reaches the collector
        Phone.waitUntil(() -> DeviceReports.received().size() > reports);
        assertEquals(reports + 1, DeviceReports.received().size());
        assertEquals("j2memap", DeviceReports.received().get(reports).headers.get("mbz-app-name"));
        Phone.command("Cancel");
        // The restarted app registers as a known user, so the count must not grow.
        restart();
        assertEquals(reports + 1, DeviceReports.received().size());
        // a later report sends the hid the first one stored, and no uid
        new DeviceReporter("mapserver.example", "j2memap", "1.0.0", null, app, map, true).run();
        assertEquals(DeviceReports.received().get(reports).headers.get("mbz-app-hid"),
                DeviceReports.received().get(reports + 1).headers.get("mbz-app-hid"));
        // The missing uid arrives as the literal text "null" in its header.
        assertEquals("null", DeviceReports.received().get(reports + 1).headers.get("mbz-app-uid"));
    }

    @Test
    public void exitSavesThePositionAndTheNextStartSendsTheIdAndIsWhereTheMapWasLeft() throws Exception {
        start();
        int id = app.settings.getInt("Id", -1);
        // -4 is the right key's code here; the move and the zoom make the position differ from the
        // default, so the restore can be seen.
        Phone.key(-4); // right
        Phone.key('1'); // zoom out
        float lon = map.getLongitude(), lat = map.getLatitude();
        int zoom = map.zoom;
        // "Welcome back" is the known user's answer, and the Id sent must match the one the first
        // start stored.
        assertEquals("Welcome back", restart());
        assertEquals(id, app.userId);
        // The position passes through storage as floats, so it is compared within 1e-4 and not
        // exactly.
        assertEquals(lon, map.getLongitude(), 1e-4);
        assertEquals(lat, map.getLatitude(), 1e-4);
        assertEquals(zoom, map.zoom);
    }

    @Test
    public void myPlacesSelectsMarksEditsRemovesAndFillsDirections() throws Exception {
        start();
        Phone.command("MyPlaces");
        // Selecting a place without a command centres the map on it at that place's zoom, 2 for
        // Paris.
        select("Paris");
        assertEquals(2.32554f, map.getLongitude(), 1e-3);
        assertEquals(2, map.zoom);
        Phone.command("MyPlaces");
        Phone.command("Mark");
        // In the Mark form field 0 is the name, 1 the longitude, 3 the address and 4 the
        // description.
        field(0).setString("Home");
        field(3).setString("1 Rue de Rivoli Paris");
        field(4).setString("my flat");
        Phone.command("OK");
        Phone.command("MyPlaces");
        select("Home", "Edit");
        field(1).setString("2.3440");
        field(3).setString("100 Rue de Rivoli Paris");
        Phone.command("OK");
        // the edited place is drawn where it now is, and the list's Mark then adds a new place
        assertEquals(MapCanvas.lonToX(2.344f), app.findPlace("Home").screenX);
        Phone.command("Mark");
        field(0).setString("Work");
        Phone.command("OK");
        assertNotNull(app.findPlace("Home"));
        Phone.command("MyPlaces");
        // A name that begins with an existing one, used below to check that Remove matches whole
        // names.
        Phone.command("Mark");
        field(0).setString("World View East");
        Phone.command("OK");
        Phone.command("MyPlaces");
        select("World View", "Remove");
        // Remove leaves the list shown, so Edit acts on it directly.
        select("Work", "Edit");
        field(0).setString("Office");
        Phone.command("OK");
        // back on the list, Set as Waypoint takes the place listed, though the edit moved it
        select("Office", "Set as Waypoint");
        assertEquals("Office", map.selectedElement.name);
        // renamed: listed once, under its new name
        Phone.command("MyPlaces");
        assertEquals(1, Collections.frequency(entries((List) Phone.current()), "Office"));
        // From Here puts the place's address into the Directions form's field 0, and To Here into
        // field 2.
        select("Home", "From Here...");
        assertEquals("100 Rue de Rivoli Paris", field(0).getString());
        Phone.command("MyPlaces");
        select("Home", "To Here...");
        assertEquals("100 Rue de Rivoli Paris", field(2).getString());
        Phone.command("MyPlaces");
        select("Home", "Set as Waypoint");
        assertEquals("Home", map.selectedElement.name);
        restart();
        Phone.command("MyPlaces");
        // Six entries: the four samples, plus Home, Office and World View East, minus World View.
        Vector names = entries((List) Phone.current());
        assertEquals(6, names.size());
        // only the removed name goes, not one that begins with it
        assertTrue(names.toString(), names.contains("Home") && names.contains("Office") && !names.contains("World View")
                && names.contains("World View East"));
        // Address and description come back from the store too, not only the name.
        Place home = app.findPlace("Home");
        assertEquals("100 Rue de Rivoli Paris", home.address);
        assertEquals("my flat", home.description);
    }

    @Test
    public void gotoMovesTheMapAndRefusesWhatIsNoNumber() throws Exception {
        start();
        // In the Goto form field 0 is the longitude and field 1 the latitude.
        moreFun("Goto(Lat/Lon)");
        field(0).setString("8.54");
        field(1).setString("47.37");
        Phone.command("OK");
        assertEquals(8.54f, map.getLongitude(), 1e-3);
        assertEquals(47.37f, map.getLatitude(), 1e-3);
        moreFun("Goto(Lat/Lon)");
        // An empty longitude cannot be parsed as a float.
        field(0).setString("");
        // The parse failure may surface here as NumberFormatException; catching it lets the test
        // go on to check the screen and the position.
        try {
            Phone.command("OK");
        } catch (NumberFormatException refused) {
            // the phone's event thread drops the command; the form stays and the map does not move
        }
        assertTrue(Phone.current() instanceof Form);
        assertEquals(8.54f, map.getLongitude(), 1e-3);
    }

    @Test
    public void paramOptionsTakeEffectAndStaySetAfterARestartAndDebugShowsItsText() throws Exception {
        start();
        Phone.command("Param");
        // Item 0 is the multiple-choice group of options, and item 1 is the cache-size gauge.
        ChoiceGroup options = (ChoiceGroup) ((Form) Phone.current()).get(0);
        boolean[] all = new boolean[options.size()];
        java.util.Arrays.fill(all, true);
        all[7] = false; // the file system cache, which this phone's tests leave alone
        // Every option but index 7 is switched on, so after the restart each flag in the assertion
        // below must be true.
        options.setSelectedFlags(all);
        ((Gauge) ((Form) Phone.current()).get(1)).setValue(10);
        Phone.command("OK");
        // The restart proves the choices were written to storage, since forgetSettings drops the
        // ones in memory.
        restart();
        assertTrue(map.showLatLon && map.showCrosshair && map.showScaleBar && MapCanvas.isBufferMode()
                && ImageCache.persistent && app.useBluetooth && map.allowTileLoad && map.showMemory && MapMain.useNavizon);
        assertFalse(ImageCache.fileCache);
        // The gauge's 10 is read back as a cache limit of 20.
        assertEquals(20, MapCanvas.getCacheLimit());
        // on RIM the size is a text field: OK without a change keeps it
        String platform = System.getProperty("microedition.platform");
        // The platform is a JVM-wide property, so it is switched only around this one Param and OK
        // pair and restored right after.
        System.setProperty("microedition.platform", "RIM");
        Phone.command("Param");
        Phone.command("OK");
        System.setProperty("microedition.platform", platform);
        assertEquals(20, MapCanvas.getCacheLimit());
        Phone.command("Param");
        // The form opened again must show exactly the flags set before the restart.
        boolean[] shown = new boolean[all.length];
        ((ChoiceGroup) ((Form) Phone.current()).get(0)).getSelectedFlags(shown);
        assertEquals(java.util.Arrays.toString(all), java.util.Arrays.toString(shown));
        Phone.command("Debug");
        // The debug flag is static and shared with every later test in this JVM, so it is turned
        // off at once.
        Utils.debug = false;
        String debug = ((TextBox) Phone.current()).getString();
        // The debug text begins with the CLDC 1.1 check and carries a Total: figure.
        assertTrue(debug, debug.startsWith("CLDC1.1:true") && debug.contains("Total:"));
    }

    @Test
    public void mapCompassAndKeys4And6SwitchTheViewMode() throws Exception {
        start();
        assertEquals(0, map.viewMode);
        // Kept so the return to view mode 0 can be checked against the same painted pixel.
        int mapPixel = Phone.pixel(Phone.paint(), map.getWidth() / 2, map.getHeight() / 2);
        Phone.command("Map/Compass");
        assertEquals(1, map.viewMode);
        // In compass mode the centre paints white, 0xffffff.
        assertEquals(0xffffff, Phone.pixel(Phone.paint(), map.getWidth() / 2, map.getHeight() / 2));
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(0, map.viewMode);
        assertEquals(mapPixel, Phone.pixel(Phone.paint(), map.getWidth() / 2, map.getHeight() / 2));
        Phone.key(Canvas.KEY_NUM4);
        assertEquals(1, map.viewMode);
        // '*' opens the extended menu, as Help tells
        Phone.key(Canvas.KEY_STAR);
        assertTrue(map.menuOpen);
    }

    @Test
    public void aSelectedMarkerShowsItsDetailsWithToHereFromHereAndMark() throws Exception {
        start();
        // Sushi in New York answers with Hudson Sushi Bar, which becomes the map's marker once
        // selected.
        find("Sushi", "New York");
        select("Hudson Sushi Bar");
        Phone.key('9'); // selects the first result
        // On a selected marker, FIRE opens its details form.
        Phone.key(-5); // FIRE
        Form details = (Form) Phone.waitFor(Form.class);
        assertEquals("Hudson Sushi Bar", details.getTitle());
        // Item 0 holds the address lines, each ended by a newline, and item 1 holds the phone
        // number.
        assertEquals("300 Hudson St\nNew York\nNY 10013\n", ((StringItem) details.get(0)).getText());
        assertEquals("2125550107", ((TextField) details.get(1)).getString());
        assertEquals("[Tel..., Cancel, From Here..., To Here..., Mark]", Phone.labels(details).toString());
        // To Here puts the address into field 2 of the Directions form.
        Phone.command("To Here...");
        assertEquals("300 Hudson St\nNew York\nNY 10013\n", field(2).getString());
        Phone.command("Cancel");
        // Cancel goes back to the map with the marker still selected, so FIRE opens the details
        // again.
        Phone.key(-5);
        Phone.waitFor(Form.class);
        Phone.command("Mark");
        assertEquals("Hudson Sushi Bar", field(0).getString());
        Phone.command("OK");
        // Mark prefills the name, and OK saves the place under it.
        assertNotNull(app.findPlace("Hudson Sushi Bar"));
    }

    @Test
    public void recommendSendsTheSuitesLinkWithTheNewIdBySms() throws Exception {
        File sms = File.createTempFile("sms", ".txt");
        sms.deleteOnExit();
        // The message is written to the file this property names, so the property must be set
        // before the MIDlet starts.
        System.setProperty("sms.file", sms.getPath());
        start();
        moreFun("Recommend to a friend");
        RecommendForm form = (RecommendForm) Phone.current();
        form.phoneField.setString("5550100");
        form.fromField.setString("Ann");
        Phone.command("OK");
        Phone.waitUntil(() -> sms.length() > 0);
        String sent = new String(Files.readAllBytes(sms.toPath()));
        assertTrue(sent, sent.contains(" sms://5550100 Your friend Ann "));
        // the Id of this first start's registration, not -1
        assertTrue(sent, sent.trim().endsWith("http://wap.example/r.php?f=" + app.settings.getInt("Id", -1)));
        // The recipient's number is also kept in the settings under "friends".
        assertEquals("5550100", app.settings.getString("friends", null));
    }

    @Test
    public void helpAboutAndClearCache() throws Exception {
        start();
        moreFun("Help");
        assertEquals("Help", Phone.current().getTitle());
        Phone.command("Cancel");
        moreFun("About");
        assertTrue(((StringItem) ((Form) Phone.current()).get(0)).getText().contains("Ver:1.0.0"));
        Phone.command("Cancel");
        // tiles kept in the record store, as Param's "use RMS for caching" keeps them
        ImageCache.persistent = true;
        RecordStore.openRecordStore("CacheRMS", true).closeRecordStore();
        moreFun("Clear cache");
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("CacheRMS"));
    }

    @Test
    public void findListsResultsCentresOnOneShowsThemAgainAndTellsTheServersError() throws Exception {
        start();
        find("Sushi", "New York");
        assertEquals("Hudson Sushi Bar", ((List) Phone.current()).getString(0));
        select("Hudson Sushi Bar");
        // Selecting a result centres the map on it and puts it first in the element list.
        assertEquals(40.726f, map.getLatitude(), 1e-3);
        assertEquals(-74.008f, map.getLongitude(), 1e-3);
        assertEquals("Hudson Sushi Bar", ((Place) map.elements.elementAt(0)).name);
        Phone.command("Find");
        // the fields remember the last search, and the popups the earlier ones
        assertEquals("Sushi", field(0).getString());
        assertEquals("Sushi", ((ChoiceGroup) ((Form) Phone.current()).get(1)).getString(0));
        assertEquals("New York", ((ChoiceGroup) ((Form) Phone.current()).get(3)).getString(0));
        // Previous Results shows the last result list again without a new search.
        Phone.command("Previous Results");
        assertEquals("Hudson Sushi Bar", ((List) Phone.current()).getString(0));
        Phone.command("Cancel");
        find("Sushi", "Atlantis");
        // An unknown place comes back as an alert carrying the server's error text.
        assertEquals("Could not find Atlantis", ((Alert) Phone.current()).getString());
    }

    @Test
    public void directionsDrawTheRouteAndListTheStepsWithTheirDistances() throws Exception {
        start();
        Phone.command("Directions");
        // The Directions form opens with a start address already in field 0.
        assertEquals("1 Market St,San Francisco", field(0).getString());
        Phone.command("OK");
        DirectionsForm steps = (DirectionsForm) Phone.waitFor(DirectionsForm.class);
        assertEquals("Head west for 712 m to Bank of California Building", ((StringItem) steps.get(0)).getText());
        assertEquals("Arrive at Bank of California Building", ((StringItem) steps.get(1)).getText());
        Phone.command("Exit");
        // routeLine holds y and x for each point, so 4 means a two-point route.
        assertEquals(4, map.routeLine.length); // two points, y and x each
        assertEquals("One Market Plaza", ((Place) map.elements.elementAt(0)).description);
        Phone.command("Show direction");
        // Show direction returns to the very same steps form, not a new one.
        assertTrue(Phone.current() == steps);
        Phone.command("Exit");
        // from "here" to a saved place; the popup of earlier places fills this form's "to:"
        Phone.command("Directions");
        field(0).setString("here");
        ChoiceGroup places = (ChoiceGroup) ((Form) Phone.current()).get(3);
        places.setSelectedIndex(0, true);
        // MIDP does not tell an ItemStateListener of changes the application makes itself, so the
        // listener is called by hand, as a user's choice would call it.
        app.itemStateChanged(places);
        // Choosing the first earlier place writes "home " into the to: field, trailing space
        // included.
        assertEquals("home ", field(2).getString());
        field(2).setString("Paris");
        Phone.command("OK");
        steps = (DirectionsForm) Phone.waitFor(DirectionsForm.class);
        // From "here" to Paris, the last step ends at the saved place, named by its coordinates.
        assertTrue(((StringItem) steps.get(0)).getText(), ((StringItem) steps.get(0)).getText().endsWith("km to 48.863953,2.32554"));
    }

    /** Starts MapMain on a new phone (no record stores yet) and returns the registration's answer. */
    static String start() throws Exception {
        // useServer comes before start so the phone talks to the test server, and forgetSettings
        // keeps an earlier test's settings object from being reused.
        Phone.useServer();
        forgetSettings();
        Phone.start("net.fenvatro.MapMain");
        return registered();
    }

    /** Exits MapMain and starts it again on the same phone, returning the registration's answer. */
    static String restart() throws Exception {
        Phone.command("Exit");
        // Waiting for the quit keeps the restart from overlapping the exit.
        Phone.waitUntil(Phone::quit);
        forgetSettings();
        Phone.restart();
        return registered();
    }

    /** A new run of the MIDlet holds no settings in memory: they come from the record store. */
    static void forgetSettings() throws Exception {
        // Clears the static singleton through reflection, whatever its access, so the next run
        // builds it again.
        Field instance = SettingsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Past the registration alert, to the map; returns the registration's answer. */
    static String registered() throws Exception {
        // Counted before the alert, so a report sent during registration can be noticed.
        int reports = DeviceReports.received().size();
        ServerSyncAlert alert = (ServerSyncAlert) Phone.waitFor(ServerSyncAlert.class);
        // the alert shows the server's lines as they come, then the answer they hold
        Phone.waitUntil(() -> !alert.getString().startsWith("J2ME Map") && alert.getString().indexOf("\nEnd") == -1);
        String answer = alert.getString();
        // a new user's phone then sends its device report
        Phone.waitUntil(() -> !answer.startsWith("Welcome: you are registered") || DeviceReports.received().size() > reports);
        // Taken here, once the alert shows that the MIDlet is running.
        app = MapMain.instance;
        Phone.command("OK");
        map = (MapScreen) Phone.waitFor(MapScreen.class);
        return answer;
    }

    void find(String what, String where) throws Exception {
        // In the Find form field 0 takes what and field 2 takes where.
        Phone.command("Find");
        field(0).setString(what);
        field(2).setString(where);
        Phone.command("OK");
        // until the first result or the server's error shows
        Phone.waitUntil(() -> Phone.current() instanceof List && ((List) Phone.current()).size() > 0
                || Phone.current() instanceof Alert && !Phone.current().getTitle().equals("Fetching"));
    }

    static void moreFun(String entry) throws Exception {
        // More Fun is a command of the map, so the map must be current before it is issued.
        Phone.waitFor(MapScreen.class);
        Phone.command("More Fun");
        select(entry);
    }

    /** Chooses the entry of the shown list with the select key, or with a command. */
    static void select(String entry, String... command) throws Exception {
        List list = (List) Phone.current();
        // An entry not in the list gives index -1, which setSelectedIndex refuses with an
        // exception, so a wrong name fails the test at once.
        list.setSelectedIndex(entries(list).indexOf(entry), true);
        if (command.length == 0) {
            // With no command given, the list's SELECT_COMMAND is sent as the select key sends it,
            // followed by Phone.sync.
            Phone.display().commandAction(List.SELECT_COMMAND, list);
            Phone.sync();
        } else {
            Phone.command(command[0]);
        }
    }

    static TextField field(int index) {
        // The cast fails with ClassCastException if the item at that index is not a TextField.
        Item item = ((Form) Phone.current()).get(index);
        return (TextField) item;
    }

    static Vector entries(List list) {
        // A raw Vector of the list's strings in row order, so indexOf gives the row to select.
        Vector entries = new Vector();
        for (int i = 0; i < list.size(); i++) {
            entries.addElement(list.getString(i));
        }
        return entries;
    }
}
