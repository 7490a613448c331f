package unnamed;

/**
 * Something with a position that can describe it, for PositionException's message.
 */
public interface PositionSource {

    public String describePosition();
}
