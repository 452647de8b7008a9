/*
 * Switches between game scenes held in a thirteen-slot table. The phase decides whether the old
 * scene is discarded and whether a new one is built before its init call runs.
 */
import javax.microedition.midlet.MIDlet;

// This class controls execution of each game state and does logic when changing between them
public final class GameController extends GameCanvasBase {
	private GameSave gameData;
	
	// Game phases
	private byte phase = 0;

	public GameController(MIDlet baseRef, byte startScene, short width, short height) {
		super(baseRef, width, height);
		
		gameData = new GameSave();
		
		scenes = new GameScreen[13];
		
		setScene(startScene);
	}

	public synchronized final void setScene(byte id) {
		if (phase != 1)
			scenes[sceneIndex] = null;
		
		sceneIndex = id;
		
		// In phase 2 the object already in the target slot is reused and only re-initialised;
		// otherwise ids 0 to 9 get a fresh menu screen and 11 a factory screen.
		if (phase != 2) {
			switch (id) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				scenes[id] = new MenuScreen(this, gameData);
				break;
			case 11:
				scenes[id] = new SugarFactoryScreen(this, gameData);
				break;
			}
		}
		
		scenes[id].init();
	}

	public final void setPhase(byte phaseId) {
		phase = phaseId;
	}
	
	public final int getPhase() {
		return phase;
	}
}
