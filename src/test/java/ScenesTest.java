/*
 * Covers the controller's rule for keeping or dropping scenes by phase, the title entries that
 * depend on phase and saved data, the settings rows, mode unlocking by subStage, name entry, and
 * what follows a win when the score misses the table or the last mode is done.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Scene changes and phases of the controller, the menus, the mode locks, name entry and the ending. */
public class ScenesTest extends GameTestBase {
	@Test
	public void phaseOneKeepsTheLeftSceneAndPhaseZeroDropsIt() {
		// In phase 1, leaving the board keeps scenes[11]. In phase 0, a scene change clears the
		// one left, here scene 6.
		GameController game = controller(3);
		newGame(game);
		game.setPhase((byte) 1);
		game.setScene((byte) 6);
		assertNotNull(game.scenes[11]);
		game.setPhase((byte) 0);
		game.setScene((byte) 7);
		assertNull(game.scenes[6]);
	}

	@Test
	public void titleOffersReturnAndContinueBySceneAndSave() {
		// An existing Characters store is enough to add the continue entry, and phase 1 puts the
		// resume entry first.
		RecordStoreHelper.createStore("Characters");
		GameController game = controller(3);
		assertEquals(Arrays.asList("新游戏", "继续", "高分纪录", "设定", "操作指南", "关于"), Arrays.asList((String[]) get(menu(game), "items")));
		game.setPhase((byte) 1);
		game.setScene((byte) 3);
		assertEquals(Arrays.asList("返回游戏", "新游戏", "继续"), Arrays.asList((String[]) get(menu(game), "items")).subList(0, 3));
	}

	@Test
	public void settingsToggleOnlyTheSoundRow() {
		SoundManager.setSoundEnabled(true);
		GameController game = controller(3);
		choose(game, "设定");
		// -2 moves off the sound row, so -6 there leaves sound on and -7 only returns to the
		// title.
		press(game, -2, -6, -7);
		assertTrue(SoundManager.isSoundEnabled());
		assertEquals(3, game.getSceneIndex());
	}

	@Test
	public void modesUnlockBySubStage() {
		// With subStage 2, the first -1 from the first mode lands on one that will not start. The
		// second -1 lands on the mode that loads level 1.
		GameSave progress = new GameSave();
		progress.subStage = 2;
		progress.saveSubStage();
		GameController game = controller(3);
		final SugarFactoryScreen screen = modeList(game);
		press(game, -1, -5);
		assertEquals(0, screen.screenState);
		press(game, -1, -5);
		assertEquals(4, screen.screenState);
		tickUntil(game, 200, () -> screen.screenState == 2);
		assertEquals(1, screen.board.level);
	}

	@Test
	public void nameEntryWrapsLettersAndSlots() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		// Slot 0: 50 turns A into Z. -3 wraps to slot 2, where 56 gives B. -4 twice wraps to slot
		// 1, where 50 twice gives Y, so -6 stores ZYB.
		screen.screenState = 3;
		press(game, 50, -3, 56, -4, -4, 50, 50);
		paint(game);
		press(game, -6);
		assertEquals("ZYB", new GameSave().getHighScoreNames()[0]);
	}

	@Test
	public void aWinBelowTheTableGoesStraightToTheNextMode() {
		GameSave table = new GameSave();
		// Five 9000s fill the table, so a lower winning score skips name entry and starts level 1
		// with all four players back.
		for (int i = 0; i < 5; i++) {
			table.submitScore(9000);
			table.addHighScore("TOP");
		}
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		screen.turnState = 5;
		press(game, 53);
		assertEquals(2, screen.screenState);
		assertEquals(1, screen.board.level);
		assertEquals(4, SugarFactoryScreen.playerCount);
	}

	@Test
	public void theLastModeWinPlaysTheEndingThenTheTitle() {
		// With subStage 3, a win plays the ending (screenState 5). After 30 ticks, 53 opens name
		// entry, and -6 there returns to the title.
		GameSave progress = new GameSave();
		progress.subStage = 3;
		progress.saveSubStage();
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		screen.turnState = 5;
		press(game, 53);
		assertEquals(5, screen.screenState);
		tick(game, 30);
		press(game, 53);
		assertEquals(3, screen.screenState);
		press(game, -6);
		assertEquals(3, game.getSceneIndex());
	}
}
