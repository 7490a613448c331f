/*
 * Builds one row per phone number of a single contact, found by UID, for picking a number to add
 * as a buddy. The constructor reads the phone book read-only, collects every TEL value of each
 * contact whose UID matches, then swaps those rows in for the empty item array it passed to
 * MenuCanvas.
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
 * The phone numbers of one contact, one row each; the row's text is the number.
 */
public final class ContactItemList extends MenuCanvas {

    private static final Logger log = new Logger(ContactItemList.class.getName(), 0);

    public Font font;

    /** The contact's name. */
    public String contactName;

    public ContactItemList(Font font, int bgColor, Image bg, Image labelImage, Font labelFont, String contactId, String contactName) {
        super(null, new TextItem[0], bgColor, bg);
        this.font = font;
        this.contactName = contactName;
        // The header shows the contact's name rather than a fixed title.
        this.header = new TitleBar(0xc3c3c3, this.font, 0).setTitle(contactName);
        Vector numbers = new Vector();
        try {
            PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            for (Enumeration en = list.items(); en.hasMoreElements();) {
                Contact contact = (Contact) en.nextElement();
                // Every contact is scanned, so if two entries share the UID, both sets of numbers
                // are listed.
                if (contactId.equals(contact.getString(Contact.UID, 0))) {
                    for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
                        numbers.addElement(contact.getString(Contact.TEL, i));
                    }
                }
            }
            list.close();
        } catch (PIMException ex) {
            // On failure the numbers gathered so far are still shown; the screen may end up with
            // no rows.
            log.error("Cannot read the contact [" + contactId + "].", ex);
        }
        TextItem[] menuItems = new TextItem[numbers.size()];
        for (int i = 0; i < menuItems.length; i++) {
            // Each row's tooltip offers to add the number as a buddy, and the row's text is the
            // number itself.
            menuItems[i] = new IconTextItem(0xc4ccd6, this.font, 0, 23, null);
            menuItems[i].setText((String) numbers.elementAt(i));
            MenuLabel menuLabel = new MenuLabel(labelImage, labelFont, 0);
            menuLabel.setLine1("Add this number");
            menuLabel.setLine2(" as a buddy.");
            menuItems[i].setTooltip(menuLabel);
        }
        // The first row gets focus only when there is one; with no numbers, selectedIndex is left
        // as MenuCanvas set it.
        if (menuItems.length > 0) {
            menuItems[0].focused = true;
            this.selectedIndex = 0;
        }
        this.items = menuItems;
    }
}
