/*
 * Builds a full-screen menu demo in which each row pairs an icon with text over a road background
 * image. It loads arrows, icons, a background and a tooltip image from the jar. It then fills
 * fifteen IconTextItem rows and hands them with a plain TitleBar to a MenuCanvas. Exit and Select
 * commands return through commandAction. There, Select vibrates and flashes the backlight for 500
 * ms, and Exit ends the MIDlet.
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

import unnamed.IconTextItem;
import unnamed.MenuCanvas;
import unnamed.MenuLabel;
import unnamed.TitleBar;

public class ListDisplayTestMIDlet2 extends MIDlet implements
		CommandListener {

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		Display display = Display.getDisplay(this);
		
		Image arrowDown = null;
		Image arrowUp = null;
		
		Image itemBackground = null;
		Image smiley = null;
		Image satellite = null;
		Image blueBall = null;
		Image greyBall = null;
		Image map = null;
		Image settings = null;
		Image tooltip = null;
		
		//Try to load images
		try {
			// If one image fails to load, the rest of the block is skipped and those images stay
			// null.
			arrowDown = Image.createImage("/arrow_down2.gif");
			arrowUp = Image.createImage("/arrow_up2.gif");
			
			//Icons
			itemBackground = Image.createImage("/bg_road-02.jpg");
			smiley = Image.createImage("/smiley.png");
			satellite = Image.createImage("/icon_satellite.png");
			greyBall = Image.createImage("/icon_ball_grey.png");
			blueBall = Image.createImage("/icon_ball_blue.png");
			map = Image.createImage("/icon_map.png");
			settings = Image.createImage("/icon_settings.png");
			tooltip = Image.createImage("/tooltip.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A monospace font is used here, unlike the bold system font of the first list demo.
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		//Create header
		TitleBar header = new TitleBar(0x99CCFF, font, 0);
		header.setTitle("Alex / Online");
		
		//Create item list
		IconTextItem[] items = new IconTextItem[15];
		// Rows get a fixed 23-pixel height rather than one taken from an image, because no row
		// background image is loaded.
		int boxHeight = 23;
		
		// A single MenuLabel is built once and passed to both the first and second rows, so they
		// share the same tooltip object.
		MenuLabel tooltipItem = new MenuLabel(tooltip, font, 0);
		tooltipItem.setLine1("Test av tooltip.");
		
		// This row differs from the others only in its third argument, 0xC3C3C3 instead of
		// 0x000000, and in its grey-ball icon.
		IconTextItem item = new IconTextItem(0xC4CCD6, font, 0xC3C3C3, boxHeight, greyBall);
		item.setText("Not started");
		item.setTooltip(tooltipItem);
		items[0] = item;
		
		// The text holds a degree sign, giving a latitude and longitude pair.
		IconTextItem item1 = new IconTextItem(0xC4CCD6, font, 0x000000, boxHeight, satellite);
		item1.setText("47.34\u00b0N 7.08\u00b0E");
		item1.setTooltip(tooltipItem);
		items[1] = item1;
		
		IconTextItem item2 = new IconTextItem(0xC4CCD6, font, 0x000000, boxHeight, map);
		item2.setText("See map");
		items[2] = item2;
		
		IconTextItem item3 = new IconTextItem(0xC4CCD6, font, 0x000000, boxHeight, smiley);
		item3.setText("Buddy list");
		items[3] = item3;
		
		IconTextItem item4 = new IconTextItem(0xC4CCD6, font, 0x000000, boxHeight, settings);
		item4.setText("Settings");
		items[4] = item4;
		
		IconTextItem item5 = new IconTextItem(0xC4CCD6, font, 0x000000, boxHeight, blueBall);
		item5.setText("ABCD\u00c6\u00d8\u00c5abcd\u00e6\u00f8\u00e5");
		items[5] = item5;
		
		// Rows 6 to 14, nine in all, are identical: smiley icon and the font-height text.
		for (int i=6; i<items.length; i++) {
			IconTextItem item6 = new IconTextItem(0xC4CCD6, font, 0x000000, boxHeight, smiley);
			item6.setText("Font height=" + font.getHeight());
			items[i] = item6;
		}
		
		//Create canvas
		MenuCanvas canvas = new MenuCanvas(header, items, 0xC4CCD6, itemBackground);
		canvas.downArrow = arrowDown;
		canvas.upArrow = arrowUp;
		
		// Full-screen mode is switched on after the canvas is made current.
		display.setCurrent(canvas);
	
		//Fullscreen
		canvas.setFullScreenMode(true);
		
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
	 * Same handling as the first list demo: print the displayable, then vibrate and flash on OK,
	 * or run the empty destroyApp and notifyDestroyed on EXIT.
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
