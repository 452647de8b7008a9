// Stand-in for the phone vendor's extended graphics, which no registry serves: only the flips the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public interface DirectGraphics {
	/**
	 * Sprite transforms, unlike Nokia's bit flags.
	 */
	int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
	int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
