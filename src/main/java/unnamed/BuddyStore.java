/*
 * Keeps the user's own record and the buddy list in a device record store, reading them back on
 * load and writing them out on save. loadRecords has to run first, because it opens the store that
 * saveRecords and deleteBuddy need, and both skip their work while store is null. Every record
 * starts with an int type tag that selects its reader. Older user and buddy layouts are still
 * read, but saving writes only the newer user layout and the newer buddy layout. Record ids kept
 * on the loaded objects let a later save overwrite a record rather than append a new one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class BuddyStore {
    /**
     * Null until loadRecords opens the store; saveRecords and deleteBuddy do nothing while it
     * stays null.
     */
    public RecordStore store;
    /**
     * Replaced with a default record at the start of each load, and then by the last user record
     * the enumeration yields.
     */
    public BuddyRecord userData;
    /**
     * Holds Waypoint entries; saveRecords swaps each entry that is not a GeoRecordCopy for one, so
     * after a save every entry carries a record id.
     */
    public Vector buddies;

    /**
     * The class object is looked up once through classForName and cached in storeClass, and its
     * name becomes the logger's name.
     */
    private static final Logger LOG = new Logger((BuddyStore.storeClass == null ? (BuddyStore.storeClass = classForName("unnamed.BuddyStore")) : BuddyStore.storeClass).getName(), 0);


    /**
     * initialize record store and load all buddies from it
     */
    public final void loadRecords()
    {
        // These counters only feed the log messages after the loop.
        int numBuddies = 0, numRecords = 0;
        // Cleared when a user record of either version is read; demo buddies are added only while
        // it stays true and no buddy was loaded.
        boolean useDemoData = true;

        LOG.debug("initRecordStore()");

        // Reset before the store is opened, so a failed open leaves an empty list rather than
        // entries from an earlier load.
        buddies = new Vector();

        // default data
        userData = new BuddyRecord(false, "username", "password", "nick", "", 45, null, "", Double.NaN, Double.NaN);

        try {
            // The second argument creates the store when it does not exist, so a first run finds
            // it empty.
            store = RecordStore.openRecordStore("buddylocator", true);
            LOG.info("RecordStore opened. Size avail: [" + store.getSizeAvailable() + "] bytes. Size: [" + store.getSize() + "] bytes.");
            // read all records via enumeration
            RecordEnumeration enm = store.enumerateRecords(null, null, false);
            // With no filter and no comparator the enumeration yields every record in no defined
            // order, so when several user records exist, whichever comes last wins.
            while (enm.hasNextElement()) {
                int recordId = enm.nextRecordId();
                ++numRecords;

                ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(recordId));
                DataInputStream dis = new DataInputStream(bis);

                // get record type
                int recordtype = dis.readInt();

                // An IOException while parsing one record skips only that record. Any other
                // exception, or a failure reading the type tag above, ends the loop through the
                // outer catch and keeps what was loaded so far.
                try {
                    switch (recordtype) {

                        case RMS_RECORDTYPE_USER:
                            // user
                            useDemoData = false;
                            // useDemoData is cleared before the reader runs, so a user record that
                            // fails to parse still suppresses the demo buddies.
                            userData = new BuddyRecord(dis, recordId);
                            LOG.info("User data read.");
                            break;

                        // Buddies in the older layout go through the two-argument reader; both
                        // buddy versions land in the same list.
                        case RMS_RECORDTYPE_BUDDY_1: {
                            // buddy (version 1)
                            GeoRecordCopy buddy = new GeoRecordCopy(dis, recordId);
                            LOG.debug("Buddy v.1 found: " + buddy);
                            buddies.addElement(buddy);
                            ++numBuddies;
                            break;
                        }

                        case RMS_RECORDTYPE_BUDDY: {
                            // buddy
                            GeoRecordCopy buddy = new GeoRecordCopy(dis, recordId, -1);
                            LOG.debug("Buddy found: " + buddy);
                            buddies.addElement(buddy);
                            ++numBuddies;
                            break;
                        }

                        case RMS_RECORDTYPE_USER_2:
                            // user (version 2)
                            useDemoData = false;
                            userData = new BuddyRecord(dis, recordId, -1);
                            LOG.info("User data read (version 2).");
                            break;

                        // Records with other tags stay in the store but are ignored.
                        default:
                            LOG.warn("Unknown record type [" + recordtype + "].");
                            break;

                    }
                } catch (IOException ioe) {
                    LOG.error("IOException for record type [" + recordtype + "].");
                }
            }

            enm.destroy();
            LOG.debug("[" + numRecords + "] records found.");
            LOG.info("[" + numBuddies + "] buddies found.");

            // provide demo data when nothing was stored yet
            if (buddies.size() == 0 && useDemoData) {
                // Demo entries are plain Waypoints with no record id, so the first save adds them
                // to the store as new records.
                buddies.addElement(new Waypoint("demo", "demo"));
                buddies.addElement(new Waypoint("demo2", "demo2"));
                buddies.addElement(new Waypoint("demo3", "demo3"));
            }

        } catch (Exception e) {
            // Any failure, including the open itself, is only logged, and the defaults set above
            // stay in place.
            LOG.info("Exception while reading from record store.", e);
        }
    }


    /**
     * stores client data to persistent storage
     */
    public final void saveRecords()
    {
        try {
            // Without an opened store nothing is written, not even the user record.
            if (store != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                // save user data
                dos.writeInt(RMS_RECORDTYPE_USER_2);
                // The field order must match what BuddyRecord(dis, recordId, -1) reads for
                // RMS_RECORDTYPE_USER_2. Reordering these writes makes existing user records
                // unreadable.
                dos.writeBoolean(userData.visible);
                // A null field is stored as "", as writeUTF takes no null.
                dos.writeUTF(userData.username == null ? "" : userData.username);
                dos.writeUTF(userData.password == null ? "" : userData.password);
                dos.writeUTF(userData.nick == null ? "" : userData.nick);
                dos.writeUTF(userData.mood == null ? "" : userData.mood);
                dos.writeInt(userData.pollInterval);
                dos.writeUTF(userData.locationName == null ? "" : userData.locationName);
                dos.writeDouble(userData.latitude);
                dos.writeDouble(userData.longitude);

                // write to record store
                byte[] b = bos.toByteArray();
                // A recordId of -1 marks a record not yet in the store: it is added and the new id
                // is kept, so the next save overwrites it instead of adding a duplicate.
                if (userData.recordId != -1)
                    store.setRecord(userData.recordId, b, 0, b.length);
                else
                    userData.recordId = store.addRecord(b, 0, b.length);

                LOG.debug("User data stored with id [" + userData.recordId + "]");

                // save buddies
                int numBuddies = 0;
                if (buddies != null) {
                    for (int i = 0; i < buddies.size(); i++) {
                        Waypoint buddy = (Waypoint) buddies.elementAt(i);

                        // A fresh stream is used per buddy, so each record holds exactly one
                        // buddy.
                        bos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(bos);

                        // Common
                        dos.writeInt(RMS_RECORDTYPE_BUDDY);
                        // loadRecords hands records of this type to GeoRecordCopy(dis, recordId,
                        // -1), so this field order is what that reader receives; nulls are written
                        // as "" because writeUTF takes no null.
                        dos.writeUTF(buddy.name == null ? "" : buddy.name);
                        dos.writeUTF(buddy.username == null ? "" : buddy.username);
                        dos.writeUTF(buddy.nick == null ? "" : buddy.nick);
                        dos.writeLong(buddy.timestamp);
                        dos.writeDouble(buddy.latitude);
                        dos.writeDouble(buddy.longitude);
                        dos.writeDouble(buddy.accuracy);
                        dos.writeUTF(buddy.locationName == null ? "" : buddy.locationName);
                        dos.writeUTF(buddy.mood == null ? "" : buddy.mood);

                        // write to record store
                        b = bos.toByteArray();
                        if (buddy instanceof GeoRecordCopy) {
                            GeoRecordCopy stored = (GeoRecordCopy) buddy;

                            if (stored.recordId != -1) store.setRecord(stored.recordId, b, 0, b.length);
                            else stored.recordId = store.addRecord(b, 0, b.length);

                            ++numBuddies;
                            LOG.debug("Buddy stored with id [" + stored.recordId + "]");
                        } else {
                            // plain entries are replaced by a stored copy
                            GeoRecordCopy stored = new GeoRecordCopy(buddy);
                            // The replacement gets a new record id and takes the entry's place in
                            // the list, so later saves update that record instead of adding
                            // another.
                            stored.recordId = store.addRecord(b, 0, b.length);
                            buddies.setElementAt(stored, i);
                            ++numBuddies;
                            LOG.debug("Buddy stored with id [" + stored.recordId + "]");
                        }
                    }
                }

                LOG.info("[" + numBuddies + "] buddies stored.");
            }
        } catch (Exception e) {
            // A failure midway leaves the records written before it in the store and the rest
            // unsaved.
            LOG.info("Exception while writing to the record store.", e);
        }
    }


    /**
     * delete a single buddy from storage
     * @param buddy buddy to be deleted
     */
    public final void deleteBuddy(Waypoint buddy)
    {
        // Only GeoRecordCopy entries whose record id is not -1 have anything to delete; other
        // entries are ignored.
        if (buddy instanceof GeoRecordCopy) {
            GeoRecordCopy stored = (GeoRecordCopy) buddy;

            if (store != null && ((GeoRecordCopy) buddy).recordId != -1) {
                int recordId = -1;

                try {
                    // recordId is set while the argument is evaluated, so the messages below show
                    // the id that was passed to deleteRecord.
                    store.deleteRecord(recordId = stored.recordId);
                    // Neither buddies nor the object's recordId is changed here.
                    LOG.info("Deleted buddy from record store.");
                } catch (RecordStoreNotOpenException e) {
                    LOG.error("Got RecordStoreNotOpenException while deleting buddy with record id [" + recordId + "].");
                } catch (InvalidRecordIDException e) {
                    LOG.error("Got InvalidRecordIDException while deleting buddy with record id [" + recordId + "].");
                } catch (RecordStoreException e) {
                    // This catch must stay after the two narrower ones, which are subclasses of
                    // RecordStoreException; all three only log.
                    LOG.error("Got RecordStoreException while deleting buddy with record id [" + recordId + "].");
                }
            }
        }
    }


    /**
     * RecordStore-Save: record type for storing client data
     */
    private static final int RMS_RECORDTYPE_USER = 0,
        /**
         * RecordStore-Save: record type for storing client data (Version 2)
         */
        RMS_RECORDTYPE_USER_2 = 20,
        /**
         * RecordStore-Save: record type for storing a buddy
         */
        RMS_RECORDTYPE_BUDDY = 2,
        /**
         * RecordStore-Save: record type for storing a buddy (Version 1)
         */
        RMS_RECORDTYPE_BUDDY_1 = 1;


    /**
     * Wraps Class.forName so that a missing class surfaces as NoClassDefFoundError, an unchecked
     * error, which lets it run inside the initializer of LOG.
     */
    public static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    /**
     * Cache for the class object used to name LOG; it is filled on first use.
     */
    public static Class storeClass;

}//class BuddyStore
