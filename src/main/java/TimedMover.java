public final class TimedMover extends MotionTween {

    public TimedMover(TileMap path) {
        super(path);
    }

    public final void initPosition(int startX, int startY) {
        setStart(startX, startY);
        position = 512;
    }

    public final void moveTo(int partIndex, int offX, int offY, int targetPos, int cellSize) {
        begin(partIndex, offX, offY, cellSize);
        this.startPosition = position;
        this.targetPosition = targetPos;
        this.positionDelta = this.targetPosition - this.startPosition;
    }

    public final void advance() {
        super.advance();
        position = startPosition + (int) ((long) positionDelta * screen.scrollPixels >> 10);
    }

    int position;
    private int startPosition;
    private int targetPosition;
    private int positionDelta;

    static ScaledSprite sharedSprite;
    static int lastX;
    static int lastY;
}
