/*
 * Stand-in for the Nokia UI API's DirectUtils (a device API that no registry serves).
 * Only the members the game calls. Images it creates keep an alpha channel, as on the device;
 * they are MicroEmulator images (the MIDP host of this project), drawn by its own Graphics.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image of the given size, filled with the ARGB colour (0 is fully transparent). */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    /** A mutable image whose pixels carry alpha. */
    static class ArgbImage extends J2SEMutableImage {
        private final BufferedImage argbImage;

        ArgbImage(int width, int height, int argb) {
            super(1, 1);
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    argbImage.setRGB(x, y, argb);
                }
            }
        }

        public Graphics getGraphics() {
            Graphics2D g = argbImage.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public java.awt.Image getImage() {
            return argbImage;
        }

        public int getWidth() {
            return argbImage.getWidth();
        }

        public int getHeight() {
            return argbImage.getHeight();
        }

        public int[] getData() {
            int[] data = new int[getWidth() * getHeight()];
            getRGB(data, 0, getWidth(), 0, 0, getWidth(), getHeight());
            return data;
        }

        public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
            argbImage.getRGB(x, y, width, height, argb, offset, scanlength);
        }
    }
}
