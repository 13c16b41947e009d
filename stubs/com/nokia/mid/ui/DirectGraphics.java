/*
 * Stand-in for the Nokia UI API's DirectGraphics (a device API that no registry serves).
 * Only the members the game calls, each drawn through MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the image flipped and/or rotated counter-clockwise; the anchor applies to the result. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
    }

    public void setARGBColor(int argb) {
        // The alpha byte is dropped here, unlike the Nokia API, which draws with the colour's
        // alpha.
        graphics.setColor(argb & 0xFFFFFF);
    }

    /**
     * The manipulation and format arguments are ignored here, unlike the Nokia API, which applies
     * the manipulation.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        // MicroEmulator's drawRGB refuses a region that leaves the image, so it is cut to the clip first.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom) {
            graphics.drawRGB(pixels, offset + (top - y) * scanlength + (left - x), scanlength, left, top, right - left, bottom - top, transparency);
        }
    }

    /** Reads the pixels of the image this graphics draws on, as ARGB 4444. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((J2SEDisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int p = argb[row * width + column];
                // Always ARGB 4444 whatever format is asked, unlike the Nokia API, which converts
                // to the requested format.
                pixels[offset + row * scanlength + column] = (short) ((p >>> 16 & 0xF000) | (p >>> 12 & 0x0F00) | (p >>> 8 & 0x00F0) | (p >>> 4 & 0x000F));
            }
        }
    }

    /** The MIDP transform for a Nokia manipulation: flips, then a counter-clockwise rotation. */
    static int transform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = ((manipulation & 0x1FFF) % 360 + 360) % 360;
        boolean mirror = flipH != flipV;
        // A vertical flip is a horizontal one turned by 180 degrees; both flips are the turn alone.
        if (flipV) {
            rotation = (rotation + 180) % 360;
        }
        switch (rotation) {
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
