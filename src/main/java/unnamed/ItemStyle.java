package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Plain holder for the colors, font and height of a drawn item.
 */
public class ItemStyle
{

    public ItemStyle(int color, Font font, int textColor, int height)
    {
        this.color = color;
        this.font = font;
        this.textColor = textColor;
        this.height = height;
    }

    public int color;
    public Font font;
    public int textColor;
    public int height;
}
