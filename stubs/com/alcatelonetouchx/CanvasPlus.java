// Stand-in for the phone vendor's font helper, which no registry serves: hands on to MIDP's Font.getFont.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Font;

public final class CanvasPlus {
	public static Font getFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}
}
