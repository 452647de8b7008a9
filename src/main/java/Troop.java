/*
 * Holds one player's token on the board: its pixel position, colour by type, money, held cards and
 * turn counters. placeOnBoard must run first, because it sets the map and card vector that the
 * other methods read. tick advances the pose and frame counters, and draw uses them with action,
 * state and type to pick sprite rows. The card queries order cards by id 0 to 7, while pickCard
 * and pickPropertyToSell choose moves from the map's owners, groups and levels at the troop's
 * current cell.
 */
import java.util.Vector;

public final class Troop {
	public int posX, posY;
	public int frame, frameTick;
	public int color;
	private int pose, poseTick;
	
	/**
	 * Actions 3 to 6 animate the pose in tick; actions 1 and 2 suppress the base sprite in draw.
	 */
	private byte action;
	/**
	 * Any nonzero state makes tick toggle the frame; states 3 and 4 also move the map cursor when
	 * left.
	 */
	private byte state;
	
	private LevelBoard map;

	public byte type;
	public int targetIndex;
	public int money;
	public int stateTurns;
	public int factoryTurns;
	public int propertyCount;
	
	/**
	 * Elements are read back through toString as integers, and the card queries only recognise ids
	 * 0 to 7.
	 */
	public Vector cards;
	
	/**
	 * Used as the cell index into owners, groups and cellLevels when choosing cards and properties
	 * to sell.
	 */
	public int index;

	public Troop(byte troopType) {
		type = troopType;
		
		// Types outside 0 to 4 keep colour 0.
		switch(type) {
		case 0:
			color = 0x0078ff;
			break;
		case 1:
			color = 0xe01ec8;
			break;
		case 2:
			color = 0xffa800;
			break;
		case 3:
			color = 0x0eb205;
			break;
		case 4:
			color = 0xff0000;
			break;
		}
	}
	
	public final void placeOnBoard(LevelBoard newMap) {
		cards = new Vector();
		map = newMap;
		money = 5000;
		state = 0;
		action = 0;
		factoryTurns = stateTurns = index = 0;
		propertyCount = 0;
		
		// Place troop at cell
		posX = map.cells[0] % map.columnCount * 22;
		// The column is cells[0] modulo columnCount and the row is cells[0] divided by rowCount,
		// each times 22 pixels. For example, cell 13 with 5 columns and 5 rows gives (66, 44).
		posY = map.cells[0] / map.rowCount * 22;
	}
	
	public final void tick() {
		switch (action) {
		case 3:
		case 4:
		case 5:
		case 6:
			// On every third tick the pose is reset by the same rule as setAction. On the other
			// ticks an odd pose steps up one and an even pose steps down one, so action 3
			// alternates poses 3 and 4.
			poseTick++;
			if (poseTick > 2) {
				switch (action) {
				case 3:
					pose = pose != 3 ? 3 : 4;
					break;
				case 4:
					pose = pose != 1 ? 1 : 2;
					break;
				case 5:
				case 6:
					pose = pose != 5 ? 5 : 6;
					break;
				}
				poseTick = 0;
			} else
				pose += pose % 2 != 0 ? 1 : -1;
			break;
		}
		
		// In state 0 the frame stays where it was.
		if (state != 0) {
			frameTick++;
			
			if (frameTick > 2) {
				if (frame == 0)
					frame = 2;
				else
					frame = 0;
				frameTick = 0;
			}
		}
	}
	
	/**
	 * Walks card ids 0 to 7 in order, counting each id held at least once, and returns the id at
	 * position index. For example, cards {5, 2, 5} with index 1 give 5, and an index past the end
	 * gives -1.
	 */
	public final int getCardAt(int index) {
		int found = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < cards.size(); j++) {
				if (Integer.parseInt(cards.elementAt(j).toString()) == i) {
					if (found == index)
						return i;
					else
						found++;
					break;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Counts distinct ids, so {5, 2, 5} gives 2, which matches the positions getCardAt accepts.
	 */
	public final int countCards() {
		int count = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < cards.size(); j++) {
				if (Integer.parseInt(cards.elementAt(j).toString()) == i) {
					count++;
					break;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the zero-based index-th cell whose owner equals this type, or -1; the parameter
	 * shadows the map field.
	 */
	public final int getPropertyAt(int index, LevelBoard map) {
		int found = 0;
		for (int i = 0; i < map.owners.length; i++) {
			if (map.owners[i] == type) {
				if (found == index)
					return i;
				else
					found++;
			}
		}
		
		return -1;
	}
	
	/**
	 * Uses the same ordering as getCardAt but removes only the first stored copy. Any duplicate
	 * stays, so the count can stay the same.
	 */
	public final void removeCardAt(int index) {
		int found = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < cards.size(); j++) {
				if (Integer.parseInt(cards.elementAt(j).toString()) == i) {
					if (found == index) {
						cards.removeElementAt(j);
						return;
					} else
						found++;
					break;
				}
			}
		}
	}
	
	public final int pickPropertyToSell(LevelBoard map) {
		int targetCell = -1;
		int targetScore = 9999;
		
		// No sale is chosen unless the troop stands on a cell it owns.
		if (map.owners[index] != type)
			return targetCell;
		
		// Keeps the owned cell with the lowest score; ties keep the earlier cell, and a score of
		// 9999 or more is never chosen.
		for (int i = 0; i < map.owners.length; i++) {
			if (map.owners[i] == type) {
				if (map.getCellScore(i) < targetScore) {
					targetScore = map.getCellScore(i);
					targetCell = i;	
				}
			}
		}
		
		return targetCell;
	}
	
	/**
	 * A lower priority number wins and 9 means nothing was chosen. A later candidate replaces the
	 * current one only with a strictly lower number. Card 0 always takes priority 1.
	 */
	public final int pickCard(LevelBoard map) {
		int targetCard = -1;
		int targetPriority = 9;
		
		if (cards.size() == 0)
			return targetCard;
		
		for (int i = 0; i < cards.size(); i++) {
			switch (Integer.parseInt(cards.elementAt(i).toString())) {
			case 0:
				if (money < 600) {
					targetCard = 0;
					targetPriority = 1;
				}
				break;
			case 1:
				// Cards 1 and 2 draw a fresh random number for each held copy, so duplicate copies
				// give more chances to be picked.
				if (state != 2 && state != 3 
						&& GameCanvasBase.randomUpTo(10) < 6
						&& targetPriority > 4) {
					targetCard = 1;
					targetPriority = 4;
				}
				break;
			case 2:
				if (GameCanvasBase.randomUpTo(10) < 4
						&& targetPriority > 4) {
					targetCard = 2;
					targetPriority = 4;
				}
				break;
			case 3:
				// The current cell must be owned and not by this troop, and another cell of its
				// group must belong to this troop.
				if (map.owners[index] != type
						&& map.owners[index] != -1) {
					for (int j = 0; j < map.groups.length; j++) {
						if (map.groups[index] == map.groups[j] && index != j
								&& map.owners[j] == type
								&& targetPriority > 2) {
							targetCard = 3;
							targetPriority = 2;
						}
					}
				}
				break;
			case 4:
				// Needs the troop on its own cell with another cell of the same group owned too.
				if (map.owners[index] != type)
					break;
					
				for (int j = 0; j < map.groups.length; j++) {
					if (map.groups[index] == map.groups[j] && index != j
							&& map.owners[j] == type
							&& targetPriority > 2) {
						targetCard = 4;
						targetPriority = 2;
					}
				}
				
				break;
			case 5:
				// Only a cell owned by another troop at level 3 or higher qualifies.
				if (map.owners[index] == type
						|| map.owners[index] == -1)
					break;
					
				if (map.cellLevels[index] > 2
						&& targetPriority > 3) {
					targetCard = 5;
					targetPriority = 3;
				}
				break;
			case 6:
				if (map.owners[index] != type)
					break;
				
				for (int j = 0; j < map.groups.length; j++) {
					if (map.groups[index] == map.groups[j] && index != j
							&& map.owners[j] == type
							&& targetPriority > 3) {
						targetCard = 6;
						targetPriority = 3;
					}
				}
				
				break;
			}
		}
		
		return targetCard;
	}

	/**
	 * Types 0 and 1 use 22x33 body frames drawn 14 pixels up, and the others use 22x22 frames
	 * drawn 3 up. Animated actions shift the source row by pose times frame height; for example,
	 * pose 4 for type 0 reads at -132.
	 */
	public final void draw(ImageRenderer graphics, int x, int y) {
		// Draw the base sprite for moving troops
		if (action != 1 && action != 2) {
			switch (state) {
			case 1:
			case 4:
				switch (type) {
				case 0:
				case 1:
					graphics.drawImageInClip(31, x + 1, y - 29, 22, 22, -44, 0);
					break;
				case 2:
				case 3:
				case 4:
					graphics.drawImageInClip(31, x + 1, y - 18, 22, 22, -44, 0);
					break;
				}
				break;
			case 2:
			case 3:
				switch (type) {
				case 0:
				case 1:
					graphics.drawImageInClip(31, x + 1, y - 29, 22, 22, 0, 0);
					break;
				case 2:
				case 3:
				case 4:
					graphics.drawImageInClip(31, x + 1, y - 18, 22, 22, 0, 0);
					break;
				}
				break;
			}
		}
		// Draw the troop body for the current action
		switch (action) {
		case 0:
			switch (type) {
			case 0:
				graphics.drawImageInClip(43, x, y - 14, 22, 33, 0, 0);
				break;
			case 1:
				graphics.drawImageInClip(44, x, y - 14, 22, 33, 0, 0);
				break;
			case 2:
				graphics.drawImageInClip(45, x, y - 3, 22, 22, 0, 0);
				break;
			case 3:
				graphics.drawImageInClip(46, x, y - 3, 22, 22, 0, 0);
				break;
			case 4:
				graphics.drawImageInClip(47, x, y - 3, 22, 22, 0, 0);
				break;
	
			}
			break;
		case 3:
		case 4:
		case 6:
			switch (type) {
			case 0:
				graphics.drawImageInClip(43, x, y - 14, 22, 33, 0, -(pose * 33));
				break;
			case 1:
				graphics.drawImageInClip(44, x, y - 14, 22, 33, 0, -(pose * 33));
				break;
			case 2:
				graphics.drawImageInClip(45, x, y - 3, 22, 22, 0, -(pose * 22));
				break;
			case 3:
				graphics.drawImageInClip(46, x, y - 3, 22, 22, 0, -(pose * 22));
				break;
			case 4:
				graphics.drawImageInClip(47, x, y - 3, 22, 22, 0, -(pose * 22));
				break;
			}
			break;
		case 5:
			switch (type) {
			case 0:
				graphics.drawAlignedImage(43, x, y - 14, 22, 33, 0, -(pose * 33), 1);
				break;
			case 1:
				graphics.drawAlignedImage(44, x, y - 14, 22, 33, 0, -(pose * 33), 1);
				break;
			case 2:
				graphics.drawAlignedImage(45, x, y - 3, 22, 22, 0, -(pose * 22), 1);
				break;
			case 3:
				graphics.drawAlignedImage(46, x, y - 3, 22, 22, 0, -(pose * 22), 1);
				break;
			case 4:
				graphics.drawAlignedImage(47, x, y - 3, 22, 22, 0, -(pose * 22), 1);
				break;
			}
			break;
		}
		graphics.setClipRect(0, 0, 176, 208);
	}

	public final byte getAction() {
		return action;
	}

	public final void setAction(byte action) {
		// Returning early keeps a running animation from being reset when the same action is set
		// again.
		if (this.action == action)
			return;
		
		this.action = action;
		
		switch (this.action) {
		case 3:
			pose = pose != 3 ? 3 : 4;
			break;
		case 4:
			pose = pose != 1 ? 1 : 2;
			break;
		case 5:
		case 6:
			pose = pose != 5 ? 5 : 6;
			break;
		}
	}

	public final byte getState() {
		return state;
	}

	/**
	 * The cursor moves according to the outgoing state. Entering 3 or 4 sets 4 turns, any other
	 * nonzero state sets 3, and state 0 leaves the count unchanged.
	 */
	public final void setState(byte state) {
		if (this.state == 3)
			map.moveCursorA();
		else if (this.state == 4)
			map.moveCursorB();
		
		if (state == 4 || state == 3)
			stateTurns = 4;
		else if (state != 0)
			stateTurns = 3;
		
		this.state = state;
	}
}
