/*
 * Title bar whose height equals its icon's height, or 0 when no icon is given.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ImageHeader extends TitleBar {
	
	public Image icon;
	
	public ImageHeader(int color, Font font, int textColor, Image icon) {
		super(color, font, textColor);
		
		this.icon = icon;
		if (this.icon==null)
			height = 0;
		else
			height = icon.getHeight();
	}
}
