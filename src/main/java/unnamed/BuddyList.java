package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BuddyList extends MenuCanvas {

    public Font font;

    public Vector buddies;

    
public BuddyList(final Font parFont,
          final int parBgColor, final Image parImg,
          final Image parMenuItemImg, final Font parMenuItemFont, final Vector parBuddies,
          final Image parOnlineImg, final Image parOfflineImg
        )
		{
            // The item list starts empty and is replaced once items have been built from the
            // buddies.
            super(null, new TextItem[0],
			 parBgColor, parImg
			 );
			this.font = parFont;
            this.header = new TitleBar(0xc3c3c3, this.font, 0).setTitle("Buddy list");
			this.buddies = parBuddies;

Waypoint buddy;

            // First, iterate over the buddylist and create the menuItems array.
            final TextItem[] menuItems = new TextItem[this.buddies.size()];
            for (int i = 0; i < this.buddies.size(); i++) {
                buddy = (Waypoint) this.buddies.elementAt(i);

                // Create icon for MenuItem, differ between online and offline buddies.
                final int icoWidth = 0x17;
                if (buddy.online) menuItems[i] = new IconTextItem(0xc4ccd6, this.font, 0, icoWidth, (parOnlineImg));
                else menuItems[i] = new IconTextItem(0xc4ccd6, this.font, 0, icoWidth, (parOfflineImg));
                
                // text: the nick if set, otherwise the name
                String nick;
                // The item shows the nick if it is set and non-empty, otherwise the name.
                if ((nick = buddy.nick) != null && !"".equals(nick)) menuItems[i].setText(buddy.nick);
                else menuItems[i].setText(buddy.name);

                MenuLabel label = new MenuLabel(parMenuItemImg, parMenuItemFont, 0);
                label.setLine1(buddy.username);
                menuItems[i].setTooltip(label);
            }

            // set initial focus to the first item
            if (menuItems.length > 0) {
                menuItems[0].focused = true;
                this.selectedIndex = 0;
            } else this.selectedIndex = -1;
            this.items = menuItems;
			
		}
}
