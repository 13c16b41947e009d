import java.util.Vector;

/**
 * A footballer's body, drawn from the player Tileset (asset slot 0) with its own palette.
 */
public class MapObject extends BaseSprite {

   Tileset sprite = (Tileset)Level.assets[0];


   public MapObject(int palette) {
      // Starts offset from the stage origin by 16.5 and 28 pixels in 10-bit fixed point.
      super(originX - 16896, originY - 28672, palette);
      this.width = this.sprite.tileWidth << 10;
      this.height = this.sprite.tileHeight << 10;
   }

   public final void recompute() {}

   public void tick() {}

   public final void onStep(Event event) {}

   public void onLoop() {}

   public final void collectVisible(Vector visible) {
      if(this.inScene && this.isOnScreen()) {
         // The direction frame follows the heading (see Sprite.toFrame); visible may be null
         // to update the frame without collecting.
         this.frameOffset = this.toFrame(this.heading);
         if(visible != null) {
            visible.addElement(this);
         }
      }

   }

   public void update() {
      this.applyClip();
      this.sprite.drawTile(this.screenX, this.screenY, animator.getFrameIndex() + this.frameOffset, this.sprite.palettes[this.paletteIndex], this.alpha, directGraphics);
   }
}
