package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Represents a recorded record (or state) of a <em>buddy</em>.
 */
public final class BuddyRecord
    extends MapPlace
{
    public BuddyRecord(final DataInputStream buf, final int recordId)
        throws IOException
    {
        // Reads the fields in this order: visible flag, four UTF strings, an int poll interval, and
        // a location name UTF string. The position is left unknown as NaN. The stream must be in
        // this same layout.
        this(buf.readBoolean(),buf.readUTF(),buf.readUTF(),buf.readUTF(),buf.readUTF(),
             buf.readInt(),null,buf.readUTF(), Double.NaN, Double.NaN);
        
        this.recordId = recordId;
    }
    
    
    /**
     * The space argument only picks the longer layout, which ends with latitude and longitude
     * doubles. Its value is ignored.
     */
    public BuddyRecord(final DataInputStream buf, final int recordId, int space)
        throws IOException
    {
        this(buf.readBoolean(),buf.readUTF(),buf.readUTF(),buf.readUTF(),buf.readUTF(),
             buf.readInt(),null,buf.readUTF(), buf.readDouble(), buf.readDouble());
        
        this.recordId = recordId;
    }
    
    public BuddyRecord(final boolean visible, final String username, 
                       final String password, final String nick, final String mood, 
                       final int pollInterval, final Image icon,
                       final String locationName, final double latitude, 
                       final double longitude)
    {
        super(visible, username, password, nick, mood, pollInterval, icon, locationName, latitude, longitude);
    }
    
    /** Id of this record in the store; -1 if not stored. */
    public int recordId = -1;
}
