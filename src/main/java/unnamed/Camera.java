/*
 * A full-screen camera viewfinder that snaps a JPEG, asks for a title and description, and uploads
 * the picture through FlickrClient at the map's current position. The player opens in showNotify
 * and closes in hideNotify, so the camera is held only while this canvas is visible. takePicture
 * stores the encoded bytes in photo and builds uploadForm, whose fields run() reads later.
 * commandAction handles the canvas, the upload form and the token box, and tells them apart by
 * which screen raised the command. run() executes on its own thread and ends by showing an alert,
 * followed by the map screen or the upload form.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Take picture: the camera's viewfinder on this canvas; FIRE or Take snaps a picture, which is
 * uploaded to Flickr with a title and a description and placed at the map's position. Without a
 * Flickr token the mini-token is asked first; FlickrClient keeps the token in the settings.
 */
public final class Camera extends Canvas implements CommandListener, Runnable {

    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    private static final String SECRET = "YOUR_FLICKR_SECRET";

    public Display display;
    public MapScreen mapScreen;
    public FlickrClient flickr;
    public Player player = null;
    public VideoControl videoControl = null;
    public byte[] photo = null;
    public Image snapshot = null;
    public String status = null;
    public Form uploadForm = null;
    public TextBox tokenBox = null;
    private TextField titleField;
    private TextField descField;

    private Command takeCommand = new Command("Take", Command.SCREEN, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command uploadCommand = new Command("Upload", Command.OK, 1);
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    /**
     * The FlickrClient is built from the shared settings, so a token it stores is reused on later
     * uploads; the canvas itself offers only Take and Back.
     */
    public Camera(Display display, SettingsStore settings, MapScreen mapScreen) {
        this.display = display;
        this.mapScreen = mapScreen;
        this.flickr = new FlickrClient(settings, API_KEY, SECRET);
        setTitle("Take picture");
        addCommand(takeCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * The viewfinder runs while this canvas is shown.
     */
    protected void showNotify() {
        // Clearing these makes each visit start on the live viewfinder with the default hint, not
        // on the previous picture or error.
        status = null;
        snapshot = null;
        try {
            // The player must be realized before getControl can return its VideoControl;
            // USE_DIRECT_VIDEO then draws the video straight onto this canvas once it is made
            // visible.
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            videoControl.setVisible(true);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            status = "No camera: " + e;
            // With player left null, takePicture returns at once and paint shows this status
            // instead of the hint.
            player = null;
        }
        repaint();
    }

    protected void hideNotify() {
        // Closing here frees the camera whenever another screen, such as the upload form, replaces
        // this canvas; showNotify opens it again on return.
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Black background, the last snapshot centred if there is one, and the status or the hint
     * along the bottom edge.
     */
    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (snapshot != null) {
            g.drawImage(snapshot, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xffffff);
        String text = status;
        if (text == null) {
            text = "Fire: take picture";
        }
        g.drawString(text, getWidth() / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == FIRE) {
            takePicture();
        }
    }

    /**
     * Snaps the picture and asks for its title and description.
     */
    private void takePicture() {
        if (player == null) {
            return;
        }
        try {
            // The raw JPEG bytes are kept in photo for the upload, and a decoded copy in snapshot
            // is used for the preview and the form.
            photo = videoControl.getSnapshot("encoding=jpeg");
            snapshot = Image.createImage(photo, 0, photo.length);
        } catch (Exception e) {
            e.printStackTrace();
            status = e.toString();
            repaint();
            return;
        }
        // A new form and new fields are built for every picture, so the title and description
        // start empty each time.
        uploadForm = new Form("Upload to Flickr");
        uploadForm.append(new ImageItem(null, snapshot, ImageItem.LAYOUT_CENTER, "photo"));
        titleField = new TextField("Title:", "", 64, TextField.ANY);
        descField = new TextField("Description:", "", 256, TextField.ANY);
        uploadForm.append(titleField);
        uploadForm.append(descField);
        uploadForm.addCommand(uploadCommand);
        uploadForm.addCommand(cancelCommand);
        uploadForm.setCommandListener(this);
        display.setCurrent(uploadForm);
    }

    /**
     * One listener serves all three screens.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == this) {
            if (c == takeCommand) {
                takePicture();
            } else if (c == backCommand) {
                display.setCurrent(mapScreen);
            }
        } else if (d == uploadForm) {
            if (c == uploadCommand) {
                // With a token already stored, the upload starts at once on a new thread, which
                // keeps the network calls off the thread that delivers commands.
                if (flickr.hasToken()) {
                    new Thread(this).start();
                } else {
                    // With no token, the user is first asked for an 11-character mini-token, and
                    // run() exchanges it.
                    tokenBox = new TextBox("Flickr mini-token", "", 11, TextField.ANY);
                    tokenBox.addCommand(okCommand);
                    tokenBox.addCommand(cancelCommand);
                    tokenBox.setCommandListener(this);
                    display.setCurrent(tokenBox);
                }
            } else {
                // Cancel drops the picture and returns to this canvas, which restarts the
                // viewfinder.
                display.setCurrent(this);
            }
        } else if (d == tokenBox) {
            if (c == okCommand) {
                new Thread(this).start();
            } else {
                // Dropping the box means the next Upload asks for the mini-token again.
                tokenBox = null;
                display.setCurrent(uploadForm);
            }
        }
    }

    /**
     * Signs in with the mini-token when there is no token yet, uploads the photo and sets its
     * location to the centre of the map.
     */
    public void run() {
        Alert wait = new Alert("Flickr", "Uploading...", null, AlertType.INFO);
        // A FOREVER timeout keeps the wait alert up until the result alert replaces it.
        wait.setTimeout(Alert.FOREVER);
        display.setCurrent(wait);
        Alert result;
        try {
            if (!flickr.hasToken()) {
                // The box is read and cleared before the exchange, so a retry after a failure
                // builds a fresh box.
                String miniToken = tokenBox.getString();
                tokenBox = null;
                if (!flickr.exchangeMiniToken(miniToken)) {
                    result = new Alert("Flickr sign-in", "Error " + flickr.errorCode + ": " + flickr.errorMessage, null, AlertType.ERROR);
                    result.setTimeout(Alert.FOREVER);
                    // After a failed sign-in the user returns to the upload form with the title
                    // and description intact, so they can try again.
                    display.setCurrent(result, uploadForm);
                    return;
                }
            }
            String model = System.getProperty("microedition.platform");
            String photoId = flickr.uploadPhoto(photo, titleField.getString(), descField.getString(), model, false);
            // A null photo id means the upload failed; errorCode and errorMessage hold the reason.
            if (photoId == null) {
                result = new Alert("Flickr upload", "Error " + flickr.errorCode + ": " + flickr.errorMessage, null, AlertType.ERROR);
            } else {
                String lon = Float.toString(mapScreen.getLongitude());
                String lat = Float.toString(mapScreen.getLatitude());
                // A failed location call still counts as an upload, so it produces a warning that
                // names the photo id rather than an error.
                if (flickr.setPhotoLocation(photoId, lon, lat)) {
                    result = new Alert("Flickr", "Photo " + photoId + " uploaded at " + lat + "," + lon, null, AlertType.CONFIRMATION);
                } else {
                    result = new Alert("Flickr", "Photo " + photoId + " uploaded, location not set: " + flickr.errorMessage, null, AlertType.WARNING);
                }
            }
        } catch (Exception e) {
            // Any exception becomes an error alert, so the wait alert never stays on screen.
            e.printStackTrace();
            result = new Alert("Flickr upload", e.toString(), null, AlertType.ERROR);
        }
        result.setTimeout(Alert.FOREVER);
        display.setCurrent(result, mapScreen);
    }
}
