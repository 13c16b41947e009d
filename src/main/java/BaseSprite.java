/**
 * Abstract sprite that starts fully opaque (alpha 255) with the palette index it is given.
 */
public abstract class BaseSprite extends Sprite {
	int paletteIndex;
	int alpha;

	public BaseSprite(int offsetX, int offsetY, int palette) {
		super(8, offsetX, offsetY);
		alpha = 255;
		paletteIndex = palette;
	}
}
