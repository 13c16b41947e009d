public final class TimedMover extends MotionTween {

    public TimedMover(TileMap path) {
        super(path);
    }

    public final void initPosition(int startX, int startY) {
        setStart(startX, startY);
        position = 512;
    }

    public final void moveTo(int mode, int x, int y, int targetPos, int depth) {
        begin(mode, x, y, depth);
        this.startPosition = position;
        this.targetPosition = targetPos;
        this.positionDelta = this.targetPosition - this.startPosition;
    }

    public final void advance() {
        super.advance();
        position = startPosition + (int) ((long) positionDelta * map.progress >> 10);
    }

    int position;
    private int startPosition;
    private int targetPosition;
    private int positionDelta;

    static ScaledSprite sharedSprite;
    static int spriteHalfWidth;
    static int spriteHalfHeight;
}
