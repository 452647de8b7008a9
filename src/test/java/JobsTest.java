/*
 * Plays each job of the game through a GameController, using keys and ticks as a player would. It
 * covers start-up and the sound prompt, the title menu and its pages, character and mode choice,
 * and board play: rolling, buying, rent, cards, factory, elves, selling and saving. It also covers
 * AI turns, bankruptcy, winning, pausing and continuing. Fields are set directly only to skip
 * randomness or long play.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** One test for each job of the program, through the controller as GameMidlet starts it. */
public class JobsTest extends GameTestBase {
	@Test
	public void startShowsTheSplashThenTheSoundPrompt() {
		// The controller GameMidlet shows at start-up opens on scene 0.
		assertTrue(shown() instanceof GameController);
		assertEquals(0, ((GameController) shown()).getSceneIndex());
	}

	@Test
	public void soundPromptStoresTheChoiceForTheNextStart() {
		GameController game = controller(0);
		// -7 declines sound and moves to scene 1. The choice is written as byte 0 of record 1 in
		// GameEffect, and a new scene-0 controller reads it back before any key. -6 accepts and
		// writes 1.
		press(game, -7);
		assertEquals(1, game.getSceneIndex());
		assertFalse(SoundManager.isSoundEnabled());
		assertEquals(0, record("GameEffect", 1)[0]);
		controller(0);
		assertFalse(SoundManager.isSoundEnabled());
		press(controller(0), -6);
		assertTrue(SoundManager.isSoundEnabled());
		assertEquals(1, record("GameEffect", 1)[0]);
	}

	@Test
	public void logoThenTitleThenAnyKeyOpensTheMenu() {
		GameController game = controller(1);
		// The logo stays for 20 ticks and changes on the 21st. Any key, here 50, then leaves scene
		// 2.
		tick(game, 20);
		assertEquals(1, game.getSceneIndex());
		tick(game, 1);
		assertEquals(2, game.getSceneIndex());
		press(game, 50);
		assertEquals(3, game.getSceneIndex());
	}

	@Test
	public void titleMenuMovesChoosesAndQuits() {
		GameController game = controller(3);
		assertEquals(Arrays.asList("新游戏", "高分纪录", "设定", "操作指南", "关于"), Arrays.asList((String[]) get(menu(game), "items")));
		// On the title, -4 and 54 step down, and -3 and 52 step up. -3 at index 0 stays at 0
		// rather than wrapping. 53 confirms, and index 1 opens scene 7.
		press(game, -4, 54, -3);
		assertEquals(1, get(menu(game), "selectedIndex"));
		press(game, 52, -3);
		assertEquals(0, get(menu(game), "selectedIndex"));
		press(game, 54, 53);
		assertEquals(7, game.getSceneIndex());
		game = controller(3);
		// -7 on the title sets stopped.
		press(game, -7);
		assertTrue(game.stopped);
	}

	@Test
	public void settingsApplyTheSoundToggleAndReturn() {
		SoundManager.setSoundEnabled(true);
		GameController game = controller(3);
		choose(game, "设定");
		assertEquals(4, game.getSceneIndex());
		// In settings, -6 leaves sound on and stays. -7 turns it off, stores 0 and returns to the
		// title.
		press(game, -6);
		assertTrue(SoundManager.isSoundEnabled());
		press(game, -7);
		assertFalse(SoundManager.isSoundEnabled());
		assertEquals(0, record("GameEffect", 1)[0]);
		assertEquals(3, game.getSceneIndex());
		// From scene 6 in phase 1, -2 then -5 opens scene 5. There, 53 switches sound back on and
		// -7 returns to scene 6 instead of the title.
		game.setPhase((byte) 1);
		game.setScene((byte) 6);
		press(game, -2, -5);
		assertEquals(5, game.getSceneIndex());
		press(game, 53, -7);
		assertTrue(SoundManager.isSoundEnabled());
		assertEquals(6, game.getSceneIndex());
	}

	@Test
	public void highScoresListTheStoredNames() {
		GameSave save = new GameSave();
		// One stored 700 named "ABC" becomes the first row of the list.
		save.submitScore(700);
		save.addHighScore("ABC");
		GameController game = controller(3);
		choose(game, "高分纪录");
		assertEquals("ABC", ((String[]) get(menu(game), "items"))[0]);
		tick(game, 1);
		press(game, -7);
		assertEquals(3, game.getSceneIndex());
	}

	@Test
	public void helpScrollsAndRepeatsAHeldKey() {
		GameController game = controller(3);
		choose(game, "操作指南");
		assertEquals(8, game.getSceneIndex());
		assertTrue(((String[]) get(menu(game), "items")).length > 8);
		// A held 56 steps once on press and once more within five ticks. After release, ten ticks
		// add nothing.
		game.keyPressed(56);
		assertEquals(1, get(menu(game), "selectedIndex"));
		tick(game, 5);
		assertEquals(2, get(menu(game), "selectedIndex"));
		game.keyReleased(56);
		tick(game, 10);
		assertEquals(2, get(menu(game), "selectedIndex"));
		// 50 then -7 leave help. The last title entry opens scene 9.
		press(game, 50, -7);
		choose(game, "关于");
		assertEquals(9, game.getSceneIndex());
		tick(game, 1);
	}

	@Test
	public void newGameSelectsCharacterAndModeThenReachesTheBoard() {
		GameController game = controller(3);
		// Key 54 before confirming gives player 0 character type 1. The other three players take
		// the remaining types, so all four differ.
		final SugarFactoryScreen screen = modeList(game, 54);
		assertEquals(1, screen.players[0].type);
		assertEquals(4, Arrays.stream(screen.players).map(p -> p.type).distinct().count());
		// With no saved progress, -2 moves to a mode that -5 does not start. -1 returns to the
		// first mode, which goes through screenState 4 to the board at level 0 with turnState 0.
		press(game, -2, -5);
		assertEquals(0, screen.screenState);
		press(game, -1, -5);
		assertEquals(4, screen.screenState);
		tickUntil(game, 200, () -> screen.screenState == 2);
		assertEquals(0, screen.board.level);
		assertEquals(0, screen.turnState);
	}

	@Test
	public void browsingMovesTheCursorAndCyclesPlayers() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		// The view position is cameraX plus 22 per tileOffsetX. Holding -4 for four ticks moves it
		// right, and after release it settles on a whole tile. 49 moves focusIndex to player 1.
		int x = (Integer) get(screen, "cameraX") + 22 * (Integer) get(screen, "tileOffsetX");
		game.keyPressed(-4);
		tick(game, 4);
		game.keyReleased(-4);
		tick(game, 2);
		int moved = (Integer) get(screen, "cameraX") + 22 * (Integer) get(screen, "tileOffsetX");
		assertTrue(moved > x);
		assertEquals(0, moved % 22);
		press(game, 49);
		assertEquals(1, get(screen, "focusIndex"));
	}

	@Test
	public void rollWalksCellByCellAndPaysForPassingTheStart() {
		GameController game = controller(3);
		final SugarFactoryScreen screen = newGame(game);
		Troop player = screen.players[0];
		// From index 40, dice of 1 + 2 target index 1, so the path wraps after index 41. Crossing
		// cell 0 pays 200, taking 5000 to 5200. The dice are overwritten after the two presses
		// start the roll, which removes the random values.
		player.index = 40;
		player.posX = screen.board.cells[40] % 16 * 22;
		player.posY = screen.board.cells[40] / 16 * 22;
		press(game, -5, -5);
		assertEquals(1, screen.turnState);
		assertEquals(0, screen.subState);
		set(screen, "dieA", 1);
		set(screen, "dieB", 2);
		tickUntil(game, 20, () -> screen.turnState == 7);
		assertEquals(1, player.targetIndex);
		tickUntil(game, 40, () -> screen.turnState != 7);
		assertEquals(1, player.index);
		assertEquals(screen.board.cells[1] % 16 * 22, player.posX);
		assertEquals(5200, player.money);
	}

	@Test
	public void buyUpgradeAndRentFollowTheElfStates() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		Troop player = screen.players[0], owner = screen.players[1];
		// An unowned cell offers buying (turnState 2), and 53 pays 90. Landing again on one's own
		// cell offers an upgrade (11), which costs 135 and raises the cell to level 2.
		landOn(game, screen, 1);
		assertEquals(2, screen.turnState);
		press(game, 53);
		assertEquals(player.type, screen.board.owners[1]);
		assertEquals(5000 - 90, player.money);
		screen.currentPlayer = 0;
		landOn(game, screen, 1);
		assertEquals(11, screen.turnState);
		press(game, 53);
		assertEquals(2, screen.board.cellLevels[1]);
		assertEquals(5000 - 90 - 135, player.money);

		// Once player 1 owns the cell, rent is getCellScore(1). It moves from lander to owner
		// during 11 ticks of state 8.
		screen.board.owners[1] = owner.type;
		int rent = screen.board.getCellScore(1);
		player.money = 1000;
		screen.currentPlayer = 0;
		landOn(game, screen, 1);
		assertEquals(8, screen.turnState);
		tick(game, 11);
		assertEquals(1000 - rent, player.money);
		assertEquals(5000 + rent, owner.money);

		// In state 4 a notice (15) comes first, and after confirming the rent is charged three
		// times.
		player.setState((byte) 4);
		screen.currentPlayer = 0;
		landOn(game, screen, 1);
		assertEquals(15, screen.turnState);
		press(game, 53);
		tick(game, 11);
		assertEquals(1000 - 3 * rent, player.money);

		// State 2 shows the same notice, but nothing is charged and the turn passes to player 1.
		player.setState((byte) 2);
		screen.currentPlayer = 0;
		landOn(game, screen, 1);
		assertEquals(15, screen.turnState);
		press(game, 53);
		assertEquals(1000 - 3 * rent, player.money);
		assertEquals(1, screen.currentPlayer);
	}

	@Test
	public void communityCellDealsAnEventCard() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		// Tile (8, 3) deals a card numbered 1 to 29 in state 4, and painting fills wrappedText.
		// After confirming, cards 8 and 10 lead to state 10 and all others to 14.
		landOn(game, screen, cellOf(screen.board, 8, 3));
		assertEquals(4, screen.turnState);
		EventCard events = (EventCard) get(screen, "events");
		assertTrue(events.currentEvent >= 1 && events.currentEvent <= 29);
		paint(game);
		assertTrue(events.wrappedText.length > 0);
		press(game, 53);
		assertEquals(events.currentEvent == 8 || events.currentEvent == 10 ? 10 : 14, screen.turnState);
	}

	@Test
	public void factoryHoldsThePlayerThreeTurnsThenTheBusBringsThemBack() {
		GameController game = controller(3);
		final SugarFactoryScreen screen = newGame(game);
		final Troop player = screen.players[0];
		// Tile (8, 12) moves the player to goalCell and holds them for three turns. Each nextTurn
		// from player 3 counts one down and shows state 16. At 0 the next turn shows 18, the walk
		// back, which ends with action 0 and then turnState 0.
		landOn(game, screen, cellOf(screen.board, 8, 12));
		assertEquals(10, screen.turnState);
		tickUntil(game, 60, () -> player.getAction() == 2);
		assertEquals(screen.board.goalCell, player.index);
		assertEquals(3, player.factoryTurns);
		press(game, 53);
		tickUntil(game, 60, () -> screen.currentPlayer == 1);
		for (int turn = 2; turn >= 0; turn--) {
			screen.currentPlayer = 3;
			screen.nextTurn();
			assertEquals(turn, player.factoryTurns);
			tick(game, 3);
			assertEquals(16, screen.turnState);
			press(game, 53);
		}
		screen.currentPlayer = 3;
		screen.nextTurn();
		assertEquals(18, screen.turnState);
		tickUntil(game, 60, () -> player.getAction() == 0);
		press(game, 53);
		tickUntil(game, 60, () -> screen.turnState == 0);
	}

	@Test
	public void elfCellsGiveFairyOrDevilForSomeTurnsAndTheCursorMovesOn() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		Troop player = screen.players[0];
		// Elf cursors keep a tile code in [0] and a taken flag in [1]. Cursor A gives state 3 with
		// notice 12 and is taken. Five rounds of nextTurn end the state and free it. Cursor B
		// gives state 4 with notice 13.
		int fairy = cellOf(screen.board, screen.board.cursorA[0] % 16, screen.board.cursorA[0] / 16);
		int devil = cellOf(screen.board, screen.board.cursorB[0] % 16, screen.board.cursorB[0] / 16);
		landOn(game, screen, fairy);
		assertEquals(12, screen.turnState);
		assertEquals(3, player.getState());
		assertEquals(1, screen.board.cursorA[1]);
		press(game, 53);
		for (int turn = 0; turn < 5; turn++) {
			screen.currentPlayer = 3;
			screen.nextTurn();
		}
		assertEquals(0, player.getState());
		assertEquals(0, screen.board.cursorA[1]);
		screen.currentPlayer = 0;
		landOn(game, screen, devil);
		assertEquals(13, screen.turnState);
		assertEquals(4, player.getState());
	}

	@Test
	public void strategyCardsPlayAndInvalidPlaysShowAnError() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		Troop player = screen.players[0];
		// Card "1" from the second menu entry gives player 0 state 2 and shows state 3. After
		// confirming, the card is gone and turnState is back at 0.
		player.cards.addElement("1");
		press(game, -5, -4, -5);
		assertEquals(1, screen.subState);
		press(game, -5);
		assertEquals(2, player.getState());
		assertEquals(3, screen.turnState);
		paint(game);
		press(game, -5);
		assertEquals(0, player.cards.size());
		assertEquals(0, screen.turnState);

		set(screen, "turnPending", false);
		// turnPending is cleared so the card menu opens again. Card "4" cannot be played here, so
		// errorShown is set and the card stays. -5 dismisses the error.
		player.cards.addElement("4");
		press(game, -5, -4, -5, -5);
		assertTrue((Boolean) get(screen, "errorShown"));
		paint(game);
		press(game, -5);
		assertFalse((Boolean) get(screen, "errorShown"));
		assertEquals(1, player.cards.size());

		player.cards.removeAllElements();
		// Card "2" goes through target choice (subState 2), and confirming gives player 1 state 1.
		player.cards.addElement("2");
		press(game, -7, -4, -5, -5);
		assertEquals(2, screen.subState);
		paint(game);
		press(game, -5);
		assertEquals(1, screen.players[1].getState());
	}

	@Test
	public void mapOverviewShowsAndReturns() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		// With one cell owned, the second menu entry after one -4 opens subState 3, and -7 moves
		// it to subState 6.
		screen.board.owners[1] = screen.players[0].type;
		press(game, -5, -4, -5);
		assertEquals(3, screen.subState);
		paint(game);
		press(game, -7);
		assertEquals(6, screen.subState);
	}

	@Test
	public void sellGivesBackOneHundredEightyPercentOfTheRent() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		Troop player = screen.players[0];
		// Selling cell 1 at level 1 pays getCellScore * 180 / 100, clears the owner and zeroes
		// propertyCount.
		screen.board.owners[1] = player.type;
		player.propertyCount = 1;
		int price = screen.board.getCellScore(1) * 180 / 100;
		press(game, -5, -4, -4, -5);
		assertEquals(4, screen.subState);
		paint(game);
		press(game, 53);
		assertEquals(-1, screen.board.owners[1]);
		assertEquals(5000 + price, player.money);
		assertEquals(0, player.propertyCount);
	}

	@Test
	public void saveWritesTheGameIntoRecordStores() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		// Two steps right, the entry saves on confirm (subState 5). The stores then hold stage 0,
		// owners and levels byte for byte, Characters starting with 4, and 16 bytes of elf data.
		screen.board.owners[1] = screen.players[0].type;
		screen.board.cellLevels[1] = 3;
		press(game, -5, -4, -4, -5);
		assertEquals(5, screen.subState);
		paint(game);
		assertEquals(0, record("Stage", 1)[0]);
		assertArrayEquals(screen.board.owners, record("LandOwner", 1));
		assertArrayEquals(screen.board.cellLevels, record("LandLv", 1));
		assertEquals(4, record("Characters", 1)[0]);
		assertEquals(16, record("Elfs", 1).length);
	}

	@Test
	public void aiRollsWalksAndEndsItsTurn() {
		GameController game = controller(3);
		final SugarFactoryScreen screen = newGame(game);
		// nextTurn from player 0 hands over to AI player 1 in state 9. Forcing state 9 with
		// stepCounter 2 makes each update roll again, and across 100 rolls the highest die seen is
		// 6.
		screen.nextTurn();
		assertEquals(1, screen.currentPlayer);
		assertEquals(9, screen.turnState);
		int highest = 0;
		for (int i = 0; i < 100; i++) {
			screen.turnState = 9;
			set(screen, "stepCounter", 2);
			game.updateScene();
			highest = Math.max(highest, Math.max((Integer) get(screen, "dieA"), (Integer) get(screen, "dieB")));
		}
		assertEquals(6, highest);
		// The AI's roll starts a walk to another cell, and its turn ends within 600 ticks without
		// any key.
		tickUntil(game, 20, () -> screen.turnState == 7);
		assertNotEquals(screen.players[1].index, screen.players[1].targetIndex);
		tickUntil(game, 600, () -> screen.currentPlayer != 1);
	}

	@Test
	public void bankruptPlayersLoseTheirCellsAndLeave() {
		GameController game = controller(3);
		final SugarFactoryScreen screen = newGame(game);
		Troop ai = screen.players[1];
		// A negative balance at the start of player 1's turn sets action 1, frees its cell and
		// drops playerCount to 3. Play then moves to player 2.
		screen.board.owners[1] = ai.type;
		ai.propertyCount = 1;
		ai.money = -10;
		screen.currentPlayer = 1;
		screen.nextTurn();
		tickUntil(game, 10, () -> screen.turnState == 6);
		assertEquals(1, ai.getAction());
		assertEquals(-1, screen.board.owners[1]);
		assertEquals(3, SugarFactoryScreen.playerCount);
		tickUntil(game, 20, () -> screen.currentPlayer == 2);

		// When the human falls below zero, confirming the notice returns to the title.
		screen.players[0].money = -1;
		screen.currentPlayer = 0;
		screen.nextTurn();
		tickUntil(game, 10, () -> screen.turnState == 6);
		press(game, 53);
		assertEquals(3, game.getSceneIndex());
	}

	@Test
	public void winSubmitsTheScoreTakesANameAndUnlocksTheNextMode() {
		GameController game = controller(3);
		final SugarFactoryScreen screen = newGame(game);
		// With the other three out and playerCount 1, state 6 leads to the win notice (5) for
		// player 0, and 53 opens name entry (3). 56 then -6 stores "BAA", writes 2 into record 2
		// of Stage and starts level 1.
		for (int i = 1; i < 4; i++) {
			screen.players[i].setAction((byte) 1);
		}
		SugarFactoryScreen.playerCount = 1;
		screen.currentPlayer = 3;
		screen.turnState = 6;
		tickUntil(game, 30, () -> screen.turnState == 5);
		assertEquals(0, screen.currentPlayer);
		press(game, 53);
		assertEquals(3, screen.screenState);
		press(game, 56, -6);
		assertEquals("BAA", new GameSave().getHighScoreNames()[0]);
		assertEquals(2, record("Stage", 2)[0]);
		assertEquals(2, screen.screenState);
		assertEquals(1, screen.board.level);
	}

	@Test
	public void pauseMenuResumesTheSameGameOrGoesToTheTitle() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		// -7 opens scene 6, and -5 resumes the same screen object. hideNotify then showNotify
		// reopens scene 6. -2, -2, -5 go to the title, whose resume entry returns to that screen
		// in phase 0.
		press(game, -7);
		assertEquals(6, game.getSceneIndex());
		press(game, -5);
		assertSame(screen, game.scenes[11]);
		assertEquals(11, game.getSceneIndex());
		game.hideNotify();
		game.showNotify();
		assertEquals(6, game.getSceneIndex());
		press(game, -2, -2, -5);
		assertEquals(3, game.getSceneIndex());
		choose(game, "返回游戏");
		assertSame(screen, game.scenes[11]);
		assertEquals(0, game.getPhase());
	}

	@Test
	public void continueLoadsTheSavedGame() {
		GameController game = controller(3);
		SugarFactoryScreen screen = newGame(game);
		// playerCount is set back to 4 before loading, so the restored 3 must come from the save,
		// where player 3 was out. Owners, levels, balances, hands and cursor B all return through
		// the continue entry.
		screen.board.owners[1] = screen.players[0].type;
		screen.board.cellLevels[1] = 3;
		screen.players[0].money = 1234;
		screen.players[2].cards.addElement("5");
		screen.players[3].setAction((byte) 1);
		screen.saveGame();
		SugarFactoryScreen.playerCount = 4;
		game = controller(3);
		choose(game, "继续");
		SugarFactoryScreen loaded = (SugarFactoryScreen) game.scenes[11];
		assertEquals(2, loaded.screenState);
		assertArrayEquals(screen.board.owners, loaded.board.owners);
		assertEquals(3, loaded.board.cellLevels[1]);
		assertEquals(1234, loaded.players[0].money);
		assertEquals("5", loaded.players[2].cards.elementAt(0));
		assertEquals(screen.board.cursorB[0], loaded.board.cursorB[0]);
		assertEquals(3, SugarFactoryScreen.playerCount);
		tick(game, 1);
	}

	@Test
	public void leftSoftKeyOnTheBoardLeavesToTheTitle() {
		GameController game = controller(3);
		// -6 on the board goes to the title, which then lists the resume entry first.
		newGame(game);
		press(game, -6);
		assertEquals(3, game.getSceneIndex());
		assertEquals("返回游戏", ((String[]) get(menu(game), "items"))[0]);
	}
}
