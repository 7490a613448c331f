package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A person or place with a position: a buddy on the buddy list, the user's own record, or a place
 * on the map. Two waypoints are the same when their usernames (a username or phone number) are.
 */
public class Waypoint {

    public String name;
    public String username;
    public String nick;
    public String mood;
    public String locationName;
    public Image icon;
    /**
     * NaN until a position is known. Test it with Double.isNaN, since NaN equals nothing, itself
     * included.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double accuracy = Double.NaN;
    /** When the position was last reported, in milliseconds; -1 when never. */
    public long timestamp = -1;
    public boolean online;

    public Waypoint() {
    }

    public Waypoint(String username) {
        this.username = username;
    }

    public Waypoint(String name, String username) {
        this.name = name;
        this.username = username;
    }

    /**
     * A waypoint without a username equals no waypoint, and its hash code is 0.
     */
    public boolean equals(Object o) {
        return o instanceof Waypoint && username != null && username.equals(((Waypoint) o).username);
    }

    public int hashCode() {
        return username == null ? 0 : username.hashCode();
    }
}
