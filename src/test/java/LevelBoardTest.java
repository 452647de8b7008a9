/*
 * Checks LevelBoard on its own, with no screen. It covers group letters and property numbers along
 * the path, prices by group and level, rent summed over same-group cells, selling, the landing
 * state of each kind of cell, and where the elf cursors start and move. Cells are found by tile x
 * and y.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The board's groups, prices, rents, cell states and elf cursors, on board file /0. */
public class LevelBoardTest extends GameTestBase {
	/**
	 * owner is used only through its type and propertyCount.
	 */
	private final LevelBoard board = new LevelBoard(0);
	private final Troop owner = new Troop((byte) 2);

	private int cell(int x, int y) {
		return cellOf(board, x, y);
	}

	@Test
	public void cornersStartGroupsAndOnlyPropertiesAreNumbered() {
		// Tiles (3,3) and (13,3) are in group B, (14,4) in C and (2,4) in E. Only property cells
		// are numbered, so the card tile (8,3) has -1, and (2,4) is number 32.
		assertEquals('B', board.groups[cell(3, 3)]);
		assertEquals('B', board.groups[cell(13, 3)]);
		assertEquals('C', board.groups[cell(14, 4)]);
		assertEquals('E', board.groups[cell(2, 4)]);
		assertEquals(1, board.numbers[cell(3, 3)]);
		assertEquals(2, board.numbers[cell(4, 3)]);
		assertEquals(-1, board.numbers[cell(8, 3)]);
		assertEquals(32, board.numbers[cell(2, 4)]);
		assertEquals(board.cells.length, LevelBoard.cellTotal);
	}

	@Test
	public void pricesRiseByGroupAndLevel() {
		// The base price is 90 in group B and 100 in C. An upgrade costs 135 at level 1, 303 at
		// level 3 and 0 at level 4.
		int first = cell(3, 3), second = cell(14, 4);
		assertEquals(90, board.getBaseScore(first));
		assertEquals(100, board.getBaseScore(second));
		assertEquals(135, board.getScoreByTier(first));
		board.cellLevels[first] = 3;
		assertEquals(303, board.getScoreByTier(first));
		board.cellLevels[first] = 4;
		assertEquals(0, board.getScoreByTier(first));
	}

	@Test
	public void rentAddsTheOwnersCellsOfTheSameGroup() {
		// Rent is 40 percent of the owner's summed cell values in one group. With b at level 2
		// counting 135, (90 + 135) * 40 / 100 = 90. A cell in another group counts alone (40), and
		// once b changes owner, a drops to 36.
		int a = cell(3, 3), b = cell(4, 3), other = cell(14, 4);
		board.owners[a] = board.owners[b] = board.owners[other] = owner.type;
		board.cellLevels[b] = 2;
		assertEquals((90 + 135) * 40 / 100, board.getCellScore(a));
		assertEquals(2, board.countMatching(a));
		assertEquals(100 * 40 / 100, board.getCellScore(other));
		board.owners[b] = 3;
		assertEquals(90 * 40 / 100, board.getCellScore(a));
	}

	@Test
	public void takePieceSellsTheNthOwnedCell() {
		// The second argument picks the owner's cells in path order, so 1 is b. b is sold for 180
		// percent of its rent, set back to level 1 and unowned. With one cell left, index 1 no
		// longer exists and 0 comes back.
		int a = cell(3, 3), b = cell(4, 3);
		board.owners[a] = board.owners[b] = owner.type;
		board.cellLevels[b] = 3;
		owner.propertyCount = 2;
		int expected = board.getCellScore(b) * 180 / 100;
		assertEquals(expected, board.takePiece(owner, 1));
		assertEquals(-1, board.owners[b]);
		assertEquals(1, board.cellLevels[b]);
		assertEquals(1, owner.propertyCount);
		assertEquals(0, board.takePiece(owner, 1));
	}

	@Test
	public void cellStatesTellWhatALandingDoes() {
		// Landing states: 2 to buy an unowned property, 11 for its owner to upgrade, 8 for anyone
		// else to pay rent, 4 on the card tile, 10 on the factory tile, and 0 on index 0 and on
		// goalCell at tile (14,3).
		int property = cell(3, 3);
		assertEquals(2, board.getCellState(owner.type, property));
		board.owners[property] = owner.type;
		assertEquals(11, board.getCellState(owner.type, property));
		assertEquals(8, board.getCellState((byte) 0, property));
		assertEquals(4, board.getCellState(owner.type, cell(8, 3)));
		assertEquals(10, board.getCellState(owner.type, cell(8, 12)));
		assertEquals(0, board.getCellState(owner.type, 0));
		assertEquals(0, board.getCellState(owner.type, board.goalCell));
		assertEquals(cell(14, 3), board.goalCell);
	}

	@Test
	public void elfCursorsSitOnFreeCellsAndMoveOnlyOnceTaken() {
		// The four free tiles are sorted for binarySearch. On each of 20 boards, cursor A starts
		// on one of them apart from B, with landing states 12 and 13. moveCursorA keeps an untaken
		// cursor in place. moveCursorB clears the taken flag and keeps the cursors apart.
		int[] free = { 5 + 16 * 3, 14 + 16 * 6, 5 + 16 * 12, 11 + 16 * 12 };
		for (int round = 0; round < 20; round++) {
			LevelBoard fresh = new LevelBoard(0);
			assertNotEquals(fresh.cursorA[0], fresh.cursorB[0]);
			assertTrue(Arrays.binarySearch(free, fresh.cursorA[0]) >= 0);
			assertEquals(12, fresh.getCellState((byte) 0, cellOf(fresh, fresh.cursorA[0] % 16, fresh.cursorA[0] / 16)));
			assertEquals(13, fresh.getCellState((byte) 0, cellOf(fresh, fresh.cursorB[0] % 16, fresh.cursorB[0] / 16)));
			int before = fresh.cursorA[0];
			fresh.moveCursorA();
			assertEquals(before, fresh.cursorA[0]);
			fresh.cursorB[1] = 1;
			fresh.moveCursorB();
			assertEquals(0, fresh.cursorB[1]);
			assertNotEquals(fresh.cursorA[0], fresh.cursorB[0]);
		}
	}
}
