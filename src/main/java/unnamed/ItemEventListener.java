package unnamed;

public interface ItemEventListener
{
    /**
     * Called when an item is chosen.
     */
    public void onItemSelected(final ItemEvent event);
    /**
     * Called when an item's value changes.
     */
    public void onItemChanged(final ItemEvent event);
}
