/*
 * Caches images by number and draws them, along with shapes and text, onto a Graphics supplied
 * through setGraphics, which must be called before any drawing call. Images load lazily on first
 * use: getImage calls loadImage, which tries a separate PNG resource named after the index and
 * falls back to slicing the same index out of one packed data file. A Nokia DirectGraphics wrapper
 * is taken from the same Graphics and used only for flipped drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRenderer {

	/**
	 * Slots start empty and are filled on first use or by an explicit loadImage call. The
	 * constructor's size argument fixes how many image numbers are valid.
	 */
	protected Image[] images;
	private Graphics graphics;
	private DirectGraphics directGraphics;
	/**
	 * While this stays true, the packed buffer is kept after a fallback load, so later fallbacks
	 * skip rereading the file.
	 */
	private boolean keepImageData = true;
	private byte[] imageData;
	private int[] imageOffsets;

	protected ImageRenderer(short size) {
		images = new Image[size];
	}

	public final void loadImage(int index) {
		try {
			images[index] = Image.createImage("/" + index + ".png");
			return;
		} catch (Exception e) {
			loadImageData();
			try {
				// Image i spans offsets[i] up to offsets[i + 1] in the packed bytes. If this fails
				// too, the slot stays null.
				images[index] = Image.createImage(imageData, imageOffsets[index],
						imageOffsets[index + 1] - imageOffsets[index]);
			} catch (Exception e1) {
			}
			if (!keepImageData) {
				imageData = null;
			}
		}
	}

	/**
	 * A slot that is still empty triggers a load, so the first draw or size query of an image pays
	 * the loading cost.
	 */
	private Image getImage(int index) {
		if (images[index] == null) {
			loadImage(index);
		}
		return images[index];
	}

	public final int getImageWidth(int index) {
		return getImage(index).getWidth();
	}

	public final int getImageHeight(int index) {
		return getImage(index).getHeight();
	}

	protected final void setGraphics(Graphics g) {
		graphics = g;
		// Both handles are replaced together so that plain and flipped drawing target the same
		// surface.
		directGraphics = DirectUtils.getDirectGraphics(g);
	}

	public final void drawImage(int index, int posX, int posY) {
		graphics.drawImage(getImage(index), posX, posY, 0);
	}

	public final void drawImageInClip(int index, int posX, int posY, int clipW, int clipH, int clipPosX, int clipPosY) {
		setClipRect(posX, posY, clipW, clipH);
		drawImage(index, posX + clipPosX, posY + clipPosY);
	}

	/**
	 * Eight white copies shifted by one pixel, including diagonally, form a halo, and the black
	 * copy drawn last sits on top of it.
	 */
	public final void drawOutlinedText(char[] c, int index, int x, int y, int w, int h, int offX, int offY) {
		graphics.setColor(0xFFFFFF);
		graphics.drawString(new String(c), x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(new String(c), x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(new String(c), x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(new String(c), x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(new String(c), x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(new String(c), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(new String(c), x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(new String(c), x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0x000000);
		graphics.drawString(new String(c), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
	}

	/**
	 * Resets the clip to a 1000x1000 rectangle.
	 */
	public final void resetClip() {
        graphics.setClip(0, 0, 1000, 1000);
	}

	public final void setColorRgb(int red, int green, int blue) {
		graphics.setColor(red, green, blue);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	/**
	 * Alignment 1 mirrors the horizontal offset from the right edge of the box. For example, with
	 * x = 10, w = 20, offX = 5 and an image 50 wide, the left edge lands at 10 - 5 - 50 + 20 =
	 * -25. Alignment 2 does the same vertically. Any other value only sets the clip.
	 */
	public final void drawAlignedImage(int index, int x, int y, int w, int h, int offX, int offY, int alignment) {
		setClipRect(x, y, w, h);
		switch (alignment) {
		case 0:
			drawImage(index, x + offX, y + offY);
			break;
		case 1:
			directGraphics.drawImage(getImage(index), x - offX - getImage(index).getWidth() + w, y + offY, 0,
					DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 2:
			directGraphics.drawImage(getImage(index), x + offX, y - offY - getImage(index).getHeight() + h, 0,
					DirectGraphics.FLIP_VERTICAL);
			break;
		}
	}

	public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.drawRoundRect(x, y, w, h, arcW, arcH);
	}

	/**
	 * Loads the packed image data from the resource /image.dat: an image
	 * count, followed by the offsets, followed by the PNG bytes of all images.
	 * If the image data has already been loaded, the method does nothing.
	 */
	private void loadImageData() {
		if (imageData == null) {
			try {
				DataInputStream dataIS = RecordStoreHelper.openResource("/image.dat");
				// The stored count is one less than the number of offsets: N images need N + 1
				// offsets, and the last offset is the total byte length. For example, a stored 3
				// gives four offsets, and the buffer size is offsets[3].
				int imageCount = dataIS.readInt() + 1;
				imageOffsets = new int[imageCount];
				for (int i = 0; i < imageOffsets.length; i++) {
					imageOffsets[i] = dataIS.readInt();
				}
				imageData = new byte[imageOffsets[imageCount - 1]];
				dataIS.readFully(imageData);
				dataIS.close();
			} catch (Exception e) {
			}
		}
	}
}
