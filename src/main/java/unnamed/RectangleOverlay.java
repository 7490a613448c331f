/*
 * Map overlay for a box given by longitude bounds minX and maxX and latitude bounds minY and maxY.
 * It is drawn as an outline, and its base Place position is the center of the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RectangleOverlay extends Place
{

    public RectangleOverlay(float minX, float minY, float maxX, float maxY)
    {
        super((minX + maxX) / 2.0F, (minY + maxY) / 2.0F);
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        updateProjection();
    }

    /**
     * Refreshes the inherited position, then projects both corners through MapCanvas; the result
     * is always true.
     */
    public final boolean updateProjection()
    {
        super.updateProjection();
        left = MapCanvas.lonToX(minX);
        top = MapCanvas.latToY(minY);
        right = MapCanvas.lonToX(maxX);
        bottom = MapCanvas.latToY(maxY);
        return true;
    }

    public final void drawMarker(Graphics g, int viewX, int viewY, int ox, int oy, int width, int height, int zoom)
    {
        if(markerType == 2)
            return;
        // The map offset is divided by 2^zoom; for example width 240, offset 400 and zoom 2 give
        // 120 + 100 = 220.
        int centerX = width / 2 + (screenX - viewX) / (1 << zoom);
        int centerY = height / 2 + (screenY - viewY) / (1 << zoom);
        // Visibility tests the box center against the inherited width and height, not the corners.
        if(centerX > -this.width && centerY > -this.height && centerX < width && centerY < height)
        {
            int paintX = width / 2 + (left - viewX) / (1 << zoom);
            int paintY = height / 2 + (top - viewY) / (1 << zoom);
            int paintXEnd = width / 2 + (right - viewX) / (1 << zoom);
            int paintYEnd = height / 2 + (bottom - viewY) / (1 << zoom);
            // Draws a white outline, then a black one shifted 1 px right and down, so the border
            // shows on either color.
            g.setColor(0xffffff);
            g.drawRect(paintX, paintY, paintXEnd - paintX, paintYEnd - paintY);
            g.setColor(0);
            g.drawRect(paintX + 1, paintY + 1, paintXEnd - paintX, paintYEnd - paintY);
        }
    }

    public float minY;
    public float minX;
    public float maxX;
    public float maxY;
    public int top;
    public int left;
    public int bottom;
    public int right;
}
