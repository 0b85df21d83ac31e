package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The MIDlet the host starts: it owns the one GameCanvas and shows it. */
public class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	public static GameCanvas canvas;

	public CMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause, so the canvas is built only on the first start and
		// keeps its state.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// The host is told the MIDlet is done whether or not the destroy is unconditional.
		notifyDestroyed();
	}
}
