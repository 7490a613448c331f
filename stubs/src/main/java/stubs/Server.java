package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The replacement server: one small HTTP proxy that answers for every host the suite names.
 * MicroEmulator reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort, and
 * http.nonProxyHosts emptied so 127.0.0.1 comes here too), so requests carry absolute URLs for any
 * host; each goes to the first route whose host and path prefix match.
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
        route(".static.flickr.com", "/", tiles);
        route("tileproxy.example", "/", new TileProxy());
    }

    /** Sends requests for this host (a leading '.': that domain and its subdomains) and path prefix to the endpoint. */
    static void route(String host, String pathPrefix, Endpoint endpoint) {
        ROUTES.add(new Object[] {host, pathPrefix, endpoint});
    }

    private final ServerSocket socket;

    private Server(ServerSocket socket) {
        this.socket = socket;
    }

    /** Starts the server on this local port (0: a free one), answering on daemon threads. */
    public static Server start(int port) throws IOException {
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

    /**
     * CONNECT host:443, for the https URLs. This is where a TLS tunnel goes: answer "200 Connection
     * established", wrap the socket in TLS as the server, then read requests from it with
     * Request.read(in, "https") and hand each to answer(). Until then it is refused.
     */
    private void connect(Socket client, InputStream in, Request r) throws IOException {
        System.out.println("stubs: CONNECT " + r.host + " -> 501");
        new Answer(501, "no https here yet: " + r.url).write(client.getOutputStream());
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
