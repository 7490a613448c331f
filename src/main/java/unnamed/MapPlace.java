package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A Waypoint that adds a visibility flag, a label and an index.
 */
public class MapPlace extends Waypoint {

    /**
     * Visibility flag of the place.
     */
    public boolean visible;
    /**
     * The label of the place.
     */
    public String label;

    /**
     * Index of the place.
     */
    public int index;

    /**
     * Creates a map place.
     * 
     * @param visible the visibility flag
     * @param title the title
     * @param label the place label
     * @param kind the kind of place
     * @param description the place description
     * @param index the index of the place
     * @param icon the icon used for this place
     * @param address the address
     * @param lat the latitude
     * @param lon the longitude
     */
    public MapPlace(boolean visible, String title, String label,
        String kind, String description,
        int index, Image icon, String address, double lat, double lon) {
        // Every argument, including the inherited Waypoint fields, is stored as given without
        // checks, so null strings or icon stay null.
        this.visible = visible;
        this.username=title;
        this.label = label;
        this.nick = kind;
        this.mood = description;
        this.index = index;
        this.icon = icon;
        this.locationName = address;
        // Latitude and longitude are stored in that order, so callers must not swap lat and lon.
        this.latitude = lat;
        this.longitude = lon;
    }
}
