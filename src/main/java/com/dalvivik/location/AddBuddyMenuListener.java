/*
 * Reacts to commands on the add-buddy menu by acting directly on the BuddyLocator it is given. It
 * reads and changes that MIDlet's buddies, locationPoller, currentScreen and display fields. A
 * manual entry is a TextBox shown outside showScreen, so currentScreen is set by hand before
 * display.setCurrent.
 */
package com.dalvivik.location;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.MenuCanvas;
import unnamed.Waypoint;

public final class AddBuddyMenuListener implements CommandListener {
  private final BuddyLocator midlet;
  
  public AddBuddyMenuListener(BuddyLocator midlet) {
    this.midlet = midlet;
  }
  
  /**
   * Back returns to the buddy menu; the contact list row goes on to the MIDlet; any other command
   * opens a text box to type a username.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c.getCommandType() == Command.BACK) {
      midlet.showScreen(4);
      return;
    }
    if ("Contact list".equals(((MenuCanvas) d).getCurrentItem().text)) {
      midlet.commandAction(c, d);
      return;
    }

    // Manual entry

    final TextBox dialog = new TextBox("Enter username", "", 200, TextField.SENSITIVE);
    dialog.addCommand(new Command("OK", Command.OK, 1));
    dialog.addCommand(new Command("Cancel", Command.CANCEL, 1));
    dialog.setCommandListener(new CommandListener() {
      public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            final String username = ((TextBox) d).getString();
            synchronized (midlet.buddies) {
              // The typed text is used for both Waypoint arguments, and an empty string is
              // accepted as typed. The list is changed while holding its own lock, and a running
              // poller is pointed at the same vector.
              midlet.buddies.addElement(new Waypoint(username, username));
              if (midlet.locationPoller != null) {
                midlet.locationPoller.buddies = midlet.buddies;
              }
            }
        }
        // OK and Cancel both return to the buddy menu.
        midlet.showScreen(4);
      }
    });

    midlet.currentScreen = dialog;
    BuddyLocator.logger.debug("Setting new display:" + midlet.currentScreen);
    midlet.display.setCurrent(midlet.currentScreen);
  }
}
