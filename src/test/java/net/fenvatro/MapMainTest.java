package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import suite.Phone;
import unnamed.MapScreen;
import unnamed.ServerSyncAlert;

public class MapMainTest {

    @Test
    public void startsWithTheServerAlertThenShowsTheMapWithItsCommands() throws Exception {
        Phone.useServer();
        Phone.start("net.fenvatro.MapMain");
        ServerSyncAlert alert = (ServerSyncAlert) Phone.waitFor(ServerSyncAlert.class);
        // the registration server's answer replaces the alert's text
        long end = System.currentTimeMillis() + 10000;
        while (!alert.getString().startsWith("Welcome") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(alert.getString(), alert.getString().startsWith("Welcome"));
        Phone.command("OK");
        MapScreen map = (MapScreen) Phone.waitFor(MapScreen.class);
        assertEquals("[MyPlaces, Find, Directions, Map/Compass, Tracks, More Fun, Param, Friends..., Exit]",
                labels(map).toString());
        assertTrue(Phone.pixel(Phone.paint(), map.getWidth() / 2, map.getHeight() / 2) != 0);
    }

    static Vector labels(Displayable d) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(d), labels = new Vector();
        for (int i = 0; i < all.size(); i++) {
            labels.addElement(((Command) all.elementAt(i)).getLabel());
        }
        return labels;
    }
}
