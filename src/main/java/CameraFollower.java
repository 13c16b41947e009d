/**
 * Moves a point each tick toward a followed Vec3 plus an X/Z offset, then clamps it to a rectangle
 * on X and Z and copies it into the camera fields. Each tick covers a fixed fraction of the
 * remaining gap, capped at maxStep. follow() picks the target and clears the offset. setOffset()
 * supplies a new offset; one given fewer than lagFrames counted ticks after the last was applied
 * directly is held until tick() reaches the count. recompute() runs only when tick() actually
 * moved the point.
 */
public final class CameraFollower extends Stage {

    Vec3 target;
    private boolean hasGoal;
    private int lagX;
    private int lagZ;
    int lagFrames;
    private int lagCounter;
    private int goalX;
    private int goalZ;
    int maxStep;
    int stepDivisor;
    int minX;
    int maxX;
    int minZ;
    int maxZ;

    public final void recompute() {
        cameraX = posX;
        cameraY = posY;
        cameraZ = posZ;
    }

    public final void follow(Vec3 target) {
        this.target = target;
        hasGoal = true;
        // hasGoal is raised first so that reset() takes its clearing branch: the new target starts
        // with no offset, hasGoal ends false and lagCounter equals lagFrames.
        reset();
    }

    public final void setOffset(int goalX, int goalZ) {
        hasGoal = true;
        this.goalX = goalX;
        this.goalZ = goalZ;
        // A goal is applied at once only when the lag window has already run out; otherwise tick()
        // picks it up when lagCounter reaches lagFrames.
        if (lagCounter >= lagFrames) {
            lagX = goalX;
            lagZ = goalZ;
            lagCounter = 0;
        }
    }

    public final void reset() {
        if (hasGoal) {
            hasGoal = false;
            goalX = goalZ = lagX = lagZ = 0;
            // Setting lagCounter to lagFrames makes the next setOffset apply immediately.
            lagCounter = lagFrames;
        }
    }

    public final void tick() {
        int oldX = posX;
        int oldY = posY;
        int oldZ = posZ;
        if (target != null) {
            int shiftX = 0, shiftY = 0, shiftZ = 0;
            if (hasGoal) {
                // The counter advances on every tick that has a goal. At exactly lagFrames the
                // pending goal becomes the live offset, and from then on setOffset applies goals
                // directly.
                if (lagCounter++ == lagFrames) {
                    lagX = goalX;
                    lagZ = goalZ;
                }
                shiftX += lagX;
                shiftZ += lagZ;
            }
            int deltaX = shiftX - (posX - target.posX);
            int deltaY = shiftY - (posY - target.posY);
            int deltaZ = shiftZ - (posZ - target.posZ);
            int distance = hypot3(deltaX, deltaY, deltaZ);
            if (distance > 0) {
                // Each tick covers 1024/stepDivisor of the gap, capped at maxStep. With deltaX
                // 4000, the others 0, distance 4000 and stepDivisor 4096, speed is 1000 and moveX
                // is 3906, so posX grows by 999, about a quarter.
                int speed = Math.min((int) (((long) distance << 10) / stepDivisor), maxStep);
                int moveX = (int) ((long) deltaX * speed >> 10);
                int moveY = (int) ((long) deltaY * speed >> 10);
                int moveZ = (int) ((long) deltaZ * speed >> 10);
                posX += (int) (((long) moveX << 10) / distance);
                posY += (int) (((long) moveY << 10) / distance);
                posZ += (int) (((long) moveZ << 10) / distance);
            }

            // clamp position within bounds
            if (posX < minX) {
                // Pushing X back inside moves Z by the same amount, so the point slides diagonally
                // along the edge; for posX = minX - 100, posZ gains 100.
                posZ += minX - posX;
                posX = minX;
            } else if (posX > maxX) {
                posZ -= posX - maxX;
                posX = maxX;
            }
            if (posZ < minZ) {
                posX += minZ - posZ;
                posZ = minZ;
            } else if (posZ > maxZ) {
                posX -= posZ - maxZ;
                posZ = maxZ;
            }
            // The Z clamp may have pushed X out again, so X is clamped once more without touching
            // Z. This leaves both inside their ranges when each min is at most its max.
            if (posX < minX) {
                posX = minX;
            } else if (posX > maxX) {
                posX = maxX;
            }
        }

        // The camera values are copied only when the position changed.
        if (posX != oldX || posY != oldY || posZ != oldZ) {
            recompute();
        }
    }
}
