/*
 * Lets the user manage loaded tracks from a list screen and keeps the map in step with them. init
 * must run first: it stores the Display that every screen change here goes through and loads the
 * stored tracks into Track.tracks. create then registers the manager as Track's global listener,
 * so onTrackLoaded and onTrackAdded reach it. showMenu rebuilds the list from Track.tracks in
 * order, and commandAction maps the selected row back to a track by the same index. Actions that
 * need text go through ask, which records the pending action; on OK a rename is done at once, and
 * anything else is handed to run on a new thread, which reads that action, the selected track and
 * the typed text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The Tracks menu: lists the tracks and layers of Track.tracks (those stored in the GPSTrack
 * store, loaded at start, and those fetched, imported or recorded since) and shows or hides one on
 * the map, renames, deletes, exports it as KML or GPX to a file, uploads it or sends it by OBEX.
 * As Track's global listener it puts every layer that finishes loading on the map.
 */
public final class TrackManager implements CommandListener, TrackListener, Runnable {

    /**
     * Codes that ask stores in action, so the OK handler and run know what the text box was for.
     * run treats any code other than UPLOAD and IMPORT as an export; the OK handler deals with
     * RENAME before run is ever started.
     */
    private static final int RENAME = 0;
    private static final int EXPORT_KML = 1;
    private static final int EXPORT_GPX = 2;
    private static final int UPLOAD = 3;
    private static final int IMPORT = 4;

    /**
     * Static and set by init; showMenu, commandAction and run all switch screens through it, so
     * init must have run before create is used.
     */
    public static Display display;
    public MapScreen mapScreen;
    public List tracksList = null;
    public TextBox inputBox = null;
    /**
     * The track chosen when the last command came from the list. Commands from the text box leave
     * it unchanged, so run later sees the track that was selected when the box was opened.
     */
    private Track selected = null;
    /**
     * -1 until ask is first called.
     */
    private int action = -1;

    /**
     * Installed as the list's select command, so choosing a row toggles that track on the map.
     */
    private Command showCommand = new Command("Show/Hide", Command.ITEM, 1);
    private Command renameCommand = new Command("Rename", Command.ITEM, 2);
    private Command deleteCommand = new Command("Delete", Command.ITEM, 2);
    private Command kmlCommand = new Command("Export KML", Command.ITEM, 3);
    private Command gpxCommand = new Command("Export GPX", Command.ITEM, 3);
    private Command uploadCommand = new Command("Upload", Command.ITEM, 3);
    private Command obexCommand = new Command("Send (OBEX)", Command.ITEM, 3);
    private Command importCommand = new Command("Import", Command.ITEM, 4);
    private Command backCommand = new Command("Back", Command.BACK, 5);
    /**
     * OK and Cancel are shared by every text box that ask creates.
     */
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    /**
     * Loads the headers of the stored tracks.
     */
    public static void init(Display d) {
        display = d;
        Track.loadAll();
    }

    public static TrackManager create(MapScreen mapScreen) {
        TrackManager manager = new TrackManager(mapScreen);
        Track.setGlobalListener(manager);
        return manager;
    }

    private TrackManager(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    public final void showMenu() {
        // A fresh List on each call, filled in Track.tracks order so that a row index equals the
        // track's index in Track.tracks; commandAction depends on this.
        tracksList = new List("Tracks", List.IMPLICIT);
        Enumeration en = Track.tracks.elements();
        while (en.hasMoreElements()) {
            tracksList.append(((Track) en.nextElement()).name, null);
        }
        tracksList.setSelectCommand(showCommand);
        tracksList.addCommand(renameCommand);
        tracksList.addCommand(deleteCommand);
        tracksList.addCommand(kmlCommand);
        tracksList.addCommand(gpxCommand);
        tracksList.addCommand(uploadCommand);
        tracksList.addCommand(obexCommand);
        tracksList.addCommand(importCommand);
        tracksList.addCommand(backCommand);
        tracksList.setCommandListener(this);
        display.setCurrent(tracksList);
    }

    /**
     * A layer that has been loaded (or has failed) goes on the map; the first time it is fitted in
     * the view.
     */
    public final void onTrackLoaded(Track event) {
        mapScreen.showRoute(event, !mapScreen.isCurrentRoute(event));
    }

    /**
     * A new track or layer: the menu, if shown, lists it.
     */
    public final void onTrackAdded(Track event) {
        // showMenu makes the list current, so rebuilding while another screen is shown would pull
        // the user back; the rebuild happens only when the list is on display.
        if (tracksList != null && display.getCurrent() == tracksList) {
            showMenu();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == tracksList) {
            int index = tracksList.getSelectedIndex();
            // Reset on every list command so that no earlier track is acted on when no row is
            // selected, for example when the list is empty and the index is -1.
            selected = null;
            if (index != -1) {
                selected = (Track) Track.tracks.elementAt(index);
            }
            if (c == backCommand) {
                display.setCurrent(mapScreen);
            } else if (c == importCommand) {
                // Import needs no selected track, so it is handled before the null check. The box
                // is prefilled with the first root's URL for the user to complete.
                ask("Import file", IMPORT, rootUrl());
            } else if (selected == null) {
                return;
            } else if (c == showCommand) {
                // Toggles: if this track is the one on the map, the map is cleared; otherwise the
                // track is shown.
                if (mapScreen.isCurrentRoute(selected)) {
                    mapScreen.clearAll();
                    mapScreen.showMessage(selected.name + " removed");
                } else {
                    mapScreen.showRoute(selected, true);
                    mapScreen.showMessage(selected.name + " enabled");
                }
                display.setCurrent(mapScreen);
            } else if (c == renameCommand) {
                ask("Rename", RENAME, selected.name);
            } else if (c == deleteCommand) {
                // The map is cleared first so that it does not keep showing a track that is being
                // deleted.
                if (mapScreen.isCurrentRoute(selected)) {
                    mapScreen.clearAll();
                }
                Track.removeTrack(selected);
                // Rebuilt so that row indexes match Track.tracks again after the removal.
                showMenu();
            } else if (c == kmlCommand) {
                ask("Export KML to", EXPORT_KML, rootUrl() + selected.name + ".kml");
            } else if (c == gpxCommand) {
                ask("Export GPX to", EXPORT_GPX, rootUrl() + selected.name + ".gpx");
            } else if (c == uploadCommand) {
                ask("Upload to URL", UPLOAD, "http://");
            } else if (c == obexCommand) {
                // A selected track is needed to reach this branch, but it is not used here.
                ObexScreen.create(display).show();
            }
        } else if (d == inputBox) {
            if (c == okCommand) {
                if (action == RENAME) {
                    // Rename finishes on the event thread. Every other action does file or network
                    // I/O, so it is left to run on a new thread.
                    selected.setName(inputBox.getString());
                    showMenu();
                } else {
                    new Thread(this).start();
                }
            } else {
                // Cancel returns to the list without acting.
                display.setCurrent(tracksList);
            }
        }
    }

    private void ask(String title, int action, String text) {
        this.action = action;
        // Holds up to 256 characters and starts with text. Each call replaces the previous box,
        // and commandAction recognises the new one by identity.
        inputBox = new TextBox(title, text, 256, TextField.ANY);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
        display.setCurrent(inputBox);
    }

    /**
     * "file:///" and the first file system root.
     */
    private static String rootUrl() {
        Enumeration roots = FileSystemRegistry.listRoots();
        if (roots.hasMoreElements()) {
            return "file:///" + roots.nextElement();
        }
        return "file:///";
    }

    /**
     * Exports, imports or uploads, away from the event thread.
     */
    public final void run() {
        // Whatever the text box holds when the thread starts is used as the upload URL or the file
        // path.
        String url = inputBox.getString();
        try {
            if (action == UPLOAD) {
                // A track without a stored record is sent as its KML export.
                if (selected.recordId == -1) {
                    ByteArrayOutputStream kml = new ByteArrayOutputStream();
                    // Format 0 is KML, the same code the export branch below passes for KML.
                    selected.export(kml, 0);
                    selected.data = kml.toByteArray();
                }
                // upload returns the text that the alert shows. The alert stays until it is
                // dismissed, after which the list is shown again.
                Alert done = new Alert("Upload", selected.upload(url), null, AlertType.INFO);
                done.setTimeout(Alert.FOREVER);
                display.setCurrent(done, tracksList);
            } else if (action == IMPORT) {
                FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
                InputStream in = file.openInputStream();
                Track layer = Track.fromStream(display, tracksList, in, "Importing " + url);
                in.close();
                file.close();
                // The map is shown only if the layer was read without failing; otherwise this
                // method does not change the current screen.
                if (!layer.failed) {
                    display.setCurrent(mapScreen);
                }
            } else {
                FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                // An existing file is cut to zero length first, so a shorter export leaves none of
                // the old bytes at its end.
                if (file.exists()) {
                    file.truncate(0);
                } else {
                    file.create();
                }
                OutputStream out = file.openOutputStream();
                // 1 selects GPX and 0 KML; the action is checked here because every code not
                // handled above is an export.
                selected.export(out, action == EXPORT_GPX ? 1 : 0);
                out.close();
                file.close();
                Alert done = new Alert("Export", selected.name + " written to " + url, null, AlertType.CONFIRMATION);
                done.setTimeout(Alert.FOREVER);
                display.setCurrent(done, tracksList);
            }
        } catch (Exception e) {
            // A failure anywhere in opening, reading, writing or uploading ends the run here and
            // is reported through Utils.showError.
            Utils.showError(e);
        }
    }
}
