/// Slide motion state: starts a SlideAnimation and records the position
/// used for one of four directions (0, 1, 2, or any other value).
public final class Heading extends FootballGame {
    static int defaultSpeed;
    boolean moving;
    boolean flipped;
    boolean stopped;

    SlideAnimation path;
    int velX;
    int velY;
    private int originX;
    private int originY;
    int speed;
    int range;

    public Heading(int rose, int southY, int westX, int eastX) {
        originX = rose;
        originY = southY;
        speed = westX;
        range = eastX;
    }

    /**
     * Case 1 uses a fixed X and the default case uses the shared static Y; the other cases use the
     * origin, speed or range.
     */
    public final void setDirection(int targetDirection) {
        switch (targetDirection) {
            case 0:
                velX = -speed;
                velY = originY;
                break;
            case 1:
                velX = 180224;
                velY = originY;
                break;
            case 2:
                velX = originX;
                velY = -range;
                break;
            default:
                velX = originX;
                velY = defaultSpeed;
                break;
        }
        // The animation always starts from the origin, not from the chosen velocity.
        path = new SlideAnimation(this, originX, originY);
        stopped = false;
        moving = true;
    }

    /**
     * Same targets as setDirection, but the animation heads to them and moving is left unchanged;
     * flags is not used.
     */
    public final void redirect(int flags, int targetDirection) {
        int targetX;
        int targetY;
        switch (targetDirection) {
            case 0:
                targetX = -this.speed;
                targetY = this.originY;
                break;
            case 1:
                targetX = 180224;
                targetY = this.originY;
                break;
            case 2:
                targetX = this.originX;
                targetY = -this.range;
                break;
            default:
                targetX = this.originX;
                targetY = defaultSpeed;
        }
        this.path = new SlideAnimation(this, targetX, targetY);
        this.stopped = false;
    }
}
