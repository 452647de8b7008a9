/*
 * Drives EventCard against the real screen and board that newGame reaches, where player 0 starts
 * with 5000. It covers strategy events through applyEventEffectDefault, or applyEventEffect with
 * an explicit target, community cards through applyCardEffect, and rollDice for each elf state.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Strategy-card events, community cards and the dice. */
public class EventCardTest extends GameTestBase {
	/**
	 * JUnit builds a new instance for each test method, so currentEvent and propertyName never
	 * carry over between tests.
	 */
	private final EventCard events = new EventCard();
	private SugarFactoryScreen screen;
	private Troop player;

	@Before
	public void board() {
		screen = newGame(controller(3));
		player = screen.players[0];
	}

	@Test
	public void shareMoneyPoolsTheOpponentsStillPlaying() {
		// Player 3 is marked out with action 1 and a balance that must stay untouched, and
		// playerCount is lowered to 3. The two other opponents' 10000 is pooled and divided by
		// playerCount, so 10000 / 3 = 3333 goes to player 0 on top of their 5000, and each
		// opponent is left with 3333.
		screen.players[3].setAction((byte) 1);
		screen.players[3].money = 100;
		SugarFactoryScreen.playerCount = 3;
		events.applyEventEffectDefault((byte) 0, screen);
		assertEquals(5000 + 10000 / 3, player.money);
		assertEquals(10000 / 3, screen.players[1].money);
		assertEquals(100, screen.players[3].money);
	}

	@Test
	public void fairyBlessesThePlayerAndDevilCursesTheTarget() {
		events.applyEventEffectDefault((byte) 1, screen);
		assertEquals(2, player.getState());
		// The default form of event 2 leaves player 2 at state 0. Only naming target 2 gives it
		// state 1.
		events.applyEventEffectDefault((byte) 2, screen);
		assertEquals(0, screen.players[2].getState());
		events.applyEventEffect((byte) 2, screen, 2);
		assertEquals(1, screen.players[2].getState());
	}

	@Test
	public void captureRaiseAndLowerActOnTheCellStoodOn() {
		Troop owner = screen.players[1];
		player.index = 1;
		screen.board.owners[1] = owner.type;
		owner.propertyCount = 1;
		// Event 3 takes the cell the player stands on (index 1) from its owner and moves one count
		// from owner.propertyCount to the player.
		events.applyEventEffectDefault((byte) 3, screen);
		assertEquals(player.type, screen.board.owners[1]);
		assertEquals(1, player.propertyCount);
		assertEquals(0, owner.propertyCount);
		// Event 4 keeps a level-4 cell at 4 and event 5 keeps a level-1 cell at 1, so both stop at
		// their bounds. From level 1, event 4 gives 2.
		screen.board.cellLevels[1] = 4;
		events.applyEventEffectDefault((byte) 4, screen);
		assertEquals(4, screen.board.cellLevels[1]);
		screen.board.cellLevels[1] = 1;
		events.applyEventEffectDefault((byte) 5, screen);
		assertEquals(1, screen.board.cellLevels[1]);
		events.applyEventEffectDefault((byte) 4, screen);
		assertEquals(2, screen.board.cellLevels[1]);
	}

	@Test
	public void moneyCardsChangeTheBalance() {
		// Cards 5 and 24 together take 100 from 5000. Card 18 then keeps 95 percent, 4900 * 95 /
		// 100 = 4655, and stays in currentEvent.
		events.applyCardEffect(5, player, 0, screen.board);
		events.applyCardEffect(24, player, 0, screen.board);
		assertEquals(4900, player.money);
		events.applyCardEffect(18, player, 0, screen.board);
		assertEquals(4900 * 95 / 100, player.money);
		assertEquals(18, events.currentEvent);
	}

	@Test
	public void backToStartMovesThePlayerAndPays() {
		player.index = 9;
		player.posX = 0;
		// Card 27 sends the player from index 9 back to cell 0, pays 200 and snaps posX to that
		// cell's column times 22.
		events.applyCardEffect(27, player, 0, screen.board);
		assertEquals(0, player.index);
		assertEquals(5200, player.money);
		assertEquals(screen.board.cells[0] % 16 * 22, player.posX);
	}

	@Test
	public void cardsAreGainedAndBlownAway() {
		// Cards 11 and 29 add "0" and "4" in that order. Card 26 takes one away, and on an empty
		// hand it changes nothing.
		events.applyCardEffect(11, player, 0, screen.board);
		events.applyCardEffect(29, player, 0, screen.board);
		assertEquals("0", player.cards.elementAt(0));
		assertEquals("4", player.cards.elementAt(1));
		events.applyCardEffect(26, player, 0, screen.board);
		assertEquals(1, player.cards.size());
		player.cards.removeAllElements();
		events.applyCardEffect(26, player, 0, screen.board);
		assertEquals(0, player.cards.size());
	}

	@Test
	public void propertyCardsChangeAnOwnedCellAndNameIt() {
		screen.board.owners[1] = player.type;
		player.propertyCount = 1;
		// Card 9 raises owned cell 1 from level 1 to 2, and card 12 lowers it but stops at 1. Card
		// 14 drops a level-4 cell to 1 and leaves "1" in propertyName. With propertyCount 0, card
		// 9 leaves the cell alone even though owners[1] still matches.
		events.applyCardEffect(9, player, 0, screen.board);
		assertEquals(2, screen.board.cellLevels[1]);
		events.applyCardEffect(12, player, 0, screen.board);
		assertEquals(1, screen.board.cellLevels[1]);
		events.applyCardEffect(12, player, 0, screen.board);
		assertEquals(1, screen.board.cellLevels[1]);
		screen.board.cellLevels[1] = 4;
		events.applyCardEffect(14, player, 0, screen.board);
		assertEquals(1, screen.board.cellLevels[1]);
		assertEquals("1", events.propertyName);
		player.propertyCount = 0;
		events.applyCardEffect(9, player, 0, screen.board);
		assertEquals(1, screen.board.cellLevels[1]);
	}

	@Test
	public void luckCardsSetTheElfStates() {
		// Card 16 gives the drawing player state 1, and card 25 gives state 2.
		events.applyCardEffect(16, player, 0, screen.board);
		assertEquals(1, player.getState());
		events.applyCardEffect(25, player, 0, screen.board);
		assertEquals(2, player.getState());
	}

	@Test
	public void diceFollowTheElfStates() {
		// Rolls are random, so 200 rounds sample each state. State 0 stays within 1..29, state 4
		// only gives even totals and state 3 only odd ones.
		for (int i = 0; i < 200; i++) {
			int free = events.rollDice((byte) 0), cursed = events.rollDice((byte) 4), blessed = events.rollDice((byte) 3);
			assertTrue(free >= 1 && free <= 29);
			assertEquals(0, cursed % 2);
			assertEquals(1, blessed % 2);
		}
	}
}
