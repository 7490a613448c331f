/*
 * Keeps string settings in a Hashtable backed by one RecordStore record, with the MIDlet's
 * application properties as fallback values. getInstance creates a single shared instance, and its
 * constructor loads the record. The typed getters all go through lookup. The put methods change
 * only memory and set dirty until save writes every entry back. The record holds an int count
 * followed by that many key and value pairs written with writeUTF.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
  
  
  private boolean dirty;
  public Hashtable values;
  private MIDlet midlet;
  private static SettingsStore instance;
  
  /**
   * The first call's MIDlet and name create the instance. Later calls return that same instance
   * and ignore their arguments.
   */
  public static synchronized SettingsStore getInstance(MIDlet midlet, String name) throws IOException, RecordStoreException {
    if(instance == null) {
      instance = new SettingsStore(midlet, name);
    }
    
    return instance;
  }

  
  private SettingsStore(MIDlet midlet, String name) throws IOException, RecordStoreException {
    this.dirty = false;
    this.values = new Hashtable();
    this.midlet = midlet;
    storeName = name;
    load();
  }
  
  private synchronized String lookup(String key) {
    String value = (String) values.get(key);
    // A value found in the application properties is cached in values, so the next save writes it
    // to the record as well.
    if ((value == null) && (midlet != null)) {
      value = midlet.getAppProperty(key);
      if (value != null) values.put(key, value);
    }
    return value;
  }

  public final boolean getBoolean(String key, boolean def) {
    String result = lookup(key);

    // Only true and 1 count as true. Any other stored text, such as yes, gives false, not def.
    if (result != null)
      return result.equals("true") || result.equals("1");
    else
      return def;
  }

  public final int getInt(String key, int def) {
    String result = lookup(key);

    // Unparsable text falls back to def; for example, abc with def 5 gives 5.
    if (result != null)
      try {
        return Integer.parseInt(result);
      } catch (NumberFormatException e) {
      }
    return def;
  }

  public final String getString(String key, String def) {
    String result = lookup(key);

    if (result != null)
      return result.toString();
    else
      return def;
  }
  
  private String storeName;
  
  private synchronized void load() throws IOException,
      RecordStoreException {
    RecordStore store = null;
    DataInputStream input = null;
    dirty = false;
    values.clear();
    try {
      store = RecordStore.openRecordStore(storeName, true);
      // A new, empty store gets one record with no data, so record ID 1 exists for save's
      // setRecord. Reading that empty record later returns null, which yields no values.
      if (store.getNumRecords() == 0) {
        store.addRecord(null, 0, 0);
      } else {
        byte[] data = store.getRecord(1);
        if (data != null) {
          ByteArrayInputStream bis = new ByteArrayInputStream(data);
          input = new DataInputStream(bis);
          int items = input.readInt();
          while (items-- > 0) {
            String key = input.readUTF();
            String value = input.readUTF();
            values.put(key, value);
            System.out.println("Reading " + key + " Value:" + value);
          }
        }
      }
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Exception e) {
        }
      }
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }

  public final synchronized boolean save(boolean force) {
    // Without dirty or force, nothing is written and true is returned. Any failure while encoding
    // or writing returns false. The store is opened without being created, so it relies on load,
    // run by the constructor, having made record 1.
    if (dirty || force) {
      RecordStore store = null;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bos);
      try {
        output.writeInt(values.size());
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          String value = values.get(key).toString();
          output.writeUTF(key);
          output.writeUTF(value);
          System.out.println("SETTING Writing " + key + " Value:" + value);
        }
        byte[] data = bos.toByteArray();
        store = RecordStore.openRecordStore(storeName, false);
        store.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      } finally {
        try {
          output.close();
        } catch (Exception ee) {
          ee.printStackTrace();
        }
        if (store != null) {
          try {
            store.closeRecordStore();
          } catch (Exception ee) {
            ee.printStackTrace();
          }
        }
      }
    }
    return true;
  }

  public final void putBoolean(String key, boolean value) {
    putString(key, value ? "true" : "false");
  }

  public final void putInt(String key, int value) {
    putString(key, Integer.toString(value));
  }

  public final synchronized boolean putString(String key, String value) {
    // A null key or value is rejected with false and changes nothing. putBoolean and putInt ignore
    // this result.
    if ((key == null) || (value == null))
      return false;
    else {
      values.put(key, value);
      dirty = true;
      return true;
    }
  }
}
