/**
 * Base for sprites that turn through directionCount evenly spaced angles.
 */
public abstract class Sprite extends SceneNode implements Screen {

   int directionCount;
   int direction;
   int angleStep;
   int halfStep;
   int currentFrame;
   Event renderer = Event.shared;


   public Sprite(int directionCount, int x, int y) {
      this.directionCount = directionCount;
      this.x = x;
      this.y = y;
      // The 184320 span is split evenly, so directionCount must be nonzero; with 8 directions
      // halfStep is 23040 and angleStep 46080.
      this.halfStep = 184320 / this.directionCount;
      this.angleStep = this.halfStep + this.halfStep;
   }

   public final void setFrame(int frame) {
      this.currentFrame = this.toFrame(frame);
   }

   /**
    * Mirroring negates the renderer's base scale only after apply(), so the flip takes effect on
    * the next apply.
    */
   protected final void drawFrame(int drawX, int drawY, int angle, boolean mirrored) {
      this.renderer.setup(0, drawX, drawY, 0, Event.toAngle(angle));
      this.renderer.apply();
      if(mirrored) {
         this.renderer.scale = -this.renderer.baseScale;
      }

   }

}
