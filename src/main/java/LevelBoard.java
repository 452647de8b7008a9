/*
 * Holds one 16×16 level read from a numbered resource: a terrain grid, decoration and special
 * sprites, and an ordered path of cells that troops can own and upgrade. The constructor loads the
 * data and splits the path into lettered groups at corner tiles. It then builds per-group score
 * tables for four tiers and places two cursor markers on free cells that cannot be owned. Other
 * code reads cell states and scores, changes owners and tiers through the public arrays, and calls
 * render for the scrolled 176×208 view or renderOverview for the minimap.
 */
import java.io.DataInputStream;

public final class LevelBoard {

	/**
	 * Path cells in board order, each stored as column + row * 16; owners, cellLevels, groups,
	 * numbers and movable are all indexed by position in this path, not by grid cell.
	 */
	public int[] cells;
	/**
	 * -1 while unowned, otherwise the owning troop's type, which also selects the marker colour
	 * column when drawing.
	 */
	public byte[] owners;
	/**
	 * Tier 1 to 4 per path cell; it selects which score table getCellScore reads and which marker
	 * row render draws.
	 */
	public byte[] cellLevels;
	public boolean[] movable;
	/**
	 * Indexed [column][row]; value 1 is the road tile that owner markers are placed on, and 5-8
	 * and 11-14 are the corner values that start a new group.
	 */
	private byte[][] terrain;
	/**
	 * Rows of [sprite kind starting at 1, x, y] in world pixels; the kind minus one indexes the
	 * sprite table for the current tileType.
	 */
	public int[][] decorations;
	/**
	 * Rows of [type, x, y] in world pixels, where y sits 5 above the tile's top edge; that is why
	 * matches compare y + 5 with row * 22.
	 */
	public int[][] specials;
	public byte columnCount;
	public byte rowCount;
	/**
	 * 65 plus the group index for each path cell, or -1 for a non-movable last cell; subtracting
	 * 65 gives the score table index.
	 */
	public byte[] groups;
	/**
	 * 1-based running count over movable cells only, so a non-movable cell gets -1 and does not
	 * consume a number.
	 */
	public byte[] numbers;
	/**
	 * 可放置光标的空格子
	 */
	private int[] freeCells;
	/**
	 * Score per group for each tier; every tier is the previous tier times 150 / 100 in integer
	 * maths.
	 */
	private int[] scoresLevel1;
	private int[] scoresLevel2;
	private int[] scoresLevel3;
	private int[] scoresLevel4;
	/**
	 * [0] 为格子，[1] 为 1 时表示已被取走
	 */
	public int[] cursorA;
	/**
	 * Same [cell, taken] layout as cursorA; the two cursors are kept on different cells.
	 */
	public int[] cursorB;
	/**
	 * Static, so each newly built board overwrites it with its own path length.
	 */
	public static int cellTotal;
	public int level;
	/**
	 * Image id for the terrain strip; the decoration sheet drawn with it uses the next id up.
	 */
	public short tileType;
	/**
	 * 装饰图块尺寸与偏移：宽、高、x 偏移、y 偏移
	 */
	private static int[][] sprites35;
	private static int[][] sprites37;
	private static int[][] sprites39;
	public int goalX;
	public int goalY;
	public int goalCell;
	/**
	 * Per-cursor tick counter and upward lift in pixels; index 0 belongs to cursorA, index 1 to
	 * cursorB.
	 */
	private int[] animFrame = new int[2], animPhase = new int[2];

	static {
		sprites35 = new int[][] { { 64, 58, 0, 0 }, { 17, 46, 65, 0 }, {},
				{ 48, 42, 0, 58 }, {}, {}, {} };
		sprites37 = new int[][] { { 59, 63, 0, 0 }, {}, {},
				{ 43, 37, 59, 0 }, { 43, 37, 102, 0 }, {}, {}, {},
				{ 43, 30, 0, 63 }, {}, {} };
		sprites39 = new int[][] { { 29, 61, 0, 0 }, { 57, 63, 29, 0 },
				{ 44, 37, 86, 0 }, {}, {}, {} };
	}

	public LevelBoard(int levelIndex) {
		rowCount = 16;
		columnCount = 16;
		level = levelIndex;
		// Any level index other than 0, 1 or 2 leaves tileType at 0.
		switch (levelIndex) {
		case 0:
			tileType = 35;
			break;
		case 1:
			tileType = 37;
			break;
		case 2:
			tileType = 39;
			break;
		}
		// Must run first: every array sized below takes its length from cells.
		loadLevel(levelIndex);
		groups = new byte[cells.length];
		numbers = new byte[cells.length];
		owners = new byte[cells.length];
		cellLevels = new byte[cells.length];
		cellTotal = cells.length;
		int groupIndex = 0;
		byte nextNumber = 1;
		for (int idx = 0; idx < movable.length; idx++) {
			// The corner test runs before the current cell is labelled, so a corner cell already
			// belongs to the new group; the last path cell skips this test.
			if (idx != movable.length - 1) {
				// 拐角地形开始新的分组
				if (terrain[cells[idx] % 16][cells[idx] / 16] >= 5
						&& terrain[cells[idx] % 16][cells[idx] / 16] <= 8
						|| terrain[cells[idx] % 16][cells[idx] / 16] >= 11
						&& terrain[cells[idx] % 16][cells[idx] / 16] <= 14) {
					groupIndex++;
				}
				if (movable[idx]) {
					groups[idx] = (byte) (groupIndex + 65);
					numbers[idx] = nextNumber++;
				} else {
					groups[idx] = (byte) (groupIndex + 65);
					numbers[idx] = -1;
				}
			} else if (movable[idx]) {
				groups[idx] = (byte) (groupIndex + 65);
				numbers[idx] = nextNumber++;
			} else {
				groups[idx] = -1;
				numbers[idx] = -1;
			}
			owners[idx] = -1;
			cellLevels[idx] = 1;
		}
		// Example: one group letter 'A' plus two corners gives groupIndex 2, so three entries per
		// table.
		scoresLevel1 = new int[groupIndex + 1];
		scoresLevel2 = new int[groupIndex + 1];
		scoresLevel3 = new int[groupIndex + 1];
		scoresLevel4 = new int[groupIndex + 1];
		// Group 0 gives 80, 120, 180, 270 across the tiers; group 1 starts at 90 and gives 135,
		// 202, 303 after rounding down.
		scoresLevel1[0] = 80;
		scoresLevel2[0] = scoresLevel1[0] * 150 / 100;
		scoresLevel3[0] = scoresLevel2[0] * 150 / 100;
		scoresLevel4[0] = scoresLevel3[0] * 150 / 100;
		for (int idx = 1; idx < scoresLevel1.length; idx++) {
			scoresLevel1[idx] = scoresLevel1[idx - 1] + 10;
			scoresLevel2[idx] = scoresLevel1[idx] * 150 / 100;
			scoresLevel3[idx] = scoresLevel2[idx] * 150 / 100;
			scoresLevel4[idx] = scoresLevel3[idx] * 150 / 100;
		}

		// Free cells are non-movable cells with no special sprite and not the goal tile; cursors
		// may only be placed on these.
		int freeCount = 0;
		int[] candidates = new int[movable.length];
		for (int cid = 0; cid < movable.length; cid++) {
			if (!movable[cid]) {
				int occupied = 0;
				for (int sid = 0; sid < specials.length; sid++) {
					// A special sits on a cell when its x equals column * 22 and its y plus 5
					// equals row * 22.
					if (specials[sid][1] == cells[cid] % columnCount * 22
							&& specials[sid][2] + 5 == cells[cid] / rowCount * 22) {
						occupied = 1;
						break;
					}
				}
				if (cells[cid] % columnCount * 22 == goalX
						&& cells[cid] / rowCount * 22 == goalY) {
					occupied = 1;
				}
				if (occupied == 0) {
					candidates[freeCount] = cells[cid];
					freeCount++;
				}
			}
		}
		freeCells = new int[freeCount];
		for (int idx = 0; idx < freeCount; idx++)
			freeCells[idx] = candidates[idx];

		cursorA = new int[2];
		cursorB = new int[2];
		// The loop repeats until B lands on a different cell from A, so freeCells must hold at
		// least two cells for it to finish.
		cursorA[0] = freeCells[GameCanvasBase.randomUpTo(freeCells.length)];
		do {
			cursorB[0] = freeCells[GameCanvasBase.randomUpTo(freeCells.length)];
		} while (cursorB[0] == cursorA[0]);
		cursorB[1] = 0;
		cursorA[1] = 0;
	}

	/**
	 * Relocates cursorA only after it is marked taken, choosing any free cell other than
	 * cursorB's, then clears the taken flag.
	 */
	public final void moveCursorA() {
		if (cursorA[1] == 1) {
			do {
				cursorA[0] = freeCells[GameCanvasBase.randomUpTo(freeCells.length)];
			} while (cursorA[0] == cursorB[0]);
			cursorA[1] = 0;
		}
	}

	/**
	 * Mirror of moveCursorA with the two cursors swapped.
	 */
	public final void moveCursorB() {
		if (cursorB[1] == 1) {
			do {
				cursorB[0] = freeCells[GameCanvasBase.randomUpTo(freeCells.length)];
			} while (cursorB[0] == cursorA[0]);
			cursorB[1] = 0;
		}
	}

	/**
	 * The resource named "/" plus the level index starts with five shorts giving the array sizes,
	 * followed by terrain bytes, decoration ints, special ints, cell ints and movable booleans in
	 * that order; exceptions are caught and dropped.
	 */
	public final void loadLevel(int idx) {
		try {
			DataInputStream is = RecordStoreHelper
					.openResource(new StringBuffer("/").append(idx).toString());
			terrain = new byte[is.readShort()][is.readShort()];
			decorations = new int[is.readShort()][is.readShort()];
			specials = new int[is.readShort()][is.readShort()];
			cells = new int[is.readShort()];
			movable = new boolean[is.readShort()];
			for (int row = 0; row < terrain.length; row++) {
				for (int col = 0; col < terrain[row].length; col++) {
					terrain[row][col] = is.readByte();
				}
			}
			for (int row = 0; row < decorations.length; row++) {
				for (int col = 0; col < decorations[row].length; col++) {
					decorations[row][col] = is.readInt();
				}
			}
			for (int row = 0; row < specials.length; row++) {
				for (int col = 0; col < specials[row].length; col++) {
					specials[row][col] = is.readInt();
				}
				// Sets the goal to tile (14, 3) in pixels; this runs only when there is at least
				// one special row, and it must come before the cell loop, which compares against
				// it.
				goalX = 14 * 22;
				goalY = 3 * 22;
			}
			for (int i = 0; i < cells.length; i++) {
				cells[i] = is.readInt();
				// Goal cell value is 14 + 3 * 16 = 62; goalCell keeps the path index of the last
				// cell holding it.
				if (cells[i] == goalX / 22 + goalY / 22 * columnCount) {
					goalCell = i;
				}
			}
			for (int i = 0; i < movable.length; i++) {
				movable[i] = is.readBoolean();
			}
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a draw state code: for non-owned cells 4 or 10 from a type 3 or type 4 special, 12
	 * or 13 for a visible cursor, else 0; for movable cells 2 when unowned, 11 when owned by
	 * playerType, 8 when owned by another.
	 */
	public final byte getCellState(byte playerType, int cell) {
		int result = 0;
		if (!movable[cell]) {
			for (int idx = 0; idx < specials.length; idx++) {
				if (specials[idx][1] == cells[cell] % columnCount * 22
						&& specials[idx][2] + 5 == cells[cell] / rowCount * 22) {
					if (specials[idx][0] == 3) {
						result = 4;
					} else if (specials[idx][0] == 4) {
						result = 10;
					}
					break;
				}
			}
			// An untaken cursorA wins over everything and returns at once; cursorB only overrides
			// the special code.
			if (cells[cell] == cursorA[0] && cursorA[1] == 0) {
				return 12;
			}
			if (cells[cell] == cursorB[0] && cursorB[1] == 0) {
				result = 13;
			}

		} else {
			if (this.owners[cell] == -1) {
				result = 2;
			} else if (this.owners[cell] == playerType) {
				result = 11;
			} else {
				result = 8;
			}
		}
		return (byte) result;
	}

	/**
	 * Sums the tier score of every path cell sharing this cell's group and owner, itself included,
	 * then takes 40%. Example: group A cells at tiers 1 and 2 with one owner give 80 + 120 = 200,
	 * then 200 * 40 / 100 = 80.
	 */
	public final int getCellScore(int idx) {
		int result = 0;
		for (int other = 0; other < cells.length; other++) {
			// Unowned cells match each other too, since both owners are -1.
			if (groups[other] == groups[idx] && owners[other] == owners[idx]) {
				switch (cellLevels[other]) {
				case 1:
					result += scoresLevel1[groups[other] - 65];
					break;
				case 2:
					result += scoresLevel2[groups[other] - 65];
					break;
				case 3:
					result += scoresLevel3[groups[other] - 65];
					break;
				case 4:
					result += scoresLevel4[groups[other] - 65];
					break;
				}
			}
		}

		return result * 40 / 100;
	}

	/**
	 * Counts this cell as well, so the result is at least 1.
	 */
	public final int countMatching(int idx) {
		int result = 0;
		for (int other = 0; other < cells.length; other++) {
			if (groups[other] == groups[idx] && owners[other] == owners[idx]) {
				result++;
			}
		}
		return result;
	}

	public final int getBaseScore(int idx) {
		return scoresLevel1[this.groups[idx] - 65];
	}

	/**
	 * Returns the next tier's score for this cell's group; at tier 4 no case matches and it
	 * returns 0.
	 */
	public final int getScoreByTier(int idx) {
		int result = 0;
		switch (cellLevels[idx]) {
		case 1:
			result = scoresLevel2[groups[idx] - 65];
			break;
		case 2:
			result = scoresLevel3[groups[idx] - 65];
			break;
		case 3:
			result = scoresLevel4[groups[idx] - 65];
			break;
		}
		return result;
	}

	/**
	 * Finds the idx-th cell owned by the troop in path order, counting from 0, and returns it to
	 * unowned tier 1; returns 0 when the troop owns fewer cells.
	 */
	public final int takePiece(Troop troop, int idx) {
		int seen = 0;
		int value = 0;
		for (int cell = 0; cell < owners.length; cell++) {
			if (owners[cell] == troop.type) {
				if (seen == idx) {
					// Read before the owner is cleared, because getCellScore groups by the current
					// owner; a score of 80 gives 80 * 180 / 100 = 144.
					value = getCellScore(cell) * 180 / 100;
					owners[cell] = -1;
					cellLevels[cell] = 1;
					troop.propertyCount--;
					return value;
				}
				seen++;
			}
		}

		return 0;
	}

	/**
	 * Draws the view whose top-left is (x, y) in world pixels, in layers: terrain columns,
	 * decorations, specials, the two cursors, then owner markers.
	 */
	public final void render(ImageRenderer g, int x, int y) {
		int xCount = 0;
		int centerX = 0;
		// Each visible column gets its own clip; centerX keeps how many pixels of the first
		// visible column are cut off on the left, so later columns shift left by that amount and
		// the ninth is clipped to that width.
		for (int col = 0; col < terrain.length; col++) {
			if (!rectsOverlap(col * 22, 0, 22, rowCount * 22, x, y, 176, 208))
				continue;
			// 按列裁剪，左边缘的列只显示可见部分
			if (centerX != 0) {
				if (xCount != 8) {
					g.setClipRect(22 - centerX + (xCount - 1) * 22, 0, 22, 208);
				} else {
					g.setClipRect(22 - centerX + (xCount - 1) * 22, 0, centerX, 208);
				}
			} else {
				g.setClipRect(xCount * 22, 0, 22, 208);
			}
			if (col * 22 - x < 0) {
				centerX = x - col * 22;
				g.setClipRect(0, 0, 22 - centerX, 208);
			}
			for (int row = 0; row < terrain[col].length; row++) {
				if (rectsOverlap(col * 22, row * 22, 22, 22, x, y, 176, 208)) {
					// The strip frame is value - 1, or value - 7 above 8, so for example values 5
					// and 11 draw the same frame.
					if (terrain[col][row] > 8) {
						g.drawImage(tileType, col * 22 - x - 22 * (terrain[col][row] - 6 - 1), row * 22 - y);
					} else {
						g.drawImage(tileType, col * 22 - x - 22 * (terrain[col][row] - 1), row * 22 - y);
					}
				}
			}
			xCount++;
			// When the view runs past the map bottom (16 * 22 = 352 pixels), the leftover band
			// under each column is clipped and filled with the strip's second frame.
			if (y + 208 > rowCount * 22) {
				g.setClipRect(col * 22 - x, 208 - (y + 208 - rowCount * 22), 22, y + 208 - rowCount * 22);
				g.drawImage(tileType, col * 22 - x - 22, 208 - (y + 208 - rowCount * 22));
			}
		}
		// Sprite table rows are {width, height, sheet x, sheet y}; the negated sheet offsets shift
		// the sheet so the chosen sprite lands in the clip.
		for (int d = 0; d < decorations.length; d++)
			switch (tileType) {
			case 35:
				if (rectsOverlap(decorations[d][1], decorations[d][2],
						sprites35[decorations[d][0] - 1][0],
						sprites35[decorations[d][0] - 1][1], x, y, 176, 208)) {
					g.drawImageInClip(
							36,
							decorations[d][1] - x,
							decorations[d][2] - y,
							sprites35[decorations[d][0] - 1][0],
							sprites35[decorations[d][0] - 1][1],
							-sprites35[decorations[d][0] - 1][2],
							-sprites35[decorations[d][0] - 1][3]);
				}
				break;
			case 37:
				if (rectsOverlap(decorations[d][1], decorations[d][2],
						sprites37[decorations[d][0] - 1][0],
						sprites37[decorations[d][0] - 1][1], x, y, 176, 208)) {
					g.drawImageInClip(
							38,
							decorations[d][1] - x,
							decorations[d][2] - y,
							sprites37[decorations[d][0] - 1][0],
							sprites37[decorations[d][0] - 1][1],
							-sprites37[decorations[d][0] - 1][2],
							-sprites37[decorations[d][0] - 1][3]);
				}
				break;
			case 39:
				if (rectsOverlap(decorations[d][1], decorations[d][2],
						sprites39[decorations[d][0] - 1][0],
						sprites39[decorations[d][0] - 1][1], x, y, 176, 208)) {
					g.drawImageInClip(
							40,
							decorations[d][1] - x,
							decorations[d][2] - y,
							sprites39[decorations[d][0] - 1][0],
							sprites39[decorations[d][0] - 1][1],
							-sprites39[decorations[d][0] - 1][2],
							-sprites39[decorations[d][0] - 1][3]);
				}
				break;
			}
		for (int d = 0; d < specials.length; d++)
			if (specials[d][0] == 4) {
				// Type 4 sprites are 22×35 and are drawn 22 pixels higher from their tile base;
				// other types take frame type - 1 of a 22-pixel strip.
				if (rectsOverlap(specials[d][1], specials[d][2], 22, 35, x,
						y, 176, 208)) {
					g.drawImageInClip(
							32,
							specials[d][1] - x,
							specials[d][2] + 5 - y - 22,
							22,
							35,
							0,
							0);
				}
			} else {
				if (rectsOverlap(specials[d][1], specials[d][2], 22, 22, x,
						y, 176, 208)) {
					g.drawImageInClip(
							41,
							specials[d][1] - x,
							specials[d][2] - y,
							22,
							22,
							0 - (specials[d][0] * 22 - 22),
							0);
				}
			}

		// Resets the clip left over from the last column or sprite before the cursors are drawn.
		g.setClipRect(0, 0, 176, 208);
		// Cursor A uses frames 0 and 1 of image 31 and B uses frames 2 and 3; the second frame
		// shows only on the tick where animFrame equals 1.
		if (rectsOverlap(cursorA[0] % columnCount * 22, cursorA[0]
				/ columnCount * 22, 22, 22, x, y, 176, 208)
				&& cursorA[1] != 1) {
			updateAnimation(0);
			g.drawImageInClip(
					31,
					cursorA[0] % columnCount * 22 - x,
					cursorA[0] / rowCount * 22 - animPhase[0] - y,
					22,
					22,
					0 - (animFrame[0] != 1 ? 0 : 22),
					0);
			animFrame[0]++;
		}
		if (rectsOverlap(cursorB[0] % columnCount * 22, cursorB[0]
				/ rowCount * 22, 22, 22, x, y, 176, 208)
				&& cursorB[1] != 1) {
			updateAnimation(1);
			g.drawImageInClip(
					31,
					cursorB[0] % columnCount * 22 - x,
					cursorB[0] / rowCount * 22 - animPhase[1] - y,
					22,
					22,
					-44 - (animFrame[1] != 1 ? 0 : 22),
					0);
			animFrame[1]++;
		}
		// 在相邻的道路格子上绘制拥有者的棋子
		for (int c = 0; c < owners.length; c++) {
			// Each owned cell puts its marker on the first neighbour that is road, checked left,
			// right, up, down; the marker is 23×28, raised 6 pixels, columned by owner, and its
			// row goes from 3 at tier 1 up to 0 at tier 4.
			if (owners[c] != -1) {
				if (terrain[(cells[c] - 1) % columnCount][(cells[c] - 1)
						/ rowCount] == 1) {
					if (rectsOverlap((cells[c] - 1) % columnCount * 22,
							(cells[c] - 1) / rowCount * 22, 22, 22, x, y, 176, 208)) {
						g.drawImageInClip(
								30,
								(cells[c] - 1) % columnCount * 22 - x,
								(cells[c] - 1) / rowCount * 22
										- y - 6,
								23,
								28,
								0 - owners[c] * 23,
								-28 * 3 + (cellLevels[c] != 1 ? (cellLevels[c] - 1) * 28 : 0));
					}
				} else if (terrain[(cells[c] + 1) % columnCount][(cells[c] + 1)
						/ rowCount] == 1) {
					if (rectsOverlap((cells[c] + 1) % columnCount * 22,
							(cells[c] + 1) / rowCount * 22, 22, 22, x, y, 176, 208)) {
						g.drawImageInClip(
								30,
								(cells[c] + 1) % columnCount * 22 - x,
								(cells[c] + 1) / rowCount * 22
										- y - 6,
								23,
								28,
								0 - owners[c] * 23,
								-28 * 3 + (cellLevels[c] != 1 ? (cellLevels[c] - 1) * 28 : 0));
					}
				} else if (terrain[(cells[c] - 16) % columnCount][(cells[c]
						- 16)
						/ rowCount] == 1) {
					if (rectsOverlap((cells[c] - 16) % columnCount * 22,
							(cells[c] - 16) / rowCount * 22, 22, 22,
							x, y, 176, 208)) {
						g.drawImageInClip(
								30,
								(cells[c] - 16) % columnCount * 22
										- x,
								(cells[c] - 16) / rowCount * 22
										- y - 6,
								23,
								28,
								0 - owners[c] * 23,
								-28 * 3 + (cellLevels[c] != 1 ? (cellLevels[c] - 1) * 28 : 0));
					}
				} else if (terrain[(cells[c] + 16) % columnCount][(cells[c]
						+ 16)
						/ rowCount] == 1
						&& rectsOverlap(
								(cells[c] + 16) % columnCount * 22,
								(cells[c] + 16) / rowCount * 22, 22,
								22, x, y, 176, 208)) {
					g.drawImageInClip(
							30,
							(cells[c] + 16) % columnCount * 22
									- x,
							(cells[c] + 16) / rowCount * 22
									- y - 6,
							23,
							28,
							0 - owners[c] * 23,
							-28 * 3 + (cellLevels[c] != 1 ? (cellLevels[c] - 1) * 28 : 0));
				}
			}
		}
		g.setClipRect(0, 0, 176, 208);
	}

	/**
	 * 光标上下跳动动画
	 */
	private void updateAnimation(final int index) {
		// Trace: ticks 0-3 keep lift 0, ticks 4-6 raise it to 3, ticks 7-9 bring it back to 0, and
		// tick 10 restarts the cycle at 0.
		if (animFrame[index] > 4 && animPhase[index] == 0) {
			animFrame[index] = 0;
		}
		if (animFrame[index] >= 4 && animFrame[index] <= 6) {
			animPhase[index]++;
		} else if (animFrame[index] > 6) {
			animPhase[index]--;
		}
	}

	/**
	 * Edges are compared strictly, so rectangles that only touch do not overlap: (0,0,22,22)
	 * against (22,0,22,22) gives 22 > 22, false.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
	}

	/**
	 * Expects exactly four players. Draws the map at 6 pixels per tile from (57, 67), a status
	 * icon per player whose action is not 1, and player dots scaled from world pixels.
	 */
	public final void renderOverview(ImageRenderer g, Troop[] players) {
		g.drawImage(19, 0, 0);
		g.setClipRect(0, 0, 176, 208);
		g.setColor(16772563);
		g.fillRect(0, 55, 176, 153);
		g.setClipRect(0, 0, 176, 208);
		for (int col = 0; col < terrain.length; col++) {
			for (int row = 0; row < terrain[0].length; row++) {
				// Terrain 3 to 14 is drawn as a filled tile, other values as a white outline
				// shifted one pixel up-left.
				if (terrain[col][row] >= 3 && terrain[col][row] <= 14) {
					g.setColor(16756589);
					g.fillRect(57 + col * 6, 67 + row * 6, 6, 6);
				} else {
					g.setColor(16777215);
					g.drawRect(56 + col * 6, 66 + row * 6, 6, 6);
				}
			}
		}
		for (int i = 0; i < owners.length; i++) {
			if (owners[i] != -1) {
				for (int p = 0; p < 4; p++) {
					if (players[p].type == owners[i]) {
						g.setColor(players[p].color);
					}
				}
				// Same neighbour order as render, as 5×5 squares in the last matching player's
				// colour.
				if (terrain[(cells[i] - 1) % columnCount][(cells[i] - 1)
						/ rowCount] == 1) {
					g.fillRect((cells[i] - 1) % columnCount * 6 + 57,
							(cells[i] - 1) / rowCount * 6 + 67, 5, 5);
				} else if (terrain[(cells[i] + 1) % columnCount][(cells[i] + 1)
						/ rowCount] == 1) {
					g.fillRect((cells[i] + 1) % columnCount * 6 + 57,
							(cells[i] + 1) / rowCount * 6 + 67, 5, 5);
				} else if (terrain[(cells[i] - 16) % columnCount][(cells[i]
						- 16)
						/ rowCount] == 1) {
					g.fillRect((cells[i] - 16) % columnCount * 6 + 57,
							(cells[i] - 16) / rowCount * 6 + 67, 5, 5);
				} else if (terrain[(cells[i] + 16) % columnCount][(cells[i]
						+ 16)
						/ rowCount] == 1) {
					g.fillRect((cells[i] + 16) % columnCount * 6 + 57,
							(cells[i] + 16) / rowCount * 6 + 67, 5, 5);
				}
			}
		}
		int heldCount = 0;
		for (int idx = 0; idx < 4; idx++) {
			if (players[idx].getAction() != 1) {
				g.drawImageInClip(
						20,
						12,
						54 + GameCanvasBase.font.getHeight() * (idx + 1) + 5 + idx * 5,
						7,
						7,
						0 - players[idx].type * 7,
						0);
				// Players whose action is 2 also get an icon in a second row, placed 10 pixels
				// apart in the order they are found.
				if (players[idx].getAction() == 2) {
					g.drawImageInClip(
							20,
							12 + heldCount * 10,
							132 + GameCanvasBase.font.getHeight() + 4 + GameCanvasBase.font.getHeight() - 2,
							7,
							7,
							0 - players[idx].type * 7,
							0);
					heldCount++;
				}
			}
		}
		// 小地图上的玩家位置
		for (int idx = 3; idx >= 0; idx--) {
			// Scales 352 world pixels to 97, so posX 176 maps to 57 + 48 - 1 = 104; player 0 is
			// drawn last and lands on top.
			if (players[idx].getAction() != 1) {
				g.drawImageInClip(
						20,
						57 + (players[idx].posX * 97 / 352 - 1),
						67 + (players[idx].posY * 97 / 352 - 1),
						7,
						7,
						0 - players[idx].type * 7,
						0);
			}
		}
	}
}
