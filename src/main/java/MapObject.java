import java.util.Vector;

public class MapObject extends BaseSprite {

   Tileset sprite = (Tileset)Level.tilesets[0];


   public MapObject(int id) {
      // Starts offset from the stage origin by 16.5 and 28 pixels in 10-bit fixed point.
      super(originX - 16896, originY - 28672, id);
      this.width = this.sprite.widthTiles << 10;
      this.height = this.sprite.heightTiles << 10;
   }

   public final void onEnter() {}

   public void onExit() {}

   public final void onEvent(Event event) {}

   public void reset() {}

   public final void collectVisible(Vector visible) {
      if(this.inScene && this.isOnScreen()) {
         // Frame is picked from a shifted counter, wrapped to the frame count; visible may be null
         // to update the frame without collecting.
         this.frameCount = ((int)(((long)(this.frameIndex + this.frameSize + 322560) << 10) / this.frameDouble) >> 10) % this.size;
         if(visible != null) {
            visible.addElement(this);
         }
      }

   }

   public void update() {
      this.applyClip();
      this.sprite.drawTile(this.screenX, this.screenY, renderer.getOffset() + this.frameCount, this.sprite.tileImages[this.anchorX], this.alpha, this.flags);
   }
}
