package unnamed;

import java.util.Vector;

/**
 * Holds the location server's answer: the buddies and messages it sent, or an error.
 */
public final class ApiResponse
{
    /**
     * Initializes this instance with the specified parameters.
     *
     * @param buddies the buddies' waypoints
     * @param messages the buddy messages
     * @param errorCode error code
     */
    public ApiResponse(final Vector buddies, final Vector messages, final int errorCode)
    {
        this.buddies = buddies;
        this.messages = messages;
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
     * Error code passed in at construction; only the first constructor sets buddies and messages.
     */
    public final int getErrorCode(){
        return this.errorCode;
    }
    
    public final Vector getBuddies()
    {
        return this.buddies;
    }

    public final Vector getMessages()
    {
        return this.messages;
    }

    /**
     * The server code, message and page count aren't set by these constructors. They hold only what
     * a caller assigns to the public fields, which are null or 0 otherwise.
     */
    public final String getServerErrorCode()
    {
        return this.serverErrorCode;
    }

    public final int getPageCount()
    {
        return this.pageCount;
    }

    public final String getServerMessage()
    {
        return this.serverMessage;
    }

    public Vector buddies;
    public Vector messages;
    public String serverErrorCode;
    public String serverMessage;
    public int pageCount;
    public int errorCode;
}
