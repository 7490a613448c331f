// Stand-in for JSR-179 (Location API) javax.microedition.location.LandmarkStore, which
// MicroEmulator lacks: the phone's landmark stores, kept in memory for the life of the JVM.
// The default store (name null) always exists; named stores exist once created.
package javax.microedition.location;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LandmarkStore {

    private static final LandmarkStore DEFAULT = new LandmarkStore();
    private static final Hashtable NAMED = new Hashtable();

    private final Vector landmarks = new Vector();

    private LandmarkStore() {
    }

    /** The store of this name, the default store for null, or null when there is no such store. */
    public static synchronized LandmarkStore getInstance(String storeName) {
        return storeName == null ? DEFAULT : (LandmarkStore) NAMED.get(storeName);
    }

    public static synchronized void createLandmarkStore(String storeName)
            throws IOException, LandmarkException {
        if (storeName == null) {
            throw new NullPointerException("storeName");
        }
        if (NAMED.containsKey(storeName)) {
            throw new IllegalArgumentException("landmark store " + storeName + " exists");
        }
        NAMED.put(storeName, new LandmarkStore());
    }

    /** The names of the named stores, or null when there are none. */
    public static synchronized String[] listLandmarkStores() throws IOException {
        if (NAMED.isEmpty()) {
            return null;
        }
        String[] names = new String[NAMED.size()];
        int i = 0;
        for (Enumeration e = NAMED.keys(); e.hasMoreElements(); ) {
            names[i++] = (String) e.nextElement();
        }
        return names;
    }

    /** The landmarks of this store, or null when it holds none. */
    public synchronized Enumeration getLandmarks() throws IOException {
        return landmarks.isEmpty() ? null : ((Vector) landmarks.clone()).elements();
    }

    /** Adds a landmark (categories are not kept); one already in this store stays once. */
    public synchronized void addLandmark(Landmark landmark, String category) throws IOException {
        if (landmark == null) {
            throw new NullPointerException("landmark");
        }
        if (!landmarks.contains(landmark)) {
            landmarks.addElement(landmark);
        }
    }

    /** Keeps the landmark's changed fields; it must belong to this store. */
    public synchronized void updateLandmark(Landmark landmark) throws IOException, LandmarkException {
        if (!landmarks.contains(landmark)) {
            throw new LandmarkException("landmark " + landmark.getName() + " is not in this store");
        }
    }

    public synchronized void deleteLandmark(Landmark landmark) throws IOException, LandmarkException {
        if (!landmarks.removeElement(landmark)) {
            throw new LandmarkException("landmark " + landmark.getName() + " is not in this store");
        }
    }
}
