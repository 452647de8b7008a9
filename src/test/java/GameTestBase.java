/*
 * Provides the harness for every test class. The first class starts GameMidlet headless and waits
 * for its GameController, and each test begins with no record stores and playerCount 4. The
 * helpers drive a controller only through keyPressed/keyReleased, updateScene and paint, wait for
 * screen states, place a player on a cell, and read or write private fields by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in the emulator (memory record stores, the application's class loader),
 * and gives each test fresh record stores and its own GameController, driven by keys and ticks.
 */
public abstract class GameTestBase {
	@BeforeClass
	public static void startEmulator() throws Exception {
		// midlet is static and outlives a test class, so only the first class starts the emulator.
		// Later classes only wait.
		if (SplashCanvas.midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
		}
		// Waits up to 30 seconds for a GameController to become current. A timeout does not fail
		// here; it is left to the tests.
		long end = System.currentTimeMillis() + 30000;
		while (!(shown() instanceof GameController) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	static Object shown() {
		return SplashCanvas.midlet == null ? null : Display.getDisplay(SplashCanvas.midlet).getCurrent();
	}

	@Before
	public void clearStores() {
		// listRecordStores can return null when no stores exist, hence the check. playerCount is
		// static and several tests change it, so it is put back to 4.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			RecordStoreHelper.deleteStore(names[i]);
		}
		SugarFactoryScreen.playerCount = 4;
	}

	static GameController controller(int scene) {
		// The scene argument is the scene the new controller opens on. The other two values are
		// passed as they stand.
		return new GameController(SplashCanvas.midlet, (byte) scene, (short) 51, (short) 8);
	}

	/** A press runs the screen's action; the release ends a held move or repeat. */
	static void press(GameController game, int... keys) {
		// Every key is released right away, so nothing stays held. Tests that need a held key call
		// keyPressed and keyReleased themselves.
		for (int key : keys) {
			game.keyPressed(key);
			game.keyReleased(key);
		}
	}

	/** One game-loop step each: the scene's update, then a paint into an off-screen image. */
	static void tick(GameController game, int count) {
		for (int i = 0; i < count; i++) {
			game.updateScene();
			paint(game);
		}
	}

	static void paint(GameController game) {
		// Some tests paint before asserting, because values such as EventCard.wrappedText are only
		// filled in while painting.
		game.paint(Image.createImage(176, 208).getGraphics());
	}

	interface Condition {
		boolean holds();
	}

	static void tickUntil(GameController game, int limit, Condition condition) {
		// The condition is checked before each tick, so no tick runs if it already holds. The
		// limit counts ticks, not time.
		for (int i = 0; i < limit && !condition.holds(); i++) {
			tick(game, 1);
		}
		if (!condition.holds()) {
			throw new AssertionError("not reached in " + limit + " ticks");
		}
	}

	static MenuScreen menu(GameController game) {
		// Throws ClassCastException when the current scene is not a MenuScreen.
		return (MenuScreen) game.scenes[game.getSceneIndex()];
	}

	/** Chooses a title menu entry by its label. */
	static void choose(GameController game, String label) {
		// -3 steps the selection back to index 0, then -4 steps forward once per entry before the
		// label, and -5 confirms. A label that is not in items runs past the array end.
		String[] items = (String[]) get(menu(game), "items");
		while ((Integer) get(menu(game), "selectedIndex") > 0) {
			press(game, -3);
		}
		for (int i = 0; !items[i].equals(label); i++) {
			press(game, -4);
		}
		press(game, -5);
	}

	/** From the title through the character select, after the given keys, to the mode list. */
	static SugarFactoryScreen modeList(GameController game, int... keys) {
		// Scene 11 holds the SugarFactoryScreen. Keys sent before the confirming -5 act on the
		// character select. The wait ends when screenState is 0 and no transition is running.
		game.setScene((byte) 3);
		choose(game, "新游戏");
		final SugarFactoryScreen screen = (SugarFactoryScreen) game.scenes[11];
		press(game, keys);
		press(game, -5);
		tickUntil(game, 60, () -> screen.screenState == 0 && (Byte) get(screen, "transitionType") == 0);
		return screen;
	}

	/** A new game in mode 0 with character type 0, played up to the board's first turn. */
	static SugarFactoryScreen newGame(GameController game) {
		final SugarFactoryScreen screen = modeList(game);
		// Confirms the first mode and waits for screenState 2 with no transition. extraTurn is
		// forced false, so tests never start with it set.
		press(game, -5);
		tickUntil(game, 200, () -> screen.screenState == 2 && (Byte) get(screen, "transitionType") == 0);
		set(screen, "extraTurn", false);
		return screen;
	}

	/** Ends the current walk on cell index, as if the dice had brought the player there. */
	static void landOn(GameController game, SugarFactoryScreen screen, int index) {
		// Cells hold tile codes x + 16 * y on 22-pixel tiles, so code 51 places the piece at (66,
		// 66). turnState 7 is the walk; one tick finishes it and runs the landing for that cell.
		Troop player = screen.players[screen.currentPlayer];
		player.index = index;
		player.targetIndex = index;
		player.posX = screen.board.cells[index] % 16 * 22;
		player.posY = screen.board.cells[index] / 16 * 22;
		screen.turnState = 7;
		tick(game, 1);
	}

	static int cellOf(LevelBoard board, int x, int y) {
		// Linear search for the cell with this tile code. Returns -1 when the tile is not on the
		// path.
		for (int i = 0; i < board.cells.length; i++) {
			if (board.cells[i] == x + 16 * y) {
				return i;
			}
		}
		return -1;
	}

	static byte[] record(String store, int id) {
		return RecordStoreHelper.readRecord(store, id);
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Object target, String name) {
		// Walks up the superclasses so fields declared in a base class are found. setAccessible
		// lets private fields be read and written.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}
}
