package unnamed;

/**
 * One slot of a Pool. The code reads no member of it.
 */
public final class PoolItem {
}
