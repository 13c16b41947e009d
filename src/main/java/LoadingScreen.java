/*
 * Shows an animated loading picture centred on the point (88,104). The constructor reads the
 * picture size, a table of frame offsets and the frame images from the "loading.bin" resource.
 * Once started on a thread, run() asks the core to render, waits framePeriod between frames and
 * advances the frame counter. paint draws one frame at each offset, and release ends the loop and
 * drops the images; paint and release are synchronized on this object.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class LoadingScreen extends FootballGame implements Runnable {

    private long framePeriod;
    private int backgroundColor;
    private Image[] frames;
    /**
     * Pairs of signed offsets from left/top: x at each even index, y at the odd index after it.
     */
    private byte[] framePositions;
    /**
     * Only ever grows; paint wraps it with a modulo, so it never needs resetting.
     */
    private int animFrame = 0;
    private int left;
    private int top;
    private int imageWidth;
    private int imageHeight;
    private int frameCount;
    /**
     * Volatile so the render loop sees release's write made from another thread.
     */
    private volatile boolean isRunning;
    /**
     * Set when loading throws; run then returns at once without looping.
     */
    private boolean failed;

    public LoadingScreen(long framePeriod, int backgroundColor) {
        super();
        try {
            this.framePeriod = framePeriod;
            this.backgroundColor = backgroundColor;
            // Read order must match the resource: width byte, height byte, offset table, then the
            // sprite data.
            DataInputStream dataInputStream = new DataInputStream(this.openResource("loading.bin"));
            this.imageWidth = dataInputStream.readUnsignedByte();
            this.imageHeight = dataInputStream.readUnsignedByte();
            this.framePositions = (byte[]) readTable(0, 0, dataInputStream);
            this.loadSpriteData(dataInputStream);
            dataInputStream.close();
            // frameCount comes from the shared static layerCount, read right after the sprite data
            // is loaded.
            this.frameCount = FootballGame.layerCount;
            this.frames = new Image[this.frameCount];
            for (int i = 0; i < this.frameCount; ++i) {
                this.frames[i] = this.getSprite(0, i);
            }
            // Clears the shared sprite data only after every frame image has been taken into the
            // frames array.
            this.clearSpriteData();
            // Centres the picture: a width of 40 gives left = 88 - 20 = 68.
            this.left = 88 - (this.imageWidth >> 1);
            this.top = 104 - (this.imageHeight >> 1);
            this.failed = false;
            // Set here, before the thread starts, so a release that comes first is not undone.
            this.isRunning = true;
        } catch (Exception ex) {
            // Drops anything already loaded; failed keeps run from starting the loop.
            this.release();
            this.failed = true;
        }
    }

    public final void run() {
        if (!this.failed) {
            while (this.isRunning) {
                try {
                    // Any exception, including an interrupted sleep, is swallowed, so the loop
                    // ends only when isRunning turns false.
                    this.gameCore.renderFrame();
                    // Sleeps for framePeriod milliseconds between frames.
                    Thread.sleep(this.framePeriod);
                    ++this.animFrame;
                }
                catch (Exception ex2) {
                }
            }
        }
    }

    public final synchronized void paint(boolean clearScreen) {
        try {
            if (clearScreen) {
                screenGraphics.setColor(this.backgroundColor);
                this.resetClip(screenGraphics);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                // Without a full clear, only the picture's rectangle is marked for redraw.
                this.gameCore.markDirty(this.left, this.top, this.left + this.imageWidth, this.top + this.imageHeight);
            }
            screenGraphics.setClip(this.left, this.top, this.imageWidth, this.imageHeight);
            // Walks the pairs from last to first. With 6 entries, i takes 5, 3 and 1; with
            // animFrame 7 and 4 frames, the pair at i = 5 draws frame (7 + 2) % 4 = 1. Anchor 20
            // is TOP|LEFT.
            for (int i = this.framePositions.length - 1; i > 0; i -= 2) {
                screenGraphics.drawImage(this.frames[(this.animFrame + (i >> 1)) % this.frameCount], this.left + this.framePositions[i - 1], this.top + this.framePositions[i], 20);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * After this, paint's use of the nulled arrays throws, and its catch swallows the exception.
     */
    public final synchronized void release() {
        try {
            this.frames = null;
            this.framePositions = null;
            this.isRunning = false;
        }
        catch (Exception ex) {}
    }
}
