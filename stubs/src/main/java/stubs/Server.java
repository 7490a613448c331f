package stubs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The replacement server: one small HTTP proxy that answers for every host the suite names.
 * MicroEmulator reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort, and
 * http.nonProxyHosts emptied so 127.0.0.1 comes here too), so requests carry absolute URLs for any
 * host; each goes to the first route whose host and path prefix match.
 *
 * https comes as CONNECT host:443: the server speaks TLS in the tunnel with a certificate for
 * every host of its routes, made with the JDK's keytool at start into a PKCS12 keystore (the file
 * the setting stubs.keystore names, else a temporary one; password KEYSTORE_PASSWORD), which the
 * phone's JVM takes as its trust store (javax.net.ssl.trustStore).
 *
 * Run alone: java -cp stubs.jar stubs.Server [port]  (no port or 0: a free one). It prints
 * "stubs server on port N", then one line per request.
 */
public final class Server implements Runnable {

    private static final List<Object[]> ROUTES = new ArrayList<>();

    static {
        Tiles tiles = new Tiles();
        route("mt.google.com", "/mt", tiles);
        route("kh.google.com", "/kh", tiles);
        route("www.google.com", "/mapfiles/transparent.gif", tiles);
        route(".ortho.tiles.virtualearth.net", "/tiles/", tiles);
        route("tiles.ask.com", "/", tiles);
        route("png.maps.yimg.com", "/png", tiles);
        route("aerial.maps.yimg.com", "/tile", tiles);
        route("tileproxy.example", "/", new TileProxy());
        Flickr flickr = new Flickr();
        route(".static.flickr.com", "/", flickr);
        route("www.flickr.com", "/services/", flickr);
        route("location.example", "/location/", new Buddies());
        Register register = new Register();
        route("mapserver.example", "/register.php", register);
        route("maps.example", "/", new Friends(register));
        route("devicereport.example", "/", new DeviceReports());
        Layers layers = new Layers();
        route("proxy.example", "/mob/jsontoxml.php", layers);
        route("wikimapia.org", "/d/", layers);
        route("proxy.example", "/mob/", new Places());
    }

    /** Sends requests for this host (a leading '.': that domain and its subdomains) and path prefix to the endpoint. */
    static void route(String host, String pathPrefix, Endpoint endpoint) {
        ROUTES.add(new Object[] {host, pathPrefix, endpoint});
    }

    public static final String KEYSTORE_PASSWORD = "stubs-tls";
    private static File keystore;
    private static SSLContext tls;

    private final ServerSocket socket;

    private Server(ServerSocket socket) {
        this.socket = socket;
    }

    /** Starts the server on this local port (0: a free one), answering on daemon threads. */
    public static Server start(int port) throws IOException {
        keystore();
        Server s = new Server(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(s, "stubs server");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "stubs client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            Request r = Request.read(in, "http");
            if (r == null) {
                return;
            }
            if (r.method.equals("CONNECT")) {
                connect(c, in, r);
            } else {
                answer(r, c.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** CONNECT host:443: "200 Connection established", then one https request in TLS. */
    private void connect(Socket client, InputStream in, Request r) throws IOException {
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().flush();
        try (SSLSocket s = (SSLSocket) context().getSocketFactory().createSocket(client, r.host, 443, true)) {
            s.setUseClientMode(false);
            Request inner = Request.read(new BufferedInputStream(s.getInputStream()), "https");
            if (inner != null) {
                answer(inner, s.getOutputStream());
            }
        }
    }

    /** The keystore with the server's certificate, made with keytool at the first start. */
    public static synchronized File keystore() throws IOException {
        if (keystore == null) {
            String name = System.getProperty("stubs.keystore", "");
            File f = name.length() > 0 ? new File(name) : File.createTempFile("stubs", ".p12");
            f.delete();
            f.deleteOnExit();
            Set<String> names = new LinkedHashSet<>();
            for (Object[] route : ROUTES) {
                String host = (String) route[0];
                names.add("dns:" + (host.startsWith(".") ? host.substring(1) : host));
                if (host.startsWith(".")) {
                    names.add("dns:*" + host);
                }
            }
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stubs", "-keyalg", "EC", "-validity", "30", "-dname", "CN=stubs replacement server",
                    "-ext", "SAN=" + String.join(",", names), "-storetype", "PKCS12", "-keystore", f.getPath(),
                    "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed to make " + f);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keystore = f;
        }
        return keystore;
    }

    private static synchronized SSLContext context() throws IOException {
        if (tls == null) {
            try (InputStream in = new FileInputStream(keystore())) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(ks, KEYSTORE_PASSWORD.toCharArray());
                tls = SSLContext.getInstance("TLS");
                tls.init(keys.getKeyManagers(), null, null);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** Routes the request to its endpoint and writes the answer. */
    static void answer(Request r, OutputStream out) throws IOException {
        Answer a = null;
        for (Object[] route : ROUTES) {
            String host = (String) route[0];
            if ((r.host.equals(host) || host.startsWith(".") && ("." + r.host).endsWith(host))
                    && r.path.startsWith((String) route[1])) {
                try {
                    a = ((Endpoint) route[2]).answer(r);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    a = new Answer(500, e.toString());
                }
                break;
            }
        }
        if (a == null) {
            a = new Answer(404, "no stand-in for " + r.url);
        }
        System.out.println("stubs: " + r.method + " " + r.url + " -> " + a.status);
        a.write(out);
    }

    public static void main(String[] args) throws Exception {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stubs server on port " + s.port());
        Thread.currentThread().join();
    }
}
