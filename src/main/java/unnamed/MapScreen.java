/*
 * Shows a map with labelled places for the user, buddies or landmarks. Three of the constructors
 * centre the map on a single buddy, on the user, or on a landmark. Each one adds a centre Place to
 * extraElements first, then the other places, and then triggers an initial repaint. Most key
 * presses set recenteringPaused, after which recenter stops following the user. Even before that,
 * recenter only moves the map centred on the user.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.location.Landmark;

public class MapScreen extends MapCanvas {
  public static final Logger log = new Logger(MapScreen.class.getName(), 0);
  
  public Waypoint buddy;
  public Landmark landmark;
  public boolean removable = false;
  
  public Place centerItem;
  public boolean recenteringPaused;
  public int screenId;
  
  public MapScreen() {
  }

  /**
   * Each label uses the first non-empty value of nick, name and username, followed by mood and
   * location name on separate lines. Place takes longitude before latitude. This view is zoomed to
   * 90 and centred on the buddy.
   */
  public MapScreen(Waypoint buddy, MapPlace user, Vector buddies) {
    this.buddy = buddy;
    
    String buddyName = this.buddy.nick;
    if(buddyName == null || "".equals(buddyName)) buddyName = this.buddy.name;
    if(buddyName == null || "".equals(buddyName)) buddyName = this.buddy.username;
    centerItem = new Place(buddyName + "\n" + this.buddy.mood + "\n" + this.buddy.locationName,
                             (float)this.buddy.longitude, (float)this.buddy.latitude, 1, false);
    extraElements.addElement(centerItem);
    extraElements.addElement(new Place("You\n" + user.mood + "\n" + user.locationName,
        (float)user.longitude, (float)user.latitude, 1, false));
    setZoom(90);
    centerOn(centerItem.lon, centerItem.lat, zoom, viewMode);

    // The vector is locked while it is iterated, as fetchLocation does, so writers that lock it
    // cannot change it mid-loop.
    synchronized(buddies) {
      for(int i=0; i < buddies.size(); i++) {
        Waypoint waypoint = (Waypoint)buddies.elementAt(i);

        buddyName = waypoint.nick;
        if(buddyName == null || "".equals(buddyName)) buddyName = waypoint.name;
        if(buddyName == null || "".equals(buddyName)) buddyName = waypoint.username;
        extraElements.addElement(new Place(buddyName + "\n" + waypoint.mood + "\n" + waypoint.locationName,
            (float)waypoint.longitude, (float)waypoint.latitude, 1, false));
      }
    }

    // Kick off an initial rendering
    repaintNow();
  }
  
  /**
   * Unlike the buddy and landmark constructors, this one calls setDefaultZoom and does not call
   * centerOn itself.
   */
  public MapScreen(MapPlace user, Vector buddies) {
    centerItem = new Place("You\n" + user.mood + "\n" + user.locationName,
                           (float)user.longitude, (float)user.latitude, 1, false);
    extraElements.addElement(centerItem);
    setDefaultZoom();

    synchronized(buddies) {
      for(int i=0; i < buddies.size(); i++) {
        Waypoint waypoint = (Waypoint)buddies.elementAt(i);

        String buddyName = waypoint.nick;
        if(buddyName == null || "".equals(buddyName)) buddyName = waypoint.name;
        if(buddyName == null || "".equals(buddyName)) buddyName = waypoint.username;
        extraElements.addElement(new Place(buddyName + "\n" + waypoint.mood + "\n" + waypoint.locationName,
            (float)waypoint.longitude, (float)waypoint.latitude, 1, false));
      }
    }

    // Kick off an initial rendering
    repaintNow();
  }
  
  public MapScreen(Landmark landmark, MapPlace user, Vector landmarks, boolean removable) {
    this.landmark = landmark;
    this.removable = removable;

    centerItem = new Place(landmark.getName() + "\n" + landmark.getDescription(),
                             (float)landmark.getQualifiedCoordinates().getLongitude(), (float)landmark.getQualifiedCoordinates().getLatitude(), 1, false);
    extraElements.addElement(centerItem);
    extraElements.addElement(new Place("You\n" + user.mood + "\n" + user.locationName,
        (float)user.longitude, (float)user.latitude, 1, false));
    setZoom(90);
    centerOn(centerItem.lon, centerItem.lat, zoom, viewMode);
    
    // The landmark list may be null, in which case only the centre landmark and the user are
    // shown.
    if(landmarks != null) {
      synchronized(landmarks) {
        for(int i=0; i < landmarks.size(); i++) {
          Landmark otherLandmark = (Landmark)landmarks.elementAt(i);
  
          String name = otherLandmark.getName();
          extraElements.addElement(new Place(name + "\n" + otherLandmark.getDescription(),
              (float)otherLandmark.getQualifiedCoordinates().getLongitude(), (float)otherLandmark.getQualifiedCoordinates().getLatitude(), 1, false));
        }
      }
    }

    // Kick off an initial rendering
    repaintNow();
  }
        
  public void keyPressed(int key) {
    switch(key) {
    // Only MapMain's map, which has a listener, opens the extended menu with '*'.
    case KEY_STAR: if(mapListener == null) return;
    default:
      // Keys 5, 1 and 3 leave automatic recentering running. Any other key sets recenteringPaused,
      // which nothing in this class clears.
      if(key != KEY_NUM5 && key != KEY_NUM1 && key != KEY_NUM3) recenteringPaused = true;
      super.keyPressed(key);
    }
  }

  public final void refresh() {
    setViewMode(0);
    repaintNow();
  }
  
  /**
   * Does nothing once paused or when either coordinate is NaN. Only the map centred on the user,
   * with neither a buddy nor a landmark, moves its centre marker and view; the others just
   * repaint.
   */
  public final void recenter(double latitude, double longitude) {
    if(recenteringPaused) return;
    if(Double.isNaN(latitude) || Double.isNaN(longitude)) return;
    
    if(buddy == null && landmark == null) {
      centerItem.lat = (float) latitude;
      centerItem.lon = (float) longitude;
      centerItem.updateProjection();
      log.debug("Recentering map to [" + latitude + "," + longitude + "]");

      log.debug("" + zoom);
      centerOn((float) longitude, (float) latitude, zoom, viewMode);
    }
    
    repaint();
  } 
  
}
