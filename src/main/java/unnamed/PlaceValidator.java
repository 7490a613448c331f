package unnamed;

/**
 * Decides whether a layer takes over the selection of one of its places (Track.accept).
 */
public interface PlaceValidator {

    /**
     * Track.accept returns false without a validator, so only an implementation can accept a
     * place.
     */
    public boolean accept(Place p);
}
