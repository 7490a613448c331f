package stubs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Starts MicroEmulator's window with the suite's JAD (java stubs.Start target/suite.jad).
 * MicroEmulator 2.0.4 keeps the JAD of its command line and, when a MIDlet is picked from the
 * suite's list, opens that JAD again, which rebuilds the list and starts its first MIDlet (or
 * none) instead of the one picked. Forgetting the JAD once it is open makes the list start the
 * MIDlet picked.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        Main.main(args);
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Field opened = Common.class.getDeclaredField("midletClassOrUrl");
        opened.setAccessible(true);
        opened.set(instance.invoke(null), null);
    }
}
