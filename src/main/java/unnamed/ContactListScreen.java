/*
 * Lists every phone-book contact by formatted name so one can be picked. The constructor fills
 * contactIds and contactNames in the same order from a read-only pass over the contact list, then
 * builds one row per name. The getters map selectedIndex back into those two vectors.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * The phone book's contacts, one row each, to pick a buddy from.
 */
public final class ContactListScreen extends MenuCanvas {

    private static final Logger log = new Logger(ContactListScreen.class.getName(), 0);

    public Font font;

    /** Ids and names of the contacts, in the order of the rows. */
    public Vector contactIds = new Vector();
    /**
     * Index i of contactIds, of contactNames and of items all refer to the same contact, so the
     * vectors must only grow together.
     */
    public Vector contactNames = new Vector();

    public ContactListScreen(Font font, int bgColor, Image bg, Image labelImage, Font labelFont) {
        super(null, new TextItem[0], bgColor, bg);
        this.font = font;
        this.header = new TitleBar(0xc3c3c3, this.font, 0).setTitle("Contact list");
        try {
            // Opened read-only and closed once the pass ends; a PIMException stops the pass and
            // keeps the contacts read before it.
            PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            for (Enumeration en = list.items(); en.hasMoreElements();) {
                Contact contact = (Contact) en.nextElement();
                // UID and formatted name are added one after the other, so the two vectors keep
                // the same length.
                contactIds.addElement(contact.getString(Contact.UID, 0));
                contactNames.addElement(contact.getString(Contact.FORMATTED_NAME, 0));
            }
            list.close();
        } catch (PIMException ex) {
            log.error("Cannot read the contact list.", ex);
        }
        // The rows follow contactNames, so row i, contactNames[i] and contactIds[i] match.
        TextItem[] menuItems = new TextItem[contactNames.size()];
        for (int i = 0; i < contactNames.size(); i++) {
            menuItems[i] = new IconTextItem(0xc4ccd6, this.font, 0, 23, null);
            menuItems[i].setText((String) contactNames.elementAt(i));
            MenuLabel label = new MenuLabel(labelImage, labelFont, 0);
            label.setLine1("See the contact's");
            label.setLine2(" numbers.");
            menuItems[i].setTooltip(label);
        }
        this.items = menuItems;
        // With an empty phone book no row is focused and selectedIndex is not set here.
        if (contactNames.size() > 0) {
            menuItems[0].focused = true;
            this.selectedIndex = 0;
        }
    }

    /** Id of the selected contact; null when there is none. */
    public final String getSelectedContactId() {
        // The bounds check also covers an empty list or an unset index: with no contacts, any
        // index falls outside and null is returned.
        return selectedIndex >= 0 && selectedIndex < contactIds.size() ? (String) contactIds.elementAt(selectedIndex) : null;
    }

    /**
     * Same check as the id getter; both use the same index, so they return the same contact's id
     * and name.
     */
    public final String getSelectedContactName() {
        return selectedIndex >= 0 && selectedIndex < contactNames.size() ? (String) contactNames.elementAt(selectedIndex) : null;
    }
}
