/*
 * Builds a map screen with three markers once, in the constructor, and shows it from startApp.
 * This way a resume only re-displays the same canvas. The map's thread starts before any places
 * are added, and destroyApp stops the map's loading.
 */
package net.fenvatro.test;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Utils;
import unnamed.MapCanvas;
import unnamed.Place;

public class SimpleMapMidlet extends MIDlet {
	public MapCanvas map;
	/**
	 * The display is fetched in a field initializer, so it is ready before the constructor body
	 * runs.
	 */
	public Display display = Display.getDisplay(this);
	
	public SimpleMapMidlet() {
		Utils.init(this);
		
		map = new MapCanvas();
		map.startThread();
		
		Image image = null;
		// On failure the image stays null, and the first marker then gets a null icon.
		try {
			image = Image.createImage("/icon.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Coordinates go longitude first, then latitude, and the Place constructors below use the
		// same order.
		map.goTo(-122.406654f, 37.803f, 2, false);
		Place marker1 = new Place(-122.400f, 37.800f);
		Place marker2 = new Place(-122.416f, 37.802f);
		Place marker3 = new Place(-122.426f, 37.802f);
		
		// Only the first marker gets an in-jar icon, a name and a description. The second marker
		// keeps its defaults.
		marker1.icon = image;
		marker1.markerType = 5;
		marker1.name = "Test";
		marker1.description = "This is a test!";
		map.elements.addElement(marker1);
		
		map.elements.addElement(marker2);
		
		// The third marker's icon is given as a remote address rather than an in-jar image.
		marker3.iconUrl = "http://static.flickr.com/92/271375215_4d77466674_s.jpg";
		map.elements.addElement(marker3);
	}

	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(map);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional)
	throws MIDletStateChangeException {
		map.stopLoading();
	}

}
