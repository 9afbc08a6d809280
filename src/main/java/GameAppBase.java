import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the lifecycle callbacks forward pause and start to the single Game canvas
 * created with this instance.
 */
public class GameAppBase extends MIDlet {

	public Game canvas = new Game(this);

	protected void destroyApp(boolean unconditional) {
		canvas = null;
		notifyDestroyed();
	}

	protected void pauseApp() {
		canvas.stopThread();
		canvas.hideNotify();
		notifyPaused();
	}

	protected void startApp() {
		// Making the canvas current again would have the host hide it after showing it.
		if (Display.getDisplay(this).getCurrent() != canvas) Display.getDisplay(this).setCurrent(canvas);
		canvas.showNotify();
	}
}
