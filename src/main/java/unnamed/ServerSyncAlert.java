/*
 * Contacts a registration server in the background and shows the result in an alert. The
 * constructor builds a GET URL from the stored id, credentials, friends and nickname, then starts
 * run() on a new thread. run() sends device facts, settings and saved places as request headers
 * and follows redirects. It reads "key:value" lines up to one starting with "End" into
 * responseValues and saves a returned Id. It then shows Error, Warning or Info text and applies
 * server actions that set settings or add and remove places. Finally it offers an upgrade when the
 * server version is newer. commandAction() opens the download link or returns to the map screen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

import net.fenvatro.MapMain;

public final class ServerSyncAlert extends Alert implements Runnable,
        CommandListener {

    /**
     * Filled only by run(); commandAction later reads the "link" entry from it.
     */
    public Hashtable responseValues = null;
    public Gauge progressGauge = null;
    /**
     * Collects every status message so that a failure can be shown together with the steps that
     * led to it.
     */
    public String statusLog = "";
    public SettingsStore settings;
    public Command okCommand = new Command("OK", Command.OK, 1);
    public String url;

    public Display display;
    public Alert updateAlert;
    /**
     * Static, so each new alert replaces it with the current MapMain instance.
     */
    public static MapMain mapMain;

    /**
     * The request thread is started last, after the URL and the alert are fully set up; run() then
     * uses these fields from that thread.
     */
    public ServerSyncAlert(Display display, SettingsStore settings,
            String text) {
        super("About...", text, null, AlertType.INFO);
        this.settings = settings;
        mapMain = MapMain.instance;
        setTimeout(Alert.FOREVER);
        addCommand(okCommand);
        setCommandListener(this);

        progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
        Utils.setAlertIndicator(this, progressGauge);
        this.display = display;

        // Query parameters are appended below; the first one always starts with '?', either the
        // stored id or d=1 when there is none.
        url = "https://mapserver.example/register.php";

        int id = getStoredId();

        if (id != -1) {

            url += "?id=" + id;
        } else
            url += "?d=1";
        String s;
        // Values are percent-encoded, so a space or '&' in them stays inside their parameter.
        if ((s = settings.getString("username", null)) != null) {
            // The password parameter is added only when a username is stored.
            url += "&username=" + UrlEncoder.encode(s) + "&password="
                    + UrlEncoder.encode(settings.getString("password", null));
        }

        if ((s = settings.getString("friends", null)) != null) {
            url += "&friends=" + UrlEncoder.encode(s);
        }

        if ((s = settings.getString("nick", null)) != null) {
            url += "&nickName=" + UrlEncoder.encode(s);
        }

        // The URL is printed with the password value replaced by "***".
        System.out.println("URL:" + maskPassword(url));

        Thread t = new Thread(this);

        t.start();
    }

    /**
     * Returns -1 when no Id has been stored yet.
     */
    private int getStoredId() {
        return settings.getInt("Id", -1);
    }

    /**
     * Shows only the newest message in the alert but keeps all of them in statusLog.
     */
    private void appendStatus(String status) {
        statusLog += "\n" + status;
        this.setString(status);
    }

    /**
     * The value is appended as given, without encoding.
     */
    private static void appendParam(StringBuffer buf, String param, String value) {
        buf.append("&" + param + "=" + value);
    }

    /**
     * Adds the parameter only when the device defines that system property; otherwise the buffer
     * is left unchanged.
     */
    private void appendSystemProperty(StringBuffer buf, String propName,
            String sysProp) {
        String value = System.getProperty(sysProp);
        try {
            if (value != null) {
                appendParam(buf, propName, value);
            }
        } catch (Exception e) {

        }
    }

    // Hides the password value of a request URL before it is logged or shown.
    private static String maskPassword(String text) {
        // For example "a?x=1&password=pw&n=2" becomes "a?x=1&password=***&n=2", and when password
        // is the last parameter everything after it is replaced.
        if (text == null)
            return text;
        int start = text.indexOf("&password=");
        if (start == -1)
            return text;
        start += "&password=".length();
        int end = text.indexOf('&', start);
        return text.substring(0, start) + "***"
                + (end == -1 ? "" : text.substring(end));
    }

    /**
     * Runs on the thread started by the constructor and ends by removing the alert's progress
     * gauge, whether or not the exchange succeeded.
     */
    public void run() {
        responseValues = new Hashtable();

        String method = HttpConnection.GET;

        InputStream inStream = null;
        int rc;
        HttpConnection c = null;
        String s = null;
        String myVer = this.settings.getString("Ver", null);
        try { // we assume we use floats....
            // Keeps only the first dot of the version so it can be parsed as a float: "1.2.3" has
            // its last dot at 3 and first at 1, so it becomes "1.23" and is saved back, while
            // "1.2" stays as it is. A missing version throws, which is caught.
            int i = myVer.lastIndexOf('.');
            if (i != myVer.indexOf('.')) {
                myVer = myVer.substring(0, i) + myVer.substring(i + 1);
                this.settings.putString("Ver", myVer);
            }
        } catch (Exception e) {
            // ignore....
        }

        if (Utils.debug)
            appendStatus("sending...");
        try {

            // follow redirects until a final response arrives
            do {
                // The whole request, headers included, is rebuilt on every pass, because each
                // redirect opens a new connection.
                c = (HttpConnection) Connector.open(url);

                // The appendParam and appendSystemProperty calls collect their values in this
                // buffer, which is printed before the response is read.
                StringBuffer postBody = new StringBuffer("toto=a");
                c.setRequestProperty("J2ME_CONFIGURATION", System
                        .getProperty("microedition.configuration"));
                c.setRequestProperty("J2ME_PROFILES", System
                        .getProperty("microedition.profiles"));
                s = System.getProperty("microedition.platform");
                if (s == null)
                    s = "null";
                c.setRequestProperty("J2ME_PLATFORM", s);
                c.setRequestProperty("J2ME_ENCODING", System
                        .getProperty("microedition.encoding"));
                appendParam(postBody, "J2ME_LOCALE", System
                        .getProperty("microedition.locale"));
                appendParam(postBody, "J2ME_WIDTH", Integer.toString(mapMain.mapScreen
                        .getWidth()));
                appendParam(postBody, "J2ME_HEIGHT", Integer.toString(mapMain.mapScreen
                        .getHeight()));
                appendParam(postBody, "J2ME_ISCOLOR", String.valueOf(display
                        .isColor()));
                appendParam(postBody, "J2ME_NUMCOLS", String.valueOf(display
                        .numColors()));
                appendParam(postBody, "J2ME_TOTAL_MEMORY", String
                        .valueOf(Runtime.getRuntime().totalMemory()));
                appendParam(postBody, "J2ME_FREE_MEMORY", String
                        .valueOf(Runtime.getRuntime().freeMemory()));
                c.setRequestProperty("MAP_VERSION", myVer + "");

                appendSystemProperty(postBody, "J2ME_VIDEO_ENCODINGS",
                        "video.encodings");
                appendSystemProperty(postBody, "J2ME_VIDEO_SNAPSHOTS_ENCODINGS",
                        "video.snapshot.encodings");
                appendSystemProperty(postBody, "J2ME_NOKIA_IMEI",
                        "com.nokia.mid.imei");
                appendSystemProperty(postBody, "J2ME_SE_IMEI", "com.sonyericsson.imei");
                s = null;
                if ((s = System.getProperty("CellID")) != null) {
                    System.out.println("CellID:"+s);

                    appendParam(postBody, "CELL_ID", s);
                }

                Hashtable p;

                // Every stored setting is sent as a SETTINGS_ header with newlines changed to
                // spaces so that it stays on one header line; the value is cast to String, and
                // only the printed log masks the password.
                Enumeration iter = (p = settings.values).keys();

                while (iter.hasMoreElements()) {

                    String key = (String) iter.nextElement();
                    String value = (String) p.get(key);
                    value = value.replace('\n', ' ');
                    c.setRequestProperty("SETTINGS_" + key, value);
                    System.out.println("SET:" + key + " "
                            + (key.equals("password") ? "***" : value));
                }
                // Each saved place goes out as an ADR_ header named after the place, with spaces
                // in the name turned into underscores.
                Enumeration ads = mapMain.places.elements();
                while (ads.hasMoreElements()) {
                    Place place = (Place) ads.nextElement();
                    String adrValue = place.toDataString();
                    adrValue = adrValue.replace('\n', ' ');
                    String adrName = place.name.replace(' ', '_');
                    c.setRequestProperty("ADR_" + adrName, adrValue);
                    appendParam(postBody, "ADR_" + adrName, adrValue);

                }

                c.setRequestProperty("User-Agent", "J2MEMAP/" + myVer + "/"
                        + "xx.xx.xx");

                c.setRequestMethod(method);
                System.out.println(postBody);
                if (Utils.debug)
                    this.appendStatus("before resp...(get)");
                // Asking for the response code is what sends the request over the connection.
                rc = c.getResponseCode();
                if (Utils.debug)
                    this.appendStatus("after  resp..." + rc);

                // On a 301, 302 or 307 the Location header becomes the new url and the loop runs
                // again; any other code ends the loop.
                if (rc == HttpConnection.HTTP_TEMP_REDIRECT
                        || rc == HttpConnection.HTTP_MOVED_TEMP
                        || rc == HttpConnection.HTTP_MOVED_PERM) {
                    url = c.getHeaderField("location");
                    c.close();
                    if (Utils.debug)
                        System.out.println("Redirecting to " + url);
                } else
                    break;
            } while (true);
            // the response is a list of "key:value" lines ending with "End"
            if (Utils.debug)
                this.appendStatus("after start2...");

            // These server error codes are reported first; because none of them is 200, the check
            // below then throws as well.
            if (rc == HttpConnection.HTTP_NOT_IMPLEMENTED
                    || rc == HttpConnection.HTTP_VERSION
                    || rc == HttpConnection.HTTP_INTERNAL_ERROR
                    || rc == HttpConnection.HTTP_GATEWAY_TIMEOUT
                    || rc == HttpConnection.HTTP_BAD_GATEWAY) {
                this.appendStatus("WARNING: Server error status [" + rc + "] ");
                s = "Error:" + rc;
                System.err.println("returned for url [" + maskPassword(url) + "]");

                if (c != null) {
                    c.close();
                }

            }

            // Any code other than 200 throws, so the outer catch shows the error and the status
            // log in the alert.
            if (rc != HttpConnection.HTTP_OK) {
                s = "Error:" + rc;
                this.appendStatus("Error, status:..." + rc);

                throw new IOException("Response status not OK [" + rc
                        + "] for url:" + maskPassword(url));
            }

            if (Utils.debug)
                this.appendStatus("after ok...");
            inStream = c.openInputStream();
            if (Utils.debug)
                this.appendStatus("open input stream...");

            // The content length is only reported as a debug status; reading stops at the end of
            // the stream or at an "End" line.
            int length = (int) c.getLength();
            if (Utils.debug)
                this.appendStatus("get length..." + length);
            StringBuffer lines = new StringBuffer();

            int nextCh;
            int i;
            StringBuffer line = new StringBuffer();
            // Collects characters into line until a newline, then appends the whole line to lines;
            // a last line with no newline is never appended, and a line starting with "End" stops
            // reading.
            while (true) { // find the breaks?
                nextCh = inStream.read();
                if (nextCh == -1)
                    break;
                line.append((char) nextCh);
                if (nextCh != '\n')
                    continue;
                lines.append(line);
                s = line.toString();
                if (s.startsWith("End"))
                    break;
                line.setLength(0);
                Utils.setBusyGauge(progressGauge);

            }
            s = lines.toString();
            if (Utils.debug)
                System.out.println("\nLu:" + s);
            // Shows the raw response text for now; it is replaced below by the Error, Warning or
            // Info message.
            this.appendStatus(s);
            i = 0;
            // Walks the text one line at a time. For "Id:42\nEnd\n", i=0 gives middle=2 and
            // next=5, which stores Id=42 and moves i to 6; the "End" line has no colon, so middle
            // is -1 and the loop ends. Because responseValues is a Hashtable, a key that repeats
            // keeps only its last value.
            while (true) { // find the breaks?
                try {
                    int next = s.indexOf('\n', i);
                    int middle = s.indexOf(':', i);

                    if (middle == -1)
                        break;
                    if (Utils.debug)
                        System.out.println("pos:" + i + " sep:" + middle
                                + " next:" + next);

                    String key = "";
                    if (middle > i)
                        key = s.substring(i, middle);
                    if (key.equals("End"))
                        break; // normal end
                    // A key whose colon is the last character before the newline has no value and
                    // is skipped.
                    if (next > middle) { // only keys with values
                        String value = s.substring(middle + 1, next);
                        if (Utils.debug)
                            System.out.println("Key:" + key + " value:"
                                    + value);
                        responseValues.put(key, value);
                    }
                    i = next + 1;
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            {
                String id = (String) this.responseValues.get("Id");
                System.out.println("ID.... " + id);
                if (id != null) {
                    // A non-numeric Id throws here, which the outer catch reports.
                    int nId = Integer.parseInt(id);
                    settings.putInt("Id", nId);
                    settings.save(false);
                }
            }
            // Uses the stored value, so when the response has no Id the previously saved id, or
            // -1, is passed.
            mapMain.setUserId(getStoredId());
            {
                String error = (String) this.responseValues.get("Error");
                String warning = (String) this.responseValues.get("Warning");
                // Error takes precedence over Warning, which takes precedence over Info.
                if (error == null) {
                    if (warning != null)
                        this.setString(warning);
                    else
                        this.setString((String) this.responseValues.get("Info"));
                } else {
                    this.setString(error);
                }
            }

            {// check the version number and if a newone warn to upgrade.
                String version = (String) this.responseValues.get("CurVer");
                // getSetting also persists these values, so the server's map versions are kept in
                // settings.
                ImageCache.mapVersion = this.getSetting("satVer",
                        ImageCache.mapVersion);
                ImageCache.roadMapVersion = this.getSetting("mapVer",
                        ImageCache.roadMapVersion);
                Enumeration iterator2 = responseValues.keys();

                while (iterator2.hasMoreElements()) {
                    String key = (String) iterator2.nextElement();

                    String value = (String) responseValues.get(key);
                    int k;

                    // An action key starting with "AC" carries a value of the form "name!data".
                    // For example AC_PR_I1 with "zoom!5" stores the int 5 under "zoom". Since
                    // response keys are unique, several actions of one kind need distinct key
                    // suffixes.
                    if (key.startsWith("AC")
                            && (k = value.indexOf('!')) != -1) {
                        // setProperty...
                        String keys = value.substring(0, k);
                        String data = value.substring(k + 1);
                        System.out.println("Property: Action:" + key + " keys:"
                                + keys + " value:" + data);
                        if (key.startsWith("AC_PR_S")) {

                            settings.putString(keys, data);
                            continue;
                        }
                        if (key.startsWith("AC_PR_I")) {
                            settings.putInt(keys, Integer.parseInt(data));
                            continue;
                        }
                        if (key.startsWith("AC_PR_B")) {
                            // Only the exact text "true" sets the boolean; anything else stores
                            // false.
                            boolean bv = false;
                            if (data.equals("true"))
                                bv = true;
                            settings.putBoolean(keys, bv);
                            continue;
                        }
                        if (key.startsWith("AC_ADR")) {
                            // an action command for addresses

                            String adName = keys.substring(keys
                                    .indexOf(':') + 1);
                            System.out.println("satarts with AC_ADR");
                            if (key.startsWith("AC_ADR_RM")) {
                                System.out.println("Adress remove....:"
                                        + adName);
                                mapMain.deletePlace(adName);
                                continue;
                            }
                            if (key.startsWith("AC_ADR_ADD")) {
                                System.out.println("Adress add or replace....:"
                                        + adName);
                                // Place.parse receives the whole value, including the part before
                                // '!', not just the data after it.
                                Place place = Place.parse(value);
                                mapMain.savePlace(place);
                            }
                        }
                        continue;
                    }
                }
                try {
                    // Both versions are compared as floats, which is why the stored version was
                    // reduced to one dot above; a missing or unparsable version lands in the
                    // catch, and no upgrade is offered.
                    if (version != null
                            && Float.parseFloat(version) > Float
                                    .parseFloat(myVer)) {
                        String link = (String) this.responseValues.get("link");
                        if (link == null)
                            this
                                    .setString("There is a new version available ("
                                            + version
                                            + ") your version is:"
                                            + myVer
                                            + "\nPlease update....");
                        else {
                            // With a download link, a second alert asks before downloading; its OK
                            // and Cancel go to commandAction, which opens the link only for OK.
                            updateAlert = new Alert(
                                    "Information....",
                                    "There is a new version available ("
                                            + version + ") your version is:"
                                            + myVer
                                            + "\nDo you want me to download latest version?",
                                    null, AlertType.INFO);
                            updateAlert.setTimeout(Alert.FOREVER);
                            updateAlert.addCommand(okCommand);
                            updateAlert.addCommand(new Command("Cancel",
                                    Command.CANCEL, 2));
                            updateAlert.setCommandListener(this);
                            display.setCurrent(updateAlert);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();// ignore...
                }
                // check for initial loading of mobileZoo
                if (responseValues.get("MobileZoo") != null) {
                    // The device report runs only while initCount is 0, and it runs synchronously
                    // on this request thread.
                    if (settings.getInt("initCount", 0) == 0) {
                        DeviceReporter reporter = new DeviceReporter(
                                "mapserver.example", "j2memap", this.settings.getString("Ver",null), null, mapMain, mapMain.mapScreen, true);
                    reporter.run();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Shows the exception together with every status message collected so far.
            this
                    .setString(e.toString()
                            + "\nContexte:" + statusLog);
        }
        finally {

            // Closes the stream and connection on success and on failure alike.
            try {
                if (inStream != null) {
                    inStream.close();

                }
                if (c != null)
                    c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Utils.debug)
            System.out.println("ater start6");
        Utils.setAlertIndicator(this, null);

    }

    /**
     * Falls back to def when the server did not send the parameter, and stores whichever value is
     * returned in settings.
     */
    private String getSetting(String param, String def) {

        String value = (String) responseValues.get(param);
        if (value == null)
            value = def;
        settings.putString(param, value);
        return value;
    }

    /**
     * OK on the update alert opens the link; any command, including OK on this alert and Cancel,
     * then returns to the map screen.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == this.updateAlert && c == okCommand) {
            String link = (String) responseValues.get("link");
            try {
                Utils.openUrl(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        display.setCurrent(mapMain.mapScreen);
    }

}
