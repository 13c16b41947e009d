/// Slide motion state: starts a SlideAnimation and records the position
/// used for one of four directions (0, 1, 2, or any other value).
public final class Heading extends FootballGame {
    static int screenBottom;
    boolean moving;
    boolean moved;
    boolean stopped;

    SlideAnimation path;
    int x;
    int y;
    private int homeX;
    private int homeY;
    int width;
    int height;

    public Heading(int left, int top, int elementWidth, int elementHeight) {
        homeX = left;
        homeY = top;
        width = elementWidth;
        height = elementHeight;
    }

    /**
     * Case 1 uses a fixed X and the default case uses the shared static Y; the other cases use the
     * home position, width or height.
     */
    public final void slideIn(int side) {
        switch (side) {
            case 0:
                x = -width;
                y = homeY;
                break;
            case 1:
                x = 180224;
                y = homeY;
                break;
            case 2:
                x = homeX;
                y = -height;
                break;
            default:
                x = homeX;
                y = screenBottom;
                break;
        }
        // The animation always ends at the home position, starting from the chosen edge.
        path = new SlideAnimation(this, homeX, homeY);
        stopped = false;
        moving = true;
    }

    /**
     * Same targets as slideIn, but the animation heads to them and moving is left unchanged;
     * flags is not used.
     */
    public final void slideOut(int flags, int side) {
        int targetX;
        int targetY;
        switch (side) {
            case 0:
                targetX = -this.width;
                targetY = this.homeY;
                break;
            case 1:
                targetX = 180224;
                targetY = this.homeY;
                break;
            case 2:
                targetX = this.homeX;
                targetY = -this.height;
                break;
            default:
                targetX = this.homeX;
                targetY = screenBottom;
        }
        this.path = new SlideAnimation(this, targetX, targetY);
        this.stopped = false;
    }
}
