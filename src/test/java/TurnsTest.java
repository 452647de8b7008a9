/*
 * Drives a game screen, built fresh before each test, through key presses, frame ticks and direct
 * field writes, then checks turn order, doubles, elf states on landing, the factory cell and the
 * AI's buying, selling and card play.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Turn order, extra turns, the elf states' effects on landing, the factory and the AI's choices. */
public class TurnsTest extends GameTestBase {
	private GameController game;
	private SugarFactoryScreen screen;
	private Troop player;

	@Before
	public void board() {
		game = controller(3);
		screen = newGame(game);
		player = screen.players[0];
	}

	@Test
	public void turnsSkipBankruptPlayersAndWrap() {
		screen.players[1].setAction((byte) 1);
		screen.nextTurn();
		// With players[1] marked by setAction(1), the turn passes from 0 to 2, skipping 1; from 3
		// it wraps to 0.
		assertEquals(2, screen.currentPlayer);
		assertEquals(9, screen.turnState);
		screen.currentPlayer = 3;
		screen.nextTurn();
		assertEquals(0, screen.currentPlayer);
		assertEquals(0, screen.turnState);
	}

	@Test
	public void aDoubleGivesOneExtraTurnUnlessHeld() {
		press(game, -5, -5);
		set(screen, "dieA", 3);
		set(screen, "dieB", 3);
		tickUntil(game, 20, () -> screen.turnState == 7);
		screen.nextTurn();
		assertEquals(0, screen.currentPlayer);
		player.setAction((byte) 2);
		screen.nextTurn();
		assertEquals(1, screen.currentPlayer);
		assertFalse((Boolean) get(screen, "extraTurn"));
	}

	@Test
	public void releaseCardSkipsTheFactoryTrip() {
		player.cards.addElement("7");
		landOn(game, screen, cellOf(screen.board, 8, 12));
		// Card 7 is spent on the cell cellOf gives for 8, 12; key 53, which is MIDP's KEY_NUM5,
		// then ends the turn.
		assertEquals(3, screen.turnState);
		assertEquals(0, player.cards.size());
		paint(game);
		press(game, 53);
		assertEquals(1, screen.currentPlayer);
		assertEquals(0, player.getAction());
	}

	@Test
	public void fairySparesTheFactoryAndBuysAndUpgradesForFree() {
		player.setState((byte) 2);
		landOn(game, screen, cellOf(screen.board, 8, 12));
		assertEquals(15, screen.turnState);
		// currentPlayer goes back to 0 so that player 0 lands again; the fairy buys cell 1, then
		// raises it to level 2, and money ends at 5000.
		screen.currentPlayer = 0;
		landOn(game, screen, 1);
		assertEquals(player.type, screen.board.owners[1]);
		screen.currentPlayer = 0;
		landOn(game, screen, 1);
		assertEquals(2, screen.board.cellLevels[1]);
		assertEquals(5000, player.money);
		assertEquals(15, screen.turnState);
	}

	@Test
	public void devilForbidsBuyingAndUpgrading() {
		player.setState((byte) 1);
		landOn(game, screen, 1);
		assertEquals(15, screen.turnState);
		assertEquals(-1, screen.board.owners[1]);
		screen.board.owners[1] = player.type;
		screen.currentPlayer = 0;
		landOn(game, screen, 1);
		assertEquals(15, screen.turnState);
		assertEquals(1, screen.board.cellLevels[1]);
	}

	@Test
	public void anOpposedElfCancelsTheStateAndMovesTheCursor() {
		player.setState((byte) 1);
		// cursorA[0] is split as value % 16 and value / 16 for cellOf, so a value of 37 would give
		// 5 and 2.
		int fairy = cellOf(screen.board, screen.board.cursorA[0] % 16, screen.board.cursorA[0] / 16);
		landOn(game, screen, fairy);
		assertEquals(15, screen.turnState);
		paint(game);
		press(game, 53);
		assertEquals(0, player.getState());
		assertEquals(0, screen.board.cursorA[1]);
		assertEquals(1, screen.currentPlayer);
	}

	@Test
	public void devilTargetsTheChosenOpponentPastABankruptOne() {
		screen.players[1].setAction((byte) 1);
		// playerCount is static, so this 3 is set on the class, not on this screen alone.
		SugarFactoryScreen.playerCount = 3;
		player.cards.addElement("2");
		press(game, -5, -4, -5, -5);
		assertEquals(2, screen.subState);
		press(game, -4, -5);
		// With players[1] bankrupt, the chosen target is players[3], while players[2] keeps state
		// 0.
		assertEquals(1, screen.players[3].getState());
		assertEquals(0, screen.players[2].getState());
	}

	@Test
	public void nobodyBuysWhatTheyCannotPay() {
		player.money = 50;
		landOn(game, screen, 1);
		// Player 0 cannot buy cell 1 with 50; the AI skips cell 2 when it has 50 and pays 90 for
		// it when it has 500.
		press(game, -4);
		press(game, 53);
		assertEquals(-1, screen.board.owners[1]);
		assertEquals(50, player.money);
		screen.currentPlayer = 1;
		screen.players[1].money = 50;
		landOn(game, screen, 2);
		tickUntil(game, 10, () -> screen.turnState == 14);
		assertEquals(-1, screen.board.owners[2]);
		screen.currentPlayer = 1;
		screen.players[1].money = 500;
		landOn(game, screen, 2);
		tickUntil(game, 10, () -> screen.turnState == 14);
		assertEquals(screen.players[1].type, screen.board.owners[2]);
		assertEquals(500 - 90, screen.players[1].money);
	}

	@Test
	public void aiPlaysACardOrSellsWhenPoor() {
		final Troop ai = screen.players[1];
		ai.cards.addElement("0");
		ai.money = 500;
		screen.nextTurn();
		tickUntil(game, 60, () -> ai.cards.size() == 0);
		// Card "0" adds 15000 / 4 = 3750, so the AI's 500 becomes 4250.
		assertEquals(500 + 15000 / 4, ai.money);

		screen.currentPlayer = 0;
		screen.board.owners[1] = ai.type;
		ai.index = 1;
		ai.propertyCount = 1;
		ai.money = 200;
		// The price is read before the turn, while the AI still owns cell 1; at 180 percent, a
		// score of 50 would give 90.
		int price = screen.board.getCellScore(1) * 180 / 100;
		screen.nextTurn();
		tickUntil(game, 60, () -> screen.board.owners[1] == -1);
		assertEquals(200 + price, ai.money);
	}
}
