/*
 * Draws a vertical menu of TextItems under an optional header and moves a single focused entry
 * with the keys. keyPressed changes selectedIndex, topIndex and scrollForward and then calls
 * repaint. paint reads that state and lays items out from topIndex, either downwards or upwards.
 * When the focused item would not fit, paint flips the direction itself and calls repaint again.
 * Two timer chains share the state: a tooltip timer restarted on each move, and a ScrollTask that
 * repaints only the focused item's strip while its label is wider than the screen.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas
{

    /**
     * Gives an empty menu on white, so selectedIndex starts at -1.
     */
    public MenuCanvas()
    {
        this(null, null, 0xffffff, null);
    }

    public MenuCanvas(TitleBar title, TextItem items[], int backgroundColor, Image background)
    {
        this.header = title;
        this.items = items;
        this.backgroundColor = backgroundColor;
        this.background = background;
        selectedIndex = 0;
        // Only the first item gets focus; a null or empty array leaves nothing selected.
        if(this.items == null || this.items.length == 0)
        {
            selectedIndex = -1;
        } else
        {
            this.items[selectedIndex].focused = true;
        }
        topIndex = 0;
        scrollForward = true;
    }
    public void paint(Graphics g)
    {
        // Starting y of the layout; the header and then the items are placed below it.
        int topY = g.getTranslateY();
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        TextItem currentlySelected = getCurrentItem();
        // A ScrollTask repaint of the focused strip arrives here with a clip that starts below the
        // top; a clip starting at y 0 takes the full branch instead.
        if(g.getClipY() > 0)
        {
            // Partial repaint: only the selected item is redrawn
            if(background != null)
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(currentlySelected != null)
            {
                currentlySelected.paintItem(g);
                // While the label is wider than the screen, each partial repaint schedules the
                // next one 750 ms later through a new ScrollTask, so the strip keeps refreshing.
                if(currentlySelected.labelWidth > screenWidth)
                {
                    if(scrollTimer != null)
                        scrollTimer.cancel();
                    scrollTimer = new Timer();
                    if(scrollTask != null)
                        scrollTask.cancel();
                    scrollTask = new ScrollTask(this, 0, g.getClipY(), screenWidth, currentlySelected.height);
                    scrollTimer.schedule(scrollTask, 750L, 750L);
                }
            }
        } else
        {
            // A full repaint clears the whole screen to backgroundColor before drawing the image,
            // header and items.
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(background != null)
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(header != null)
            {
                g.setClip(0, topY, screenWidth, header.height);
                header.paint(g);
                // Leaves a 1 px gap under the header.
                topY = topY + (header.height + 1);
            }
            if(items != null && items.length > 0)
            {
                boolean paintedSelectedItem = false;
                int selectedBottomY = -1;
                int selectedTopY = -1;
                // In forward mode topIndex is the first item, drawn at the top; in backward mode
                // it is the last item, drawn at the bottom.
                if(scrollForward)
                {
                    // Lay items out downwards starting at topIndex
                    int y = topY;

                    for(int i = topIndex; i < items.length; i++)
                    {
                        // Example: screenHeight 100, topY 20 and 23 px items put items at y 20,
                        // 45, 70 and 95; the next y of 120 ends the loop and draws the down arrow.
                        if(y > screenHeight)
                        {
                            if(downArrow != null)
                            {
                                g.setClip(0, topY, screenWidth, screenHeight);
                                g.drawImage(downArrow, screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                            // The focused item lies below the visible part, so the layout restarts
                            // upwards with that item anchored at the bottom.
                            if(i <= selectedIndex)
                            {
                                scrollForward = false;
                                repaint();
                                topIndex = selectedIndex;
                            }
                            break;
                        }
                        // Null entries are skipped and take up no space.
                        if(items[i] == null)
                        	continue;
                        int itemHeight = items[i].height;
                        g.setClip(0, y, screenWidth, itemHeight);
                        items[i].paintItem(g);
                        if(i == selectedIndex)
                        {
                            int bottomY = y + itemHeight;
                            // The focused item would be cut off at the bottom, so it becomes the
                            // anchor of an upward layout; in the example above, an item at y 95
                            // ends at 118 and triggers this.
                            if(bottomY > screenHeight)
                            {
                                topIndex = selectedIndex;
                                scrollForward = false;
                                repaint();
                                break;
                            }
                            selectedBottomY = y + itemHeight;
                            selectedTopY = y;
                        }
                        // Items are separated by a 2 px gap.
                        y = y + (itemHeight + 2);
                    }

                    // Shows that items above the first drawn one are hidden.
                    if(topIndex > 0 && upArrow != null)
                    {
                        g.setClip(0, topY, screenWidth, screenHeight);
                        g.drawImage(upArrow, screenWidth - 4, topY + 4, Graphics.TOP | Graphics.RIGHT);
                    }
                } else
                {
                    // Lay items out upwards from the bottom, ending at topIndex
                    int y = screenHeight - 2;
                    // y is the bottom edge for the next item; each item goes above the previous
                    // one, moving toward index 0.
                    for(int i = topIndex; i >= 0; i--)
                    {
                        if(items[i] == null)
                        	continue;

                        int itemHeight = items[i].height;
                        // A non-anchor item that would reach topY ends the layout; the anchor item
                        // is drawn even if it overflows.
                        if(i != topIndex && y - itemHeight <= topY)
                        {
                            // The focused item was above the range that fit, so the layout
                            // restarts downwards from it.
                            if(!paintedSelectedItem)
                            {
                                scrollForward = true;
                                topIndex = selectedIndex;
                                repaint();
                            }
                            if(upArrow != null)
                            {
                                g.setClip(0, topY, screenWidth, screenHeight);
                                g.drawImage(upArrow, screenWidth - 4, topY + 4, Graphics.TOP | Graphics.RIGHT);
                            }
                            break;
                        }
                        g.setClip(0, y - itemHeight, screenWidth, itemHeight);
                        items[i].paintItem(g);
                        if(i == selectedIndex)
                        {
                            paintedSelectedItem = true;
                            selectedBottomY = y;
                            selectedTopY = y - itemHeight;
                        }
                        y = y - (itemHeight + 2);
                        // After item 0 is placed, space left above it means the whole range fits,
                        // so the list is redrawn top-aligned. Example: screenHeight 100, topY 0,
                        // two 23 px items from topIndex 1 sit at 75 to 98 and 50 to 73; y becomes
                        // 48 and 48 - 23 + 2 = 27 > 0.
                        if(i == 0 && y - itemHeight + 2 > topY)
                        {
                            topIndex = 0;
                            scrollForward = true;
                            repaint();
                            break;
                        }
                    }

                    // Shows that items after the bottom anchor are hidden.
                    if(topIndex < items.length - 1 && downArrow != null)
                    {
                        g.setClip(0, topY, screenWidth, screenHeight);
                        g.drawImage(downArrow, screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                MenuLabel tooltip;
                // The tooltip is shown only while tooltipShown is set and the selected item was
                // actually laid out (selectedBottomY >= 0).
                if(tooltipShown && selectedBottomY >= 0 && items[selectedIndex] != null && (tooltip = items[selectedIndex].tooltip) != null)
                {
                    // The label is offset 25 px from the left and starts 5 px above selectedBottomY.
                    g.setClip(25, selectedBottomY - 5, screenWidth - 25, screenHeight - (selectedBottomY - 5));
                    tooltip.paint(g);
                }
                // Drops any pending strip repaint before deciding whether a new one is needed.
                if(scrollTask != null)
                    scrollTask.cancel();
                if(currentlySelected != null && currentlySelected.labelWidth > screenWidth)
                {
                    if(scrollTimer != null)
                        scrollTimer.cancel();
                    scrollTimer = new Timer();
                    // selectedTopY is the focused item's top edge from this layout, so the strip
                    // repaint lands on it; it stays -1 if the item was not laid out.
                    scrollTask = new ScrollTask(this, 0, selectedTopY, screenWidth, getCurrentItem().height);
                    scrollTimer.schedule(scrollTask, 750L, 750L);
                }
            }
        }
    }

    /**
     * Returns null when the list is null or empty or the index is out of range, so callers must
     * check the result.
     */
    public final TextItem getCurrentItem()
    {
        if((items != null) && (selectedIndex != -1) && (selectedIndex < items.length))
            return items[selectedIndex];
        else
            return null;
    }

    /**
     * Cancels any pending scroll repaint first. An empty list (selectedIndex -1) has nothing to
     * move to.
     */
    public void keyPressed(int keyCode)
    {
        if(scrollTask != null)
            scrollTask.cancel();
        if(selectedIndex == -1)
            return;
        // Raw code -2 is handled like DOWN and KEY_NUM8, and -1 like UP and KEY_NUM2.
        switch(keyCode)
        {
        case -2:
        case DOWN:
        case KEY_NUM8:
            items[selectedIndex].focused = false;
            selectedIndex++;
            // Moving past the last item returns to the top in forward layout; in backward layout
            // the anchor follows the selection, so the new item stays at the bottom.
            if(selectedIndex >= items.length)
            {
                selectedIndex = 0;
                topIndex = 0;
                scrollForward = true;
            } else
            if(!scrollForward && selectedIndex > topIndex)
                topIndex = selectedIndex;
            items[selectedIndex].focused = true;
            repaint();
            // A visible tooltip hides at once, and the timer below restarts the show cycle.
            tooltipShown = false;
            if(tooltipTimer != null)
                tooltipTimer.cancel();
            tooltipTimer = new Timer();
            if(tooltipTask != null)
                tooltipTask.cancel();
            tooltipTask = new TimerTask() {

                public final void run()
                {
                    if(tooltipShown)
                    {
                        if(tooltipTimer != null)
                        {
                            try
                            {
                                tooltipTimer.cancel();
                            }catch(IllegalStateException _ex) { }
                            tooltipTimer = null;
                        }
                        tooltipShown = false;
                    } else
                    {
                        tooltipShown = true;
                    }
                    repaint();
                }

            }
;
            // The first run, after 500 ms, sets tooltipShown and repaints; the next, 4500 ms
            // later, clears it and stops the timer. A tooltip therefore appears 0.5 s after a move
            // and stays for about 4.5 s.
            tooltipTimer.schedule(tooltipTask, 500L, 4500L);
            break;

        case -1:
        case UP:
        case KEY_NUM2:
            items[selectedIndex].focused = false;
            selectedIndex--;
            // Moving above the first item jumps to the last one, anchored at the bottom in
            // backward layout; in forward layout topIndex follows a selection that moves above it.
            if(selectedIndex < 0)
            {
                selectedIndex = items.length - 1;
                topIndex = selectedIndex;
                scrollForward = false;
            } else
            if(scrollForward && selectedIndex < topIndex)
                topIndex = selectedIndex;
            items[selectedIndex].focused = true;
            repaint();
            tooltipShown = false;
            if(tooltipTimer != null)
                tooltipTimer.cancel();
            tooltipTimer = new Timer();
            if(tooltipTask != null)
                tooltipTask.cancel();
            tooltipTask = new TimerTask() {

                public final void run()
                {
                    if(tooltipShown)
                    {
                        if(tooltipTimer != null)
                        {
                            try
                            {
                                tooltipTimer.cancel();
                            }
                            catch(IllegalStateException _ex) { }
                            tooltipTimer = null;
                        }
                        tooltipShown = false;
                    } else
                    {
                        tooltipShown = true;
                    }
                    repaint();
                }

            }
;
            // Same tooltip timing as the downward case.
            tooltipTimer.schedule(tooltipTask, 500L, 4500L);
            break;
        }
    }

    public MenuHeader header;
    public TextItem items[];
    public int backgroundColor;
    public Image background;
    /**
     * -1 while the menu has no items; otherwise the index of the focused entry.
     */
    public int selectedIndex;
    public int topIndex;
    public boolean scrollForward;
    /**
     * Each arrow is drawn only when set; null skips it.
     */
    public Image downArrow;
    public Image upArrow;
    public boolean tooltipShown;
    /**
     * Replaced on each move, and set to null by its own task once the tooltip hides.
     */
    public Timer tooltipTimer;
    public TimerTask tooltipTask;
    public int screenId;
    /**
     * Shared with ScrollTask, which cancels and clears it when it fires.
     */
    public Timer scrollTimer;
    private TimerTask scrollTask;
}
