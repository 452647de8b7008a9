/**
 * Contract a screen implements: lifecycle, per-frame update and render, key events, renderer
 * hookup.
 */
public interface GameScreen {

	public void init();

	public void update();

	public void render();

	public void release();

	public void onKeyPressed(int keyCode);

	public void onKeyReleased(int keyCode);

	public void setImages(ImageRenderer imageRenderer);
}
