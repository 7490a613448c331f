package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Default header/titlebar
 */
public class TitleBar extends MenuHeader {

    public String title;


    /**
     * The bar is exactly one line high, taken from the font height.
     */
    public TitleBar(int parId, Font parIFont, int parZOrder) {
        super(parId, parIFont, parZOrder, parIFont.getHeight());
    }


    public final TitleBar setTitle(String parTitle) {
        this.title = parTitle;
        return this;
    }


    public final void paint(Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(),
            cw = g.getClipWidth(), ch = g.getClipHeight();
        // The fill colour comes from id and the text colour from x, using the values given to the
        // superclass constructor.
        g.setColor(this.id);
        g.fillRect(cx, cy, cw, ch);

        g.setColor(this.x);
        // The title is centred on the filled clip.
        g.drawString(this.title, cx + cw / 2, cy + 1, Graphics.TOP | Graphics.HCENTER);
    }

}//class TitleBar
