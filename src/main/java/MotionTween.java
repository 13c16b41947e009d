/**
 * Moves a point and angle from the current values toward a target, driven by the tile map's scroll
 * progress.
 */
public abstract class MotionTween extends FootballGame {
    private int startX, startY, startAngle; // Starting position/angle
    int targetX, targetY; // Target position
    private int targetAngle; // Target angle
    int curX, curY, curAngle; // Current position/angle

    TileMap screen;
    private int mode;
    private int dirX, dirY;
    private int distance;
    private int angleDelta;
    boolean finished = true;

    public MotionTween(TileMap m) {
        screen = m;
    }

    public final void setStart(int x, int y) {
        curX = x;
        curY = y;
        curAngle = 0;
    }

    /**
     * Starts from the current position, so call setStart first or the tween continues from the
     * last end point.
     */
    public final void begin(int mode, int x, int y, int angle) {
        this.mode = mode;
        startX = curX;
        startY = curY;
        startAngle = curAngle;
        targetX = x;
        targetY = y;
        targetAngle = angle;
        int dx = targetX - startX;
        int dy = targetY - startY;
        distance = hypot2((long) dx, (long) dy);
        // Angle from dx and dy; its sine and cosine give the unit direction, so swapping the two
        // lookups changes which axis moves.
        int altAngle = atan2Fixed(dx, dy);
        dirX = sinLookup(altAngle);
        dirY = cosLookup(altAngle);
        angleDelta = targetAngle - startAngle;
        finished = false;
    }

    public void advance() {
        // Fixed-point with 10 fractional bits: the direction unit vector scales distance, then
        // scrollPixels (1024 = done) scales the result; e.g. distance 100, dir 1024, scroll 512
        // gives 50.
        curX = startX + (int) ((long) (int) ((long) distance * dirY >> 10)
                * screen.scrollPixels >> 10);
        curY = startY - (int) ((long) (int) ((long) distance * dirX >> 10)
                * screen.scrollPixels >> 10);
        // Angle moves linearly with the same scroll fraction as the position.
        curAngle = startAngle + (int) ((long) angleDelta * screen.scrollPixels >> 10);

        // Only mode 2 finishes when scrolling stops; other modes leave finished false.
        if (!screen.scrolling) {
            switch (this.mode) {
                case 2:
                    this.finished = true;
                    break;
                default:
                    break;
            }
        }
    }
}
