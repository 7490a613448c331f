package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A Waypoint that adds a visibility flag, a password and a poll interval.
 */
public class MapPlace extends Waypoint {

    /**
     * Visibility flag of the place.
     */
    public boolean visible;
    /**
     * The password sent with the username.
     */
    public String password;

    /**
     * Seconds between two polls of the location server.
     */
    public int pollInterval;

    /**
     * Creates a map place.
     * 
     * @param visible the visibility flag
     * @param username the username
     * @param password the password
     * @param nick the nick
     * @param mood the mood
     * @param pollInterval the seconds between two polls
     * @param icon the icon used for this place
     * @param locationName the location name
     * @param lat the latitude
     * @param lon the longitude
     */
    public MapPlace(boolean visible, String username, String password,
        String nick, String mood,
        int pollInterval, Image icon, String locationName, double lat, double lon) {
        // Every argument, including the inherited Waypoint fields, is stored as given without
        // checks, so null strings or icon stay null.
        this.visible = visible;
        this.username=username;
        this.password = password;
        this.nick = nick;
        this.mood = mood;
        this.pollInterval = pollInterval;
        this.icon = icon;
        this.locationName = locationName;
        // Latitude and longitude are stored in that order, so callers must not swap lat and lon.
        this.latitude = lat;
        this.longitude = lon;
    }
}
