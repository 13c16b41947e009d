public abstract class BaseSprite extends Sprite {
	int anchorX;
	int alpha;

	/**
	 * The alpha level starts at 255.
	 */
	public BaseSprite(int x, int y, int anchor) {
		super(8, x, y);
		alpha = 255;
		anchorX = anchor;
	}
}
