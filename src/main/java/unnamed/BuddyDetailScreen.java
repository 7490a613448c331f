/*
 * Builds a details screen for one buddy's waypoint. The constructor turns the profile's fields
 * into icon rows, each with a two-line MenuLabel tooltip, and adds a title bar. It counts the rows
 * first so the array is exactly the right size, then fills them in a fixed order: name, mood,
 * location name, coordinates, distance, accuracy and last-seen time. Optional rows appear only
 * when their field is present. The user's MapPlace is read only to work out the distance, and the
 * first row starts focused.
 */
package unnamed;

import com.dalvivik.location.BuddyLocator;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Coordinates;

public class BuddyDetailScreen
    extends MenuCanvas
{
    static
    {
        new Logger(BuddyDetailScreen.class.getName(), 0);
    }

    /**
     * Creates a new BuddyDetailScreen instance.
     *
     */
    public BuddyDetailScreen(final Font font, final int bgColor, final Image bg, 
                             final Waypoint profile, final Image labelImage,
                             final Font labelFont, final MapPlace user)
    {
        // The base class gets an empty row array; the real rows replace this.items at the end,
        // once the count is known.
        super(null, new TextItem[0], bgColor, bg);
        this.font = font;
        this.profile = profile;
        
        final String title = this.profile.username;
        final String nickname = this.profile.nick;
        final String locationName = this.profile.locationName;
        final String mood = this.profile.mood;
        final double accuracy = this.profile.accuracy;
        final long timestamp = this.profile.timestamp;
        
        // Starts at 3 for the rows that are always added: name, coordinates and distance. Example:
        // mood and timestamp set, location name empty and accuracy NaN give 3 + 1 + 1 = 5 rows,
        // which are name, mood, coordinates, distance and last seen.
        int count = 3;
        
        if ((locationName != null) && !("".equals(locationName)))
        {
            count++;
        }
        
        if ((mood != null) && !("".equals(mood)))
        {
            count++;
        }
        
        // A missing accuracy is marked by NaN. The same test guards the accuracy row
        // below, so the count and the filled slots stay equal.
        if (!Float.isNaN((float) accuracy))
        {
            count++;
        }
        
        // A timestamp of -1 marks no last-seen time; the same test guards the last-seen row below.
        if (timestamp != -1)
        {
            count++;
        }
        
        // Next free slot in items; after the last row is added it equals count.
        int n = 0;
        
        final TextItem[] items = new TextItem[count];
        
        // The status ball is green when the profile is online and grey otherwise. The title bar
        // reads the same flag to show "Online" or "Offline".
        final TextItem nameRow = new IconTextItem(
                                      0xc4ccd6, this.font, 0, 23,
                                      (this.profile.online 
                                       ? BuddyLocator.greenBallIcon
                                       : BuddyLocator.greyBallIcon));
        
        final MenuLabel label1 = new MenuLabel(labelImage, labelFont, 0);
        
        // Falls back to the username when there is no nickname, so the first row is never blank.
        if ((nickname != null) && !("".equals(nickname)))
        {
            label1.setLine1("Nick"); //NOI18N
            nameRow.setText(nickname);
        }
        else
        {
            label1.setLine1("Username"); //NOI18N
            nameRow.setText(title);
        }
            
        nameRow.setTooltip(label1);
        items[n++] = nameRow;
        
        // This test must stay identical to the one that counted the mood row, or the slot
        // count and fill count drift apart.
        if ((mood != null) && !("".equals(mood)))
        {
            final TextItem info = new IconTextItem(
                    0xc4ccd6, this.font, 0, 23,
                    BuddyLocator.loadImage("/icon_smiley.png")); //NOI18N
            
            info.setText(mood);
           
            final MenuLabel label = new MenuLabel(labelImage, labelFont, 0);

            label.setLine1("Mood"); //NOI18N
            
            info.setTooltip(label);
            
            items[n++] = info;
        }
        
        // Must match the test that counted the location row; an empty string counts as missing,
        // the same as null.
        if ((locationName != null) && !("".equals(locationName)))
        {
            final TextItem info = new IconTextItem(
                    0xc4ccd6, this.font, 0, 23, BuddyLocator.mapIcon);
            
            info.setText(locationName);
           
            final MenuLabel label = new MenuLabel(labelImage, labelFont, 0);

            label.setLine1("Name of"); //NOI18N
            label.setLine2(" location."); //NOI18N
            
            info.setTooltip(label);
            
            items[n++] = info;
        }
        
        // Added with no test, so it is one of the three rows the count starts with; the text comes
        // from the profile's position as it stands.
        final TextItem coordinatesRow = new IconTextItem(
                0xc4ccd6, this.font, 0, 23,
                BuddyLocator.loadImage("/icon_satellite.png")); //NOI18N
        coordinatesRow.setText(Geo.formatCoordinates(this.profile.latitude, 
                                            this.profile.longitude));
        
        final MenuLabel label2 = new MenuLabel(labelImage, labelFont, 0);
        
        label2.setLine1("Location in latitude"); //NOI18N
        label2.setLine2(" and longitude."); //NOI18N
        
        coordinatesRow.setTooltip(label2);
        items[n++] = coordinatesRow;
        
        final TextItem distanceRow = new IconTextItem(
                                      0xc4ccd6, this.font, 0, 23,
                                      BuddyLocator.loadImage("/icon_distance.png")); //NOI18N
        
        // Distance needs all four values; a NaN in either the buddy's or the user's position gives
        // "N/A" instead of a computed figure.
        if (!Double.isNaN(this.profile.latitude)
            && !Double.isNaN(this.profile.longitude)
            && !Double.isNaN(user.latitude)
            && !Double.isNaN(user.longitude))
        {
            final Coordinates buddyCoordinates;
            
            // Altitude is passed as NaN, so only latitude and longitude go into the distance.
            buddyCoordinates = new Coordinates(this.profile.latitude,
                                              this.profile.longitude, Float.NaN);
            
            final Coordinates meCoordinates;
            
            meCoordinates = new Coordinates(user.latitude, user.longitude, Float.NaN);
            
            // Coordinates.distance gives meters as a float, and Geo.formatDistance turns that into
            // the row text.
            final float distance = meCoordinates.distance(buddyCoordinates);
            
            distanceRow.setText(Geo.formatDistance(distance));
        }
        else
        {
            distanceRow.setText("N/A"); //NOI18N
        }
            
        final MenuLabel label3 = new MenuLabel(labelImage, labelFont, 0);
        
        label3.setLine1("Distance from you"); //NOI18N
        label3.setLine2(" to buddy."); //NOI18N
        
        distanceRow.setTooltip(label3);

        items[n++] = distanceRow;
        
        if (!Float.isNaN((float) accuracy))
        {
            final TextItem accuracyRow = new IconTextItem(
                    0xc4ccd6, this.font, 0, 23,
                    BuddyLocator.loadImage("/icon_accuracy.png")); //NOI18N
            
            // The accuracy value is formatted with the same helper as the distance row.
            accuracyRow.setText(Geo.formatDistance(accuracy));
                                   
            final MenuLabel label4 = new MenuLabel(labelImage, labelFont, 0);
        
            label4.setLine1("Accuracy of"); //NOI18N
            label4.setLine2(" coordinates."); //NOI18N
            
            accuracyRow.setTooltip(label4);
            items[n++] = accuracyRow;
        }
        
        if (timestamp != -1)
        {
            final TextItem lastSeenRow = new IconTextItem(
                    0xc4ccd6, this.font, 0, 23,
                    BuddyLocator.loadImage("/icon_calendar.png")); //NOI18N
            
            lastSeenRow.setText(DateFormatter.formatDate(timestamp));
                                   
            final MenuLabel label5 = new MenuLabel(labelImage, labelFont, 0);
        
            label5.setLine1("Time last seen"); //NOI18N
            label5.setLine2(" online."); //NOI18N
            
            lastSeenRow.setTooltip(label5);
            
            items[n++] = lastSeenRow;
        }
        
        // Each optional row is added under the same test that counted it, so n equals count here
        // and no slot is left null.
        this.items = items;
        
        // The title uses the username even when the first row shows the nickname.
        this.header = new TitleBar(0xc3c3c3, font, 0);
        ((TitleBar) this.header).setTitle(title + " / " //NOI18N
                             + (this.profile.online ? "Online" : "Offline")); //NOI18N
        
        this.selectedIndex = 0;
        // Index 0 is the name row, which always exists because count is at least 3.
        this.items[this.selectedIndex].focused = true;
    }
    
    /**
     * Font shared by every row and the title bar.
     */
    public Font font;
    
    /**
     * Waypoint whose fields the rows show; this class reads it only in the constructor.
     */
    public Waypoint profile;
}
