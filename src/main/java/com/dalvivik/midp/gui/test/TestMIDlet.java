/*
 * Shows a form holding one ButtonFrame item and prints each item that reports a state change. The
 * MIDlet registers itself as the form's item state listener, so itemStateChanged is its only
 * output.
 */
package com.dalvivik.midp.gui.test;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ButtonFrame;

public class TestMIDlet extends MIDlet implements ItemStateListener {

	public void startApp() {
		Display display = Display.getDisplay(this);
		Form form = new Form("Test form");
		// The numeric arguments are passed through as given to ButtonFrame.
		ButtonFrame button = new ButtonFrame("test", 12, 200, 40);
		form.append(button);
		form.setItemStateListener(this);
		display.setCurrent(form);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
	}

	/**
	 * Prints the item whose state changed.
	 */
	public void itemStateChanged(Item arg0) {
		System.out.println(arg0);
	}

}
