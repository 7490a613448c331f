/*
 * Makes an IconTextItem row; the constructor passes color, font, text color, height and icon to
 * the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class CaptionedIconItem
    extends IconTextItem
{
    public CaptionedIconItem(final int color, final Font font, final int textColor,
                             final int height, Image icon, final String caption,
                             final String content)
    {
        super(color, font, textColor, height, icon);
    }
}
