/*
 * Shows a friend list whose row 0 is a status line and row 1 a separator, with one row per friend
 * name below them. Friend names persist in settings as a comma-separated string under "friends",
 * parsed on construction and rewritten on each add or remove. A location request fetches a Track
 * whose waypoints are matched to friend names by name; matched friends get the online icon and
 * their place description. Each command arrives in commandAction and is dispatched by which screen
 * sent it. An optional background thread repeats the location request at refreshRate milliseconds.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Friend rows sit at list index headerCount + i for friendNames index i, so every list index is
 * shifted by headerCount before use as a vector index.
 */
public final class FriendsScreen extends List implements CommandListener, ResponseListener,TrackListener {

    private Display display;
    private Displayable previous;
    private MapCanvas mapScreen;
    private int userId;
    private String selectedFriend = null;
    private int selectedIndex;
    /**
     * Holds the nickname sent to the server until handleMessage gets the reply and adds it on
     * success.
     */
    public String pendingFriend = null;
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    private Command locateCommand = new Command("Where are my friends?", Command.OK, 1);
    private Command paramCommand = new Command("Param", Command.OK, 0);
    private Command setAccountCommand = new Command("Set my username/password", Command.ITEM, 2);
    private Command okCommand = new Command("Ok", Command.OK, 1);
    private Command addFriendCommand = new Command("Add friend", Command.ITEM, 1);
    private Command removeFriendCommand = new Command("Remove friend", Command.ITEM, 1);
    private Form addFriendForm = null;
    private TextField userNameField;
    private TextField passwordField;

    private SettingsStore settings;
    private Form accountForm;
    private Image onlineIcon;
    private Image offlineIcon;
    private Form paramForm;
    /**
     * Poll interval in milliseconds; the constructor overwrites this initial value with the stored
     * setting, default 60000.
     */
    public static int refreshRate = 10000;
    /**
     * Counts the fixed rows above the friends; refreshList deletes only rows beyond this count.
     */
    private int headerCount;
    private Vector friendNames = new Vector();
    /**
     * Maps a friend name to its last received Place; a name with no entry is drawn offline.
     */
    private Hashtable friendLocations = new Hashtable();
    private Alert removeAlert;
    private boolean autoUpdate = false;
    /**
     * Created on the first location request and reused afterwards, so listener, template and name
     * are set once.
     */
    private Track locationRequest = null;


    public FriendsScreen(Display hostDisplay, int userId, MapCanvas mapScreen, SettingsStore sstore) {
        super("Friends", List.IMPLICIT);
        this.settings=sstore;
        display = hostDisplay;
        previous = mapScreen;
        this.mapScreen = mapScreen;
        this.userId = userId;
        try {
            // A failed image load is only printed, leaving that icon null.
            onlineIcon = Image.createImage("/icon.png");
            Image.createImage("/icon_wait.png");
            this.offlineIcon = Image.createImage("/icon_nothere.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The status row must exist at index 0 before setStatus calls set(0, ...) further down.
        this.append("",null);
        headerCount++;
        this.append("------------",null);
        headerCount++;
        // Header rows are appended first so the refreshList call inside loadFriends keeps them and
        // adds friends below.
        this.loadFriends(sstore.getString("friends","samplefriend"));
        hostDisplay.setCurrent(this);
        this.addCommand(cancelCommand);
        addCommand(addFriendCommand);
        addCommand(removeFriendCommand);
        this.addCommand(setAccountCommand);
        this.addCommand(paramCommand);
        this.addCommand(locateCommand);
        this.setCommandListener(this);
        setStatus("NEED UPDATE");

        this.autoUpdate=sstore.getBoolean("autoUpdate",false);
        // Read after the list is built; a stored value of 60000 ms shows as "1 min" in the Param
        // form.
        this.refreshRate=sstore.getInt("refreshRate",1000*60);

        if(autoUpdate){
            startAutoUpdate();
        }
    }
    /**
     * Splits on commas and skips empty pieces: "a,,b" gives i=0,j=1 "a"; i=2,j=2 skipped; i=3,j=4
     * "b"; then i=5 ends the loop. An empty string adds nothing and null skips parsing, but the
     * list is refreshed either way.
     */
    private void loadFriends(String s){
        if(s!=null){
            int i=0;
            while(true){
                int j=s.indexOf(',',i);
                if(j==-1){
                    j=s.length();
                }
                System.out.println(""+i+" "+j);
                String friendName=s.substring(i,j);
                if(j>i) friendNames.addElement(friendName);
                i=j+1;
                if(i<s.length()){
                    continue;
                }
                break;
            }
        }
        this.refreshList();
    }
    /**
     * Joins friendNames with commas in list order, the inverse of loadFriends for names without
     * commas.
     */
    private String toCsv(){
        StringBuffer sb=new StringBuffer();
        for(int i=0; i<friendNames.size();i++){
            if(i!=0) sb.append(',');
            sb.append(friendNames.elementAt(i));
        }
        return sb.toString();
    }
    /**
     * Replaces the whole location map, so friends missing from this track lose their location and
     * go back to the offline icon. Waypoint names not yet in friendNames are appended, though not
     * written to settings here.
     */
    public final void onTrackLoaded(Track event){
        friendLocations=new Hashtable();
        for (int i = 0; i < event.getWaypoints().size(); i++) {
            Place place = (Place) event.getWaypoints().elementAt(i);
            boolean found = false;
            // Linear search by string equality; the loop stops at the first match.
            for (int j = 0; j < this.friendNames.size() && found == false; j++) {
                if (place.name.equals(this.friendNames.elementAt(j))) {
                    found = true;
                }
            }
            if (found == false) {
                this.friendNames.addElement(place.name);
            }
            this.friendLocations.put(place.name, place);
        }
        refreshList();
        setStatus("updated...");
        this.mapScreen.showRoute(event,false);
    }

    /**
     * Takes a friendNames index, not a list index; returns null when no location has been received
     * for that friend.
     */
    private Place getFriendLocation(int index) {
        String friendName = (String) this.friendNames.elementAt(index);
        return (Place) this.friendLocations.get(friendName);
    }

    private void setStatus(String s) {
        this.set(0, "Status:" + s, null);
    }

    private void requestLocation() {
        System.out.println("Sending location...\nIt will automatically display also your last five locations");

        // The "!lon!" and "!lat!" markers are left in the URL as literal text for the Track fetch.
        String s = "http://maps.example/locateMe.php?showLastLocations=true&id=" + this.userId+"&lon=!lon!&lat=!lat!";

        if (this.locationRequest != null) {
            this.locationRequest.fetch(s,this.mapScreen);
        } else {
            // The template Place carries the online icon for waypoints, and this screen becomes
            // the listener so onTrackLoaded runs when data arrives.
            this.locationRequest = Track.fromUrl(null, s, null, this.mapScreen);
            Place template=new Place();
            template.setIcon(this.onlineIcon,0,0);
            this.locationRequest.template=template;
            this.locationRequest.setListener(this);
            this.locationRequest.name = "Friends";
        }
    }
    private void showAccountForm(){
        accountForm=new Form("Account parameters");
        accountForm.append("Set your username password, or create a new one if not done yet...");
        this.userNameField=new TextField("userName:",settings.getString("username",null),30,TextField.ANY);
        this.passwordField=new TextField("password:",settings.getString("password",null),30,TextField.ANY|TextField.PASSWORD);
        accountForm.append(this.userNameField);
        accountForm.append(this.passwordField);
        accountForm.addCommand(this.cancelCommand);
        accountForm.addCommand(this.okCommand);
        accountForm.setCommandListener(this);
        display.setCurrent(accountForm);
    }
    /**
     * Branches first on the source screen d, then on the command; each branch sets the next screen
     * or returns while a request is pending.
     */
    public final void commandAction(Command c, Displayable d) {
        System.out.println(""+c+" "+d);
        if (d == this) {
            if (c == this.setAccountCommand) {
                showAccountForm();
                return ;
            }
            if (c == this.addFriendCommand) {
                this.addFriendForm = new Form("Add friend");
                this.addFriendForm.append("Enter you're friend nickname");
                // The text field is item 1 of the form, after the prompt string at item 0; the OK
                // branch reads get(1).
                this.addFriendForm.append(new TextField(null, null, 30, TextField.ANY));
                this.addFriendForm.addCommand(this.okCommand);
                this.addFriendForm.addCommand(this.cancelCommand);
                this.display.setCurrent(this.addFriendForm);
                this.addFriendForm.setCommandListener(this);
                return ;
            }

            if (c == this.removeFriendCommand) {
                this.selectedIndex = this.getSelectedIndex();
                // Header rows cannot be removed; a selection at index 0 or 1 falls through without
                // any action.
                if (this.selectedIndex >= this.headerCount) {
                    this.selectedFriend = (String) this.friendNames.elementAt(selectedIndex - this.headerCount);
                    // The confirmed removal rereads the selection instead of using selectedFriend,
                    // which only feeds this prompt text.
                    this.removeAlert = new Alert("Remove Friend", "Remove " + this.selectedFriend + " ?", null, AlertType.CONFIRMATION);
                    this.removeAlert.addCommand(this.cancelCommand);
                    this.removeAlert.addCommand(okCommand);
                    this.removeAlert.setCommandListener(this);
                    this.display.setCurrent(this.removeAlert);
                    return ;
                }
            } else if (c == this.locateCommand) {
                // Send location
                setStatus("Requesting friends location...");
                requestLocation();
                return ;
            } else if (c == this.paramCommand) {
                // Built once and reused, so later opens show the choices left from the last visit
                // rather than reloading state.
                if (this.paramForm == null) {
                    this.paramForm = new Form("Param");
                    String[] mode={"automatic"};
                    ChoiceGroup sync=new ChoiceGroup("Synchro",ChoiceGroup.MULTIPLE,mode,null);
                    paramForm.append(sync);

                    String rateLabels[] = { "10 sec", "30 sec", "1 min","10 min"};
                    ChoiceGroup rgroup=new ChoiceGroup("Rate", ChoiceGroup.EXCLUSIVE, rateLabels,null);
                    if(this.autoUpdate){
                        sync.setSelectedIndex(0, true);
                    }
                    int rateIndex=2;
                    // Maps the interval to a choice: 30000 ms gives 30 and index 1; an unlisted
                    // value such as 45000 keeps the default index 2.
                    switch (this.refreshRate/ 1000) {
                        case 10:
                            rateIndex = 0;
                            break;
                        case 30:
                            rateIndex = 1;
                            break;
                        case 60:
                            rateIndex=2;
                            break;
                        case 600:
                            rateIndex = 3;
                            break;
                        default:
                            break;
                    }
                    rgroup.setSelectedIndex(rateIndex, true);
                    paramForm.append(rgroup);

                    this.paramForm.addCommand(okCommand);
                    this.paramForm.addCommand(cancelCommand);
                    this.paramForm.setCommandListener(this);
                }
                this.display.setCurrent(paramForm);
                return ;
            } else if (c == this.cancelCommand) {
                this.display.setCurrent(this.previous);
                return ;
            } else if (c == this.SELECT_COMMAND) {
                this.selectedIndex = this.getSelectedIndex();
                if (selectedIndex == 0) {
                    // Send location
                    setStatus("Requesting friends location...");
                    requestLocation();
                    return;
                } else if (selectedIndex >= this.headerCount) {
                    // Show friend position
                    Place pl = this.getFriendLocation(selectedIndex - this.headerCount);
                    // A friend without a received location is ignored and the list stays shown.
                    if (pl != null) {
                        this.mapScreen.centerOn(pl);
                        this.display.setCurrent(mapScreen);
                    }
                    return;
                }
            }


        } else if (d == this.paramForm) {
            if(c==this.okCommand){
                // The rate choice is item 1 and the sync choice item 0, in the order they were
                // appended; picking "10 min" gives index 3 and 600 * 1000 = 600000 ms.
                int rateIndex=((ChoiceGroup)paramForm.get(1)).getSelectedIndex();
                int[] rateSeconds={10,30,60,600};
                this.refreshRate=rateSeconds[rateIndex]*1000;
                ChoiceGroup sync=(ChoiceGroup)paramForm.get(0);
                if(sync.isSelected(0)){
                    this.startAutoUpdate();
                } else {
                    this.stopAutoUpdate();
                }
                settings.putInt("refreshRate",this.refreshRate);
                settings.putBoolean("autoUpdate",sync.isSelected(0));
            }
            this.display.setCurrent(this);
        } else if(d==this.accountForm){
            // Any command other than Cancel, here only OK, stores the trimmed credentials and
            // hands the screen over to a ServerSyncAlert.
            if(c!=this.cancelCommand){
                String userName=userNameField.getString().trim();
                String password=passwordField.getString().trim();
                System.out.println("Username:"+userName);
                settings.putString("username",userName);
                settings.putString("password",password);
                String url="http://maps.example/register.php?id="+this.userId+"&username="+userName+"&password="+password;
                ServerSyncAlert ssa=new ServerSyncAlert(this.display,this.settings,"Registering to the server\nPlease wait.....");
                this.display.setCurrent(ssa);
                return;
            }
            this.display.setCurrent(this);
        } else if (d == this.removeAlert) {
            if (c == this.okCommand) {
                this.selectedIndex = this.getSelectedIndex();
                if (this.selectedIndex >= this.headerCount) {
                    // The row is deleted, and refreshList afterwards rebuilds all rows from
                    // friendNames anyway.
                    this.delete(this.selectedIndex);
                    // Uses the same headerCount shift as the prompt so the vector and list stay
                    // aligned before the list is rebuilt.
                    this.friendNames.removeElementAt(this.selectedIndex - this.headerCount);
                    this.settings.putString("friends",this.toCsv());
                    this.refreshList();
                }
            }
            this.display.setCurrent(this);
        } else if (d == this.addFriendForm) {
            if (c == okCommand) {
                String nick = ((TextField) this.addFriendForm.get(1)).getString();
                this.pendingFriend = nick;
                // The nickname is URL-encoded before being put in the query; the result comes back
                // through handleMessage or handleCode.
                String url = "http://maps.example/addFriend.php?id=" + this.userId + "&name=" + UrlEncoder.encode(nick);
                HttpFetcher hf=new HttpFetcher(url);
                hf.listener=this;
                hf.start();
                this.setStatus("Checking with server....\n");
                return;
            }
            this.display.setCurrent(this);
        }
    }

    /**
     * Deletes from the end down to the header rows, then appends one row per friend so row
     * positions match friendNames order.
     */
    private void refreshList() {
        while (this.size() > this.headerCount) {
            this.delete(this.size() - 1);
        }
        for (int i = 0; i < this.friendNames.size(); i++) {
            Place place = (Place) this.friendLocations.get(this.friendNames.elementAt(i));
            String name = (String) this.friendNames.elementAt(i);
            Image img = offlineIcon;
            if (place != null) {
                img = this.onlineIcon;
                name = name + " " + place.description;
            }
            this.append(name, img);
        }
    }
    public boolean running = false;
    private Thread updater = null;
    // One polling thread at a time: a start while it runs keeps it, and a thread that a stop
    // and a new start have replaced ends when it wakes.
    private void startAutoUpdate(){
        if (running) return;
        running = true;
        (updater = new Thread(new Runnable() {
            public void run() {
                while (running && updater == Thread.currentThread()) {
                    FriendsScreen.requestUpdate(FriendsScreen.this);
                    try {
                        // refreshRate is read each time round, so a new rate takes effect from the
                        // next sleep.
                        Thread.sleep(refreshRate);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        })).start();
    }
    /**
     * Only clears the flag; the thread is not interrupted and exits after its current sleep.
     */
    private void stopAutoUpdate(){
        this.running=false;
    }

    
    /**
     * Returns true without reading the stream.
     */
    public final boolean parseStream(InputStream is){
        return true;
    }
    /**
     * A reply body starting with "OK" means the server accepted the add; anything else is shown in
     * an error alert that stays until dismissed and then returns to this list.
     */
    public final void handleMessage(HttpFetcher hf){
        String msg=hf.body.toString();
        System.out.println("Loaded..." + msg);
        if(msg.startsWith("OK")){
            this.friendNames.addElement(this.pendingFriend);
            this.settings.putString("friends",this.toCsv());
            this.refreshList();
        } else {
            Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            this.display.setCurrent(alert, this);
        }
        // The raw server reply becomes the status line in both cases.
        setStatus(msg);
    }
    public final boolean handleValue(String value){
        if (Utils.debug) System.out.println("Reding line:" + value);
        return true;
    }
    /**
     * Reports a non-success HTTP response code in the status row; the pending friend is not added.
     */
    public final void handleCode(int responseCode){
        setStatus("Error...."+responseCode+"\nSorry. May be retry later...");
    }
    public final void onTrackAdded(Track event){

    }

  
    /**
     * Entry point for the polling thread, which calls the private requestLocation through this
     * static method.
     */
    public static void requestUpdate(FriendsScreen fs) {
        fs.requestLocation();
    }


}
