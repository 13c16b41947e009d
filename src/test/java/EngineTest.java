import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The engine under the scenes: animation timing, the shared mesh pool, scaled sprites and pausing. */
public class EngineTest {

    @Test
    public void loopingAnimationKeepsItsOvershoot() {
        Event event = new Event(null, 1, new short[][]{{0, 1}}, new short[][]{{500, 1000}}, false, false);
        event.enqueue(0, 1, 0, 0, 300);
        event.start();
        // 300, 600 (frame 1), 900, 1200 (the loop, 200 over), 500 (frame 1 again).
        for (int i = 0; i < 5; i++) event.advance();
        assertEquals(1, event.getFrameIndex());
    }

    @Test
    public void detachingMeshesKeepsTheLaterMeshesOnTheirVertices() {
        GameScreen.createRenderer(); // an empty shared vertex pool, as a match starts with
        FilledPolygon first = new FilledPolygon(new short[]{1, 1, 1, 2, 2, 2}, 0);
        FilledPolygon second = new FilledPolygon(new short[]{3, 3, 3, 4, 4, 4}, 0);
        FilledPolygon third = new FilledPolygon(new short[]{5, 5, 5, 6, 6, 6}, 0);
        // After the first two meshes are detached, only third's two entries stay in the pool, and
        // its indices must still reach its own values 5 and 6.
        first.detach();
        second.detach();
        assertEquals(2, PolygonMesh.sharedCount);
        for (int i = 0; i < 2; i++) assertEquals(5 + i, PolygonMesh.vertexX[third.indices[i]]);
    }

    @Test
    public void scaledSpritesAreCutToTheClipOnBothSides() throws Exception {
        GameHost.menu();
        final ScaledSprite icons = (ScaledSprite) Level.assets[6];
        final Image screen = Image.createImage(176, 208);
        final int[] pixel = new int[1];
        final Image[] badge = new Image[1];
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                // The scene clip is saved here and restored in finally, so later frames and tests
                // draw with it.
                int x = FootballGame.clipX, y = FootballGame.clipY, w = FootballGame.clipWidth, h = FootballGame.clipHeight;
                try {
                    // An icon zoomed 64 times, overhanging all four edges of a 20 px clip, its
                    // dark fifth row and column on the clip's centre.
                    FootballGame.setClipRect(40, 40, 20, 20);
                    // 65536 is 64 with 10 fraction bits. The fifth row and column start at -238 +
                    // 4 * 64 = 18 and end at 82, so they span the 40..60 clip.
                    icons.draw((18 - 4 * 64) << 10, (18 - 4 * 64) << 10, 65536, 0, icons.palettes[0], 255, screen.getGraphics());
                    screen.getRGB(pixel, 0, 1, 50, 50, 1, 1);
                    // A frame read back under a narrow clip has the clipped width.
                    FootballGame.setClipRect(0, 0, 20, 208);
                    badge[0] = icons.toImage(0, 0);
                } finally {
                    FootballGame.setClipRect(x, y, w, h);
                }
            }
        });
        // A new mutable image starts white, so any other colour at 50, 50 shows that the icon
        // reached the clip's centre.
        assertTrue("icon drawn inside the clip, pixel " + Integer.toHexString(pixel[0]), pixel[0] != 0xFFFFFFFF);
        // The width follows the 20-pixel clip; the height is not cut, because the clip is 208
        // high.
        assertEquals(20, badge[0].getWidth());
        assertEquals(24, badge[0].getHeight());
    }

    @Test
    public void aHiddenGameStandsStillUntilShownAgain() throws Exception {
        GameCore canvas = GameHost.menu();
        canvas.hideNotify();
        try {
            // This first wait lets a frame already under way finish before the tick is read.
            Thread.sleep(100);
            int tick = FootballGame.tick;
            Thread.sleep(300);
            assertEquals(tick, FootballGame.tick);
        } finally {
            // Showing the game again in finally keeps a failure here from leaving the game paused
            // for the other tests.
            canvas.showNotify();
        }
        int tick = FootballGame.tick;
        Thread.sleep(300);
        assertTrue(FootballGame.tick > tick);
    }
}
