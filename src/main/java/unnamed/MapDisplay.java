/*
 * Builds and refreshes a fixed eight-row menu screen of location details. Each row pairs the text
 * it shows with a tooltip label. fillItems() rebuilds every row from a JSR-179 Location and a
 * ready-made location row, swaps in the new array and refocuses the selected row. The constructor
 * fills the rows without repainting and adds a title bar. updateLocation() refills with a repaint.
 * Every missing reading (null location, NaN value, zero timestamp, absent or unparsable extra
 * info) is shown as "N/A".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Location;

public class MapDisplay extends MenuCanvas {

    public static final Logger log = new Logger(MapDisplay.class.getName(), 0);

    public Font font;
    public Image labelImage;
    public Font labelFont;

    /**
     * locationInfo must be non-null, because fillItems reads its icon and text without checking;
     * location may be null.
     */
    public MapDisplay(Font font, int bgColor, Image background, Location location, IconTextItem locationInfo, Image labelImage, Font labelFont) {
        // The empty item array given to the superclass is only a placeholder, which fillItems
        // replaces before anything is drawn.
        super(null, new TextItem[0], bgColor, background);

        this.font = font;
        this.labelImage = labelImage;
        this.labelFont = labelFont;

        // This must be set before fillItems, which focuses items[selectedIndex] in the array it
        // builds.
        selectedIndex = 0;
        fillItems(location, locationInfo, false);

        // Initialize title bar.
        header = new TitleBar(0xC3C3C3, this.font, 0);
        ((TitleBar)header).setTitle("Location details");

        // Set selected item.
        items[selectedIndex].focused = true;
    }

    /**
     * Builds a new array rather than editing the old one, so the current rows stay intact until
     * the swap at the end; row order is location, course, speed, altitude, method, timestamp,
     * satellites, extra info.
     */
    public final void fillItems(Location location, IconTextItem locationInfo, boolean repaintAfterFill) {

        TextItem[] items = new TextItem[8];

        // Location
        IconTextItem item = new IconTextItem(0xC4CCD6, font, 0, 23, locationInfo.icon);
        item.setText(locationInfo.text);
        MenuLabel menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("Your location.");
        item.setTooltip(menuLabel);
        items[0] = item;

        // Course
        String course = "N/A";
        // JSR-179 reports an unknown course as NaN, so NaN falls back to "N/A" just like a null
        // location.
        if (location != null && !Float.isNaN(location.getCourse()))
            course = Geo.roundToOneDecimal(location.getCourse())+"\u00B0";
        item = new IconTextItem(0xC4CCD6, font, 0, 23, null);
        item.setText(new StringBuffer().append("Course: ").append(course).toString());
        menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("Degrees relative to");
        menuLabel.setLine2(" true north.");
        item.setTooltip(menuLabel);
        items[1] = item;

        // Speed (meters per second converted to km/h)
        String speed = "N/A";
        // The speed is reported in meters per second and multiplied by 3.6 to get km/h; for
        // example 10 m/s becomes 36 km/h before rounding.
        if (location != null && !Float.isNaN(location.getSpeed()))
            speed = Geo.roundToOneDecimal(location.getSpeed() * 3.6F)+" km/h";
        item = new IconTextItem(0xC4CCD6, font, 0, 23, null);
        item.setText(new StringBuffer().append("Speed: ").append(speed).toString());
        menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("Current ground speed");
        menuLabel.setLine2(" in km per hour.");
        item.setTooltip(menuLabel);
        item.setTooltip(menuLabel);
        items[2] = item;

        // Altitude
        String altitude = "N/A";
        // An altitude of NaN means the fix has no height, so "N/A" is kept.
        if (location != null && !Float.isNaN(location.getQualifiedCoordinates().getAltitude()))
            altitude = Geo.roundToOneDecimal(location.getQualifiedCoordinates().getAltitude())+" meters";
        item = new IconTextItem(0xC4CCD6, font, 0, 23, null);
        item.setText(new StringBuffer().append("Altitude: ").append(altitude).toString());
        menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("Your height");
        item.setTooltip(menuLabel);
        item.setTooltip(menuLabel);
        items[3] = item;

        // Method
        item = new IconTextItem(0xC4CCD6, font, 0, 23, null);
        // Unlike the other rows, the location is passed on even when null, so Geo.describeMethod
        // decides what a missing location shows.
        item.setText(Geo.describeMethod(location));
        menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("Location method");
        menuLabel.setLine2(" used.");
        item.setTooltip(menuLabel);
        item.setTooltip(menuLabel);
        items[4] = item;

        // Timestamp
        String timestamp = "N/A";
        // A timestamp of zero is treated as no timestamp.
        if (location != null && location.getTimestamp() != 0)
            timestamp = DateFormatter.formatDate(location.getTimestamp());
        item = new IconTextItem(0xC4CCD6, font, 0, 23, null);
        item.setText(timestamp);
        menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("Timestamp for");
        menuLabel.setLine2(" location data.");
        item.setTooltip(menuLabel);
        item.setTooltip(menuLabel);
        items[5] = item;

        // Satellites
        String satellites = "N/A";
        String s;
        // Looks up the raw NMEA sentences under the JSR-179 NMEA MIME type; the assignment inside
        // the condition reuses s for the text/plain lookup further down.
        if (location != null && (s = location.getExtraInfo("application/X-jsr179-location-nmea")) != null) {

            StringPair pair = new StringPair();

            try
            {
                // The satellite count is taken only when the parser returns 1; with any other
                // return or a parse exception the row keeps "N/A", and the failure is only logged.
                int n = NmeaParser.parse(s, pair);
                if (n == 1)
                    satellites = pair.value;
            } catch (FormatException ex) {
                log.warn(ex.toString());
            } catch (TransferException ex) {
                log.error("Parse exception while parsing NMEA data.");
            }

        }
        item = new IconTextItem(0xC4CCD6, font, 0, 23, null);
        item.setText(new StringBuffer().append("Satellites: ").append(satellites).toString());
        menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("Satellites in view");
        menuLabel.setLine2(" (NMEA 0183)");
        item.setTooltip(menuLabel);
        item.setTooltip(menuLabel);
        items[6] = item;

        // Extra info
        String extraInfo = "N/A";
        // Shows the provider's plain-text extra info verbatim when present.
        if (location != null && (s = location.getExtraInfo("text/plain")) != null)
            extraInfo = s;
        item = new IconTextItem(0xC4CCD6, font, 0, 23, null);
        item.setText(extraInfo);
        menuLabel = new MenuLabel(labelImage, labelFont, 0);
        menuLabel.setLine1("\"Extra info\"");
        item.setTooltip(menuLabel);
        item.setTooltip(menuLabel);
        items[7] = item;

        // The new array is published before focusing, so selectedIndex must lie in 0 to 7 or this
        // line throws.
        this.items = items;
        items[selectedIndex].focused = true;

        // The constructor passes false, because the canvas is not yet shown there; updateLocation
        // passes true.
        if (repaintAfterFill)
            repaint();
    }

    /**
     * Rebuilds all eight rows, not just the ones whose values changed.
     */
    public final void updateLocation(Location location, IconTextItem locationInfo) {
        // Update menu items using new information...
        fillItems(location, locationInfo, true);
    }

}
