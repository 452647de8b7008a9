/*
 * Holds per-glyph width tables and a character-to-glyph lookup built at construction, and offers
 * text drawing, measuring and word wrapping. Drawing goes through ImageRenderer.drawOutlinedText
 * with the font id. Alignment and measuring take widths from the device default font, not from the
 * glyph tables. wrapText and charsWidth also subtract the value set by setSpacing, so set it
 * before measuring or wrapping.
 */
import javax.microedition.lcdui.Font;

public final class BitmapFont {
	private byte[] glyphWidths;
	private short[] glyphOffsets;
	private byte lineHeight;
	private short fontId;
	private int spacing;
	/**
	 * Indexed by character code 0..254. A code missing from the chars argument keeps index 0, the
	 * same as the first glyph.
	 */
	private int[] charIndex = new int[255];
	private boolean proportional; 
	public BitmapFont(short fontId, byte[] glyphWidths, byte height, char[] chars) {
		this.fontId = fontId;
		this.glyphWidths = glyphWidths;
		// Line height is fixed at 12, matching getLineHeight.
		this.lineHeight = 12;
		this.glyphOffsets = new short[glyphWidths.length];

		int charCode;
		int i;
		// Prefix sums give each glyph its start offset: widths {7,7,6} yield offsets {0,7,14}.
		for (i = 1; i < glyphWidths.length; ++i) {
			glyphOffsets[i] += glyphOffsets[i - 1] + glyphWidths[i - 1];
		}

		// For each code the first position in chars holding it wins, so a duplicated character
		// maps to its earliest glyph.
		for (charCode = 0; charCode < this.charIndex.length; ++charCode) {
			for (i = 0; i < chars.length; ++i) {
				if (charCode == chars[i]) {
					this.charIndex[charCode] = i;
					break;
				}
			}
		}

	}

	public final void drawText(ImageRenderer imgRenderer, int drawX, int drawY, String text) {
		this.drawChars(imgRenderer, drawX, drawY, text.toCharArray(), 0, text.length());
	}

	public final void drawChars(ImageRenderer imgRenderer, int drawX, int drawY, char[] text, int start, int length) {
		imgRenderer.resetClip();
		// When proportional is false, the renderer gets the default-font width of the whole text
		// array; otherwise it gets 0.
		if(proportional)
		imgRenderer.drawOutlinedText(text, fontId, drawX, drawY, 0, lineHeight, 0, 0);
		else
		imgRenderer.drawOutlinedText(text, fontId, drawX, drawY, 0, lineHeight, Font.getDefaultFont().stringWidth(new String(text)), 0);
		imgRenderer.resetClip();

	}

	public final void drawTextAligned(ImageRenderer imgRenderer, int drawX, int drawY, String text, byte alignment) {
		this.drawCharsAligned(imgRenderer, drawX, drawY, text.toCharArray(), 0, text.length(), alignment);
	}

	public final void drawCharsAligned(ImageRenderer imgRenderer, int drawX, int drawY, char[] text, int start, int length, byte alignment) {
		// Alignment 1 centers and 2 right-aligns on drawX, using the default-font width of the
		// whole array. For example, width 40 at drawX 100 draws from 80 or 60. Any other value
		// draws from drawX unchanged.
		switch (alignment) {
			case 1 :
				drawX -= Font.getDefaultFont().stringWidth(new String(text)) / 2;
				break;
			case 2 :
				drawX -= Font.getDefaultFont().stringWidth(new String(text));
		}

		this.drawChars(imgRenderer, drawX, drawY, text, start, length);
	}

	public final int charWidth(char charCode) {
		return Font.getDefaultFont().charWidth(charCode);
	}

	public final int textWidth(char[] text) {
		return this.charsWidth(text, 0, text.length);
	}

	public final int charsWidth(char[] text, int start, int length) {
		int width = 0;

		int charWidth;
		// Widths of -1 are skipped. Afterwards (text.length - 1) * spacing is subtracted, using
		// the whole array length rather than the range. Three glyphs of width 6 with spacing 1
		// give 18 - 2 = 16.
		for (int i = start; i < length + start; ++i) {
			if ((charWidth = this.charWidth(text[i])) != -1) {
				width += charWidth;
			}
		}

		if (text.length > 0) {
			width -= (text.length - 1) * this.spacing;
		}

		return width;
	}

	public final int stringWidth(String text) {
		return Font.getDefaultFont().stringWidth(text);
	}

	public final int getLineHeight() {
		return 12;
	}

	/**
	 * Splits at the last space before the running width passes maxWidth, or at the overflowing
	 * character when no usable space was seen. Newlines are overwritten with spaces in the
	 * caller's array and force a break just after them.
	 */
	public final String[] wrapText(char[] text, int maxWidth) {
		int widthSum = 0;
		int lastSpace = 0;
		int lengths = 0;
		int[] lineBreaks = new int[text.length];
		int lineStart = 0;

		while (lineStart < text.length) {
			int i;
			scanLine : {
				widthSum = 0;
				lastSpace = 0;

				for (i = lineStart; i < text.length; ++i) {
					if (text[i] == '\n') {
						text[i] = ' ';
						lineBreaks[lengths++] = i + 1;
						lineStart = i + 1;
						break scanLine;
					}

					// With every width 5, spacing 0 and maxWidth 16 on "ab cd", the sums are 5, 10
					// and 15. At 'c' the sum reaches 20 and overflows, so lastSpace 2 breaks at 3,
					// producing "ab " and "cd".
					widthSum += this.charWidth(text[i]) - this.spacing;
					if (widthSum > maxWidth) {
						// lastSpace must lie past lineStart, so a space at the very start of a
						// line is not used as a break point.
						if (lastSpace > lineStart) {
							lineBreaks[lengths++] = lastSpace + 1;
							lineStart = lastSpace + 1;
						} else {
							lineBreaks[lengths++] = i;
							lineStart = i;
						}
						break scanLine;
					}

					if (text[i] == ' ') {
						lastSpace = i;
					}
				}
			}

			if (i == text.length) {
				break;
			}
		}

		// Adds the end of the text as the final break, unless the scan already ended exactly on a
		// break.
		if (lineStart != text.length) {
			lineBreaks[lengths++] = text.length;
		}

		String[] lines = new String[lengths];
		int lastBreak = 0;

		// Each line runs from the previous break to this one, so a line split at a space keeps
		// that trailing space.
		for (int i = 0; i < lengths; ++i) {
			int lineBreak = lineBreaks[i];
			lines[i] = new String(text, lastBreak, lineBreak - lastBreak);
			lastBreak = lineBreak;
		}

		return lines;
	}
	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}
}
