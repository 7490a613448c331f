package unnamed;

/**
 * Decides whether a layer takes over the selection of one of its places (ItemEvent.accept).
 */
public interface PlaceValidator {

    public boolean accept(Place p);
}
