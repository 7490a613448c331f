package suite;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts a MIDlet of the suite as MicroEmulator's headless device does, with the properties of the
 * suite's JAD, and drives it through its keys and commands.
 */
public final class Phone {

    /**
     * Started once and shared by every test in the JVM.
     */
    private static stubs.Server server;

    /** The record stores: "memory" (MicroEmulator's headless device) or "file" (its window: under user.home). */
    public static String rms = "memory";

    private Phone() {
    }

    /**
     * Starts the replacement server (stubs/) in this JVM on a free port, once, and sends the phone's
     * HTTP and https through it, trusting the server's certificate, as ./start.sh does.
     */
    public static void useServer() throws IOException {
        if (server == null) {
            server = stubs.Server.start(0);
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
            }
            // An empty list, so requests to any host, local ones too, go through the proxy.
            System.setProperty("http.nonProxyHosts", "");
            System.setProperty("javax.net.ssl.trustStore", stubs.Server.keystore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", stubs.Server.KEYSTORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    public static MIDlet start(String midletClass) throws Exception {
        // A MIDP phone answers these through System.getProperty; MicroEmulator only through getAppProperty.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", midletClass, "--propertiesjad", "target/suite.jad"});
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // The MIDlet list can be the current MIDlet for a moment, so this waits for this
            // class, and for a screen.
            if (midlet != null && midlet.getClass().getName().equals(midletClass) && current() != null) {
                return midlet;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(midletClass + " shows nothing");
    }

    /**
     * Starts the MIDlet that has quit again on the same phone, as from the phone's list: its record
     * stores are kept, as a phone keeps them from one run to the next (the suite's statics stay too).
     */
    public static MIDlet restart() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Waits for a new MIDlet, not the list, with a screen.
            if (midlet != before && !quit() && current() != null) {
                return midlet;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet does not start again");
    }

    /** Pauses and resumes the MIDlet shown, as the phone does around a call. */
    public static void pauseAndResume() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        sync();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the events queued so far have been handled. */
    public static void sync() throws InterruptedException {
        // callSerially runs after the events queued before it, so the latch opens once they are
        // handled.
        final CountDownLatch done = new CountDownLatch(1);
        // a MIDlet that quits (Exit) runs no more calls
        DisplayAccess display = display();
        if (display != null) {
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
        }
        long end = System.currentTimeMillis() + 10000;
        // Also ends once the MIDlet has quit or after 10 s, without failing.
        while (!done.await(20, TimeUnit.MILLISECONDS) && !quit() && System.currentTimeMillis() < end) {
        }
    }

    public static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Runs the command with this label on the current screen, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable shown = current();
        // Labels and commands come from the same vector, so index i matches. With two equal labels
        // the first wins.
        int i = labels(shown).indexOf(label);
        if (i < 0) {
            throw new AssertionError("no command " + label + " on " + shown);
        }
        display().commandAction((Command) commands(shown).elementAt(i), shown);
        sync();
    }

    private static Vector commands(Displayable d) throws Exception {
        // Displayable's command list is read through its non-public getCommands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(d);
    }

    /** The labels of the screen's commands. */
    public static Vector labels(Displayable d) throws Exception {
        Vector all = commands(d), labels = new Vector();
        for (int i = 0; i < all.size(); i++) {
            labels.addElement(((Command) all.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Waits until this holds, 10 s at most. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        waitUntil("waited 10 s", 10000, done);
    }

    /** Waits until this holds, failing with what was waited for after this many milliseconds. */
    public static void waitUntil(String what, long millis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Checked before each sleep, with one more check after the time is up.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Paints the current screen as the device does, on its event thread (the only one that paints
     * there), and returns the picture.
     */
    public static Image paint() throws InterruptedException {
        Displayable shown = current();
        // The picture has the size of the shown screen.
        final Image screen = Image.createImage(shown.getWidth(), shown.getHeight());
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                display().paint(screen.getGraphics());
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        return screen;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte, so callers compare plain RGB.
        return rgb[0] & 0xffffff;
    }

    /** Waits until the shown screen is of this type. */
    public static Displayable waitFor(Class type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("shown: " + current() + ", expected " + type.getName());
            }
            Thread.sleep(20);
        }
        return current();
    }

    /** Tells whether the MIDlet has quit: the phone then shows its MIDlet list again. */
    public static boolean quit() {
        // The device shows the MIDlet list (Launcher) again once a MIDlet has quit.
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }
}
