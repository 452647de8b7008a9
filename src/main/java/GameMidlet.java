import javax.microedition.midlet.MIDlet;

// MIDlet entry point; shows the splash canvas and later starts the game controller
public class GameMidlet extends MIDlet{
	/**
	 * Static, so the controller is created at most once even if startGame is called again.
	 */
	private static boolean started;

	public final void startApp() {
		new SplashCanvas(this).startThread();
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean error) {}
	
	public void onResume() {}
	
	public void startGame() {
		if (!started) {
			// Start the game controller
			GameController game = new GameController(this, (byte) 0, (short) 51, (short) 8);
			game.start();
			
			started = true;
		}
	}
}
