/*
 * Round-trips GameSave through record stores that GameTestBase empties before each test:
 * characters and elf cursors, the five-row high-score table, and stage progress. It also checks
 * the sentinel values RecordStoreHelper returns on failure, and how BitmapFont.wrapText breaks
 * lines using GameSave's glyph tables.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The record-store layouts, the high-score insert, the store helper's failure values and text wrapping. */
public class GameSaveTest extends GameTestBase {
	@Test
	public void charactersAndElfsComeBackAsSaved() {
		// Types 4 down to 1 give every slot a different type, so loaded slot 1 is recognised by
		// type 3. Its negative balance and non-default fields show that each field is restored.
		LevelBoard board = new LevelBoard(0);
		Troop[] saved = new Troop[4];
		for (int i = 0; i < 4; i++) {
			saved[i] = new Troop((byte) (4 - i));
			saved[i].placeOnBoard(board);
		}
		saved[1].posX = 88;
		saved[1].index = 7;
		saved[1].money = -20;
		saved[1].propertyCount = 2;
		saved[1].setAction((byte) 2);
		saved[1].factoryTurns = 1;
		saved[1].setState((byte) 4);
		saved[1].cards.addElement("6");
		GameSave save = new GameSave();
		// Before any save there is no store, so loadCharacters returns null.
		assertNull(save.loadCharacters(board));
		// Saving twice still loads one set of four. The later two-element save shrinks the loaded
		// array to two, so each save replaces the last.
		save.saveCharacters(saved);
		save.saveCharacters(saved);
		Troop loaded = save.loadCharacters(board)[1];
		assertEquals(3, loaded.type);
		assertEquals(88, loaded.posX);
		assertEquals(7, loaded.index);
		assertEquals(-20, loaded.money);
		assertEquals(2, loaded.propertyCount);
		assertEquals(2, loaded.getAction());
		assertEquals(1, loaded.factoryTurns);
		assertEquals(4, loaded.getState());
		// setState(4) also sets stateTurns to 4, and that counter is saved and restored with the
		// state.
		assertEquals(4, loaded.stateTurns);
		assertEquals("6", loaded.cards.elementAt(0));
		assertEquals(0, save.loadCharacters(board)[2].cards.size());
		save.saveCharacters(new Troop[] { saved[0], saved[1] });
		assertEquals(2, save.loadCharacters(board).length);

		save.saveElfs(new int[] { 53, 0 }, new int[] { 110, 1 });
		// The later pair of elf cursors replaces the first.
		save.saveElfs(new int[] { 197, 1 }, new int[] { 203, 0 });
		int[] a = new int[2], b = new int[2];
		save.loadElfs(a, b);
		assertArrayEquals(new int[] { 197, 1 }, a);
		assertArrayEquals(new int[] { 203, 0 }, b);
	}

	@Test
	public void highScoresStayInDescendingOrder() {
		GameSave save = new GameSave();
		// Each score is submitted and then named. 400 lands between 500 and 300. A fresh GameSave
		// shows unfilled rows as "---" with score 0.
		save.submitScore(500);
		save.addHighScore("AAA");
		save.submitScore(300);
		save.addHighScore("CCC");
		save.submitScore(400);
		assertTrue(save.addHighScore("BBB"));
		GameSave reloaded = new GameSave();
		assertArrayEquals(new String[] { "AAA", "BBB", "CCC", "---", "---" }, reloaded.getHighScoreNames());
		assertArrayEquals(new short[] { 500, 400, 300, 0, 0 }, reloaded.getHighScores());
		// A negative score is refused, so addHighScore takes no name and returns false.
		save.submitScore(-1);
		assertFalse(save.addHighScore("ZZZ"));
		// Three 600s push the table to 600, 600, 600, 500, 400, so 300 falls off and the last row
		// reads 400.
		for (int i = 0; i < 3; i++) {
			save.submitScore(600);
			save.addHighScore("DDD");
		}
		assertEquals("DDD", new GameSave().getHighScoreNames()[0]);
		assertEquals(400, new GameSave().getHighScores()[4]);
	}

	@Test
	public void stageAndSubStageAreKeptBetweenStarts() {
		GameSave save = new GameSave();
		// A fresh save starts at subStage 1. Stage and subStage are written by separate calls, and
		// both come back in a new GameSave.
		assertEquals(1, save.subStage);
		save.setStage((byte) 2);
		save.saveStage();
		save.subStage = 3;
		save.saveSubStage();
		GameSave reloaded = new GameSave();
		assertEquals(2, reloaded.getStage());
		assertEquals(3, reloaded.subStage);
	}

	@Test
	public void storeHelperReportsFailuresThroughItsValues() {
		// For a missing store, readRecord yields { -1 }, addRecord gives -1 and setRecord gives
		// false. Once the store is created, the first record gets id 1, and an id past the last
		// fails the same way.
		assertFalse(RecordStoreHelper.storeExists("missing"));
		assertArrayEquals(new byte[] { -1 }, RecordStoreHelper.readRecord("missing", 1));
		assertEquals(-1, RecordStoreHelper.addRecord("missing", new byte[1]));
		assertFalse(RecordStoreHelper.setRecord("missing", 1, new byte[1]));
		assertTrue(RecordStoreHelper.createStore("missing"));
		assertEquals(1, RecordStoreHelper.addRecord("missing", new byte[] { 7 }));
		assertFalse(RecordStoreHelper.setRecord("missing", 2, new byte[1]));
		assertArrayEquals(new byte[] { -1 }, RecordStoreHelper.readRecord("missing", 2));
	}

	@Test
	public void textWrapsAtNewlinesSpacesOrMidWord() {
		// Widths are multiples of the default font's 'a' width, so each case counts characters. A
		// newline breaks and leaves a trailing space, a space breaks at six, and an unbroken
		// eight-letter word is cut after five.
		BitmapFont font = new BitmapFont((short) 6, GameSave.glyphWidths, (byte) 11, GameSave.glyphChars);
		int w = Font.getDefaultFont().charWidth('a');
		assertArrayEquals(new String[] { "ab ", "cd" }, font.wrapText("ab\ncd".toCharArray(), 100 * w));
		assertArrayEquals(new String[] { "aaa ", "aaaa" }, font.wrapText("aaa aaaa".toCharArray(), 6 * w));
		assertArrayEquals(new String[] { "aaaaa", "aaa" }, font.wrapText("aaaaaaaa".toCharArray(), 5 * w));
	}
}
