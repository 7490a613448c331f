package unnamed;

public interface TrackListener
{
    /**
     * Called when an item is chosen.
     */
    public void onItemSelected(final Track event);
    /**
     * Called when an item's value changes.
     */
    public void onItemChanged(final Track event);
}
