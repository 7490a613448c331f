/*
 * Plain holder for position, scale, offset, size, grid and visibility values.
 */
package unnamed;

public final class LayoutMetrics {

    public int x, y;
    public double scaleX, scaleY, offsetX, offsetY;
    public int width, height, columns, rows;
    public boolean visible;

}//class LayoutMetrics
