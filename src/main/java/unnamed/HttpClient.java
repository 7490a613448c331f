package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Blocking HTTP(S) calls that return the whole response body as a string, for FlickrClient. The
 * body is returned whatever the status, since the service reports its errors in it.
 */
public final class HttpClient {

    /**
     * GETs url and returns the body.
     */
    public static String get(String url) throws IOException {
        HttpConnection con = null;
        try {
            // The connection is closed in finally even when reading fails. Unlike postMultipart,
            // the IOException reaches the caller.
            con = (HttpConnection) Connector.open(url);
            con.setRequestMethod(HttpConnection.GET);
            return readBody(con);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * POSTs a multipart/form-data body built with boundary and returns the response body, or ""
     * when the request fails. The body's chars go back to bytes one for one (ISO-8859-1), as
     * FlickrClient turned the photo bytes into chars.
     */
    public static String postMultipart(String body, String url, String boundary) {
        HttpConnection con = null;
        OutputStream out = null;
        try {
            // Each char from 0 to 255 becomes one byte of the same value, so Content-Length equals
            // the string's length.
            byte[] data = body.getBytes("ISO-8859-1");
            con = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            con.setRequestProperty("Content-Length", Integer.toString(data.length));
            out = con.openOutputStream();
            out.write(data);
            // Closing the output ends the request body before the response is read. out is cleared
            // so finally does not close it a second time.
            out.close();
            out = null;
            return readBody(con);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String readBody(HttpConnection con) throws IOException {
        InputStream in = con.openInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is collected in memory, 1024 bytes per read, until end of stream.
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
