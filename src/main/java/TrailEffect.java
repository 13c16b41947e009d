/**
 * Draws a dotted white line that grows from a start point toward a target as map progress runs.
 * setStart records the current point, and setTarget fixes the line's length and direction from it.
 * Each advance then moves currentX and currentY along that direction by map.progress, and draw
 * paints 2x2 dots every 4 pixels inside the menu area. Vertical lines can leave a gap between
 * markStart and markEnd. Calls must come in that order: setStart, setTarget, then advance and draw
 * each frame, with positions in 10-bit fixed point.
 */
public final class TrailEffect extends MotionTween {

   /**
    * One 2x2 pixel buffer shared by all trails and refilled with the current colour on each draw.
    */
   private static int[] dotPixels = new int[4];
   /**
    * Selects a column of dots at curX instead of a row at curY.
    */
   public boolean vertical;
   private int startX2;
   private int startY2;
   private int currentX;
   private int currentY;
   private int targetX2;
   private int targetY2;
   private int dirX2;
   private int dirY2;
   private int length;
   private boolean hasMark;
   private int markStart;
   private int markEnd;


   public TrailEffect(TileMap map) {
      super(map);
   }

   public final void setStart(int x, int y, int currentX, int currentY) {
      this.setStart(x, y);
      this.currentX = currentX;
      this.currentY = currentY;
   }

   public final void setTarget(int mode, int x, int y, int targetX, int targetY, int depth) {
      this.begin(mode, x, y, depth);
      this.startX2 = this.currentX;
      this.startY2 = this.currentY;
      this.targetX2 = targetX;
      this.targetY2 = targetY;
      int dx = this.targetX2 - this.startX2;
      int dy = this.targetY2 - this.startY2;
      // Length and direction are fixed here; advance scales them by progress from the start
      // point.
      this.length = FootballGame.hypot2((long)dx, (long)dy);
      int angle = atan2Fixed(dx, dy);
      this.dirX2 = FootballGame.sinLookup(angle);
      this.dirY2 = FootballGame.cosLookup(angle);
   }

   public final void setMark(int start, int end) {
      // Mark bounds arrive in fixed point and are stored as whole pixels.
      this.markStart = start >> 10;
      this.markEnd = end >> 10;
      this.hasMark = true;
   }

   public final void clearMark() {
      this.hasMark = false;
   }

   public final void advance() {
      super.advance();
      // Length times a direction component, then times progress, each scaled back by 1024; a
      // 40-pixel length (40960) with a component of 1024 at progress 512 moves the point 20
      // pixels.
      this.currentX = this.startX2 + (int)((long)(int)((long)this.length * (long)this.dirY2 >> 10) * (long)map.progress >> 10);
      this.currentY = this.startY2 - (int)((long)(int)((long)this.length * (long)this.dirX2 >> 10) * (long)map.progress >> 10);
   }

   public final void draw() {
      // Alpha follows curDepth scaled by 768/1024, minus 60, never below 8; colour is white.
      int color = Math.max(((int)((long)this.curDepth * 768L >> 10) >> 10) - 60, 8) << 24 | 16777215;

      int pos;
      for(pos = dotPixels.length - 1; pos >= 0; --pos) {
         dotPixels[pos] = color;
      }

      // Dotted line of 2x2 dots every 4 pixels, aligned to the trail's own grid
      int start;
      int end;
      if(this.vertical) {
         int x;
         // Dots are drawn only inside the menu area, 8..166 across and 35..192 down.
         if((x = (this.curX >> 10) - 1) >= 8 && x < 167) {
            // Below the top bound, the first dot is pushed down by whole 4-pixel steps so the grid
            // stays aligned to curY; curY of 30 pixels gives 30 + (5 + 3) / 4 * 4 = 38.
            start = this.curY < 35840?(this.curY >> 10) + (35 - (this.curY >> 10) + 4 - 1) / 4 * 4:this.curY >> 10;
            // Past the bottom bound, the end is pulled back to the last grid step before 193.
            end = this.currentY > 197632?(this.curY >> 10) + (193 - (this.curY >> 10)) / 4 * 4:this.currentY >> 10;
            // The gap is drawn only while the map is not scrolling and a mark is set.
            if(!map.scrolling && this.hasMark) {
               for(pos = start; pos < this.markStart; pos += 4) {
                  screenGraphics.drawRGB(dotPixels, 0, 2, x, pos, 2, 2, true);
               }

               // After the gap at the mark, resumes on the next grid position at or past markEnd.
               for(pos = start + (this.markEnd - start + 4 - 1) / 4 * 4; pos < end; pos += 4) {
                  screenGraphics.drawRGB(dotPixels, 0, 2, x, pos, 2, 2, true);
               }
            } else {
               for(pos = start; pos < end; pos += 4) {
                  screenGraphics.drawRGB(dotPixels, 0, 2, x, pos, 2, 2, true);
               }
            }
         }
      } else {
         int y;
         if((y = (this.curY >> 10) - 1) >= 35 && y < 193) {
            // The horizontal case clamps to 8..167 in the same way and never leaves a gap.
            start = this.curX < 8192?(this.curX >> 10) + (8 - (this.curX >> 10) + 4 - 1) / 4 * 4:this.curX >> 10;
            end = this.currentX > 171008?(this.curX >> 10) + (167 - (this.curX >> 10)) / 4 * 4:this.currentX >> 10;

            for(pos = start; pos < end; pos += 4) {
               screenGraphics.drawRGB(dotPixels, 0, 2, pos, y, 2, 2, true);
            }
         }
      }

   }
}
