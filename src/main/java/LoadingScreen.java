import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class LoadingScreen extends FootballGame implements Runnable {

    private long startTime;
    private int frameDelay;
    private Image[] frames;
    private byte[] frameOffsets2;
    private int animIdx = 0;
    private int pos_x;
    private int pos_y;
    private int imageWidth;
    private int imageHeight;
    private int layerCount;
    private volatile boolean isRunning;
    private boolean failed;

    public LoadingScreen(long startTime, int frameDelay) {
        super();
        try {
            this.startTime = startTime;
            this.frameDelay = frameDelay;
            DataInputStream dataInputStream = new DataInputStream(this.openResource("loading.bin"));
            this.imageWidth = dataInputStream.readUnsignedByte();
            this.imageHeight = dataInputStream.readUnsignedByte();
            this.frameOffsets2 = (byte[]) readTable(0, 0, dataInputStream);
            this.loadSpriteData(dataInputStream);
            dataInputStream.close();
            this.layerCount = FootballGame.layerCount;
            this.frames = new Image[this.layerCount];
            for (int i = 0; i < this.layerCount; ++i) {
                this.frames[i] = this.getSprite(0, i);
            }
            this.clearSpriteData();
            // Centres the animation on a 176x208 screen.
            this.pos_x = 88 - (this.imageWidth >> 1);
            this.pos_y = 104 - (this.imageHeight >> 1);
            this.failed = false;
            // Set here, before the thread starts, so a release that comes first is not undone.
            this.isRunning = true;
        } catch (Exception ex) {
            this.release();
            this.failed = true;
        }
    }

    public final void run() {
        if (!this.failed) {
            while (this.isRunning) {
                try {
                    this.gameHolder.renderFrame();
                    // Sleeps for startTime milliseconds between frames, so startTime acts as the
                    // frame period.
                    Thread.sleep(this.startTime);
                    ++this.animIdx;
                }
                catch (Exception ex2) {
                }
            }
        }
    }

    public final synchronized void paint(boolean clearScreen) {
        try {
            if (clearScreen) {
                // frameDelay is used here as the background colour.
                screenGraphics.setColor(this.frameDelay);
                this.resetClip(screenGraphics);
                screenGraphics.fillRect(0, 0, 176, 208);
            } else {
                this.gameHolder.markDirty(this.pos_x, this.pos_y, this.pos_x + this.imageWidth, this.pos_y + this.imageHeight);
            }
            screenGraphics.setClip(this.pos_x, this.pos_y, this.imageWidth, this.imageHeight);
            // Offsets are stored as x,y pairs; each pair draws one frame, shifted by its pair
            // index, so layers run out of phase.
            for (int i = this.frameOffsets2.length - 1; i > 0; i -= 2) {
                screenGraphics.drawImage(this.frames[(this.animIdx + (i >> 1)) % this.layerCount], this.pos_x + this.frameOffsets2[i - 1], this.pos_y + this.frameOffsets2[i], 20);
            }
        }
        catch (Exception ex) {}
    }

    public final synchronized void release() {
        try {
            // Clears isRunning as well, so the run loop stops after its current sleep.
            this.frames = null;
            this.frameOffsets2 = null;
            this.isRunning = false;
        }
        catch (Exception ex) {}
    }
}
