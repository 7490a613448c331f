package unnamed;

import java.util.Vector;

/**
 * Holds the result of a Flickr API call.
 */
public final class ApiResponse
{
    /**
     * Initializes this instance with the specified parameters.
     *
     * @param items photo info, or {@code <photoid>} item
     * @param extras photo size info, or {@code <size>} items
     * @param errorCode error code
     */
    public ApiResponse(final Vector items, final Vector extras, final int errorCode)
    {
        this.items = items;
        this.extras = extras;
        this.errorCode=errorCode;
    }

    /**
     * Initializes this instance with the specified error code.
     *
     * @param errorCode error code
     */
    public ApiResponse(final int errorCode)
    {
        this(null, null, errorCode);
    }

        
    /**
     * Error code passed in at construction; only the first constructor sets the items and extras.
     */
    public final int getErrorCode(){
        return this.errorCode;
    }
    
    public final Vector getItems()
    {
        return this.items;
    }

    public final Vector getExtras()
    {
        return this.extras;
    }

    /**
     * The message, content and page count are never set by these constructors. They hold only what
     * a caller assigns to the public fields, which are null or 0 otherwise.
     */
    public final String getErrorMessage()
    {
        return this.errorMessage;
    }

    public final int getPageCount()
    {
        return this.pageCount;
    }

    public final String getContent()
    {
        return this.content;
    }

    public Vector items;
    public Vector extras;
    public String errorMessage;
    public String content;
    public int pageCount;
    public int errorCode;
}
