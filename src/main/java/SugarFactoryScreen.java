/*
 * Runs one screen of a four-seat board game as a set of state machines: screenState picks the
 * stage (a choice among three modes, a choice among five characters, the board, three-letter entry
 * for a high score, an intro race and an ending scene), and on the board turnState and subState
 * pick the step of the current turn. release advances one step per call: it animates the curtain,
 * dice, walking, the bus and the end scenes, and it steps the three computer players through their
 * turns by counters. onKeyReleased drives the same steps for player 0 from key codes, so the two
 * paths set the same fields and must stay in step. setImages draws whatever the states select, and
 * nextTurn hands the turn on after each landing, purchase, rent or message. The board, the four
 * Troops and the static fields extraTurn, playerCount, font, frame and subFrame are shared by all
 * of these methods.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Screen for the board game: menus, turns for one human (player 0) and three AI players, drawing
 * and keys. money is each player's balance. owners[] holds the owning player type per cell
 * (-1 for none), and cellLevels[] holds its level 1..4.
 */
public final class SugarFactoryScreen implements GameScreen {
	/**
	 * Receives phase and scene changes: leaving the board sets phase 1 with scene 6, and
	 * updateTitleExit sets scene 3.
	 */
	private GameController host;
	/**
	 * Holds the saved stage, land, characters, elf cursors, the high-score list and subStage;
	 * subStage (1 to 3 in the checks here) decides which of the three modes are locked and whether
	 * a won game leads to the next level or to the ending.
	 */
	private GameSave save;
	/**
	 * Indexed by seat: 0 is the human, 1 to 3 are computer players, and the index order is the
	 * turn order. type is the character (0..4) and is also the value stored in board.owners for
	 * that player's cells. action 1 marks a bankrupt player and action 2 one held in the factory.
	 */
	public Troop[] players;
	public int currentPlayer;
	/**
	 * Entry of the action menu (subState 6): 0 roll, 1 cards, 2 map, 3 sell, 4 save; it also picks
	 * the arrow x from arrowOffsets and is reset to 0 after each choice.
	 */
	private int menuIndex;
	/**
	 * Screen position of the map cursor, drawn with image 15. It rests on multiples of 22 (one
	 * tile) and moves in 11-pixel halves; cameraX stays in 0..154 and cameraY in 0..176 on the 176
	 * by 208 screen.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Board scroll in whole 22-pixel tiles, clamped to 0..8 across and 0..7 down wherever it
	 * changes; map x equals screen x plus tileOffsetX * 22.
	 */
	private int tileOffsetX;
	private int tileOffsetY;
	/**
	 * Dice animation counters for subState 0: frameTimer counts calls up to the result, spinTimer
	 * drives the face cycling.
	 */
	private int frameTimer;
	private int spinTimer;
	/**
	 * The two dice of the last roll; their sum is the number of cells to walk and a double grants
	 * extraTurn.
	 */
	private int dieA;
	private int dieB;
	/**
	 * Faces shown while the dice spin; they are set to the real dice from the sixth call on.
	 */
	private int spinnerA;
	private int spinnerB;
	/**
	 * Applies card and event effects and keeps currentEvent and wrappedText for the event dialogs.
	 */
	private EventCard events; // 事件
	public LevelBoard board;
	/**
	 * Pixel offset of the map while a walk is between tiles: it moves against the walker only
	 * while the view can still scroll, and advanceTile turns a full 22 into a tile step.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Character chosen on the selection screen, wrapping over 0..4; it becomes player 0's type.
	 */
	private int selectedSlot;
	/**
	 * Added to currentPlayer to pick whose status drawFrameLabels shows; key 1 cycles it during
	 * player 0's free turn, where currentPlayer is 0, so there it names the seat directly.
	 */
	private int focusIndex;
	/**
	 * 0 selects yes and 1 no in the buy and upgrade dialogs; the arrow is drawn at x 75 for 0 and
	 * 104 for 1.
	 */
	private int costChoice;
	/**
	 * Rises by one on each of the first five rent calls and lifts the floating rent text by that
	 * many pixels.
	 */
	private int hitFlicker;
	/**
	 * Set while player 0's character pick builds the Troops, so repeat keys during it are ignored.
	 */
	private boolean busy;
	/**
	 * Set once a card has been played in this turn; it strikes out and skips the card entry of the
	 * menu and stops a computer player picking a second card, and nextTurn clears it for the next
	 * player.
	 */
	private boolean turnPending;
	/**
	 * Set when a release card fired on the factory cell; turnState 3 then skips removing that card
	 * and ends the turn through nextTurn.
	 */
	private boolean askedToMove;
	/**
	 * drawBackground tiles the backdrop only while this is false.
	 */
	private boolean needsRedraw;

	/**
	 * Sets every field to its starting value and builds the two bitmap fonts; players, board and
	 * events stay null until a character is chosen or a game is loaded. font is static, so each
	 * construction replaces the one every instance draws with.
	 */
	public SugarFactoryScreen(GameController host, GameSave save) {
		// Mode 0 is open from the start; modes 1 and 2 are unlocked in the mode-select key handler
		// once save.subStage reaches 2 and 3.
		this.locked = new boolean[] { false, true, true };
		// Two copies of the ending text scroll in a loop: slot 0 starts moving (state 1) from the
		// right edge at x 176 and slot 1 waits (state 0) at the same x.
		this.marqueeX = new int[] { 176, 176 };
		this.marqueeState = new int[] { 1, 0 };
		// Width and height of each of the five falling sparkle sprites, matching the clip sizes
		// setImages uses for kinds 0..4; the spawn code bounds x by 140 minus the width and starts
		// a sparkle its own height above the top.
		this.sparkleInfo = new int[][] { { 34, 34 }, { 36, 37 }, { 33, 34 },
				{ 22, 33 }, { 35, 31 } };
		this.runnerX = new int[4];
		this.menuIndex = 0;
		this.cameraX = 0;
		this.cameraY = 0;
		this.tileOffsetX = 0;
		this.tileOffsetY = 0;
		this.spinnerA = 2;
		this.spinnerB = 4;
		this.scrollX = 0;
		this.scrollY = 0;
		this.selectedSlot = 0;
		this.costChoice = 0;
		this.hitFlicker = 0;
		this.busy = false;
		this.turnPending = false;
		this.needsRedraw = false;
		this.lockedOut = false;
		this.sellPending = false;
		this.canMove = true;
		this.bonusShown = false;
		this.cursorIndex = 0;
		this.cursorOffset = 0;
		this.maxCount = 0;
		// -1 means no card or property has been picked by a computer player yet.
		this.lastResult = -1;
		this.charSlot = 0;
		// Letter codes 65..90, 'A' to 'Z', for the three-letter high-score name; charSlot selects
		// which one the keys change.
		this.charSlot0 = 65;
		this.charSlot1 = 65;
		this.charSlot2 = 65;
		// The game opens on character selection; closing its curtain moves on to mode selection.
		this.screenState = 1;
		this.turnState = 0;
		this.subState = 0;
		this.selectedMode = 0;
		// The bus starts 68 pixels left of the screen, about its drawn width, and is put back here
		// after each trip.
		this.animX = -68;
		this.busFrame = 0;
		this.arrived = false;
		this.arrivalWait = 0;
		this.runnerSpeed = new int[4];
		// The curtain starts fully open, covering the whole 176 by 208 screen.
		this.curtainWidth = 176;
		this.curtainHeight = 208;
		this.curtainX = 0;
		this.curtainY = 0;
		this.holdingKey = false;
		this.keyHeld = false;
		this.sparkleState = new int[5];
		this.sparkleX = new int[5];
		this.sparkleY = new int[5];
		this.sparkleDelay = new int[5];
		this.sparkleSpeed = new int[5];
		this.sparkleKind = new int[5];
		this.errorShown = false;
		this.duplicateRent = false;
		this.host = host;
		this.save = save;
		// labelFont draws the small captions of special cells and font everything else; both get
		// one pixel of letter spacing.
		this.labelFont = new BitmapFont((short) 5, GameSave.digitGlyphWidths, (byte) 11,
				GameSave.digitGlyphChars);
		this.labelFont.setSpacing(1);
		font = new BitmapFont((short) 6, GameSave.glyphWidths,
				(byte) 11, GameSave.glyphChars);
		font.setSpacing(1);
		// Measured once so the ending marquee knows when a copy has fully left the screen.
		this.marqueeWidth = MenuScreen.listFont.stringWidth("恭喜！你已经成为糖果大陆最富有的大亨！你拥有亿万颗糖果！现在是时候开心\r\r\n地吃掉所有的糖果了！再见！");
		if (save.subStage == 3) {
			this.screenState = 1;
		}

	}

	/**
	 * Reacts to the host's phase: 0 does nothing, 2 sets it back to 0 and restarts the level
	 * music, 3 loads the saved game through startGame. Phase 2 needs board already set, because
	 * the music index is board.level + 1.
	 */
	public final void init() {
		switch (this.host.getPhase()) {
		case 0:
			return;
		case 2:
			this.host.setPhase((byte) 0);
			SoundManager.playSound(this.board.level + 1, true);
			return;
		case 3:
			this.startGame();
			break;
		default:
			break;
		}
	}

	/**
	 * Stops all sound and, outside the two selection screens, switches the host to phase 1 and
	 * scene 6, the same pair the right soft key uses to leave the board.
	 */
	public final void update() {
		SoundManager.stopAll();
		if (this.screenState != 1 && this.screenState != 0) {
			this.host.setPhase((byte) 1);
			this.host.setScene((byte) 6);
		}

	}

	/**
	 * Restarts the level music on the board and later screens; the selection screens keep whatever
	 * sound they have.
	 */
	public final void render() {
		if (this.screenState != 1 && this.screenState != 0) {
			SoundManager.playSound(this.board.level + 1, true);
		}

	}

	/**
	 * Advances the screen by one step. On the board it first animates the curtain and every Troop,
	 * then runs the step for turnState; computer players move on by counters here, while player
	 * 0's decisions wait for onKeyReleased and several branches return early for seat 0.
	 */
	public final void release() {
		switch (this.screenState) {
		case 0:
		case 1:
			// The selection screens only animate the curtain; their keys are handled in
			// onKeyReleased.
			this.updateTransition();
			return;
		case 2:
			this.updateTransition();

			for (int idx = 0; idx < 4; ++idx) {
				// Every Troop is ticked each call, so idle players keep animating while another
				// one acts.
				this.players[idx].tick();
			}

			switch (this.turnState) {
			case 0:
				// A player held in the factory (action 2) skips the free turn: after three calls
				// the factory notice (turnState 16) is shown.
				if (this.players[this.currentPlayer].getAction() == 2) {
					++this.tickCounter;
					if (this.tickCounter > 2) {
						this.turnState = 16;
						this.tickCounter = 0;
					}
				} else if (this.keyHeld) {
					switch (this.lastKey) {
					case -4:
					case Canvas.KEY_NUM6:
						this.pendingMoveX = 2;
						if (this.cameraX < 154) {
							this.cameraX += 11;
						}

						// Example: cameraX 88 with canMove set moves 88 to 99 to 110 in one call;
						// 110 is a boundary at the scroll limit, so tileOffsetX grows by one and
						// the cursor returns to 88, staying still while the map shifts.
						if (this.canMove && this.cameraX % 22 != 0) {
							this.cameraX += 11;
						}

						if (this.cameraX % 22 == 0) {
							// Scroll right when the cursor reaches x 110 and the board is not at
							// its right edge; subtracting 22 keeps the cursor over the same board
							// tile, since 110 + 22k equals 88 + 22(k + 1).
							if (this.cameraX >= 110 && this.tileOffsetX < 8) {
								++this.tileOffsetX;
								this.cameraX -= 22;
							}

							if (this.canMove) {
								this.keyHeld = false;
							} else {
								// Without a key press since the hold began, the same key is
								// replayed so the cursor keeps going one tile at a time.
								this.onKeyReleased(this.lastKey);
							}
						}
						break;
					case -3:
					case Canvas.KEY_NUM4:
						this.pendingMoveX = 1;
						if (this.cameraX > 0) {
							this.cameraX -= 11;
						}

						if (this.canMove && this.cameraX % 22 != 0) {
							this.cameraX -= 11;
						}

						if (this.cameraX % 22 == 0) {
							// Mirror of the right edge: at x 44 or less with room to scroll, the
							// view moves one tile left and the cursor moves 22 right so it stays
							// over the same board tile.
							if (this.cameraX <= 44 && this.tileOffsetX > 0) {
								--this.tileOffsetX;
								this.cameraX += 22;
							}

							if (this.canMove) {
								this.keyHeld = false;
							} else {
								this.onKeyReleased(this.lastKey);
							}
						}
						break;
					case -2:
					case Canvas.KEY_NUM8:
						this.pendingMoveY = 4;
						// 176 is the lowest cursor row; the scroll below only acts at a multiple
						// of 22, so cameraY >= 164 first holds at 176 and the cursor is pulled
						// back to 154.
						if (this.cameraY < 176) {
							this.cameraY += 11;
						}

						if (this.canMove && this.cameraY % 22 != 0) {
							this.cameraY += 11;
						}

						if (this.cameraY % 22 == 0) {
							if (this.tileOffsetY < 7 && this.cameraY >= 164) {
								++this.tileOffsetY;
								this.cameraY -= 22;
							}

							if (this.canMove) {
								this.keyHeld = false;
							} else {
								this.onKeyReleased(this.lastKey);
							}
						}
						break;
					case -1:
					case Canvas.KEY_NUM2:
						this.pendingMoveY = 3;
						// Up mirrors down, with the scroll limit at 44 pixels from the top.
						if (this.cameraY > 0) {
							this.cameraY -= 11;
						}

						if (this.canMove && this.cameraY % 22 != 0) {
							this.cameraY -= 11;
						}

						if (this.cameraY % 22 == 0) {
							if (this.tileOffsetY > 0 && this.cameraY <= 44) {
								--this.tileOffsetY;
								this.cameraY += 22;
							}

							if (this.canMove) {
								this.keyHeld = false;
							} else {
								this.onKeyReleased(this.lastKey);
							}
						}
						break;
					default:
						break;
					}
				}

				// Snap the cursor back onto the tile grid once the key is let go.
				if (this.canMove) {
					// pendingMoveX is 1 for left and 2 for right, pendingMoveY 3 for up and 4 for
					// down; each adds the missing 11-pixel half with the same edge scrolling as a
					// full move.
					if (this.pendingMoveX != 0) {
						switch (this.pendingMoveX) {
						case 1:
							if (this.cameraX % 22 != 0) {
								this.cameraX -= 11;
								if (this.cameraX <= 44 && this.tileOffsetX > 0) {
									--this.tileOffsetX;
									this.cameraX += 22;
								}
							}
							break;
						case 2:
							if (this.cameraX % 22 != 0) {
								this.cameraX += 11;
								if (this.cameraX >= 110 && this.tileOffsetX < 8) {
									++this.tileOffsetX;
									this.cameraX -= 22;
								}
							}
							break;
						default:
							break;
						}

						this.pendingMoveX = 0;
					}

					if (this.pendingMoveY != 0) {
						switch (this.pendingMoveY) {
						case 3:
							if (this.cameraY % 22 != 0) {
								this.cameraY -= 11;
								if (this.tileOffsetY > 0 && this.cameraY <= 44) {
									--this.tileOffsetY;
									this.cameraY += 22;
								}
							}
							break;
						case 4:
							if (this.cameraY % 22 != 0) {
								this.cameraY += 11;
								if (this.tileOffsetY < 7 && this.cameraY >= 164) {
									++this.tileOffsetY;
									this.cameraY -= 22;
								}
							}
							break;
						default:
							break;
						}

						this.pendingMoveY = 0;
					}
				}
				break;
			case 1:
				switch (this.subState) {
				case 0:
					// Dice roll over eleven calls: on calls 1 to 5 both faces step through 1..6
					// once per call, calls 6 to 10 show the real dice, and call 11 sets the walk
					// target.
					++this.frameTimer;
					++this.spinTimer;
					if (this.frameTimer > 10) {
						this.frameTimer = 0;
						this.spinTimer = 0;
						// A double grants one extra turn, but any roll made while extraTurn is
						// already set clears it, so two doubles in a row still give only one extra
						// turn.
						if (!extraTurn && this.dieA == this.dieB) {
							extraTurn = true;
						} else if (extraTurn) {
							extraTurn = false;
						}

						// The target wraps past the last cell. Example: if cells has 40 entries,
						// index 37 and a roll of 5 give (37 + 5) % 40 = 2; the walk in turnState 7
						// then passes cell 0 and collects the 200 bonus on the way.
						if (this.players[this.currentPlayer].index + this.dieA
								+ this.dieB >= this.board.cells.length) {
							this.players[this.currentPlayer].targetIndex = (this.players[this.currentPlayer].index
									+ this.dieA + this.dieB)
									% this.board.cells.length;
						} else {
							this.players[this.currentPlayer].targetIndex = this.players[this.currentPlayer].index
									+ this.dieA + this.dieB;
						}

						this.turnState = 7;
						this.needsRedraw = false;
					} else if (this.frameTimer > 5 && this.frameTimer <= 10) {
						this.spinnerA = this.dieA;
						this.spinnerB = this.dieB;
					} else if (this.spinTimer > 0) {
						++this.spinnerA;
						++this.spinnerB;
						if (this.spinnerA > 6) {
							this.spinnerA = 1;
						}

						if (this.spinnerB > 6) {
							this.spinnerB = 1;
						}

						this.spinTimer = 0;
					}
					break;
				case 1:
					// Computer card pick: lastResult holds the card type chosen in turnState 9.
					// The cursor walks one row per call, scrolling after the fifth row, until the
					// highlighted card equals it, then waits three more calls before playing it.
					if (this.currentPlayer == 0) {
						break;
					}

					if (this.lastResult != this.players[this.currentPlayer]
							.getCardAt(this.cursorIndex + this.cursorOffset)) {
						++this.cursorIndex;
						if (this.cursorIndex > 4) {
							this.cursorIndex = 4;
							if (this.cursorOffset + 5 < this.maxCount) {
								++this.cursorOffset;
							}
						}

						if (this.cursorIndex > this.maxCount
								- this.cursorOffset - 1) {
							--this.cursorIndex;
						}
						break;
					}

					++this.tickCounter;
					if (this.tickCounter <= 3) {
						break;
					}

					this.turnPending = true;
					this.pendingIndex = this.cursorIndex + this.cursorOffset;
					// A devil card (2) picks a random opponent that is neither bankrupt nor the
					// player itself; turnState 9 only starts this path when an opponent with
					// action 0 outside states 1 and 4 exists.
					if (this.players[this.currentPlayer]
							.getCardAt(this.cursorIndex + this.cursorOffset) == 2) {
						do {
							this.targetPlayer = GameCanvasBase.randomUpTo(4);
						} while (this.players[this.targetPlayer].getAction() == 1
								|| this.targetPlayer == this.currentPlayer);

						this.subState = 2;
						this.cursorIndex = 0;
					} else if (this.players[this.currentPlayer]
							.getCardAt(this.cursorIndex + this.cursorOffset) == 1) {
						// A fairy card (1) cannot be played while the player is in state 1 or 4;
						// the cancel message is shown instead and turnState 3 later clears the
						// state.
						if (this.players[this.currentPlayer].getState() != 1
								&& this.players[this.currentPlayer].getState() != 4) {
							this.events.applyEventEffectDefault((byte) 1, this);
							this.turnState = 3;
						} else {
							this.errorShown = true;
							this.cursorIndex = this.currentPlayer;
							this.messageLines = font.wrapText(
									"魔鬼带给你的坏运气已由仙女的力量抵消。".toCharArray(), 86);
							this.turnState = 3;
						}
					} else {
						// Other cards apply at once; an effect that sets turnState 7 (a walk)
						// keeps it, and everything else goes to the result dialog in turnState 3.
						this.events.applyEventEffectDefault(
								(byte) this.players[this.currentPlayer]
										.getCardAt(this.cursorIndex
												+ this.cursorOffset), this);
						if (this.turnState != 7) {
							this.turnState = 3;
						}

						this.cursorIndex = 0;
					}

					this.tickCounter = 0;
					this.cursorOffset = 0;
					this.needsRedraw = false;
					break;
				case 2:
					if (this.currentPlayer == 0) {
						break;
					}

					++this.tickCounter;
					if (this.tickCounter <= 3) {
						break;
					}

					int targetSlot;
					// Converts the target seat to its place in the row of opponents, which leaves
					// out the current player. Example: current seat 1 and target 3 give place 2;
					// target 0 gives place 0. The cursor steps one place every four calls until it
					// gets there.
					if (this.targetPlayer > this.currentPlayer) {
						targetSlot = this.targetPlayer - 1;
					} else {
						targetSlot = this.targetPlayer;
					}

					if (this.cursorIndex == targetSlot) {
						int idx = 0;
						while (idx < 4) {
							if (idx == this.currentPlayer
									|| this.players[idx].getAction() == 1
									|| idx != this.targetPlayer) {
								idx++;
								continue;
							}

							// A target under a fairy state (2 or 3) cancels the devil card and
							// shows a message; otherwise the devil effect is applied to that seat.
							switch (this.players[this.targetPlayer].getState()) {
							case 2:
							case 3:
								this.errorShown = true;
								this.messageLines = font.wrapText(
										"仙女带给你的好运气已由魔鬼的力量抵消。".toCharArray(), 86);
								break;
							default:
								this.events.applyEventEffect((byte) 2, this,
										this.targetPlayer);
								break;
							}
							break;
						}

						this.turnState = 3;
					} else {
						++this.cursorIndex;
					}

					this.tickCounter = 0;
					break;
				case 4:
					if (this.currentPlayer == 0) {
						break;
					}

					// Computer sale: lastResult is the list position from pickPropertyToSell. The
					// cursor walks the 14-row list like the card pick, then the player gets what
					// takePiece returns for that position and turnState 9 decides again, so it can
					// keep selling while short of money.
					if (this.lastResult != this.players[this.currentPlayer]
							.getPropertyAt(this.cursorIndex + this.cursorOffset, this.board)) {
						++this.cursorIndex;
						if (this.cursorIndex > 13) {
							this.cursorIndex = 13;
							if (this.cursorOffset + 14 < this.maxCount) {
								++this.cursorOffset;
							}
						}

						if (this.cursorIndex > this.maxCount
								- this.cursorOffset - 1) {
							--this.cursorIndex;
						}
						break;
					}

					++this.tickCounter;
					if (this.tickCounter > 3) {
						this.players[this.currentPlayer].money += this.board
								.takePiece(this.players[this.currentPlayer],
										this.cursorOffset + this.cursorIndex);
						this.turnState = 9;
						this.tickCounter = 0;
						this.cursorIndex = 0;
						this.cursorOffset = 0;
						this.needsRedraw = false;
					}
					break;
				case 5:
					// The saved notice clears itself after ten calls; a key also ends it.
					++this.tickCounter;
					if (this.tickCounter > 10) {
						this.turnState = 0;
						this.tickCounter = 0;
					}
					break;
				default:
					break;
				}
				break;
			case 2:
				if (this.currentPlayer == 0) {
					break;
				}

				// The computer buy dialog stays up for four calls before the decision is applied.
				++this.waitCounter;
				if (this.waitCounter <= 3) {
					break;
				}

				// costChoice 0 means yes. It was preset to 1 on landing when the price exceeded
				// the balance, so the AI never buys what it cannot pay for. propertyCount is kept as the
				// count of owned cells: buying adds one, bankruptcy resets it, and the sell list
				// uses it as its length.
				if (this.costChoice == 0) {
					this.board.owners[this.players[this.currentPlayer].index] = this.players[this.currentPlayer].type;
					this.players[this.currentPlayer].propertyCount++;
					this.players[this.currentPlayer].money -= this.board
							.getBaseScore(this.players[this.currentPlayer].index);
				}

				this.turnState = 14;
				this.waitCounter = 0;
				this.needsRedraw = false;
				break;
			case 3:
				if (this.currentPlayer == 0) {
					break;
				}

				// Computer players see the card result for ten calls; player 0 confirms it with a
				// key.
				++this.tickCounter;
				if (this.tickCounter <= 10) {
					break;
				}

				this.tickCounter = 0;
				// Finishes a played card after 10 ticks. For fairy (1) and devil (2) cards, a
				// cancelled effect (errorShown) clears the affected player's state and stateTurns and
				// sends the matching elf cursor back: cursorB for state 4, cursorA for state 3.
				switch (this.players[this.currentPlayer].getCardAt(this.pendingIndex)) {
				case 1:
				case 2:
					if (this.players[this.currentPlayer].getCardAt(this.pendingIndex) == 1) {
						this.targetPlayer = this.currentPlayer;
					}

					if (this.errorShown) {
						this.errorShown = false;
						if (this.players[this.targetPlayer].getState() == 4) {
							this.board.cursorB[1] = 1;
							this.board.moveCursorB();
						} else if (this.players[this.targetPlayer].getState() == 3) {
							this.board.cursorA[1] = 1;
							this.board.moveCursorA();
						}

						this.players[this.targetPlayer].stateTurns = 0;
						this.players[this.targetPlayer].setState((byte) 0);
					}

					this.cursorIndex = 0;
					this.players[this.currentPlayer]
							.removeCardAt(this.pendingIndex);
					this.turnState = 9;
					break;
				case 6:
					// A freeze card (6) sets the walk target to the current cell, so turnState 7
					// ends at once and resolves the cell the player stands on again; extraTurn is
					// dropped.
					this.events.applyEventEffectDefault((byte) 6, this);
					this.turnState = 7;
					this.players[this.currentPlayer].targetIndex = this.players[this.currentPlayer].index;
					this.turnPending = true;
					extraTurn = false;
					this.players[this.currentPlayer]
							.removeCardAt(this.pendingIndex);
					break;
				default:
					// A release card (askedToMove) was already taken out of cards when it fired
					// on the factory cell, so it is not removed a second time.
					if (!this.askedToMove) {
						this.players[this.currentPlayer]
								.removeCardAt(this.pendingIndex);
					}

					this.turnState = 9;
					break;
				}

				// After a release card the turn ends here; otherwise turnPending blocks a second
				// card this turn.
				if (this.askedToMove) {
					this.askedToMove = false;
					this.nextTurn();
				} else if (!this.turnPending) {
					this.turnPending = true;
				}
				break;
			case 4:
				if (this.currentPlayer == 0) {
					break;
				}

				++this.hitCounter;
				// After ten calls, events 8 and 10 send the player to the factory by bus, which
				// stops 24 pixels left of the player's screen position; other events end the turn
				// through turnState 14.
				if (this.hitCounter > 10) {
					if (this.events.currentEvent != 8 && this.events.currentEvent != 10) {
						this.turnState = 14;
					} else {
						this.targetX = this.players[this.currentPlayer].posX
								- this.tileOffsetX * 22 - 24;
						this.targetY = this.players[this.currentPlayer].posY
								- this.tileOffsetY * 22;
						this.turnState = 10;
					}

					this.centerCamera(this.currentPlayer);
					this.needsRedraw = false;
					this.hitCounter = 0;
				}
				break;
			case 5:
				if (this.effectLevel < 12) {
					++this.effectLevel;
				}

				// Win animation: effectLevel climbs to 12 to reveal the drawEffects stages, and
				// frame steps through spriteFramesA for the winner's character. Each entry lasts
				// 10 / duration + 1 calls: duration 5 lets subFrame run 0, 1, 2 for three calls,
				// duration 1 gives eleven.
				if (frame < spriteFramesA[this.players[this.currentPlayer].type].length) {
					if (subFrame < 10 / frameDurationsA[this.players[this.currentPlayer].type][frame]) {
						++subFrame;
					} else {
						++frame;
						subFrame = 0;
					}
				}

				// At the end of the list the animation starts over.
				if (frame == spriteFramesA[this.players[this.currentPlayer].type].length) {
					frame = 0;
					subFrame = 0;
				}
				break;
			case 6:
				if (this.currentPlayer != 0) {
					++this.tickCounter;
					if (this.tickCounter <= 10) {
						break;
					}

					// The game is won when only player 0 remains: playerCount 1, or seat 0 alive
					// with seats 1 to 3 all bankrupt. lockedOut then hands the turn to seat 0 and
					// turnState 14 starts the win scene.
					if (playerCount == 1 || this.players[0].getAction() != 1
							&& this.players[1].getAction() == 1
							&& this.players[2].getAction() == 1
							&& this.players[3].getAction() == 1) {
						this.lockedOut = true;
					}

					if (this.lockedOut) {
						this.currentPlayer = 0;
						this.centerCamera(this.currentPlayer);
						this.centerOn(this.currentPlayer);
						this.turnState = 14;
					} else {
						this.nextTurn();
					}

					this.tickCounter = 0;
					this.needsRedraw = false;
					break;
				}

				// Player 0's own bankruptcy loops the spriteFramesB pose until a key sends the
				// host to scene 3.
				if (this.effectLevel < 12) {
					++this.effectLevel;
				}

				if (frame < spriteFramesB[this.players[this.currentPlayer].type].length) {
					if (subFrame < 10 / frameDurationsB[this.players[this.currentPlayer].type][frame]) {
						++subFrame;
					} else {
						++frame;
						subFrame = 0;
					}
				}

				if (frame == spriteFramesB[this.players[this.currentPlayer].type].length) {
					frame = 0;
					subFrame = 0;
				}
				break;
			case 7:
				// Walks the current player half a tile per call toward the next cell of the path,
				// first along x, then along y. A cell's column is cells[n] % columnCount and its
				// row cells[n] / rowCount, each times 22 pixels.
				if (this.players[this.currentPlayer].index != this.players[this.currentPlayer].targetIndex) {
					int nextCell;
					if ((nextCell = this.players[this.currentPlayer].index + 1) >= this.board.cells.length) {
						nextCell = 0;
					}

					if (this.players[this.currentPlayer].posX != this.board.cells[nextCell]
							% this.board.columnCount * 22) {
						if (this.players[this.currentPlayer].posX > this.board.cells[nextCell]
								% this.board.columnCount * 22) {
							// Action 6 is set while moving left, 5 right, 3 up and 4 down.
							this.players[this.currentPlayer].setAction((byte) 6);
							this.players[this.currentPlayer].posX -= 11;
							// scrollX moves against the walker while the view can still scroll
							// that way, so the map slides under a walker that keeps its place on
							// screen.
							if (this.tileOffsetX > 0) {
								this.scrollX += 11;
							}
						} else {
							this.players[this.currentPlayer].setAction((byte) 5);
							this.players[this.currentPlayer].posX += 11;
							if (this.tileOffsetX < 8) {
								this.scrollX -= 11;
							}
						}

						// advanceTile only acts on a whole tile; every second 11-pixel step
						// reaches one and counts as arriving at the next cell, which relies on
						// neighbouring entries of cells being one tile apart.
						this.advanceTile(this.players[this.currentPlayer].posX);
						break;
					}

					if (this.players[this.currentPlayer].posY == this.board.cells[nextCell]
							/ this.board.rowCount * 22) {
						break;
					}

					if (this.players[this.currentPlayer].posY > this.board.cells[nextCell]
							/ this.board.rowCount * 22) {
						this.players[this.currentPlayer].setAction((byte) 3);
						this.players[this.currentPlayer].posY -= 11;
						if (this.tileOffsetY > 0) {
							this.scrollY += 11;
						}
					} else {
						this.players[this.currentPlayer].setAction((byte) 4);
						this.players[this.currentPlayer].posY += 11;
						if (this.tileOffsetY < 7) {
							this.scrollY -= 11;
						}
					}

					this.advanceTile(this.players[this.currentPlayer].posY);
					break;
				}

				// Arrived: the view recentres on the player and getCellState for this player's
				// type decides the landing. The cases here are 2 (for sale), 4 (event), 8 (rent to
				// a rival), 10 (factory), 11 (upgrade), and 12 and 13 (the cells of cursorA and
				// cursorB).
				this.centerCamera(this.currentPlayer);
				this.centerOn(this.currentPlayer);
				if (this.bonusShown) {
					this.bonusShown = false;
				}

				this.players[this.currentPlayer].setAction((byte) 0);
				switch (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index)) {
				case 2:
					// Player state decides the outcome: 0 opens the buy dialog, 1 and 4 may not
					// buy, 2 and 3 get the cell free.
					switch (this.players[this.currentPlayer].getState()) {
					case 0:
						this.turnState = 2;
						if (this.players[this.currentPlayer].money
								- this.board.getBaseScore(this.players[this.currentPlayer].index) < 0) {
							this.costChoice = 1;
						} else {
							this.costChoice = 0;
						}
						break;
					case 1:
					case 4:
						// Only player 0 sees the refusal; a computer player keeps turnState 7, so
						// the count below ends its turn after six calls.
						if (this.currentPlayer == 0) {
							this.messageLines = font.wrapText(
									"魔鬼:\n你被禁止购买产业。".toCharArray(), 90);
							this.turnState = 15;
						}
						break;
					case 2:
					case 3:
						this.board.owners[this.players[this.currentPlayer].index] = this.players[this.currentPlayer].type;
						this.players[this.currentPlayer].propertyCount++;
						// The free cell is recorded like a purchase and adds to propertyCount, but
						// no money changes hands.
						if (this.currentPlayer == 0) {
							this.messageLines = font.wrapText(
									"仙女:\n免费购进产业。".toCharArray(), 90);
							this.turnState = 15;
						} else {
							this.turnState = 14;
						}
						break;
					default:
						break;
					}
					break;
				case 4:
					// The event drawn depends on the player's state; event 7 grants another turn.
					this.events.applyCardEffect(
							this.events.rollDice(this.players[this.currentPlayer].getState()),
							this.players[this.currentPlayer],
							this.currentPlayer, this.board);
					if (this.events.currentEvent == 7) {
						extraTurn = true;
					}

					this.turnState = 4;
					break;
				case 8:
					switch (this.players[this.currentPlayer].getState()) {
					case 1:
					case 4:
						// For the double-rent notice the owner is looked for among seats 1 to 3
						// only, and an owner held in the factory does not count; either way
						// turnState 8 doubles the rent for states 1 and 4.
						for (int owner = 1; owner < 4; ++owner) {
							if (this.players[owner].type == this.board.owners[this.players[this.currentPlayer].index]
									&& this.players[owner].getAction() != 2) {
								this.duplicateRent = true;
								break;
							}

							this.duplicateRent = false;
						}

						if (this.duplicateRent) {
							this.messageLines = font.wrapText(
									"魔鬼:\n支付双倍租金。".toCharArray(), 90);
							this.turnState = 15;
						} else {
							this.turnState = 8;
						}
						break;
					case 2:
					case 3:
						// A fairy state (2 or 3) skips the rent and only shows a message.
						this.messageLines = font.wrapText(
								"仙女:\n和仙女同行减免租金。".toCharArray(), 90);
						this.turnState = 15;
						break;
					default:
						this.turnState = 8;
						break;
					}
					break;
				case 10:
					// Unless protected by a fairy state, a held release card (type 7) is used up
					// and replaces the trip; without one the bus comes to take the player to the
					// factory.
					if (this.players[this.currentPlayer].getState() != 2
							&& this.players[this.currentPlayer].getState() != 3) {
						this.askedToMove = false;

						int cardIdx = 0;
						while (cardIdx < this.players[this.currentPlayer].cards.size()) {
							if (Integer.parseInt(this.players[this.currentPlayer].cards
									.elementAt(cardIdx).toString()) != 7) {
								cardIdx++;
								continue;
							}

							this.askedToMove = true;
							this.events.applyEventEffectDefault((byte) 7, this);
							this.pendingIndex = this.players[this.currentPlayer].cards
									.indexOf(this.players[this.currentPlayer].cards
											.elementAt(cardIdx).toString()) + 1;
							this.players[this.currentPlayer].cards
									.removeElementAt(cardIdx);
							break;
						}

						if (this.askedToMove) {
							this.turnState = 3;
						} else {
							this.targetX = this.players[this.currentPlayer].posX
									- this.tileOffsetX * 22 - 24;
							this.targetY = this.players[this.currentPlayer].posY
									- this.tileOffsetY * 22;
							this.turnState = 10;
							this.centerCamera(this.currentPlayer);
						}
					} else if (this.currentPlayer == 0) {
						// A protected computer player stays in turnState 7 and the count below
						// ends its turn.
						this.messageLines = font.wrapText(
								"仙女:\n免除糖果工厂的劳役之苦。".toCharArray(), 90);
						this.turnState = 15;
					}
					break;
				case 11:
					switch (this.players[this.currentPlayer].getState()) {
					case 0:
						// Level 4 is the top, so a full cell just ends the turn; otherwise the
						// upgrade dialog opens with costChoice preset to 1 when the price is not
						// affordable.
						if (this.board.cellLevels[this.players[this.currentPlayer].index] != 4) {
							this.turnState = 11;
							if (this.players[this.currentPlayer].money
									- this.board.getScoreByTier(this.players[this.currentPlayer].index) < 0) {
								this.costChoice = 1;
							} else {
								this.costChoice = 0;
							}
						} else {
							this.turnState = 14;
						}
						break;
					case 1:
					case 4:
						if (this.board.cellLevels[this.players[this.currentPlayer].index] != 4
								&& this.currentPlayer == 0) {
							this.messageLines = font.wrapText(
									"魔鬼:\n禁止升级你的产业。".toCharArray(), 90);
							this.turnState = 15;
						}
						break;
					case 2:
					case 3:
						// A fairy state upgrades for free, capped at level 4.
						if (this.board.cellLevels[this.players[this.currentPlayer].index] != 4) {
							this.board.cellLevels[this.players[this.currentPlayer].index]++;
						}

						if (this.currentPlayer == 0) {
							this.messageLines = font.wrapText(
									"仙女:\n免费升级产业。".toCharArray(), 90);
							this.turnState = 15;
						} else {
							this.turnState = 14;
						}
						break;
					default:
						break;
					}
					break;
				case 12:
					// Landing on cursorA's cell puts the player in state 3 unless a devil state (1
					// or 4) cancels it; cursorA[1] is set to 1 when cursorA[0] holds this cell's
					// tile number. Case 13 mirrors it with state 4 and cursorB.
					if (this.players[this.currentPlayer].getState() != 1
							&& this.players[this.currentPlayer].getState() != 4) {
						this.players[this.currentPlayer].setState((byte) 3);
						if (this.board.cursorA[0] == this.board.cells[this.players[this.currentPlayer].index]) {
							this.board.cursorA[1] = 1;
						}

						this.turnState = 12;
					} else {
						// Cancelled: errorShown makes turnState 15 clear the player's state and
						// move the cursor on.
						this.errorShown = true;
						this.messageLines = font.wrapText(
								"魔鬼带给你的坏运气已由仙女的力量抵消。".toCharArray(), 90);
						this.turnState = 15;
					}
					break;
				case 13:
					if (this.players[this.currentPlayer].getState() != 2
							&& this.players[this.currentPlayer].getState() != 3) {
						this.players[this.currentPlayer].setState((byte) 4);
						if (this.board.cursorB[0] == this.board.cells[this.players[this.currentPlayer].index]) {
							this.board.cursorB[1] = 1;
						}

						this.turnState = 13;
					} else {
						this.errorShown = true;
						this.messageLines = font.wrapText(
								"仙女带给你的好运气已由魔鬼的力量抵消。".toCharArray(), 90);
						this.turnState = 15;
					}
					break;
				default:
					break;
				}

				// The condition holds exactly when errorShown is set and the player is seat 0, who
				// confirms the message by key.
				if (this.errorShown && (this.currentPlayer == 0 || !this.errorShown)) {
					break;
				}

				// Only a landing that left turnState at 7, such as a cell with no case above or a
				// refused action, counts here; after six such calls the turn ends.
				if (this.turnState == 7) {
					++this.stepCounter;
				}

				if (this.stepCounter <= 5) {
					break;
				}

				if (this.errorShown) {
					this.errorShown = false;
					this.players[this.currentPlayer].stateTurns = 0;
					this.players[this.currentPlayer].setState((byte) 0);
					if (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index) == 13) {
						this.board.cursorB[1] = 1;
						this.board.moveCursorB();
					} else {
						this.board.cursorA[1] = 1;
						this.board.moveCursorA();
					}
				}

				this.nextTurn();
				this.stepCounter = 0;
				break;
			case 8:
				// The rent is shown for eleven calls before money moves.
				++this.rentCounter;
				if (this.rentCounter < 6) {
					++this.hitFlicker;
				}

				if (this.rentCounter <= 10) {
					break;
				}

				this.rentCounter = 0;
				int rent;
				// Devil states 1 and 4 pay double. Example: a cell score of 120 costs 240.
				if (this.players[this.currentPlayer].getState() != 1
						&& this.players[this.currentPlayer].getState() != 4) {
					rent = this.board.getCellScore(this.players[this.currentPlayer].index);
				} else {
					rent = this.board.getCellScore(this.players[this.currentPlayer].index) * 2;
				}

				int owner;
				// An owner held in the factory collects nothing.
				for (owner = 0; owner < 4; ++owner) {
					if (this.players[owner].type == this.board.owners[this.players[this.currentPlayer].index]
							&& this.players[owner].getAction() == 2) {
						rent = 0;
						break;
					}
				}

				this.players[this.currentPlayer].money -= rent;

				// The rent goes to the first other seat whose type owns the cell; the payer's
				// money may go below zero, which nextTurn turns into bankruptcy.
				for (owner = 0; owner < 4; ++owner) {
					if (owner != this.currentPlayer
							&& this.board.owners[this.players[this.currentPlayer].index] == this.players[owner].type) {
						this.players[owner].money += rent;
						break;
					}
				}

				this.needsRedraw = false;
				this.hitFlicker = 0;
				this.nextTurn();
				break;
			case 9:
				// Computer turn start, after three calls: a player in the factory shows the
				// notice; otherwise it plays a card if pickCard offers one and none was played,
				// sells when below 300 and pickPropertyToSell finds a cell, and otherwise rolls.
				this.centerCamera(this.currentPlayer);
				this.centerOn(this.currentPlayer);
				++this.stepCounter;
				if (this.stepCounter <= 2) {
					break;
				}

				if (this.players[this.currentPlayer].getAction() != 2) {
					this.cursorIndex = 0;
					this.cursorOffset = 0;
					this.lastResult = this.players[this.currentPlayer].pickCard(this.board);
					if (this.lastResult != -1 && !this.turnPending) {
						boolean hasTarget = false;
						// A devil card needs an opponent with action 0 that is not in state 1 or
						// 4. Without one, turnPending is set and nothing else happens, so the next
						// call skips cards and goes on to selling or rolling.
						if (this.lastResult == 2) {
							for (int idx = 0; idx < 4; ++idx) {
								if (this.currentPlayer != idx
										&& this.players[idx].getState() != 1
										&& this.players[idx].getState() != 4
										&& this.players[idx].getAction() == 0) {
									hasTarget = true;
								}
							}
						}

						if (!hasTarget && this.lastResult == 2) {
							this.turnPending = true;
						} else {
							// maxCount bounds the card cursor in subState 1.
							this.maxCount = this.players[this.currentPlayer].countCards();
							this.turnState = 1;
							this.subState = 1;
						}
					} else if (this.players[this.currentPlayer].money < 300
							&& this.players[this.currentPlayer].pickPropertyToSell(this.board) != -1) {
						this.lastResult = this.players[this.currentPlayer].pickPropertyToSell(this.board);
						this.maxCount = this.players[this.currentPlayer].propertyCount;
						this.turnState = 1;
						this.subState = 4;
					} else {
						this.dieA = GameCanvasBase.randomUpTo(6) + 1;
						this.dieB = GameCanvasBase.randomUpTo(6) + 1;
						this.turnState = 1;
						this.subState = 0;
					}
				} else {
					this.turnState = 16;
				}

				this.stepCounter = 0;
				break;
			case 10:
			case 18:
				// Bus trip in both directions: turnState 10 takes the player into the factory, 18
				// brings a held player back out. busFrame cycles 0..3 while the bus is moving and
				// stops once it has arrived.
				if (!this.arrived) {
					if (this.busFrame > 0 && this.busFrame >= 3) {
						this.busFrame = 0;
					} else {
						++this.busFrame;
					}
				}

				// The bus moves right 6 pixels per call and steps back 4 when a step passes
				// targetX.
				if (this.animX < this.targetX) {
					this.animX += 6;
					if (this.animX > this.targetX) {
						this.animX -= 4;
					}
				} else if (this.animX == this.targetX) {
					// On arrival, turnState 10 puts the player on the factory goal cell with
					// action 2 and factoryTurns 3 (see nextTurn). turnState 18 releases the player with
					// action 0.
					if (this.arrivalWait == 0) {
						this.arrived = true;
						this.busFrame = 0;
						if (this.turnState == 10) {
							this.players[this.currentPlayer].posX = this.board.goalX;
							this.players[this.currentPlayer].posY = this.board.goalY;
							this.players[this.currentPlayer].index = this.board.goalCell;
							this.players[this.currentPlayer].setAction((byte) 2);
							this.players[this.currentPlayer].factoryTurns = 3;
						} else {
							this.players[this.currentPlayer].setAction((byte) 0);
						}
					}

					// A computer player waits eleven calls at the stop. For player 0 arrivalWait
					// stays 0, so the arrival block above runs again each call until the key
					// handler sets it to 11. Either way animX then moves one pixel past the target
					// and the next calls drive the bus off the right edge.
					if (this.currentPlayer != 0) {
						if (this.arrivalWait > 10) {
							this.arrivalWait = 0;
							this.arrived = false;
							++this.animX;
							this.keyHeld = false;
						} else {
							++this.arrivalWait;
						}
					} else if (this.arrivalWait > 10) {
						this.arrivalWait = 0;
						this.arrived = false;
						++this.animX;
						this.keyHeld = false;
					}
				} else if (this.animX < 176) {
					this.animX += 6;
				} else {
					// Off screen, the bus resets; a player brought back (18) gets a normal turn at
					// once, the free cursor for seat 0 and turnState 9 for others, while a trip in
					// (10) ends the turn.
					this.animX = -68;
					if (this.turnState == 18) {
						if (this.currentPlayer == 0) {
							this.turnState = 0;
						} else {
							this.turnState = 9;
						}
					} else {
						this.nextTurn();
					}
				}
				break;
			case 11:
				if (this.currentPlayer == 0) {
					break;
				}

				// Computer upgrade decision after ten calls; costChoice 0 pays getScoreByTier and
				// raises the level by one.
				++this.waitCounter;
				if (this.waitCounter <= 10) {
					break;
				}

				if (this.costChoice == 0) {
					this.players[this.currentPlayer].money -= this.board
							.getScoreByTier(this.players[this.currentPlayer].index);
					this.board.cellLevels[this.players[this.currentPlayer].index]++;
				}

				this.turnState = 14;
				this.waitCounter = 0;
				this.needsRedraw = false;
				break;
			case 12:
			case 13:
			case 16:
				if (this.currentPlayer == 0) {
					break;
				}

				// Computer players read these notices for fifty calls; player 0 closes them by
				// key.
				++this.tickCounter;
				if (this.tickCounter > 50) {
					this.tickCounter = 0;
					this.nextTurn();
				}
				break;
			case 14:
				++this.stepCounter;
				if (this.stepCounter <= 2) {
					break;
				}

				// Runs three calls after the step that set it. lockedOut starts the win scene;
				// sellPending makes the player bankrupt: action 1, no properties, one fewer active
				// seat, and every cell of its type returned unowned at level 1 before turnState 6
				// shows the result.
				if (this.lockedOut) {
					this.lockedOut = false;
					this.needsRedraw = false;
					SoundManager.releaseAll();
					SoundManager.playSound(4, false);
					this.turnState = 5;
				} else if (this.sellPending) {
					this.needsRedraw = false;
					if (this.players[this.currentPlayer].getState() == 4) {
						this.board.moveCursorB();
					}

					this.players[this.currentPlayer].setAction((byte) 1);
					this.players[this.currentPlayer].propertyCount = 0;
					--playerCount;

					for (int cell = 0; cell < this.board.owners.length; ++cell) {
						if (this.board.owners[cell] == this.players[this.currentPlayer].type) {
							this.board.owners[cell] = -1;
							this.board.cellLevels[cell] = 1;
						}
					}

					this.sellPending = false;
					if (this.currentPlayer == 0) {
						SoundManager.releaseAll();
						SoundManager.playSound(5, false);
					}

					this.turnState = 6;
				} else {
					this.nextTurn();
				}

				this.stepCounter = 0;
				break;
			case 15:
				if (this.currentPlayer == 0) {
					break;
				}

				// Computer players see the message for ten calls, then get the same three outcomes
				// as the key path: a cancelled effect clears the player's state and moves the
				// cursor of the cell it stands on, a pending double rent is charged in turnState
				// 8, and anything else ends the turn.
				++this.tickCounter;
				if (this.tickCounter <= 10) {
					break;
				}

				this.tickCounter = 0;
				this.stepCounter = 0;
				if (this.errorShown) {
					this.players[this.currentPlayer].stateTurns = 0;
					this.players[this.currentPlayer].setState((byte) 0);
					if (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index) == 13) {
						this.board.cursorB[1] = 1;
						this.board.moveCursorB();
					} else if (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index) == 12) {
						this.board.cursorA[1] = 1;
						this.board.moveCursorA();
					}

					this.errorShown = false;
					this.nextTurn();
				} else if (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index) == 8) {
					if (this.duplicateRent) {
						this.turnState = 8;
						this.duplicateRent = false;
					} else {
						this.nextTurn();
					}
				} else {
					this.nextTurn();
				}
				break;
			default:
				break;
			}
			break;
		case 4:
			// Intro race: runFrame cycles 0..4 to animate the runners, which each move by their
			// own speed per call. When runner 0 reaches x 66 the curtain starts closing, and once
			// it is shut updateTransition opens the board.
			if (this.runFrame < 4) {
				++this.runFrame;
			} else {
				this.runFrame = 0;
			}

			for (int runner = 0; runner < this.runnerX.length; ++runner) {
				this.runnerX[runner] += this.runnerSpeed[runner];
			}

			if (this.runnerX[0] >= 66) {
				if (this.transitionType == 0) {
					this.setTransition((byte) 2);
				}

				this.updateTransition();
			}
			break;
		case 5:
			// Ending scene: the winner animates as in turnState 5, the marquee scrolls and five
			// sparkles fall.
			if (frame < spriteFramesA[this.players[this.currentPlayer].type].length) {
				if (subFrame < 10 / frameDurationsA[this.players[this.currentPlayer].type][frame]) {
					++subFrame;
				} else {
					++frame;
					subFrame = 0;
				}
			}

			if (frame == spriteFramesA[this.players[this.currentPlayer].type].length) {
				frame = 0;
				subFrame = 0;
			}

			for (int slot = 0; slot < this.marqueeX.length; ++slot) {
				// Slot 1 starts moving once the end of slot 0's text passes x 58. When slot 0's
				// text has left the left edge, slot 1's position and state move into slot 0 and
				// slot 1 waits again at x 176, so the text repeats with a gap.
				switch (this.marqueeState[slot]) {
				case 0:
					if (this.marqueeX[slot - 1] + this.marqueeWidth < 58) {
						this.marqueeState[slot] = 1;
					}
					break;
				case 1:
					if (this.marqueeX[slot] + this.marqueeWidth < 0) {
						this.marqueeState[slot] = this.marqueeState[slot + 1];
						this.marqueeX[slot] = this.marqueeX[slot + 1];
						this.marqueeState[slot + 1] = 0;
						this.marqueeX[slot + 1] = 176;
					} else {
						this.marqueeX[slot] -= 4;
					}
					break;
				default:
					break;
				}
			}

			for (int sparkle = 0; sparkle < this.sparkleState.length; ++sparkle) {
				// A free sparkle (state 0) respawns with a random kind, an x offset by 20 and
				// bounded by 140 minus its width, a start just above the top and a fall speed
				// offset by 15; only a spawn made while sparkleCount is 1 gets a start delay. A
				// falling sparkle frees itself once it reaches 178 minus its height.
				switch (this.sparkleState[sparkle]) {
				case 0:
					this.sparkleState[sparkle] = 1;
					this.sparkleKind[sparkle] = GameCanvasBase.randomUpTo(5);
					this.sparkleX[sparkle] = 20 + GameCanvasBase
							.randomUpTo(140 - this.sparkleInfo[this.sparkleKind[sparkle]][0]);
					this.sparkleY[sparkle] = -this.sparkleInfo[this.sparkleKind[sparkle]][1];
					if (this.sparkleCount == 1) {
						this.sparkleDelay[sparkle] = 5 + GameCanvasBase.randomUpTo(40);
					} else {
						this.sparkleDelay[sparkle] = 0;
					}

					++this.sparkleCount;
					this.sparkleSpeed[sparkle] = 15 + GameCanvasBase.randomUpTo(4);
					break;
				case 1:
					if (this.sparkleDelay[sparkle] == 0) {
						if (this.sparkleY[sparkle] >= 178 - this.sparkleInfo[this.sparkleKind[sparkle]][1]) {
							this.sparkleState[sparkle] = 0;
							--this.sparkleCount;
						} else {
							this.sparkleY[sparkle] += this.sparkleSpeed[sparkle];
						}
					} else {
						--this.sparkleDelay[sparkle];
					}
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called after each 11-pixel step of a walk with the coordinate that changed; only a whole
	 * tile (a multiple of 22) counts. It moves index on, wraps past the last cell with a 200
	 * bonus, turns a full 22 of scroll into a tile offset step, clamps the offsets and puts the
	 * cursor on the walker.
	 */
	private void advanceTile(int position) {
		if (position % 22 == 0) {
			++this.players[this.currentPlayer].index;
			if (this.players[this.currentPlayer].index >= this.board.cells.length) {
				this.players[this.currentPlayer].index = 0;
				this.players[this.currentPlayer].money += 200;
				this.bonusShown = true;
			}

			// Example: walking right from posX 88 with tileOffsetX 0 makes scrollX -11 then -22
			// while posX reaches 110; here tileOffsetX becomes 1 and cameraX 110 - 22 = 88, so the
			// walker is drawn where it started.
			if (this.scrollX == 22) {
				--this.tileOffsetX;
			} else if (this.scrollX == -22) {
				++this.tileOffsetX;
			}

			if (this.scrollY == 22) {
				--this.tileOffsetY;
			} else if (this.scrollY == -22) {
				++this.tileOffsetY;
			}

			if (this.tileOffsetX < 0) {
				this.tileOffsetX = 0;
			} else if (this.tileOffsetX > 8) {
				this.tileOffsetX = 8;
			}

			if (this.tileOffsetY < 0) {
				this.tileOffsetY = 0;
			} else if (this.tileOffsetY > 7) {
				this.tileOffsetY = 7;
			}

			this.scrollX = 0;
			this.scrollY = 0;
			this.cameraX = this.players[this.currentPlayer].posX - this.tileOffsetX * 22;
			this.cameraY = this.players[this.currentPlayer].posY - this.tileOffsetY * 22;
		}

	}

	/**
	 * Kind 1 starts opening from a zero-size curtain at the centre point (88, 104), kind 2 starts
	 * closing from full size, and kind 0 only records that no transition runs; updateTransition
	 * grows or shrinks the curtain from here.
	 */
	private void setTransition(byte kind) {
		switch (kind) {
		case 1:
			this.curtainX = 88;
			this.curtainY = 104;
			this.curtainWidth = 0;
			this.curtainHeight = 0;
			break;
		case 2:
			this.curtainX = 0;
			this.curtainY = 0;
			this.curtainWidth = 176;
			this.curtainHeight = 176;
			break;
		default:
			break;
		}

		this.transitionType = kind;
	}

	/**
	 * Ends the current player's turn and picks who acts next. A negative balance (money) is
	 * handled first: it sets sellPending and routes to turnState 14, which processes the
	 * bankruptcy and calls back here, so the turn does not move on until that is done. While
	 * extraTurn is set the same player goes again; it is cleared first if that player is held in
	 * the factory (action 2) or bankrupt (action 1).
	 */
	public final void nextTurn() {
		if ((this.players[this.currentPlayer].getAction() == 2 || this.players[this.currentPlayer].getAction() == 1)
				&& extraTurn) {
			extraTurn = false;
		}

		if (this.players[this.currentPlayer].money < 0
				&& this.players[this.currentPlayer].getAction() != 1) {
			this.sellPending = true;
			this.turnState = 14;
			return;
		}

		if (!extraTurn) {
			// Advances to the next seat, wrapping 3 to 0 and skipping bankrupt players (action 1).
			do {
				++this.currentPlayer;
				if (this.currentPlayer < 0) {
					this.currentPlayer = 3;
				} else if (this.currentPlayer > 3) {
					this.currentPlayer = 0;
				}
			} while (this.players[this.currentPlayer].getAction() == 1);

			// Status countdown at the start of each turn. stateTurns counts down while a state is
			// active, and on the turn after it reaches 0 the state returns to 0. Example: stateTurns 2
			// gives turns that see 1, then 0, then the state is cleared.
			if (this.players[this.currentPlayer].getState() != 0
					&& this.players[this.currentPlayer].stateTurns != 0) {
				--this.players[this.currentPlayer].stateTurns;
			} else if (this.players[this.currentPlayer].stateTurns == 0
					&& this.players[this.currentPlayer].getState() != 0) {
				this.players[this.currentPlayer].setState((byte) 0);
			}

			// The new player may play a card again.
			if (this.turnPending) {
				this.turnPending = false;
			}
		}

		// Factory hold: factoryTurns counts the turns still to skip. Arrival sets factoryTurns to
		// 3, so the next three turns only decrement it (3→2→1→0) and the fourth sends the bus
		// (turnState 18) to take the player out. turnState 16 shows factoryTurns + 1 as the turns
		// left, counting the current one.
		if (this.currentPlayer == 0) {
			if (this.players[this.currentPlayer].factoryTurns == 0
					&& this.players[this.currentPlayer].getAction() == 2) {
				// The returning bus stops at x 108 on the goal row.
				this.targetX = 108;
				this.targetY = this.board.goalY;
				this.turnState = 18;
			} else {
				if (this.players[this.currentPlayer].factoryTurns != 0
						&& this.players[this.currentPlayer].getAction() == 2) {
					--this.players[this.currentPlayer].factoryTurns;
				}

				// Player 0's turn opens on the free cursor (turnState 0) and waits for keys; a
				// computer turn opens at turnState 9 below.
				this.turnState = 0;
			}

			this.centerCamera(this.currentPlayer);
			this.centerOn(this.currentPlayer);
			return;
		}

		if (this.players[this.currentPlayer].factoryTurns == 0
				&& this.players[this.currentPlayer].getAction() == 2) {
			this.targetX = 108;
			this.targetY = this.board.goalY;
			this.turnState = 18;
		} else {
			if (this.players[this.currentPlayer].factoryTurns != 0
					&& this.players[this.currentPlayer].getAction() == 2) {
				--this.players[this.currentPlayer].factoryTurns;
			}

			this.turnState = 9;
		}

		this.centerCamera(this.currentPlayer);
		this.centerOn(this.currentPlayer);
	}

	/**
	 * Puts the cursor on a player's screen position; it needs tileOffsetX and tileOffsetY already
	 * set, which is why callers run centerCamera first. A bankrupt player leaves the cursor where
	 * it was.
	 */
	public final void centerOn(int playerIdx) {
		if (this.players[playerIdx].getAction() != 1) {
			this.cameraX = this.players[playerIdx].posX - this.tileOffsetX * 22;
			this.cameraY = this.players[playerIdx].posY - this.tileOffsetY * 22;
		}

	}

	/**
	 * Scrolls by whole tiles so the player sits near the screen centre (88, 104), clamped to the
	 * board's scroll range. Example: posX 264 gives (264 - 88) / 22 = 8; posX 100 gives 12 / 22 =
	 * 0; any posX of 88 or less gives 0.
	 */
	public final void centerCamera(int playerIdx) {
		if (this.players[playerIdx].posX - 88 > 0) {
			this.tileOffsetX = (this.players[playerIdx].posX - 88) / 22;
			if (this.tileOffsetX > 8) {
				this.tileOffsetX = 8;
			}
		} else {
			this.tileOffsetX = 0;
		}

		if (this.players[playerIdx].posY - 104 > 0) {
			this.tileOffsetY = (this.players[playerIdx].posY - 104) / 22;
			if (this.tileOffsetY > 7) {
				this.tileOffsetY = 7;
			}
		} else {
			this.tileOffsetY = 0;
		}

	}

	/**
	 * Writes everything startGame reads back: stage, owners, levels, characters and both elf
	 * cursors.
	 */
	public final void saveGame() {
		this.save.setStage((byte) this.board.level);
		this.save.saveStage();
		this.save.saveLandOwners(this.board.owners);
		this.save.saveLandLevels(this.board.cellLevels);
		this.save.saveCharacters(this.players);
		this.save.saveElfs(this.board.cursorA, this.board.cursorB);
	}

	/**
	 * Rebuilds a saved game. The board is created first so the loaded characters can be placed on
	 * it; after the assignments board.owners and board.cellLevels refer to the same arrays as the
	 * save's fields. playerCount counts the seats that are not bankrupt.
	 */
	public final void startGame() {
		this.board = new LevelBoard(this.save.getStage());
		this.save.loadLandOwners();
		this.save.loadLandLevels();
		this.board.cellLevels = this.save.landLevels;
		this.board.owners = this.save.landOwners;
		this.save.loadElfs(this.board.cursorA, this.board.cursorB);
		this.events = new EventCard();
		this.players = this.save.loadCharacters(this.board);
		playerCount = 0;
		for (int idx = 0; idx < 4; ++idx) {
			if (this.players[idx].getAction() != 1) {
				++playerCount;
			}
		}
		this.currentPlayer = 0;
		this.centerCamera(this.currentPlayer);
		this.centerOn(this.currentPlayer);
		SoundManager.releaseAll();
		SoundManager.playSound(this.board.level + 1, true);
		this.screenState = 2;
		this.turnState = 0;
	}

	/**
	 * Starts the next level with fresh Troops of the same characters. Each type is read from
	 * previous[slot] before players[slot] is replaced, so previous may be this.players itself, as
	 * the callers pass.
	 */
	public final void newGame(int level, Troop[] previous) {
		this.board = new LevelBoard(level + 1);
		for (int slot = 0; slot < 4; ++slot) {
			this.players[slot] = new Troop(previous[slot].type);
			this.players[slot].placeOnBoard(this.board);
		}

		playerCount = 4;
		this.currentPlayer = 0;
		this.centerCamera(this.currentPlayer);
		this.centerOn(this.currentPlayer);
		SoundManager.releaseAll();
		SoundManager.playSound(this.board.level + 1, true);
		this.screenState = 2;
		this.turnState = 0;
	}

	private void updateTitleExit() {
		SoundManager.releaseAll();
		SoundManager.playSound(0, true);
		this.host.setScene((byte) 3);
	}

	public final void setImages(ImageRenderer gfx) {
		switch (this.screenState) {
		case 0:
		case 4:
			gfx.drawImage(8, 0, 0);
			gfx.setClipRect(0, 0, 176, 208);
			gfx.setColor(16772563);
			gfx.fillRect(0, 55, 176, 153);
			// The mode strip in image 11 holds one 56-pixel band per mode; selectedMode shifts the
			// source up by that much.
			gfx.drawImageInClip(11, 24, 66, 128, 56, 0, 0 - this.selectedMode * 56);
			switch (this.selectedMode) {
			case 0:
				gfx.drawImageInClip(48, 48, 108, 80, 17, 0, 0);
				break;
			case 1:
				gfx.drawImageInClip(48, 35, 108, 105, 17, 0, -17);
				break;
			case 2:
				gfx.drawImageInClip(48, 19, 106, 137, 19, 0, -34);
				break;
			default:
				break;
			}

			gfx.drawImageInClip(13, 81, 51, 14, 11, 0, 0);
			gfx.drawAlignedImage(13, 81, 126, 14, 11, 0, 0, 2);
			String label = null;

			// One runner per active seat; on the selection screen runnerX is seeded to 26 + slot *
			// 34 so the intro race starts where the portraits stood. Types 0 and 1 are 33 pixels
			// tall at y 153 and types 2 to 4 22 pixels tall at y 164, so all stand on y 186;
			// running alternates two frames on runFrame's parity.
			for (int slot = 0; slot < playerCount; ++slot) {
				switch (slot) {
				case 0:
					label = " 玩家";
					break;
				case 1:
					label = "对手1";
					break;
				case 2:
					label = "对手2";
					break;
				case 3:
					label = "对手3";
					break;
				default:
					break;
				}

				if (this.screenState == 4) {
					switch (this.runFrame) {
					case 1:
						gfx.drawImageInClip(34, this.runnerX[slot] - 4 - 6, 179, 6, 8, -8, 0);
						break;
					case 2:
						gfx.drawImageInClip(34, this.runnerX[slot] - 4 - 6, 179, 6, 8, -8, 0);
						gfx.drawImageInClip(34, this.runnerX[slot] - 14 - 8, 178, 8, 8, 0, 0);
						break;
					case 3:
						gfx.drawImageInClip(34, this.runnerX[slot] - 14 - 8, 178, 8, 8, 0, 0);
						break;
					default:
						break;
					}
				}

				switch (this.players[slot].type) {
				case 0:
					if (this.screenState == 0) {
						gfx.drawImageInClip(43, 26 + slot * 34, 153, 22, 33, 0, 0);
						this.runnerX[slot] = 26 + slot * 34;
					} else {
						gfx.drawAlignedImage(43, this.runnerX[slot], 153, 22, 33, 0,
								-165 - (this.runFrame % 2 == 0 ? 0 : 33), 1);
					}

					font.drawText(gfx, this.runnerX[slot] + (22 - font.stringWidth(label)) / 2,
							153 - (3 + font.getLineHeight()), label);
					break;
				case 1:
					if (this.screenState == 0) {
						gfx.drawImageInClip(44, 26 + slot * 34, 153, 22, 33, 0, 0);
						this.runnerX[slot] = 26 + slot * 34;
					} else {
						gfx.drawAlignedImage(44, this.runnerX[slot], 153, 22, 33, 0,
								-165 - (this.runFrame % 2 == 0 ? 0 : 33), 1);
					}

					font.drawText(gfx, this.runnerX[slot] + (22 - font.stringWidth(label)) / 2,
							153 - (3 + font.getLineHeight()), label);
					break;
				case 2:
					if (this.screenState == 0) {
						gfx.drawImageInClip(45, 26 + slot * 34, 164, 22, 22, 0, 0);
						this.runnerX[slot] = 26 + slot * 34;
					} else {
						gfx.drawAlignedImage(45, this.runnerX[slot], 164, 22, 22, 0,
								-110 - (this.runFrame % 2 == 0 ? 0 : 22), 1);
					}

					font.drawText(gfx, this.runnerX[slot] + (22 - font.stringWidth(label)) / 2,
							164 - (3 + font.getLineHeight()), label);
					break;
				case 3:
					if (this.screenState == 0) {
						gfx.drawImageInClip(46, 26 + slot * 34, 164, 22, 22, 0, 0);
						this.runnerX[slot] = 26 + slot * 34;
					} else {
						gfx.drawAlignedImage(46, this.runnerX[slot], 164, 22, 22, 0,
								-110 - (this.runFrame % 2 == 0 ? 0 : 22), 1);
					}

					font.drawText(gfx, this.runnerX[slot] + (22 - font.stringWidth(label)) / 2,
							164 - (3 + font.getLineHeight()), label);
					break;
				case 4:
					if (this.screenState == 0) {
						gfx.drawImageInClip(47, 26 + slot * 34, 164, 22, 22, 0, 0);
						this.runnerX[slot] = 26 + slot * 34;
					} else {
						gfx.drawAlignedImage(47, this.runnerX[slot], 164, 22, 22, 0,
								-110 - (this.runFrame % 2 == 0 ? 0 : 22), 1);
					}

					font.drawText(gfx, this.runnerX[slot] + (22 - font.stringWidth(label)) / 2,
							164 - (3 + font.getLineHeight()), label);
					break;
				default:
					break;
				}
			}

			// Lock labels follow save.subStage: at 1 modes 1 and 2 show locked, at 2 only mode 2.
			if (this.save.subStage == 1) {
				if (this.selectedMode != 0) {
					font.drawText(gfx, 24 + (128 - font.stringWidth("锁定")) / 2, 66 + (56 - font.getLineHeight()) / 2, "锁定");
				}
			} else if (this.save.subStage == 2 && this.selectedMode == 2) {
				font.drawText(gfx, 24 + (128 - font.stringWidth("锁定")) / 2, 66 + (56 - font.getLineHeight()) / 2, "锁定");
			}

			if (this.screenState == 0) {
				this.drawSoftKeys(gfx, "选择", "返回");
			}

			this.drawFrame(gfx);
			return;
		case 1:
			gfx.drawImage(9, 0, 0);
			switch (this.selectedSlot) {
			case 0:
				gfx.drawImageInClip(10, 10, 30, 48, 17, 0, -16);
				gfx.drawAlignedImage(13, 30, 47, 18, 19, -14, 0, 1);
				break;
			case 1:
				gfx.drawImageInClip(10, 120, 30, 46, 17, -48, -16);
				gfx.drawImageInClip(13, 132, 47, 18, 19, -14, 0);
				break;
			case 2:
				gfx.drawImageInClip(10, 3, 97, 35, 16, 0, 0);
				gfx.drawAlignedImage(13, 16, 114, 18, 19, -14, 0, 1);
				break;
			case 3:
				gfx.drawImageInClip(10, 78, 91, 23, 16, -71, 0);
				gfx.drawImageInClip(13, 80, 109, 18, 19, -14, 0);
				break;
			case 4:
				gfx.drawImageInClip(10, 137, 92, 36, 16, -35, 0);
				gfx.drawImageInClip(13, 142, 110, 18, 19, -14, 0);
				break;
			default:
				break;
			}

			this.drawSoftKeys(gfx, "选择", "返回");
			this.drawFrame(gfx);
			return;
		case 2:
			switch (this.turnState) {
			// Board views draw the map, the cursor, then the players. The current player is drawn
			// last so it is on top; players held in the factory and those outside the 176 by 208
			// view are skipped.
			case 0:
			case 5:
			case 6:
			case 9:
			case 10:
			case 14:
			case 18:
				this.drawMap(gfx);
				gfx.drawImage(15, this.cameraX, this.cameraY);

				for (int idx = 0; idx < 4; ++idx) {
					if (LevelBoard.rectsOverlap(this.players[idx].posX, this.players[idx].posY, 22, 22,
							this.tileOffsetX * 22, this.tileOffsetY * 22, 176, 208)
							&& idx != this.currentPlayer
							&& this.players[idx].getAction() != 2) {
						this.players[idx].draw(gfx, this.players[idx].posX - this.tileOffsetX * 22,
								this.players[idx].posY - this.tileOffsetY * 22);
					}
				}

				if (this.players[this.currentPlayer].getAction() != 2
						&& LevelBoard.rectsOverlap(this.players[this.currentPlayer].posX,
								this.players[this.currentPlayer].posY, 22, 22,
								this.tileOffsetX * 22, this.tileOffsetY * 22, 176, 208)) {
					this.players[this.currentPlayer].draw(gfx,
							this.players[this.currentPlayer].posX - this.tileOffsetX * 22,
							this.players[this.currentPlayer].posY - this.tileOffsetY * 22);
				}

				if (this.turnState == 10 || this.turnState == 18) {
					gfx.drawImageInClip(33, this.animX, this.targetY + 11, 69, 9, 0, -36);
					// The bus body moves by busFrame pixels, frame 3 drawn like frame 1, and image
					// 34 pieces trail it for frames 1 to 3.
					gfx.drawImageInClip(33, this.animX, this.targetY - 20 + (this.busFrame == 3 ? 1 : this.busFrame), 68, 36, 0, 0);
					switch (this.busFrame) {
					case 1:
						gfx.drawImageInClip(34, this.animX - 4 - 6, this.targetY + 9, 6, 8, -8, 0);
						break;
					case 2:
						gfx.drawImageInClip(34, this.animX - 4 - 6, this.targetY + 9, 6, 8, -8, 0);
						gfx.drawImageInClip(34, this.animX - 14 - 8, this.targetY + 9, 8, 8, 0, 0);
						break;
					case 3:
						gfx.drawImageInClip(34, this.animX - 14 - 8, this.targetY + 9, 8, 8, 0, 0);
						break;
					default:
						break;
					}

					// Once the bus stops, the box tells whether the player is entering (turnState
					// 10) or leaving (18) the factory; player 0 also gets the key prompt.
					if (this.arrived) {
						this.drawButtonFrame(gfx, 38, 72);
						if (this.turnState == 10) {
							this.messageLines = font.wrapText("呆在糖果工厂，工作三个回合的时间。".toCharArray(), 90);
						} else {
							this.messageLines = font.wrapText("干的不错！继续你的糖果追求之旅吧！".toCharArray(), 90);
						}

						for (int line = 0; line < this.messageLines.length; ++line) {
							font.drawText(gfx, 48, 74 + (60 - this.messageLines.length * 9) / 2 + line * 12, this.messageLines[line]);
						}

						if (this.currentPlayer == 0) {
							gfx.drawImageInClip(4, 57, 145, 7, 17, 0, 0);
							gfx.drawAlignedImage(4, 111, 145, 7, 17, 0, 0, 1);
							gfx.setClipRect(0, 0, 176, 208);
							gfx.setColor(14951184);
							gfx.fillRect(64, 145, 49, 2);
							gfx.fillRect(64, 160, 49, 2);
							gfx.setColor(16777215);
							gfx.fillRect(64, 147, 49, 13);
							font.drawText(gfx, (176 - font.stringWidth("按数字键5")) / 2, 148, "按数字键5");
						}
					}
				}

				this.drawFrameLabels(gfx);
				if (this.turnState == 5) {
					this.drawBackground(gfx);
					this.drawPanel(gfx, this.players[this.currentPlayer].type, 0, 49, 31);
				}

				// Bankruptcy: player 0 sees the full losing pose, a computer player a box with its
				// portrait and a short notice.
				if (this.turnState == 6) {
					if (this.currentPlayer == 0) {
						this.drawBackground(gfx);
						this.drawPanel(gfx, this.players[this.currentPlayer].type, 1, 49, 31);
					} else {
						this.drawButtonFrame(gfx, 38, 72);
						switch (this.players[this.currentPlayer].type) {
						case 0:
							gfx.drawImageInClip(42, 79, 104 - font.getLineHeight() / 2 + 4 - 14, 18, 17, 0, 0);
							break;
						default:
							gfx.drawImageInClip(42, 78, 104 - font.getLineHeight() / 2 + 4 - 14, 19, 17,
									-18 - (this.players[this.currentPlayer].type - 1) * 19, 0);
							break;
						}

						font.drawTextAligned(gfx, 88, 104 - font.getLineHeight() / 2 + 8, "破产！", (byte) 1);
					}
				}

				this.drawFrame(gfx);
				break;
			case 1:
				switch (this.subState) {
				case 0: {
					this.drawBackground(gfx);
					this.drawButtonFrame(gfx, 38, 72);
					gfx.drawImageInClip(7, 70, 53, 35, 15, 0, -52);

					// Die 1 shows spinnerA at x 60 and die 0 spinnerB at x 96. The face sheet is
					// three 20-pixel faces wide and two high: faces 1 to 3 on the top row, 4 to 6
					// below.
					for (int die = 0; die < 2; ++die) {
						int face;
						byte dieX;
						if (die == 1) {
							face = this.spinnerA;
							dieX = 60;
						} else {
							face = this.spinnerB;
							dieX = 96;
						}

						gfx.setColorRgb(0, 0, 0);
						switch (face) {
						case 1:
							gfx.drawImageInClip(29, dieX, 95, 20, 20, 0, 0);
							break;
						case 2:
							gfx.drawImageInClip(29, dieX, 95, 20, 20, -20, 0);
							break;
						case 3:
							gfx.drawImageInClip(29, dieX, 95, 20, 20, -40, 0);
							break;
						case 4:
							gfx.drawImageInClip(29, dieX, 95, 20, 20, 0, -20);
							break;
						case 5:
							gfx.drawImageInClip(29, dieX, 95, 20, 20, -20, -20);
							break;
						case 6:
							gfx.drawImageInClip(29, dieX, 95, 20, 20, -40, -20);
							break;
						default:
							break;
						}
					}
					break;
				}
				// Card list: one row per card type held, 0..7 in order, with its count, starting
				// at list position cursorOffset and showing at most eight rows; the box below
				// explains the highlighted card.
				case 1: {
					this.drawPanelLabels(gfx);
					gfx.drawImageInClip(7, 39, 12, 104, 18, 0, -34);
					gfx.setClipRect(0, 0, 176, 208);
					font.drawText(gfx, 42, 39, "卡片名称");
					font.drawText(gfx, 120, 39, "NO.");
					if (this.currentPlayer == 0) {
						this.drawSoftKeys(gfx, "选择", "返回");
					}

					gfx.setClipRect(0, 0, 176, 208);
					gfx.setColor(16747146);
					gfx.fillRect(41, 54 + this.cursorIndex * 8, 93, 7);
					gfx.drawImageInClip(4, 34, 54 + 8 * this.cursorIndex, 5, 7, -36, -27);
					int row = 0;
					int count = 0;
					int listed = 0;

					for (int cardType = 0; cardType < 8; ++cardType) {
						for (int idx = 0; idx < this.players[this.currentPlayer].cards.size(); ++idx) {
							if (cardType == Integer.parseInt(this.players[this.currentPlayer].cards.elementAt(idx).toString())) {
								++count;
							}
						}

						if (count != 0) {
							if (row < 8 && listed >= this.cursorOffset) {
								switch (cardType) {
								case 0:
									font.drawText(gfx, 42, 52 + 12 * row, "富裕");
									break;
								case 1:
									font.drawText(gfx, 42, 52 + 12 * row, "仙女");
									break;
								case 2:
									font.drawText(gfx, 42, 52 + 12 * row, "魔鬼");
									break;
								case 3:
									font.drawText(gfx, 42, 52 + 12 * row, "捕获");
									break;
								case 4:
									font.drawText(gfx, 42, 52 + 12 * row, "升值");
									break;
								case 5:
									font.drawText(gfx, 42, 52 + 12 * row, "贬值");
									break;
								case 6:
									font.drawText(gfx, 42, 52 + 12 * row, "冻结");
									break;
								case 7:
									font.drawText(gfx, 42, 52 + 12 * row, "释放");
									break;
								default:
									break;
								}

								font.drawText(gfx, 122, 52 + 12 * row,
										String.valueOf(count));
								++row;
							}

							++listed;
						}

						count = 0;
					}

					if (this.maxCount > 8 && this.cursorOffset + 8 < this.maxCount) {
						gfx.drawAlignedImage(4, 137, 53, 5, 3, 0, -29, 2);
					}

					if (this.cursorOffset != 0) {
						gfx.drawImageInClip(4, 137, 115, 5, 3, 0, -29);
					}

					gfx.setClipRect(0, 0, 176, 208);
					gfx.setColor(14951184);
					gfx.drawRect(33, 120, 108, 47);
					gfx.setColor(16711422);
					gfx.fillRect(34, 121, 107, 46);
					switch (this.players[this.currentPlayer].getCardAt(this.cursorIndex + this.cursorOffset)) {
					case 0:
						this.messageLines = font.wrapText("你可和对手共享资金。此应用无论你站在何处都可产生效用。".toCharArray(), 102);
						break;
					case 1:
						this.messageLines = font.wrapText("仙女可使你三回合处于祝福状态。无论你站在何处都可作用于自己。".toCharArray(), 102);
						break;
					case 2:
						this.messageLines = font.wrapText("魔鬼可使其三回合处于消极状态。无论你站在何处都可作用于对手。".toCharArray(), 102);
						break;
					case 3:
						this.messageLines = font.wrapText("免交你所站土地的地租。此应用仅适用于你站在对手的产业。".toCharArray(), 102);
						break;
					case 4:
						this.messageLines = font.wrapText("产业升值。此应用只有你站在自己的产业才可发生效用。".toCharArray(), 102);
						break;
					case 5:
						this.messageLines = font.wrapText("产业贬值。此应用只有你站在自己的产业才可发生效用。".toCharArray(), 102);
						break;
					case 6:
						this.messageLines = font.wrapText("你的行动冻结一回合。此应用无论你站在何处都作用到你自己。".toCharArray(), 102);
						break;
					case 7:
						this.messageLines = font.wrapText("摆脱糖果工厂的扣押。当你到达巴士站自动产生效用。".toCharArray(), 102);
						break;
					default:
						break;
					}

					for (int line = 0; line < this.messageLines.length; ++line) {
						font.drawText(gfx, 37, 124 + line * 12 - 2, this.messageLines[line]);
					}

					if (this.errorShown) {
						this.drawBackground(gfx);
						this.messageLines = font.wrapText("卡片使用无效。请再次核对卡片的详细说明。".toCharArray(), 100);
						this.drawDialog(gfx, 5, this.messageLines);
					}
					break;
				}
				// Target picker: the living opponents are spread over 99 pixels. Example: with
				// playerCount 4 the gap is (99 - 3 * 20) / 4 = 9, so portraits start at x 48, 77
				// and 106 and the highlight follows cursorIndex over the same places.
				case 2: {
					this.drawButtonFrame(gfx, 38, 72);
					if (this.currentPlayer == 0) {
						this.drawSoftKeys(gfx, "选择", "返回");
					}

					int gap = (99 - (playerCount - 1) * 20) / playerCount;
					gfx.setColorRgb(0, 0, 255);
					gfx.drawRoundRect(38 + (gap + 1) + this.cursorIndex * (20 + gap) - 3, 86, 26, 26, 4, 4);
					gfx.setColorRgb(0, 203, 255);
					gfx.drawRoundRect(38 + (gap + 1) + this.cursorIndex * (20 + gap) - 2, 87, 24, 24, 4, 4);
					int shown = 0;

					for (int idx = 0; idx < 4; ++idx) {
						if (idx != this.currentPlayer && this.players[idx].getAction() != 1) {
							switch (this.players[idx].type) {
							case 0:
								gfx.drawImageInClip(42, 38 + (gap + 1) + shown * (20 + gap), 91, 18, 17, 0, 0);
								break;
							default:
								gfx.drawImageInClip(42, 38 + (gap + 1) + shown * (20 + gap), 91, 19, 17,
										-18 - (this.players[idx].type == 1 ? 0 : (this.players[idx].type - 1) * 19), 0);
								break;
							}

							String name = "";
							switch (idx) {
							case 0:
								name = " 玩家";
								break;
							case 1:
								name = "对手1";
								break;
							case 2:
								name = "对手2";
								break;
							case 3:
								name = "对手3";
								break;
							default:
								break;
							}

							font.drawTextAligned(gfx, 38 + (gap + 1) + shown * (20 + gap) + 10, 114, name, (byte) 1);
							++shown;
						}
					}
					break;
				}
				case 3:
					this.board.renderOverview(gfx, this.players);
					this.drawSoftKeys(gfx, "", "返回");
					font.drawText(gfx, 5, 54, "地产数量 :");
					font.drawText(gfx, 5, 132, "糖果");
					font.drawText(gfx, 5, 132 + font.getLineHeight() - 2, "工厂 :");

					// propertyCount of each active seat is written on that seat's row, rows being
					// one line height plus 5 apart.
					for (int idx = 0; idx < 4; ++idx) {
						if (this.players[idx].getAction() != 1) {
							switch (idx) {
							case 0:
								font.drawText(gfx, 25, 54 + font.getLineHeight() + 5 - 2,
										String.valueOf(this.players[idx].propertyCount));
								break;
							case 1:
								font.drawText(gfx, 25, 54 + font.getLineHeight() * 2 + 10 - 2,
										String.valueOf(this.players[idx].propertyCount));
								break;
							case 2:
								font.drawText(gfx, 25, 54 + font.getLineHeight() * 3 + 15 - 2,
										String.valueOf(this.players[idx].propertyCount));
								break;
							case 3:
								font.drawText(gfx, 25, 54 + font.getLineHeight() * 4 + 20 - 2,
										String.valueOf(this.players[idx].propertyCount));
								break;
							default:
								break;
							}
						}
					}
					break;
				// Sale list: up to 14 of the player's cells from position cursorOffset, each with
				// its group colour, number, level and a price shown as 180% of getCellScore.
				// Example: a score of 50 shows 90.
				case 4: {
					this.drawPanelLabels(gfx);
					if (this.currentPlayer == 0) {
						this.drawSoftKeys(gfx, "", "返回");
					}

					gfx.drawImageInClip(7, 72, 14, 30, 16, 0, 0);
					font.drawText(gfx, 43, 39, "地产");
					font.drawText(gfx, 85, 39, "等级");
					gfx.drawImageInClip(4, 116, 37, 12, 12, -58, -17);
					gfx.setClipRect(0, 0, 176, 208);
					gfx.setColor(16747146);
					gfx.fillRect(42, 54 + this.cursorIndex * 8, 92, 7);
					gfx.drawImageInClip(4, 34, 54 + 8 * this.cursorIndex, 5, 7, -36, -27);
					gfx.drawImageInClip(4, 57, 180, 7, 17, 0, 0);
					gfx.drawAlignedImage(4, 111, 180, 7, 17, 0, 0, 1);
					gfx.setClipRect(0, 0, 176, 208);
					gfx.setColor(14951184);
					gfx.fillRect(64, 180, 49, 2);
					gfx.fillRect(64, 195, 49, 2);
					gfx.setColor(16777215);
					gfx.fillRect(64, 182, 49, 13);
					font.drawText(gfx, (176 - font.stringWidth("按数字键5")) / 2, 183, "按数字键5");
					int row = 0;
					int listed = 0;

					for (int cell = 0; cell < this.board.owners.length; ++cell) {
						if (this.board.owners[cell] == this.players[this.currentPlayer].type) {
							if (row < 14 && listed >= this.cursorOffset) {
								// groups holds a character code per cell; subtracting 65 maps 'A'
								// to 'M' onto colour pairs 0 to 12.
								switch (this.board.groups[cell] - 65) {
								case 0:
									this.colorA = 16735489;
									this.colorB = 16760474;
									break;
								case 1:
									this.colorA = 2661376;
									this.colorB = 13107070;
									break;
								case 2:
									this.colorA = 44484;
									this.colorB = 6946785;
									break;
								case 3:
									this.colorA = 52111;
									this.colorB = 10616797;
									break;
								case 4:
									this.colorA = 16122007;
									this.colorB = 16750013;
									break;
								case 5:
									this.colorA = 8499200;
									this.colorB = 15597452;
									break;
								case 6:
									this.colorA = 14028215;
									this.colorB = 16760565;
									break;
								case 7:
									this.colorA = 16759296;
									this.colorB = 16774556;
									break;
								case 8:
									this.colorA = 45870;
									this.colorB = 10616755;
									break;
								case 9:
									this.colorA = 13334272;
									this.colorB = 16769953;
									break;
								case 10:
									this.colorA = 22698;
									this.colorB = 10613759;
									break;
								case 11:
									this.colorA = 13303832;
									this.colorB = 16758719;
									break;
								case 12:
									this.colorA = 8158332;
									this.colorB = 15132390;
									break;
								default:
									break;
								}

								gfx.setClipRect(0, 0, 176, 208);
								gfx.setColor(this.colorA);
								gfx.drawRect(44, 54 + 8 * row, 6, 6);
								gfx.setColor(this.colorB);
								gfx.fillRect(45, 55 + 8 * row, 5, 5);
								font.drawText(gfx, 53, 52 + 12 * row, String.valueOf(this.board.numbers[cell]));
								font.drawText(gfx, 90, 52 + 12 * row, String.valueOf(this.board.cellLevels[cell]));
								String price = String.valueOf(this.board.getCellScore(cell) * 180 / 100);
								font.drawText(gfx, 131 - (font.stringWidth(price) - (price.length() - 1)), 52 + 12 * row,
										String.valueOf(this.board.getCellScore(cell) * 180 / 100));
								++row;
							}

							++listed;
						}
					}

					if (this.cursorOffset + this.cursorIndex > 0) {
						gfx.drawAlignedImage(4, 137, 53, 5, 3, 0, -29, 2);
					}

					if (this.cursorIndex + this.cursorOffset < this.players[this.currentPlayer].propertyCount - 1) {
						gfx.drawImageInClip(4, 137, 163, 5, 3, 0, -29);
					}
					break;
				}
				case 5:
					this.drawBackground(gfx);
					this.drawButtonFrame(gfx, 38, 72);
					font.drawText(gfx, (176 - font.stringWidth("已存储")) / 2, 104 - font.getLineHeight() / 2, "已存储");
					break;
				// Action menu above the walker: types 0 and 1 are taller, so the menu sits 11
				// pixels higher for them. It is kept inside the screen and moved below the player
				// when it would come too near the top.
				case 6: {
					this.drawMap(gfx);
					this.players[this.currentPlayer].draw(gfx,
							this.players[this.currentPlayer].posX - this.tileOffsetX * 22,
							this.players[this.currentPlayer].posY - this.tileOffsetY * 22);
					int menuX = this.players[this.currentPlayer].posX - (this.tileOffsetX * 22 - this.scrollX) - 17;
					int menuY;
					if ((menuY = this.players[this.currentPlayer].posY - (this.tileOffsetY * 22 - this.scrollY) - 36
							- (this.players[this.currentPlayer].type > 1 ? 0 : 11)) < 0) {
						menuY = 0;
					}

					if (menuX < 0) {
						menuX = 3;
					} else if (menuX + 82 > 176) {
						menuX = 91;
					}

					if (menuY - 22 < 30) {
						menuY = this.players[this.currentPlayer].posY + 22 - 2;
					}

					gfx.drawImageInClip(4, menuX, menuY + 12, 78, 17, -9, 0);
					int[] arrowOffsets = new int[] { 9, 22, 36, 50, 63 };
					gfx.drawImageInClip(4, menuX + arrowOffsets[this.menuIndex], menuY - 3 + 12, 7, 5, 0, -24);
					gfx.drawAlignedImage(4, menuX + arrowOffsets[this.menuIndex], menuY + 15 + 12, 7, 5, 0, -24, 2);
					gfx.setClipRect(0, 0, 176, 208);
					switch (this.menuIndex) {
					case 0:
						font.drawText(gfx, menuX + 4, menuY + 1 - 2, "掷骰");
						break;
					case 1:
						font.drawText(gfx, menuX + 4, menuY + 1 - 2, "智谋卡片");
						break;
					case 2:
						font.drawText(gfx, menuX + 4, menuY + 1 - 2, "地图");
						break;
					case 3:
						font.drawText(gfx, menuX + 4, menuY + 1 - 2, "出售");
						break;
					case 4:
						font.drawText(gfx, menuX + 4, menuY + 1 - 2, "存储");
						break;
					default:
						break;
					}

					// Strike out menu entries that cannot be chosen right now.
					gfx.setColorRgb(255, 255, 255);
					// Entries the key handler skips are struck out: cards when none are held or
					// one was already played, sell when the player owns nothing.
					if (this.players[this.currentPlayer].cards.size() == 0 || this.turnPending) {
						for (int stroke = 1; stroke < 7; ++stroke) {
							gfx.drawLine(menuX + 5 + 14, menuY + 13 + stroke * 2, menuX + 5 + 14 + 12, menuY + 13 + stroke * 2);
						}
					}

					if (this.players[this.currentPlayer].propertyCount == 0) {
						for (int stroke = 1; stroke < 7; ++stroke) {
							gfx.drawLine(menuX + 5 + 42, menuY + 13 + stroke * 2, menuX + 5 + 12 + 42, menuY + 13 + stroke * 2);
						}
					}

					this.drawFrameLabels(gfx);
					break;
				}
				default:
					break;
				}
				break;
			// Buy dialog: the tile picture, the price, the cell number after its colour swatch
			// centred in the 22-pixel tile, and the yes/no arrow set by costChoice.
			case 2: {
				this.drawBackground(gfx);
				this.drawButtonFrame(gfx, 38, 72);
				gfx.drawImageInClip(7, 70, 50, 34, 18, 0, -16);
				font.drawText(gfx, 86, 84, "购买？");
				gfx.drawImageInClip(4, 82, 95, 12, 12, -58, -17);
				font.drawText(gfx, 100, 98, new StringBuffer(
						String.valueOf(this.board.getBaseScore(this.players[this.currentPlayer].index))).toString());
				gfx.setClipRect(52, 86, 22, 22);
				gfx.drawImage(this.board.tileType, 52, 86);
				String number = String.valueOf(this.board.numbers[this.players[this.currentPlayer].index]);
				int numberX = (22 - (9 + font.stringWidth(number) - (number.length() - 1))) / 2;
				switch (this.board.groups[this.players[this.currentPlayer].index] - 65) {
				case 0:
					this.colorA = 16735489;
					this.colorB = 16760474;
					break;
				case 1:
					this.colorA = 2661376;
					this.colorB = 13107070;
					break;
				case 2:
					this.colorA = 44484;
					this.colorB = 6946785;
					break;
				case 3:
					this.colorA = 52111;
					this.colorB = 10616797;
					break;
				case 4:
					this.colorA = 16122007;
					this.colorB = 16750013;
					break;
				case 5:
					this.colorA = 8499200;
					this.colorB = 15597452;
					break;
				case 6:
					this.colorA = 14028215;
					this.colorB = 16760565;
					break;
				case 7:
					this.colorA = 16759296;
					this.colorB = 16774556;
					break;
				case 8:
					this.colorA = 45870;
					this.colorB = 10616755;
					break;
				case 9:
					this.colorA = 13334272;
					this.colorB = 16769953;
					break;
				case 10:
					this.colorA = 22698;
					this.colorB = 10613759;
					break;
				case 11:
					this.colorA = 13303832;
					this.colorB = 16758719;
					break;
				case 12:
					this.colorA = 8158332;
					this.colorB = 15132390;
					break;
				default:
					break;
				}

				gfx.setClipRect(0, 0, 176, 208);
				gfx.setColor(this.colorA);
				gfx.drawRect(52 + numberX, 115, 6, 6);
				gfx.setColor(this.colorB);
				gfx.fillRect(53 + numberX, 116, 5, 5);
				font.drawText(gfx, 52 + numberX + 9, 113, number);
				gfx.drawImageInClip(4, this.costChoice == 0 ? 75 : 104, 115, 5, 7, -36, -27);
				font.drawText(gfx, 82, 113, "是");
				font.drawText(gfx, 111, 113, "否");
				break;
			}
			case 3:
				this.drawMap(gfx);
				// A cancelled card shows the stored message instead of the event text.
				if (!this.errorShown) {
					this.events.setEventDescription(gfx, font);
					this.drawDialog(gfx, 5, this.events.wrappedText);
				} else {
					this.drawDialog(gfx, 5, this.messageLines);
				}
				break;
			case 4:
				this.drawBackground(gfx);
				this.events.setEventText(gfx, font);
				this.drawDialog(gfx, 0, this.events.wrappedText);
				break;
			case 7:
				this.drawMap(gfx);
				if (this.players[this.currentPlayer].getAction() != 2
						&& LevelBoard.rectsOverlap(this.players[this.currentPlayer].posX,
								this.players[this.currentPlayer].posY, 22, 22, this.tileOffsetX * 22, this.tileOffsetY * 22, 176, 208)) {
					this.players[this.currentPlayer].draw(gfx,
							this.players[this.currentPlayer].posX - this.tileOffsetX * 22 + this.scrollX,
							this.players[this.currentPlayer].posY - this.tileOffsetY * 22 + this.scrollY);
				}

				// Passing the start adds 200 and shows it above the walker until the walk ends.
				if (this.bonusShown) {
					font.drawText(gfx, this.players[this.currentPlayer].posX - this.tileOffsetX * 22 + this.scrollX,
							this.players[this.currentPlayer].posY - this.tileOffsetY * 22 + this.scrollY
									- font.getLineHeight(), "+200");
				}

				this.drawFrameLabels(gfx);
				break;
			case 8:
				this.drawMap(gfx);
				if (this.players[this.currentPlayer].getAction() != 2
						&& LevelBoard.rectsOverlap(this.players[this.currentPlayer].posX,
								this.players[this.currentPlayer].posY, 22, 22, this.tileOffsetX * 22, this.tileOffsetY * 22, 176, 208)) {
					this.players[this.currentPlayer].draw(gfx,
							this.players[this.currentPlayer].posX - this.tileOffsetX * 22 + this.scrollX,
							this.players[this.currentPlayer].posY - this.tileOffsetY * 22 + this.scrollY);
				}

				gfx.setClipRect(0, 0, 176, 208);

				// Shows the rent for the rival owner: doubled in states 1 and 4, and 0 when the
				// owner is held in the factory, matching what turnState 8 charges.
				for (int idx = 0; idx < 4; ++idx) {
					if (this.currentPlayer != idx) {
						if (this.players[idx].type == this.board.owners[this.players[this.currentPlayer].index]
								&& this.players[idx].getAction() != 2) {
							if (this.players[this.currentPlayer].getState() != 4 && this.players[this.currentPlayer].getState() != 1) {
								font.drawText(gfx, this.players[this.currentPlayer].posX - this.tileOffsetX * 22,
										this.players[this.currentPlayer].posY - this.tileOffsetY * 22 + 3 - this.hitFlicker,
										new StringBuffer("- ").append(this.board.getCellScore(this.players[this.currentPlayer].index)).toString());
							} else {
								font.drawText(gfx, this.players[this.currentPlayer].posX - this.tileOffsetX * 22,
										this.players[this.currentPlayer].posY - this.tileOffsetY * 22 + 3 - this.hitFlicker,
										new StringBuffer("- ").append(this.board.getCellScore(this.players[this.currentPlayer].index) * 2).toString());
							}
						} else if (this.players[idx].type == this.board.owners[this.players[this.currentPlayer].index]
								&& this.players[idx].getAction() == 2) {
							font.drawText(gfx, this.players[this.currentPlayer].posX - this.tileOffsetX * 22,
									this.players[this.currentPlayer].posY - this.tileOffsetY * 22 + 3 - this.hitFlicker, "- 0");
						}
					}
				}
				break;
			case 11: {
				this.drawBackground(gfx);
				this.drawButtonFrame(gfx, 38, 72);
				font.drawText(gfx, 77, 84, "升级");
				gfx.drawImageInClip(4, 82, 95, 12, 12, -58, -17);
				font.drawText(gfx, 100, 98, new StringBuffer(
						String.valueOf(this.board.getScoreByTier(this.players[this.currentPlayer].index))).toString());
				gfx.setClipRect(0, 0, 176, 208);
				gfx.setColor(14951184);
				gfx.fillRect(45, 84, 26, 26);
				gfx.setColor(16777215);
				gfx.fillRect(47, 86, 22, 22);
				// Building sprite: the column follows the owner's type (23 pixels each) and the
				// row the level (28 pixels each, level 1 on the first row).
				gfx.drawImageInClip(30, 46, 80, 23, 28,
						0 - this.board.owners[this.players[this.currentPlayer].index] * 23,
						-84 + (this.board.cellLevels[this.players[this.currentPlayer].index] == 1 ? 0
								: (this.board.cellLevels[this.players[this.currentPlayer].index] - 1) * 28));
				String number = String.valueOf(this.board.numbers[this.players[this.currentPlayer].index]);
				int numberX = (22 - (9 + font.stringWidth(number) - (number.length() - 1))) / 2;
				gfx.setClipRect(0, 0, 176, 208);
				gfx.setColor(this.colorA);
				gfx.drawRect(52 + numberX, 115, 6, 6);
				gfx.setColor(this.colorB);
				gfx.fillRect(53 + numberX, 116, 5, 5);
				font.drawText(gfx, 52 + numberX + 9, 113, number);
				gfx.drawImageInClip(4, this.costChoice == 0 ? 75 : 104, 115, 5, 7, -36, -27);
				font.drawText(gfx, 82, 113, "是");
				font.drawText(gfx, 111, 113, "否");
				break;
			}
			case 12:
			case 13:
				if (this.turnState == 12) {
					this.messageLines = font.wrapText("神奇啊！仙女将带给你五回合的好运。".toCharArray(), 90);
				} else {
					this.messageLines = font.wrapText("可怕啊！魔鬼将带给你五回合的坏运气。".toCharArray(), 90);
				}

				this.drawDialog(gfx, 0, this.messageLines);
				break;
			case 15:
				this.drawButtonFrame(gfx, 38, 72);

				for (int line = 0; line < this.messageLines.length; ++line) {
					font.drawText(gfx, 45, 78 + (52 - this.messageLines.length * 11) / 2 + line * font.getLineHeight(), this.messageLines[line]);
				}

				if (this.currentPlayer == 0) {
					gfx.drawImageInClip(4, 57, 145, 7, 17, 0, 0);
					gfx.drawAlignedImage(4, 111, 145, 7, 17, 0, 0, 1);
					gfx.setClipRect(0, 0, 176, 208);
					gfx.setColor(14951184);
					gfx.fillRect(64, 145, 49, 2);
					gfx.fillRect(64, 160, 49, 2);
					gfx.setColor(16777215);
					gfx.fillRect(64, 147, 49, 13);
					font.drawText(gfx, (176 - font.stringWidth("按数字键5")) / 2, 148, "按数字键5");
				}
				break;
			case 16:
				this.drawButtonFrame(gfx, 38, 72);
				switch (this.players[this.currentPlayer].type) {
				case 0:
					gfx.drawImageInClip(42, 79, 81, 18, 17, 0, 0);
					break;
				default:
					gfx.drawImageInClip(42, 78, 81, 19, 17,
							-18 - (this.players[this.currentPlayer].type == 1 ? 0 : (this.players[this.currentPlayer].type - 1) * 19), 0);
					break;
				}

				font.drawTextAligned(gfx, 88, 98, "扣留在", (byte) 1);
				font.drawTextAligned(gfx, 88, 98 + font.getLineHeight() - 2, "糖果工厂", (byte) 1);
				// factoryTurns + 1 is the number of held turns left, counting this one.
				font.drawTextAligned(gfx, 88, 98 + (font.getLineHeight() - 2) * 2,
						new StringBuffer("剩余回合数: ").append(this.players[this.currentPlayer].factoryTurns + 1).toString(), (byte) 1);
				if (this.currentPlayer == 0) {
					gfx.drawImageInClip(4, 57, 145, 7, 17, 0, 0);
					gfx.drawAlignedImage(4, 111, 145, 7, 17, 0, 0, 1);
					gfx.setClipRect(0, 0, 176, 208);
					gfx.setColor(14951184);
					gfx.fillRect(64, 145, 49, 2);
					gfx.fillRect(64, 160, 49, 2);
					gfx.setColor(16777215);
					gfx.fillRect(64, 147, 49, 13);
					font.drawText(gfx, (176 - font.stringWidth("按数字键5")) / 2, 148, "按数字键5");
				}
				break;
			default:
				break;
			}
			return;
		// High-score entry: three letters 15 pixels apart, with arrows above and below the
		// selected one.
		case 3:
			gfx.drawImageInClip(2, 0, 0, 176, 55, 0, 0);
			gfx.setClipRect(0, 0, 176, 208);
			gfx.setColor(12910573);
			gfx.fillRect(0, 55, 176, 153);
			gfx.drawImageInClip(4, 57, 91, 10, 10, -37, -17);
			gfx.drawAlignedImage(4, 105, 91, 10, 10, -37, -17, 1);
			gfx.drawAlignedImage(4, 57, 112, 10, 10, -47, -17, 1);
			gfx.drawImageInClip(4, 105, 112, 10, 10, -47, -17);
			gfx.setClipRect(0, 0, 176, 208);
			gfx.setColor(52111);
			gfx.fillRect(67, 91, 38, 2);
			gfx.fillRect(67, 120, 38, 2);
			gfx.fillRect(57, 101, 2, 11);
			gfx.fillRect(113, 101, 2, 11);
			gfx.setColor(16777215);
			gfx.fillRect(67, 93, 38, 8);
			gfx.fillRect(59, 101, 54, 11);
			gfx.fillRect(67, 112, 38, 8);
			gfx.drawImageInClip(3, 56, 4, 63, 18, 0, -52);
			font.drawText(gfx, 67, 101, String.valueOf((char) this.charSlot0));
			font.drawText(gfx, 82, 101, String.valueOf((char) this.charSlot1));
			font.drawText(gfx, 97, 101, String.valueOf((char) this.charSlot2));
			gfx.drawAlignedImage(4, 68 + 15 * this.charSlot, 96, 5, 3, 0, -29, 2);
			gfx.drawImageInClip(4, 68 + 15 * this.charSlot, 114, 5, 3, 0, -29);
			this.drawSoftKeys(gfx, "确认", "");
			return;
		case 5:
			gfx.drawImageInClip(49, 0, 0, 176, 55, 0, 0);
			gfx.resetClip();
			gfx.setColor(16772563);
			gfx.fillRect(0, 55, 176, 153);
			switch (this.players[this.currentPlayer].type) {
			case 0:
				this.drawPanel(gfx, this.players[this.currentPlayer].type, 0, 58, 63);
				break;
			case 1:
				this.drawPanel(gfx, this.players[this.currentPlayer].type, 0, 52, 63);
				break;
			case 2:
			case 3:
			case 4:
				gfx.resetClip();
				gfx.setColor(14589020);
				gfx.fillRect(64, 126, 63, 30);
				this.drawPanel(gfx, this.players[this.currentPlayer].type, 0, 65, 72);
				break;
			default:
				break;
			}

			// Each sparkle is drawn by its kind from the strip in image 49, whatever its state.
			for (int sparkle = 0; sparkle < this.sparkleKind.length; ++sparkle) {
				switch (this.sparkleKind[sparkle]) {
				case 0:
					gfx.drawImageInClip(49, this.sparkleX[sparkle], this.sparkleY[sparkle], 34, 34, 0, -55);
					break;
				case 1:
					gfx.drawImageInClip(49, this.sparkleX[sparkle], this.sparkleY[sparkle], 36, 37, -35, -55);
					break;
				case 2:
					gfx.drawImageInClip(49, this.sparkleX[sparkle], this.sparkleY[sparkle], 33, 34, -72, -55);
					break;
				case 3:
					gfx.drawImageInClip(49, this.sparkleX[sparkle], this.sparkleY[sparkle], 22, 33, -106, -55);
					break;
				case 4:
					gfx.drawImageInClip(49, this.sparkleX[sparkle], this.sparkleY[sparkle], 35, 31, -129, -55);
					break;
				default:
					break;
				}
			}

			gfx.drawImageInClip(49, 0, 107, 176, 90, 0, -89);

			// Both marquee copies are drawn at their x; a waiting copy sits at x 176, just off the
			// right edge.
			for (int slot = 0; slot < this.marqueeX.length; ++slot) {
				MenuScreen.listFont.drawText(gfx, this.marqueeX[slot], 190, "恭喜！你已经成为糖果大陆最富有的大亨！你拥有亿万颗糖果！现在是时候开心\r\r\n地吃掉所有的糖果了！再见！");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the left label at x 5 and the right one ending 5 pixels from the right edge, both on
	 * the bottom line; an empty string hides that soft key.
	 */
	public final void drawSoftKeys(ImageRenderer gfx, String leftLabel, String rightLabel) {
		if (leftLabel.length() != 0) {
			font.drawText(gfx, 5, 208 - font.getLineHeight() - 2, leftLabel);
		}

		if (rightLabel.length() != 0) {
			font.drawText(gfx, 176 - font.stringWidth(rightLabel) - 5, 208 - font.getLineHeight() - 2, rightLabel);
		}

	}

	/**
	 * Draws a box centred on the screen and sized to the lines: height is the line count times
	 * (line height - 1) plus 16, width 100 - 2 * inset, widened when a line is longer. The text is
	 * centred inside, the event header is added in turnState 4 and player 0 gets the key prompt
	 * below.
	 */
	public final void drawDialog(ImageRenderer gfx, int inset, String[] lines) {
		int textHeight;
		int boxHeight = (textHeight = font.getLineHeight() * lines.length - lines.length) + 16;
		int boxWidth = 100 - inset * 2;
		int widest = 0;

		for (int line = 0; line < lines.length; ++line) {
			int width;
			if ((width = font.stringWidth(lines[line])) > widest) {
				widest = width;
			}
		}

		if (widest > boxWidth) {
			int extra;
			// The extra width is made odd and half of it taken from inset on each side. Example:
			// inset 5 gives width 90; a 94-pixel line makes extra 4, then 5, so the width is 95
			// and inset becomes 3.
			if ((extra = widest - boxWidth) % 2 == 0) {
				++extra;
			}

			boxWidth += extra;
			extra /= 2;
			inset -= extra;
		}

		if (this.turnState == 4) {
			gfx.drawImageInClip(7, 43, (208 - boxHeight) / 2 - 29 - 5, 89, 29, 0, -67);
		}

		gfx.drawImageInClip(4, 30 + inset, (208 - boxHeight) / 2, 10, 10, -17, -17);
		gfx.drawAlignedImage(4, 136 - inset, (208 - boxHeight) / 2, 10, 10, -17, -17, 1);
		gfx.drawAlignedImage(4, 30 + inset, (208 - boxHeight) / 2 + boxHeight - 10, 10, 10, -27, -17, 1);
		gfx.drawImageInClip(4, 136 - inset, (208 - boxHeight) / 2 + boxHeight - 10, 10, 10, -27, -17);
		gfx.resetClip();
		gfx.setColor(14951184);
		gfx.fillRect(40 + inset, (208 - boxHeight) / 2, 96 - inset * 2, 2);
		gfx.fillRect(40 + inset, (208 - boxHeight) / 2 + boxHeight - 2, 96 - inset * 2, 2);
		gfx.fillRect(30 + inset, (208 - boxHeight) / 2 + 10, 2, boxHeight - 20);
		gfx.fillRect(144 - inset, (208 - boxHeight) / 2 + 10, 2, boxHeight - 20);
		gfx.setColor(16762052);
		gfx.fillRect(40 + inset, (208 - boxHeight) / 2 + 2, 96 - inset * 2, 8);
		gfx.fillRect(32 + inset, (208 - boxHeight) / 2 + 10, 112 - inset * 2, boxHeight - 20);
		gfx.fillRect(40 + inset, (208 - boxHeight) / 2 + boxHeight - 10, 96 - inset * 2, 8);

		for (int line = 0; line < lines.length; ++line) {
			font.drawText(gfx, 30 + inset + 8 + (boxWidth - widest) / 2, (208 - boxHeight) / 2 + 8 + line * 12, lines[line]);
		}

		if (this.currentPlayer == 0) {
			gfx.drawImageInClip(4, 58, (208 - boxHeight) / 2 + boxHeight + 5, 7, 17, 0, 0);
			gfx.drawAlignedImage(4, 112, (208 - boxHeight) / 2 + boxHeight + 5, 7, 17, 0, 0, 1);
			gfx.setClipRect(0, 0, 176, 208);
			gfx.setColor(14951184);
			gfx.fillRect(65, (208 - boxHeight) / 2 + boxHeight + 5, 49, 2);
			gfx.fillRect(65, (208 - boxHeight) / 2 + boxHeight + 5 + 15, 49, 2);
			gfx.setColor(16777215);
			gfx.fillRect(65, (208 - boxHeight) / 2 + boxHeight + 5 + 2, 49, 13);
			font.drawText(gfx, (176 - font.stringWidth("按数字键5")) / 2 + 1, (208 - boxHeight) / 2 + boxHeight + 5 + 3, "按数字键5");
		}

	}

	/**
	 * Tiles image 14 in 32-pixel steps over the screen: six columns and seven rows.
	 */
	public final void drawBackground(ImageRenderer gfx) {
		if (!this.needsRedraw) {
			for (int x = 0; x < 176; x += 32) {
				for (int y = 0; y < 208; y += 32) {
					gfx.drawImage(14, x, y);
				}
			}
		}

	}

	/**
	 * A fixed 99 by 64 box at (x, y): four 10-pixel corner pieces from image 4, a 2-pixel border
	 * and a filled middle.
	 */
	public final void drawButtonFrame(ImageRenderer gfx, int x, int y) {
		gfx.drawImageInClip(4, x, y, 10, 10, -17, -17);
		gfx.drawAlignedImage(4, x + 99 - 10, y, 10, 10, -17, -17, 1);
		gfx.drawAlignedImage(4, x, y + 64 - 10, 10, 10, -27, -17, 1);
		gfx.drawImageInClip(4, x + 99 - 10, y + 64 - 10, 10, 10, -27, -17);
		gfx.setClipRect(0, 0, 176, 208);
		gfx.setColor(14951184);
		gfx.fillRect(x + 10, y, 79, 2);
		gfx.fillRect(x + 10, y + 62, 79, 2);
		gfx.fillRect(x, y + 10, 2, 44);
		gfx.fillRect(x + 97, y + 10, 2, 44);
		gfx.setColor(16762052);
		gfx.fillRect(x + 10, y + 2, 79, 8);
		gfx.fillRect(x + 10, y + 54, 79, 8);
		gfx.fillRect(x + 2, y + 10, 95, 44);
	}

	/**
	 * Backdrop plus the list panel used by the card and sale lists: a header band at y 37 and a
	 * body from y 51 to 175.
	 */
	public final void drawPanelLabels(ImageRenderer gfx) {
		this.drawBackground(gfx);
		gfx.drawImageInClip(4, 29, 35, 10, 16, -7, -18);
		gfx.drawAlignedImage(4, 136, 35, 10, 16, -7, -18, 1);
		gfx.setClipRect(0, 0, 176, 208);
		gfx.setColor(14951184);
		gfx.fillRect(39, 35, 97, 2);
		gfx.fillRect(39, 49, 97, 2);
		gfx.setColor(16747146);
		gfx.fillRect(39, 37, 97, 12);
		gfx.setColor(14951184);
		gfx.fillRect(29, 51, 2, 114);
		gfx.fillRect(144, 51, 2, 114);
		gfx.fillRect(39, 173, 97, 2);
		gfx.setColor(16762052);
		gfx.fillRect(31, 51, 113, 114);
		gfx.fillRect(39, 165, 97, 8);
		gfx.drawAlignedImage(4, 29, 165, 10, 10, -27, -17, 1);
		gfx.drawImageInClip(4, 136, 165, 10, 10, -27, -17);
	}

	/**
	 * Renders the board with its view origin at the tile offset minus the walk scroll, so the map
	 * slides between tiles, then resets the clip.
	 */
	public final void drawMap(ImageRenderer gfx) {
		this.board.render(gfx, this.tileOffsetX * 22 - this.scrollX, this.tileOffsetY * 22 - this.scrollY);
		gfx.setClipRect(0, 0, 176, 208);
	}

	/**
	 * Status bar and cell panel. The bar for seat focusIndex + currentPlayer appears when the
	 * cursor rests on that player or any turn step other than the free cursor runs. The panel
	 * describes the cell under the cursor, found by turning the cursor's board tile into a tile
	 * number and comparing it with cells; it stops at the first match.
	 */
	public final void drawFrameLabels(ImageRenderer gfx) {
		int shownX = this.players[this.focusIndex + this.currentPlayer].posX - this.tileOffsetX * 22;
		int shownY = this.players[this.focusIndex + this.currentPlayer].posY - this.tileOffsetY * 22;
		if (this.cameraX == shownX && this.cameraY == shownY || this.turnState != 0) {
			gfx.drawImageInClip(16, 2, 8, 118, 22, 0, 0 - this.players[this.focusIndex + this.currentPlayer].type * 22);
			switch (this.players[this.focusIndex + this.currentPlayer].type) {
			case 0:
				gfx.drawImageInClip(42, 4, 11, 19, 17, 0, 0);
				gfx.drawImageInClip(10, 27, 2, 48, 17, 0, -16);
				break;
			default:
				gfx.drawImageInClip(42, 4, 11, 19, 17,
						-18 - (this.players[this.focusIndex + this.currentPlayer].type == 1 ? 0
								: (this.players[this.focusIndex + this.currentPlayer].type - 1) * 19), 0);
				switch (this.players[this.focusIndex + this.currentPlayer].type) {
				case 1:
					gfx.drawImageInClip(10, 27, 2, 46, 17, -48, -16);
					break;
				case 2:
					gfx.drawImageInClip(10, 27, 3, 35, 16, 0, 0);
					break;
				case 3:
					gfx.drawImageInClip(10, 27, 3, 23, 16, -71, 0);
					break;
				case 4:
					gfx.drawImageInClip(10, 27, 3, 36, 16, -35, 0);
					break;
				default:
					break;
				}
				break;
			}

			gfx.drawImageInClip(4, 50, 16, 12, 12, -58, -17);
			font.drawText(gfx, 66, 18, String.valueOf(this.players[this.focusIndex + this.currentPlayer].money));
		}

		for (int cell = 0; cell < this.board.cells.length; ++cell) {
			// The tile number is column + row * rowCount, the same form cells uses. Example:
			// cameraX 44, tileOffsetX 1, cameraY 22, tileOffsetY 0 and rowCount 20 give 3 + 1 * 20
			// = 23.
			if (this.cameraX / 22 + this.tileOffsetX + (this.cameraY / 22 + this.tileOffsetY) * this.board.rowCount == this.board.cells[cell]) {
				// Cells that are not movable are matched to specials by pixel position ([1] as x,
				// [2] plus 5 as y) and labelled by kind 3, 4 or 5.
				if (!this.board.movable[cell]) {
					for (int special = 0; special < this.board.specials.length; ++special) {
						if (this.board.specials[special][1] - this.tileOffsetX * 22 == this.cameraX
								&& this.board.specials[special][2] + 5 - this.tileOffsetY * 22 == this.cameraY) {
							this.drawCardBadge(gfx, this.board.groups[cell] - 65, 1);
							switch (this.board.specials[special][0]) {
							case 3:
								this.labelFont.drawText(gfx, (83 - this.labelFont.stringWidth("社区")) / 2 + 69, 188, "社区");
								this.labelFont.drawText(gfx, (83 - this.labelFont.stringWidth("资产")) / 2 + 69, 198, "资产");
								gfx.drawImageInClip(41, 154, 186, 22, 22, -44, 0);
								break;
							case 4:
								this.labelFont.drawText(gfx, (83 - this.labelFont.stringWidth("糖果工厂")) / 2 + 69, 193, "糖果工厂");
								gfx.drawImageInClip(32, 154, 173, 22, 35, 0, 0);
								break;
							case 5:
								this.labelFont.drawText(gfx, (83 - this.labelFont.stringWidth("起点")) / 2 + 69, 193, "起点");
								gfx.drawImageInClip(41, 154, 186, 22, 22, 0, 0);
								break;
							default:
								break;
							}
						}
					}
				} else {
					this.drawCardBadge(gfx, this.board.groups[cell] - 65, 0);
					this.drawTileLabel(gfx, 74, 187, this.board.groups[cell] - 65, String.valueOf(this.board.numbers[cell]));
					gfx.drawImageInClip(4, 104, 195, 12, 12, -58, -17);
					// Movable cells show the buy price, rent or upgrade cost by the cell's state
					// for the current player, with a building sprite and one pip per
					// countMatching(cell).
					switch (this.board.getCellState(this.players[this.currentPlayer].type, cell)) {
					case 2:
						font.drawText(gfx, 118 + (31 - font.stringWidth("购买")) / 2, 187, "购买");
						gfx.drawImageInClip(this.board.tileType, 154, 186, 22, 22, 0, 0);
						font.drawText(gfx, 118 + (31 - font.stringWidth(String.valueOf(this.board.getBaseScore(cell)))) / 2,
								196, String.valueOf(this.board.getBaseScore(cell)));
						break;
					case 8:
						font.drawText(gfx, 118 + (31 - font.stringWidth("租金")) / 2, 187, "租金");
						font.drawText(gfx, 118 + (31 - font.stringWidth(String.valueOf(this.board.getCellScore(cell)))) / 2,
								196, String.valueOf(this.board.getCellScore(cell)));
						gfx.drawImageInClip(30, 153, 180, 23, 28, 0 - this.board.owners[cell] * 23,
								-84 + (this.board.cellLevels[cell] == 1 ? 0 : (this.board.cellLevels[cell] - 1) * 28));

						for (int pip = 0; pip < this.board.countMatching(cell); ++pip) {
							gfx.drawImageInClip(4, 167 - pip * 8, 175, 7, 7, -17, -27);
						}
						break;
					case 11:
						font.drawText(gfx, 118 + (31 - font.stringWidth("升级")) / 2, 187, "升级");
						font.drawText(gfx, 118 + (31 - font.stringWidth(String.valueOf(this.board.getScoreByTier(cell)))) / 2,
								196, String.valueOf(this.board.getScoreByTier(cell)));
						gfx.drawImageInClip(30, 153, 180, 23, 28, 0 - this.board.owners[cell] * 23,
								-84 + (this.board.cellLevels[cell] == 1 ? 0 : (this.board.cellLevels[cell] - 1) * 28));

						for (int pip = 0; pip < this.board.countMatching(cell); ++pip) {
							gfx.drawImageInClip(4, 167 - pip * 8, 175, 7, 7, -17, -27);
						}
						break;
					default:
						break;
					}
				}

				gfx.setClipRect(0, 0, 176, 208);
				return;
			}
		}

	}

	/**
	 * Sets colorA and colorB for the group and draws its badge: variant 0 the wide badge of a
	 * movable cell, 1 the narrow one of a special cell. The colours stay in the fields for later
	 * drawing.
	 */
	private void drawCardBadge(ImageRenderer gfx, int group, int variant) {
		switch (group) {
		case 0:
			this.colorA = 16735489;
			this.colorB = 16760474;
			break;
		case 1:
			this.colorA = 2661376;
			this.colorB = 13107070;
			break;
		case 2:
			this.colorA = 44484;
			this.colorB = 6946785;
			break;
		case 3:
			this.colorA = 52111;
			this.colorB = 10616797;
			break;
		case 4:
			this.colorA = 16122007;
			this.colorB = 16750013;
			break;
		case 5:
			this.colorA = 8499200;
			this.colorB = 15597452;
			break;
		case 6:
			this.colorA = 14028215;
			this.colorB = 16760565;
			break;
		case 7:
			this.colorA = 16759296;
			this.colorB = 16774556;
			break;
		case 8:
			this.colorA = 45870;
			this.colorB = 10616755;
			break;
		case 9:
			this.colorA = 13334272;
			this.colorB = 16769953;
			break;
		case 10:
			this.colorA = 22698;
			this.colorB = 10613759;
			break;
		case 11:
			this.colorA = 13303832;
			this.colorB = 16758719;
			break;
		case 12:
			this.colorA = 8158332;
			this.colorB = 15132390;
			break;
		default:
			break;
		}

		if (variant == 0) {
			gfx.drawImageInClip(17, 67, 184, 27, 24, 0 - group * 27, 0);
			gfx.setClipRect(0, 0, 176, 208);
			gfx.setColor(this.colorA);
			gfx.fillRect(94, 184, 83, 2);
			gfx.setColor(this.colorB);
			gfx.fillRect(94, 186, 58, 22);
		} else {
			gfx.drawImageInClip(17, 67, 184, 8, 24, 0 - group * 27, 0);
			gfx.setClipRect(0, 0, 176, 208);
			gfx.setColor(this.colorA);
			gfx.fillRect(75, 184, 102, 2);
			gfx.setColor(this.colorB);
			gfx.fillRect(75, 186, 77, 1);
			gfx.fillRect(74, 187, 78, 21);
		}

		gfx.setColor(this.colorA);
		gfx.fillRect(152, 186, 2, 22);
		gfx.setColor(16777215);
		gfx.fillRect(154, 186, 22, 22);
	}

	/**
	 * Handles one key for the current screen and turn step. The code pairs -1 to -4 with KEY_NUM2,
	 * KEY_NUM8, KEY_NUM4 and KEY_NUM6, and -5 with KEY_NUM5; -6 and -7 act as the two soft keys
	 * whose labels drawSoftKeys shows left and right. Several turn steps accept keys only when
	 * currentPlayer is 0.
	 */
	public final void onKeyReleased(int keyCode) {
		switch (this.screenState) {
		case 0:
			if (this.transitionType != 0) {
				break;
			}

			switch (keyCode) {
			// Back: close the curtain, which returns to character selection.
			case -7:
				this.setTransition((byte) 2);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// A locked mode ignores the select key but still releases the sounds.
				if (!this.locked[this.selectedMode]) {
					// Builds the board for the chosen mode and places all four seats before the
					// intro race (screenState 4).
					this.board = new LevelBoard(this.selectedMode);
					this.events = new EventCard();
					this.screenState = 4;
					for (int runner = 0; runner < this.runnerSpeed.length; runner++) {
						this.runnerSpeed[runner] = GameCanvasBase.randomUpTo(2) + 2;
					}
					this.players[0].placeOnBoard(this.board);
					this.players[1].placeOnBoard(this.board);
					this.players[2].placeOnBoard(this.board);
					this.players[3].placeOnBoard(this.board);
					this.currentPlayer = 0;
					this.centerCamera(this.currentPlayer);
					this.centerOn(this.currentPlayer);
				}
				SoundManager.releaseAll();
				break;
			case -2:
			case Canvas.KEY_NUM8:
				SoundManager.playSound(6, false);
				++this.selectedMode;
				if (this.selectedMode > 2) {
					this.selectedMode = 0;
				}

				// Scrolling onto a locked mode unlocks mode 1 from subStage 2 and mode 2 at
				// subStage 3.
				if (this.locked[this.selectedMode] && this.save.subStage >= 2) {
					this.locked[1] = false;
					if (this.save.subStage == 3) {
						this.locked[2] = false;
					}
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				SoundManager.playSound(6, false);
				--this.selectedMode;
				if (this.selectedMode < 0) {
					this.selectedMode = 2;
				}

				if (this.locked[this.selectedMode] && this.save.subStage >= 2) {
					this.locked[1] = false;
					if (this.save.subStage == 3) {
						this.locked[2] = false;
					}
				}
				break;
			default:
				break;
			}
			return;
		case 1:
			if (!this.busy && this.transitionType == 0) {
				switch (keyCode) {
				case -7:
					this.host.setScene((byte) 3);
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5: {
					// Builds the four seats: player 0 takes selectedSlot and the three opponents
					// get random types, each loop retrying until the pick differs from the seats
					// already made. Closing the curtain then leads to mode selection.
					this.busy = true;
					this.players = new Troop[4];
					this.players[0] = new Troop((byte) this.selectedSlot);
					int pick;
					while ((pick = GameCanvasBase.randomUpTo(5)) == this.selectedSlot) {
					}
					this.players[1] = new Troop((byte) pick);
					while ((pick = GameCanvasBase.randomUpTo(5)) == this.selectedSlot
							|| pick == this.players[1].type) {
					}
					this.players[2] = new Troop((byte) pick);
					while ((pick = GameCanvasBase.randomUpTo(5)) == this.selectedSlot
							|| pick == this.players[1].type
							|| pick == this.players[2].type) {
					}
					this.players[3] = new Troop((byte) pick);
					playerCount = 4;
					this.busy = false;
					this.setTransition((byte) 2);
					break;
				}
				case -4:
				case Canvas.KEY_NUM6:
					SoundManager.playSound(6, false);
					if (this.busy) {
						break;
					}

					if (this.selectedSlot == 4) {
						this.selectedSlot = 0;
					} else {
						++this.selectedSlot;
					}
					break;
				case -3:
				case Canvas.KEY_NUM4:
					SoundManager.playSound(6, false);
					if (!this.busy) {
						if (this.selectedSlot == 0) {
							this.selectedSlot = 4;
						} else {
							--this.selectedSlot;
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 2:
			switch (this.turnState) {
			case 0:
				if (this.transitionType == 0) {
					// Free-cursor keys do nothing while player 0 is in the factory; the soft keys
					// below still leave the game.
					if (this.players[0].getAction() != 2) {
						switch (keyCode) {
						case -5:
						case Canvas.KEY_NUM5:
							this.focusIndex = 0;
							this.centerCamera(this.currentPlayer);
							this.centerOn(this.currentPlayer);
							this.turnState = 1;
							this.subState = 6;
							break;
						case -4:
						case Canvas.KEY_NUM6:
							// A new hold starts only when the cursor rests on a tile and the last
							// move finished (canMove); it records lastKey and clears canMove, so
							// release keeps moving until onKeyPressed sets it again. keyHeld is
							// then cleared at the screen edge.
							if (this.cameraX % 22 == 0 && this.canMove) {
								this.holdingKey = false;
							}

							if (!this.holdingKey) {
								this.focusIndex = 0;
								this.keyHeld = true;
								this.holdingKey = true;
								this.canMove = false;
								this.lastKey = keyCode;
							}

							if (this.cameraX < 154) {
								this.keyHeld = true;
							} else {
								this.keyHeld = false;
							}
							break;
						case -3:
						case Canvas.KEY_NUM4:
							if (this.cameraX % 22 == 0 && this.canMove) {
								this.holdingKey = false;
							}

							if (!this.holdingKey) {
								this.focusIndex = 0;
								this.keyHeld = true;
								this.holdingKey = true;
								this.canMove = false;
								this.lastKey = keyCode;
							}

							if (this.cameraX > 0) {
								this.keyHeld = true;
							} else {
								this.keyHeld = false;
							}
							break;
						case -2:
						case Canvas.KEY_NUM8:
							if (this.cameraY % 22 == 0 && this.canMove) {
								this.holdingKey = false;
							}

							if (!this.holdingKey) {
								this.focusIndex = 0;
								this.keyHeld = true;
								this.holdingKey = true;
								this.canMove = false;
								this.lastKey = keyCode;
							}

							if (this.cameraY < 176) {
								this.keyHeld = true;
							} else {
								this.keyHeld = false;
							}
							break;
						case -1:
						case Canvas.KEY_NUM2:
							if (this.cameraY % 22 == 0 && this.canMove) {
								this.holdingKey = false;
							}

							if (!this.holdingKey) {
								this.focusIndex = 0;
								this.keyHeld = true;
								this.holdingKey = true;
								this.canMove = false;
								this.lastKey = keyCode;
							}

							if (this.cameraY > 0) {
								this.keyHeld = true;
							} else {
								this.keyHeld = false;
							}
							break;
						case Canvas.KEY_NUM1:
							// Key 1 cycles the focus to the next seat that is not bankrupt and
							// scrolls the view to it.
							do {
								++this.focusIndex;
								if (this.focusIndex > 3) {
									this.focusIndex = 0;
								}
							} while (this.players[this.focusIndex].getAction() == 1);

							this.centerCamera(this.focusIndex);
							this.centerOn(this.focusIndex);
							break;
						default:
							break;
						}
					}

					switch (keyCode) {
					case -7:
						SoundManager.stopAll();
						this.host.setPhase((byte) 1);
						this.host.setScene((byte) 6);
						break;
					case -6:
						SoundManager.stopAll();
						this.host.setPhase((byte) 1);
						this.updateTitleExit();
						break;
					default:
						break;
					}
				}
				break;
			case 1:
				switch (this.subState) {
				case 1:
					if (this.currentPlayer != 0) {
						break;
					}

					switch (keyCode) {
					case -7:
						this.subState = 6;
						this.cursorIndex = 0;
						this.cursorOffset = 0;
						this.needsRedraw = false;
						break;
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						// A card whose condition fails sets errorShown and stays on the list,
						// where the invalid-card dialog appears and the next select press only
						// clears it: 3 and 5 need the player on a rival's cell, 4 on its own cell,
						// and 7 is never played by hand. Card 1 in states 1 and 4 instead goes to
						// the result dialog with the cancel message.
						if (!this.errorShown) {
							this.pendingIndex = this.cursorIndex + this.cursorOffset;
							switch (this.players[this.currentPlayer].getCardAt(this.pendingIndex)) {
							case 0:
								this.events.applyEventEffectDefault((byte) 0, this);
								this.turnState = 3;
								break;
							case 1:
								if (this.players[this.currentPlayer].getState() != 1 && this.players[this.currentPlayer].getState() != 4) {
									this.events.applyEventEffectDefault((byte) 1, this);
									this.turnState = 3;
									break;
								}

								this.errorShown = true;
								this.cursorIndex = this.currentPlayer;
								this.messageLines = font.wrapText("魔鬼带给你的坏运气已由仙女的力量抵消。".toCharArray(), 86);
								this.turnState = 3;
								break;
							case 2:
								this.subState = 2;
								break;
							case 3:
								if (this.board.owners[this.players[this.currentPlayer].index] != -1
										&& this.board.owners[this.players[this.currentPlayer].index] != this.players[this.currentPlayer].type) {
									// 免费使用地租
									this.events.applyEventEffectDefault((byte) 3, this);
									this.turnState = 3;
									break;
								}

								this.errorShown = true;
								break;
							case 4:
								if (this.board.owners[this.players[this.currentPlayer].index] != -1
										&& this.board.owners[this.players[this.currentPlayer].index] == this.players[this.currentPlayer].type) {
									this.events.applyEventEffectDefault((byte) 4, this);
									this.turnState = 3;
									break;
								}

								this.errorShown = true;
								break;
							case 5:
								if (this.board.owners[this.players[this.currentPlayer].index] != this.players[this.currentPlayer].type
										&& this.board.owners[this.players[this.currentPlayer].index] != -1) {
									this.events.applyEventEffectDefault((byte) 5, this);
									this.turnState = 3;
									break;
								}

								this.errorShown = true;
								break;
							case 6:
								this.events.applyEventEffectDefault((byte) 6, this);
								this.turnState = 3;
								break;
							case 7:
								this.errorShown = true;
								break;
							default:
								break;
							}

							if (!this.errorShown) {
								this.cursorIndex = 0;
								this.cursorOffset = 0;
								this.needsRedraw = false;
							}
							break;
						}

						this.errorShown = false;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						// The card list moves an eight-row window: past row 7 the offset scrolls
						// while rows remain, and the cursor never passes the last card.
						++this.cursorIndex;
						if (this.cursorIndex > 7) {
							this.cursorIndex = 7;
							if (this.cursorOffset + 8 < this.maxCount) {
								++this.cursorOffset;
							}
						}

						if (this.cursorIndex > this.maxCount - this.cursorOffset - 1) {
							--this.cursorIndex;
						}
						break;
					case -1:
					case Canvas.KEY_NUM2:
						--this.cursorIndex;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 0;
							if (this.cursorOffset > 0) {
								--this.cursorOffset;
							}
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					if (this.currentPlayer != 0) {
						break;
					}

					switch (keyCode) {
					case -7:
						this.cursorIndex = 0;
						this.subState = 1;
						break;
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						// Turns the highlighted place back into a seat by counting forward from
						// seat 1 over living seats. Example: place 1 with seat 2 bankrupt visits
						// seat 1 (slot 1 to 0), skips seat 2 without counting, and stops at seat
						// 3. cursorIndex then names the target seat, which the confirm in
						// turnState 3 uses.
						int slot = this.cursorIndex;
						this.cursorIndex = 0;
						do {
							++this.cursorIndex;
						} while (this.players[this.cursorIndex].getAction() == 1 || slot-- > 0);

						switch (this.players[this.cursorIndex].getState()) {
						case 2:
						case 3:
							this.errorShown = true;
							this.messageLines = font.wrapText("仙女带给你的好运气已由魔鬼的力量抵消。".toCharArray(), 86);
							break;
						default:
							this.events.applyEventEffect((byte) 2, this, this.cursorIndex);
							break;
						}

						this.turnPending = true;
						this.needsRedraw = false;
						this.turnState = 3;
						break;
					case -4:
					case Canvas.KEY_NUM6:
						++this.cursorIndex;
						// Places wrap over the playerCount - 1 opponents.
						if (this.cursorIndex > playerCount - 2) {
							this.cursorIndex = 0;
						}
						break;
					case -3:
					case Canvas.KEY_NUM4:
						--this.cursorIndex;
						if (this.cursorIndex < 0) {
							this.cursorIndex = playerCount - 2;
						}
						break;
					default:
						break;
					}
					break;
				case 3:
					switch (keyCode) {
					case -7:
						this.subState = 6;
						break;
					default:
						break;
					}
					break;
				case 4:
					if (this.currentPlayer != 0) {
						break;
					}

					switch (keyCode) {
					case -7:
						this.cursorIndex = 0;
						this.cursorOffset = 0;
						this.subState = 6;
						this.needsRedraw = false;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						++this.cursorIndex;
						if (this.cursorIndex > 13) {
							this.cursorIndex = 13;
							// Same 14-row window as the sale list drawing, bounded by
							// propertyCount.
							if (this.cursorOffset + 14 < this.players[this.currentPlayer].propertyCount) {
								++this.cursorOffset;
							}
						}

						if (this.cursorIndex > this.players[this.currentPlayer].propertyCount - this.cursorOffset - 1) {
							--this.cursorIndex;
						}
						break;
					case -1:
					case Canvas.KEY_NUM2:
						--this.cursorIndex;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 0;
							if (this.cursorOffset != 0) {
								--this.cursorOffset;
							}
						}
						break;
					case Canvas.KEY_NUM5:
						// Only KEY_NUM5 sells; the highlighted position is passed to takePiece and
						// the returned amount added to money.
						this.players[this.currentPlayer].money += this.board.takePiece(this.players[this.currentPlayer], this.cursorOffset + this.cursorIndex);
						this.subState = 6;
						this.needsRedraw = false;
						this.cursorIndex = 0;
						this.cursorOffset = 0;
						break;
					default:
						break;
					}
					break;
				case 5:
					this.tickCounter = 0;
					this.turnState = 0;
					break;
				case 6:
					switch (keyCode) {
					case -7:
						SoundManager.stopAll();
						this.host.setPhase((byte) 1);
						this.host.setScene((byte) 6);
						break;
					case -6:
						SoundManager.stopAll();
						this.host.setPhase((byte) 1);
						this.updateTitleExit();
						break;
					case -5:
					case Canvas.KEY_NUM5:
						// Roll starts the dice in subState 0; cards opens the list with maxCount
						// for its cursor; map, sell and save open their views.
						switch (this.menuIndex) {
						case 0:
							this.dieA = GameCanvasBase.randomUpTo(6) + 1;
							this.dieB = GameCanvasBase.randomUpTo(6) + 1;
							this.subState = 0;
							break;
						case 1:
							this.subState = 1;
							this.maxCount = this.players[this.currentPlayer].countCards();
							break;
						case 2:
							this.subState = 3;
							break;
						case 3:
							this.subState = 4;
							break;
						case 4:
							this.saveGame();
							this.subState = 5;
							break;
						default:
							break;
						}

						this.menuIndex = 0;
						break;
					case -4:
					case Canvas.KEY_NUM6:
						++this.menuIndex;
						if (this.menuIndex > 4) {
							this.menuIndex = 0;
						}

						// Skips entries the strike-out marks as unavailable, one step at a time.
						if (this.menuIndex == 1 && (this.players[this.currentPlayer].cards.size() == 0 || this.turnPending)) {
							++this.menuIndex;
						}

						if (this.menuIndex == 3 && this.players[this.currentPlayer].propertyCount == 0) {
							++this.menuIndex;
						}
						break;
					case -3:
					case Canvas.KEY_NUM4:
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 4;
						}

						if (this.menuIndex == 1 && (this.players[this.currentPlayer].cards.size() == 0 || this.turnPending)) {
							--this.menuIndex;
						}

						if (this.menuIndex == 3 && this.players[this.currentPlayer].propertyCount == 0) {
							--this.menuIndex;
						}
						break;
					case Canvas.KEY_NUM0:
						this.turnState = 0;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			case 2:
				if (this.currentPlayer != 0) {
					break;
				}

				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					// Buying matches the computer path in release; the toggle falls back to 1
					// whenever the price exceeds the balance.
					if (this.costChoice == 0) {
						this.board.owners[this.players[this.currentPlayer].index] = this.players[this.currentPlayer].type;
						this.players[this.currentPlayer].propertyCount++;
						this.players[this.currentPlayer].money -= this.board.getBaseScore(this.players[this.currentPlayer].index);
					}

					this.turnState = 14;
					this.costChoice = 0;
					this.needsRedraw = false;
					break;
				case -4:
				case -3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
					if (this.costChoice == 0) {
						this.costChoice = 1;
					} else {
						this.costChoice = 0;
					}

					if (this.players[this.currentPlayer].money - this.board.getBaseScore(this.players[this.currentPlayer].index) < 0) {
						this.costChoice = 1;
					}
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					this.tickCounter = 0;
					switch (this.players[this.currentPlayer].getCardAt(this.pendingIndex)) {
					case 1:
					case 2:
						// For a computer devil card cursorIndex is set to the target seat, so the
						// cancellation cleanup below resets that seat; for player 0 it already
						// holds the seat picked in subState 2, and for a refused fairy card the
						// player's own seat.
						if (this.currentPlayer != 0 && this.players[this.currentPlayer].getCardAt(this.pendingIndex) == 2) {
							this.cursorIndex = this.targetPlayer;
						}

						if (this.errorShown) {
							this.errorShown = false;
							if (this.players[this.cursorIndex].getState() == 4) {
								this.board.cursorB[1] = 1;
								this.board.moveCursorB();
							} else if (this.players[this.cursorIndex].getState() == 3) {
								this.board.cursorA[1] = 1;
								this.board.moveCursorA();
							}

							this.players[this.cursorIndex].stateTurns = 0;
							this.players[this.cursorIndex].setState((byte) 0);
						}

						this.cursorIndex = 0;
						this.players[this.currentPlayer].removeCardAt(this.pendingIndex);
						// Player 0 returns to the free cursor and may still roll; a computer
						// player decides again in turnState 9.
						if (this.currentPlayer == 0) {
							this.turnState = 0;
						} else {
							this.turnState = 9;
						}
						break;
					case 6:
						this.turnState = 7;
						this.players[this.currentPlayer].targetIndex = this.players[this.currentPlayer].index;
						this.turnPending = true;
						extraTurn = false;
						this.players[this.currentPlayer].removeCardAt(this.pendingIndex);
						break;
					default:
						if (!this.askedToMove) {
							this.players[this.currentPlayer].removeCardAt(this.pendingIndex);
						}

						if (this.currentPlayer == 0) {
							this.turnState = 0;
						} else {
							this.turnState = 9;
						}
						break;
					}

					if (this.askedToMove) {
						this.askedToMove = false;
						this.nextTurn();
						break;
					}

					if (!this.turnPending) {
						this.turnPending = true;
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				if (keyCode != Canvas.KEY_NUM5 && keyCode != -5) {
					break;
				}

				// Same choice as the computer path: bus to the factory for events 8 and 10,
				// otherwise end the turn.
				if (this.events.currentEvent != 8 && this.events.currentEvent != 10) {
					this.turnState = 14;
				} else {
					this.targetX = this.players[this.currentPlayer].posX - this.tileOffsetX * 22 - 24;
					this.targetY = this.players[this.currentPlayer].posY - this.tileOffsetY * 22;
					this.turnState = 10;
				}

				this.centerCamera(this.currentPlayer);
				this.tickCounter = 0;
				this.hitCounter = 0;
				this.needsRedraw = false;
				break;
			case 5:
				// Below subStage 3 a win submits player 0's money; a high score goes to letter
				// entry, otherwise the next level starts, raising subStage when board.level + 2
				// exceeds it. Example: winning level 0 at subStage 1 gives 2 > 1, so subStage
				// becomes 2. At subStage 3 the ending scene starts instead.
				this.effectLevel = 0;
				subFrame = 0;
				frame = 0;
				SoundManager.releaseAll();
				if (this.save.subStage != 3) {
					this.save.submitScore(this.players[0].money);
					if (this.save.qualifiesForHighScore()) {
						this.screenState = 3;
						break;
					}

					if (this.save.subStage != 3) {
						if (this.board.level + 2 > this.save.subStage) {
							++this.save.subStage;
							this.save.saveSubStage();
						}

						this.newGame(this.board.level, this.players);
						break;
					}

					this.updateTitleExit();
					break;
				}

				SoundManager.playSound(7, true);
				this.screenState = 5;
				break;
			case 6:
				if (this.currentPlayer == 0) {
					this.effectLevel = 0;
					frame = 0;
					subFrame = 0;
					this.host.setScene((byte) 3);
				}
				break;
			case 7:
			case 9:
				switch (keyCode) {
				case -7:
					SoundManager.stopAll();
					this.host.setPhase((byte) 1);
					this.host.setScene((byte) 6);
					break;
				case -6:
					SoundManager.stopAll();
					this.host.setPhase((byte) 1);
					this.updateTitleExit();
					break;
				default:
					break;
				}
				break;
			case 10:
			case 18:
				if (this.currentPlayer == 0 && (keyCode == Canvas.KEY_NUM5 || keyCode == -5) && this.arrived && !this.keyHeld) {
					// arrivalWait 11 lets release drive the bus away on its next call; keyHeld
					// blocks a repeat press until release clears it.
					this.arrivalWait = 11;
					this.keyHeld = true;
				}
				break;
			case 11:
				if (this.currentPlayer != 0) {
					break;
				}

				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					if (this.costChoice == 0) {
						this.players[this.currentPlayer].money -= this.board.getScoreByTier(this.players[this.currentPlayer].index);
						this.board.cellLevels[this.players[this.currentPlayer].index]++;
					}

					this.turnState = 14;
					this.costChoice = 0;
					this.needsRedraw = false;
					break;
				case -4:
				case -3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
					if (this.costChoice == 0) {
						this.costChoice = 1;
					} else {
						this.costChoice = 0;
					}

					if (this.players[this.currentPlayer].money - this.board.getScoreByTier(this.players[this.currentPlayer].index) < 0) {
						this.costChoice = 1;
					}
					break;
				default:
					break;
				}
				break;
			case 12:
			case 13:
			case 16:
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					this.tickCounter = 0;
					this.stepCounter = 0;
					this.nextTurn();
					break;
				default:
					break;
				}
				break;
			case 15:
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					this.tickCounter = 0;
					this.stepCounter = 0;
					// Same outcomes as the computer path in release turnState 15.
					if (this.errorShown) {
						this.players[this.currentPlayer].stateTurns = 0;
						this.players[this.currentPlayer].setState((byte) 0);
						if (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index) == 13) {
							this.board.cursorB[1] = 1;
							this.board.moveCursorB();
						} else if (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index) == 12) {
							this.board.cursorA[1] = 1;
							this.board.moveCursorA();
						}

						this.errorShown = false;
						this.nextTurn();
						break;
					}

					if (this.board.getCellState(this.players[this.currentPlayer].type, this.players[this.currentPlayer].index) == 8) {
						if (this.duplicateRent) {
							this.turnState = 8;
							this.duplicateRent = false;
							break;
						}

						this.nextTurn();
						break;
					}

					this.nextTurn();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		case 3:
			switch (keyCode) {
			case -6:
				// Saves the three letters as the name, then continues like a win without a high
				// score.
				this.save.addHighScore(new StringBuffer().append((char) this.charSlot0).append((char) this.charSlot1).append((char) this.charSlot2).toString());
				if (this.save.subStage != 3) {
					if (this.board.level + 2 > this.save.subStage) {
						++this.save.subStage;
						this.save.saveSubStage();
					}

					this.newGame(this.board.level, this.players);
					break;
				}

				this.updateTitleExit();
				break;
			case -4:
			case Canvas.KEY_NUM6:
				++this.charSlot;
				if (this.charSlot > 2) {
					this.charSlot = 0;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				--this.charSlot;
				if (this.charSlot < 0) {
					this.charSlot = 2;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				switch (this.charSlot) {
				case 0:
					// Letters wrap between 'A' (65) and 'Z' (90).
					++this.charSlot0;
					if (this.charSlot0 > 90) {
						this.charSlot0 = 65;
					}
					break;
				case 1:
					++this.charSlot1;
					if (this.charSlot1 > 90) {
						this.charSlot1 = 65;
					}
					break;
				case 2:
					++this.charSlot2;
					if (this.charSlot2 > 90) {
						this.charSlot2 = 65;
					}
					break;
				default:
					break;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				switch (this.charSlot) {
				case 0:
					--this.charSlot0;
					if (this.charSlot0 < 65) {
						this.charSlot0 = 90;
					}
					break;
				case 1:
					--this.charSlot1;
					if (this.charSlot1 < 65) {
						this.charSlot1 = 90;
					}
					break;
				case 2:
					--this.charSlot2;
					if (this.charSlot2 < 65) {
						this.charSlot2 = 90;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		case 5:
			// Leaving the ending scene submits player 0's money and opens letter entry for a high
			// score; otherwise it exits through updateTitleExit.
			subFrame = 0;
			frame = 0;
			SoundManager.releaseAll();
			this.save.submitScore(this.players[0].money);
			if (this.save.qualifiesForHighScore()) {
				this.screenState = 3;
				return;
			}

			this.updateTitleExit();
			break;
		default:
			break;
		}

	}

	/**
	 * Marks that a key went down; release then lets a held cursor finish its current tile and
	 * stop, and onKeyReleased may start a new hold.
	 */
	public final void onKeyPressed(int key) {
		this.canMove = true;
	}

	/**
	 * Draws a cell number from the large digit sheet (image 18): digits overlap by one pixel, the
	 * result is centred in 20 pixels, and row selects the group's 16-pixel colour row. Example:
	 * "12" is 10 + 13 - 1 = 22 pixels wide, so it starts 1 pixel left of x.
	 */
	public final void drawTileLabel(ImageRenderer gfx, int x, int y, int row, String text) {
		char[] digits = text.toCharArray();
		int width = 0;

		for (int idx = 0; idx < digits.length; ++idx) {
			width += digitWidths[digits[idx] - 48];
		}

		if (digits.length != 1) {
			width -= digits.length - 1;
		}

		int offset = (20 - width) / 2;
		gfx.setClipRect(0, 0, 176, 208);
		for (int idx = 0; idx < digits.length; ++idx) {
			gfx.drawImageInClip(18, x + offset, y + 2, digitWidths[digits[idx] - 48], 16,
					0 - (digits[idx] == '0' ? 0 : this.digitOffset(digits[idx] - 48 - 1)), 0 - row * 16);
			offset += digitWidths[digits[idx] - 48] - 1;
		}

	}

	/**
	 * Returns the x where digit + 1 starts on the sheet, the sum of digitWidths[0..digit].
	 * Example: digitOffset(2) = 15 + 10 + 13 = 38, the start of '3'.
	 */
	private int digitOffset(int digit) {
		if (digit != 0) {
			return digitWidths[digit] + this.digitOffset(digit - 1);
		}
		return digitWidths[0];
	}

	/**
	 * Draws the large character picture for kind (the character type) in pose 0 or 1, placed right
	 * pixels from the right edge and bottom pixels from the bottom. The source column comes from
	 * the shared frame index through spriteFramesA or spriteFramesB, and outside the ending scene
	 * drawEffects adds the staged effect.
	 */
	private void drawPanel(ImageRenderer gfx, int kind, int pose, int right, int bottom) {
		switch (kind) {
		case 0:
			if (pose == 0) {
				gfx.drawImageInClip(21, 176 - right - 58, 208 - bottom - 81, 58, 81, 0 - spriteFramesA[this.players[this.currentPlayer].type][frame] * 58, 0);
			} else {
				gfx.drawImageInClip(21, 176 - right - 58, 208 - bottom - 81, 58, 81, 0 - spriteFramesB[this.players[this.currentPlayer].type][frame] * 58, -81);
			}

			if (this.screenState != 5) {
				this.drawEffects(gfx, 176 - right - 58, 208 - bottom - 81, pose);
			}
			break;
		case 1:
			if (pose == 0) {
				gfx.drawImageInClip(22, 176 - right - 65, 208 - bottom - 81, 65, 81, 0 - spriteFramesA[this.players[this.currentPlayer].type][frame] * 65, 0);
			} else {
				gfx.drawImageInClip(22, 176 - right - 60, 208 - bottom - 81, 60, 81, 0 - spriteFramesB[this.players[this.currentPlayer].type][frame] * 60, -81);
			}

			if (this.screenState != 5) {
				this.drawEffects(gfx, 176 - right - 60, 208 - bottom - 81, pose);
			}
			break;
		case 2:
			if (pose == 0) {
				gfx.drawImageInClip(23, 176 - right - 51, 208 - bottom - 60, 51, 60, 0 - spriteFramesA[this.players[this.currentPlayer].type][frame] * 51, 0);
			} else {
				gfx.drawImageInClip(23, 176 - right - 53, 208 - bottom - 64, 53, 64, 0 - spriteFramesB[this.players[this.currentPlayer].type][frame] * 53, -60);
			}

			if (this.screenState != 5) {
				this.drawEffects(gfx, 176 - right - 51, 208 - bottom - 63, pose);
			}
			break;
		case 3:
			if (pose == 0) {
				gfx.drawImageInClip(24, 176 - right - 50, 208 - bottom - 58, 50, 58, 0 - spriteFramesA[this.players[this.currentPlayer].type][frame] * 50, 0);
			} else {
				gfx.drawImageInClip(24, 176 - right - 54, 208 - bottom - 54, 54, 54, 0 - spriteFramesB[this.players[this.currentPlayer].type][frame] * 54, -58);
			}

			if (this.screenState != 5) {
				this.drawEffects(gfx, 176 - right - 50, 208 - bottom - 57, pose);
			}
			break;
		case 4:
			if (pose == 0) {
				gfx.drawImageInClip(25, 176 - right - 53, 208 - bottom - 59, 53, 59, 0 - spriteFramesA[this.players[this.currentPlayer].type][frame] * 53, 0);
			} else {
				gfx.drawImageInClip(25, 176 - right - 54, 208 - bottom - 56, 54, 56, 0 - spriteFramesB[this.players[this.currentPlayer].type][frame] * 54, -59);
			}

			if (this.screenState != 5) {
				this.drawEffects(gfx, 176 - right - 53, 208 - bottom - 59, pose);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Adds effect pieces as effectLevel grows: one each at 2, 4, 6 and 8, each placed relative to
	 * the previous one, and from 11 a banner, image 27 for pose 0 and 28 otherwise.
	 */
	private void drawEffects(ImageRenderer gfx, int x, int y, int pose) {
		if (this.effectLevel > 0) {
			if (this.effectLevel >= 2) {
				x -= 12;
				y += 13;
				gfx.drawImageInClip(26, x, y, 9, 10, 0, -32);
			}

			if (this.effectLevel >= 4) {
				x -= 16;
				y -= 6;
				gfx.drawImageInClip(26, x, y, 15, 14, 0, -18);
			}

			if (this.effectLevel >= 6) {
				x -= 15;
				y -= 18;
				gfx.drawImageInClip(26, x, y, 24, 18, 0, 0);
			}

			if (this.effectLevel >= 8) {
				x += 2;
				y -= 60;
				gfx.drawImageInClip(26, x, y, 94, 67, -24, 0);
			}

			if (this.effectLevel <= 10) {
				return;
			}

			if (pose == 0) {
				gfx.drawImageInClip(27, x + 6, y + 23, 81, 21, 0, 0);
			} else {
				gfx.drawImageInClip(28, x + 2, y + 23, 89, 21, 0, 0);
			}
		}

	}

	/**
	 * Moves the curtain 12 pixels per call. Opening (1) stops at full size and, on the board and
	 * later screens, restarts the level music. Closing (2) stops at zero and switches screen:
	 * character choice to mode choice and back, any other screen to the board at turnState 0, each
	 * time reopening. The curtain is then recentred from its size.
	 */
	private void updateTransition() {
		switch (this.transitionType) {
		case 1:
			this.curtainWidth += 12;
			this.curtainHeight += 12;
			if (this.curtainWidth < 176 && this.curtainHeight < 208) {
				break;
			}

			this.curtainWidth = 176;
			this.curtainHeight = 208;
			if (this.screenState != 0 && this.screenState != 1) {
				SoundManager.releaseAll();
				SoundManager.playSound(this.board.level + 1, true);
				this.setTransition((byte) 0);
				break;
			}

			this.setTransition((byte) 0);
			break;
		case 2:
			this.curtainWidth -= 12;
			this.curtainHeight -= 12;
			if (this.curtainWidth > 0 && this.curtainHeight > 0) {
				break;
			}

			this.curtainWidth = 0;
			this.curtainHeight = 0;
			if (this.screenState == 1) {
				this.screenState = 0;
				this.setTransition((byte) 1);
				break;
			}

			if (this.screenState == 0) {
				this.screenState = 1;
				this.setTransition((byte) 1);
				break;
			}

			this.runFrame = 0;
			this.screenState = 2;
			this.turnState = 0;
			this.setTransition((byte) 1);
			break;
		default:
			break;
		}

		this.curtainX = (176 - this.curtainWidth) / 2;
		this.curtainY = (176 - this.curtainHeight) / 2;
	}

	/**
	 * Covers the four strips outside the curtain rectangle with 39-pixel tiles of image 12: left,
	 * right, top and bottom. Each strip starts on the 39-pixel grid so tiles line up across
	 * strips.
	 */
	private void drawFrame(ImageRenderer gfx) {
		gfx.setClipRect(0, 0, this.curtainX, 208);
		for (int x = 0; x < Math.max(this.curtainX, 39); x += 39) {
			for (int y = 0; y < 208; y += 39) {
				gfx.drawImage(12, x, y);
			}
		}

		gfx.setClipRect(176 - this.curtainX, 0, this.curtainX, 208);
		for (int x = 176 - this.curtainX - (176 - this.curtainX) % 39; x < 176; x += 39) {
			for (int y = 0; y < 208; y += 39) {
				gfx.drawImage(12, x, y);
			}
		}

		gfx.setClipRect(this.curtainX, 0, this.curtainWidth, this.curtainY);
		for (int x = this.curtainX - this.curtainX % 39; x < 176 - this.curtainX; x += 39) {
			for (int y = 0; y < Math.max(this.curtainY, 39); y += 39) {
				gfx.drawImage(12, x, y);
			}
		}

		gfx.setClipRect(this.curtainX, 208 - this.curtainY, this.curtainWidth, this.curtainY);
		for (int x = this.curtainX - this.curtainX % 39; x < 176 - this.curtainX; x += 39) {
			for (int y = 208 - this.curtainY - (208 - this.curtainY) % 39; y < 208; y += 39) {
				gfx.drawImage(12, x, y);
			}
		}

	}

	/**
	 * Static, so it is shared by all instances; set by a double or event 7, and cleared by the
	 * next roll, a freeze card, or nextTurn for a held or bankrupt player.
	 */
	private static boolean extraTurn = false; // 额外回合
	/**
	 * Set when only player 0 is left; turnState 14 turns it into the win scene.
	 */
	private boolean lockedOut;
	/**
	 * Set by nextTurn when money is below zero; turnState 14 then carries out the bankruptcy.
	 */
	private boolean sellPending;
	/**
	 * Cleared when a cursor hold starts and set by onKeyPressed; while clear, release keeps
	 * replaying the held key.
	 */
	private boolean canMove;
	/**
	 * Shows the +200 start bonus during a walk; cleared on arrival.
	 */
	private boolean bonusShown;
	/**
	 * Key code of the current cursor hold, replayed through onKeyReleased.
	 */
	private int lastKey;
	/**
	 * List position of the card being played, used to read and remove it after its result dialog.
	 */
	private int pendingIndex;
	/**
	 * Each counter counts calls within one turn step and is reset when that step ends; stepCounter
	 * is shared by turnStates 7, 9 and 14.
	 */
	private int stepCounter;
	private int waitCounter;
	private int hitCounter;
	private int rentCounter;
	private int tickCounter;
	/**
	 * Highlighted row in the card and sale lists, the highlighted place in the target picker, or a
	 * seat during card cleanup; cursorOffset is the list position of the first shown row.
	 */
	private int cursorIndex;
	private int cursorOffset;
	/**
	 * Number of rows that bounds the cursor in the current list.
	 */
	private int maxCount;
	private int lastResult;
	/**
	 * Static count of seats not bankrupt; it spaces the target picker and decides the win.
	 */
	public static int playerCount = 4;
	/**
	 * Seat chosen by a computer devil card; turnState 3 reads it for the cleanup.
	 */
	private int targetPlayer;
	/**
	 * Which of the three letters the up and down keys change, 0..2.
	 */
	private int charSlot;
	private int charSlot0;
	private int charSlot1;
	private int charSlot2;
	private BitmapFont labelFont;
	private String[] messageLines;
	public static BitmapFont font;
	/**
	 * screenState picks the whole screen (0 mode choice, 1 character choice, 2 board, 3 letter
	 * entry, 4 intro race, 5 ending); turnState picks the step of a board turn, and subState the
	 * view inside turnState 1.
	 */
	public byte screenState;
	public byte turnState;
	public byte subState;
	/**
	 * Mode 0..2 on the selection screen; it is the LevelBoard argument when the game starts.
	 */
	private byte selectedMode;
	/**
	 * Border and fill colours of the last group drawn; several drawing paths set them and read
	 * them back.
	 */
	private int colorA;
	private int colorB;
	/**
	 * Screen spot where the bus stops: 24 pixels left of the player when taking it in, x 108 when
	 * bringing it out.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Bus x on screen, running from -68 to 176.
	 */
	private int animX; // 动画位置
	/**
	 * Bus animation frame 0..3; it stops changing once the bus has arrived.
	 */
	private int busFrame;
	/**
	 * True while the bus waits at its stop with the message shown.
	 */
	private boolean arrived;
	private int arrivalWait;
	/**
	 * Win effect stage, 0..12.
	 */
	private int effectLevel;
	/**
	 * Intro race positions per seat, seeded from the selection screen layout.
	 */
	private int[] runnerX;
	private int[] runnerSpeed;
	private int runFrame;
	/**
	 * Curtain direction: 0 idle, 1 opening, 2 closing; keys on the selection screens are ignored
	 * while it is not 0.
	 */
	private byte transitionType;
	private int curtainWidth;
	private int curtainHeight;
	private int curtainX;
	private int curtainY;
	private boolean[] locked;
	/**
	 * Set while a cursor hold is active; a new hold only starts once it is cleared on a tile
	 * boundary.
	 */
	private boolean holdingKey;
	/**
	 * During the free turn it asks release to keep moving the cursor; during the bus stop it marks
	 * that the confirm key was taken.
	 */
	private boolean keyHeld;
	/**
	 * Direction of the last half step, so release can finish it after the hold ends.
	 */
	private int pendingMoveX;
	private int pendingMoveY;
	/**
	 * Static animation counters shared by the win, lose and ending poses: frame indexes the sprite
	 * list and subFrame counts calls within one entry.
	 */
	private static int subFrame = 0;
	private static int frame = 0;
	/**
	 * Per character type, the picture columns of the win pose (A) and the lose pose (B) in order;
	 * the matching frameDurations entry sets how long each lasts, 10 / duration + 1 calls.
	 */
	private static final byte[][] spriteFramesA = new byte[][] { { 0, 1, 2, 1, 2, 1, 2 }, { 0, 1, 2, 1, 2 },
			{ 0, 1, 2 }, { 0, 1, 0, 1, 0, 2 }, { 0, 1, 2 } };
	private static final byte[][] frameDurationsA = new byte[][] { { 1, 5, 5, 5, 5, 5, 1 }, { 1, 5, 5, 5, 5 }, { 1, 5, 2 },
			{ 1, 5, 5, 5, 5, 2 }, { 1, 5, 2 } };
	private static final byte[][] spriteFramesB = new byte[][] { { 0, 1, 2 }, { 0, 1, 2, 0, 2 },
			{ 0, 1, 0, 1, 0, 2, 0, 2 }, { 0, 1, 0, 2 }, { 0, 1, 0, 2 } };
	private static final byte[][] frameDurationsB = new byte[][] { { 1, 5, 1 }, { 1, 1, 5, 5, 5 },
			{ 1, 5, 5, 5, 5, 5, 5, 5 }, { 1, 1, 2, 2 }, { 1, 1, 2, 1 } };
	private int marqueeWidth;
	private int[] marqueeX;
	private int[] marqueeState; // 走马灯状态
	/**
	 * Per sparkle: 0 waiting to respawn, 1 falling; x, y, delay, speed and kind belong to the same
	 * index.
	 */
	private int[] sparkleState;
	private int[] sparkleX;
	private int[] sparkleY;
	private int[] sparkleDelay;
	private int[] sparkleSpeed;
	private int[] sparkleKind;
	private int[][] sparkleInfo;
	/**
	 * How many sparkles were spawned and have not landed yet.
	 */
	private int sparkleCount;
	/**
	 * Marks a cancelled or refused card or landing effect; the message or invalid-card dialog
	 * shows while it is set, and the cleanup that clears it resets the affected player's state.
	 */
	private boolean errorShown;
	/**
	 * Set when the double-rent notice is shown first; turnState 15 then goes on to charge in
	 * turnState 8.
	 */
	private boolean duplicateRent;
	/**
	 * Pixel width of digits 0..9 in the tile-number sheet; drawTileLabel and digitOffset read
	 * them.
	 */
	public static final byte[] digitWidths = new byte[] { 15, 10, 13, 12,
			15, 13, 11, 13, 11, 12 };
}
