/**
 * Extends the tween with a scale that moves from its value at retarget time toward a target, in
 * step with the map's shared progress.
 */
public final class TimedMover extends MotionTween {

    public TimedMover(TileMap path) {
        super(path);
    }

    public final void initPosition(int startX, int startY) {
        setStart(startX, startY);
        scale = 512;
    }

    public final void moveTo(int mode, int x, int y, int targetPos, int depth) {
        begin(mode, x, y, depth);
        this.startScale = scale;
        this.targetScale = targetPos;
        this.scaleDelta = this.targetScale - this.startScale;
    }

    public final void advance() {
        super.advance();
        // progress acts as a 1024-based fraction, so scale moving from 512 toward 1024 at progress
        // 512 gives 768.
        scale = startScale + (int) ((long) scaleDelta * map.progress >> 10);
    }

    int scale;
    private int startScale;
    private int targetScale;
    private int scaleDelta;

    static ScaledSprite sharedSprite;
    static int spriteHalfWidth;
    static int spriteHalfHeight;
}
