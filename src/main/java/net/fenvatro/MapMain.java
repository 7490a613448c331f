/*
 * Runs a mobile map application: it starts up, keeps a list of saved places, builds every menu
 * screen and handles their commands, and turns server replies into map overlays. The first
 * startApp call runs initApp and then initSettings, in that order, because initSettings reads the
 * SettingsStore and the map screen that initApp and its own first lines set up. Places are kept
 * twice: as records of the form "name:<name>!..." in a RecordStore, and as Place objects in the
 * places vector, which the map screen also draws. commandAction finds which screen sent a command
 * by comparing it with the form and list fields. Find and Directions requests go out through
 * HttpFetcher with this object as listener, and parseStream reads the XML reply back into map
 * elements, a results list or a directions form.
 */
package net.fenvatro;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Camera;
import unnamed.DirectionsForm;
import unnamed.FriendsScreen;
import unnamed.HttpFetcher;
import unnamed.ImageCache;
import unnamed.Track;
import unnamed.ExtendedCommand;
import unnamed.MapCanvas;
import unnamed.MapScreen;
import unnamed.Place;
import unnamed.Utils;
import unnamed.Pool;
import unnamed.RecommendForm;
import unnamed.RemoteImageItem;
import unnamed.ResponseListener;
import unnamed.ServerSyncAlert;
import unnamed.SettingsStore;
import unnamed.Step;
import unnamed.Toggle;
import unnamed.TrackManager;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * One object serves as command listener for every screen it builds, as response listener for its
 * HTTP fetches and as item-state listener for the history pop-ups. initSettings also makes it the
 * map screen's listener, which is how showPlaceDetails and handleKey get called.
 */
public class MapMain extends MIDlet implements CommandListener, ResponseListener, ItemStateListener {

    /**
     * This command is never added to a screen. The More Fun list's "Goto(Lat/Lon)" entry sends it
     * to commandAction with mapScreen as the source.
     */
    public Command goToCommand = new Command("GoTo...", Command.ITEM, 3);    
    /**
     * commandAction tests this command before it looks at the source screen, so it behaves the
     * same on the places list, the place details form or anywhere else it is added.
     */
    public Command markCommand = new Command("Mark", Command.ITEM, 3);
    public MapScreen mapScreen;
    public Display display;
    public String appVersion;
    public Command debugCommand = new Command("Debug", Command.ITEM, 5);
    public ExtendedCommand exitCommand = new ExtendedCommand("Exit", Command.EXIT, 4);
    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public Command removeCommand = new Command("Remove", Command.ITEM, 1);
    public Command editCommand = new Command("Edit", Command.ITEM, 1);
    public Command flickrCommand = new Command("FlickrSearch", Command.ITEM, 1);
    public Command telCommand = new Command("Tel...", Command.ITEM, 1);
    public ExtendedCommand myPlacesCommand = new ExtendedCommand("MyPlaces", Command.ITEM, 1);
    public ExtendedCommand paramsCommand = new ExtendedCommand("Param", Command.ITEM, 3);
    public ExtendedCommand findCommand = new ExtendedCommand("Find", Command.ITEM, 1);
    public ExtendedCommand moreFunCommand = new ExtendedCommand("More Fun", Command.ITEM, 3);
    /**
     * commandAction moves the view mode up by one for this command, the same step handleKey takes
     * for key 6.
     */
    public ExtendedCommand compassCommand = new ExtendedCommand("Map/Compass", Command.ITEM, 3, '6');
    
    public ExtendedCommand gpsCommand = new ExtendedCommand("GPS On/Off", Command.ITEM, 3);
    public Command moveCommand = new Command("Move", Command.ITEM, 3);
        
    public ExtendedCommand friendsCommand = new ExtendedCommand("Friends...", Command.ITEM, 3);
    public ExtendedCommand directionsCommand = new ExtendedCommand("Directions", Command.ITEM, 1);
    public Command fromHereCommand = new Command("From Here...", Command.ITEM, 3);
    public Command toHereCommand = new Command("To Here...", Command.ITEM, 3);
    public Command showDirectionCommand = new Command("Show direction", Command.ITEM, 3);
    public Command setWaypointCommand =  new Command("Set as Waypoint", Command.ITEM, 3);
    public ExtendedCommand tracksCommand = new ExtendedCommand("Tracks", Command.ITEM, 3);
    
    
    /**
     * commandAction identifies the sending screen by comparing it with these references, so each
     * must point at the instance on display; createPlaceForm replaces locationForm every time it
     * runs.
     */
    public Form locationForm = null;
    public Form goToForm = null;
    public Form optionsForm = null;
    public Form findForm = null;
    public Form placeForm = null;
    public Form directionForm = null;
    /**
     * Built once, on the first Friends command, and shown again on later ones.
     */
    public Displayable friendsView = null;
    public List resultsList = null;

    public List placesList = null;
    public List moreFunList = null;
    public Form helpForm = null;
    public Canvas pictureCanvas = null;
    /**
     * Findform and directionForm each assign a new group here, so the field refers to whichever of
     * the two forms was built last; itemStateChanged checks which form holds it.
     */
    public ChoiceGroup previousPlaceGroup = null;
    public ChoiceGroup previousReqGroup = null;
    public ChoiceGroup previousDirReqGroup = null;
    
    public RecommendForm recommendForm = null;
    /**
     * Opened, and created if absent, by initApp; it holds one record per saved place.
     */
    public RecordStore recordStore;
    public TrackManager trackManager = null;    
    /**
     * A new alert is made for each Find or Directions request and shown until the reply arrives;
     * handleCode writes error codes into it.
     */
    public Alert fetchAlert;
    public Toggle bluetoothReceiver = null;
    /**
     * The To Here command sets fromPlace, and the Directions form puts its address in the "to"
     * field. From Here sets toPlace, whose address goes in the "From" field.
     */
    public Place fromPlace = null;
    public Place toPlace = null;
    /**
     * Made when a reply contains a segments element; Show direction brings it back up.
     */
    public DirectionsForm segmentsForm = null;
    /**
     * These two layers are created on first use and kept, so that later calls to toggleLayer can
     * switch them on and off.
     */
    public Track wikimapiaLayer = null;
    public Track fonLayer = null;
    /**
     * Replaced for each request, and handed to Utils.setBusyGauge once results start arriving.
     */
    public Gauge progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
    /**
     * The same vector is given to mapScreen.extraElements, so any place added or removed here also
     * changes what the map draws.
     */
    public Vector places = new Vector();
    /**
     * -1 means no id is known; destroyApp records "initDone" only when the id is something else.
     */
    public int userId = -1;
    public SettingsStore settings;
    /**
     * -1 means the location form's OK creates a new place. Any other value is the row in
     * placesList being edited.
     */
    public int selectedPlaceIndex = -1;
    /**
     * Set after the first startApp, so later resumes skip initialisation and only reset the view
     * mode.
     */
    public boolean started = false;
    
    /**
     * The launch counter read from settings, plus one: the first run stores 0.
     */
    public int initCount = -1;    
    /**
     * Static so that the static appendDebug can reach it. It stays null until initSettings, so
     * messages sent earlier, such as errors in initApp, are dropped.
     */
    public static TextBox debugBox = null;
    public static MapMain instance = null;
    public static boolean useNavizon = false;
    /**
     * isGpsRunning reports GPS as running exactly when this is non-null.
     */
    private Pool gpsProvider;
    /**
     * initApp sets this to true when Bluetooth is available but the location API is not.
     * initSettings later replaces it with the stored "useBlueTooth" setting, which defaults to
     * false.
     */
    public boolean useBluetooth = false;


    /**
     * Stores this MIDlet in the static instance field; the real setup waits for startApp.
     */
    public MapMain() {
        new Command("More Loc..", Command.ITEM, 3);
        new Command("Mark this...", Command.ITEM, 5);
        instance = this;
    }
    
    /**
     * Each message is inserted at position 0, so the newest text appears first in the debug box.
     */
    public static void appendDebug(String s) {       
        if(debugBox != null)
            debugBox.insert(s, 0);
    }

    /**
     * Linear search on exact, case-sensitive name equality. With duplicate names it returns the
     * earliest in the vector, and it returns null when nothing matches.
     */
    public final Place findPlace(String name) {
        for(int i = 0; i < places.size(); i++) {
            Place l = (Place)places.elementAt(i);
            if(l.name.equals(name)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Removes the first place with this name from memory, and every record stored under exactly
     * this name.
     */
    public final void deletePlace(String name) {
        Place l =  findPlace(name);
        if(l != null)
            places.removeElement(l);
        
        try {            
            // A record matches only when "name:", the name and then '!' all appear at its start.
            // Deleting "Paris" therefore removes "name:Paris!..." but leaves "name:Paris 2!...".
            RecordEnumeration recs = recordStore.enumerateRecords(null, null, false);
            while(recs.hasNextElement()) {
                int idx = recs.nextRecordId();
                byte[] data = recordStore.getRecord(idx);
                String recordData = new String(data);
                if(recordData.startsWith("name:"+name+"!"))
                    recordStore.deleteRecord(idx);
            }
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Inserts or updates a place by name. An existing record with the same name is overwritten in
     * place; otherwise a new record is added. Either way the object ends up at the end of the
     * places vector, and it is always coloured green first.
     */
    public final void savePlace(Place l) {
        try {            
            l.color = 0x00ff00;
            if(Utils.debug)System.out.println("place:" + l.toDataString());
            boolean modify = false;
            byte[] data = l.toDataString().getBytes();
            
            RecordEnumeration recs = recordStore.enumerateRecords(null, null, false);
            while(recs.hasNextElement()) {
                int idx = recs.nextRecordId();
                byte[] record = recordStore.getRecord(idx);
                String recordData = new String(record);
                // The stored name lies between the "name:" prefix and the first '!':
                // "name:Paris!..." gives "Paris".
                int pos = recordData.indexOf('!');
                String strName = recordData.substring("name:".length(),pos);
                if(strName.equals(l.name)) {
                    modify = true;
                    recordStore.setRecord(idx,data, 0, data.length);
                    // Removes the old in-memory copy, so the vector keeps one entry per stored
                    // name. When l is that same object, as in an edit, this just moves it to the
                    // end.
                    Place found =  findPlace(l.name);
                    if(found != null)
                        places.removeElement(found);
                    break;
                }
            }
            
            if(!modify) {
                // No record had this name, so a new one is added. Nothing is removed from the
                // vector in this case.
                recordStore.addRecord(data, 0, data.length);
            }
            places.addElement(l);
        } catch(Exception e) {
            e.printStackTrace();
            appendDebug(e.toString());
        }
    }
    
    public void pauseApp() {
    }

    /**
     * Writes the cache size, network blocking, last view and map provider back to settings. The
     * last view is saved as "lon lat zoom satelliteMode", the format startApp hands to
     * parseLocation.
     */
    public void destroyApp(boolean unconditional) {
        settings.putInt("bufferSize", MapCanvas.getCacheLimit());
        settings.putBoolean("doNotUseNetwork", ImageCache.blocked);
        settings.putString("LastPos", mapScreen.getLongitude() +" "+mapScreen.getLatitude()+" "+mapScreen.zoom+" "+mapScreen.satelliteMode);
        settings.putInt("curSat",MapCanvas.getProvider());
        if(this.userId != -1)
            settings.putBoolean("initDone", true);

        try {
            // If saving throws, stopLoading is skipped and the exception is swallowed.
            settings.save(true);
            mapScreen.stopLoading();
        } catch(Exception e) {

        }
    }
    
    /**
     * Builds a fresh form and stores it in locationForm. Its items sit at fixed positions that the
     * OK handler reads: 0 name, 1 lon, 2 lat, 3 address, 4 description, 5 zoom gauge, 6 type
     * choice.
     */
    public final Form createPlaceForm(Place l) {
        locationForm = new Form("Location...");
        TextField name = new TextField("Name:", null, 30, TextField.ANY);
        String strLongitude = Float.toString(mapScreen.getLongitude());
        String strLatitude = Float.toString(mapScreen.getLatitude());
        // Cuts the default coordinate text to 10 characters: "-122.406654" becomes "-122.40665".
        if(strLongitude.length() > 10)
            strLongitude = strLongitude.substring(0, 10);
        if(strLatitude.length() > 10)
            strLatitude = strLatitude.substring(0, 10);
        TextField longitude = new TextField("Lon:", strLongitude, 16, TextField.ANY);
        TextField latitude = new TextField("Lat:", strLatitude, 16, TextField.ANY);
        TextField address = new TextField("Adr:", null, 50, TextField.ANY);
        TextField description = new TextField("Desc:", null, 50, TextField.ANY);
        Gauge zoom = new Gauge("Zoom:",true, 16, mapScreen.zoom);
        String sattelite[] = { "Satellite","Map"};
        ChoiceGroup sattTypes = new ChoiceGroup("Type:", ChoiceGroup.EXCLUSIVE, sattelite, null);
        // Index 1 is "Map", so road view is selected whenever satellite mode is off.
        if(!mapScreen.satelliteMode) {
            sattTypes.setSelectedIndex(1, true);            
        }
        locationForm.append(name);
        locationForm.append(longitude);
        locationForm.append(latitude);
        locationForm.append(address);
        locationForm.append(description);
        // A place passed in, such as the one being edited or the nearest element, overrides the
        // map-centre defaults. With null the form starts from the current view.
        if(l != null) {
            if(l.name != null)
                name.setString(l.name);
            longitude.setString(Float.toString(l.lon));
            latitude.setString(Float.toString(l.lat));
            if(l.address != null)
                address.setString(l.address);
            if(l.description != null)
                description.setString(l.description);
            zoom.setValue(l.zoom);
            if(!l.satellite) {
                sattTypes.setSelectedIndex(1, true);
            }
        }

        // Appended after the five text fields, so the gauge and the choice land at positions 5 and
        // 6.
        locationForm.append(zoom);
        locationForm.append(sattTypes);
        locationForm.addCommand(okCommand);
        locationForm.addCommand(moveCommand);
        locationForm.addCommand(cancelCommand);
        locationForm.setCommandListener(this);
        return locationForm;

    }
    
    
    public static MapScreen createMapScreen() {
        return new MapScreen();
    }

    /**
     * Sets up the display, the settings and the place store. It must run before initSettings,
     * which reads settings.
     */
    public final void initApp() {        
        this.display = Display.getDisplay(this);       
        appVersion = this.getAppProperty("MIDlet-Version");
        Utils.init(this);
        
        // A Bluetooth receiver is used only when the built-in location API is absent.
        if(Utils.jsr082Available && !Utils.jsr179Available) {
        	this.useBluetooth = true;
        }
        
        System.out.println("JSR082 availibility:"+ Utils.jsr082Available);
        
        System.out.println("CLDC1.1 Enabeld");
        
        try {
            settings = SettingsStore.getInstance(this, "GPS Recorder");
            settings.putString("Ver", appVersion );
            recordStore = RecordStore.openRecordStore("MiniGoogleSaved", true);
            // An empty store is seeded with four places. savePlace writes each record and also
            // appends the place to places.
            if(recordStore.getNumRecords() == 0) {
                savePlace(new Place("San Francisco",-122.406654f, 37.803f, 4, false));
                savePlace(new Place("World View",-110.0f, 30.0f, 14, true));
                savePlace(new Place("Paris",2.32554f, 48.863953f, 2, true));
                savePlace(new Place("SatueOfLiberty",-74.04505f, 40.689713f, 1, true));                
            } else {            
                RecordEnumeration recs = recordStore.enumerateRecords(null, null, false);
                while(recs.hasNextElement()) {
                    int idx = recs.nextRecordId();
                    byte[] data = recordStore.getRecord(idx);            
                    String recordData = new String(data);
                    if(Utils.debug)System.out.println("one record store:"+recordData);
                    // Every stored record is parsed into a Place and coloured green. A record
                    // whose parsed name is empty is deleted instead of loaded.
                    Place l = Place.parse(recordData);
                    l.color = 0x00ff00;
                    if( l.name.equals(""))
                        recordStore.deleteRecord(idx);
                    else
                        places.addElement(l);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
            appendDebug(e.toString());
        }

        TrackManager.init(display);
        
    }
    
    /**
     * Prints the provider reference on each call, then returns whether it is non-null.
     */
    public final boolean isGpsRunning() {   
        System.out.println("is gps running:" + gpsProvider );
        if(gpsProvider != null) 
            return true;
        
        return false;        
    }
    
    /**
     * True when the Bluetooth receiver exists and is active, or when isGpsRunning is true.
     */
    public final boolean isStarted() {
    	boolean res = false;
    	if ((bluetoothReceiver != null && bluetoothReceiver.active) || isGpsRunning() ==  true) {
			res = true;
		}
    	System.out.println("isStarted, res:"+res);
    	return res;
    }
    
    /**
     * Only an active Bluetooth receiver is reset; the other branch just logs. The map's GPS flag
     * is cleared and the message shown in both cases.
     */
    public final void stopAutoLocate() {        
        if(bluetoothReceiver != null && bluetoothReceiver.active) {
            bluetoothReceiver.reset();
        } else {
        	System.out.println("BLUETOOTH: la" );
        	isGpsRunning();
        }
        
        mapScreen.hasGps = false;
        mapScreen.showMessage("Auto locate stopped!");
        mapScreen.repaint();
    }
    
    /**
     * Builds the debug box and the map screen, attaches the main commands, and copies stored
     * preferences into the map screen, ImageCache and this object.
     */
    public final void initSettings() {
    	debugBox = new TextBox("Debug", null, 10000, TextField.UNEDITABLE);
    	debugBox.addCommand(okCommand);
    	debugBox.setCommandListener(this);
    	
    	this.mapScreen = createMapScreen();                
        mapScreen.setCommandListener(this);
        mapScreen.addCommand(exitCommand);
        mapScreen.addCommand(compassCommand);
        mapScreen.addCommand(tracksCommand);
        mapScreen.addCommand(moreFunCommand);
        mapScreen.addCommand(myPlacesCommand);
        mapScreen.addCommand(findCommand);
        mapScreen.addCommand(directionsCommand);
        // This check uses the useBluetooth value set in initApp, because the stored setting is
        // read into it only further down.
        if(Utils.jsr179Available || (useBluetooth && Utils.jsr082Available))
        	mapScreen.addCommand(gpsCommand);
        mapScreen.addCommand(paramsCommand);
        mapScreen.addCommand(friendsCommand);
        
        mapScreen.mapListener = this; 
        mapScreen.extraElements = places;
        // Several defaults depend on the platform: on RIM, resampled images start off and proxy
        // buffering starts on.
        mapScreen.allowTileLoad = settings.getBoolean("useResampledImages", !Utils.isRimPlatform());
        Utils.useOldForm = settings.getBoolean("useOldForm", false);
        mapScreen.showLatLon = settings.getBoolean("drawLatLon", false);
        mapScreen.showCrosshair = settings.getBoolean("displayCross", false);
        mapScreen.showScaleBar = settings.getBoolean("displayScale", false);
        ImageCache.persistent = settings.getBoolean("useRMS", false);
        ImageCache.fileCache = settings.getBoolean("useFileAPI", false);
        
        mapScreen.setBufferMode(settings.getBoolean("useProxy",Utils.isRimPlatform()));
        // The cache limit defaults to 12. The options form keeps it between 10 and 30.
        mapScreen.resizeBuffers(settings.getInt("bufferSize", 12));
        MapCanvas.setProvider(settings.getInt("curSat",0));
        useBluetooth = settings.getBoolean("useBlueTooth", false);
        boolean usKm = settings.getBoolean("useUSMetrics", false);
        mapScreen.showMemory = settings.getBoolean("drawKbUsage", false);
        this.initCount = settings.getInt("initCount", -1) + 1;
        settings.putInt("initCount", initCount);
        this.useNavizon = settings.getBoolean("useNavizon", false);
        ImageCache.blocked = settings.getBoolean("doNotUseNetwork", false);
        ImageCache.mapVersion = settings.getString("satVer", ImageCache.mapVersion);
        ImageCache.roadMapVersion = settings.getString("mapVer", ImageCache.roadMapVersion);

        // A cacheDir application property replaces the default ImageCache.cachePath.
        String rootDir = this.getAppProperty("cacheDir");
        if(rootDir != null)
            ImageCache.cachePath = rootDir;
        // setUserId writes to mapScreen, so it has to run after the map screen exists.
        this.setUserId(settings.getInt("Id", -1));
        
        this.trackManager =  TrackManager.create(mapScreen);
    }

    /**
     * The first call does all initialisation, starts the map thread, restores the last view and
     * shows the server sync alert. Every call, the first included, resets the view mode to 0.
     */
    public void startApp() {
        if(started == false) {
            this.initApp();
            this.initSettings();
            System.out.println("before gps canvas");
            System.out.println("after");
            started = true;
            String welcomeMsg = "Welcome to J2memap";
            if(Utils.jsr179Available == false && !Utils.jsr082Available) {
                welcomeMsg += "\nSorry, you don't have Bluetooth or embeeded location features....";
            }

            mapScreen.startThread();
            // The default "0.0 0.0 17 false" is used on the very first run, before destroyApp has
            // ever saved a position.
            mapScreen.parseLocation(settings.getString("LastPos", "0.0 0.0 17 false"));
            ServerSyncAlert alert = new ServerSyncAlert(display, settings, "J2ME Map\n"+appVersion);
            display.setCurrent(alert);

        } else {
            if(Utils.debug) System.out.println("refresh...");
        }
        
        mapScreen.setViewMode(0);
        
    }
    
    /**
     * Copies the entry picked in a history pop-up into the text field it belongs to, so the user
     * can edit it before pressing OK.
     */
    public void itemStateChanged(Item item) {
        if(item instanceof ChoiceGroup) {
            ChoiceGroup old = (ChoiceGroup)item;
            int selected = old.getSelectedIndex();
            if(item == previousPlaceGroup) {
                // Find and Directions each hold their place field at 2, before this group at 3.
                TextField tf = (TextField)(findForm != null && findForm.get(3) == item ? findForm : directionForm).get(2);
                tf.setString(previousPlaceGroup.getString(selected));
            } else if(item == previousReqGroup) {
                // In findForm, the What field is at 0 and previousReqGroup sits after it at 1.
                TextField tf = (TextField)findForm.get(0);
                tf.setString(previousReqGroup.getString(selected));
            } else if(item == previousDirReqGroup) {
                // In directionForm, the From field is at 0 and previousDirReqGroup is at 1.
                TextField tf = (TextField)directionForm.get(0);
                tf.setString(previousDirReqGroup.getString(selected));
            }
        }
    }
    
    
                        
    /**
     * On the first call the layer is created from the URL, saved, named, given refresh mode 1 and
     * returned for the caller to keep. On later calls it is cleared if it is the map's current
     * route, or shown otherwise.
     */
    public final Track toggleLayer(Track layer, String url, String name) {                   
        System.out.println(url);
        if(layer == null) {
            layer = Track.fromUrl(display, url, null, mapScreen);
            layer.saved = true;
            layer.name = name;
            layer.refreshMode = 1;
        } else {
            if(mapScreen.isCurrentRoute(layer)) {
                mapScreen.clearAll();
                mapScreen.showMessage(name+" removed");                
            } else {
                this.mapScreen.showRoute(layer, true);
                mapScreen.showMessage(name+" enabled");                
            }
        }
        return layer;
    }
    
    
    
    public final void loadWikimapia() {
        // The !minlon!, !minlat!, !maxlon!, !maxlat! and !zoom! markers are placeholders left in
        // the URL handed to Track.
        String url = "http://wikimapia.org/d/?l=10&x1=!minlon!&y1=!minlat!&x2=!maxlon!&y2=!maxlat!&z=!zoom!";
        System.out.println(url);
        this.wikimapiaLayer = toggleLayer(this.wikimapiaLayer, url, "WikiMapia");
    }

    public final void loadFon() {
        // The service URL is URL-encoded and passed as a query parameter to the proxy.
        String url = "http://proxy.example/mob/jsontoxml.php?url="+ Utils.urlEncode("http://maps.fon.com/index.php?action=getMarkers&sWLat=!minlat!&sWLng=!minlon!&nELat=!maxlat!&nELng=!maxlon!&zoom=!zoom!&order=undefined&viewon=true&viewoff=true&viewus=true&max=20");
        System.out.println(url);        
        this.fonLayer = toggleLayer(this.fonLayer, url, "Fon");
        // The marker template is rebuilt on every call, after toggleLayer: a copy of the default
        // point with marker type 4 and an orange colour.
        this.fonLayer.template = Track.defaultPoint.copyAt(Track.defaultPoint.lon, Track.defaultPoint.lat);
        this.fonLayer.template.markerType = 4;
        this.fonLayer.template.color = 0xe08000;
    }
    
    
    /**
     * Turns a text into "lat,lon" when it can. "here" gives the map target if there is one, or the
     * map centre otherwise, and the trimmed name of a saved place gives that place's position. Any
     * other text is returned unchanged and untrimmed, so " Paris " becomes "48.863953,2.32554"
     * while " Foo " stays " Foo ".
     */
    public final String resolveLocation(String address) {
        String res = address;
        address = address.trim();
        if(address.equals("here")) {
            if(mapScreen.target != null)
                res = mapScreen.target.latitude+","+mapScreen.target.longitude;
            else
                res = mapScreen.getLatitude()+","+mapScreen.getLongitude();
        } else {
            Place l = this.findPlace(address);
            if(l != null)
                res = l.lat+","+l.lon;
        }
        return res;
    }
    
    /**
     * Sends each command to the branch for the screen it came from. Several branches call this
     * method again with mapScreen as the source, to reuse the map screen's handlers for GoTo,
     * Directions, My Places and Mark.
     */
    public void commandAction(Command c, Displayable d) {
        System.out.println("command action..."+c+" "+d);

        if(c == markCommand) {
            // -1 makes the location form's OK create a new place instead of changing the row of an
            // earlier edit. The form is filled from the nearest map element, or from the map
            // centre when there is none.
            selectedPlaceIndex = -1;
            Form f = this.createPlaceForm(mapScreen.nearestElement);
            f.setTitle("Mark...");
            display.setCurrent(f);
        } else if(d == mapScreen) {
            if(c == tracksCommand) {
                trackManager.showMenu();
            } else if(c == compassCommand) {
                mapScreen.setViewMode(mapScreen.viewMode + 1);
            } else if(c == goToCommand) {
                // The GoTo form holds Lon at 0, Lat at 1 and the zoom gauge at 2, and the GoTo
                // branch reads them back by those positions. The coordinates are cut to 10
                // characters, as in createPlaceForm.
                goToForm = new Form("GoTo...");
                String strLongitude = Float.toString(mapScreen.getLongitude());
                String strLatitude = Float.toString(mapScreen.getLatitude());
                if(strLongitude.length() > 10)
                    strLongitude = strLongitude.substring(0, 10);
                if(strLatitude.length() > 10)
                    strLatitude = strLatitude.substring(0, 10);
                goToForm.append(new TextField("Lon:", strLongitude, 12, TextField.DECIMAL));
                goToForm.append(new TextField("Lat:",  strLatitude, 12, TextField.DECIMAL));
                goToForm.append(new Gauge("Zoom:",true, 16, mapScreen.zoom));
                goToForm.addCommand(okCommand);
                goToForm.addCommand(cancelCommand);
                goToForm.setCommandListener(this);
                display.setCurrent(goToForm);
            } else if(c == myPlacesCommand) {          
                // Rebuilt from the places vector each time, so the rows follow the vector order at
                // that moment. The handlers look places up by row name, not by row number.
                placesList = new List("Liste places..", List.IMPLICIT);
                Enumeration enPlaces = places.elements();
                while(enPlaces.hasMoreElements()) {
                    Place l = (Place)enPlaces.nextElement();
                    placesList.append(l.name, null);
                }
                placesList.addCommand(okCommand);
                placesList.addCommand(cancelCommand);
                placesList.addCommand(removeCommand);
                placesList.addCommand(editCommand);
                placesList.addCommand(fromHereCommand);
                placesList.addCommand(toHereCommand);
                placesList.addCommand(setWaypointCommand);
                placesList.addCommand(markCommand);
                placesList.setCommandListener(this);
                display.setCurrent(placesList);
            } else if(c == paramsCommand) {
                optionsForm = new Form("Options");                               
                // The order of these labels is the contract with the flags array below and with
                // the OK handler, which reads the flags back by the same positions.
                String optionsStr[] = {"Display Lat/Lon", "Display selection area", "Display scale", "Use proxy download","use RMS for caching", "use bluetooth", "use resampled images", "use file system if possible", "show kb usage", "use Navizon"};
                boolean flags[] = new boolean[optionsStr.length];
                flags[0] = mapScreen.showLatLon;
                flags[1] = mapScreen.showCrosshair;
                flags[2] = mapScreen.showScaleBar;
                flags[3] = mapScreen.isBufferMode();
                flags[4] = ImageCache.persistent;
                flags[5] = this.useBluetooth;
                flags[6] = mapScreen.allowTileLoad;
                flags[7] = ImageCache.fileCache;
                flags[8] = this.mapScreen.showMemory;
                flags[9] = useNavizon;
                
                ChoiceGroup options = new ChoiceGroup("Options:", ChoiceGroup.MULTIPLE, optionsStr, null);
                options.setSelectedFlags(flags);

                optionsForm.append(options);
                // The gauge (on RIM a text field) shows the cache limit minus 10 and the OK branch
                // adds 10 back, so the gauge's range 0..20 means 10..30. A limit of 12 shows as 2.
                if(Utils.isRimPlatform() == false)
                    optionsForm.append(new Gauge("BufferSize", true, 20, mapScreen.getCacheLimit()-10));
                else
                    optionsForm.append(new TextField("BufferSize", Integer.toString(mapScreen.getCacheLimit()-10),  2, TextField.DECIMAL));
        
                String labelStr[] = {"North absolute", "", ""};
                new ChoiceGroup("Compass type:", ChoiceGroup.EXCLUSIVE, labelStr, null);

                optionsForm.addCommand(okCommand);
                optionsForm.addCommand(cancelCommand);
                optionsForm.addCommand(debugCommand);
                
                optionsForm.setCommandListener(this);
                display.setCurrent(optionsForm);
            } else if(c == findCommand) {
                // Items at fixed positions: 0 What, 1 request history, 2 Where, 3 place history.
                // itemStateChanged and the OK handler rely on them.
                findForm = new Form("Find....");
                String defReq = settings.getString("What", "Sushi");
                String defPlace = settings.getString("Where", "New York");
                boolean nearHint = settings.getBoolean("nearHint", true);

                TextField tf = new TextField("What:", defReq,  100, TextField.ANY);
                findForm.append(tf);
                // The earlier requests are stored as a single settings string that
                // Utils.splitByBang splits into the pop-up entries. The OK handler rebuilds it
                // with Utils.joinChoices.
                String defReqArr[] = Utils.splitByBang(settings.getString("oldReq", ""));
                this.previousReqGroup = new ChoiceGroup("previous req:",ChoiceGroup.POPUP, defReqArr, null);
                findForm.append(previousReqGroup);
                
                findForm.append(new TextField("Where:", defPlace,  50, TextField.ANY));
                String defPlaceArr[] = Utils.splitByBang(settings.getString("oldPlaces", ""));

                this.previousPlaceGroup = new ChoiceGroup("previous place:",ChoiceGroup.POPUP, defPlaceArr, null);
                findForm.append(previousPlaceGroup);
                
                findForm.setItemStateListener(this);
                
                findForm.addCommand(okCommand);
                findForm.addCommand(cancelCommand);
                // The form is new each time, so the results of the last search are offered here.
                if(resultsList != null)
                    findForm.addCommand(new Command("Previous Results", Command.EXIT, 3));
                findForm.setCommandListener(this);
                display.setCurrent(findForm);

            } else if(c == directionsCommand) {
                // The fields default to the last From and To. A place picked with To Here fills
                // "to", and one picked with From Here fills "From"; when no From place is set, the
                // nearest element's address, if it has one, fills "to".
                directionForm = new Form("Direction....");
                String defFrom = settings.getString("From", "1 Market St,San Francisco");
                String defTo = settings.getString("To", "500 California St,San Francisco");
                if(fromPlace != null) {
                    defTo = fromPlace.address;
                }
                if(this.toPlace != null) {
                    defFrom = toPlace.address;
                } else if(mapScreen.nearestElement != null) {
                    String strToPlace = mapScreen.nearestElement.address;
                    if(strToPlace != null)
                        defTo = strToPlace;
                }
                directionForm.append(new TextField("From:", defFrom,  100, TextField.ANY));
                
                // The history strings are prefixed with "here" and "home". "here" is the keyword
                // resolveLocation turns into the current position.
                String defReqArr[] = Utils.splitByBang("here "+settings.getString("oldReqPlace", ""));
                this.previousDirReqGroup = new ChoiceGroup("previous req:",ChoiceGroup.POPUP, defReqArr, null);
                directionForm.append(previousDirReqGroup);
                
                directionForm.append(new TextField("to:", defTo,  100, TextField.ANY));
                String defPlaceArr[] = Utils.splitByBang("home "+settings.getString("oldPlacesReq", ""));

                this.previousPlaceGroup = new ChoiceGroup("previous place:",ChoiceGroup.POPUP, defPlaceArr, null);
                directionForm.append(previousPlaceGroup);
                String choices[] = { "or find it in the current view"};
                directionForm.setItemStateListener(this);
                
                directionForm.addCommand(okCommand);
                directionForm.addCommand(cancelCommand);
                directionForm.addCommand(myPlacesCommand);
                directionForm.setCommandListener(this);
                // Adding the same command again has no effect in LCDUI, so opening Directions many
                // times leaves one Show direction entry.
                mapScreen.addCommand(showDirectionCommand);
                display.setCurrent(directionForm);
            } else if(c == moreFunCommand) {
                // Built once and reused. The order of the entries is the order of the switch cases
                // in its handler.
                if(moreFunList == null) {
                    String moreFun[] = {"Take picture", "Recommend to a friend", "Goto(Lat/Lon)", "Set as waypoint", "Wikimapia", "Flickr Search", "Fon Search", "Help" , "About" , "Clear cache"};
                    moreFunList = new List("More Fun", List.IMPLICIT, moreFun, null );
                    moreFunList.setCommandListener(this);
                    moreFunList.addCommand(cancelCommand);                
                }
                display.setCurrent(moreFunList);                               
            } else if(c == flickrCommand) {
                // A new search layer is created on each request, with refresh mode 1. Unlike the
                // two toggled layers, it is not kept in a field.
                Track layer = Track.fromUrl(display, "http://www.flickr.com/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&per_page=10&min_upload_date=1&extras=geo&bbox=!minlon!,!minlat!,!maxlon!,!maxlat!", "This function will do a request to Flickr to find some pictures posted in the area you are currently looking at", mapScreen);
                layer.saved = true;
                layer.name = "Flickr Search";
                layer.refreshMode = 1;
            } else if(c == this.gpsCommand) {
                // This command only stops a running receiver; when nothing is running it does
                // nothing.
                if(this.isStarted()) {
                	this.stopAutoLocate();
                }
            } else if(c == showDirectionCommand) {
                if(segmentsForm != null)
                    display.setCurrent(segmentsForm);
            } else if(c == friendsCommand) {
                if(friendsView == null)
                    friendsView = new FriendsScreen(display, settings.getInt("Id", -1), mapScreen, settings);                
                display.setCurrent(friendsView);
            } else if(c == exitCommand) {
                
                // Saving runs on a separate thread so the "please wait" alert can be shown
                // meanwhile. notifyDestroyed is called even if destroyApp throws.
                Thread t = new Thread() {                    
                    public final void run() {
                        try {
                            destroyApp(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        notifyDestroyed();
                    }
                };
                t.start();

                Alert alert = new Alert("Exiting", "Please wait, saving data...this may take a few seconds...Thanks for your patience...\n", null,AlertType.INFO);
                display.setCurrent(alert);
                alert.setTimeout(Alert.FOREVER);


            }
        } else if(d == locationForm) {
            if(c == okCommand)  {
                // Reads the location form by the positions createPlaceForm set. The type choice at
                // index 1 means road view.
                String strName = ((TextField)locationForm.get(0)).getString();
                float lon = Float.parseFloat(((TextField)locationForm.get(1)).getString());
                float lat = Float.parseFloat(((TextField)locationForm.get(2)).getString());
                String adr = ((TextField)locationForm.get(3)).getString();
                String desc = ((TextField)locationForm.get(4)).getString();
                int zoom = ((Gauge)locationForm.get(5)).getValue();
                boolean satView = true;
                int selected = ((ChoiceGroup)locationForm.get(6)).getSelectedIndex();
                if(selected == 1)
                    satView = false;
                // An empty name shows a warning and saves nothing.
                if(strName.length() >= 1) {                    
                    Place pl = null;
                    // An edit is in progress when the places list exists and a row was chosen
                    // through Edit. Otherwise a new place is made.
                    if(placesList != null & selectedPlaceIndex != -1) {
                        String oldName = this.placesList.getString(this.selectedPlaceIndex);                        
                        pl = findPlace(oldName);
                        // On a rename, the old place and record go by the old name before savePlace
                        // writes them under the new one.
                        if(!oldName.equals(strName)) {
                            placesList.set(this.selectedPlaceIndex, strName,null);
                            // Example: renaming "Paris" to "Home" makes deletePlace drop the
                            // "Paris" record and object. pl is still the same object, so it is
                            // renamed below, and savePlace finds no "Home" record, adds one and
                            // appends pl to places again.
                            deletePlace(oldName);
                        }
                        pl.lon = lon;
                        pl.lat = lat;
                        pl.satellite = satView;
                        pl.zoom = zoom;
                        pl.name = strName;
                        pl.address = adr;
                        pl.description = desc;
                        // Called after the coordinates change, so the place's projected position
                        // is worked out again from the new lon and lat.
                        pl.updateProjection();
                        display.setCurrent(placesList);
                    } else {
                        pl = new Place(strName, lon, lat, zoom, satView);
                        pl.address = adr;
                        pl.description = desc;
                        display.setCurrent(this.mapScreen);
                    } 
                    savePlace(pl);
                } else {
                    Alert alert = new Alert("Warning", "Name of the location can not be empy", null,AlertType.WARNING);
                    display.setCurrent(alert);
                }
            } else if(c == moveCommand ) {
             
            } else if(c == cancelCommand) {    
                if(placesList != null & selectedPlaceIndex != -1)                     
                    display.setCurrent(placesList);
                else
                    display.setCurrent(mapScreen);
            }       
            
        } else if(d == this.moreFunList) {
            
            // Every command except Cancel, the list's own select included, runs the entry that is
            // currently selected.
            if(c != cancelCommand) {
                int sel = moreFunList.getSelectedIndex();
                switch(sel) {
                    case 0:
                        // The camera screen is created once and reused.
                        if(pictureCanvas == null)
                            pictureCanvas = new Camera(display, settings, mapScreen);
                        display.setCurrent(pictureCanvas);
                        break;
                    case 1:
                        // The recommend form sends its commands to this object. The recommendForm
                        // branch forwards them and then saves the nick and phone number it
                        // collected.
                        recommendForm = new RecommendForm(display, settings.getString("nick", null), "http://wap.example/r.php?f=", this.userId);
                        recommendForm.setCommandListener(this);
                        break;  
                    case 2:
                            this.commandAction(this.goToCommand,mapScreen);
                            break;
                    case 3:
                        // Drops a red marker of type 1 at the map centre and makes it the selected
                        // element.
                        Place point = new Place(mapScreen.getLongitude(), mapScreen.getLatitude());
                        point.markerType = 1;
                        point.color = 0xff0000;
                        this.mapScreen.selectedElement = point;
                        display.setCurrent(mapScreen);
                        break;
                    case 4:
                            this.loadWikimapia();
                            display.setCurrent(mapScreen);
                            break;
                    case 5:
                    		this.commandAction(this.flickrCommand, mapScreen);
                    		display.setCurrent(mapScreen);
                    		break;
                    case 6:
                        	this.loadFon();
                        	display.setCurrent(mapScreen);
                        	break;
                    case 7:
                        helpForm = new Form("Help");
                        helpForm.append("Keys:\n");
                        helpForm.append("Joystick to move map\n");
                        helpForm.append("1/3 to Zoom out/in, then fire to select");
                        helpForm.append("7/9 to select an element resulting of a search");
                        helpForm.append("* to to go to extended menu");
                        helpForm.append("# to switch scale bar display");
                        helpForm.addCommand(cancelCommand);
                        helpForm.setCommandListener(this);
                        display.setCurrent(helpForm);
                        break;
                    case 8:
                        helpForm = new Form("About");
                        helpForm.append("J2ME Map by Alex Example. Ver:"+appVersion+"\n");
                        helpForm.append("This work is not endorsed by Google, and to any of his affiliate. Use it at your own risk.\n");
                        helpForm.append("Floating point library (C) by Chris Sample");                                                
                        helpForm.append("KXML Parser: Copyright (c) 2002,2003, Pat Sample, Sampletown.");
                        helpForm.append("XmlPull parser: Pat Sample and Lee Example");
                        helpForm.addCommand(cancelCommand);                   
                        helpForm.setCommandListener(this);                                
                        display.setCurrent(helpForm);
                        break;
                    case 9:                
                        ImageCache.clearRms();                        
                        break;
                }
            } else {
                this.display.setCurrent(this.mapScreen);                                        
            }
        } else if(d == this.goToForm) {            
            if(Utils.debug)System.out.println("go to pressed c:"+c+" applyCommand:"+okCommand);
            if(c == okCommand)  {
                float lon = Float.parseFloat(((TextField)goToForm.get(0)).getString());
                float lat = Float.parseFloat(((TextField)goToForm.get(1)).getString());
                int zoom = ((Gauge)goToForm.get(2)).getValue();
                // The current satellite mode is kept; only position and zoom come from the form.
                mapScreen.goTo(lon,lat, zoom, mapScreen.satelliteMode);
            }
            display.setCurrent(mapScreen);
            locationForm = null;
            
            
        } else if(d == this.recommendForm) {
            // The form handles the command first. Its name and number are then stored; numbers are
            // appended to a comma-separated "friends" setting, so "111" plus "222" becomes
            // "111,222".
            this.recommendForm.commandAction(c, d);
            if(this.recommendForm.senderName != null)
                settings.putString("nick", this.recommendForm.senderName);
            if(this.recommendForm.phoneNumber != null) {
                String oldFriends = settings.getString("friends", null);
                String newFriends = null;
                if(oldFriends == null)
                    newFriends = this.recommendForm.phoneNumber;
                else
                    newFriends = oldFriends +","+this.recommendForm.phoneNumber;
                settings.putString("friends", newFriends);                    
            }
            try {
                settings.save(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } else if(d == this.helpForm) {
            // Any command closes the help or about form and returns to the map.
            this.helpForm = null;
            display.setCurrent(mapScreen);
        } else if(d == this.placesList) {
            
            // The selected row's name is looked up in places. With no selection, l and name stay
            // null.
            int selected = this.placesList.getSelectedIndex();
            Place l = null;
            String name = null;
            if(selected != -1) {
                name = this.placesList.getString(selected);
                l = findPlace(name);
            }
            if(c == List.SELECT_COMMAND || c == okCommand)  {
                if(l != null) {
                    // Centres on the chosen place and returns to view mode 0. placesList is then
                    // cleared, so a later location form creates a new place instead of editing
                    // one.
                    mapScreen.centerOn(l);
                    mapScreen.setViewMode(0);
                }
                placesList = null;
                display.setCurrent(mapScreen);
            } else if(c == fromHereCommand) {
                placesList = null;
                // From Here puts the place in toPlace. The Directions form then uses its address
                // as the From default.
                this.toPlace = l;               
                this.commandAction(this.directionsCommand,mapScreen);
                 
            } else if(c == setWaypointCommand) {
                if(selected != -1) {
                    // The place is found by the listed name, as for the other commands: an edit
                    // moves its place to the end of the places vector, not of this list.
                    this.mapScreen.selectedElement = l;
                    
                    display.setCurrent(mapScreen);
                }
            } else if(c == toHereCommand) {                 
                placesList = null;
                this.fromPlace = l;               
                this.commandAction(this.directionsCommand,mapScreen);                 
            } else if(c == cancelCommand) {                 
                placesList = null;
                display.setCurrent(mapScreen);
            } else if(c == removeCommand) {
                if(selected != -1) {
                    // The place is removed from the record store and from memory, then its row is
                    // removed from the list.
                    deletePlace(name);
                    placesList.delete(selected);
                }
            } else if(c == editCommand) {
                if(selected != -1) {
                    Form f = this.createPlaceForm(l);
                    f.setTitle("Edit...");
                    // The row is remembered so that OK on the edit form updates this place instead
                    // of making a new one.
                    this.selectedPlaceIndex = selected;
                    display.setCurrent(f);
                }
            } 
            
        } else if(d == findForm) {
            if(c == okCommand)  {            
                String strReq = ((TextField)findForm.get(0)).getString();
                String strPlace = ((TextField)findForm.get(2)).getString();
                // Utils.joinChoices builds the history strings from the current pop-up entries and
                // the text just entered. They are saved with the new What and Where; a failure to
                // save is ignored and the search still runs.
                String oldReq = Utils.joinChoices((ChoiceGroup)findForm.get(1), strReq);
                String oldPlaces = Utils.joinChoices((ChoiceGroup)findForm.get(3), strPlace);
                try {
                    settings.putString("What", strReq);
                    settings.putString("Where", strPlace);
                    settings.putString("oldReq", oldReq);
                    settings.putString("oldPlaces", oldPlaces);                                                
                    settings.save(false);
                } catch (Exception e) {                
                }

                // Spaces in the query become '+' for the URL.
                strReq = strReq.replace(' ','+');
                strPlace = strPlace.replace(' ', '+');

                int centerPixelX =  mapScreen.centerX;
                int centerPixelY =  mapScreen.centerY;
                // The search box spans the screen size shifted left by the zoom level. For a
                // 176-pixel-wide screen at zoom 3, deltaX is 1408, and the two corners sent lie
                // 704 units either side of centerX.
                int deltaX = mapScreen.getWidth() * (1<<mapScreen.zoom);
                int deltaY = mapScreen.getHeight() * (1<<mapScreen.zoom);

                String sspn =
                "&sll="+MapCanvas.yToLat(centerPixelY-deltaY/2)+"%2c"+MapCanvas.xToLon(centerPixelX+deltaX/2)+
                "&sspn="+MapCanvas.yToLat(centerPixelY+deltaY/2)+"%2c"+MapCanvas.xToLon(centerPixelX-deltaX/2);

                String host = "http://maps.google.com/";
                String url =  host+"maps?t=&output=js&hl=en&f=l"+sspn;
                // After the spaces are replaced, a query such as "a to b" contains "+to+" and is
                // sent without the search button parameter.
                if(strReq.indexOf("+to+") == -1)
                    url += "&btnG=Search";
                if(strReq.length() > 0)
                    url += "&q="+strReq;
                if(strPlace.length() > 0)
                    url+= "&near="+strPlace;
                
                
                
                this.fetchAlert = new Alert("Fetching","Wait, retreiving informations...",null,AlertType.INFO);
                this.progressGauge  = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
                Utils.setAlertIndicator(fetchAlert, progressGauge);
                fetchAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(fetchAlert);
                // The maps URL is URL-encoded into a query parameter of the proxy. The reply comes
                // back through parseStream, or handleCode on an error code.
                HttpFetcher httpFetcher = new HttpFetcher("http://proxy.example/mob/find.php?url="+Utils.urlEncode(url));
                httpFetcher.listener = this;
                httpFetcher.start();
            } else if(c == cancelCommand) {
                display.setCurrent(mapScreen);
            } else {
                // Any other command, such as Previous Results (added when the form is built),
                // returns to the last results list.
                display.setCurrent(resultsList);
            }

        } else if(d == this.directionForm) {
                if(c == okCommand)  {
                String strReq = ((TextField)directionForm.get(0)).getString();
                String strPlace = ((TextField)directionForm.get(2)).getString();
                // The From and To texts are saved as the next defaults before they are turned into
                // coordinates.
                settings.putString("From", strReq);
                settings.putString("To", strPlace);
                settings.save(false);

                System.out.println("From:"+strReq);
                String fromPos = resolveLocation(strReq);
                String toPos = resolveLocation(strPlace);

                int centerPixelX =  mapScreen.centerX;
                int centerPixelY =  mapScreen.centerY;
                int deltaX = mapScreen.getWidth() * (1<<mapScreen.zoom);
                int deltaY = mapScreen.getHeight() * (1<<mapScreen.zoom);

                String sspn =
                "&sll="+MapCanvas.yToLat(centerPixelY-deltaY/2)+"%2c"+MapCanvas.xToLon(centerPixelX+deltaX/2)+
                "&sspn="+MapCanvas.yToLat(centerPixelY+deltaY/2)+"%2c"+MapCanvas.xToLon(centerPixelX-deltaX/2);
                String host = "http://maps.google.com/";
                String url =  host+"maps?output=js&hl=en&f=l"+sspn;
                
                url += "&saddr="+fromPos+"&daddr="+toPos;
            
                // Spaces and line breaks become '+'. Addresses read by parseStream end each text
                // part with '\n', so one copied into a field could carry line breaks.
                url = url.replace(' ', '+');
                url = url.replace('\n', '+');
                System.out.println("Raw map url:"+url);
                                                
                this.fetchAlert = new Alert("Fetching","Wait, retreiving informations...",null,AlertType.INFO);
                this.progressGauge  = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
                Utils.setAlertIndicator(fetchAlert, progressGauge);
                fetchAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(fetchAlert);
                HttpFetcher httpFetcher = new HttpFetcher("http://proxy.example/mob/dir.php?url="+Utils.urlEncode(url));
                httpFetcher.listener = this;
                httpFetcher.start();

                } else if(c == this.myPlacesCommand) {		  	
		  	// Opens the places list through the map screen's handler. From Here and To Here there
		  	// then bring the user back to this form.
		  	this.commandAction(c, mapScreen);		  	
                } else if(c == cancelCommand) {
                    display.setCurrent(mapScreen);
                } else {
                    display.setCurrent(resultsList);
                }                

        } else if(d == optionsForm) {
            if(c == okCommand)  {
                ChoiceGroup options = (ChoiceGroup)optionsForm.get(0);
                boolean flags[] = new boolean[options.size()];
                options.getSelectedFlags(flags);
                // cur steps through the flags in the same order as the option labels. Adding or
                // moving an option means changing both lists together.
                int cur = 0;
                mapScreen.showLatLon = flags[cur];
                settings.putBoolean("drawLatLon", mapScreen.showLatLon);
                cur++;                
                mapScreen.showCrosshair = flags[cur];
                settings.putBoolean("displayCross",  mapScreen.showCrosshair);
                cur++;
                mapScreen.showScaleBar = flags[cur];
                settings.putBoolean("displayScale",  mapScreen.showScaleBar);
                cur++;
                mapScreen.setBufferMode(flags[cur]);
                settings.putBoolean("useProxy", mapScreen.isBufferMode());
                cur++;
                ImageCache.persistent = flags[cur];                
                settings.putBoolean("useRMS", ImageCache.persistent);
                cur++;
                this.useBluetooth = flags[cur];
                settings.putBoolean("useBlueTooth", this.useBluetooth);
                cur++;
                mapScreen.allowTileLoad = flags[cur];
                settings.putBoolean("useResampledImages", mapScreen.allowTileLoad);
                cur++;
                ImageCache.fileCache = flags[cur];
                settings.putBoolean("useFileAPI", ImageCache.fileCache);
                cur++;                
                this.mapScreen.showMemory =  flags[cur];
                settings.putBoolean("drawKbUsage", this.mapScreen.showMemory);
                cur++;
                this.useNavizon = flags[cur];
                settings.putBoolean("useNavizon", this.useNavizon);
                
                if(Utils.isRimPlatform() == false) {
                    Gauge gauge = (Gauge)optionsForm.get(1);
                    // Adds 10 back to the gauge or text value, so a gauge at 2 gives a cache limit
                    // of 12.
                    mapScreen.resizeBuffers(10+gauge.getValue());                    
                } else {
                    TextField buffSize = (TextField)optionsForm.get(1);
                    mapScreen.resizeBuffers(10+Integer.parseInt(buffSize.getString()));                                        
                }
                settings.putInt("bufferSize", mapScreen.getCacheLimit());
                
                settings.save(false);
                display.setCurrent(mapScreen);
                optionsForm = null;
            } else if (c == debugCommand) {
                    // Turns debug output on and inserts status lines at position 0, so they appear
                    // in reverse order. The cache description and the log are then appended at the
                    // end.
                    Utils.debug = true;                    
                    debugBox.insert("Id:"+this.userId,0);
                    debugBox.insert("Root dir:"+ImageCache.cachePath, 0);
                    debugBox.insert("Mem:"+java.lang.Runtime.getRuntime().totalMemory()+"\n",0);
                    debugBox.insert("Free:"+java.lang.Runtime.getRuntime().freeMemory()+"\n",0);                    
                    debugBox.insert("JSR179 enabeld:"+Utils.jsr179Available+"\n",0);
                    debugBox.insert("JSR082 enabeld:"+Utils.jsr082Available+"\n",0);
                    debugBox.insert("Obex enabeld:"+Utils.obexAvailable+"\n",0);
                    debugBox.insert("CLDC1.1:"+Utils.cldc11Available+"\n",0);
                    try {
                        debugBox.insert("\n\n"+ImageCache.describe(), debugBox.getString().length());
                    } catch (Exception e) {
                        debugBox.insert("\n\nincrease size....",debugBox.getString().length());
                    }
                    debugBox.insert(Utils.logBuffer.toString(),debugBox.getString().length());
                    display.setCurrent(debugBox);
            } else {
                display.setCurrent(mapScreen);
                optionsForm = null;
            }


        } else if(d == resultsList) {
            if(c == List.SELECT_COMMAND)  {
                int selected = resultsList.getSelectedIndex();
                // parseStream appends each location to mapScreen.elements and its name to this
                // list in step, so the list index picks the matching place.
                Place l = (Place)mapScreen.elements.elementAt(selected);
                // Tracking is turned off while GPS is on before the map moves. The zoom read after
                // fitToElements is then passed to goTo, which centres on the chosen place.
                if(mapScreen.hasGps)
                    mapScreen.trackOn = false;
                mapScreen.fitToElements();
                mapScreen.goTo(l.lon,l.lat,mapScreen.zoom,mapScreen.satelliteMode);
            }
            display.setCurrent(mapScreen);
        } else if(d == placeForm) {
            if(c == telCommand) {
                if(mapScreen.nearestElement.phone != null) {
                    try {
                        // Brackets, spaces and dashes are removed before the number is handed to
                        // platformRequest as a tel: request.
                        platformRequest("tel:"+stripPhone(mapScreen.nearestElement.phone));
                    } catch(Exception e) {
                            Alert alert = new Alert("Error while trying to call the number");
                            display.setCurrent(alert, mapScreen);
                    }
                    display.setCurrent(mapScreen);
                }
            } else if(c == toHereCommand) {
                // As on the places list, To Here sets fromPlace and From Here sets toPlace before
                // the Directions form is opened.
                this.fromPlace = mapScreen.nearestElement;
                this.commandAction(directionsCommand, mapScreen);
            } else if(c == fromHereCommand) {
                this.toPlace = mapScreen.nearestElement;
                this.commandAction(directionsCommand, mapScreen);                
            } else if(c == markCommand) {
                this.commandAction(markCommand, mapScreen);
            } else {
                display.setCurrent(mapScreen);
            }
        } else if(d == this.debugBox) {
            // Any command on the debug box returns to the map.
            display.setCurrent(mapScreen);
        }


    }
    
    /**
     * Decodes an encoded polyline into screen coordinates, stored as
     * alternating y (from latitude) and x (from longitude) values.
     */
    public static int[] decodePolyline(String encodedPoints)  {
		int index = 0;
		int result = 0;
                int count = 0;
                // Holds the decoded values, alternating latitude and longitude. The array grows by
                // 256 slots whenever it fills.
                float res[] = new float[256];
                int resTop = 0;
                float previousLat = 0;
                float previousLon = 0;
                while (index < encodedPoints.length())
		{
		    char c = encodedPoints.charAt(index);
                    // Characters below '?' give a negative b, which is wrapped into 0..255 before
                    // the bits are tested.
                    int b = c - 63;
                    if(b < 0) {
                        b = 0x100 + b;
                    }
                    // Bit 0x20 means more characters follow; the low 5 bits carry data. index
                    // counts characters within the current value only, because the string is cut
                    // after each value, so each chunk is shifted 5 bits further.
                    int more = b & 0x20;
		    result = result + ((b & 0x1F) << (5 * index));
                    index++;
                    if(more == 0) {
                        // value complete: drop the consumed characters so the shift restarts at 0
                        encodedPoints = encodedPoints.substring(index);
                        index = 0;

		        // Values alternate: even-numbered ones are latitudes and odd-numbered ones are
		        // longitudes, each kept as a running sum.
		        float previous = (count % 2 == 0) ? previousLat : previousLon;
		        // Even results add result/2, odd ones subtract (result+1)/2, scaled by 1e-5 and
		        // added to the previous value on the same axis. Example: "_@" gives chunk 0, then
		        // 1 shifted by 5, so result 32 and +0.00016.
		        float value = result % 2 == 0 ? previous + (result / 2) / 100000f : previous - ((result + 1) / 2) / 100000f;
		        if(count % 2 == 0) {
		           previousLat = value;
		        } else {
		    	    previousLon = value;
		        }
		        count++;
                        result = 0;
                        res[resTop++] = value;
                        if(resTop >= res.length) {
                            float nRes[] = new float[res.length + 256];
                            System.arraycopy(res,0,nRes,0, res.length);
                            res = nRes;
                        }

                        if(Utils.debug) System.out.println(value+"");
                    }
		}

                
                // Each pair becomes a screen y from its latitude followed by a screen x from its
                // longitude, in that order.
                int screenRes[] = new int[resTop];
                for(int i = 0; i < resTop; i += 2) {
                    screenRes[i] = MapCanvas.latToY(res[i]);
                    screenRes[i + 1] = MapCanvas.lonToX(res[i +1]);
                }
		return screenRes;
	} 

    /**
     * The id is also copied into the map screen's selectedButton, so mapScreen must exist before
     * this is called.
     */
    public final void setUserId(int userId) {
        this.userId = userId;
        mapScreen.selectedButton = userId;
    }
    
    public final void handleMessage(HttpFetcher fetcher) {
    }
    
    public final void handleCode(int code) {
        // Reuses the alert of the request in progress and shows the code in it.
        fetchAlert.setString("Error:"+code);
        display.setCurrent(fetchAlert);
    }
    
    /**
     * Reads a reply with a relaxed pull parser and state flags. Location elements become result
     * places, and directions elements become source and destination markers, a route line and step
     * markers. Map overlays are cleared first. The method always returns false.
     */
    public final boolean parseStream(InputStream inputFile) {
        KXmlParser parser = null;
        int items = 0;
        String errorStr = null;
        try {
            parser = new KXmlParser();

            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(inputFile, "UTF-8");
            boolean process = true;
            boolean in_location = false;
            boolean in_title = false;
            boolean in_ref = false;
            boolean in_address = false;
            boolean in_phone = false;
            boolean in_segment = false;
            boolean in_directions = false;
            boolean in_error = false;
            Step currentSegment = null;
            Place l = null;
            this.mapScreen.clearOverlays();
            while(process == true) {
                switch (parser.next()){
                    case XmlPullParser.END_DOCUMENT:
                        // The end of the document fits the view and returns at once, so the "no
                        // results" check after the loop runs only when a page end tag or an
                        // exception stopped parsing.
                        this.mapScreen.fitBounds(80);
                        return false;
                    case XmlPullParser.START_TAG:
                        System.out.println("Start tag:"+parser.getName());
                        if(parser.getName().equals("item")) {
                            
                        } else if(parser.getName().equals("location")) {
                            in_location = true;
                        } else if(parser.getName().equals("directions")) {
                            in_directions = true;
                            if(segmentsForm != null)
                                segmentsForm.deleteAll();
                        } else if(parser.getName().equals("error")) {
                            in_error = true;
                        } else if(in_directions) {
                            if(parser.getName().equals("source")) {
                                // Coordinates are taken by attribute position: latitude at 0 and
                                // longitude at 1.
                                String attrLat = parser.getAttributeValue(0);
                                String attrLon = parser.getAttributeValue(1);
                                l = new Place(Float.parseFloat(attrLon), Float.parseFloat(attrLat));
                                l.name = "source";
                                l.color = 0x00ff00;
                                // Overlays are cleared again here, so the source marker is the
                                // first element of a directions reply.
                                this.mapScreen.clearOverlays();
                                this.mapScreen.elements.addElement(l);
                                // Moves to the text after the start tag and uses it as the
                                // marker's description.
                                parser.next();
                                l.description = parser.getText();
                            } else if(parser.getName().equals("destination")) {
                                String attrLat = parser.getAttributeValue(0);
                                String attrLon = parser.getAttributeValue(1);
                                l = new Place(Float.parseFloat(attrLon), Float.parseFloat(attrLat));
                                l.name = "destination";
                                l.color = 0xff0000;
                                this.mapScreen.elements.addElement(l);
                                this.mapScreen.selectedElement = l;
                                parser.next();
                                l.description = parser.getText();
                                parser.next();
                            } else if(parser.getName().equals("points")) {
                                parser.next();
                                String points = parser.getText();
                                parser.next();
                                try {                                    
                                    // routeLine must be set before the segments, because each
                                    // segment's pointIndex is looked up in it. If the points come
                                    // later, that lookup throws and is caught, and the step has no
                                    // position.
                                    this.mapScreen.routeLine = decodePolyline(points);                        
                                } catch (Exception e) {                                        
                                    System.out.println("ERROR while decode polylines....");                                                                                
                                }
                                System.out.println("points:"+points);                                    
                                
                            } else if(parser.getName().equals("levels")) {   
                                parser.next();
                                String levels = parser.getText();
                                parser.next();
                                System.out.println("levels:"+levels);                                                                        
                            } else if(parser.getName().equals("segments")) {
                                // A new directions form is made and shown as soon as the segments
                                // element starts; segments are added to it as each one ends.
                                this.segmentsForm = new DirectionsForm(display, mapScreen);
                                display.setCurrent(segmentsForm);
                            } else if(parser.getName().equals("error")) {
                                in_error = true;
                            } else if(parser.getName().equals("segment")) {
                                currentSegment = new Step();
                                
                                currentSegment.markerType = 3;
                                currentSegment.color = 0xa09090;
                                this.mapScreen.elements.addElement(currentSegment);
                                // The description reset, the in_segment flag and the items
                                // increment run once per attribute. items therefore grows by the
                                // attribute count of each segment.
                                for(int idx = 0; idx < parser.getAttributeCount(); idx++) {
                                    String attName = parser.getAttributeName(idx);
                                    String attValue = parser.getAttributeValue(idx);
                                    if(attName.equals("distance")) {
                                    } else if(attName.equals("meters")) {
                                        currentSegment.meters = Integer.parseInt(attValue);
                                    } else if(attName.equals("pointIndex")) {
                                       try {
                                           currentSegment.pointIndex = Integer.parseInt(attValue);
                                           // Point n's y is at routeLine[2n] and its x at 2n+1:
                                           // pointIndex 3 reads y at 6 and x at 7.
                                           currentSegment.lon = MapCanvas.xToLon(this.mapScreen.routeLine[ currentSegment.pointIndex * 2 + 1]);
                                           currentSegment.lat = MapCanvas.yToLat(this.mapScreen.routeLine[ currentSegment.pointIndex * 2]);
                                           currentSegment.updateProjection();
                                       } catch (Exception e) {
                                           e.printStackTrace();
                                       }
                                    }
                                    items++;
                                    currentSegment.description = "";
                                    in_segment = true;
                                }
                                
                            } else if(parser.getName().equals("address")) {
                                in_address = true;
                            }
                        } else if(in_location) {                            
                            // A point element starts a new place for the current location. Titles
                            // nested inside a reference are ignored.
                            if(parser.getName().equals("point")) {
                                String attrLat = parser.getAttributeValue(0);
                                String attrLon = parser.getAttributeValue(1);
                                l = new Place(Float.parseFloat(attrLon), Float.parseFloat(attrLat));
                            } else if(parser.getName().equals("title") && !in_ref) {
                                in_title = true;
                            } else if(parser.getName().equals("reference")) {
                                in_ref = true;
                            } else if(parser.getName().equals("address")) {
                                in_address = true;
                            } else if(parser.getName().equals("phone")) {
                                in_phone = true;
                            }
                        }
                        
                        break;
                    case XmlPullParser.END_TAG:
                        if(parser.getName().equals("location")) {
                            in_location = false;
                            // A location with no title text takes its address as its name.
                            this.mapScreen.elements.addElement(l);
                            if(l.name.equals(""))
                                l.name = l.address;
                            // The results list is created on the first location only. The next
                            // findForm offers it again with a Previous Results command; any
                            // findForm command other than OK or Cancel returns to this list.
                            if(items == 0) {
                                this.resultsList = new List("Results", List.IMPLICIT);
                                resultsList.addCommand(cancelCommand);
                                resultsList.setCommandListener(this);
                                display.setCurrent(resultsList);
                                Utils.setBusyGauge(this.progressGauge);
                            }
                            this.resultsList.append(l.name,null);
                            items++;
                        } else if(parser.getName().equals("page")) {
                            // The end of a page element stops the loop without fitting the view.
                            process = false;
                        } else if(parser.getName().equals("title")) {
                            in_title = false;
                        } else if(parser.getName().equals("reference")) {
                            in_ref = false;
                        } else if(parser.getName().equals("address")) {
                            in_address = false;
                        } else if(parser.getName().equals("phone")) {
                            in_phone = false;
                        } else if(parser.getName().equals("error")) {
                            in_error = false;
                        } else if(parser.getName().equals("directions")) {
                            in_directions = false;
                            this.mapScreen.fitBounds(80);
                        } else if(parser.getName().equals("segment")) {
                            System.out.println(currentSegment.toString());
                            // The finished step, with the description built from its text, is
                            // added to the directions form.
                            this.segmentsForm.addItem(currentSegment);
                            in_segment = false;
                        } else if(parser.getName().equals("segments")) {

                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Title text is added to the name. Address text is added with a line break
                        // after each part. Phone text replaces the phone. Segment text is added to
                        // the step's description, and error text opens an error alert that stays
                        // until dismissed.
                        if(in_title && !in_ref)
                            l.name += parser.getText();
                        if(in_address)
                            l.address += parser.getText()+"\n";
                        if(in_phone)
                            l.phone = parser.getText();
                        else if(in_segment)
                            currentSegment.description= currentSegment.description + parser.getText();
                        else if(in_error) {
                            errorStr = parser.getText();
                            System.out.println("Error:"+errorStr);
                            Alert alert = new Alert("Error...", errorStr, null, AlertType.ERROR);
                            display.setCurrent(alert, this.mapScreen);
                            alert.setTimeout(Alert.FOREVER);
                        }
                        break;
                    default:
                }
            }

        } catch (Exception e) {
            // A parse failure shows the exception text over the map. Places already added stay on
            // it.
            e.printStackTrace();
            Alert alert = new Alert("Error...", e.toString(), null, AlertType.ERROR);
            display.setCurrent(alert, this.mapScreen);
        }
        // When nothing was counted, an error alert is shown with the server's error text, or with
        // no text if there was none.
        if(items == 0) {
            Alert alert = new Alert("Fetching...", errorStr, null, AlertType.ERROR);
            display.setCurrent(alert, this.mapScreen);
            alert.setTimeout(Alert.FOREVER);
        }
        
        return false;
    }
    
    
    public final boolean handleValue(String value) {
        // Any received value switches the progress gauge to busy.
        Utils.setBusyGauge(this.progressGauge);
        
        return true;
    }
    
    
    /**
     * Removes '(', ')', spaces and '-', keeping every other character: "(415) 555-0100" becomes
     * "4155550100".
     */
    public static String stripPhone(String phone) {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if(c != '(' && c != ')' && c != ' ' && c != '-') {
                buffer.append(c);
            }
        }
        
        return buffer.toString();
    }
    
    
    
    /**
     * Builds and shows a details form for a tapped place. The phone field and the Tel command are
     * added only for a phone that is present and not the text "null". Returns false in every case.
     */
    public final boolean showPlaceDetails(MapCanvas c, Place loc) {
        System.out.println("c:"+c+" loc:"+loc);
        if(loc != null) {
            placeForm = new Form(loc.name);
            if(loc.description != null && !loc.description.equals(""))
                placeForm.append(new StringItem("Desc:", loc.description));
            placeForm.append(new StringItem("Adr:", loc.address));
            if(loc.iconPath != null) {
                placeForm.append(new RemoteImageItem(null, loc.iconPath));
            }

            if(loc.phone != null && !loc.phone.equals("null")) {
                String strippedPhone = MapMain.stripPhone(loc.phone).trim();
                // A phone-number text field throws IllegalArgumentException for text that breaks
                // its rules. That case skips both the field and the Tel command.
                try {
                    placeForm.append(new TextField("Tel:",strippedPhone ,20, TextField.PHONENUMBER | TextField.UNEDITABLE));
                    placeForm.addCommand(telCommand);
                } catch (Exception e) {
                }
            }
            // The place's note, when present, is shown as a hyperlink item.
            if(loc.note != null)
                placeForm.append(new StringItem("URL:", loc.note, Item.HYPERLINK));

            
            placeForm.addCommand(cancelCommand);
            placeForm.addCommand(fromHereCommand);
            placeForm.addCommand(toHereCommand);
            placeForm.addCommand(markCommand);
            placeForm.setCommandListener(this);
            display.setCurrent(placeForm);
        }

        return false;
    }
    
    /**
     * Moves the view mode by delta; setViewMode gets the raw sum.
     */
    private void stepViewMode(int delta) {
        this.mapScreen.setViewMode(this.mapScreen.viewMode + delta);        
    }
    
    /**
     * While the canvas menu is closed, keys 4 and 6 step the view mode back or forward and stop
     * there. Every other key, and 4 or 6 with the menu open, goes to the canvas. Always returns
     * false.
     */
    public final boolean handleKey(MapCanvas c, int key) {

        if(c.menuOpen == false) {
            if(key == Canvas.KEY_NUM4) {                
                this.stepViewMode(-1);
                return false;
            } else if(key == Canvas.KEY_NUM6) {
                this.stepViewMode(1);
                return false;
            }
        }

        c.handleKey(key);
        return false;
    }

}
