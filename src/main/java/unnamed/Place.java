package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An element drawn on the map: a saved place, a search result, a layer waypoint or a route step.
 * lon and lat are in degrees; screenX and screenY are the same point in world units (see
 * MapCanvas), kept up to date by updateProjection.
 */
public class Place implements Runnable {

    /**
     * Largest size of the label box, set by the map from its screen size.
     */
    public static int defaultWidth = 120;
    public static int defaultHeight = 80;

    public String name = "";
    public String address = "";
    public String description;
    public String phone;
    /**
     * A web address shown with the details.
     */
    public String note;
    /**
     * Where the map icon is loaded from when icon is not set.
     */
    public String iconUrl;
    /**
     * The picture shown with the details.
     */
    public String iconPath;
    public float lon;
    public float lat;
    public int zoom;
    public boolean satellite;
    public int color = 0x0000ff;
    /**
     * 1 waypoint, 2 hidden, 3 route step, 4 hotspot, 5 icon; anything else a plain marker.
     */
    public int markerType;
    public Image icon;
    public Hashtable attributes;
    public int screenX;
    public int screenY;
    /**
     * Size of the marker in pixels.
     */
    public int width = 8;
    public int height = 8;
    /**
     * The map that draws this place; it is repainted once a remote icon has arrived.
     */
    public MapCanvas mapView;
    private boolean iconRequested = false;

    public Place() {
        // Even the default position is projected, so screenX and screenY match lon and lat after
        // any constructor.
        updateProjection();
    }

    public Place(float lon, float lat) {
        this.lon = lon;
        this.lat = lat;
        updateProjection();
    }

    public Place(String name, float lon, float lat, int zoom, boolean satellite) {
        this.name = name;
        this.lon = lon;
        this.lat = lat;
        this.zoom = zoom;
        this.satellite = satellite;
        updateProjection();
    }

    /**
     * Reads the text toDataString writes: "name:Paris!lon:2.3!lat:48.8!zoom:2!sat:true!adr:...".
     * Unknown keys are skipped.
     */
    public static Place parse(String data) {
        Place p = new Place();
        // '!' is the field separator, so a value containing '!' is read as two fields.
        String[] fields = Utils.splitByBang(data);
        for (int i = 0; i < fields.length; i++) {
            // Only the first ':' separates key from value, so values such as addresses may contain
            // ':'.
            int sep = fields[i].indexOf(':');
            if (sep == -1) {
                continue;
            }
            String key = fields[i].substring(0, sep);
            String value = fields[i].substring(sep + 1);
            if (key.equals("name")) {
                p.name = value;
            } else if (key.equals("lon")) {
                // A malformed number throws NumberFormatException out of parse.
                p.lon = Float.parseFloat(value);
            } else if (key.equals("lat")) {
                p.lat = Float.parseFloat(value);
            } else if (key.equals("zoom")) {
                p.zoom = Integer.parseInt(value);
            } else if (key.equals("sat")) {
                p.satellite = value.equals("true");
            } else if (key.equals("adr")) {
                p.address = value;
            } else if (key.equals("desc")) {
                p.description = value;
            } else if (key.equals("tel")) {
                p.phone = value;
            }
        }
        // Projection runs once after all fields, since lon and lat may come in any order.
        p.updateProjection();
        return p;
    }

    /**
     * The place as one line of "key:value" fields separated by '!', name first.
     */
    public String toDataString() {
        StringBuffer buf = new StringBuffer();
        buf.append("name:" + name + "!lon:" + lon + "!lat:" + lat + "!zoom:" + zoom + "!sat:" + satellite);
        // address starts as "" and so is written unless set to null; description and phone start
        // null and are left out until set.
        if (address != null) {
            buf.append("!adr:" + address);
        }
        if (description != null) {
            buf.append("!desc:" + description);
        }
        if (phone != null) {
            buf.append("!tel:" + phone);
        }
        return buf.toString();
    }

    /**
     * A new place at the given position drawn like this one.
     */
    public Place copyAt(float lon, float lat) {
        // Only the drawing style is copied. Name, texts and attributes start fresh, and the copy
        // fetches its own icon.
        Place p = new Place(lon, lat);
        p.color = color;
        p.markerType = markerType;
        p.icon = icon;
        p.iconUrl = iconUrl;
        p.width = width;
        p.height = height;
        return p;
    }

    /**
     * Draws the place with this icon; a size of 0 takes the icon's own.
     */
    public void setIcon(Image icon, int width, int height) {
        this.icon = icon;
        // A null icon leaves markerType and size as they were.
        if (icon != null) {
            markerType = 5;
            this.width = width != 0 ? width : icon.getWidth();
            this.height = height != 0 ? height : icon.getHeight();
        }
    }

    public void setAttribute(String key, Object value) {
        // The table is created on first use, so attributes stays null for places that never get
        // one.
        if (attributes == null) {
            attributes = new Hashtable();
        }
        attributes.put(key, value);
    }

    /**
     * Recomputes the world position from lon and lat.
     */
    public boolean updateProjection() {
        screenX = MapCanvas.lonToX(lon);
        screenY = MapCanvas.latToY(lat);
        return true;
    }

    /**
     * Distance in screen pixels at this zoom between the place and a world position.
     */
    public int pixelDistance(int x, int y, int zoom) {
        // Integer division by 2^zoom turns world units into pixels before the double math: at zoom
        // 3, 85 world units give 10 pixels.
        double dx = (screenX - x) / (1 << zoom);
        double dy = (screenY - y) / (1 << zoom);
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Draws the marker for a view centred on world position viewX, viewY in the w x h area at
     * ox, oy.
     */
    public void drawMarker(Graphics g, int viewX, int viewY, int ox, int oy, int w, int h, int zoom) {
        // This uses the same world-to-pixel scaling as pixelDistance, with the view centre at the
        // middle of the area.
        int x = ox + w / 2 + (screenX - viewX) / (1 << zoom);
        int y = oy + h / 2 + (screenY - viewY) / (1 << zoom);
        // Markers more than their own size outside the area are skipped before any icon fetch
        // starts.
        if (x < ox - width || y < oy - height || x > ox + w + width || y > oy + h + height) {
            return;
        }
        // The flag is never reset, so at most one fetch thread is started per place even if
        // loading fails.
        if (icon == null && iconUrl != null && !iconRequested) {
            iconRequested = true;
            new Thread(this).start();
        }
        switch (markerType) {
            case 2:
                break;
            case 3:
                g.setColor(color);
                g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
                break;
            // Types 1, 4, 5 and unknown types draw the icon if one is loaded, otherwise a pin.
            default:
                if (icon != null) {
                    g.drawImage(icon, x, y, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                // The pin is a line of length width up from the point, with a disc of diameter
                // width centred on its top end.
                g.setColor(0);
                g.drawLine(x, y, x, y - width);
                g.setColor(color);
                g.fillArc(x - width / 2, y - width - width / 2, width, width, 0, 360);
                g.setColor(0);
                g.drawArc(x - width / 2, y - width - width / 2, width, width, 0, 360);
                break;
        }
    }

    /**
     * Draws the name and description beside the marker, in a box of at most defaultWidth by
     * defaultHeight.
     */
    public void drawLabel(Graphics g, int viewX, int viewY, int ox, int oy, int w, int h, int zoom) {
        String text = name;
        if (description != null && !description.equals("")) {
            text = text + "\n" + description;
        }
        if (text == null || text.equals("")) {
            return;
        }
        String[] lines = StringSplitter.split(text, "\n");
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int boxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            boxWidth = Math.max(boxWidth, font.stringWidth(lines[i]));
        }
        // 4 pixels allow 2 of padding on each side before the cap; text beyond the box is cut off
        // by the clip below.
        boxWidth = Math.min(boxWidth + 4, defaultWidth);
        int boxHeight = Math.min(lines.length * lineHeight + 4, defaultHeight);
        // The box starts 2 pixels right of the marker's half-width and is centred vertically on
        // the point.
        int x = ox + w / 2 + (screenX - viewX) / (1 << zoom) + width / 2 + 2;
        int y = oy + h / 2 + (screenY - viewY) / (1 << zoom) - boxHeight / 2;
        // Only the right edge is pulled back inside the area; the other edges are not adjusted.
        if (x + boxWidth > ox + w) {
            x = ox + w - boxWidth;
        }
        // The caller's clip is saved and restored so the label's clip does not limit later
        // drawing.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setColor(0xffffe0);
        g.fillRect(x, y, boxWidth, boxHeight);
        g.setColor(0);
        g.drawRect(x, y, boxWidth, boxHeight);
        g.clipRect(x, y, boxWidth, boxHeight);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 2, y + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Loads the icon from iconUrl.
     */
    public void run() {
        // This runs on the thread started by drawMarker. If the load yields null, setIcon changes
        // nothing and the pin stays.
        setIcon(Utils.loadImageFromUrl(iconUrl), 0, 0);
        if (mapView != null) {
            mapView.repaint();
        }
    }

    /**
     * The same place: same name at the same position.
     */
    public boolean equals(Object o) {
        // Style, texts and attributes are ignored, so parseStream can match a restyled place with
        // the same name and position.
        if (!(o instanceof Place)) {
            return false;
        }
        Place p = (Place) o;
        return p.lon == lon && p.lat == lat && (name == null ? p.name == null : name.equals(p.name));
    }
}
