/*
 * Takes pictures through the More Fun camera screen, uploads them at the map's position, and finds
 * them again with Flickr Search. The tests run in name order and share static state. job1 records
 * the latitude and longitude the uploads are made at, and job2 expects the newest upload at that
 * spot.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import suite.Phone;
import unnamed.Camera;
import unnamed.Track;
import unnamed.MapScreen;
import unnamed.Place;
import unnamed.Utils;

/** Issue 14: More Fun -> Take picture, uploaded to Flickr at the map's position, then found by Flickr Search. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TakePictureTest {

    /**
     * Set once in start() for both tests.
     */
    static MapMain midlet;
    static MapScreen map;
    /**
     * Written by job1 and read by job2, which relies on that order.
     */
    static float lat, lon;

    @BeforeClass
    public static void start() throws Exception {
        MapMainTest.start();
        map = MapMainTest.map;
        midlet = MapMainTest.app;
    }

    /** Takes a picture and asks for its upload; returns the camera. */
    static Camera snap(String title) throws Exception {
        MapMainTest.moreFun("Take picture");
        Camera camera = (Camera) Phone.waitFor(Camera.class);
        // The camera's player must be running before FIRE takes the picture.
        assertEquals(Player.STARTED, camera.player.getState()); // the viewfinder
        Phone.key(-5);
        Form form = (Form) Phone.waitFor(Form.class);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString(title);
        Phone.command("Upload");
        return camera;
    }

    @Test
    public void job1TakesAPictureAndUploadsItAtTheMapsPosition() throws Exception {
        lat = map.getLatitude();
        lon = map.getLongitude();
        snap("first");
        // A first upload asks for a mini-token; a wrong one brings an error alert and leaves the
        // upload form to try again.
        TracksTest.answer("12-345"); // the mini-token, which the sign-in refuses
        assertEquals("Error 1: Invalid mini-token", TracksTest.alert("Error"));
        TracksTest.dismiss();
        Phone.waitFor(Form.class);
        Phone.command("Upload");
        TracksTest.answer("123-456-789");
        TracksTest.alert("uploaded at " + lat + "," + lon);
        // A successful sign-in leaves a non-empty token in the settings.
        String token = midlet.settings.getString("token", "");
        assertTrue(token.length() > 0);
        TracksTest.dismiss();

        snap("second"); // signed in: no mini-token asked
        TracksTest.alert("uploaded at " + lat + "," + lon);
        // The second upload reuses the stored token unchanged.
        assertEquals(token, midlet.settings.getString("token", ""));
        TracksTest.dismiss();
    }

    @Test
    public void job2FlickrSearchShowsTheUploadedPhotoAtItsPosition() throws Exception {
        MapMainTest.moreFun("Flickr Search");
        // The search results form a Track, the last one added.
        Track layer = (Track) Track.tracks.lastElement();
        Phone.waitUntil(() -> map.isCurrentRoute(layer));
        Place photo = (Place) layer.waypoints.elementAt(0); // the newest upload
        assertEquals(lat, photo.lat, 1e-4);
        assertEquals(lon, photo.lon, 1e-4);
        // Loading the photo's icon URL checks that the picture the server serves is 120 pixels
        // high.
        Image image = Utils.loadImageFromUrl(photo.iconPath); // as its details show it
        assertEquals(120, image.getHeight());
    }
}
