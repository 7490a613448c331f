package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A person or place with a position: a buddy on the buddy list, the user's own record, or a place
 * on the map. Two waypoints are the same when their titles (the username or phone number) are.
 */
public class Waypoint {

    public String name;
    public String title;
    public String kind;
    public String description;
    public String address;
    public Image icon;
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double altitude = Double.NaN;
    /** When the position was last reported, in milliseconds; -1 when never. */
    public long timestamp = -1;
    public boolean selected;

    public Waypoint() {
    }

    public Waypoint(String title) {
        this.title = title;
    }

    public Waypoint(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public boolean equals(Object o) {
        return o instanceof Waypoint && title != null && title.equals(((Waypoint) o).title);
    }

    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }
}
