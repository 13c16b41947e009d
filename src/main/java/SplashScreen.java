/*
 * Shows four splash images in turn, advancing when an image's time runs out or an action is
 * pressed, and then requests scene 2. Each image is fetched and at once unloaded from the screen's
 * cache, so frame keeps the reference. onExit drops frame, the images and the scene slot.
 */
import javax.microedition.lcdui.Image;

public final class SplashScreen extends GameScreen {

    public final void onEnter() {
        super.onEnter();
        preloadImages(0, 3);
    }

    public final void onExit() {
        super.onExit();
        frame = null;
        unloadImages(0, 3);
        gameCore.scenes[1] = null;
        System.gc();
    }

    public final void onUpdate() {
        long now;
        // The non-short-circuit | calls consumeAction on every update, so a pending press is used
        // up even when the timer has also expired. nextFrameTime starts at Long.MIN_VALUE, so the
        // first update advances at once.
        if ((now = System.currentTimeMillis()) > nextFrameTime | GameCore.consumeAction()) {
            switch (++currentState) {
                case 0:
                    // 16777215 is 0xFFFFFF, white.
                    bgColor = 16777215;
                    frame = getImage(0);
                    unloadImage(0);
                    nextFrameTime = now + 1932L;
                    GameCore.soundManager.play(0, 1);
                    break;
                case 1:
                    bgColor = 16777215;
                    frame = getImage(1);
                    unloadImage(1);
                    nextFrameTime = now + 1932L;
                    break;
                case 2:
                    bgColor = 16777215;
                    frame = getImage(2);
                    unloadImage(2);
                    nextFrameTime = now + 1932L;
                    break;
                case 3:
                    frame = getImage(3);
                    unloadImage(3);
                    // The last image stays 19 seconds instead of 1.932, and it keeps the previous
                    // background colour.
                    nextFrameTime = now + 19000L;
                    break;
                case 4:
                    gameCore.setRequestedScene(2);
                    return;
            }
            gameCore.repaintNeeded = true;
        }
    }

    public final void onEvent(Node node, int event) {
    }

    public final void refresh(boolean full) {
        if (frame != null) {
            resetClip(screenGraphics);
            screenGraphics.setColor(bgColor);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on 88, 104.
            screenGraphics.drawImage(frame, 88, 104, 3);
        }
    }

    private long nextFrameTime = Long.MIN_VALUE;
    private Image frame;
    private int bgColor;
}
