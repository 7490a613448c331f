/*
 * Handles the landmark menu (screen 8) by row index: index 0 opens the landmark list (81), and
 * index 1 asks for a name and builds a pending landmark from the MIDlet's last fix, which screen
 * 321 then shows in a location form. Back goes to the main menu rather than the previous screen.
 * State passes through the MIDlet's public fields lastLocation and pendingLandmark, so
 * pendingLandmark must be set before showScreen(321).
 */
package com.dalvivik.location;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Landmark;
import javax.microedition.location.QualifiedCoordinates;

import unnamed.MenuCanvas;

public final class LandmarkMenuListener implements CommandListener {
  private final BuddyLocator midlet;
  
  public LandmarkMenuListener(BuddyLocator midlet) {
    this.midlet = midlet;
  }
  
  public final void commandAction(Command c, Displayable d) {
    // Back command
    if (c.getCommandType() == Command.BACK) {
       midlet.showScreen(1);
       return;
    }
    
    if (!(d instanceof MenuCanvas)) {
        return;
    }

    final int selectedElement = ((MenuCanvas) d).selectedIndex;
    
    switch (selectedElement) {
      case 0:
        midlet.showScreen(81);
        return;
      case 1:
        break;
      default:
        return;
    }
    // Add current location
    final TextBox dialog = new TextBox("Enter name",
       "Location #" + (System.currentTimeMillis() / 1000), 200, TextField.ANY);
    dialog.addCommand(new Command("OK", Command.OK, 1));
    dialog.addCommand(new Command("Cancel", Command.CANCEL, 1));
    dialog.setCommandListener(new CommandListener() {
      public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.CANCEL) {
          midlet.showScreen(8);
          return;
        }
        if (c.getCommandType() == Command.OK) {
          final String landmarkName = ((TextBox) d).getString();
          if (midlet.lastLocation != null) {
            // Holds lastLocation's lock while its coordinates and address are read.
            synchronized (midlet.lastLocation) {
              final QualifiedCoordinates qc = midlet.lastLocation.getQualifiedCoordinates();
              midlet.pendingLandmark = new Landmark(landmarkName,"BuddyLocator landmark", qc, midlet.lastLocation.getAddressInfo());
            }
          }
          else {
            // Without a fix, the landmark gets latitude 0, longitude 0, NaN altitude and
            // accuracies, and empty address info.
            midlet.pendingLandmark = new Landmark(landmarkName,"BuddyLocator landmark", new QualifiedCoordinates(0,0,Float.NaN,Float.NaN,Float.NaN), new AddressInfo());
          }
          midlet.showScreen(321);
        }
      }
    });

    midlet.currentScreen = dialog;
    BuddyLocator.logger.debug("Setting new display:" + midlet.currentScreen);
    midlet.display.setCurrent(midlet.currentScreen);

  }
}
