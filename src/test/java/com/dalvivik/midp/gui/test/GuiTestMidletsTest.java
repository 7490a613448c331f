package com.dalvivik.midp.gui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import net.fenvatro.test.MapTestMidletsTest;
import suite.Phone;
import unnamed.ButtonFrame;
import unnamed.IconTextItem;
import unnamed.MenuCanvas;
import unnamed.ScrollTask;

public class GuiTestMidletsTest {

    @Test
    public void listDisplayMovesTheFocusVibratesOnSelectAndQuits() throws Exception {
        Phone.start("com.dalvivik.midp.gui.test.ListDisplayTestMIDlet");
        // A one-element array lets the anonymous handler record the last vibrate argument.
        final int[] vibrated = {0};
        final Device device = DeviceFactory.getDevice();
        // The proxy records vibrate's argument and passes every call through to the device it
        // replaces.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrated[0] = ((Integer) args[0]).intValue();
                        }
                        return m.invoke(device, args);
                    }
                }));
        MenuCanvas list = (MenuCanvas) Phone.current();
        assertEquals(15, list.items.length);
        assertEquals("Item #3", list.items[2].text);
        Image screen = Phone.paint();
        // the header's colour over its height, then the first row below it
        assertEquals(0x99CCFF, Phone.pixel(screen, 100, 2));
        assertNotEquals(0x99CCFF, Phone.pixel(screen, 100, list.header.height + 3));

        int timers = timers();
        // Fourteen steps from row 0 reach the last of the 15 rows, and painting after each step
        // lets topIndex follow.
        for (int i = 0; i < 14; i++) {
            Phone.key(-2);
            Phone.paint();
        }
        assertEquals(14, list.selectedIndex);
        assertTrue("the last row scrolled into view", list.topIndex > 0);
        // One more step wraps to row 0 and scrolls back to the top.
        Phone.key(-2);
        assertEquals(0, list.selectedIndex);
        assertEquals(0, list.topIndex);
        // Key -1 from row 0 wraps to row 14 and moves the focus flag with it.
        Phone.key(-1);
        assertEquals(14, list.selectedIndex);
        assertTrue(list.items[14].focused);
        assertFalse(list.items[0].focused);
        // a row wider than the screen has its own strip repainted every 750 ms, here at the bottom
        list.items[14].setText("Item #15, with a label far wider than the phone's screen");
        for (int i = 0; i < 3; i++) {
            Phone.paint();
        }
        Field scroll = MenuCanvas.class.getDeclaredField("scrollTask");
        scroll.setAccessible(true);
        // The strip's y is the screen height minus 2 minus the row's height, which is the top of
        // the bottom row.
        assertEquals(list.getHeight() - 2 - list.items[14].height, ((ScrollTask) scroll.get(list)).y);
        // a key press or paint cancels the timer it replaces: one left for the help label, one for the scrolling
        Phone.waitUntil("timers left running", 2000, () -> timers() <= timers + 2);

        Phone.command("Select");
        // The select key makes the phone vibrate with 500.
        assertEquals(500, vibrated[0]);
        Phone.command("Exit");
        assertTrue(Phone.quit());
    }

    /** The timer threads running. */
    static int timers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads of java.util.Timer are named "Timer-" followed by a number by default.
            n += t.getName().startsWith("Timer-") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void listDisplay2ShowsIconRowsWithTheirTooltips() throws Exception {
        Phone.start("com.dalvivik.midp.gui.test.ListDisplayTestMIDlet2");
        MenuCanvas list = (MenuCanvas) Phone.current();
        assertEquals(15, list.items.length);
        assertEquals("Test av tooltip.", list.items[0].tooltip.line1);
        // Rows 0 and 1 share one tooltip object, while row 2 has none.
        assertSame(list.items[0].tooltip, list.items[1].tooltip);
        assertEquals(null, list.items[2].tooltip);
        assertTrue(((IconTextItem) list.items[1]).icon != null);
        Phone.paint();
        // Nine steps select row 9, which lies below the first screen, so the list must scroll.
        for (int i = 0; i < 9; i++) {
            Phone.key(-2);
            Phone.paint();
        }
        assertEquals(9, list.selectedIndex);
        assertTrue(list.topIndex > 0);
        Phone.command("Exit");
        assertTrue(Phone.quit());
    }

    @Test
    public void testFormPaintsTheButtonFrame() throws Exception {
        Phone.start("com.dalvivik.midp.gui.test.TestMIDlet");
        Form form = (Form) Phone.current();
        assertEquals("Test form", form.getTitle());
        final ButtonFrame button = (ButtonFrame) form.get(0);
        Image frame = Image.createImage(200, 40);
        // The button paints into a 200 x 40 off-screen image, apart from the form's layout.
        button.paint(frame.getGraphics(), 200, 40);
        // the top row takes its shades from the table: white on the left, the last shade further on
        assertEquals(0xffffff, Phone.pixel(frame, 0, 0));
        assertEquals(0xe6e6e6, Phone.pixel(frame, 100, 0));
        Phone.paint();
        // a phone's form hands the pointer to the item: a press on the button reaches the MIDlet,
        // which prints it (MicroEmulator's own form hands a custom item no event, and its
        // CustomItem.getGameAction names no key the select key)
        final Method pointer = CustomItem.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        pointer.setAccessible(true);
        String out = MapTestMidletsTest.printed(() -> pointer.invoke(button, 20, 10));
        // The button's toString must appear in what the press prints.
        assertTrue(out, out.contains(button.toString()));
    }
}
