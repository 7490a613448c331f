package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A header drawn above a MenuCanvas, with its fill colour, text colour and height.
 */
public abstract class MenuHeader
{

    public MenuHeader(int backgroundColor, Font font, int textColor, int height)
    {
        this.backgroundColor = backgroundColor;
        this.font = font;
        this.textColor = textColor;
        this.height = height;
    }

    /**
     * Subclasses draw with the fill colour, font, text colour and height stored below.
     */
    public abstract void paint(Graphics g);

    public int backgroundColor;
    public Font font;
    public int textColor;
    public int height;
}
