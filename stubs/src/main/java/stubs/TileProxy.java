package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stands in for ImageCache's tile proxy, tileproxy.example:
 * - convert.php?in=&out=png[&offx=&offy=&sizex=&sizey=]&url=<tile URL>: that tile (or its crop of
 *   sizex x sizey) as PNG;
 * - fetcher2.php, a form POST nbReq=N&req<i>=<in>|<out>|<offx>|<offy>|<sizex>|<sizey>|<k>&tile<k>=<URL>:
 *   for each req in order, a 2-byte status and a 4-byte length (big-endian), then, for 200, that
 *   many bytes of the crop's PNG.
 * The tiles themselves come from Tiles (one plain colour per layer).
 */
final class TileProxy implements Endpoint {

    public Answer answer(Request r) throws IOException {
        if (r.path.equals("/convert.php")) {
            Integer colour = r.param("url") == null ? null : Tiles.colour(new Request("GET", r.param("url")));
            if (colour == null) {
                return new Answer(404, "no tile at " + r.param("url"));
            }
            return new Answer(200, "image/png", Tiles.png(size(r.param("sizex")), size(r.param("sizey")), colour));
        }
        if (r.path.equals("/fetcher2.php")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int n = Integer.parseInt(r.param("nbReq"));
            for (int i = 0; i < n; i++) {
                String[] req = r.param("req" + i).split("\\|");
                String tile = r.param("tile" + req[6]);
                Integer colour = tile == null ? null : Tiles.colour(new Request("GET", tile));
                if (colour == null) {
                    out.writeShort(404);
                    out.writeInt(0);
                } else {
                    byte[] png = Tiles.png(size(req[4]), size(req[5]), colour);
                    out.writeShort(200);
                    out.writeInt(png.length);
                    out.write(png);
                }
            }
            return new Answer(200, "application/octet-stream", bytes.toByteArray());
        }
        return new Answer(404, "no such page " + r.path);
    }

    /** A crop size, or a whole tile's when none is given. */
    private static int size(String s) {
        return s == null || s.length() == 0 ? 256 : Integer.parseInt(s);
    }
}
