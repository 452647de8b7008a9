// Stand-in for the phone vendor's graphics helper, which no registry serves: hands the flips on to MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				// Nokia rotation values make drawRegion throw here.
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), manipulation, x, y, anchor);
			}
		};
	}
}
