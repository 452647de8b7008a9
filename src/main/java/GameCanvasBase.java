/*
 * Base canvas that runs the game loop on its own thread and forwards paint, key and lifecycle
 * events to the active scene, scenes[sceneIndex]. start launches the loop and shows the canvas.
 * Each loop pass runs updateSteps + 1 scene updates, repaints, waits for the paint through
 * serviceRepaints, then sleeps out the rest of the frame. The synchronized methods share the
 * canvas lock, so painting, key handling and the loop's updates do not interleave. hideNotify and
 * showNotify pause and resume the loop through the paused and needsResume flags, and setLayout
 * centers a fixed 176x208 play area.
 */
import com.alcatelonetouchx.CanvasPlus;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasBase extends FullCanvas implements Runnable {
	protected byte sceneIndex;
	protected GameScreen[] scenes;
	private ImageRenderer renderer;
	private static Random random;
	private int frameDelay = 100;
	private MIDlet midlet;
	protected boolean stopped;
	protected boolean paused;
	protected boolean needsResume;
	private boolean fullscreen = true;
	private int updateSteps;
	protected static final Font font;
	private int offsetX;
	private int offsetY;
	private int borderColor;

	public GameCanvasBase(MIDlet midlet, short imageCount, short soundCount) {
		this.midlet = midlet;
		this.renderer = new ImageRenderer(imageCount);
		// The SoundManager instance is not kept here. Later sound calls go through its static
		// methods, such as flashLights.
		new SoundManager(soundCount);
	}

	public final void start() {
		(new Thread(this)).start();
		// The thread starts before the canvas becomes current, so early passes can run before
		// showNotify sets the layout.
		Display.getDisplay(this.midlet).setCurrent(this);
	}

	protected final synchronized void onHideScene() {
		this.scenes[this.sceneIndex].update();
	}

	protected final synchronized void onShowScene() {
		this.scenes[this.sceneIndex].render();
	}

	protected final synchronized void paint(Graphics graphics) {
		graphics.setFont(font);
		this.renderer.setGraphics(graphics);
		// The scene draws with its origin shifted to the centered area. Afterwards, the bars
		// outside that area are filled with borderColor.
		this.renderer.translate(this.offsetX, this.offsetY);
		this.scenes[this.sceneIndex].setImages(this.renderer);
		// Bars are drawn only when the screen exceeds 176x208. On a 240x320 screen, offsetX is 32
		// and offsetY is 56. That gives a top bar 56 high, a bottom bar from y 264 that is 57
		// high, a left bar 32 wide and a right bar from x 208 that is 33 wide.
		if (this.offsetY > 0 || this.offsetX > 0) {
			this.renderer.translate(-this.offsetX, -this.offsetY);
			this.renderer.setClipRect(0, 0, this.getWidth(), this.getHeight());
			this.renderer.setColor(this.borderColor);
		}
		if (this.offsetY > 0) {
			this.renderer.fillRect(0, 0, this.getWidth(), this.offsetY);
			this.renderer.fillRect(0, 208 + this.offsetY, this.getWidth(), this.offsetY + 1);
		}

		if (this.offsetX > 0) {
			this.renderer.fillRect(0, this.offsetY, this.offsetX, 208);
			this.renderer.fillRect(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
		}

	}

	protected final synchronized void keyReleased(int key) {
		this.scenes[this.sceneIndex].onKeyPressed(key);
	}

	protected final synchronized void keyPressed(int key) {
		this.scenes[this.sceneIndex].onKeyReleased(key);
	}

	protected final synchronized void updateScene() {
		this.scenes[this.sceneIndex].release();
	}

	public final void run() {
		while (!this.stopped) {
			// With frameDelay 100 and updateSteps 0, a frame lasts 100 ms. A pass that took 30 ms
			// sleeps 70 ms, and a pass longer than the frame does not sleep.
			int delay = this.frameDelay * (this.updateSteps + 1);
			long t = System.currentTimeMillis();
			if (!this.paused) {
				// The resume callback runs on the loop thread, before the first update after
				// showNotify.
				if (this.needsResume) {
					this.onShowScene();
					this.needsResume = false;
				}
				for (int i = 0; i <= this.updateSteps; ++i) {
					this.updateScene();
				}
				this.repaint();
				this.serviceRepaints();
				SoundManager.flashLights();
			}

			long frameTime;
			if ((frameTime = System.currentTimeMillis() - t) < delay) {
				try {
					Thread.sleep(delay - frameTime);
				} catch (Exception e) {
				}
			}
		}

		// Once stop sets the flag, the loop finishes its current pass and then reports the MIDlet
		// destroyed.
		this.midlet.notifyDestroyed();
	}

	public final int getSceneIndex() {
		return this.sceneIndex;
	}

	// returns a random value from 0 to max - 1
	public static final int randomUpTo(int max) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}

		int value;
		// The remainder lies in 0..max; zero is rejected and 1 is subtracted, so max 3 yields 0, 1
		// or 2. max must be at least 1, since with 0 every remainder is 0 and the loop never ends.
		while ((value = Math.abs(random.nextInt()) % (max + 1)) == 0) {
		}

		return value - 1;
	}

	public final void stop() {
		this.stopped = true;
	}

	protected final void hideNotify() {
		this.paused = true;
		this.onHideScene();
	}

	protected final void showNotify() {
		// A show after a hide only flags needsResume for the loop thread. Any other show
		// recomputes the layout with the current fullscreen setting and color.
		if (this.paused) {
			this.paused = false;
			this.needsResume = true;
		} else {
			this.setLayout(this.fullscreen, this.borderColor);
		}

	}

	public final void setLayout(boolean fullscreen, int color) {
		this.fullscreen = fullscreen;
		// The offsets center the 176x208 area; on smaller screens they go negative and paint draws
		// no bars. Without fullscreen the area sits at the top-left, and borderColor keeps its
		// previous value.
		if (this.fullscreen) {
			this.offsetX = (this.getWidth() - 176) / 2;
			this.offsetY = (this.getHeight() - 208) / 2;
			this.borderColor = color;
		} else {
			this.offsetX = 0;
			this.offsetY = 0;
		}

	}

	static {
		font = CanvasPlus.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}
