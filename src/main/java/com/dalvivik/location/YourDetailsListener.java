/*
 * Lets the user edit the five fields shown on the details screen (6). The selected row index picks
 * which settings field a single TextBox edits, in the row order nick, mood, location name,
 * username, password. OK writes the text straight into midlet.settings, and both OK and Cancel
 * return to screen 6, which rebuilds its rows from settings. The edits are stored only when
 * pauseApp or destroyApp saves settings.
 */
package com.dalvivik.location;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.MenuCanvas;

public final class YourDetailsListener implements CommandListener {
  private final BuddyLocator midlet;
  
  public YourDetailsListener(BuddyLocator midlet) {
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

    // The box starts set up for the nick. The cases for rows 1 to 4 retitle it and replace its
    // text and listener; for example, row 1 shows the current mood under "Set mood".
    final TextBox dialog = new TextBox("Set nick", midlet.settings.nick, 200, TextField.ANY);
    dialog.addCommand(new Command("OK", Command.OK, 1));
    dialog.addCommand(new Command("Cancel", Command.CANCEL, 1));
    switch (selectedElement) {
      case 0: {
        dialog.setCommandListener(new CommandListener() {
          public void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.OK) {
                midlet.settings.nick = ((TextBox) d).getString();
            }
            midlet.showScreen(6);
          }
        });
                                
        break;
      }
      case 1: {
        dialog.setTitle("Set mood");
        dialog.setString(midlet.settings.mood);
        dialog.setCommandListener(new CommandListener() {
          public void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.OK) {
              midlet.settings.mood = ((TextBox) d).getString();
            }
            midlet.showScreen(6);
          }
        });
        break;
      }
      case 2: {
        dialog.setTitle("Set location name");
        dialog.setString(midlet.settings.locationName);
        dialog.setCommandListener(new CommandListener() {
          public void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.OK) {
              midlet.settings.locationName = ((TextBox) d).getString();
            }
            midlet.showScreen(6);
          }
        });
        break;
      }
      case 3: {
        // Username entry uses SENSITIVE, and password entry below uses PASSWORD, in place of the
        // ANY given to the constructor.
        dialog.setConstraints(TextField.SENSITIVE);
        dialog.setTitle("Set username");
        dialog.setString(midlet.settings.username);
        dialog.setCommandListener(new CommandListener() {
          public void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.OK) {
             midlet.settings.username = ((TextBox) d).getString();
            }
            midlet.showScreen(6);
          }
        });
        break;
      }
      case 4: {
        dialog.setConstraints(TextField.PASSWORD);
        dialog.setTitle("Set password");
        dialog.setString(midlet.settings.password);
        dialog.setCommandListener(new CommandListener() {
          public void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.OK) {
              // Replaces the password with exactly what was typed, including an empty string;
              // screen 6 then shows one star per character.
              midlet.settings.password = ((TextBox) d).getString();
            }
            midlet.showScreen(6);
          }
        });
        break;
      }
      default:
    }

    // The TextBox is shown outside showScreen, so currentScreen is set by hand and currentScreenId
    // stays 6.
    midlet.currentScreen = dialog;
    BuddyLocator.logger.debug("Setting new display:" + midlet.currentScreen);
    midlet.display.setCurrent(midlet.currentScreen);
  }
}
