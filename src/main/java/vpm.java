/*
 * Shows the map canvas and drives it from one background thread that, about every 50 ms, reads
 * keys, updates textures and renders a frame. When menuvalt is set, the loop switches the display
 * to the canvas's currentScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the map screen and runs its frame loop.
public final class vpm extends MIDlet implements Runnable {
	public boolean menuvalt;
	private MapCanvas canvas;
	private boolean running;

	public vpm() {
		this.menuvalt = false;
		this.canvas = new MapCanvas(this);
	}

	public final void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
		// The running check keeps a resumed MIDlet from starting a second frame loop.
		if (!this.running) {
			this.running = true;
			new Thread(this).start();
		}
	}

	// Minimize: MIDP 2.0's way into the background.
	public final void pauseApp() {
		Display.getDisplay(this).setCurrent(null);
	}

	public final void destroyApp(final boolean unconditional) {
		this.running = false;
		this.notifyDestroyed();
	}

	public final void run() {
		while (this.running) {
			this.canvas.handleKeys();
			this.canvas.updateTextures();
			this.canvas.render();
			if (this.menuvalt) {
				Display.getDisplay(this).setCurrent(this.canvas.currentScreen);
				// Cleared after switching, so each request changes the screen once.
				this.menuvalt = false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {}
		}
	}
}
