public final class Event {
   public int segment = 0;
   public int step = 0;
   public int increment = 0;
   private Screen listener;
   int accumulator;
   static final short[][] singleFrame = new short[][]{{0}};
   static final short[][] oneStepTiming = new short[][]{{1024}};
   static final short[][] twoFrames = new short[][]{{0, 1}};
   static final short[][] twoStepTiming = new short[][]{{1024, 2048}};
   /**
    * Capacity 1 with no listener, so steps and loops are never reported.
    */
   static final Event defaultSequencer = new Event(null, 1, singleFrame, oneStepTiming, false, false);
   private boolean notifyOnStep;
   private boolean notifyOnLoop;
   private boolean running;
   // Set by the listener when the frame changes; TileLayer copies the new frame's cells then.
   boolean dirty = true;
   private int holdTicks;
   private int currentMode;
   private short[][] frames;
   private short[][] timings;
   private int queueSize;
   private int queueIndex;
   private int[] holdCounts;
   private int[] modes;
   private int[] segments;
   private int[] steps;
   private int[] increments;
   private boolean changed;
   public boolean finished;

   /**
    * Turns an animation speed into the per-tick increment of the accumulator.
    * Keeps the low 21 bits as a signed value and doubles it: 3 gives 6, 0x1FFFFF gives -2.
    */
   public static int incrementFor(int speed) {
      return speed << 11 >> 10;
   }

   public Event(Screen listener, int capacity, short[][] frames, short[][] timings, boolean notifyOnStep, boolean notifyOnLoop) {
      this.listener = listener;
      this.notifyOnStep = notifyOnStep;
      this.notifyOnLoop = notifyOnLoop;
      this.holdCounts = new int[capacity];
      this.modes = new int[capacity];
      this.segments = new int[capacity];
      this.steps = new int[capacity];
      this.increments = new int[capacity];
      this.frames = frames;
      this.timings = timings;
      this.reset();
   }

   /**
    * Only one step advance, loop or entry change can happen per tick.
    */
   public final void advance() {
      if(this.running) {
         this.changed = false;
         if(this.holdTicks > 0) {
            --this.holdTicks;
            if(this.holdTicks == 0) {
               this.currentMode = this.modes[this.queueIndex];
               // A mode of -1 means the entry is skipped as soon as its hold ends.
               if(this.currentMode != -1) {
                  this.segment = this.segments[this.queueIndex];
                  this.step = this.steps[this.queueIndex];
                  this.increment = this.increments[this.queueIndex];
                  this.accumulator = 0;
                  this.changed = true;
               } else {
                  ++this.queueIndex;
                  this.loadNext();
               }
            }
         } else {
            // The accumulator is not cleared between steps, so each segment's timings are
            // cumulative. With timings {1024, 2048} and increment 512, step 1 is reached on tick 2
            // and the end on tick 4.
            this.accumulator += this.increment;
            if(this.accumulator >= this.timings[this.segment][this.step]) {
               if(this.step < this.timings[this.segment].length - 1) {
                  ++this.step;
                  this.changed = true;
               } else {
                  switch(this.currentMode) {
                  // Looping keeps the overshoot past the last target, so the timing does not
                  // drift: target 1000 reached at 1200 starts the loop at 200.
                  case 1:
                     this.accumulator -= this.timings[this.segment][this.step];
                     this.step = 0;
                     this.changed = true;
                     break;
                  case 2:
                     this.finished = true;
                     ++this.queueIndex;
                     this.loadNext();
                     break;
                  default:
                     ++this.queueIndex;
                     this.loadNext();
                  }
               }
            }
         }

         if(this.changed && this.notifyOnStep && this.listener != null) {
            this.listener.onStep(this);
         }

      }
   }

   public final void enqueue(int hold, int mode, int segment, int startStep, int increment) {
      // reset empties the queue and stops running, so at most one entry is ever queued, and start
      // must be called again after enqueue.
      this.reset();
      // the hold and start step arguments are ignored: the entry starts at once from step 0
      this.holdCounts[this.queueSize] = 0;
      this.modes[this.queueSize] = mode;
      this.segments[this.queueSize] = segment;
      this.steps[this.queueSize] = 0;
      this.increments[this.queueSize++] = increment;
      // This always holds after the reset above, so the entry is loaded at once.
      if(this.queueIndex + 1 == this.queueSize) {
         this.loadNext();
      }

   }

   /**
    * Running past the queue resets and stops the sequencer. onLoop fires once for each entry that
    * is loaded.
    */
   private void loadNext() {
      if(this.queueIndex < this.queueSize) {
         this.holdTicks = this.holdCounts[this.queueIndex];
         this.currentMode = this.modes[this.queueIndex];
         this.segment = this.segments[this.queueIndex];
         this.step = this.steps[this.queueIndex];
         this.increment = this.increments[this.queueIndex];
         this.accumulator = 0;
         this.changed = true;
         if(this.notifyOnLoop && this.listener != null) {
            this.listener.onLoop();
         }
      } else {
         this.reset();
      }

   }

   public final void start() {
      this.running = true;
      this.finished = false;
   }

   public final void reset() {
      this.running = false;
      this.changed = false;
      this.queueIndex = 0;
      this.queueSize = 0;
      this.accumulator = 0;
   }

   /**
    * The frames must have at least as many entries per segment as the timings, since both are read
    * with the same segment and step.
    */
   public final short getFrameIndex() {
      return this.frames[this.segment][this.step];
   }
}
