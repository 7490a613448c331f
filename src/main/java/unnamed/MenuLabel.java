/*
 * Holds an icon and up to two lines of text, drawn relative to the top-left corner of the Graphics
 * clip, and is used as a menu tooltip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuLabel {
  public Image icon;
  public Font font;
  public String line1;
  public String line2;
  public int color;

  public MenuLabel(Image icon, Font labelFont, int color) {
    this.icon = icon;
    this.font = labelFont;
    this.color = color;
  }

  /**
   * The setters return this so that lines can be set in a chain.
   */
  public final MenuLabel setLine1(String line1) {
    this.line1 = line1;
    return this;
  }

  public final MenuLabel setLine2(String line2) {
    this.line2 = line2;
    return this;
  }

  /**
   * The icon sits at the clip corner and the text starts 3 pixels in. line2 is drawn one font
   * height below line1, or where line1 would have been when line1 is null.
   */
  public final void paint(Graphics g) {
    int x = g.getClipX();
    int y = g.getClipY();
    int origY = y;
    // Text starts 23 pixels below the top of the clip
    y += 23;
    if(icon != null) g.drawImage(icon, x, origY, Graphics.TOP | Graphics.LEFT);

    g.setColor(color);
    if(line1 != null) {
      g.setFont(font);
      g.drawString(line1, x + 3, y, Graphics.TOP | Graphics.LEFT);
      y += font.getHeight();
    }

    if(line2 != null) {
      g.drawString(line2, x + 3, y, Graphics.TOP | Graphics.LEFT);
    }
  }
}
