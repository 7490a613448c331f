package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * This class load and cache images
 */
public final class ImageCache {
    // Caracteristics of the Image in the cache...
    private String url = null; // URL of image...
    private int layer = 0;
    /**
     * Same units as tileSize: tileX / tileSize is the tile column, e.g. 640 / 256 = 2.
     */
    private int tileX; // x number (offset x is tile size is != for wanted tilesize)
    private int tileY; // y number (offset y is tile size is != for wanted tilesize)

    private int tileSize; // size of one edge of tiles
    private int zoom; // zoom of tiles

    /**
     * Pixel offset of this part inside its source tile; 0 unless tileSize differs from
     * defaultTileSize.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Header plus image bytes, held only between download and saving.
     */
    private byte[] buff = null; //content of image (if a chance to reuse it, for JSR75 or RMS)

    public Image image; // Image in plain

    public int state = 0; //state of the image
    // 1 - Just created, no content
    // 2 - Loading
    // 3 - Image ready
    // 4 - Error in loading (not found).
    // 5 - RMS reserved (image no longer is in memory, but is in valid location in RMS)
    // 6 - To be deleted

    public int rmsId = -1; // Id of record in RMS (-1 for empty)

    /**
     * Shared 1x1 placeholder for tiles that failed to load.
     */
    public static Image emptyImage = Image.createImage(1, 1);

    /**
     * Number of entries linked from head.
     */
    public static int count = 0;

    /**
     * true: missing tiles are fetched together by fetchBatch; false: one per call by fetchRemote.
     */
    public static boolean direct = true;

    // Max number of images kept in the buffer
    public static int maxImages = 20;

    public static int maxVisible = 16; // Max number of images kept in memory when persistence is on

    /**
     * Edge of the tiles the sources serve; smaller sizes are cut from one of these.
     */
    public static int defaultTileSize = 256;

    // Persitent Image struct
    public static ImageCache head = null;
    /**
     * Singly linked, most recently used at head; eviction takes from the tail.
     */
    private ImageCache next = null;

    // RMS stuffs
    private static RecordStore recordStore = null;
    private static MapCanvas listener = null;

    //RMS management stuff
    public static Vector rmsEntries = new Vector();


    // Urls
    public static Labeled urlProvider = null;

    /**
     * Only read for full-size tiles.
     */
    public static boolean proxyFallback = false; // set when a direct download failed, use the conversion proxy

    // Keep images in RMS
    public static boolean persistent = false;



    // Internet blocked!
    public static boolean blocked = false;

    public static boolean fileCache = false;

    public static boolean running = false;

    // Description of the last load status
    public String status = null;

    //synchronize on that when chances are related to RMS or image
    public static Object lock = new Object();

    public static String mapVersion = "17";

    public static String roadMapVersion = "w2.46";

    // Number of bytes downloaded
    public static int bytesLoaded = 0;

    public static String cachePath = "file:////cache/";

    /**
     * A record freed for reuse: its id and its size in bytes.
     */
    private static class Entry {
        public int recordId;
        public int size;
    }

    /**
     * Loads the record store once, then polls: 1 s when nothing started, 100 ms after a fetch. An
     * exception ends only that round.
     */
    public static void startWorker() {
        running = true;
        Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Init RMS
                        if (persistent) {
                            loadRms();
                        }

                        while (running) {
                            try {
                                // Load pendings images (Image.loadPending() handle synchro)
                                if (!loadPending()) {
                                    //if no more pending, wait for it (until 1s)
                                    Thread.sleep(1000);
                                } else {
                                    // A fetch has been started... sleep 100 ms between so that display can be updated...
                                    // This works because repaint is done in image fetch callback....
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        t.start();
    }

    /**
     * Opening with create set makes sure the store exists, and it must be closed before it can be
     * deleted. Errors are ignored.
     */
    private static void cleanTempStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("t-temp", true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore("t-temp");
        } catch (Exception e) {
        }
    }

    public static void stopWorker() {
        // The thread exits after its current sleep.
        running = false;
    }

    /**
     * count mirrors the list length; every link and unlink adjusts it.
     */
    private static void push(ImageCache toPush) {
        toPush.next = head;
        head = toPush;
        count++;
    }

    /**
     * Returns false only for an empty list. The tail's record goes to the free list rather than
     * being deleted.
     */
    private static boolean deleteLast() {
        if (Utils.debug) {
            System.out.println("delete last");
        }

        boolean res = false;

        // Unlinked and released under lock, since getOrLoad and loadPending change the list from
        // other threads.
        synchronized (lock) {
            ImageCache c = pop();

            if (c != null) {
                c.deleteEntry();

                res = true;
            }
        }

        return res;
    }

    // remove the last...
    private static ImageCache pop() {
        // Unlinks the tail, the least recently used entry. An empty list returns null and leaves
        // count unchanged.
        if (Utils.debug) {
            System.out.println("remove last");
        }

        ImageCache cur = head;
        ImageCache last = null;

        if (head != null) {
            while (cur.next != null) {
                last = cur;
                cur = cur.next;
            }

            if (last != null) {
                last.next = null;
            } else {
                head = null;
            }

            count--;
        }

        return cur;
    }

    /**
     * Does nothing when the entry is not in the list.
     */
    private static void remove(ImageCache toRemove) {
        if (Utils.debug) {
            System.out.println("remove " + toRemove);
        }

        ImageCache cur = head;

        if (head == toRemove) {
            head = toRemove.next;
            toRemove.next = null;
            count--;

            return;
        }

        if (head != null) {
            while (cur.next != null) {
                if (cur.next == toRemove) {
                    cur.next = toRemove.next;
                    toRemove.next = null;
                    count--;

                    return;
                }

                cur = cur.next;
            }
        }
    }

    /**
     * Evicts tail entries until count <= n before storing n. count never drops below 0, so n must
     * not be negative.
     */
    public static void setMaxImages(int n) {
        System.out.println("Set buffer size:" + n + " current:" + maxImages);

        while (count > n) {
            deleteLast();
        }

        maxImages = n;
    }

    /**
     * When persistence is enable, # of images which can be shown
     *
     * @param n number of images
     */
    public static void setMaxVisible(int n) {
        // Without persistence the argument is ignored.
        if (persistent) {
            maxVisible = n;
        } else {
            maxVisible = maxImages;
        }
    }

    public static void setListener(MapCanvas l) {
        listener = l;
    }

    /**
     * Counts entries in state 1, still waiting for content.
     */
    public static int countToLoad() {
        int waiting = 0;

        // Count the images waiting for content
        ImageCache cur = head;

        while (cur != null) {
            if (cur.state == 1) {
                waiting++;
            }

            cur = cur.next;
        }

        return waiting;
    }

    /**
     * Fields are set first because cacheKey and buildUrl read them. A tile found among the bundled
     * resources keeps state 1 but has an image, so loadPending never fetches it.
     */
    private ImageCache(int x, int y, int zoom, int layer, int size) {
        tileX = x;
        tileY = y;
        this.zoom = zoom;
        this.layer = layer;
        tileSize = size;

        // Ok, there should be something good in here! (no verifications)
        state = 1;

        // A full-size tile has no offset; only the sub-tile branch below changes these.
        offsetX = 0;
        offsetY = 0;

        // Check if it's in the bundled cache
        try {
            String localUrl = "/cache/" + cacheKey();

            System.out.println("checking:" + localUrl);

            // try to create from locally file...
            Image i = Image.createImage(localUrl);

            System.out.println("OK----------");
            url = localUrl;
            image = i;
        } catch (Exception e) {
            status = "not in file, id:" + rmsId;

            if (image == null) {
                String usedUrl = null;

                if (defaultTileSize == size) {
                    usedUrl = buildUrl(x / defaultTileSize, y / defaultTileSize,
                            zoom, layer);

                    // proxyFallback is only consulted for full-size tiles. Smaller parts go
                    // through the proxy according to direct instead.
                    if (proxyFallback) {
                        usedUrl = "http://tileproxy.example/convert.php?in=jpg&out=png&url=" +
                                Utils.urlEncode(usedUrl);
                    }
                } else {
                    // use a part of a bigger tile, cut by the proxy if not direct...
                    int tileOffX = x % defaultTileSize;
                    int tileOffY = y % defaultTileSize;
                    // x is in pixels: x / defaultTileSize picks the source tile, and the offset
                    // inside it is rounded down to a multiple of size. For example, size 128 and x
                    // 640 give source tile 2, remainder 128, offsetX 128.
                    offsetX = (tileOffX / size) * size;
                    offsetY = (tileOffY / size) * size;

                    usedUrl = buildUrl(x / defaultTileSize, y / defaultTileSize,
                            zoom, layer);

                    if (!direct) {
                        usedUrl = "http://tileproxy.example/convert.php?in=" + (((layer % 2) == 1) ? "jpg" : "png") +
                                "&out=png&offx=" + offsetX + "&offy=" + offsetY + "&sizex=" + size + "&sizey=" +
                                size + "&url=" + Utils.urlEncode(usedUrl);
                    }

                    if (Utils.debug) {
                        System.out.println("URL:" + usedUrl);
                    }
                }

                url = usedUrl;
            }
        }
    }

    /**
     * For example, tileX 512, tileY 256, zoom 5, layer 1 and tileSize 256 give "2-1-5-1-256".
     */
    private String cacheKey() {
        return "" + (tileX / tileSize) + "-" + (tileY / tileSize) + "-" + zoom + "-" + layer + "-" + tileSize;
    }

    /**
     * Indexed by quadrant: 0 when x and y both fall in the lower half of the span, 1 for x in the
     * upper half, 2 for y in the upper half, 3 for both.
     */
    private char[] quadKeys = new char[] {
            'q', 'r', 't', 's'
        };

    private char[] digits = new char[] {
            '0', '1', '2', '3'
        };

    /**
     * Returns null for layers not listed here.
     */
    private String buildUrl(int x, int y, int zoom, int layer) {
        String r = null;
        boolean satellite = ((layer % 2) == 1);
        String baseUrl;

        // The switch uses this.layer while the branches below use the parameter. The constructor
        // sets this.layer before calling, so both agree.
        switch (this.layer) {
        case 0: // google map
            r = "http://mt.google.com/mt?v=" + roadMapVersion + "&x=" + x + "&y=" + y + "&zoom=" + zoom;

            break;
        case 1: // google sat
        case 2: // virtual earth maps (ms)
        case 3: // virtual earth sat (ms)

            // Tiles along one edge at this zoom are 1 << (17 - zoom), which is 4 at zoom 15.
            int zoomLevel = 17 - zoom;

            zoomLevel = 1 << zoomLevel;

            // Rows past either edge get a transparent placeholder. Columns wrap around instead, so
            // x -1 at zoom 15 becomes 3.
            if ((y < 0) || (y >= zoomLevel)) {
                r = "http://www.google.com/mapfiles/transparent.gif";

                return r;
            } else if ((x < 0) || (x >= zoomLevel)) {
                x %= zoomLevel;

                if (x < 0) {
                    x += zoomLevel;
                }
            }

            StringBuffer tileUrl;

            char[] keys;

            if (layer == 1) {
                baseUrl = "http://kh.google.com/kh?v=" + mapVersion + "&t=";
                tileUrl = new StringBuffer(baseUrl + "t");
                keys = quadKeys;
            } else {
                tileUrl = new StringBuffer();
                tileUrl.append("http://");

                if (layer == 3) {
                    tileUrl.append("h0");
                } else {
                    tileUrl.append("r0");
                }

                tileUrl.append(".ortho.tiles.virtualearth.net/tiles/");

                if (layer == 3) {
                    tileUrl.append('h');
                } else {
                    tileUrl.append('r');
                }

                keys = digits;
            }

            // Runs 17 - zoom times, adding one key per step from the coarsest level down and
            // halving the span each time. For example, at zoom 15 with x 3 and y 2, span 2 gives
            // keys[3] and leaves x 1, y 0; then span 1 gives keys[1].
            for (int i = 16; i >= zoom; i--) {
                zoomLevel /= 2;

                if (y < zoomLevel) {
                    if (x < zoomLevel) {
                        tileUrl.append(keys[0]);
                    } else {
                        tileUrl.append(keys[1]);
                        x -= zoomLevel;
                    }
                } else {
                    if (x < zoomLevel) {
                        tileUrl.append(keys[2]);
                        y -= zoomLevel;
                    } else {
                        tileUrl.append(keys[3]);
                        x -= zoomLevel;
                        y -= zoomLevel;
                    }
                }
            }

            char q = tileUrl.charAt(tileUrl.length() - 1);

            if (layer == 3) {
                tileUrl.append(".jpg?g=1");
                tileUrl.setCharAt(8, q);
            } else if (layer == 2) {
                tileUrl.append(".png?g=1");
                tileUrl.setCharAt(8, q);
            }

            r = tileUrl.toString();

            break;
        case 4: // ask map

        case 5: // ask sat
            // Moves the origin to the middle of the grid. At zoom 15 the grid is 4 tiles wide, so
            // x 3 becomes 1.
            int askXoff = (1 << (17 - zoom)) / 2;
            x = x - askXoff;
            y = y - askXoff;

            String maptype = "map/";

            if (satellite) {
                maptype = "sat/";
            }

            r = "http://tiles.ask.com/" + maptype + (zoom + 2) + "/" + x + "/" + y;

            break;
        case 6: // yahoo map
        case 7: // yahoo sat
            baseUrl = "http://aerial.maps.yimg.com/tile?v=1.4&t=a";

            if (this.layer == 6) {
                baseUrl = "http://png.maps.yimg.com/png?v=3.1.0";
            }

            // Shifts are left-associative, so this is (1 << (17 - zoom)) >> 1, half the grid, and
            // y is flipped about the middle. At zoom 15, y 0 gives 1 and y 3 gives -2.
            int yahooY = (1 << (17 - zoom) >> 1) - 1 - y;
            r = baseUrl + "&x=" + x + "&y=" + yahooY + "&z=" + (zoom + 1);

            break;

        case 8: // other source
        case 9: // other source

            // The label is used as the URL as is, and the tile coordinates are ignored. Without a
            // provider the result is null, and fetchRemote marks the entry for deletion.
            if (urlProvider != null) {
                r = urlProvider.getLabel();
            }

            break;
        }

        return r;
    }

    // Take all the data which is in buffer, and set it in cache state (ready to be taken by RMS cleaner)
    public static void syncClean() {
        // Waiting or loading entries become 5 when backed by a record, so getOrLoad can revive
        // them. Otherwise they become 6, and loadPending removes them. Ready and failed entries
        // are left alone.
        if (Utils.debug) {
            System.out.println("SYNCHRO: clean buffer");
        }

        ImageCache currentImageRMS = head;

        while (currentImageRMS != null) {
            if ((currentImageRMS.state == 1) || (currentImageRMS.state == 2)) {
                if (currentImageRMS.rmsId != -1) {
                    currentImageRMS.state = 5; // Still in RMS
                } else {
                    currentImageRMS.state = 6; // Not in RMS, delete
                }
            }

            currentImageRMS = currentImageRMS.next;
        }

        if (Utils.debug) {
            System.out.println("SYNCHRO: clean buffer done");
        }
    }

    ///////////////////////////////////////////////
    //Cache in RMS or file
    ///////////////////////////////////////////////
    private static int readInt(byte[] buff, int offset, int n) {
        // Big-endian, unsigned per byte. For example, bytes 0x01 0x2C give 300. With n = 4, a
        // first byte of 0x80 or more wraps to a negative int, so -1 written as FF FF FF FF reads
        // back as -1.
        int res = 0;
        int t;

        while (n-- > 0) {
            t = buff[offset++];

            // Java bytes are signed: 0xFF arrives as -1 and must become 255 before it is shifted
            // in.
            if (t < 0) {
                t += 256;
            }

            res = (res << 8) + t;
        }

        return res;
    }

    public static void loadRms() {
        synchronized (lock) {
            try {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);

                if (Utils.debug) {
                    System.out.println("RMS: There are: " + recordStore.getNumRecords() + "records..." +
                        "Size:" + recordStore.getSize() + " Avail:" + recordStore.getSizeAvailable());
                }

                // Init the image buffer with RMS (or at least some...)
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, true);
                while (recordEnumeration.hasNextElement()) {
                    int cur = recordEnumeration.nextRecordId();

                    if (Utils.debug) {
                        System.out.println("Trying to read:" + cur + " size:" +
                            recordStore.getRecordSize(cur));
                    }

                    byte[] buff = recordStore.getRecord(cur);

					// The header is as written by loadStream, with the tile size at bytes 13-14.
					// A record shorter than 15 bytes throws and is deleted below.
					try {
						//header
						int x = readInt(buff, 0, 4);
						int y = readInt(buff, 4, 4);
						int z = readInt(buff, 8, 4);
						byte n = buff[12];
						int size = readInt(buff, 13, 2);

						if (Utils.debug) {
							System.out.println("RSM, reading" + x + " " + y + " " + z + " numsat:" + n + " size:" + size);
						}

						// The constructor also checks the bundled resources and builds a URL for
						// the restored entry. State 5 keeps it out of loading until getOrLoad
						// revives it.
						ImageCache r = new ImageCache(x, y, z, n, size);
						r.rmsId = cur;
						r.state = 5;

						// Records beyond maxImages are not deleted yet. deleteEntry puts them on
						// rmsEntries, where saveToRms can reuse them or trimRms can delete them.
						if (count >= maxImages) {
							System.out.println("delete, count:"+count+" nbima:"+maxImages);
							r.deleteEntry();
						} else {
							// Add in begining of cyclic struct
							push(r);
						}
					} catch (Exception e) {
						System.out.println("ERROR: RMS initialisation, (removing it) cache:" +
							cur);
						recordStore.deleteRecord(cur);
					}
				}

                // Set to null so that every later user reopens the store on demand.
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e) {
                // We were unable to use persistence... No way...
                try {
                    if (recordStore != null) {
						System.out.println("I am closing it...");
                        recordStore.closeRecordStore();
						System.out.println("Close ok...");

                    }
                } catch (Exception e2) {
                    e.printStackTrace();
                }

                // clearRms then deletes the whole store, but only when persistent is set.
                recordStore = null;
				System.out.println("initRMS: Exception during RMS initialisation...I am removing the RMS \n"+e);

                // Something went bad... remove RMS
                clearRms();
            }
        }
    }

    public static void clearRms() {
        // Ensure old style of caching is gone...
        if (persistent) {
            try {
				if (Utils.debug) {
                    System.out.println("removing all RMS "+recordStore);
                }

                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }

                if (Utils.debug) {
                    System.out.println("removing all RMS 1");
                }

                RecordStore.deleteRecordStore("CacheRMS");
                System.out.println("remving all RMS OK");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The free list is emptied even without persistence.
        rmsEntries.setSize(0);
    }

    private boolean loadFromRms() {
        // No, don't attempt to load image if it doesn't exist or if it is already in memory...
        if ((rmsId != -1) && (image == null)) {
            try {
                if (recordStore == null) {
                    recordStore = RecordStore.openRecordStore("CacheRMS", true);
                }

                if (Utils.debug) {
                    System.out.println("Trying to read:" + rmsId + " size:" + recordStore.getRecordSize(rmsId));
                }

                byte[] buff = recordStore.getRecord(rmsId);

                try {
                    //header
                    tileX = readInt(buff, 0, 4);
                    tileY = readInt(buff, 4, 4);
                    zoom = readInt(buff, 8, 4);
                    layer = buff[12];
                    tileSize = readInt(buff, 13, 2);

                    // Tile fields are also overwritten from the header.
                    image = Image.createImage(buff, 15, buff.length - 15);
                    state = 3;

                    if (Utils.debug) {
                        System.out.println("getFrom RMS: Create image:" + image + " at pos:" + rmsId);
                    }

                    return true;
                } catch (Exception impossibleToCreateImage) {
                    // An undecodable record is deleted, and the entry goes back to waiting without
                    // a record so it gets downloaded.
                    recordStore.deleteRecord(rmsId);
                    state = 1;
                    rmsId = -1;
                    System.out.println("ERROR: getFromRMS: RMS initialisation, (removing it) cache:" +
                        rmsId + " exception:" + impossibleToCreateImage);

                    return false;
                }
            } catch (InvalidRecordIDException invalid) {
                System.out.println("getFromRMS: Exception during RMS invalid recordid: \n" + rmsId);

                // The id is no longer valid, so it is forgotten; the state is left as is.
                rmsId = -1;

                return false;
            } catch (Exception e) {
                // Other failures keep rmsId, so a later call tries again.
                System.out.println("getFromRMS: Exception during RMS reading...I \n" + e);
            }
        }

        return false;
    }

    private void loadFromFile() {
        String localUrl = cachePath + cacheKey();

        if (Utils.debug) {
            System.out.println("Trying to open:" + localUrl);
        }

        InputStream is = null;

        try {
            is = FileStore.openRead(localUrl);

            // State 3 only when a stream came back. Otherwise the entry stays in state 1 and
            // loadPending fetches it.
            if (is != null) {
                image = Image.createImage(is);
                state = 3;
                status = "Create from File";

                if (listener != null) {
                    listener.repaintNow();
                }
            }
        } catch (Exception e) {
            status = e.toString();
            System.out.println("ERROR: Read file does not exists..." + e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    private void saveToFile() {
        String localUrl = cachePath + cacheKey();
        System.out.println("Trying to save:" + localUrl);

        OutputStream os = null;

        try {
            os = FileStore.openWrite(localUrl);

            if (os != null) {
                // Writes only the image bytes, skipping the 15-byte header.
                os.write(buff, 15, buff.length - 15);
                status = "saved:" + localUrl;
            }
        } catch (Exception e) {
            System.out.println("Error in saveoneFile...");
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    // Find a (element)best fit in RMS for given size of element
    private static Entry findFit(int size) {
        Entry current = null;
        System.out.println("trying to find space for my :" + size);

        Entry res = null;

        int nbBytes = 1024 * 1024;

        Enumeration iter = rmsEntries.elements();

        while (iter.hasMoreElements()) {
            current = (Entry) iter.nextElement();

            // Picks the smallest free record strictly larger than size and under 1 MiB. For
            // example, with free sizes 3000, 5000 and 8000 and 4000 needed, 5000 is chosen. An
            // exact size match is never chosen.
            if ((current.size > size) && (current.size < nbBytes)) {
                res = current; // Substitute a found one... (choose best)
                nbBytes = current.size;
            }
        }

        if (res != null) {
            System.out.println("Found cur:" + res.recordId + " Size:" + res.size);
        } else {
            System.out.println("Not found...");
        }

        return res;
    }

    private static void trimRms() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
            }

            System.out.println("Checkd used RMS, size:" + recordStore.getSize());

            // The 32 KiB margin applies only to the first check; later rounds compare the real
            // size with 512 KiB. For example, 500 KiB in use gives 532 KiB and starts trimming.
            int max = recordStore.getSize() + 32 * 1024;
            int s = 0;

            while (max > 512 * 1024) {
                System.out.println("Checkd used RMS, size:" + recordStore.getSize());

                //delete one, if needed...
                if (rmsEntries.size() > 0) {
                    // Free records are deleted oldest first. With none left, the cache tail is
                    // evicted, which puts its record on the free list for the next round.
                    Entry ent = (Entry) rmsEntries.firstElement();
                    System.out.println("Deleting element:" + ent.recordId + " size:" + ent.size);
                    recordStore.deleteRecord(ent.recordId);

                    rmsEntries.removeElement(ent);
                } else {
                    // Pas de record en cache RMS, utilisons RAM pour decaller
                    deleteLast();
                }

                s = recordStore.getSize();

                // Stops when a round did not change the size, so the loop cannot spin without
                // progress.
                if (max == s) {
                    System.out.println("Size did not changed...might be an error!");

                    return;
                }

                max = s;
            }

            cleanTempStore();
        } catch (Exception e) {
        }
    }

    private void saveToRms() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
            }

            // A free record is reused when one fits. Otherwise a new one is added only if more
            // than 10000 bytes beyond the image remain available.
            Entry entry = findFit(buff.length);

            if (entry != null) {
                // The reused record keeps its id. It leaves the free list so it cannot be handed
                // out twice.
                recordStore.setRecord(entry.recordId, buff, 0, buff.length);
                rmsId = entry.recordId;

                rmsEntries.removeElement(entry);
            } else {
                // Save this entry...
                if (recordStore.getSizeAvailable() > (buff.length + 10000)) {
                    rmsId = recordStore.addRecord(buff, 0, buff.length);

                    if (Utils.debug) {
                        System.out.println("RMS: Save one RMS:" + rmsId);
                    }

                    if (Utils.debug) {
                        System.out.println("--------------------------\n" + "saveOneRMS:!\n" +
                            "Current size:" + recordStore.getSize() + "\n" +
                            "size avail:" + recordStore.getSizeAvailable() + "\n");
                    }

                    // Closed after adding; the next user reopens it.
                    recordStore.closeRecordStore();
                    recordStore = null;
                } else {
                    System.out.println("saveOneRMS: not enoug space in RMS (remaining:" +
                        recordStore.getSizeAvailable());
                    // The cache limit shrinks by one for good, evicting the tail entry now.
                    setMaxImages(maxImages - 1); //Flush last
                }
            }

            // Runs after every save, whichever branch was taken.
            trimRms();
        } catch (RecordStoreFullException e) {
            try {
                System.out.println("saveOneRMS: record store full!\n" + "Current size:" +
                    recordStore.getSize() + "\n" + "size avail:" + recordStore.getSizeAvailable() +
                    "\n" + e);
            } catch (Exception e2) {
            }

            setMaxImages(maxImages - 1); //Flush last
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
                System.out.println("Error while closing record store...");
            }

            recordStore = null;
            e.printStackTrace();
        }
    }

    private static void writeInt(ByteArrayOutputStream ms, int val, int nBytes) {
        while (nBytes-- > 0) {
            // Most significant byte first. For example, val 300 with nBytes 2 writes 0x01 then
            // 0x2C. Bits above nBytes are dropped.
            ms.write((val >> (nBytes * 8)) & 0xff);
        }
    }

    private void loadStream(InputStream is, int length) {
        buff = null;
        int c;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //header
        writeInt(baos, tileX, 4);
        // The 15-byte record header has x, y and zoom as 4 big-endian bytes each at offsets 0, 4
        // and 8, layer as one byte at 12, and tileSize as 2 bytes at 13. Image bytes start at
        // offset 15.
        writeInt(baos, tileY, 4);
        writeInt(baos, zoom, 4);
        // Only the low 8 bits of layer are written, and readers take it back as a signed byte, so
        // layers 0 to 127 round-trip.
        baos.write(layer);
        // Only the low 16 bits of tileSize are kept.
        writeInt(baos, tileSize, 2);

        try {
            if (Utils.debug) {
                System.out.println("Start loading...");
            }

            // length 0 means read until the end of the stream
            while ((c = is.read()) != -1) {
                bytesLoaded++;

                baos.write(c);

                // For a positive length the loop stops after exactly that many bytes, which keeps
                // a shared stream aligned. With length 0 the first decrement gives -1 and never
                // reaches 0, so reading runs to the end of the stream.
                if (--length == 0) {
                    break;
                }
            }

            if (Utils.debug) {
                System.out.println("loading ok2...");
            }

            // The whole record, header included, stays in buff because saveToFile and saveToRms
            // need it.
            buff = baos.toByteArray();

            if (Utils.debug) {
                System.out.println("loading ok2.1...");
            }

            byte[] ima = new byte[buff.length - 15];
            System.arraycopy(buff, 15, ima, 0, ima.length);

            if (Utils.debug) {
                System.out.println("array copy ok..." + ima.length + " ");
            }

            // Undecodable data throws here; the catch below drops buff and leaves image null.
            image = Image.createImage(ima, 0, ima.length);

            if (Utils.debug) {
                System.out.println("loading ok3...");
            }

            // See if we should dump it to file...
            if (Utils.jsr075Available && fileCache) {
                // Must run while buff still holds the data.
                saveToFile();
            }

            // If not doing persistence... just return!
            if (!persistent) {
                // no need to keep buff without persistence
                if (Utils.debug) {
                    System.out.println("Je met buff a null");
                }

                buff = null;
                return;
            }

            if (Utils.debug) {
                System.out.println("Image loading ok....");
            }

            // buff is dropped afterwards whether or not a record was written.
            saveToRms();

            // At this point, the content of buff may be erased...
            buff = null;
            return;
        } catch (IOException e) {
            System.out.println("Switching to proxy download....");
            // Any read failure switches full-size tiles built from now on to the conversion proxy.
            // image stays null.
            proxyFallback = true;
            return;
        } catch (Exception e) {
            System.out.println("EXCEPTION in CreateImage...");
            e.printStackTrace();

            System.out.println("CA MERDE... length:" + (buff == null ? 0 : buff.length));

            buff = null;

            return;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // TOP LEVEL:
    // If threaded, there will be a call to this method of each max loop!
    // If not, user should call this between each
    ////////////////////////////////////////////////////////////////////////////////////////
    private static Vector pendingList = new Vector();

    public static boolean loadPending() {
        boolean res = false; // No a new loading has been started

        int countVisible = 0;

        ImageCache cur;
        ImageCache prev;
        int debug = 0;

        cur = head;
        prev = null;
        pendingList.removeAllElements();

        try {
            while (cur != null) {
                // Only entries in state 1 without an image are loaded. In non-direct mode at most
                // one remote fetch starts per call, since res turns true and later entries are
                // skipped. In direct mode those not read back from their record are collected for
                // one batch.
                if ((cur.image == null) && (cur.state == 1) && (!res)) {
                    try {
                        if (Utils.jsr075Available && fileCache) {
                            cur.loadFromFile();
                        }

                        if (cur.state == 1) {
                            //Create image here - will be done in bunch
                            if (direct) {
                                // A revived entry is read back from its record, as fetchRemote
                                // does, and only the others go to the batch.
                                if (cur.loadFromRms()) {
                                    if (listener != null) {
                                        listener.repaintNow();
                                    }
                                } else {
                                    pendingList.addElement(cur);
                                }
                            } else {
                                // Load if needed!
                                cur.fetchRemote();
                                res = true;
                            }
                        }
                    } catch (OutOfMemoryError j) {
                        Alert outOfMemAlert = new Alert("ERROR",
                                "You are running out of memory. Reduce the cache size...", null,
                                AlertType.ERROR);

                        System.gc();
                    } catch (Exception e) {
                        Alert outOfMemAlert = new Alert("ERROR",
                                "Critic error. Please report it to support@tileproxy.example. \n\nError:" +
                                e, null, AlertType.ERROR);
                        outOfMemAlert.setTimeout(Alert.FOREVER);
                        e.printStackTrace();
                    }
                } else if (cur.state == 6) {
                    // Do it in synchro mode...
                    synchronized (lock) {
                        // Delete the elem...
                        if (prev != null) {
                            // After unlinking, cur is set back to prev so the advance step lands
                            // on the entry after the removed one. When the head is removed, prev
                            // is null, so this pass ends and the rest of the list waits for the
                            // next call.
                            prev.next = cur.next;
                        } else {
                            head = cur.next;
                        }

                        count--;

                        cur.deleteEntry();

                        // Don't want prev to be the one we just deleted!
                        cur = prev;
                    }
                } else {
                    if (cur.image != null) {
                        countVisible++;
                    }
                }

                synchronized (lock) {
                    if (cur != null) {
                        prev = cur;
                        cur = cur.next;
                    }
                }

                // Safety, too much loop??
                debug++;

                // This only reports. The walk goes on, and every further step prints the dump
                // again.
                if (debug > 1000) {
                    System.out.println("Error in get Image");
                    dumpState();
                }
            }

            if (pendingList.size() > 0) {
                fetchBatch(pendingList);
            }

            // Evicts at most one image per call: the ready entry nearest the tail, which is the
            // least recently used.
            if (countVisible > maxVisible) {
                ImageCache candidate = null;
                cur = head;
                synchronized (lock) {
                    // Take the last ready image of the list
                    while (cur != null) {
                        if (cur.state == 3) {
                            candidate = cur;
                        }

                        cur = cur.next;
                    }

                    if (candidate != null) {
                        //remove from the list
                        remove(candidate);

                        // Dont' repaint here, it will be done soon...
                        if (candidate.rmsId != -1) {
                            // Entries backed by a record drop only the image and become reserved.
                            // Others are released entirely.
                            candidate.image = null;
                            candidate.state = 5; //Reserved
                        } else {
                            candidate.deleteEntry();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static Image noImageIcon = null;

    private static Image noImage(int size) {
        // Built once. Later calls get the same image whatever size they pass.
        if (null == noImageIcon) {
            noImageIcon = Image.createImage(size, size);

            Graphics g = noImageIcon.getGraphics();

            g.setColor(0x808080);
            g.fillRect(0, 0, size, size);

            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, size, size);

            g.setColor(0x0);
            g.setFont(Font.getDefaultFont());

            int step = g.getFont().getHeight();

            int y = 5;
            g.drawString("No Image", 5, y, Graphics.LEFT | Graphics.TOP);
            y += step;
            g.drawString("Try a different", 5, y, Graphics.LEFT | Graphics.TOP);
            y += step;
            g.drawString("Zoom level", 5, y, Graphics.LEFT | Graphics.TOP);
        }

        return noImageIcon;
    }

    private static void fetchBatch(Vector list) {
        HttpConnection c = null;
        DataInputStream is = null;
        DataOutputStream os = null;

        StringBuffer response = new StringBuffer();

        String url = "http://tileproxy.example/fetcher2.php";

        if ((list.size() == 0) || blocked) {
            return;
        }

        StringBuffer params = new StringBuffer("nbReq=" + list.size());

        // Optimize url list
        Vector urlList = new Vector();

        for (int i = 0; i < list.size(); i++) {
            ImageCache ima = (ImageCache) list.elementAt(i);

            // Marked as loading first, so a later loadPending call does not batch them again.
            ima.state = 2; //loading

            String builtUrl = Utils.urlEncode(ima.url);

            // Identical source URLs are sent once, and each request names its tile by index. For
            // example, three 128-pixel parts of one 256-pixel tile give a single tile0, and req0
            // to req2 all end in "|0".
            if (urlList.indexOf(builtUrl) == -1) {
                urlList.addElement(builtUrl);
            }

            // Fields are input format (from layer parity), output format, x and y offset, width,
            // height and tile index.
            params.append("&req" + i + "=" + (((ima.layer % 2) == 1) ? "jpg" : "png") + "|png|" + ima.offsetX + "|" +
                ima.offsetY + "|" + ima.tileSize + "|" + ima.tileSize + "|" + urlList.indexOf(builtUrl));
        }

        for (int i = 0; i < urlList.size(); i++) {
            params.append("&tile" + i + "=" + urlList.elementAt(i));
        }

        System.out.println(params);

        try {
            Utils.appendLog("before open");
            System.out.println("Sending:" + url.toString());
            // Open the connection and extract the response headers
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            c.setRequestMethod("POST");
            Utils.appendLog("before post");

            byte[] body = params.toString().getBytes();
            c.setRequestProperty("Content-Length", Integer.toString(body.length));
            c.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            os = c.openDataOutputStream();

            for (int i = 0; i < body.length; i++) {
                os.writeByte(body[i]);

                if ((i % 100) == 0) {
                    System.out.println("writing..." + i);
                }
            }

            Utils.appendLog("1!");

            // We don't know if we will be succesful at writing, since
            // communication with read will be flushed if needed.
            Utils.appendLog("writing ok");
            // Asking for the response message is what sends the request on an HttpConnection, so
            // the body must be fully written before this.
            response.append(c.getResponseMessage() + "\r\n");
            Utils.appendLog("writing ok3");

            is = new DataInputStream(c.openInputStream());

            Utils.appendLog("open ok\n");

            // Get the ContentLength
            long len = c.getLength();

            Utils.appendLog("Length:" + len);

            // Each image comes with a status code and a size
            for (int i = 0; i < list.size(); i++) {
                // Reply layout per request, in request order: a 2-byte status, a 4-byte length,
                // then for status 200 exactly that many image bytes. For any other status no bytes
                // are read, so the reply must carry none for it, or the next status would be read
                // from image data.
                short code = is.readShort();
                System.out.println("Code:" + code);
                Utils.appendLog(i + " code" + code);
                int length = is.readInt();
                System.out.println("Size:" + length);
                Utils.appendLog("writing ok");

                try {
                    Utils.appendLog("writing ok2\n");

                    ImageCache ima = (ImageCache) list.elementAt(i);

                    Utils.appendLog("writing ok3,state:" + ima.state);

                    Utils.appendLog("avant creeate image ok...\n");

                    if (code == HttpConnection.HTTP_OK) {
                        // loadStream stops after exactly length bytes, which leaves the stream at
                        // the next request's status. A length of 0 would instead read to the end
                        // of the reply and swallow every later image.
                        ima.loadStream(is, length);
                    }

                    if (ima.image == null) {
                        // Every failed request, and every image that could not be decoded, shares
                        // one placeholder, drawn at the first size ever asked for.
                        ima.image = noImage(ima.tileSize);
                    }

                    // Ready either way, so it can be evicted and is then requested again.
                    ima.state = 3;

                    Utils.appendLog("create image ok...");

                    if (listener != null) {
                        listener.repaintNow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showError(e);
                    Utils.appendLog(e.toString());
                }
            }

            is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();

            // Requests left unanswered go back to waiting, so that the next loadPending call sends
            // them again.
            for (int i = 0; i < list.size(); i++) {
                ImageCache ima = (ImageCache) list.elementAt(i);

                if (ima.state == 2) {
                    ima.state = 1;
                }
            }
        } finally {
            // Clean up
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException ioe) {
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }

            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    private void deleteEntry() {
        System.out.println("ima.delete, id:" + rmsId);
        release(false);
    }

    private void release(boolean force) {
        try {
            // Records go to the free list for reuse unless force is set. Their size is read before
            // rmsId is reset.
            if (rmsId != -1) {
                if (recordStore == null) {
                    recordStore = RecordStore.openRecordStore("CacheRMS", true);
                }

                // If forced, immediat
                if (force) {
                    if (Utils.debug) {
                        System.out.println("Deleting record:" + rmsId);
                    }

                    recordStore.deleteRecord(rmsId);
                } else {
                    // Add to the list for later
                    Entry elemRms = new Entry();
                    // Appended at the end, so trimRms deletes the longest-freed records first.
                    elemRms.recordId = rmsId;
                    elemRms.size = recordStore.getRecordSize(rmsId);
                    rmsEntries.addElement(elemRms);

                    System.out.println("Adding element:" + rmsId + " size:" + elemRms.size);
                }

                // The entry no longer owns the record; it now belongs to rmsEntries or is gone.
                rmsId = -1;
            }

            image = null;
            buff = null;
        } catch (Exception e) {
            System.out.println("ERROR in bufferImage.delete()");
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////
    //HTTP Stuffs
    ////////////////////////////////////////////
    private void fetchRemote() throws IOException {
        // Tries the record store first, and the network only when that fails and blocked is not
        // set.
        HttpConnection c = null;
        InputStream is = null;

        try {
            // See if it's persistent and available:
            if (loadFromRms()) {
                if (listener != null) {
                    listener.repaintNow();
                }

                return;
            }

            if (!blocked) {
                // From HTTP...
                // Open the connection and extract the response headers
                if (Utils.debug) {
                    System.out.println("Try to load:" + url);
                }

                // With no URL, the entry is marked for removal by loadPending.
                if (url == null) {
                    state = 6; //Delete
                    return;
                }

                c = (HttpConnection) Connector.open(url);
                c.setRequestMethod(HttpConnection.GET);
                c.setRequestProperty("Referer", "http://tiles.ask.com");

                // Check response code, etc...
                int respCode = c.getResponseCode();

                // A reply other than 200 gets the 1x1 empty image and state 4. Since an image is
                // set, loadPending never retries it.
                if (respCode == HttpConnection.HTTP_OK) {
                    state = 2; //loading
                    if (listener != null) {
                        listener.repaintNow();
                    }

                    is = c.openInputStream();

                    String type = c.getType();

                    if (Utils.debug) {
                        System.out.println("Type:" + type);
                    }

                    // Will fill image
                    loadStream(is, 0);

                    // Data that could not be decoded is an error, as a reply other than 200.
                    if (image == null) {
                        state = 4;
                        image = emptyImage;
                    } else {
                        state = 3;
                    }

                    // Flush old ones (but keep replaceable...)
                    while (count > maxImages) {
                        // Evicts tail entries until count is within maxImages.
                        deleteLast();
                    }

                    if (listener != null) {
                        listener.repaintNow();
                    }

                    // Action - remove url - bye bye
                    url = null;
                } else {
                    if (Utils.debug) {
                        System.out.println("Response code:" + respCode);
                    }

                    // Flag error... maybe remove it...
                    state = 4; //Error!

                    // We replace it with the empty image...
                    image = emptyImage;

                    if (listener != null) {
                        listener.repaintNow();
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
            System.out.println("Illegal argument exception: url:" + url);
            iae.printStackTrace();
        } catch (ConnectionNotFoundException nfe) {
            //feed in memory replacement for not found..
            System.out.println("ERROR while fetching image:" + nfe);
            // Host not reachable: the next loadPending pass removes this entry.
            state = 6; //This one will be deleted (has not been found)
        } catch (SecurityException se) {
            // Permission refused: every later fetchRemote call skips the network.
            blocked = true;
        } catch (ClassCastException cce) {
            System.out.println("URL was:" + url);
            // Thrown from a catch clause, so the IllegalArgumentException handler above does not
            // take it; it reaches the caller.
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            // Clean up the connection.
            if (is != null) {
                is.close();
            }

            if (c != null) {
                c.close();
            }
        }

        return;
    }

    ///////////////////////////////////////////////
    //Utility methods
    ///////////////////////////////////////////////
    private boolean matches(int x, int y, int z, int layer, int size) {
        // Size is part of the key, so the same area at two tile sizes is cached as two entries.
        if ((tileX == x) && (tileY == y) && (zoom == z) && (this.layer == layer) && (tileSize == size)) {
            return true;
        }

        return false;
    }

    public static void dumpState() {
        System.out.println("----------------------------------------------");
        System.out.println(describe());
        System.out.println("----------------------------------------------");
    }

    public static String describe() {
        StringBuffer debugString = new StringBuffer();
        ImageCache curImage = head;
        int i = 1;

        debugString.append("Total: " + count + " m_nbIma:" + maxImages + " m_nbImaVis:" +
            maxVisible + "\n");

        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("CacheRMS", true);
            }

            debugString.append("RecordStore, size:" + recordStore.getSize() + " avail:" +
                recordStore.getSizeAvailable() + " Number:" + recordStore.getNumRecords() + "\n");
            debugString.append("*********************\n");
        } catch (Exception e) {
        }

        Enumeration iter = rmsEntries.elements();

        while (iter.hasMoreElements()) {
            Entry e = (Entry) iter.nextElement();
            debugString.append("elemRms:" + e.recordId + " size:" + e.size + "\n");
        }

        while (curImage != null) {
            debugString.append("Slot[" + (i++) + "]:");

            debugString.append(" rmsID:" + curImage.rmsId + " state:" + curImage.state + " ima:" +
                ((curImage.image == null) ? "null" : "ok") + " c:" + count + " x:" + curImage.tileX +
                " y:" + curImage.tileY + " " + curImage.zoom + " sat:" + curImage.layer + " " +
                curImage + " next:" + curImage.next + " \n");
            curImage = curImage.next;
        }

        return debugString.toString();
    }

    /////////////////////////////////////////////////////////////
    // Main methods
    /////////////////////////////////////////////////////////////
    public static ImageCache get(int x, int y, int zoom, int layer, int size) {
        return getOrLoad(x, y, zoom, layer, size, true);
    }

    public static ImageCache getOrLoad(int x, int y, int zoom, int layer, int size, boolean doLoading) {
        // A hit needs all five keys to match. A hit moves the entry to the head, so the tail stays
        // the least recently used.
        ImageCache previous = null;
        ImageCache current;
        int debug = 0;

        synchronized (lock) {
            // head is read under lock too, or a walk could start from an entry another thread
            // has just unlinked, or miss those it has just linked.
            current = head;

            try {
                while (current != null) {
                    if (current.matches(x, y, zoom, layer, size)) {
                        // Found in cache, move it to the head
                        synchronized (lock) {
                            // previous is non-null whenever current is not the head, since the
                            // walk starts at head. Taking lock again here is reentrant.
                            if ((current != head)) {
                                // Let a have a pointer to prev
                                if (previous != null) {
                                    previous.next = current.next;
                                }

                                // Make it the head
                                current.next = head;
                                head = current;
                            }
                        }

                        // Reserved entries go back to waiting so that loadPending reloads them,
                        // from the record store first.
                        if (current.state == 5) {
                            current.state = 1; //get it back
                        }

                        return current;
                    }

                    previous = current;
                    current = current.next;

                    // Safety, too much loop??
                    debug++;

                    if (debug > 1000) {
                        System.out.println("Error in get Image");
                        dumpState();
                    }
                }

                if (doLoading) {
                    if (Utils.debug) {
                        System.out.println(" Image not in cache, loading....at pos:" + 0);
                    }

                    // A miss adds a waiting entry at the head. Nothing is evicted here.
                    ImageCache newImage = new ImageCache(x, y, zoom, layer, size);
                    push(newImage);

                    return newImage;
                }

                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String toString() {
        return "bufferImage, x:" + tileX + " y:" + tileY + " zoom:" + zoom + " size:" +
        tileSize + " sat:" + layer;
    }
}
