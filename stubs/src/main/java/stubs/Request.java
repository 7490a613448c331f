package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request as the replacement server got it: method, full URL split into host, path and
 * query, headers (names in lower case), body, and the query's and form body's parameters.
 */
public final class Request {

    public final String method;
    public final String url;
    public final String host;
    public final String path;
    public final String query;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public byte[] body = new byte[0];
    private Map<String, String> params;

    /** A request for a full URL ("http://host[:port]/path?query"); also used on URLs inside parameters. */
    public Request(String method, String url) {
        this.method = method;
        this.url = url;
        int start = url.indexOf("://") < 0 ? 0 : url.indexOf("://") + 3;
        int slash = url.indexOf('/', start);
        int mark = url.indexOf('?', start);
        int hostEnd = slash < 0 ? (mark < 0 ? url.length() : mark) : (mark < 0 ? slash : Math.min(slash, mark));
        String authority = url.substring(start, hostEnd);
        int colon = authority.lastIndexOf(':');
        host = (colon < 0 ? authority : authority.substring(0, colon)).toLowerCase();
        String rest = url.substring(hostEnd);
        int q = rest.indexOf('?');
        String p = q < 0 ? rest : rest.substring(0, q);
        path = p.length() == 0 ? "/" : p;
        query = q < 0 ? "" : rest.substring(q + 1);
    }

    /**
     * Reads one request from a client: the proxy form (absolute URL), the origin form (path, with
     * the Host header) as sent inside a tunnel of this scheme, or CONNECT host:port. Null at the
     * end of the stream.
     */
    public static Request read(InputStream in, String scheme) throws IOException {
        String line = line(in);
        if (line == null || line.length() == 0) {
            return null;
        }
        String[] parts = line.split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String h = line(in); h != null && h.length() > 0; h = line(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
        }
        String target = parts.length > 1 ? parts[1] : "/";
        String url;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            url = target;
        } else if (parts[0].equals("CONNECT")) {
            url = "https://" + target;
        } else {
            url = scheme + "://" + headers.get("host") + target;
        }
        Request r = new Request(parts[0], url);
        r.headers.putAll(headers);
        String length = headers.get("content-length");
        if (length != null) {
            r.body = new byte[Integer.parseInt(length)];
            int n = 0;
            while (n < r.body.length) {
                int got = in.read(r.body, n, r.body.length - n);
                if (got < 0) {
                    throw new IOException("body cut short");
                }
                n += got;
            }
        }
        return r;
    }

    /** A parameter of the query or of a form body, percent-decoded (a '+' stays a '+'), or null. */
    public String param(String name) {
        if (params == null) {
            params = new LinkedHashMap<>();
            parse(query);
            String type = headers.get("content-type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.ISO_8859_1));
            }
        }
        return params.get(name);
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    private void parse(String pairs) {
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0) {
                params.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    /** Undoes %XX escapes (UTF-8), as the suite's own URL encoders write them. */
    public static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** A line of the request's head; the bytes of non-ASCII characters in a URL are UTF-8, as the phone's JVM sends them. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("UTF-8");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("UTF-8");
    }
}
