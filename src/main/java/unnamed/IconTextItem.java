package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class extended from TextItem for displaying icons and tickers.
 * If icon is NULL, draws only a tickertape.
 */

public class IconTextItem extends TextItem
{
  public Image icon;
  /**
   * Passes the colors, font and height on to the text item.
   */
  public IconTextItem(int color, Font font, int textColor, int height, Image icon)
  {
    super(color,font,textColor,height);
    this.icon=icon;
  }

  public final void paintItem(Graphics g)
  {
    int ox = g.getClipX();
    int oy = g.getClipY();
    int widthclip = g.getClipWidth();
    int heightclip = g.getClipHeight();
    if (icon!=null)
    {
      // The icon is centered vertically 2 pixels in from the clip's left edge.
      g.drawImage(icon,ox+2,oy+heightclip/2,Graphics.LEFT|Graphics.VCENTER);

      // Draws tickertape
      if (text!=null)
      {
        g.setColor(textColor);
        if (focused)
          g.setColor(0xffffff);

        // Needed width is the icon, a 6-pixel gap and the full label, measured from the clip
        // origin.
        labelWidth = ox+icon.getWidth()+6+font.stringWidth(text);
        // ticker starts only if focused and label's length exceeds max width applicable
        if (focused && labelWidth > g.getClipWidth()) {
            // Scrolls only while the remaining label (plus a margin) does not fit beside the icon
            if (font.stringWidth(text.substring(labelOffset)) + 30 >= widthclip-(ox+icon.getWidth()+6))
            {
                // Ticker shift 2 chars at time
                labelOffset = (labelOffset + 2) % (text.length() - 1);
            }
            else{
                labelOffset = 0;
            }
        }
        g.drawString(text.substring(labelOffset), ox+icon.getWidth()+6, oy+heightclip/2-font.getHeight()/2, Graphics.LEFT|Graphics.TOP);
      }
    g.setColor(textColor);
    // A one-pixel separator along the bottom of the clip area.
    g.drawLine(ox,oy+heightclip-1,ox+widthclip,oy+heightclip-1);
    }
    else {

      // Draws tickertape
      if (text!=null)
      {
        g.setColor(textColor);
        if (focused)
          g.setColor(0xffffff);

        int aw = 23; // horizontal space reserved left of the label

        // Same layout as the icon case, but with a fixed 23-pixel slot in place of the icon width.
        labelWidth = ox+aw+6+font.stringWidth(text);
        // ticker starts only if focused and label's length exceeds max width applicable
        if (focused && labelWidth > g.getClipWidth()) {
            // Scrolls only while the remaining label (plus a margin) does not fit in the reserved area
            if (font.stringWidth(text.substring(labelOffset)) + 30 >= widthclip-(ox+aw+6))
            {
                // Ticker shift 2 chars at time
                labelOffset = (labelOffset + 2) % (text.length() - 1);
            }
            else{
                labelOffset = 0;
            }
        }
        g.drawString(text.substring(labelOffset), ox+aw+6, oy+heightclip/2-font.getHeight()/2, Graphics.LEFT|Graphics.TOP);
      }
    g.setColor(textColor);
    g.drawLine(ox,oy+heightclip-1,ox+widthclip,oy+heightclip-1);
    }
  }
}
