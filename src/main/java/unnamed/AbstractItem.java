/*
 * Abstract item type that adds nothing of its own and passes the name and bounds straight to
 * BaseItem.
 */
package unnamed;

public abstract class AbstractItem extends BaseItem {
  public AbstractItem(String name, int x, int y, int width, int height) {
    super(name, x, y, width, height);
  }
}
