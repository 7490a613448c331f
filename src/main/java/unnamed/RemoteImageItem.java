/*
 * Centered form image item that shows "Loading..." until a background thread fetches the image
 * from the URL and sets it; a null URL starts no thread.
 */
package unnamed;

import javax.microedition.lcdui.ImageItem;

public final class RemoteImageItem extends ImageItem
    implements Runnable
{

    public RemoteImageItem(String label, String url)
    {
        super(label, null, ImageItem.LAYOUT_CENTER, "Loading...");
        load(url);
    }

    private void load(String url)
    {
        if(url != null)
        {
            this.url = url;
            new Thread(this).start();
        }
    }

    public final void run()
    {
        setImage(Utils.loadImageFromUrl(url));
    }

    public String url;
}
