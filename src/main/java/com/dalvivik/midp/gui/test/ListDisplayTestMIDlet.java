/*
 * Builds a demo list screen from in-jar GIF images: an image header with a title, fifteen text
 * rows and scroll arrows, all handed to a MenuCanvas that becomes the current display. The canvas
 * carries Exit and Select commands that come back through commandAction. There, Select vibrates
 * and flashes the backlight for 500 ms, and Exit ends the MIDlet.
 */
package com.dalvivik.midp.gui.test;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ImageHeader;
import unnamed.MenuCanvas;
import unnamed.TextItem;

public class ListDisplayTestMIDlet extends MIDlet implements
		CommandListener {

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		Display display = Display.getDisplay(this);
		
		Image listItemDeselected = null;
		Image listItemSelected = null;
		Image topBar = null;
		
		Image arrowDown = null;
		Image arrowUp = null;
		
		//Try to load images
		try {
			// Loading stops at the first image that throws, so every image after it stays null.
			listItemDeselected = Image.createImage("/listitem-deselected.gif");
			listItemSelected = Image.createImage("/listitem-selected.gif");
			topBar = Image.createImage("/topbar.gif");
			arrowDown = Image.createImage("/arrow_down2.gif");
			arrowUp = Image.createImage("/arrow_up2.gif");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// One bold small system font is shared by the header and every row.
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		//Create header
		ImageHeader header = new ImageHeader(0x99CCFF, font, 0, topBar);
		header.setTitle("Alex / Online");
		
		//Create item list
		TextItem[] items = new TextItem[15];
		for (int i=0; i<items.length; i++) {
			// Each row's height is the deselected image's height, so the row matches its
			// background image.
			TextItem item = new TextItem(0xC4CCD6, font, 0, listItemDeselected.getHeight());
			item.setText("Item #" + (i+1));
			item.focusImage = listItemSelected;
			item.image = listItemDeselected;
			items[i] = item;
		}
		// Rows 0 and 1 are replaced after the loop, so the list starts with a row of non-ASCII
		// letters in upper and lower case, then a row showing the font height, instead of "Item
		// #1" and "Item #2".
		TextItem item = new TextItem(0xC4CCD6, font, 0, listItemDeselected.getHeight());
		item.setText("ABCD\u00c6\u00d8\u00c5abcd\u00e6\u00f8\u00e5");
		item.focusImage = listItemSelected;
		item.image = listItemDeselected;
		items[0] = item;
		
		TextItem item2 = new TextItem(0xC4CCD6, font, 0, listItemDeselected.getHeight());
		item2.setText("Font height=" + font.getHeight());
		item2.focusImage = listItemSelected;
		item2.image = listItemDeselected;
		items[1] = item2;
		
		//Create canvas
		MenuCanvas canvas = new MenuCanvas(header, items, 0xC4CCD6, null);
		canvas.downArrow = arrowDown;
		canvas.upArrow = arrowUp;
		
		// Commands and the listener are attached after the canvas is already current.
		display.setCurrent(canvas);
	
		//Add commands
		canvas.addCommand(new Command("Exit", Command.EXIT, 1));
		canvas.addCommand(new Command("Select", Command.OK, 2));
		
		//Register commandlistener
		canvas.setCommandListener(this);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
	}

	/**
	 * Every command first prints the displayable it came from. destroyApp has an empty body here
	 * and never throws, so Exit always reaches notifyDestroyed and the catch only logs.
	 */
	public void commandAction(Command c, Displayable d) {
		System.out.println(d);
		switch (c.getCommandType()) {
			case Command.OK:
				Display.getDisplay(this).vibrate(500);
				Display.getDisplay(this).flashBacklight(500);
				break;
			case Command.EXIT:
				try {
					System.out.println("exit");
					destroyApp(true);
					notifyDestroyed();
				} catch (MIDletStateChangeException e) {
					System.out.println("e:"+e);
				}
				break;
			default:
				System.out.println("cmd:"+c.getCommandType());
				break;
		}
	}
}
