/*
 * Builds an options menu for one landmark on top of MenuCanvas, and changes the landmark store off
 * the UI thread. The constructor fills the item list with a map entry and, when removable, rename
 * and remove entries, each with its own tooltip label. run deletes the held landmark, and
 * updateLandmark saves an edited one on a new thread. Both look up the same named store first and
 * log store errors through the class-wide logger instead of throwing them.
 */
package unnamed;

import com.dalvivik.location.BuddyLocator;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;

public class LandmarkMenu extends MenuCanvas
    implements Runnable
{

    /**
     * Created once in the static block below.
     */
    public static final Logger log;
    public Font font;
    public Landmark landmark;
    /**
     * Sets the menu length: three entries when true, only the map entry when false.
     */
    public boolean removable;
    /**
     * Caches the Class found by classForName so the name is resolved once.
     */
    public static Class ownClass;

    public LandmarkMenu(Font font, int backgroundColor, Image background, Landmark landmark, Image labelImage, Font labelFont, boolean removable)
    {
        // An empty array makes the superclass set selectedIndex to -1; the real items and focus
        // are set further down.
        super(null, new TextItem[0], backgroundColor, background);
        this.font = font;
        this.landmark = landmark;
        this.removable = removable;
        // Entry positions are fixed: 0 is See map, 1 Rename, 2 Remove.
        TextItem items[];
        if(this.removable)
            items = new TextItem[3];
        else
            items = new TextItem[1];
        TextItem seeMapItem;
        (seeMapItem = new IconTextItem(0xc4ccd6, this.font, 0, 23, BuddyLocator.mapIcon)).setText("See map");
        MenuLabel label = new MenuLabel(labelImage, labelFont, 0);
        label.setLine1("See map where this");
        label.setLine2(" landmark is.");
        seeMapItem.setTooltip(label);
        items[0] = seeMapItem;
        if(this.removable)
        {
            TextItem renameItem;
            (renameItem = new IconTextItem(0xc4ccd6, this.font, 0, 23, null)).setText("Rename");
            MenuLabel renameLabel;
            (renameLabel = new MenuLabel(labelImage, labelFont, 0)).setLine1("Rename landmark.");
            renameItem.setTooltip(renameLabel);
            items[1] = renameItem;
            TextItem removeItem;
            (removeItem = new IconTextItem(0xc4ccd6, this.font, 0, 23, BuddyLocator.loadImage("/icon_exit.png"))).setText("Remove");
            MenuLabel removeLabel;
            (removeLabel = new MenuLabel(labelImage, labelFont, 0)).setLine1("Removes landmark");
            removeLabel.setLine2(" from your list.");
            removeItem.setTooltip(removeLabel);
            items[2] = removeItem;
        }
        this.items = items;
        header = new TitleBar(0xc3c3c3, this.font, 0);
        ((TitleBar) (header)).setTitle("Options");
        // Reset here because the superclass saw an empty list and left -1.
        selectedIndex = 0;
        this.items[selectedIndex].focused = true;
    }

    // Deletes the landmark from the application's store, falling back to the default store
    public void run()
    {
        try
        {
            LandmarkStore store;
            // getInstance returns null when no store of that name exists, so the default store
            // (null name) is tried next.
            if((store = LandmarkStore.getInstance("buddylocator")) == null)
                store = LandmarkStore.getInstance(null);
            if(store != null)
                store.deleteLandmark(landmark);
        }
        catch(IOException ex)
        {
            log.error((new StringBuffer()).append("Got LandmarkException while trying to delete landmark [").append(landmark.getName()).append("].").toString(), ex);
        }
        catch(LandmarkException ex)
        {
            log.error((new StringBuffer()).append("Got LandmarkException while trying to delete landmark [").append(landmark.getName()).append("].").toString(), ex);
        }
    }

    /**
     * Returns at once; each call starts its own thread, so several updates can run at the same
     * time and finish in any order.
     */
    public static void updateLandmark(final Landmark lmark)
    {
        (new Thread() {

            public final void run()
            {
                try
                {
                    LandmarkStore lmarkStore;
                    if((lmarkStore = LandmarkStore.getInstance("buddylocator")) == null)
                        lmarkStore = LandmarkStore.getInstance(null);
                    if(lmarkStore != null)
                        lmarkStore.updateLandmark(lmark);
                }
                catch(IOException ex)
                {
                    log.error((new StringBuffer()).append("Got LandmarkException while trying to update landmark [").append(lmark.getName()).append("].").toString(), ex);
                }
                catch(LandmarkException ex)
                {
                    log.error((new StringBuffer()).append("Got LandmarkException while trying to update landmark [").append(lmark.getName()).append("].").toString(), ex);
                }
            }

        }
).start();
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the static
     * initializer can call it without a try block.
     */
    public static Class classForName(String s)
    {
        Class class1;
        try
        {
            class1 = Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        return class1;
    }

    static
    {
        // Resolves this class through the ownClass cache and names the logger after its full class
        // name.
        log = new Logger((ownClass == null ? (ownClass = classForName("unnamed.LandmarkMenu")) : ownClass).getName(), 0);
    }

}
