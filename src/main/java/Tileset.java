import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A palette-indexed sprite set: the players (pl_spr.bin) and, through ScaledSprite, the club
 * badges (<prefix>_ls.bin). File layout, big-endian, counts u16 unless said:
 * 1. the Level header: n + n x s16 framePart (image of each frame); n + n x u8 frameFlags (bit 0
 *    mirrors the frame horizontally inside the box);
 * 2. u16 tileWidth, u16 tileHeight: the box every frame is placed in;
 * 3. frameWidths, frameHeights, frameOffX, frameOffY: each n + n x s16, one entry per image
 *    (the image's size and its offset inside the box);
 * 4. pixelIndices: s32 length + bytes, one palette index (0..127) per pixel, each image's rows
 *    top to bottom, the images one after another in order;
 * 5. palettes: n rows, each n + n x s32 ARGB colours (alpha 0 is transparent).
 */
public class Tileset extends Level {

	/**
	 * Fading: alpha (or depth) below cutoff is not drawn; from cutoff up to 255 - cutoff it picks
	 * the row (alpha >>> levelShift) - 1 of shadeTables, whose entry for a colour's own alpha
	 * (colour >>> colorShift) is the faded alpha, already shifted into the top byte.
	 */
	static final int cutoff = 16;
	static final int levelShift = 4;
	static final int colorShift = 24;
	/**
	 * (256 - 16) >> 4 gives 15 rows, one for each 16-wide alpha step from 16 to 255.
	 */
	static final int[][] shadeTables = new int[(256 - cutoff) >> levelShift][256];
	static int[] pixelBuffer;
	static int[] lineBuffer;
	int tileWidth;
	int tileHeight;
	int sourceWidth;
	int sourceHeight;
	short[] frameWidths;
	short[] frameHeights;
	short[] frameOffX;
	short[] frameOffY;
	int[] frameBases;
	byte[] pixelIndices;
	int[][] palettes;

	static {
		for (int level = 0; level < shadeTables.length; level++) {
			for (int a = 0; a < 256; a++) {
				// Row level scales an alpha by (level + 1) * 16 / 256. For example, row 7 maps
				// alpha 255 to 255 * 128 >> 8 = 127, stored as 0x7F000000.
				shadeTables[level][a] = (a * ((level + 1) << levelShift) >> 8) << 24;
			}
		}
	}

	public Tileset(DataInputStream in) throws IOException {
		super(in);
		tileWidth = in.readUnsignedShort();
		tileHeight = in.readUnsignedShort();
		frameWidths = (short[])readTable(0, 1, in);
		frameHeights = (short[])readTable(0, 1, in);
		frameOffX = (short[])readTable(0, 1, in);
		frameOffY = (short[])readTable(0, 1, in);
		pixelIndices = (byte[])readArrayTyped(0, 0, 2, in);
		palettes = (int[][])readTable(2, 2, in);
		int count = frameWidths.length;
		frameBases = new int[count];
		// Images are packed one after another, so a 4x3 image followed by a 2x2 one gives bases 0
		// and 12.
		for (int i = 0, base = 0; i < count; base += frameWidths[i] * frameHeights[i], i++) {
			frameBases[i] = base;
			sourceWidth = Math.max(frameWidths[i], sourceWidth);
			sourceHeight = Math.max(frameHeights[i], sourceHeight);
		}
		// lineBuffer takes a shaded copy of a palette, so it must hold the longest one.
		for (int i = 0; i < palettes.length; i++) {
			// lineBuffer is shared by every Tileset and only grows, so it fits the longest palette
			// of any set loaded so far.
			if (lineBuffer == null || lineBuffer.length < palettes[i].length) {
				lineBuffer = new int[palettes[i].length];
			}
		}
	}

	/**
	 * Sizes pixelBuffer for the largest image of the Tilesets loaded in the asset table. It runs
	 * after they are loaded and before the first drawTile.
	 */
	public static void prepare() {
		int size = 0;
		for (int i = 0; i < assetCount; i++) {
			if (assets[i] instanceof Tileset) {
				Tileset set = (Tileset) assets[i];
				size = Math.max(set.sourceWidth * set.sourceHeight, size);
			}
		}
		pixelBuffer = new int[size];
	}

	/**
	 * Draws one frame unscaled at the fixed-point screen position x, y (the box's top-left),
	 * mirrored when bit 0 of its flags is set. Each pixel's index picks its colour in palette, and
	 * alpha fades the frame as described at cutoff. Like ScaledSprite.draw it copies only the part
	 * inside the clip rectangle.
	 */
	public final void drawTile(int x, int y, int frame, int[] palette, int alpha, DirectGraphics dg) {
		if (alpha < cutoff) {
			return;
		}
		int image = framePart[frame];
		boolean flip = (frameFlags[frame] & 1) != 0;
		int width = frameWidths[image];
		int height = frameHeights[image];
		// x and y carry 10 fraction bits. A mirrored image measures its offset from the box's
		// right edge: box 24, width 10, offset 2 gives 12.
		int drawX = (x >> 10) + (flip ? tileWidth - width - frameOffX[image] : frameOffX[image]);
		int drawY = (y >> 10) + frameOffY[image];
		int left = Math.max(drawX, clipX);
		int top = Math.max(drawY, clipY);
		int right = Math.min(drawX + width, clipRight);
		int bottom = Math.min(drawY + height, clipBottom);
		// An image wholly outside the clip draws nothing, so drawPixels is never called with an
		// empty area.
		if (left >= right || top >= bottom) {
			return;
		}
		// Alpha 100 picks row (100 >>> 4) - 1 = 5, a fade of 96 / 256. From 240 up no table is
		// used and colours keep their own alpha.
		int[] shade = alpha < 256 - cutoff ? shadeTables[(alpha >>> levelShift) - 1] : null;
		int[] output = pixelBuffer;
		// Pixels are packed with a row length of right - left, which matches the scan length given
		// to drawPixels.
		int offset = 0;
		for (int row = top - drawY; row < bottom - drawY; row++) {
			int base = frameBases[image] + row * width;
			for (int column = left - drawX; column < right - drawX; column++) {
				// Indices must stay in 0..127: the byte is signed, so a larger one would be read
				// as negative.
				int color = palette[pixelIndices[base + (flip ? width - 1 - column : column)]];
				// Only the top byte is replaced; the low 24 colour bits are kept.
				output[offset++] = shade == null ? color : color & 0xFFFFFF | shade[color >>> colorShift];
			}
		}
		// 8888 is DirectGraphics' int ARGB format, and transparency is on, so alpha 0 pixels leave
		// the screen as it was.
		dg.drawPixels(output, true, 0, right - left, left, top, right - left, bottom - top, 0, 8888);
	}
}
