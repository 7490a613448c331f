/*
 * Shows each buddy message as a row reading "sender: text", with a tooltip giving the local send
 * time. The constructor keeps a reference to the shared messages vector and builds its rows while
 * holding that vector's lock. getSelectedMessage maps the selected row back to an element of the
 * same vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The buddy messages, one row each: the sender's nick (or username) and the text.
 */
public final class MessageListScreen extends MenuCanvas {

    public Font font;

    public Vector messages;

    public MessageListScreen(final Font font, final int bgColor, final Image bg,
        final Image labelImage, final Font labelFont, final Vector messages) {
        super(null, new TextItem[0], bgColor, bg);
        this.font = font;
        this.header = new TitleBar(0xc3c3c3, this.font, 0).setTitle("Buddy messages");
        this.messages = messages;
        // Holding the lock keeps the size and elements steady while the rows are built, provided
        // the code that adds messages locks the same vector.
        synchronized (messages) {
            final TextItem[] menuItems = new TextItem[messages.size()];
            for (int i = 0; i < messages.size(); i++) {
                final LogRecord message = (LogRecord) messages.elementAt(i);
                String sender = message.senderNick;
                // A null or empty nick falls back to the username, so each row names a sender.
                if (sender == null || "".equals(sender)) {
                    sender = message.senderUsername;
                }
                menuItems[i] = new IconTextItem(0xc4ccd6, this.font, 0, 23, null);
                menuItems[i].setText(sender + ": " + message.text);
                final MenuLabel label = new MenuLabel(labelImage, labelFont, 0);
                // The timestamp is shown as local time.
                label.setLine1("Sent " + DateFormatter.formatDate(message.timestamp));
                menuItems[i].setTooltip(label);
            }
            if (messages.size() > 0) {
                menuItems[0].focused = true;
                this.selectedIndex = 0;
            }
            this.items = menuItems;
        }
    }

    /**
     * The message of the selected row, or null when there is none.
     */
    public final LogRecord getSelectedMessage() {
        // The rows were built once, but this reads the vector as it is now; the bounds check keeps
        // an index from going past its current size.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.messages.size()) {
            return null;
        }
        return (LogRecord) this.messages.elementAt(this.selectedIndex);
    }
}
