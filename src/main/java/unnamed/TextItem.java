package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a MenuCanvas: a text over an optional row image, with the help label shown when the
 * row is selected.
 */
public class TextItem extends ItemStyle
{

    public TextItem(int color, Font font, int textColor, int height)
    {
        super(color, font, textColor, height);
    }

    public final TextItem setText(String text)
    {
        this.text = text;
        // A new text resets labelOffset to the start.
        labelOffset = 0;
        return this;
    }

    public final TextItem setTooltip(MenuLabel tooltip)
    {
        this.tooltip = tooltip;
        return this;
    }

    /**
     * Draws the row into the clip area the MenuCanvas has set for it.
     */
    public void paintItem(Graphics g)
    {
        int ox = g.getClipX();
        int oy = g.getClipY();
        // The focus image is used only on the focused row. Without either image, the row is filled
        // with color.
        Image row = focused && focusImage != null ? focusImage : image;
        if(row != null)
        {
            g.drawImage(row, ox, oy, Graphics.TOP | Graphics.LEFT);
        } else
        {
            g.setColor(color);
            g.fillRect(ox, oy, g.getClipWidth(), g.getClipHeight());
        }
        if(text != null)
        {
            g.setColor(textColor);
            g.setFont(font);
            // labelWidth is refreshed on each paint and includes 4 pixels of left padding; it
            // keeps its old value while text is null.
            labelWidth = 4 + font.stringWidth(text);
            // The text is centred vertically in the clip height.
            g.drawString(text, ox + 4, oy + (g.getClipHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public String text;
    public boolean focused;
    public int labelWidth;
    public int labelOffset;
    public MenuLabel tooltip;
    public Image focusImage;
    public Image image;
}
