/**
 * Base for sprites that turn through directionCount evenly spaced angles.
 */
public abstract class Sprite extends SceneNode implements Screen {

   int directionCount;
   int heading;
   int angleStep;
   int halfStep;
   int frameOffset;
   Event animator = Event.defaultSequencer;


   public Sprite(int directionCount, int offsetX, int offsetY) {
      this.directionCount = directionCount;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      // The 184320 span is split evenly, so directionCount must be nonzero; with 8 directions
      // halfStep is 23040 and angleStep 46080.
      this.halfStep = 184320 / this.directionCount;
      this.angleStep = this.halfStep + this.halfStep;
   }

   /**
    * Stores the heading, normalised to one turn, and picks the direction frame it falls in.
    */
   public final void setAngle(int angle) {
      this.heading = normalizeAngle(angle);
      this.frameOffset = this.toFrame(this.heading);
   }

   /**
    * The direction whose span holds angle: the spans are angleStep wide and centred on the
    * directions, and the 322560 offset keeps the count positive for angles down to -345600.
    */
   public final int toFrame(int angle) {
      return ((int)(((long)(angle + this.halfStep + 322560) << 10) / this.angleStep) >> 10) % this.directionCount;
   }

   /**
    * Plays animation animId in the given mode at the speed's per-tick increment. The phase flag
    * starts the animation one tick behind, so two squads do not step on the same ticks.
    */
   protected final void startAnimation(int mode, int animId, int speed, boolean delayed) {
      this.animator.enqueue(0, mode, animId, 0, Event.incrementFor(speed));
      this.animator.start();
      if(delayed) {
         this.animator.accumulator = -this.animator.increment;
      }

   }

}
