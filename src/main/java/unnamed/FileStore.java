package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Files of the image cache, through the JSR-75 FileConnection API.
 */
public final class FileStore {

    /**
     * Returns null when the file does not exist.
     */
    public static InputStream openRead(String url) throws IOException {
        // When the file exists, the connection is left open behind the returned stream.
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        if (!fc.exists()) {
            fc.close();
            return null;
        }
        return fc.openInputStream();
    }

    /**
     * Creates the file, and its folder, when missing.
     */
    public static OutputStream openWrite(String url) throws IOException {
        FileConnection dir = (FileConnection) Connector.open(url.substring(0, url.lastIndexOf('/') + 1));
        if (!dir.exists()) {
            dir.mkdir();
        }
        dir.close();
        FileConnection fc = (FileConnection) Connector.open(url);
        // An existing file is opened as it is, without being created again.
        if (!fc.exists()) {
            fc.create();
        }
        return fc.openOutputStream();
    }
}
