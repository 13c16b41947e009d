/**
 * Moves a point and depth from the current values toward a target, driven by the tile map's scroll
 * progress.
 */
public abstract class MotionTween extends FootballGame {
    private int startX, startY, startDepth; // Starting position/depth
    int targetX, targetY; // Target position
    private int targetDepth; // Target depth
    int curX, curY, curDepth; // Current position/depth

    TileMap map;
    private int mode;
    private int dirX, dirY;
    private int distance;
    private int depthDelta;
    boolean finished = true;

    public MotionTween(TileMap m) {
        map = m;
    }

    public final void setStart(int x, int y) {
        curX = x;
        curY = y;
        curDepth = 0;
    }

    /**
     * Starts from the current position, so call setStart first or the tween continues from the
     * last end point.
     */
    public final void begin(int mode, int x, int y, int depth) {
        this.mode = mode;
        startX = curX;
        startY = curY;
        startDepth = curDepth;
        targetX = x;
        targetY = y;
        targetDepth = depth;
        int dx = targetX - startX;
        int dy = targetY - startY;
        distance = hypot2((long) dx, (long) dy);
        // Angle from dx and dy; its sine and cosine give the unit direction, so swapping the two
        // lookups changes which axis moves.
        int heading = atan2Fixed(dx, dy);
        dirX = sinLookup(heading);
        dirY = cosLookup(heading);
        depthDelta = targetDepth - startDepth;
        finished = false;
    }

    public void advance() {
        // Fixed-point with 10 fractional bits: the direction unit vector scales distance, then
        // progress (1024 = done) scales the result; e.g. distance 100, dir 1024, scroll 512
        // gives 50.
        curX = startX + (int) ((long) (int) ((long) distance * dirY >> 10)
                * map.progress >> 10);
        curY = startY - (int) ((long) (int) ((long) distance * dirX >> 10)
                * map.progress >> 10);
        // Depth moves linearly with the same scroll fraction as the position.
        curDepth = startDepth + (int) ((long) depthDelta * map.progress >> 10);

        // Only mode 2 finishes when scrolling stops; other modes leave finished false.
        if (!map.scrolling) {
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
