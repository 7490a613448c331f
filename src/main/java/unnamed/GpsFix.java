package unnamed;

/**
 * The GPS position the map shows and tracks (MapCanvas.target).
 */
public final class GpsFix {

    /**
     * Position in world units (see MapCanvas).
     */
    public int x, y;
    /**
     * MapCanvas places the fix on the map from x and y; it does not read these two fields.
     */
    public double latitude, longitude;
    /**
     * Degrees from north, NaN when unknown.
     */
    public double heading = Double.NaN;
    /**
     * NaN when unknown.
     */
    public double speed = Double.NaN;
    /**
     * False while the receiver has no valid position.
     */
    public boolean valid;
    /**
     * The arrow drawn for the heading: offsets in pixels of one side corner and of the tip; the
     * other side corner is (-sideY, sideX).
     */
    public int sideX, sideY, tipX, tipY;
}
