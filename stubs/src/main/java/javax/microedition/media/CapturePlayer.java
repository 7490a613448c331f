/*
 * Stands in for the phone's camera (MMAPI capture://video): a player whose VideoControl takes
 * snapshots. The camera sees a plain grey scene, so a snapshot is a plain image of one colour.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Steps through the Player states by hand and serves as its own only control; the VideoControl
 * half encodes a grey frame through ImageIO, but only while started and visible.
 */
final class CapturePlayer implements Player, VideoControl {

    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;

    private final String locator;
    private int state = UNREALIZED;
    private boolean visible;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        // Unlike MMAPI, which throws IllegalStateException on a closed player, this moves even a
        // closed player to STARTED.
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
        visible = false;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are ignored, so no player events reach them, unlike MMAPI.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED || !visible) {
            throw new MediaException("camera " + locator + " is not showing");
        }
        String format = "png";
        if (imageType != null && imageType.startsWith("encoding=")) {
            int end = imageType.indexOf('&');
            format = imageType.substring("encoding=".length(), end == -1 ? imageType.length() : end);
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, format, out)) {
                throw new MediaException("unsupported encoding " + format);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
