package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A buddy as kept in the record store, with the id of its record.
 */
public final class GeoRecordCopy
    extends Waypoint
{
    /**
     * Reads a version 1 buddy: name, username, nick, timestamp, latitude, longitude and accuracy.
     */
    public GeoRecordCopy(final DataInputStream buf, final int recordId)
        throws IOException
    {
        // Java evaluates arguments left to right, so the first string read is the name and the
        // second the username. Reads must follow the order the record was written in.
        super(buf.readUTF(), buf.readUTF());
        this.nick = buf.readUTF();
        this.timestamp = buf.readLong();
        this.latitude = buf.readDouble();
        this.longitude = buf.readDouble();
        this.accuracy = buf.readDouble();
        // recordId's field initializer runs before this body, so this assignment replaces the -1.
        this.recordId = recordId;
    }

    /**
     * The space argument only picks the current layout, which adds the address and description
     * strings. Its value is ignored.
     */
    public GeoRecordCopy(final DataInputStream buf, final int recordId, int space)
        throws IOException
    {
        // The address and description strings come after the version 1 fields, so the other
        // constructor reads those first.
        this(buf, recordId);
        this.locationName = buf.readUTF();
        this.mood = buf.readUTF();
    }

    /**
     * Copies a buddy not yet stored; its record id is left at -1.
     */
    public GeoRecordCopy(final Waypoint buddy)
    {
        super(buddy.name, buddy.username);
        this.nick = buddy.nick;
        this.mood = buddy.mood;
        this.locationName = buddy.locationName;
        this.icon = buddy.icon;
        this.latitude = buddy.latitude;
        this.longitude = buddy.longitude;
        this.accuracy = buddy.accuracy;
        this.timestamp = buddy.timestamp;
        // icon and online are copied here, but neither stream constructor reads them.
        this.online = buddy.online;
    }

    /** Id of this buddy's record; -1 if not stored. */
    public int recordId = -1;
}
