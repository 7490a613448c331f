/*
 * Stands in for MMAPI's (JSR-135) VideoControl, which MicroEmulator lacks: the control of the
 * camera stand-in (Manager.createPlayer("capture://...")), with the members the suite's Camera
 * calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** The video is drawn straight onto the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    /** The current frame, encoded as imageType asks ("encoding=jpeg"; null means PNG). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
