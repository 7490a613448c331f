package net.fenvatro.test;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Utils;
import unnamed.LocationProvider2;

public class HelloMap extends MIDlet {

	public LocationProvider2 map;

	public void startApp() {
		Utils.init(this);

		// startApp also runs on resume, so each resume creates another LocationProvider2 and calls
		// startThread on it.
		map = new LocationProvider2();
		map.startThread();

		Display.getDisplay(this).setCurrent(map);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		map.stopLoading();
	}

}
