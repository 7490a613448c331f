package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for Flickr as FlickrClient and the Flickr Search layer use it (http and https):
 * - www.flickr.com/services/rest/?method=
 *   flickr.auth.getFullToken&mini_token=: sign-in is not rebuilt: a mini-token of three groups of
 *     three digits ("123-456-789") gets a new token, any other the error <err code="1"/>;
 *   flickr.photos.geo.setLocation&auth_token&photo_id&lat&lon: places an uploaded photo, <resp>;
 *   flickr.photos.search&bbox=west,south,east,north&per_page=: the photos of flickr.txt and the
 *     uploaded ones placed inside the box, newest upload first, as <photo id server secret title
 *     latitude longitude/>;
 * - www.flickr.com/services/upload/ (multipart: auth_token, title, photo...): keeps the photo as
 *   received with its title, answers <photoid>;
 * - static.flickr.com/SERVER/ID_SECRET[_s|_m].jpg: an uploaded photo's bytes; others go to Tiles.
 * Errors are <rsp stat="fail"><err code msg/></rsp>. API keys and signatures are not checked.
 */
final class Flickr implements Endpoint {

    private static final String SERVER = "1";

    private final List<String[]> photos = Data.read("flickr.txt");
    /** Uploaded photos, newest first: id, server, secret, title, latitude, longitude (null until placed). */
    private final List<String[]> uploads = new ArrayList<>();
    private final List<byte[]> uploadBytes = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final Random random = new Random();
    private final Tiles tiles = new Tiles();

    public synchronized Answer answer(Request r) throws IOException {
        if (r.host.endsWith("static.flickr.com")) {
            for (int i = 0; i < uploads.size(); i++) {
                String[] u = uploads.get(i);
                // Any size suffix gets the bytes as uploaded, unlike Flickr, which serves a
                // smaller image for _s and _m.
                if (r.path.startsWith("/" + u[1] + "/" + u[0] + "_" + u[2])) {
                    return new Answer(200, "image/jpeg", uploadBytes.get(i));
                }
            }
            return tiles.answer(r);
        }
        if (r.path.startsWith("/services/upload")) {
            return upload(r);
        }
        String method = String.valueOf(r.param("method"));
        if (method.equals("flickr.auth.getFullToken")) {
            if (!String.valueOf(r.param("mini_token")).matches("\\d{3}-\\d{3}-\\d{3}")) {
                return error(1, "Invalid mini-token");
            }
            String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "-" + tokens.size();
            tokens.add(token);
            // Real Flickr also answers with a user element here; this stub gives only the token
            // and perms.
            return Answer.xml("<rsp stat=\"ok\"><auth><token>" + token + "</token><perms>write</perms></auth></rsp>");
        }
        if (method.equals("flickr.photos.geo.setLocation")) {
            if (!tokens.contains(r.param("auth_token"))) {
                return error(98, "Invalid auth token");
            }
            for (String[] u : uploads) {
                if (u[0].equals(r.param("photo_id"))) {
                    double lat = Data.number(r.param("lat")), lon = Data.number(r.param("lon"));
                    if (Double.isNaN(lat) || Double.isNaN(lon)) {
                        return error(3, "Invalid latitude or longitude");
                    }
                    u[4] = String.valueOf(lat);
                    u[5] = String.valueOf(lon);
                    return Answer.xml("<rsp stat=\"ok\"><resp>photo " + u[0] + " at " + lat + "," + lon + "</resp></rsp>");
                }
            }
            return error(1, "Photo not found");
        }
        if (method.equals("flickr.photos.search")) {
            String[] box = String.valueOf(r.param("bbox")).split(",");
            double perPage = r.param("per_page") == null ? 100 : Data.number(r.param("per_page"));
            List<String[]> all = new ArrayList<>(uploads);
            all.addAll(photos);
            StringBuilder b = new StringBuilder();
            int n = 0;
            for (String[] p : all) {
                double lat = Data.number(p[4]), lon = Data.number(p[5]);
                if (box.length == 4 && n < perPage && lon >= Data.number(box[0]) && lat >= Data.number(box[1])
                        && lon <= Data.number(box[2]) && lat <= Data.number(box[3])) {
                    // Latitude and longitude always come here; Flickr gives them only with
                    // extras=geo, and it also sends owner and farm.
                    b.append("<photo id=\"").append(p[0]).append("\" secret=\"").append(p[2]).append("\" server=\"")
                            .append(p[1]).append("\" title=\"").append(Data.xml(p[3])).append("\" latitude=\"").append(p[4])
                            .append("\" longitude=\"").append(p[5]).append("\"/>");
                    n++;
                }
            }
            // This stub always sends one page: it ignores page= and does not cap per_page at
            // Flickr's 500.
            return Answer.xml("<rsp stat=\"ok\"><photos page=\"1\" pages=\"1\" perpage=\"" + (int) Math.min(perPage, 1e9)
                    + "\" total=\"" + n + "\">" + b + "</photos></rsp>");
        }
        return error(112, "Method " + method + " not found");
    }

    /** Keeps an uploaded photo: the multipart body's parts, split at the boundary of its content type. */
    private Answer upload(Request r) {
        String type = String.valueOf(r.header("content-type"));
        if (type.indexOf("boundary=") < 0) {
            return error(2, "No photo specified");
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String token = null, title = "", photo = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0 || part.indexOf("name=\"") < 0) {
                continue;
            }
            String name = part.substring(part.indexOf("name=\"") + 6, part.indexOf('"', part.indexOf("name=\"") + 6));
            String value = part.substring(start + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (name.equals("auth_token")) {
                token = value;
            } else if (name.equals("title")) {
                title = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (name.equals("photo")) {
                photo = value;
            }
        }
        if (!tokens.contains(token)) {
            return error(98, "Invalid auth token");
        }
        if (photo == null) {
            return error(2, "No photo specified");
        }
        String id = String.valueOf(400000001 + uploads.size());
        String secret = Long.toHexString(random.nextLong() & 0xFFFFFFFFFFL);
        uploads.add(0, new String[] {id, SERVER, secret, title, null, null});
        uploadBytes.add(0, photo.getBytes(StandardCharsets.ISO_8859_1));
        return Answer.xml("<rsp stat=\"ok\"><photoid>" + id + "</photoid></rsp>");
    }

    private static Answer error(int code, String msg) {
        return Answer.xml("<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + Data.xml(msg) + "\"/></rsp>");
    }
}
