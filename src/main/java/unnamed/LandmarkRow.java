package unnamed;

import com.dalvivik.location.BuddyLocator;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.QualifiedCoordinates;

public class LandmarkRow extends MenuCanvas {
   public static final Logger LOG = new Logger((LandmarkRow.cachedClass == null?(LandmarkRow.cachedClass = classForName("unnamed.LandmarkRow")):LandmarkRow.cachedClass).getName(), 0);
   public Font font;
   public Landmark landmark;
   public boolean removable;
   public static Class cachedClass;

   public LandmarkRow(Font font, int bgColor, Image background, Landmark landmark, Image labelImage, Font labelFont, MapPlace user, boolean removable) {
      super(null, new TextItem[0], bgColor, background);
      this.font = font;
      this.landmark = landmark;
      this.removable = removable;
      int counter = 0;
      TextItem[] _items = new TextItem[8];
      LOG.log("_landmark:" + this.landmark);
      IconTextItem descriptionField = new IconTextItem(12897494, this.font, 0, 23, null);
      String desc = this.landmark.getDescription();
      if(desc == null) {
         desc = "No description";
      }

      descriptionField.setText(desc);
      MenuLabel l = new MenuLabel(labelImage, labelFont, 0);
      l.setLine1("Description");
      descriptionField.setListener(l);
      ++counter;
      _items[0] = descriptionField;
      TextItem latlonField = new IconTextItem(12897494, this.font, 0, 23, null);
      QualifiedCoordinates qc = this.landmark.getQualifiedCoordinates();
      latlonField.setText(qc == null ? "N/A" : Geo.formatCoordinates(qc.getLatitude(), qc.getLongitude()));
      l = new MenuLabel(labelImage, labelFont, 0);
      l.setLine1("Location in latitude");
      l.setLine2(" and longitude.");
      latlonField.setListener(l);
      ++counter;
      _items[1] = latlonField;
      TextItem accuary = new IconTextItem(12897494, this.font, 0, 23, null);
      double acc = qc == null ? Double.NaN : qc.getHorizontalAccuracy();
      if(!Float.isNaN((float)acc)) {
         accuary.setText(acc + " meters");
      } else {
         accuary.setText("No accuracy set");
      }

      l = new MenuLabel(labelImage, labelFont, 0);
      l.setLine1("Accuracy");
      accuary.setListener(l);
      ++counter;
      _items[2] = accuary;
      TextItem distanceField = new IconTextItem(12897494, this.font, 0, 23, null);
      if(this.landmark.getQualifiedCoordinates() != null && !Float.isNaN((float)user.latitude) && !Float.isNaN((float)user.longitude)) {
         distanceField = new IconTextItem(12897494, this.font, 0, 23, BuddyLocator.loadImage("/icon_distance.png"));
         Coordinates myPos = new Coordinates(user.latitude, user.longitude, Float.NaN);
         float distance = this.landmark.getQualifiedCoordinates().distance(myPos);
         distanceField.setText(Geo.formatDistance(distance));
         l = new MenuLabel(labelImage, labelFont, 0);
         l.setLine1("Distance from you");
         l.setLine2(" to landmark.");
         distanceField.setListener(l);
         ++counter;
         _items[3] = distanceField;
      }

      AddressInfo address = this.landmark.getAddressInfo();
      LOG.log("AddressInfo:" + address);
      if(address != null) {
         String fieldVal = address.getField(1);
         if(fieldVal == null) {
            fieldVal = "";
         }

         IconTextItem tmp = new IconTextItem(12897494, this.font, 0, 23, null);
         tmp.setText(fieldVal);
         MenuLabel tmp_menu = new MenuLabel(labelImage, labelFont, 0);
         tmp_menu.setLine1("Address extension.");
         tmp_menu.setLine2(" E.g. flat number.");
         tmp.setListener(tmp_menu);
         _items[counter++] = tmp;
         fieldVal = address.getField(2);
         if(fieldVal == null) {
            fieldVal = "";
         }

         tmp = new IconTextItem(12897494, this.font, 0, 23, null);
         tmp.setText(fieldVal);
         tmp_menu = new MenuLabel(labelImage, labelFont, 0);
         tmp_menu.setLine1("Street name and");
         tmp_menu.setLine2(" number.");
         tmp.setListener(tmp_menu);
         _items[counter++] = tmp;
         fieldVal = address.getField(3);
         if(fieldVal == null) {
            fieldVal = "";
         }

         tmp = new IconTextItem(12897494, this.font, 0, 23, null);
         tmp.setText(fieldVal);
         tmp_menu = new MenuLabel(labelImage, labelFont, 0);
         tmp_menu.setLine1("Zip or postal code.");
         tmp.setListener(tmp_menu);
         _items[counter++] = tmp;
         fieldVal = address.getField(4);
         if(fieldVal == null) {
            fieldVal = "";
         }

         tmp = new IconTextItem(12897494, this.font, 0, 23, null);
         tmp.setText(fieldVal);
         tmp_menu = new MenuLabel(labelImage, labelFont, 0);
         tmp_menu.setLine1("City or town");
         tmp_menu.setLine2(" name.");
         tmp.setListener(tmp_menu);
         _items[counter++] = tmp;
      }

      this.items = new TextItem[counter];
      for(int i = 0; i < counter; ++i) {
         this.items[i] = _items[i];
      }

      this.header = new TitleBar(12829635, font, 0);
      ((TitleBar)this.header).setTitle(this.landmark.getName());
      this.selectedIndex = 0;
      this.items[this.selectedIndex].focused = true;
   }

   public static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
