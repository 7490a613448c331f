/*
 * Builds a two-entry options menu for one buddy under an Options title bar. See map is at index 0
 * and Remove at index 1, and each entry has an icon and a two-line tooltip.
 */
package unnamed;

import com.dalvivik.location.BuddyLocator;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BuddyMenu extends MenuCanvas {
  private static final Logger log = new Logger(BuddyMenu.class.getName(), 0);

  public Font menuFont;
  public Waypoint buddy;
  
  public BuddyMenu(Font menuFont, int bgColor, Image bgImage, Waypoint buddy, Image labelImage, Font labelFont) {
    // The superclass is given an empty item array, and the real items replace it below once they
    // are built.
    super(null, new TextItem[]{}, bgColor, bgImage);

    this.menuFont = menuFont;
    this.buddy = buddy;

    TextItem[] items = new TextItem[2];

    TextItem item;
    item = new IconTextItem(0xC4CCD6, menuFont, 0, 23, BuddyLocator.mapIcon);

    item.setText("See map");
    MenuLabel label = new MenuLabel(labelImage, labelFont, 0);
    label.setLine1("See map where");
    label.setLine2("your buddy is");
    item.setTooltip(label);
    items[0] = item;

    item = new IconTextItem(0xC4CCD6, menuFont, 0, 23, BuddyLocator.loadImage("/icon_exit.png"));
    item.setText("Remove");
    label = new MenuLabel(labelImage, labelFont, 0);
    label.setLine1("Removes buddy from");
    label.setLine2(" buddy list.");
    item.setTooltip(label);
    items[1] = item;

    this.items = items;

    header = new TitleBar(0xC3C3C3, menuFont, 0);
    ((TitleBar)header).setTitle("Options");

    // The first entry starts out selected and focused, so the menu opens on See map.
    selectedIndex = 0;
    this.items[selectedIndex].focused = true;
  }
}
