public final class SlideAnimation extends FootballGame {

    // movement mode: 0 moves in ten equal steps, 1 to 3 follow the angle to the target
    int mode = 1;
    public boolean finished;
    Heading heading;
    private int startX;
    private int startY;
    int targetX;
    int targetY;
    private int sin;
    private int cos;
    private int distance;
    int progress;
    private int progressMax;
    private int progressStep;
    int stepX;
    int stepY;
    int stepCount;

    public SlideAnimation(Heading heading, int targetX, int targetY) {
        super();
        this.heading = heading;
        this.startX = this.heading.x;
        this.startY = this.heading.y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.finished = false;

        int dx = this.targetX - this.startX;
        int dy = this.targetY - this.startY;
        this.progressMax = 0;
        // mode is always 1 when the constructor runs, so only the angle branch runs here.
        switch (this.mode) {
            case 0: {
                // Divides a <<10 value by 10240 (10 << 10), i.e. dx/10 per step: with dx = 50 each
                // step is 5.
                this.stepX = (int) (((long) dx << 10) / 10240);
                this.stepY = (int) (((long) dy << 10) / 10240);
                this.stepCount = 10;
                return;
            }
            case 3: {
                // Mode 3 falls through and adds another 92160, so progressMax doubles to 184320.
                this.progressMax = 92160;
                // fall through
            }
            case 1:
            case 2: {
                int angle = atan2Fixed(dx, dy);
                this.sin = FootballGame.sinLookup(angle);
                this.cos = FootballGame.cosLookup(angle);
                this.distance = FootballGame.hypot2(dx, dy);
                this.progress = 0;
                this.progressMax += 92160;
                // One tenth of progressMax, so progress reaches its maximum after ten advances.
                this.progressStep = (int) (((long) this.progressMax << 10) / 10240);
                break;
            }
            default:
                break;
        }
    }

    final void advance(int fraction) {
        if (this.progress == this.progressMax) {
            this.finished = true;
            return;
        }
        this.progress += this.progressStep;
        // Clamps so that the equality test at the top of advance eventually ends the slide.
        this.progress = (this.progress > this.progressMax) ? this.progressMax : this.progress;
        // Position is distance scaled by cos, then by fraction, each in 10-bit fixed point. Y
        // subtracts because screen y grows downward.
        this.heading.x = this.startX + (int) ((long) (int) ((long) this.distance * this.cos >> 10) * fraction >> 10);
        this.heading.y = this.startY - (int) ((long) (int) ((long) this.distance * this.sin >> 10) * fraction >> 10);
    }

}
