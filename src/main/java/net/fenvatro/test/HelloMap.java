package net.fenvatro.test;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Utils;
import unnamed.MapCanvas;

public class HelloMap extends MIDlet {

	public MapCanvas map;

	public void startApp() {
		Utils.init(this);

		// startApp also runs on resume, so the map and its thread are made at the first start only.
		if(map == null) {
			map = new MapCanvas();
			map.startThread();
		}

		Display.getDisplay(this).setCurrent(map);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		map.stopLoading();
	}

}
