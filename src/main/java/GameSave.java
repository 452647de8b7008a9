/*
 * Saves and restores game progress in named record stores through RecordStoreHelper: stage and
 * sub-stage, a five-entry high score table, per-cell land owners and levels, two elf positions and
 * the troop list. The constructor loads the first four, creating stores with defaults when they
 * are absent. Later saves overwrite fixed record ids. Binary records are written with
 * DataOutputStream and read back with DataInputStream in the same field order, so a change to one
 * side must be mirrored in the other. The class also carries static glyph width and character
 * tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameSave {
	/**
	 * Each width array has one entry per character of the char list that shares its prefix, in the
	 * same order.
	 */
	public static final byte[] glyphWidths = new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 5, 6, 6, 3, 4, 6, 3, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 3, 3, 7, 7, 7, 7, 7, 7, 7, 4, 4, 7, 3, 3, 7, 8, 7, 7, 4};
	public static final byte[] glyphWidthsFull = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 5, 2, 6, 5, 5, 5, 5, 5, 5, 4, 5, 5, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 2, 6, 6, 6, 6, 6, 6, 6, 3, 3, 6, 2, 2, 6, 7, 6, 6, 3};
	public static final byte[] digitGlyphWidths = new byte[]{8, 7, 6, 7, 6, 6, 7, 7, 5, 6, 7, 6, 11, 7, 6, 7, 6, 7, 6, 7, 7, 7, 8, 6, 7, 7, 7, 7, 6, 6, 6, 6, 6, 7, 4, 4, 7, 4, 8, 8, 6, 6, 6, 6, 5, 6, 7, 7, 8, 6, 7, 7, 4, 6, 6, 7, 7, 6, 6, 6, 6, 6, 4};
	public static final char[] glyphChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:$*#@^/-()?`!&+=  ".toCharArray();
	public static final char[] glyphCharsFull = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:$*#@^/-()?`!&+=  ".toCharArray();
	public static final char[] digitGlyphChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 ".toCharArray();
	private byte highScoreCount;
	private short[] highScores;
	private String[] highScoreNames;
	public byte[] landOwners;
	public byte[] landLevels;
	private byte stage;
	public byte subStage;
	/**
	 * Static, so the value set by submitScore is shared by all GameSave instances, and it is the
	 * value addHighScore ranks.
	 */
	private static int score;

	public GameSave() {
		this.highScores = new short[5];
		this.highScoreNames = new String[]{"---", "---", "---", "---", "---"};
		this.highScoreCount = 5;
		this.stage = 0;
		this.subStage = 1;
		// Each load creates its store with default contents when it is missing, so the later
		// setRecord calls always have existing record ids to overwrite.
		this.loadStage();
		this.loadHighScores();
		loadLandOwners();
		loadLandLevels();
	}

	public final void loadLandOwners() {
		if (RecordStoreHelper.storeExists("LandOwner")) {
			landOwners = RecordStoreHelper.readRecord("LandOwner", 1);
		} else {
			RecordStoreHelper.createStore("LandOwner");
			// A new store gets one byte per board cell, each -1, as record 1.
			landOwners = new byte[LevelBoard.cellTotal];
			for (int i = 0; i < landOwners.length; ++i) {
				landOwners[i] = -1;
			}
			RecordStoreHelper.addRecord("LandOwner", landOwners);
		}
		
	}

	public final void saveLandOwners(byte[] owners) {
		RecordStoreHelper.setRecord("LandOwner", 1, owners);
	}
	
	public final void loadLandLevels() {
		if (RecordStoreHelper.storeExists("LandLv")) {
			landLevels = RecordStoreHelper.readRecord("LandLv", 1);
		} else {
			RecordStoreHelper.createStore("LandLv");
			// A new store gets a level of 1 for every board cell, as record 1.
			landLevels = new byte[LevelBoard.cellTotal];
			for (int i = 0; i < landLevels.length; ++i) {
				landLevels[i] = 1;
			}
			RecordStoreHelper.addRecord("LandLv", landLevels);
		}
		
	}

	public final void saveLandLevels(byte[] levels) {
		RecordStoreHelper.setRecord("LandLv", 1, levels);
	}
	private void loadStage() {
		if (RecordStoreHelper.storeExists("Stage")) {
			// Record 1 holds the stage and record 2 the sub-stage, one byte each.
			this.stage = RecordStoreHelper.readRecord("Stage", 1)[0];
			this.subStage = RecordStoreHelper.readRecord("Stage", 2)[0];
		} else {
			RecordStoreHelper.createStore("Stage");
			// Added in this order so that, in the new store, the stage becomes record 1 and the
			// sub-stage record 2.
			RecordStoreHelper.addRecord("Stage", new byte[]{this.stage});
			RecordStoreHelper.addRecord("Stage", new byte[]{this.subStage});
		}

	}
	public final void loadElfs(int[] eX, int[] eY) {
		// If the store or its data is missing, readRecord's one-byte fallback makes readInt fail.
		// The exception is swallowed, and the arrays keep their prior values from the point of
		// failure on.
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.readRecord("Elfs", 1)));

			for (int i = 0; i < 2; ++i) {
				eX[i] = in.readInt();
				eY[i] = in.readInt();

			}
		} catch (Exception e) {
		}
	}
	public final void saveElfs(int[] eX, int[] eY) {
		if (RecordStoreHelper.storeExists("Elfs")) {
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut);

				// The record layout is x0, y0, x1, y1 as four ints (16 bytes), the order loadElfs
				// reads.
				for (int i = 0; i < 2; ++i) {
					out.writeInt(eX[i]);
					out.writeInt(eY[i]);
				}
				RecordStoreHelper.setRecord("Elfs", 1, byteOut.toByteArray());
				byteOut.close();
				out.flush();
			} catch (Exception e) {

			}
		} else {
			// In a new store the added record gets id 1, the id loadElfs and later saves use.
			RecordStoreHelper.createStore("Elfs");

			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut);

				for (int i = 0; i < 2; ++i) {
					out.writeInt(eX[i]);
					out.writeInt(eY[i]);
				}
				RecordStoreHelper.addRecord("Elfs", byteOut.toByteArray());
				byteOut.close();
				out.flush();
			} catch (Exception e) {
			}

		}
	}
	public final void saveCharacters(Troop[] characters) {
		if (RecordStoreHelper.storeExists("Characters")) {
			// Deleting and recreating the store restarts record ids at 1. The count then lands in
			// record 1 and troop i in record i + 2, as loadCharacters expects.
			RecordStoreHelper.deleteStore("Characters");
		}
		RecordStoreHelper.createStore("Characters");

		// The cast keeps only the low 8 bits of the troop count.
		RecordStoreHelper.addRecord("Characters", new byte[]{(byte) characters.length});

		for (int i = 0; i < characters.length; ++i) {
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut);
				// This field order must match loadCharacters: type, posX, posY, index, state,
				// action, factoryTurns, stateTurns, propertyCount, money, card count, then each
				// card as UTF text from toString.
				out.writeByte(characters[i].type);
				out.writeInt(characters[i].posX);
				out.writeInt(characters[i].posY);
				out.writeInt(characters[i].index);
				out.writeByte(characters[i].getState());
				out.writeByte(characters[i].getAction());
				out.writeInt(characters[i].factoryTurns);
				out.writeInt(characters[i].stateTurns);
				out.writeInt(characters[i].propertyCount);
				out.writeInt(characters[i].money);
				out.writeInt(characters[i].cards.size());
				for (int u = 0; u < characters[i].cards.size(); u++) {
					out.writeUTF(characters[i].cards.elementAt(u).toString());
				}
				RecordStoreHelper.addRecord("Characters", byteOut.toByteArray());
				byteOut.close();
				out.flush();
			} catch (Exception e) {
			}
		}

	}

	public final Troop[] loadCharacters(LevelBoard b) {
		if (RecordStoreHelper.storeExists("Characters")) {
			// The first byte of record 1 sizes the array.
			Troop[] characters = new Troop[RecordStoreHelper.readRecord("Characters", 1)[0]];

			for (int i = 0; i < characters.length; ++i) {
				// A failure while reading one troop is swallowed, leaving that slot null or partly
				// filled, and the loop moves on to the next troop.
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.readRecord("Characters", i + 2)));
					// The type byte is read first because the Troop constructor takes it.
					characters[i] = new Troop(in.readByte());
					// placeOnBoard runs before the saved fields are read, so the saved values override
					// anything placeOnBoard assigns to those fields.
					characters[i].placeOnBoard(b);
					characters[i].posX = in.readInt();
					characters[i].posY = in.readInt();
					characters[i].index = in.readInt();

					characters[i].setState(in.readByte());
					characters[i].setAction(in.readByte());

					characters[i].factoryTurns = in.readInt();
					characters[i].stateTurns = in.readInt();
					characters[i].propertyCount = in.readInt();
					characters[i].money = in.readInt();

					final int skillCount = in.readInt();
					for (int u = 0; u < skillCount; u++) {
						// Cards come back as Strings, whatever type was saved.
						characters[i].cards.addElement(in.readUTF());
					}
				} catch (Exception e) {
				}
			}

			return characters;
		} else {
			return null;
		}
	}

	public final void saveStage() {
		// Overwrites record 1, which loadStage created.
		RecordStoreHelper.setRecord("Stage", 1, new byte[]{this.stage});
	}

	public final void saveSubStage() {
		// Overwrites record 2, which loadStage created.
		RecordStoreHelper.setRecord("Stage", 2, new byte[]{this.subStage});
	}

	private void loadHighScores() {
		if (RecordStoreHelper.storeExists("HighScore")) {
			// Records 1..5 each hold a UTF name followed by a short score, in table order from
			// highest down.
			for (int i = 0; i < this.highScoreCount; ++i) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.readRecord("HighScore", i + 1)));
					this.highScoreNames[i] = in.readUTF();
					this.highScores[i] = in.readShort();
				} catch (Exception e) {
				}
			}
		} else {
			RecordStoreHelper.createStore("HighScore");
			for (int i = 0; i < this.highScoreCount; ++i) {
				try {
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(byteOut);
					out.writeUTF(this.highScoreNames[i]);
					out.writeShort(this.highScores[i]);
					RecordStoreHelper.addRecord("HighScore", byteOut.toByteArray());
					byteOut.close();
					out.flush();
				} catch (Exception e) {
				}
			}
		}
	}

	public final boolean qualifiesForHighScore() {
		// The table is kept in descending order, so the last entry is the lowest; a tie with it
		// still qualifies.
		return score >= this.highScores[this.highScoreCount - 1];
	}

	public final boolean addHighScore(String name) {
		if (this.qualifiesForHighScore()) {
			int pos;
			// Stops at the first entry not above score. Qualifying guarantees this happens by the
			// last index.
			for (pos = 0; score < this.highScores[pos]; ++pos) {
			}
			// shift lower entries down and insert the new score at pos
			for (int slot = this.highScoreCount - 1; slot >= pos; --slot) {
				try {
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(byteOut);
					// For example, table {50,40,30,20,10} and score 35 give pos 2. Slot 4 takes
					// 20, slot 3 takes 30 and slot 2 takes 35, giving {50,40,35,30,20}, and the
					// old lowest entry is dropped. Each changed slot is rewritten to record slot +
					// 1.
					if (slot != pos) {
						this.highScores[slot] = this.highScores[slot - 1];
						this.highScoreNames[slot] = this.highScoreNames[slot - 1];
					} else {
						// The cast keeps only the low 16 bits of score.
						this.highScores[slot] = (short) score;
						this.highScoreNames[slot] = name;
					}
					out.writeUTF(this.highScoreNames[slot]);
					out.writeShort(this.highScores[slot]);
					RecordStoreHelper.setRecord("HighScore", slot + 1, byteOut.toByteArray());
					byteOut.close();
					out.flush();
				} catch (Exception e) {
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live array, so a caller's changes alter the table held here; getHighScores
	 * behaves the same way.
	 */
	public final String[] getHighScoreNames() {
		return this.highScoreNames;
	}

	public final short[] getHighScores() {
		return this.highScores;
	}

	public final void setStage(byte stage) {
		this.stage = stage;
	}

	public final byte getStage() {
		return this.stage;
	}

	public final void submitScore(int newScore) {
		score = newScore;
	}

}
