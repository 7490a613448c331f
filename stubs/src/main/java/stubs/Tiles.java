package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stands in for the map tile servers ImageCache names (Google map and satellite, VirtualEarth
 * road and hybrid, Ask, Yahoo), Google's transparent.gif and photo hosts (static.flickr.com).
 * A tile server is a renderer, so a tile here is a plain PNG of one colour per layer, 256 pixels
 * square; a photo is a plain PNG of the size its name asks for.
 */
final class Tiles implements Endpoint {

    /** Colours of ImageCache's layers 0-7: Google map, Google satellite, VirtualEarth road,
     * VirtualEarth hybrid, Ask map, Ask satellite, Yahoo map, Yahoo satellite. */
    private static final int[] LAYERS = {
        0xFFF2EFE9, 0xFF2F4F2F, 0xFFE9E3D2, 0xFF40583A, 0xFFEDE6F2, 0xFF3A4A5E, 0xFFE6EEF2, 0xFF4E4A2E,
    };
    private static final int PHOTO = 0xFF8888AA;

    public Answer answer(Request r) throws IOException {
        Integer colour = colour(r);
        if (colour == null) {
            return new Answer(404, "no tile at " + r.url);
        }
        int size = 256;
        if (r.host.endsWith("static.flickr.com")) {
            // Flickr's size suffixes: _s square 75, _t 100, _m 240, none 500.
            size = r.path.endsWith("_s.jpg") ? 75 : r.path.endsWith("_t.jpg") ? 100 : r.path.endsWith("_m.jpg") ? 240 : 500;
        }
        // PNG even for .gif and .jpg names, which the real hosts serve as GIF and JPEG.
        return new Answer(200, "image/png", png(size, size, colour.intValue()));
    }

    /** The ARGB colour of the tile or photo this URL names, or null when it names none. */
    static Integer colour(Request r) {
        int layer;
        if (r.host.equals("www.google.com") && r.path.equals("/mapfiles/transparent.gif")) {
            return 0;
        } else if (r.host.endsWith("static.flickr.com")) {
            return PHOTO;
        } else if (r.host.equals("mt.google.com")) {
            layer = 0;
        } else if (r.host.equals("kh.google.com")) {
            layer = 1;
        } else if (r.host.endsWith(".ortho.tiles.virtualearth.net") && r.path.startsWith("/tiles/")) {
            layer = r.path.startsWith("/tiles/h") ? 3 : 2;
        } else if (r.host.equals("tiles.ask.com") && (r.path.startsWith("/map/") || r.path.startsWith("/sat/"))) {
            layer = r.path.startsWith("/sat/") ? 5 : 4;
        } else if (r.host.equals("png.maps.yimg.com")) {
            layer = 6;
        } else if (r.host.equals("aerial.maps.yimg.com")) {
            layer = 7;
        } else {
            return null;
        }
        return LAYERS[layer];
    }

    /** A PNG of this size filled with one ARGB colour. */
    static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
