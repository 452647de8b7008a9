import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas implements Runnable {

	public int frameDelay = 50; // Frame delay (ms) 50 = 20 FPS
	public long displayTime = 2000; // How long to show this screen (ms)
	// Time splash screen has been displayed
	public long elapsedTime = 0;

	public static MIDlet midlet; // Reference to midlet
	private Image logo;

	// Constructor
	public SplashCanvas(MIDlet m) {
		// Store reference to midlet
		midlet = m;

		// Load logo image
		loadLogo();

		// This only makes the splash visible; startThread must be called to run the timer and
		// launch the game.
		Display.getDisplay(midlet).setCurrent(this);
	}

	public static Displayable getNonGameDisplayable() {
		// Returns the current screen unless there is none or it is this splash.
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ? null
						: Display.getDisplay(midlet).getCurrent();
	}

	public void startThread() {
		new Thread(this).start();
	}

	public void run() {
		// Time only advances while the canvas is shown, so hidden periods do not count toward
		// displayTime.
		while (elapsedTime <= displayTime) {
			if (isShown()) {
				// Log start time
				long startTime = System.currentTimeMillis();

				updateFrame();
				repaint();
				serviceRepaints();
				int frameTime = (int) (System.currentTimeMillis() - startTime);
				if (frameTime < frameDelay) {
					// Frame completed quickly so sleep for remaining frame time
					try {
						Thread.sleep(frameDelay - frameTime);
					} catch (Exception ex) {
					}
					// Only the sleep time is counted. For example, a 30 ms frame with a 50 ms
					// delay adds 20, and a frame slower than frameDelay adds the full frameDelay.
					elapsedTime += (frameDelay - frameTime);
				} else {
					// Frame took too long to draw
					elapsedTime += frameDelay;
				}
			}
		}
		// Move to game screen
		onLoopEnd();
		try {
			// Any launch exception is swallowed and the thread simply ends.
			launchGame();
		} catch (Exception ex) {
		}
	}

	private void onLoopEnd() {
	}

	public void loadLogo() {
		try {
			logo = Image.createImage("/minisoyo.png");
		} catch (Exception ex) {
		}
	}

	public void updateFrame() {
	}

	// Start the game
	public void launchGame() throws Exception {
		((GameMidlet) midlet).onResume();
		// Start the game
		((GameMidlet) midlet).startGame();
	}

	// This method paints a black background and draws the logo in the center of the screen
	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		// logo stays null if loading failed, leaving a plain black screen.
		if (logo != null) {
			g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
