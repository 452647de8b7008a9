import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The AI's card and sale choices and the card list. */
public class TroopTest extends GameTestBase {
	private LevelBoard board;
	private Troop troop;

	@Before
	public void place() {
		board = new LevelBoard(0);
		troop = new Troop((byte) 2);
		troop.placeOnBoard(board);
	}

	@Test
	public void cardListCountsDistinctTypesInOrder() {
		troop.upgrades.addElement("5");
		troop.upgrades.addElement("2");
		troop.upgrades.addElement("5");
		assertEquals(2, troop.getUpgradeAt(0));
		assertEquals(5, troop.getUpgradeAt(1));
		assertEquals(-1, troop.getUpgradeAt(2));
		assertEquals(2, troop.countUpgrades());
		troop.removeUpgradeAt(1);
		assertEquals(2, troop.countUpgrades());
		troop.removeUpgradeAt(1);
		assertEquals(1, troop.countUpgrades());
	}

	@Test
	public void richCardWinsOnlyWhenPoor() {
		troop.upgrades.addElement("3");
		troop.upgrades.addElement("0");
		troop.index = 1;
		board.owners[1] = 0;
		board.owners[2] = troop.type;
		assertEquals(3, troop.pickCard(board));
		troop.timer = 500;
		assertEquals(0, troop.pickCard(board));
		board.owners[2] = -1;
		troop.timer = 5000;
		assertEquals(-1, troop.pickCard(board));
	}

	@Test
	public void raiseNeedsAnOwnGroupAndLowerAHighRivalCell() {
		troop.upgrades.addElement("4");
		troop.index = 1;
		board.owners[1] = troop.type;
		assertEquals(-1, troop.pickCard(board));
		board.owners[2] = troop.type;
		assertEquals(4, troop.pickCard(board));
		troop.upgrades.setElementAt("5", 0);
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
		assertEquals(-1, troop.pickPropertyToSell(board));
		troop.index = 1;
		assertEquals(14, troop.pickPropertyToSell(board));
		assertEquals(14, troop.getPropertyAt(2, board));
		assertEquals(-1, troop.getPropertyAt(3, board));
	}

	@Test
	public void elfStatesSetTheirTurnsAndReturnTheCursor() {
		troop.setState((byte) 3);
		assertEquals(4, troop.delay);
		board.cursorA[1] = 1;
		troop.setState((byte) 1);
		assertEquals(3, troop.delay);
		assertEquals(0, board.cursorA[1]);
	}
}
