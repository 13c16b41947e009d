/**
 * Single-direction sprite that draws from the sprite sheet in asset slot sheetIndex.
 */
public abstract class AnimatedSprite extends Sprite {

   SpriteSheet sheet;


   public AnimatedSprite(int sheetIndex, int x, int y) {
      super(1, x, y);
      this.sheet = (SpriteSheet)SpriteSheet.assets[sheetIndex];
   }
}
