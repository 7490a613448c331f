/*
 * Builds a detail screen for one landmark: a title bar with its name and up to eight text rows,
 * each with a tooltip label. Rows are filled in a fixed order into a scratch array: description,
 * coordinates, accuracy, an optional distance from the user, then four address fields. counter
 * tracks how many slots are used, so the final item array has no gaps. The distance row needs both
 * the landmark's coordinates and a user position, and the address rows appear together whenever
 * address info exists.
 */
package unnamed;

import com.dalvivik.location.BuddyLocator;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.QualifiedCoordinates;

public class LandmarkRow extends MenuCanvas {
   /**
    * The logger name comes from the class object, fetched once into cachedClass. Because
    * cachedClass has no initializer, the value stored while LOG is being initialized is not reset
    * afterwards.
    */
   public static final Logger LOG = new Logger((LandmarkRow.cachedClass == null?(LandmarkRow.cachedClass = classForName("unnamed.LandmarkRow")):LandmarkRow.cachedClass).getName(), 0);
   public Font font;
   public Landmark landmark;
   public boolean removable;
   public static Class cachedClass;

   public LandmarkRow(Font font, int bgColor, Image background, Landmark landmark, Image labelImage, Font labelFont, MapPlace user, boolean removable) {
      // The superclass call must come first, so it gets an empty item array, and items is replaced
      // at the end once the rows are known.
      super(null, new TextItem[0], bgColor, background);
      this.font = font;
      this.landmark = landmark;
      this.removable = removable;
      int counter = 0;
      // Eight slots cover the largest case: three rows that are always present, the optional
      // distance row and four address rows.
      TextItem[] rows = new TextItem[8];
      LOG.log("_landmark:" + this.landmark);
      IconTextItem descriptionField = new IconTextItem(12897494, this.font, 0, 23, null);
      String desc = this.landmark.getDescription();
      if(desc == null) {
         desc = "No description";
      }

      descriptionField.setText(desc);
      MenuLabel label = new MenuLabel(labelImage, labelFont, 0);
      label.setLine1("Description");
      descriptionField.setTooltip(label);
      ++counter;
      rows[0] = descriptionField;
      TextItem latlonField = new IconTextItem(12897494, this.font, 0, 23, null);
      QualifiedCoordinates qc = this.landmark.getQualifiedCoordinates();
      // A landmark without qualified coordinates shows "N/A" here and "No accuracy set" for
      // accuracy.
      latlonField.setText(qc == null ? "N/A" : Geo.formatCoordinates(qc.getLatitude(), qc.getLongitude()));
      label = new MenuLabel(labelImage, labelFont, 0);
      label.setLine1("Location in latitude");
      label.setLine2(" and longitude.");
      latlonField.setTooltip(label);
      ++counter;
      rows[1] = latlonField;
      TextItem accuracyField = new IconTextItem(12897494, this.font, 0, 23, null);
      double accuracy = qc == null ? Double.NaN : qc.getHorizontalAccuracy();
      // The accuracy is shown as the raw number plus " meters", without the rounding used for
      // distance.
      if(!Float.isNaN((float)accuracy)) {
         accuracyField.setText(accuracy + " meters");
      } else {
         accuracyField.setText("No accuracy set");
      }

      label = new MenuLabel(labelImage, labelFont, 0);
      label.setLine1("Accuracy");
      accuracyField.setTooltip(label);
      ++counter;
      rows[2] = accuracyField;
      // This plain item is only a placeholder: when the distance is shown it is replaced by one
      // carrying the distance icon, and otherwise it is never added to rows.
      TextItem distanceField = new IconTextItem(12897494, this.font, 0, 23, null);
      if(this.landmark.getQualifiedCoordinates() != null && !Float.isNaN((float)user.latitude) && !Float.isNaN((float)user.longitude)) {
         distanceField = new IconTextItem(12897494, this.font, 0, 23, BuddyLocator.loadImage("/icon_distance.png"));
         Coordinates myPos = new Coordinates(user.latitude, user.longitude, Float.NaN);
         // Distance from the landmark to the user's position, with altitude left as NaN;
         // Geo.formatDistance then turns, for example, 1500 into "1.5 kilometers".
         float distance = this.landmark.getQualifiedCoordinates().distance(myPos);
         distanceField.setText(Geo.formatDistance(distance));
         label = new MenuLabel(labelImage, labelFont, 0);
         label.setLine1("Distance from you");
         label.setLine2(" to landmark.");
         distanceField.setTooltip(label);
         ++counter;
         // The distance row always lands in slot 3. When it is skipped, counter stays at 3, so the
         // first address row takes that slot instead.
         rows[3] = distanceField;
      }

      AddressInfo address = this.landmark.getAddressInfo();
      LOG.log("AddressInfo:" + address);
      // Each missing address field becomes an empty string, so all four address rows are added
      // whenever address info exists.
      if(address != null) {
         String fieldVal = address.getField(1);
         if(fieldVal == null) {
            fieldVal = "";
         }

         IconTextItem addressField = new IconTextItem(12897494, this.font, 0, 23, null);
         addressField.setText(fieldVal);
         MenuLabel addressLabel = new MenuLabel(labelImage, labelFont, 0);
         addressLabel.setLine1("Address extension.");
         addressLabel.setLine2(" E.g. flat number.");
         addressField.setTooltip(addressLabel);
         rows[counter++] = addressField;
         fieldVal = address.getField(2);
         if(fieldVal == null) {
            fieldVal = "";
         }

         addressField = new IconTextItem(12897494, this.font, 0, 23, null);
         addressField.setText(fieldVal);
         addressLabel = new MenuLabel(labelImage, labelFont, 0);
         addressLabel.setLine1("Street name and");
         addressLabel.setLine2(" number.");
         addressField.setTooltip(addressLabel);
         rows[counter++] = addressField;
         fieldVal = address.getField(3);
         if(fieldVal == null) {
            fieldVal = "";
         }

         addressField = new IconTextItem(12897494, this.font, 0, 23, null);
         addressField.setText(fieldVal);
         addressLabel = new MenuLabel(labelImage, labelFont, 0);
         addressLabel.setLine1("Zip or postal code.");
         addressField.setTooltip(addressLabel);
         rows[counter++] = addressField;
         fieldVal = address.getField(4);
         if(fieldVal == null) {
            fieldVal = "";
         }

         addressField = new IconTextItem(12897494, this.font, 0, 23, null);
         addressField.setText(fieldVal);
         addressLabel = new MenuLabel(labelImage, labelFont, 0);
         addressLabel.setLine1("City or town");
         addressLabel.setLine2(" name.");
         addressField.setTooltip(addressLabel);
         rows[counter++] = addressField;
      }

      // Copies the used slots into an exactly sized array; for example, the three fixed rows plus
      // four address rows without a distance give 7 items.
      this.items = new TextItem[counter];
      for(int i = 0; i < counter; ++i) {
         this.items[i] = rows[i];
      }

      this.header = new TitleBar(12829635, font, 0);
      ((TitleBar)this.header).setTitle(this.landmark.getName());
      this.selectedIndex = 0;
      // The description row is always added, so index 0 exists and starts out focused.
      this.items[this.selectedIndex].focused = true;
   }

   /**
    * Wraps ClassNotFoundException in NoClassDefFoundError, so a failed lookup surfaces as an Error
    * while the class is initialized.
    */
   public static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
