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
     * Reads a version 1 buddy: name, title, kind, timestamp, latitude, longitude and altitude.
     */
    public GeoRecordCopy(final DataInputStream buf, final int index)
        throws IOException
    {
        super(buf.readUTF(), buf.readUTF());
        this.kind = buf.readUTF();
        this.timestamp = buf.readLong();
        this.latitude = buf.readDouble();
        this.longitude = buf.readDouble();
        this.altitude = buf.readDouble();
        this.index = index;
    }

    /**
     * The space argument only picks the current layout, which adds the address and description
     * strings. Its value is ignored.
     */
    public GeoRecordCopy(final DataInputStream buf, final int index, int space)
        throws IOException
    {
        this(buf, index);
        this.address = buf.readUTF();
        this.description = buf.readUTF();
    }

    /**
     * Copies a buddy not yet stored; its record id is left at -1.
     */
    public GeoRecordCopy(final Waypoint buddy)
    {
        super(buddy.name, buddy.title);
        this.kind = buddy.kind;
        this.description = buddy.description;
        this.address = buddy.address;
        this.icon = buddy.icon;
        this.latitude = buddy.latitude;
        this.longitude = buddy.longitude;
        this.altitude = buddy.altitude;
        this.timestamp = buddy.timestamp;
        this.selected = buddy.selected;
    }

    /** Id of this buddy's record; -1 if not stored. */
    public int index = -1;
}
