/*
 * Contract for list entries that report a label and whether they can be selected.
 */
package unnamed;

public interface Labeled
{

    public abstract String getLabel();

    public abstract boolean isSelectable();
}
