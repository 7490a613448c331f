/*
 * Timer task that repaints one rectangle of its MenuCanvas. Each run first cancels and clears the
 * owner's scrollTimer, so it fires once; the partial repaint it causes schedules the next task.
 */
package unnamed;

import java.util.TimerTask;

public final class ScrollTask extends TimerTask
{

    public ScrollTask (MenuCanvas owner, int x, int y, int width, int height)
    {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void run()
    {
        if(owner.scrollTimer != null)
        {
            try
            {
                owner.scrollTimer.cancel();
            }
            catch(IllegalStateException _ex) { }
            owner.scrollTimer = null;
        }
        owner.repaint(x, y, width, height);
    }

    public int x;
    public int y;
    public int width;
    public int height;
    private final MenuCanvas owner;
}
