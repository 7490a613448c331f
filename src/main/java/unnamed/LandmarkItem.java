package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;

/**
 * This is a specialization of the IconTextItem that has an associated
 * Landmark object.
 * 
 *
 */
public final class LandmarkItem extends IconTextItem {

    /**
     *  The landmark associated with this item.
     */
    public Landmark landmark;

    /**
     * Whether this landmark is in the application's own store, so it can be renamed or removed.
     */
    public boolean removable;

    /**
     * Creates a new LandmarkItem.
     * 
     * @param focus passed on to the IconTextItem
     * @param font the font used to draw the text
     * @param width passed on to the IconTextItem
     * @param height passed on to the IconTextItem
     * @param icon the icon of the item
     * @param landmark the landmark associated with this item
     * @param removable true if the landmark is in the application's own store
     */
    public LandmarkItem(int focus, Font font, int width, int height, Image icon, Landmark landmark, boolean removable) {
        // The superclass is set up before the landmark is stored, so nothing in IconTextItem can
        // see the landmark during construction.
        super(focus, font, width, height, icon);
        this.landmark = landmark;
        // The item text is the landmark name, so a null landmark throws NullPointerException here.
        // The name is copied once and does not follow later renames.
        setText(landmark.getName());
        this.removable = removable;
    }

}
