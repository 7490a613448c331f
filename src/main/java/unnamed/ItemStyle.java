package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Plain holder for the color, font and size of a drawn item.
 */
public class ItemStyle
{

    public ItemStyle(int color, Font font, int width, int height)
    {
        this.color = color;
        this.font = font;
        this.width = width;
        this.height = height;
    }

    public int color;
    public Font font;
    public int width;
    public int height;
}
