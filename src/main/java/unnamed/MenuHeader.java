package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A header drawn above a MenuCanvas: id is its fill colour, x its text colour, height its height.
 */
public abstract class MenuHeader
{

    public MenuHeader(int id, Font font, int x, int height)
    {
        this.id = id;
        this.font = font;
        this.x = x;
        this.height = height;
    }

    public abstract void paint(Graphics g);

    public int id;
    public Font font;
    public int x;
    public int height;
}
