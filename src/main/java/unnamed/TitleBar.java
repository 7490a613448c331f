/*
 * Draws a header strip filled with its background colour and a title centred horizontally on it;
 * BuddyList builds one with a chained setTitle call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Default header/titlebar
 */
public class TitleBar extends MenuHeader {

    public String title;


    public TitleBar(int backgroundColor, Font font, int textColor) {
        super(backgroundColor, font, textColor, font.getHeight());
    }


    public final TitleBar setTitle(String parTitle) {
        this.title = parTitle;
        // Returns this so that construction and setting the title can be chained.
        return this;
    }


    public final void paint(Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(),
            cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setColor(this.backgroundColor);
        // Only the clip rectangle is filled, and it also decides where the title goes, so a
        // partial repaint places the title differently.
        g.fillRect(cx, cy, cw, ch);

        g.setColor(this.textColor);
        // The title is centred on the filled clip.
        g.drawString(this.title, cx + cw / 2, cy + 1, Graphics.TOP | Graphics.HCENTER);
    }

}//class TitleBar
