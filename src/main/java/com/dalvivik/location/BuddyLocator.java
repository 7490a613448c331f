/*
 * Runs the whole application as a screen state machine driven by numeric ids. showScreen builds
 * and shows the screen for an id, and commandAction maps each command on that screen to the next
 * id, choosing the handler by the screen's identity, type or screenId. setTrackingMode starts and
 * stops up to three background workers, and the location and proximity callbacks feed their
 * results into settings, the satellite status row and whichever map is visible.
 * handleServerResponse merges buddy positions and messages into the shared buddies and
 * buddyMessages vectors, which are locked whenever they are changed. Several ids take their data
 * from currentScreen, so the screen being left decides what the next one shows.
 */
package com.dalvivik.location;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.ProximityListener;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.LogStore;
import unnamed.LandmarkListForm;
import unnamed.Logger;
import unnamed.MessageListScreen;
import unnamed.SizeFormatter;
import unnamed.ContactListScreen;
import unnamed.DateFormatter;
import unnamed.Waypoint;
import unnamed.Geo;
import unnamed.LandmarkRow;
import unnamed.LocationForm;
import unnamed.ExternalLocationThread;
import unnamed.BuddyMenu;
import unnamed.MenuLabel;
import unnamed.MapScreen;
import unnamed.LandmarkItem;
import unnamed.MapPlace;
import unnamed.LogRecord;
import unnamed.IconTextItem;
import unnamed.LocationUpdater;
import unnamed.MapDisplay;
import unnamed.BuddyDetailScreen;
import unnamed.ApiResponse;
import unnamed.LandmarkProximityThread;
import unnamed.BuddyRecord;
import unnamed.BuddyStore;
import unnamed.TitleBar;
import unnamed.BuddyList;
import unnamed.TextItem;
import unnamed.ContactItemList;
import unnamed.LandmarkMenu;
import unnamed.MenuCanvas;
import unnamed.SplashScreen;

/**
 * MIDlet that let users see their buddies on map and receive location data
 * from their own GPS sensors.
 */
public class BuddyLocator extends MIDlet
    implements CommandListener, LocationListener, ProximityListener {

    /**
     * Static so the listener classes, which get only the MIDlet, can log through
     * BuddyLocator.logger.
     */
    public static final Logger logger =
        new Logger(BuddyLocator.class.getName(), 0);

    /**
     * These images are loaded once when the class is initialised. loadImage logs an IOException
     * and yields null, so any of them can be null if its resource fails to load.
     */
    public static final Image roadBackground =
        loadImage("/bg_road-02.jpg");

    public static final Image tooltipImage = loadImage("/tooltip.png");
    public static final Image satelliteIcon =
        loadImage("/icon_satellite.png");

    public static final Image greyBallIcon =
        loadImage("/icon_ball_grey.png");

    public static final Image blueBallIcon =
        loadImage("/icon_ball_blue.png");

    public static final Image greenBallIcon =
        loadImage("/icon_ball_green.png");

    public static final Image landmarkIcon =
        loadImage("/icon_landmark.png");

    public static final Image mapIcon = loadImage("/icon_map.png");

    public static final Font smallFont = 
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font boldFont = 
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final Font tinyFont = 
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Status bar
    public IconTextItem statusItem;

    /**
     * Created only when the main menu is first built in showScreen. locationUpdated,
     * providerStateChanged and the status menu write to it without a null check, so they rely on
     * that menu already existing.
     */
    public IconTextItem satelliteItem;

    /**
     * Null until initApp runs, which is how startApp tells a first start from a resume.
     */
    public Display display;

    /**
     * The screen on display. showScreen reads it before replacing it, to take the selected buddy,
     * landmark, contact or message from the screen being left. The listener classes set it
     * themselves when they show a TextBox.
     */
    public Displayable currentScreen;

    public BuddyStore buddyStore;

    /**
     * Set at the end of showScreen, even when a case keeps the old screen, but not when a case
     * returns early.
     */
    public int currentScreenId;
    /**
     * 0 is offline, 1 private and 2 public, matching the status menu rows that call
     * setTrackingMode. It still holds the previous mode while setTrackingMode compares against it.
     */
    public int trackingMode;
    public MenuCanvas mainMenu;
    public LandmarkListForm landmarkListForm;
    /**
     * The three workers are created and stopped only by setTrackingMode and destroyApp, plus the
     * watcher replacements in commandAction. Null means that worker is not running.
     */
    public LocationUpdater locationUpdater;
    public LandmarkProximityThread proximityWatcher;
    public ExternalLocationThread locationPoller;
    /**
     * The last location whose latitude and longitude were both numbers, and null until such a fix
     * arrives. Map screens and the add-location dialog read it, and that dialog locks on it.
     */
    public Location lastLocation;
    /**
     * Landmark name and coordinates from the latest proximity event. locationUpdated shows the
     * name instead of coordinates while the fix is within 50 m of these coordinates.
     */
    public String lastPlaceName;
    public Coordinates proximityCoordinates;

    /**
     * The buddy list, shared with the poller thread and the listener classes. Code that changes it
     * does so inside synchronized (buddies).
     */
    public Vector buddies;

    /**
     * Messages from known buddies, oldest first, trimmed to the newest 50 by handleServerResponse.
     */
    public Vector buddyMessages;

    /**
     * The user's stored data: nick, mood, credentials, poll interval and last coordinates. It
     * comes from the store in initApp and is written back on pause and destroy.
     */
    public MapPlace settings;

    /**
     * Set by the landmark menu's add dialog just before showScreen(321) builds a LocationForm from
     * it. It is cleared once that form's Add command runs.
     */
    public Landmark pendingLandmark;

    // Implementation of the MIDlet interface ---------------------------------

    public void startApp()
    throws MIDletStateChangeException {
        logger.debug("startApp()");
        // A null display means this is the first start, which begins offline; on a resume after
        // pauseApp the mode and its threads stay, the records are reloaded and the screen that was
        // showing is shown again.
        if (display == null) {
            // Starting from 0 means the first status choice takes setTrackingMode's from-offline
            // branch, which starts the workers.
            trackingMode = 0;
            initApp();
        }
        else {
            buddyStore.loadRecords();
            display.setCurrent(currentScreen);

        }
        logger.debug("startApp() done.");
    }

    public final void initApp() {
        logger.debug("initApp()");
        // Order matters here. The splash screen is shown first, and the store, buddies, messages
        // and settings are set up while it is visible. The main menu reads settings when it is
        // built, so it must not be shown until this method has returned.
        display = Display.getDisplay(this);

        showScreen(0);

        buddyStore = new BuddyStore();
        buddyStore.loadRecords();
        // buddies is the store's own vector, so additions and removals through either reference
        // change the same list until one of them is replaced.
        buddies = buddyStore.buddies;
        buddyMessages = new Vector();

        // settings likewise refers to the store's user data object, so editing it edits what will
        // be saved.
        settings = buddyStore.userData;
    }

    public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException {
        logger.debug("destroyApp(" + unconditional + ")");
        // The store is handed this MIDlet's vector and user data before saving, because they may
        // have been replaced or changed since loadRecords.
        buddyStore.buddies = this.buddies;
        // The cast needs settings to be a BuddyRecord at run time; otherwise a ClassCastException
        // stops the save.
        buddyStore.userData = (BuddyRecord) this.settings;
        buddyStore.saveRecords();
        // Workers are stopped only after the data has been saved. Each field is then set to null
        // so nothing refers to a stopped worker.
        if (this.locationPoller != null) {
            this.locationPoller.cancel();
            this.locationPoller = null;
        }
        if (this.locationUpdater != null) {
            this.locationUpdater.stopLocationListener();
            this.locationUpdater = null;
        }
        if (this.proximityWatcher != null) {
            this.proximityWatcher.stopProximityListening();
            this.proximityWatcher = null;
        }
    }

    /**
     * Saves the same way as destroyApp but leaves the workers running. On resume, startApp reloads
     * the records and shows the last screen again.
     */
    public void pauseApp() {
        logger.debug("pauseApp()");
        buddyStore.buddies = this.buddies;
        buddyStore.userData = (BuddyRecord) this.settings;
        buddyStore.saveRecords();
    }

    public final void splashScreenDone() {
        logger.debug("splashScreenDone()");
        // Shows the main menu, building it on first use. settings must be loaded by then because
        // the satellite row reads them.
        showScreen(1);
    }

    /**
     * Builds and shows the screen for an id. The ids follow the menu path: 4 is the buddy menu, 41
     * its list, 411 a buddy's details, 4111 that buddy's options. Most cases also store the id in
     * screenId, which commandAction switches on to route commands back. Several cases read the
     * screen being left (currentScreen), so they must run before it is replaced.
     */
    public final void showScreen(final int screenId) {
        logger.debug("initDisplay()");

        // Any id without its own case falls to default, shares case 1 and shows the main menu.
        switch (screenId) {
            case 0: {
                // The splash screen is given this MIDlet, and its timer starts before the screen
                // is shown.
                final Image image = BuddyLocator.loadImage("/splash2.png");
                currentScreen =
                    new SplashScreen("BuddyLocator", "Alex Example", this, image);
                ((SplashScreen) currentScreen).startTimer();
                break;
            }
            case 1:
            default:
                // The main menu is built once and reused, so its rows, its commands and the
                // statusItem and satelliteItem fields keep their state across visits. Status
                // changes update those two rows in place.
                if ( mainMenu == null) {
                    logger.debug("Initializing main display!");
                    final TextItem[] menuItems  = new TextItem[9];
                    // Status
                    statusItem =
                        new IconTextItem(12897494, smallFont,
                            0, 23, greyBallIcon);
                    // Starts as Offline to match trackingMode 0 on first start.
                    statusItem.setText("Status: Offline");
                    final MenuLabel label1 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label1.setLine1("Your status.");
                    label1.setLine2(null);
                    statusItem.setTooltip(label1);
                    menuItems[0] = statusItem;
                    // Satellite
                    satelliteItem =
                        new IconTextItem(12897494, smallFont,
                            0, 23,
                            BuddyLocator.loadImage("/icon_satellite_off.png"));
                    // Until a fix arrives, the satellite row shows the stored coordinates in
                    // parentheses. locationUpdated uses the same form for data not taken from the
                    // current fix.
                    satelliteItem.setText("(" +
                        Geo.formatCoordinates(
                        this.settings.latitude, this.settings.longitude) + ")");
                    final MenuLabel label2 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label2.setLine1("See detailed ");
                    label2.setLine2(" location info.");
                    satelliteItem.setTooltip(label2);
                    menuItems[1] = satelliteItem;
                    // Buddy list
                    IconTextItem icon =
                        new IconTextItem(12897494, smallFont,
                            0, 23,
                            BuddyLocator.loadImage("/icon_smiley.png"));
                    icon.setText("Buddy list");
                    final MenuLabel label3 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label3.setLine1("Check your");
                    label3.setLine2(" buddies' status.");
                    icon.setTooltip(label3);
                    menuItems[2] = icon;
                    // Your details
                    icon = new IconTextItem(12897494, smallFont,
                        0, 23,
                        BuddyLocator.loadImage("/icon_details.png"));
                    icon.setText("Your details");
                    final MenuLabel label4 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label4.setLine1("Your login info");
                    label4.setLine2(" and status.");
                    icon.setTooltip(label4);
                    menuItems[3] = icon;
                    // Map
                    icon = new IconTextItem(12897494, smallFont,
                        0, 23, mapIcon);
                    icon.setText("Map");
                    final MenuLabel label5 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label5.setLine1("See where");
                    label5.setLine2(" you are.");
                    icon.setTooltip(label5);
                    menuItems[4] = icon;
                    // Landmark list
                    icon = new IconTextItem(12897494, smallFont,
                        0, 23,
                        BuddyLocator.loadImage("/icon_landmark.png"));
                    icon.setText("Landmark list");
                    final MenuLabel label6 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label6.setLine1("Your stored");
                    label6.setLine2(" locations.");
                    icon.setTooltip(label6);
                    menuItems[5] = icon;
                    // Advanced
                    icon = new IconTextItem(12897494, smallFont,
                        0, 23,
                        BuddyLocator.loadImage("/icon_settings.png"));
                    icon.setText("Advanced");
                    final MenuLabel label7 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label7.setLine1("Application log");
                    label7.setLine2(" and more.");
                    icon.setTooltip(label7);
                    menuItems[6] = icon;
                    // Buddy messages
                    icon = new IconTextItem(12897494, smallFont,
                        0, 23, greenBallIcon);
                    icon.setText("Buddy messages");
                    menuItems[7] = icon;
                    // Exit
                    icon = new IconTextItem(12897494, smallFont,
                        0, 23,
                        BuddyLocator.loadImage("/icon_exit.png"));
                    icon.setText("Exit");
                    final MenuLabel label8 =
                        new MenuLabel(tooltipImage, tinyFont, 0);
                    label8.setLine1("Save settings");
                    label8.setLine2(" and exit.");
                    icon.setTooltip(label8);
                    menuItems[8] = icon;

                    final TitleBar title =
                        new TitleBar(10079487, boldFont,
                        0);
                    title.setTitle("BuddyLocator");

                    // commandAction recognises this canvas by identity (d == mainMenu), so no
                    // screenId is set on it.
                    mainMenu = new MenuCanvas(title, menuItems,
                        16777215, roadBackground);
                    logger.debug("Listdisplay created.");
                    // On the main menu, ITEM, OK and SCREEN select the current row and EXIT leaves
                    // the application.
                    mainMenu.addCommand(new Command("Select", Command.ITEM, 1));
                    mainMenu.addCommand(new Command("Exit", Command.EXIT, 1));
                    mainMenu.setCommandListener(this);
                }
                currentScreen = mainMenu;
                break;
            case 2: {
                // commandAction's case 2 matches these rows by text, so "Private", "Public" and
                // "Offline" must stay exactly as written here.
                final TextItem[] menuItems = new TextItem[3];
                IconTextItem icon =
                    new IconTextItem(12897494, smallFont,
                    0, 23, blueBallIcon);
                icon.setText("Private");
                final MenuLabel label1 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label1.setLine1("Noone else can see");
                label1.setLine2(" your location.");
                icon.setTooltip(label1);
                menuItems[0] = icon;
                icon = new IconTextItem(12897494, smallFont,
                    0, 23, greenBallIcon);
                icon.setText("Public");
                final MenuLabel label2 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label2.setLine1("Your buddies can");
                label2.setLine2(" see your location.");
                icon.setTooltip(label2);
                menuItems[1] = icon;
                icon = new IconTextItem(12897494, smallFont,
                    0, 23, greyBallIcon);
                icon.setText("Offline");
                final MenuLabel label3 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label3.setLine1("Location service");
                label3.setLine2(" is stopped.");
                icon.setTooltip(label3);
                menuItems[2] = icon;

                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont,
                    0);
                titleBar.setTitle("Select status");

                currentScreen =
                    new MenuCanvas(titleBar, menuItems,
                    16777215, roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Cancel",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 2;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 3: {
                // The location detail screen gets the last fix, which is null before the first
                // one, and the satellite row. locationUpdated pushes new fixes into it while it is
                // shown. Its own listener returns to the main menu on any command, so
                // commandAction never sees it.
                currentScreen =
                    new MapDisplay(smallFont, 16777215,
                    roadBackground, lastLocation, satelliteItem, tooltipImage,
                    smallFont);
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 3;
                ((MenuCanvas) currentScreen).setCommandListener(
                    new CommandListener() {
                    public void commandAction(Command c, Displayable d) {
                        // Back command
                        showScreen(1);
                    }
                });
                break;
            }
            case 4: {
                // This menu's commands come back to commandAction, where case 4 matches the row
                // texts by prefix: "Buddy list" opens 41 and "Add new buddy" opens 42.
                final TextItem[] menuItems = new TextItem[2];
                IconTextItem icon =
                    new IconTextItem(12897494, smallFont,
                    0, 23,
                    BuddyLocator.loadImage("/icon_smiley.png"));
                icon.setText("Buddy list");
                final MenuLabel label1 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label1.setLine1("See your buddies.");
                icon.setTooltip(label1);
                menuItems[0] = icon;
                icon = new IconTextItem(12897494, smallFont,
                    0, 23,
                    BuddyLocator.loadImage("/icon_add.png"));
                icon.setText("Add new buddy");
                final MenuLabel label2 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label2.setLine1("Let's you add a");
                label2.setLine2(" new buddy.");
                icon.setTooltip(label2);
                menuItems[1] = icon;

                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont,
                    0);
                titleBar.setTitle("Buddy list menu");

                currentScreen =
                    new MenuCanvas(titleBar, menuItems,
                    16777215, roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 4;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 41: {
                // The list shows the shared buddies vector. Its Details command reaches case 411,
                // which takes selectedIndex from this screen as an index into buddies.
                currentScreen =
                    new BuddyList(smallFont, 16777215,
                    roadBackground, tooltipImage, smallFont, buddies,
                    greenBallIcon, greyBallIcon);
                ((MenuCanvas) currentScreen).addCommand(new Command("Details",
                    Command.ITEM, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 41;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 5: {
                // The message list shows buddyMessages. Selecting goes to case 51, which reads the
                // selected message from this screen.
                currentScreen =
                    new MessageListScreen(smallFont,
                    16777215,
                    roadBackground, tooltipImage, smallFont, buddyMessages);
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 5;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 6: {
                // The five rows must stay in this order because YourDetailsListener picks the
                // field to edit by row index: 0 nick, 1 mood, 2 location name, 3 username, 4
                // password.
                final TextItem[] menuItems = new TextItem[5];
                IconTextItem icon =
                    new IconTextItem(12897494, smallFont,
                    0, 23, null);
                icon.setText(this.settings.nick);
                final MenuLabel label1 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label1.setLine1("Nick shown");
                label1.setLine2(" to buddies.");
                icon.setTooltip(label1);
                menuItems[0] = icon;

                icon = new IconTextItem(12897494, smallFont,
                    0, 23,
                    BuddyLocator.loadImage("/icon_smiley.png"));
                icon.setText(this.settings.mood);
                final MenuLabel label2 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label2.setLine1("Mood shown");
                label2.setLine2(" to buddies.");
                icon.setTooltip(label2);
                menuItems[1] = icon;

                icon = new IconTextItem(12897494, smallFont,
                    0, 23, mapIcon);
                icon.setText(this.settings.locationName);
                final MenuLabel label3 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label3.setLine1("Location name");
                label3.setLine2(" shown to buddies.");
                icon.setTooltip(label3);
                menuItems[2] = icon;

                icon = new IconTextItem(12897494, smallFont,
                    0, 23, blueBallIcon);
                icon.setText("Username: " +
                    this.settings.username);
                final MenuLabel label4 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label4.setLine1("Username you've");
                label4.setLine2(" registered with.");
                icon.setTooltip(label4);
                menuItems[3] = icon;

                icon = new IconTextItem(12897494, smallFont,
                    0, 23, blueBallIcon);
                // One star per password character, so a six-letter password shows as six stars.
                // settings.password must not be null here.
                String stars = new String();
                for (int i = 0; i < this.settings.password.length(); i++) {
                    stars += "*";
                }
                icon.setText("Password: " +
                    stars);
                final MenuLabel label5 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label5.setLine1("Password you've");
                label5.setLine2(" registered with.");
                icon.setTooltip(label5);
                menuItems[4] = icon;

                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont,
                    0);
                titleBar.setTitle("Your details");

                currentScreen =
                    new MenuCanvas(titleBar, menuItems,
                    16777215, roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Edit",
                    Command.ITEM, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 6;
                ((MenuCanvas) currentScreen).setCommandListener(
                    new YourDetailsListener(this));
                break;
            }
            case 7: {
                // The plain map opened from the main menu. Its screenId of 7 is what makes
                // commandAction send its Back to the main menu, and its thread is started before
                // the map is shown.
                final MapScreen display =
                    new MapScreen(this.settings, buddies);
                // commandAction routes a MapScreen's Back by the map's own screenId;
                // this value must match its case 7.
                display.screenId = 7;
                display.startThread();
                display.addCommand(new Command("Back", Command.BACK, 1));
                display.setCommandListener(this);
                currentScreen = display;
                break;
            }
            case 81:
                // The landmark list is cached. Renaming, removing and Back from the list set
                // landmarkListForm to null, so the next visit builds it again.
                if (this.landmarkListForm == null) {
                    this.landmarkListForm =
                        new LandmarkListForm(smallFont,
                        16777215,
                        roadBackground);
                    this.landmarkListForm.addCommand(
                        new Command("Details", Command.ITEM, 1));
                    this.landmarkListForm.addCommand(
                        new Command("Back", Command.BACK, 1));
                    this.landmarkListForm.screenId = 81;
                    this.landmarkListForm.setCommandListener(this);
                }
                currentScreen = this.landmarkListForm;
                break;
            case 8: {
                // LandmarkMenuListener handles this menu by row index, so "Landmark list" must
                // stay first and "Add this location" second.
                final TextItem[] menuItems = new TextItem[2];
                IconTextItem icon =
                    new IconTextItem(12897494, smallFont,
                    0, 23, landmarkIcon);
                icon.setText("Landmark list");
                final MenuLabel label1 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label1.setLine1("See your landmark");
                label1.setLine2(" collection.");
                icon.setTooltip(label1);
                menuItems[0] = icon;
                icon = new IconTextItem(12897494, smallFont,
                    0, 23,
                    BuddyLocator.loadImage("/icon_add.png"));
                icon.setText("Add this location");
                final MenuLabel label2 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label2.setLine1("Adds current location");
                label2.setLine2(" as landmark.");
                icon.setTooltip(label2);
                menuItems[1] = icon;

                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont,
                    0);
                titleBar.setTitle("Landmark menu");

                currentScreen =
                    new MenuCanvas(titleBar, menuItems,
                    16777215, roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 8;
                ((MenuCanvas) currentScreen).setCommandListener(
                    new LandmarkMenuListener(this));
                break;
            }
            case 9: {
                // commandAction's case 9 opens 91 to 94 by matching these row texts exactly.
                final TextItem[] items = new TextItem[4];
                IconTextItem icon =
                    new IconTextItem(12897494, smallFont,
                    0, 23, greenBallIcon);
                icon.setText("Registration");
                final MenuLabel label1 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label1.setLine1("Register with");
                label1.setLine2(" your e-mail.");
                icon.setTooltip(label1);
                items[0] = icon;
                // Log
                icon = new IconTextItem(12897494, smallFont,
                    0, 23, greenBallIcon);
                icon.setText("Log");
                final MenuLabel label3 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label3.setLine1("Application log");
                icon.setTooltip(label3);
                items[1] = icon;
                // Memory/net
                icon = new IconTextItem(12897494, smallFont,
                    0, 23, greenBallIcon);
                icon.setText("Memory/net usage");
                items[2] = icon;
                // About
                icon = new IconTextItem(12897494, smallFont,
                    0, 23, greenBallIcon);
                icon.setText("About BuddyLocator");
                final MenuLabel label5 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label5.setLine1("Details about");
                label5.setLine2(" this MIDlet.");
                icon.setTooltip(label5);
                items[3] = icon;

                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont,
                    0);
                titleBar.setTitle("Advanced");

                currentScreen =
                    new MenuCanvas(titleBar, items,
                    16777215, roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 9;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 42: {
                // Commands go to AddBuddyMenuListener. It passes the "Contact list" row back to
                // commandAction, whose case 42 opens 422; the other row opens a text box.
                final TextItem[] menuItems = new TextItem[2];
                IconTextItem icon =
                    new IconTextItem(12897494, smallFont,
                    0, 23, greenBallIcon);
                icon.setText("Enter manually");
                final MenuLabel label1 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label1.setLine1("Enter username");
                label1.setLine2(" manually.");
                icon.setTooltip(label1);
                menuItems[0] = icon;
                icon = new IconTextItem(12897494, smallFont,
                    0, 23, greenBallIcon);
                icon.setText("Contact list");
                menuItems[1] = icon;

                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont,
                    0);
                titleBar.setTitle("Add buddy");

                currentScreen =
                    new MenuCanvas(titleBar, menuItems,
                    16777215, roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 42;
                ((MenuCanvas) currentScreen).setCommandListener(
                    new AddBuddyMenuListener(this));
                break;
            }
            case 422: {
                // The Add... command reaches case 4221, which needs this screen to still be
                // currentScreen so it can read the chosen contact.
                currentScreen =
                    new ContactListScreen(smallFont,
                    16777215,
                    roadBackground, tooltipImage, smallFont);
                ((MenuCanvas) currentScreen).addCommand(new Command("Add...",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Cancel",
                    Command.CANCEL, 1));
                ((MenuCanvas) currentScreen).screenId = 422;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 4221: {
                // The contact comes from the contact list being left. A missing or empty id makes
                // the method return early, before currentScreenId and the display are updated, so
                // the contact list stays on screen.
                String contactId = null;
                String contactName = null;
                if (currentScreen instanceof ContactListScreen) {
                    contactId =
                        ((ContactListScreen) currentScreen).getSelectedContactId();
                    contactName =
                        ((ContactListScreen) currentScreen).getSelectedContactName();
                }
                if (contactId == null || "".equals(contactId)) {
                    logger.error("Contact id is invalid: [" + contactId +
                        "]. Unable to display contact details.");
                    return;
                }
                currentScreen =
                    new ContactItemList(smallFont,
                    16777215,
                    roadBackground, tooltipImage, smallFont, contactId,
                    contactName);
                ((MenuCanvas) currentScreen).addCommand(new Command("Add",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.CANCEL, 1));
                ((MenuCanvas) currentScreen).screenId = 4221;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 411: {
                // The buddy comes from the screen being left. A detail screen rebuilds itself for
                // the same buddy, which handleServerResponse uses to refresh it, and a buddy menu
                // comes here on Back. Any other screen is taken to be the buddy list, whose
                // selectedIndex indexes buddies; for example, index 2 is the third element.
                Waypoint item = null;
                if (currentScreen instanceof BuddyDetailScreen) {
                    item = ((BuddyDetailScreen) currentScreen).profile;
                }
                else if (currentScreen instanceof BuddyMenu) {
                    item = ((BuddyMenu) currentScreen).buddy;
                }
                else {
                    final int selectedElement =
                        ((MenuCanvas) currentScreen).selectedIndex;
                    item = (Waypoint) this.buddies.elementAt(selectedElement);
                }
                currentScreen =
                    new BuddyDetailScreen(smallFont,
                    16777215,
                    roadBackground, item, tooltipImage, smallFont,
                    this.settings);
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Options",
                    Command.ITEM, 1));
                ((MenuCanvas) currentScreen).screenId = 411;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 4111: {
                // The buddy comes from its detail screen (Options) or from the buddy map (Back
                // from 41111). Any other current screen fails the MapScreen cast with a
                // ClassCastException.
                Waypoint item;
                if (currentScreen instanceof BuddyDetailScreen) {
                    item = ((BuddyDetailScreen) currentScreen).profile;
                }
                else {
                    item = ((MapScreen) currentScreen).buddy;
                }
                currentScreen =
                    new BuddyMenu(smallFont,
                    16777215,
                    roadBackground, item, tooltipImage, smallFont);
                ((MenuCanvas) currentScreen).screenId = 4111;
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.ITEM, 1));
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 8111: {
                // The landmark and its removable flag come from its row screen (Options) or from
                // the landmark map (Back from 81111), so the flag survives the round trip through
                // the map.
                Landmark item = null;
                boolean removableLandmark = true;
                if (currentScreen instanceof LandmarkRow) {
                    item = ((LandmarkRow) currentScreen).landmark;
                    removableLandmark = ((LandmarkRow) currentScreen).removable;
                }
                else {
                    item = ((MapScreen) currentScreen).landmark;
                    removableLandmark = ((MapScreen) currentScreen).removable;
                }
                currentScreen =
                    new LandmarkMenu(smallFont,
                    16777215,
                    roadBackground, item, tooltipImage, smallFont,
                    removableLandmark);
                ((MenuCanvas) currentScreen).screenId = 8111;
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Select",
                    Command.ITEM, 1));
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 811: {
                // Reached from the landmark list (Details) or from the landmark menu (Back). A
                // list row that is not a LandmarkItem, or any other screen, returns early, before
                // currentScreenId or the display changes.
                Landmark item = null;
                boolean removableLandmark = true;
                if (currentScreen instanceof LandmarkListForm) {
                    final TextItem selectedItem =
                        ((LandmarkListForm) currentScreen).
                        getCurrentItem();
                    if (!(selectedItem instanceof LandmarkItem)) {
                        // The selected item is not a landmark.
                        return;
                    }
                    item = ((LandmarkItem) selectedItem).landmark;
                    removableLandmark = ((LandmarkItem) selectedItem).removable;
                }
                else if (currentScreen instanceof LandmarkMenu) {
                    item = ((LandmarkMenu) currentScreen).landmark;
                    removableLandmark = ((LandmarkMenu) currentScreen).removable;
                }
                else {
                    // Not coming from a landmark screen.
                    return;
                }
                currentScreen =
                    new LandmarkRow(smallFont,
                    16777215,
                    roadBackground, item, tooltipImage, smallFont,
                    this.settings, removableLandmark);
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Options",
                    Command.ITEM, 1));
                ((MenuCanvas) currentScreen).screenId = 811;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 321: {
                // pendingLandmark must already hold the landmark built by the add dialog.
                currentScreen =
                    new LocationForm(smallFont,
                    16777215,
                    roadBackground, pendingLandmark,
                    BuddyLocator.tooltipImage, smallFont);
                ((MenuCanvas) currentScreen).addCommand(new Command("Add",
                    Command.OK, 1));
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 321;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 41111: {
                // Reached only from the buddy menu's "See map", so currentScreen must be that
                // BuddyMenu. The map gets that buddy and the whole list, and screenId 41111 routes
                // its Back to 4111.
                final Waypoint item = ((BuddyMenu) currentScreen).buddy;
                final MapScreen display =
                    new MapScreen(item, this.settings, buddies);
                display.screenId = 41111;
                display.startThread();
                display.addCommand(new Command("Back", Command.BACK, 1));
                display.setCommandListener(this);
                currentScreen = display;
                break;
            }
            case 81111: {
                // Reached only from the landmark menu's "See map". The map gets the landmark, the
                // static landmark list and the removable flag, and screenId 81111 routes its Back
                // to 8111, which reads them back from the map.
                final Landmark item = ((LandmarkMenu) currentScreen).landmark;
                final MapScreen display =
                    new MapScreen(item, this.settings,
                    LandmarkListForm.landmarks,
                    ((LandmarkMenu) currentScreen).removable);
                display.screenId = 81111;
                display.startThread();
                display.addCommand(new Command("Back", Command.BACK, 1));
                display.setCommandListener(this);
                currentScreen = display;
                break;
            }
            case 81112: {
                final Landmark landmark = ((LandmarkMenu) currentScreen).landmark;
                // The rename box starts with the current name. OK with non-empty text renames the
                // landmark, saves it through LandmarkMenu.updateLandmark and drops the cached
                // list; Cancel or an empty name changes nothing. Either way the landmark list is
                // shown.
                final TextBox box =
                    new TextBox("Set name", landmark.getName(), 200, TextField.ANY);
                box.addCommand(new Command("OK", Command.OK, 1));
                box.addCommand(new Command("Cancel", Command.CANCEL, 1));
                box.setCommandListener(new CommandListener() {
                    public void commandAction(Command c, Displayable d) {
                        if (c.getCommandType() == Command.OK &&
                            box.getString() != null && !"".equals(box.getString())) {
                            landmark.setName(box.getString());
                            LandmarkMenu.updateLandmark(landmark);
                            landmarkListForm = null;
                        }
                        showScreen(81);
                    }
                });
                currentScreen = box;
                break;
            }
            case 51: {
                final LogRecord message;
                // Only a message list with a selected message opens the message view. Otherwise
                // currentScreen stays as it is and is shown again.
                if (currentScreen instanceof MessageListScreen &&
                    (message = ((MessageListScreen) currentScreen).
                    getSelectedMessage()) != null) {
                    // The title is the sender's nick, or the username when the nick is null or
                    // empty.
                    String category = message.senderNick;
                    if (category == null || "".equals(category)) {
                        category = message.senderUsername;
                    }
                    final TitleBar titleBar =
                        new TitleBar(12829635, boldFont,
                        0);
                    titleBar.setTitle(category);
                    final LogStore display =
                        new LogStore(51,
                        roadBackground, titleBar);
                    // The body is three labelled lines, with the message text on the line after
                    // "Message:".
                    display.setMessage(
                        "From: " +
                        message.senderUsername +
                        "\nSent: " +
                        DateFormatter.formatDate(message.timestamp) +
                        "\nMessage:\n" +
                        message.text);
                    display.addCommand(new Command("Options", Command.SCREEN, 1));
                    display.addCommand(new Command("Back", Command.BACK, 1));
                    display.setCommandListener(this);
                    currentScreen = display;
                }
                break;
            }
            case 91: {
                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont, 0);
                titleBar.setTitle("Registration");
                // The id passed to LogStore is what commandAction's LogStore branch switches on:
                // 51 for a message, and 91 and 94 for these text pages.
                final LogStore display =
                    new LogStore(91,
                    roadBackground, titleBar);
                display.setMessage(
                    "Currently you need to go to http://buddylocator.example/gps/ to register as a user to be able to share location data with your buddies."
                );
                display.addCommand(new Command("Back", Command.BACK, 1));
                display.setCommandListener(this);
                currentScreen = display;
                break;
            }

            case 92: {
                // One row per logger line; an empty log gives a menu with no rows.
                final String[] logLines = logger.getLines();
                final TextItem[] menuItems = new TextItem[logLines.length];
                for (int i = 0; i < logLines.length; i++) {
                    IconTextItem icon = new IconTextItem(12897494, smallFont, 0, 23, blueBallIcon);
                    icon.setText(logLines[i]);
                    menuItems[i] = icon;
                }
                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont, 0);
                titleBar.setTitle("Log");
                currentScreen =
                    new MenuCanvas(titleBar, menuItems, 16777215,
                    roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 92;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 93: {
                final TextItem[] menuItems = new TextItem[5];
                final Runtime runtime = Runtime.getRuntime();
                // Free memory is read before and after System.gc(), so the first two rows differ
                // by what the collection freed. For example, 120000 bytes then 300000 bytes means
                // 180000 bytes were reclaimed.
                final long free1 = runtime.freeMemory();
                System.gc();
                final long free2 = runtime.freeMemory();
                final long max = runtime.totalMemory();
                final IconTextItem icon1 = new IconTextItem(12897494, smallFont, 0, 23, blueBallIcon);
                icon1.setText("Free 1: " + SizeFormatter.formatSize(free1));
                final MenuLabel label1 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label1.setLine1("Free memory");
                label1.setLine2(" before gc.");
                icon1.setTooltip(label1);
                menuItems[0] = icon1;

                final IconTextItem icon2 = new IconTextItem(12897494, smallFont, 0, 23, blueBallIcon);
                icon2.setText("Free 2: " + SizeFormatter.formatSize(free2));
                final MenuLabel label2 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label2.setLine1("Free memory");
                label2.setLine2(" after gc.");
                icon2.setTooltip(label2);
                menuItems[1] = icon2;

                final IconTextItem icon3 = new IconTextItem(12897494, smallFont, 0, 23, blueBallIcon);
                icon3.setText("Max: " + SizeFormatter.formatSize(max));
                final MenuLabel label3 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label3.setLine1("Total memory");
                label3.setLine2(" in the JVM.");
                icon3.setTooltip(label3);
                menuItems[2] = icon3;

                final IconTextItem icon4 = new IconTextItem(12897494, smallFont, 0, 23, blueBallIcon);
                // The traffic counters are static fields of ExternalLocationThread, so they can be
                // read even when no poller is running.
                icon4.setText("Data received: " + SizeFormatter.formatSize(ExternalLocationThread.charsReceived));
                final MenuLabel label4 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label4.setLine1("Without map");
                label4.setLine2("  download.");
                icon4.setTooltip(label4);
                menuItems[3] = icon4;

                final IconTextItem icon5 = new IconTextItem(12897494, smallFont, 0, 23, blueBallIcon);
                icon5.setText("Data sent: " + SizeFormatter.formatSize(ExternalLocationThread.charsSent));
                final MenuLabel label5 =
                    new MenuLabel(tooltipImage, tinyFont, 0);
                label5.setLine1("Without map");
                label5.setLine2("  download.");
                icon5.setTooltip(label5);
                menuItems[4] = icon5;

                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont, 0);
                titleBar.setTitle("Memory/net usage");
                currentScreen =
                    new MenuCanvas(titleBar, menuItems, 16777215,
                    roadBackground);
                ((MenuCanvas) currentScreen).addCommand(new Command("Back",
                    Command.BACK, 1));
                ((MenuCanvas) currentScreen).screenId = 93;
                ((MenuCanvas) currentScreen).setCommandListener(this);
                break;
            }
            case 94: {
                final TitleBar titleBar =
                    new TitleBar(12829635, boldFont, 0);
                titleBar.setTitle("About BuddyLocator");
                final LogStore display =
                    new LogStore(94,
                    roadBackground, titleBar);
                display.setMessage(
                    "BuddyLocator\n" +
                    "Version: 0.94\n" +
                    "Vendor: Alex Example\n" +
                    "More information:\n" +
                    "http://buddylocator.example/gps\n" +
                    "\n" +
                    "Maps are served by J2MEMap\n" +
                    "(http://j2memap.fenvatro.net/)."
                );
                display.addCommand(new Command("Back", Command.BACK, 1));
                display.setCommandListener(this);
                currentScreen = display;
                break;
            }
        }

        // Reached after every case that breaks, including case 51 with no message selected, so the
        // id can change while the old screen is shown again. Cases 811 and 4221 return early and
        // skip this.
        currentScreenId = screenId;
        logger.debug("Setting new display:" + currentScreen);
        display.setCurrent(currentScreen);
    }

    /**
     * Returns null after logging when the resource cannot be read as an image. Callers store the
     * result as an icon without checking it.
     */
    public static Image loadImage(String resourceName) {
        Image targetImage = null;
        try {
            targetImage = Image.createImage(BuddyLocator.class.getResourceAsStream(resourceName));
            logger.debug("Image [" + resourceName + "] created.");
        }
        catch (IOException ioe) {
            logger.info("IOException while loading image [" + resourceName + "].", ioe);
        }
        return targetImage;
    }

    /**
     * The main menu is checked by identity first; other screens by type, most specific first,
     * because LandmarkListForm, BuddyList and the other list screens are checked by their own type
     * before the generic MenuCanvas branch, which switches on screenId.
     */
    public void commandAction(Command c, Displayable d) {
        logger.debug("Command:" +
            "label=" + c.getLabel() + ", " +
            "display=" + d.getClass().getName());
        /*
         * Main menu.
         */
        if (d == mainMenu) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN: {
                    // The status and satellite rows are matched by identity because their texts
                    // change at run time; the other rows are matched by their fixed text.
                    final TextItem textItem = mainMenu.getCurrentItem();
                    final String label = textItem.text;

                    // Were we interested in updating status
                    if (textItem == statusItem) {
                        showScreen(2);
                        return;
                    }

                    // Were we interested in the location details
                    if (textItem == satelliteItem) {
                        showScreen(3);
                        return;
                    }

                    if ("Map".equals(label)) {
                        showScreen(7);
                        return;
                    }

                    if ("Buddy list".equals(label)) {
                        showScreen(4);
                        return;
                    }

                    if ("Buddy messages".equals(label)) {
                        showScreen(5);
                        return;
                    }

                    if ("Your details".equals(label)) {
                        showScreen(6);
                        return;
                    }

                    if ("Landmark list".equals(label)) {
                        showScreen(8);
                        return;
                    }

                    // Exit saves data and stops the workers through destroyApp, then tells the
                    // platform the MIDlet is gone. A state change exception is only logged.
                    if ("Exit".equals(label)) {
                        try {
                            // Saves data and stops background threads.
                            destroyApp(true);
                        }
                        catch (MIDletStateChangeException e) {
                            logger.info("Got MIDletStateChangeException when trying to exit MIDlet.", e);
                        }
                        logger.info("See you!");
                        this.notifyDestroyed();
                        return;
                    }

                    // Advanced opens 9; a row whose label matches none of these leaves the menu as
                    // it is.
                    if ("Advanced".equals(label)) {
                        showScreen(9);
                    }

                    break;
                }
                // The Exit command leaves the same way as the Exit row.
                case Command.EXIT: {
                    try {
                        // Saves data and stops background threads.
                        destroyApp(true);
                    }
                    catch (MIDletStateChangeException e) {
                        logger.info("Got MIDletStateChangeException when trying to exit MIDlet.", e);
                    }
                    logger.info("See you!");
                    this.notifyDestroyed();
                    return;
                }
            }
            return;
        }

        // Any selection opens 811, which reads the current row. Back opens the landmark menu and
        // drops the cached list so it is rebuilt next time.
        if (d instanceof LandmarkListForm) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    showScreen(811);
                    break;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(8);
                    this.landmarkListForm = null;
                    break;
            }
            return;
        }

        if (d instanceof LocationForm) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    // The form is run as a Runnable on a new thread, so its run method does not
                    // block this command handler.
                    new Thread((Runnable) d).start();
                    // A proximity watcher is stopped and replaced with a fresh one only if one is
                    // running. This happens while holding the old watcher's lock, the same lock
                    // proximityEvent takes.
                    if (this.proximityWatcher != null) {
                        synchronized(this.proximityWatcher) {
                            this.proximityWatcher.stopProximityListening();
                            this.proximityWatcher = null;
                            this.proximityWatcher =
                                new LandmarkProximityThread(this);
                            this.proximityWatcher.start();
                        }
                    }
                    // The pending landmark is cleared once the form has been started with it.
                    pendingLandmark = null;
                    showScreen(81);
                    break;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(8);
                    break;
            }
            return;
        }

        if (d instanceof LandmarkRow) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    showScreen(8111);
                    return;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(81);
                    break;
            }
            return;
        }

        if (d instanceof LandmarkMenu) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    // Rows are matched by text. "See map" opens 81111 and "Rename" opens 81112.
                    // "Remove" runs the menu as a Runnable on a new thread, drops the cached list
                    // and replaces a running proximity watcher the same way the location form
                    // does.
                    final LandmarkMenu menu = (LandmarkMenu) d;
                    final TextItem selectedItem = menu.getCurrentItem();
                    if (selectedItem == null) {
                        return;
                    }
                    final String label = selectedItem.text;
                    if ("See map".equals(label)) {
                        showScreen(81111);
                        break;
                    }
                    if ("Rename".equals(label)) {
                        showScreen(81112);
                        break;
                    }
                    if ("Remove".equals(label)) {
                        new Thread((Runnable) menu).start();
                        this.landmarkListForm = null;
                        if (this.proximityWatcher != null) {
                            synchronized(this.proximityWatcher) {
                                this.proximityWatcher.stopProximityListening();
                                this.proximityWatcher = null;
                                this.proximityWatcher =
                                    new LandmarkProximityThread(this);
                                this.proximityWatcher.start();
                            }
                        }
                        showScreen(81);
                    }
                    return;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(811);
                    break;
            }
            return;
        }

        // Add... opens the chosen contact's items (4221); Cancel or Back returns to the add-buddy
        // menu (42).
        if (d instanceof ContactListScreen) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    showScreen(4221);
                    return;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(42);
                    break;
            }
            return;
        }

        if (d instanceof ContactItemList) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    final ContactItemList list = (ContactItemList) d;
                    final TextItem item = list.getCurrentItem();
                    // The buddy is built from the contact's name and the selected row's text; a
                    // null or empty row adds nothing. Both Add and Back return to the contact
                    // list.
                    final String userName = list.contactName;
                    final String number = item == null ? null : item.text;
                    if (number != null && !"".equals(number)) {
                        synchronized (buddies) {
                            buddies.addElement(new Waypoint(userName, number));
                            final Alert alert = new Alert("Added");
                            alert.setString("User has been added to your buddy list.");
                            alert.setType(AlertType.CONFIRMATION);
                            Display.getDisplay(this).setCurrent(alert, currentScreen);
                        }
                    }
                    showScreen(422);
                    return;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(422);
                    break;
            }
            return;
        }

        if (d instanceof BuddyList) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    // selectedIndex is read from currentScreen, which is this list. A value below
                    // zero means no row is selected, and the list stays.
                    final int selectedElement =
                            ((MenuCanvas) currentScreen).selectedIndex;
                    if (selectedElement < 0) {
                        break;
                    }
                    showScreen(411);
                    return;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(4);
                    break;
            }
            return;
        }

        if (d instanceof BuddyDetailScreen) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    // Options opens the buddy menu and Back opens the list; the buddy menu takes
                    // its buddy from this screen.
                    showScreen(4111);
                    return;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(41);
                    break;
            }
            return;
        }

        // The buddy menu matches "See map" and "Remove" by text. A null current item does nothing.
        if (d instanceof BuddyMenu) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.OK:
                case Command.SCREEN:
                    final BuddyMenu menu = (BuddyMenu) d;
                    final TextItem selectedItem = menu.getCurrentItem();
                    if (selectedItem == null) {
                        return;
                    }
                    final String label = selectedItem.text;
                    if ("See map".equals(label)) {
                        showScreen(41111);
                        break;
                    }
                    if ("Remove".equals(label)) {
                        // Remove takes the buddy out of the shared vector under its lock and out
                        // of the store, then shows the buddy list.
                        final Waypoint item = menu.buddy;
                        synchronized (buddies) {
                            buddies.removeElement(item);
                        }
                        this.buddyStore.deleteBuddy(item);
                        final Alert alert = new Alert("Removed");
                        alert.setString("User has been removed from your buddy list.");
                        alert.setType(AlertType.CONFIRMATION);
                        Display.getDisplay(this).setCurrent(alert, currentScreen);
                        showScreen(41);
                    }
                    return;
                case Command.CANCEL:
                case Command.BACK:
                    showScreen(411);
                    break;
            }
            return;
        }

        if (d instanceof LogStore) {
            // Text pages are routed by the id given to their LogStore. 51 is a message view and
            // goes back towards the message list; 91 and 94 return to the Advanced menu.
            switch (((LogStore) d).screenId) {
                case 51: {
                    switch (c.getCommandType()) {
                        case Command.ITEM:
                        case Command.OK:
                        case Command.SCREEN:
                            showScreen(511);
                            // falls through to the message list
                        case Command.CANCEL:
                        case Command.BACK:
                            showScreen(5);
                            break;
                        default:
                            return;
                    }
                    break;
                }
                case 91:
                case 94:
                    showScreen(9);
                    return;
            }
            return;
        }

        if (d instanceof MapScreen) {
            final MapScreen screen = (MapScreen) d;
            // Map screens are routed by screenId, set when the map was opened, so Back returns
            // to the screen that opened it.
            switch (screen.screenId) {
                case 7: {
                    switch (c.getCommandType()) {
                        case Command.CANCEL:
                        case Command.BACK:
                            // Each map Back calls refresh, and ends the map's loading, before
                            // leaving; the next map starts its own.
                            screen.refresh();
                            screen.stopLoading();
                            showScreen(1);
                            break;
                        default:
                            return;
                    }
                    break;
                }
                case 41111: {
                    switch (c.getCommandType()) {
                        case Command.CANCEL:
                        case Command.BACK:
                            screen.refresh();
                            screen.stopLoading();
                            showScreen(4111);
                            break;
                        default:
                            return;
                    }
                    break;
                }
                case 81111: {
                    switch (c.getCommandType()) {
                        case Command.CANCEL:
                        case Command.BACK:
                            screen.refresh();
                            screen.stopLoading();
                            showScreen(8111);
                            break;
                        default:
                            return;
                    }
                    break;
                }
            }
            return;
        }

        /*
         * Generic menu screens, dispatched on their screen id.
         */
        if (d instanceof MenuCanvas) {
            logger.debug("instanceof ListDisplay");
            final MenuCanvas display = (MenuCanvas) d;
            // Other MenuCanvas screens are told apart by the screenId that showScreen set when it
            // built them. Screens with their own listeners never reach here.
            switch (display.screenId) {
                case 2: {
                    switch (c.getCommandType()) {
                        case Command.ITEM:
                        case Command.OK:
                        case Command.SCREEN: {
                            final TextItem textItem = display.getCurrentItem();
                            if (textItem == null) {
                                break;
                            }

                            // Status options
                            if ("Private".equals(textItem.text)) {
                                statusItem.icon =
                                    BuddyLocator.blueBallIcon;
                                statusItem.setText("Status: Private");
                                setTrackingMode(1);
                            }
                            else if ("Public".equals(textItem.text)) {
                                statusItem.icon =
                                    BuddyLocator.greenBallIcon;
                                statusItem.setText("Status: Public");
                                setTrackingMode(2);
                            }
                            else if ("Offline".equals(textItem.text)) {
                                // For Offline, the workers are stopped first and then the rows are
                                // reset.
                                setTrackingMode(0);
                                statusItem.icon =
                                    BuddyLocator.greyBallIcon;
                                statusItem.setText("Status: Offline");
                                satelliteItem.setText("(" +
                                    Geo.formatCoordinates(
                                    settings.latitude, settings.longitude) +
                                    ")");
                                satelliteItem.icon =
                                    BuddyLocator.loadImage("/icon_satellite_off.png");
                            }
                            showScreen(1);
                            break;
                        }
                        case Command.CANCEL:
                        case Command.BACK:
                            showScreen(1);
                            break;
                    }
                    break;
                }
                case 4: {
                    switch (c.getCommandType()) {
                        case Command.ITEM:
                        case Command.OK:
                        case Command.SCREEN: {
                            final TextItem textItem = display.getCurrentItem();
                            if (textItem == null) {
                                break;
                            }
                            final String text = textItem.text;
                            if (text == null) {
                                break;
                            }
                            // Rows are matched by prefix here, so extra text after "Buddy list" or
                            // "Add new buddy" still matches.
                            if (text.startsWith("Buddy list")) {
                                showScreen(41);
                                break;
                            }
                            if (text.startsWith("Add new buddy")) {
                                showScreen(42);
                                break;
                            }
                            break;
                        }
                        case Command.CANCEL:
                        case Command.BACK:
                            showScreen(1);
                            break;
                    }
                    break;
                }
                // Selecting in the message list opens 51, which reads the selected message; Back
                // returns to the main menu.
                case 5: {
                    switch (c.getCommandType()) {
                        case Command.ITEM:
                        case Command.OK:
                        case Command.SCREEN: {
                            showScreen(51);
                            break;
                        }
                        case Command.CANCEL:
                        case Command.BACK:
                            showScreen(1);
                            break;
                    }
                    break;
                }
                case 9: {
                    switch (c.getCommandType()) {
                        case Command.ITEM:
                        case Command.OK:
                        case Command.SCREEN: {
                            final TextItem textItem = display.getCurrentItem();
                            if (textItem == null) {
                                break;
                            }
                            final String text = textItem.text;
                            if (text == null) {
                                break;
                            }
                            // Only Back leaves this menu, for the main menu. The texts tested here
                            // must match the rows built by showScreen case 9.
                            if ("Registration".equals(text)) {
                                showScreen(91);
                                break;
                            }
                            if ("Log".equals(text)) {
                                showScreen(92);
                                break;
                            }
                            if ("Memory/net usage".equals(text)) {
                                showScreen(93);
                                break;
                            }
                            if ("About BuddyLocator".equals(text)) {
                                showScreen(94);
                                break;
                            }
                            break;
                        }
                        case Command.BACK:
                            showScreen(1);
                            break;
                    }
                    break;
                }
                case 42:
                    switch (c.getCommandType()) {
                        case Command.ITEM:
                        case Command.OK:
                        case Command.SCREEN: {
                            final TextItem textItem = display.getCurrentItem();
                            if (textItem == null) {
                                break;
                            }
                            final String text = textItem.text;
                            if (text == null) {
                                break;
                            }
                            // AddBuddyMenuListener hands the contact list row on to here.
                            if (text.startsWith("Contact list")) {
                                showScreen(422);
                                break;
                            }
                            break;
                        }
                        case Command.CANCEL:
                        case Command.BACK:
                            showScreen(4);
                            break;
                    }
                    break;
                // The log and memory screens react only to Cancel and Back, and both return to the
                // Advanced menu.
                case 92:
                case 93:
                    switch (c.getCommandType()) {
                        case Command.CANCEL:
                        case Command.BACK:
                            showScreen(9);
                            break;
                    }
                    break;
            }
        }
    }

    public final void setTrackingMode(int mode) {
        // Going to 0 acts only from 1 or 2 and stops whichever of the three workers exist. Going
        // from 0 to 0 does nothing.
        if (mode == 0 &&
            (this.trackingMode == 1 ||
            this.trackingMode == 2)) {
            if (this.proximityWatcher != null) {
                logger.debug("Stopping proximity listener...");
                this.proximityWatcher.stopProximityListening();
                this.proximityWatcher = null;
            }
            if (this.locationUpdater != null) {
                this.locationUpdater.stopLocationListener();
                this.locationUpdater = null;
            }
            if (this.locationPoller != null) {
                this.locationPoller.cancel();
                this.locationPoller = null;
            }
        }
        else if (mode == 1) {
            // Going from 2 to 1 cancels only the poller, leaving the location updater and
            // proximity watcher running. Going from 1 to 1 passes both tests and changes nothing.
            if (this.trackingMode == 2) {
                if (this.locationPoller != null) {
                    this.locationPoller.cancel();
                    this.locationPoller = null;
                }
            }
            else if (this.trackingMode == 0) {
                // Going from 0 to 1 starts the location updater and the proximity watcher,
                // stopping any leftover instance of each first.
                if (this.locationUpdater != null) {
                    this.locationUpdater.stopLocationListener();
                    this.locationUpdater = null;
                }
                this.locationUpdater = new LocationUpdater(this);
                this.locationUpdater.start();
                if (this.proximityWatcher != null) {
                    this.proximityWatcher.stopProximityListening();
                    this.proximityWatcher = null;
                }
                this.proximityWatcher =
                    new LandmarkProximityThread(this);
                this.proximityWatcher.start();
            }
        }
        else if (mode == 2) {
            // Going from 0 to 2 starts all three workers: the poller, the location updater and the
            // proximity watcher.
            if (this.trackingMode == 0) {
                if (this.locationPoller != null) {
                    this.locationPoller.cancel();
                    this.locationPoller = null;
                }
                // The poller period is settings.pollInterval times 1000; for example, 30 gives
                // 30000. The poller receives the shared buddies vector.
                this.locationPoller =
                    new ExternalLocationThread(this, 1000 *
                    this.settings.pollInterval, this.settings, this.buddies);
                this.locationPoller.start();
                if (this.locationUpdater != null) {
                    this.locationUpdater.stopLocationListener();
                    this.locationUpdater = null;
                }
                this.locationUpdater = new LocationUpdater(this);
                this.locationUpdater.start();
                if (this.proximityWatcher != null) {
                    this.proximityWatcher.stopProximityListening();
                    this.proximityWatcher = null;
                }
                this.proximityWatcher =
                    new LandmarkProximityThread(this);
                this.proximityWatcher.start();
            }
            else if (this.trackingMode == 1) {
                // Going from 1 to 2 only adds the poller, because the updater and the watcher are
                // already running. Going from 2 to 2 does nothing.
                if (this.locationPoller != null) {
                    this.locationPoller.cancel();
                    this.locationPoller = null;
                }
                this.locationPoller =
                    new ExternalLocationThread(this, 1000 *
                    this.settings.pollInterval, this.settings, this.buddies);
                this.locationPoller.start();
            }
        }
        // The new mode is stored last because every branch above compares against the old one. An
        // unknown mode such as 3 starts or stops nothing but is still stored.
        this.trackingMode = mode;
    }

    public void locationUpdated(LocationProvider provider, Location location) {
        // An invalid location is ignored entirely, with no change to text, icon or display.
        if (!location.isValid()) {
            return;
        }
        final QualifiedCoordinates qc =
            location.getQualifiedCoordinates();
        final double latitude = qc.getLatitude();
        final double longitude = qc.getLongitude();
        final double accuracy =
            location.getQualifiedCoordinates().getHorizontalAccuracy();

        String text = null;
        // With NaN coordinates, lastLocation and settings keep their old values. The text shows
        // the last proximity name when the previous fix was under 50 m from that point, and
        // otherwise the stored coordinates. Both are in parentheses, as elsewhere for data not
        // taken from the current fix.
        if (Double.isNaN(latitude) ||
            Double.isNaN(longitude)) {
            logger.info("Loc is valid, but lat. or long. is NaN.");
            if (this.lastPlaceName != null &&
                this.proximityCoordinates != null &&
                this.lastLocation != null &&
                this.lastLocation.getQualifiedCoordinates().distance(this.proximityCoordinates) < 50) {
                text = "(" + this.lastPlaceName + ")";
            }
            else {
                text = "(" +
                    Geo.formatCoordinates(
                    this.settings.latitude, this.settings.longitude) +
                    ")";
            }
        }
        else {
            // A usable fix becomes lastLocation and is copied into settings. It is therefore saved
            // on pause and exit, and the main menu shows it when next built.
            this.lastLocation = location;
            this.settings.latitude = latitude;
            this.settings.longitude = longitude;
            this.settings.accuracy = accuracy;
            // Coordinates.distance gives metres. A fix 30 m from the last proximity point shows
            // the landmark name, and one 80 m away shows coordinates.
            if (this.lastPlaceName != null &&
                this.proximityCoordinates != null &&
                qc.distance(this.proximityCoordinates) < 50) {
                text = this.lastPlaceName;
            }
            else {
                text = Geo.formatCoordinates(
                    this.settings.latitude, this.settings.longitude);
            }
        }
        satelliteItem.setText(text);

        // Update satellite icon.
        switch (provider.getState()) {
            case LocationProvider.AVAILABLE:
                satelliteItem.icon = satelliteIcon;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                satelliteItem.icon =
                    BuddyLocator.loadImage("/icon_satellite_off.png");
                break;
            case LocationProvider.OUT_OF_SERVICE:
                satelliteItem.icon =
                    BuddyLocator.loadImage("/icon_satellite_off.png");
                break;
        }

        // Make sure to update UI.
        if (mainMenu == currentScreen) {
            mainMenu.repaint();
        }
        else if (currentScreen instanceof MapDisplay) {
            ((MapDisplay) currentScreen).updateLocation(this.lastLocation, satelliteItem);
        }
        else if (currentScreen instanceof MapScreen && this.lastLocation != null) {
            ((MapScreen) currentScreen).recenter(
                this.lastLocation.getQualifiedCoordinates().getLatitude(),
                this.lastLocation.getQualifiedCoordinates().getLongitude());
        }
    }

    public void providerStateChanged(LocationProvider provider, int newstate) {
        // Only the two unavailable states change the icon. AVAILABLE is just logged, and the
        // satellite icon is set again on the next locationUpdated.
        switch (newstate) {
            case LocationProvider.AVAILABLE:
                logger.info("Provider state: AVAILABLE.");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                logger.info("Provider state: TEMPORARILY UNAVAILABLE.");
                satelliteItem.icon =
                    BuddyLocator.loadImage("/icon_satellite_off.png");
                break;
            case LocationProvider.OUT_OF_SERVICE:
                logger.info("Provider state: OUT OF SERVICE.");
                satelliteItem.icon =
                    BuddyLocator.loadImage("/icon_satellite_off.png");
                break;
            default:
                logger.warn("Provider state: Unknown! State=[" + newstate + "]");
        }
        if (mainMenu == currentScreen) {
            mainMenu.repaint();
        }
    }

    public void proximityEvent(Coordinates coordinates, Location location) {
        logger.info("Proximity event");
        /*
         * Look up the landmark name for these coordinates and listen
         * again at the same coordinates.
         */
        if (this.proximityWatcher != null) {
            // Runs under the watcher's lock, the same lock commandAction holds while replacing the
            // watcher.
            synchronized (this.proximityWatcher) {
                this.lastPlaceName =
                    this.proximityWatcher.findLandmarkName(coordinates);
                this.proximityCoordinates = coordinates;
                try {
                    // A JSR-179 proximity listener fires once and is then removed. It is
                    // registered again here for the same point, with the 50 m radius that
                    // locationUpdated also uses.
                    LocationProvider.addProximityListener(this, coordinates, 50);
                }
                catch (LocationException le) {
                    logger.info("LocationException while adding proximity listener.", le);
                }
            }
        }
    }

    public void monitoringStateChanged(boolean isMonitoringActive) {
        logger.info("monitoringStateChanged(" + isMonitoringActive + ")");
    }
    public final void handleServerResponse(final ApiResponse response) {
        // An error code of -1 shows one alert over the current screen and returns before any buddy
        // or message is touched. The page count is checked first, so a count of 1 reports a
        // too-big response whatever the server code. After that, the server codes "-1", "-2", "1"
        // and "2" choose their own texts, and any other code gets the generic one.
        if (response.getErrorCode() == -1) {
            logger.error("Error on location information.");
            String title = null;
            String message = null;
            if (1 == response.getPageCount()) {
                title = "Too big response";
                message = "External server responded with a too big response. Ignoring.";
            }
            else if ("-1".equals(response.getServerErrorCode())) {
                title = "External error";
                message =
                    "Got an external error code used when an unknown " +
                    "server-side error occurs. Message was [" +
                    response.getServerMessage() +
                    "]. See log or website for clues.";
            }
            else if ("-2".equals(response.getServerErrorCode())) {
                title = "External error";
                message =
                    "Got an unspecified external error. Message was [" +
                    response.getServerMessage() +
                    "]. See log and web site for clues.";
            }
            else if ("1".equals(response.getServerErrorCode())) {
                title = "Incorrect login";
                message =
                    "External server responded with 'Incorrect username and/or " +
                    "password'. Check your username and password in the settings menu.";

            }
            else if ("2".equals(response.getServerErrorCode())) {
                title = "Authentication source failed";
                message =
                    "External server responded that authentication source " +
                    "failed. Please try again - this should only be a temporary error.";

            }
            else {
                title = "External error";
                message =
                    "Got an unknown external error code [" +
                    response.getServerErrorCode() + "]. Message was [" +
                    response.getServerMessage() + "]. See log or website for clues.";
            }

            final Alert alert = new Alert(title);
            alert.setString(message);
            alert.setType(AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert, currentScreen);
            return;
        }
        logger.info("OK location information arrived.");
        // Each returned waypoint is looked up with indexOf, so Waypoint.equals decides the match.
        // A match has its fields copied into the existing object, so screens holding that object
        // see the new values. Entries not already in buddies are ignored, so this never adds
        // buddies.
        final Vector newLocations = response.getBuddies();
        synchronized (buddies) {
            for (int i = 0; i < newLocations.size(); i++) {
                final Waypoint newWaypoint =
                    (Waypoint) newLocations.elementAt(i);
                final int index = this.buddies.indexOf(newWaypoint);
                if (index != -1) {
                    final Waypoint oldWaypoint =
                        (Waypoint) this.buddies.elementAt(index);
                    oldWaypoint.accuracy = newWaypoint.accuracy;
                    oldWaypoint.latitude = newWaypoint.latitude;
                    oldWaypoint.longitude = newWaypoint.longitude;
                    oldWaypoint.locationName = newWaypoint.locationName;
                    oldWaypoint.nick = newWaypoint.nick;
                    oldWaypoint.mood = newWaypoint.mood;
                    oldWaypoint.timestamp = newWaypoint.timestamp;
                    oldWaypoint.online = newWaypoint.online;
                }
            }
        }
        // Screens built from these objects are rebuilt: a detail screen through 411 for the same
        // buddy, and the buddy list through 41.
        if (newLocations.size() > 0) {
            if (currentScreen instanceof BuddyDetailScreen) {
                showScreen(411);
            }
            else if (currentScreen instanceof BuddyList) {
                showScreen(41);
            }
        }

        final Vector messages = response.getMessages();
        int upcomingMessages = 0;
        // Locks are taken in the order buddyMessages, then buddies. Messages without a sender
        // username are skipped, and only senders found in buddies by Waypoint.equals are kept.
        synchronized (buddyMessages) {
            synchronized (buddies) {
                for (int i = 0; i < messages.size(); i++) {
                    LogRecord item = (LogRecord) messages.elementAt(i);
                    if (item.senderUsername == null || "".equals(item.senderUsername)) {
                        continue;
                    }
                    int buddyIndex = this.buddies.indexOf(new Waypoint(item.senderUsername));
                    if (buddyIndex != -1) {
                        this.buddyMessages.addElement(item);
                        upcomingMessages++;
                    }
                }
            }
            // Keeps the newest 50 by removing from the front. With 53 messages, i runs 0, 1 and 2
            // and removes three, leaving 50.
            int tooManyMessages = this.buddyMessages.size();
            for (int i = 0; (tooManyMessages - i) > 50; i++) {
                this.buddyMessages.removeElementAt(0);
            }
        }

        // One alert is shown however many messages arrived, and an open message list is rebuilt to
        // include them.
        if (upcomingMessages > 0) {
            final Alert alert = new Alert("New message");
            alert.setString("You have a new buddy message.");
            alert.setType(AlertType.INFO);
            Display.getDisplay(this).setCurrent(alert, currentScreen);
            if (currentScreen instanceof MessageListScreen) {
                showScreen(5);
            }
        }
    }
}
