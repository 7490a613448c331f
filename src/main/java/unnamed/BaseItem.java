package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;

/**
 * A custom form item of a fixed size. Pressing it, with the select key or the pointer, reports a
 * change to the form's ItemStateListener.
 */
public abstract class BaseItem extends CustomItem {

  /**
   * Returned as both the minimum and the preferred content size, so the item is laid out at
   * exactly this size.
   */
  public int width;
  public int height;

  public BaseItem(String label, int x, int y, int width, int height) {
    super(label);
    this.width = width;
    this.height = height;
  }

  protected int getMinContentWidth() {
    return width;
  }

  protected int getMinContentHeight() {
    return height;
  }

  protected int getPrefContentWidth(int h) {
    return width;
  }

  protected int getPrefContentHeight(int w) {
    return height;
  }

  protected void keyPressed(int keyCode) {
    if (getGameAction(keyCode) == Canvas.FIRE) {
      notifyStateChanged();
    }
  }

  /**
   * Any pointer press counts, wherever it lands in the item.
   */
  protected void pointerPressed(int x, int y) {
    notifyStateChanged();
  }
}
