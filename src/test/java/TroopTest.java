/*
 * Tests Troop's card list, its AI card and sale choices and its elf states on a fresh level-0
 * board, setting cells by writing owners and cellLevels directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The AI's card and sale choices and the card list. */
public class TroopTest extends GameTestBase {
	private LevelBoard board;
	private Troop troop;

	/**
	 * Runs before each test, so none sees another's cards or cells.
	 */
	@Before
	public void place() {
		board = new LevelBoard(0);
		troop = new Troop((byte) 2);
		troop.placeOnBoard(board);
	}

	@Test
	public void cardListCountsDistinctTypesInOrder() {
		troop.cards.addElement("5");
		troop.cards.addElement("2");
		troop.cards.addElement("5");
		// Added as 5, 2, 5 but read as 2 then 5: the list is kept in type order and the duplicate
		// is counted once.
		assertEquals(2, troop.getCardAt(0));
		assertEquals(5, troop.getCardAt(1));
		assertEquals(-1, troop.getCardAt(2));
		assertEquals(2, troop.countCards());
		// A removal takes one copy, so the count drops only after the second removal.
		troop.removeCardAt(1);
		assertEquals(2, troop.countCards());
		troop.removeCardAt(1);
		assertEquals(1, troop.countCards());
	}

	@Test
	public void richCardWinsOnlyWhenPoor() {
		troop.cards.addElement("3");
		troop.cards.addElement("0");
		troop.index = 1;
		board.owners[1] = 0;
		board.owners[2] = troop.type;
		// With rival cell 1 and own cell 2, card 3 wins at starting money and card 0 wins at 500.
		assertEquals(3, troop.pickCard(board));
		troop.money = 500;
		assertEquals(0, troop.pickCard(board));
		board.owners[2] = -1;
		troop.money = 5000;
		assertEquals(-1, troop.pickCard(board));
	}

	@Test
	public void raiseNeedsAnOwnGroupAndLowerAHighRivalCell() {
		troop.cards.addElement("4");
		troop.index = 1;
		board.owners[1] = troop.type;
		// Card 4 needs cells 1 and 2 both owned; card 5 needs the rival cell stood on to be at
		// level 3, not 2.
		assertEquals(-1, troop.pickCard(board));
		board.owners[2] = troop.type;
		assertEquals(4, troop.pickCard(board));
		troop.cards.setElementAt("5", 0);
		board.owners[1] = 0;
		board.cellLevels[1] = 2;
		assertEquals(-1, troop.pickCard(board));
		board.cellLevels[1] = 3;
		assertEquals(5, troop.pickCard(board));
	}

	@Test
	public void saleTakesTheCheapestOwnCellOnlyWhenStandingOnOne() {
		board.owners[1] = board.owners[2] = troop.type;
		board.owners[14] = troop.type;
		board.cellLevels[1] = 2;
		troop.index = 3;
		// Off its own cells nothing is sold; on cell 1 the pick is 14, the third own cell in board
		// order, as getPropertyAt(2) confirms.
		assertEquals(-1, troop.pickPropertyToSell(board));
		troop.index = 1;
		assertEquals(14, troop.pickPropertyToSell(board));
		assertEquals(14, troop.getPropertyAt(2, board));
		assertEquals(-1, troop.getPropertyAt(3, board));
	}

	@Test
	public void elfStatesSetTheirTurnsAndReturnTheCursor() {
		troop.setState((byte) 3);
		assertEquals(4, troop.stateTurns);
		board.cursorA[1] = 1;
		troop.setState((byte) 1);
		assertEquals(3, troop.stateTurns);
		assertEquals(0, board.cursorA[1]);
	}
}
