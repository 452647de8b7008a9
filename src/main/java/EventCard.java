/**
 * Applies the effects of cards and events and prepares their description texts.
 */
public final class EventCard {

	/**
	 * eventType holds the last event passed to applyEventEffect and is read by
	 * setEventDescription. currentEvent holds the last card id passed to applyCardEffect and is
	 * read by setEventText.
	 */
	public byte eventType, currentEvent;

	/**
	 * Kept after event 0 so that setEventDescription can show the same per-player share that
	 * applyEventEffect paid out.
	 */
	int totalResources = 0;

	/**
	 * Cards 9, 12 and 14 overwrite this with the number of the chosen cell. It keeps its last
	 * value when the player owns nothing.
	 */
	String propertyName = "无产业";

	/**
	 * Output of both setEventText and setEventDescription; whichever runs last overwrites it.
	 */
	public String[] wrappedText;

	/**
	 * targetPlayerIndex is read only by event 2, where -1 means no target. Ids 6, 7 and any id
	 * without a case change no game state, but the id is still stored.
	 */
	public final void applyEventEffect(byte eventType, SugarFactoryScreen screen, int targetPlayerIndex) {
		this.eventType = eventType;
		switch (eventType) {
		default:
			break;
		case 0:
			// The opponents' money is pooled and shared out equally
			totalResources = 0;
			for (int i = 0; i < 4; i++) {
				// A player whose getAction() returns 1 is left out of the pool and also keeps
				// their money in the share-out below.
				if ((screen.currentPlayer != i) && (screen.players[i].getAction() != 1)) {
					totalResources += screen.players[i].money;
				}
			}
			// Example: no one skipped, opponents hold 300, 600 and 0, playerCount is 4. The total
			// is 900 and the share is 900 / 4 = 225. The current player gains 225 and each
			// opponent is set to 225; integer division drops any remainder.
			for (int i = 0; i < 4; i++) {
				if (i == screen.currentPlayer) {
					// The current player adds the share to their own money, while each
					// contributing opponent's money is replaced by it.
					screen.players[i].money += (totalResources / SugarFactoryScreen.playerCount);
				} else {
					if (screen.players[i].getAction() != 1) {
						screen.players[i].money = (totalResources / SugarFactoryScreen.playerCount);
					}
				}
			}
			return;
		case 1:
			// Event 1 puts the current player in state 2 and event 2 puts the target in state 1,
			// the same states that cards 25 and 16 set.
			screen.players[screen.currentPlayer].setState((byte) 2);
			return;
		case 2:
			// With no target (-1) nothing changes.
			if (targetPlayerIndex != -1) {
				screen.players[targetPlayerIndex].setState((byte) 1);
				return;
			}
			break;
		case 3:
			// Captures the cell the current player stands on
			screen.players[screen.currentPlayer].propertyCount++;
			// Only the first player whose type matches the cell owner loses a property. If the current
			// player already owns the cell, the increment and decrement cancel out.
			for (int i = 0; i < 4; i++) {
				if (screen.players[i].type == screen
						.board.owners[screen.players[screen.currentPlayer].index]) {
					screen.players[i].propertyCount--;
					break;
				}
			}
			// The owner is overwritten only after the loop, because the loop must find the
			// previous owner to take its property away.
			screen.board.owners[screen.players[screen.currentPlayer].index] = screen.players[screen.currentPlayer]
					.type;

			return;
		case 4:
			// Levels stay within 1 to 4: this raise stops at 4 and event 5 lowers only while the
			// level is above 1. For example, level 4 stays 4 and level 2 becomes 3.
			if (screen.board.cellLevels[screen.players[screen.currentPlayer].index] < 4) {
				screen.board.cellLevels[screen.players[screen.currentPlayer].index]++;
			}
			break;
		case 5:
			if (screen.board.cellLevels[screen.players[screen.currentPlayer].index] > 1) {
				screen.board.cellLevels[screen.players[screen.currentPlayer].index]--;
				return;
			}
			break;
		case 6:
			return;
		case 7:
			return;
		}
	}

	/**
	 * Applies an event effect with no target player.
	 */
	public final void applyEventEffectDefault(byte eventType, SugarFactoryScreen screen) {
		applyEventEffect(eventType, screen, -1);
	}

	/**
	 * Applies a card's effect to the player and, where needed, to their cells on the board.
	 */
	public final void applyCardEffect(int cardId, Troop troop, int targetPlayerIndex, LevelBoard board) {
		// The id is cast to a byte so setEventText can show the card's text. Ids without a case
		// change nothing.
		this.currentEvent = (byte) cardId;
		switch (cardId) {
		default:
			return;
		case 1:
			troop.money += 100;
			return;
		case 2:
		// Some ids share an effect: 2 and 20 take 100, 4 and 22 take 200, and 6 and 28 take 300.
		case 20:
			troop.money -= 100;
			return;
		case 3:
			troop.money += 200;
			return;
		case 4:
		case 22:
			troop.money -= 200;
			return;
		case 5:
			troop.money += 300;
			return;
		case 6:
		case 28:
			troop.money -= 300;
			return;
		case 7:
			return;
		case 24:
			troop.money -= 400;
			return;
		case 9:
		case 12:
		case 14:
			if (troop.propertyCount > 0) {
				int i;
				// A random cell the player owns
				while (true) {
					// Random indices are redrawn until the cell belongs to troop.type. The loop
					// can end only because propertyCount > 0 is taken to mean that at least one
					// such cell exists.
					i = GameCanvasBase.randomUpTo(board.owners.length);
					if (board.owners[i] == troop.type) {
						break;
					}
				}
				propertyName = "" + board.numbers[i];
				// Card 12 lowers the level but not below 1, card 14 resets it to 1, and card 9
				// raises it but not above 4.
				if (cardId == 12) {
					if (board.cellLevels[i] != 1) {
						board.cellLevels[i]--;
					}
				} else if (cardId == 14) {
					board.cellLevels[i] = 1;
				} else if (board.cellLevels[i] < 4) {
					board.cellLevels[i]++;
				}
				return;
			}
			return;
		case 11:
			// Each of these cards pushes one code string into the player's card list: 11→"0",
			// 13→"1", 15→"2", 17→"3", 29→"4", 19→"5", 21→"6", 23→"7".
			troop.cards.addElement("0");
			return;
		case 13:
			troop.cards.addElement("1");
			return;
		case 15:
			troop.cards.addElement("2");
			return;
		case 16:
			troop.setState((byte) 1);
			return;
		case 17:
			troop.cards.addElement("3");
			return;
		case 18:
			// Keeps 95 percent with integer division, so 1000 becomes 950 and 999 becomes 94905 /
			// 100 = 949.
			troop.money = ((troop.money * 95) / 100);
			return;
		case 19:
			troop.cards.addElement("5");
			return;
		case 21:
			troop.cards.addElement("6");
			return;
		case 23:
			troop.cards.addElement("7");
			return;
		case 25:
			troop.setState((byte) 2);
			return;
		case 26:
			if (troop.cards.size() > 0) {
				// Removes one card at a random position, and only when the list is not empty.
				troop.cards.removeElementAt(GameCanvasBase.randomUpTo(troop.cards.size()));
			}
			return;
		case 27:
			// Back to the start cell
			troop.index = 0;
			troop.money += 200;
			// The pixel position comes from the start cell's value: (cells[0] % columnCount) * 22
			// across and (cells[0] / rowCount) * 22 down. With cells[0] = 13, columnCount = 10 and
			// rowCount = 10, that gives 66 and 22.
			troop.posX = board.cells[0] % board.columnCount * 22;
			troop.posY = board.cells[0] / board.rowCount * 22;
			return;
		case 29:
			troop.cards.addElement("4");
		}
	}

	/**
	 * Dice roll: states 1 and 4 give an even number, states 2 and 3 an odd one.
	 */
	public final int rollDice(byte state) {
		// Each draw is randomUpTo(29) + 1, and draws of the wrong parity are thrown away. In state
		// 1 a draw of 7 is rejected and a draw of 6 is returned. Other states return the first
		// draw.
		int rollResult = 0;
		switch (state) {
		case 1:
		case 4:
			do {
				rollResult = GameCanvasBase.randomUpTo(29) + 1;
			} while ((rollResult % 2) == 1);
			return rollResult;
		case 2:
		case 3:
			do {
				rollResult = GameCanvasBase.randomUpTo(29) + 1;
			} while ((rollResult % 2) == 0);
			return rollResult;
		default:
			rollResult = GameCanvasBase.randomUpTo(29) + 1;
			return rollResult;
		}
	}

	/**
	 * Text of the last card applied.
	 */
	public final void setEventText(ImageRenderer images, BitmapFont font) {
		// This reads currentEvent, so it must run after applyCardEffect. Texts for cards 9, 12 and
		// 14 append propertyName. Card texts wrap at width 100, while event descriptions wrap at
		// 86.
		switch (currentEvent) {
		default:
			return;
		case 1:
			wrappedText = font.wrapText("你业余兼职买面包和蛋糕，获报酬100颗糖果！".toCharArray(), 100);
			return;
		case 2:
			wrappedText = font.wrapText("你采摘花朵！罚款100颗糖果。".toCharArray(), 100);
			return;
		case 3:
			wrappedText = font.wrapText("你赢得小狗冠军！获得200颗糖果！".toCharArray(), 100);
			return;
		case 4:
			wrappedText = font.wrapText("支付200颗糖果修理公园里的滑梯和秋千。".toCharArray(), 100);
			return;
		case 5:
			wrappedText = font.wrapText("你赢了彩票！获得300颗糖果的奖励！".toCharArray(), 100);
			return;
		case 6:
			wrappedText = font.wrapText("街上的小孩扒窃你，损失300颗糖果。".toCharArray(), 100);
			return;
		case 7:
			wrappedText = font.wrapText("你植树造林。你可再扔一次骰子。".toCharArray(), 100);
			return;
		case 8:
			wrappedText = font.wrapText("浪费食物和资源 -- 处罚你在糖果工厂接受劳役和管制三个回合。".toCharArray(), 100);
			return;
		case 9:
			wrappedText = font.wrapText(new StringBuffer().append("你自愿为老人中心做义工。你的产业升级: ").append(propertyName)
					.toString().toCharArray(), 100);
			return;
		case 10:
			wrappedText = font.wrapText("迟睡晚起。在糖果工厂的监管下停玩三个回合。".toCharArray(), 100);
			return;
		case 11:
			wrappedText = font.wrapText("你获得富裕卡！".toCharArray(), 100);
			return;
		case 12:
			wrappedText = font.wrapText(new StringBuffer().append("极端分子发动暴乱。\n你的产业贬值。: ").append(propertyName)
					.toString().toCharArray(), 100);
			return;
		case 13:
			wrappedText = font.wrapText("你获得仙女卡！".toCharArray(), 100);
			return;
		case 14:
			wrappedText = font.wrapText(new StringBuffer().append("极端分子发动暴乱。\n你的产业被拆除。:").append(propertyName)
					.toString().toCharArray(), 100);
			return;
		case 15:
			wrappedText = font.wrapText("你获得魔鬼卡！".toCharArray(), 100);
			return;
		case 16:
			wrappedText = font.wrapText("你碰到黑猫。坏运气将困扰你三个回合。".toCharArray(), 100);
			return;
		case 17:
			wrappedText = font.wrapText("你获得捕获卡！".toCharArray(), 100);
			return;
		case 18:
			wrappedText = font.wrapText("糖果工厂蒙受亏损。交纳5的产业税金。".toCharArray(), 100);
			return;
		case 19:
			wrappedText = font.wrapText("你获得贬值卡！".toCharArray(), 100);
			return;
		case 20:
			wrappedText = font.wrapText("你被告乱扔垃圾。罚款100颗糖果。".toCharArray(), 100);
			return;
		case 21:
			wrappedText = font.wrapText("你获得冻结卡！".toCharArray(), 100);
			return;
		case 22:
			wrappedText = font.wrapText("你因食物中毒入院，支付200颗糖果的医疗费用。".toCharArray(), 100);
			return;
		case 23:
			wrappedText = font.wrapText("你获得释放卡！".toCharArray(), 100);
			return;
		case 24:
			wrappedText = font.wrapText("当你走进另一建筑将损失400颗糖果。".toCharArray(), 100);
			return;
		case 25:
			wrappedText = font.wrapText("你得到四叶红花草。你的好运将延续三个回合。".toCharArray(), 100);
			return;
		case 26:
			wrappedText = font.wrapText("实在可怜！你的一张智谋卡片被阵风吹走了！".toCharArray(), 100);
			return;
		case 27:
			wrappedText = font.wrapText("穿过秘密小巷回到起点。".toCharArray(), 100);
			return;
		case 28:
			wrappedText = font.wrapText("支付300颗糖果修理面包饼店的家具。".toCharArray(), 100);
			return;
		case 29:
			wrappedText = font.wrapText("你获得升级卡！".toCharArray(), 100);
			break;
		}
	}

	/**
	 * Description text of the last event applied.
	 */
	public final void setEventDescription(ImageRenderer images, BitmapFont font) {
		// This reads eventType and totalResources, so it must run after applyEventEffect. Event 0
		// repeats the same division, so its text shows 225 in the example where the total is 900.
		switch (eventType) {
		default:
			return;
		case 0:
			wrappedText = font.wrapText(
					new StringBuffer().append("你可和对手共享资金。此应用无论你站在何处都可产生效用。")
					.append(totalResources / SugarFactoryScreen.playerCount)
					.append(".").toString().toCharArray(),
					86);

			break;
		case 1:
			wrappedText = font.wrapText("仙女可使你三回合处于祝福状态。无论你站在何处都可作用于自己。".toCharArray(), 86);
			break;
		case 2:
			wrappedText = font.wrapText("魔鬼可使其三回合处于消极状态。无论你站在何处都可作用于对手。".toCharArray(), 86);
			break;
		case 3:
			wrappedText = font.wrapText("捕获你所站的产业。此应用仅在你踏上对手产业时才可发生效用。".toCharArray(), 86);
			break;
		case 4:
			wrappedText = font.wrapText("产业升值。此应用只有你站在自己的产业才可发生效用。".toCharArray(), 86);
			break;
		case 5:
			wrappedText = font.wrapText("产业贬值。此应用只有你站在自己的产业才可发生效用。".toCharArray(), 86);
			break;
		case 6:
			wrappedText = font.wrapText("你的行动冻结一回合。此应用无论你站在何处都作用到你自己。".toCharArray(), 86);
			break;
		case 7:
			wrappedText = font.wrapText("摆脱糖果工厂的扣押。当你到达巴士站自动产生效用。".toCharArray(), 86);
			break;
		}
	}
}
