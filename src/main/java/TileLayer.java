/*
 * Loads a tile map's strip image and draws the visible part of the map each frame. loadTiles must
 * run first: it reads the sprite data, records each tile's x in the strip, and draws every frame
 * side by side into one image. tick advances the animations and onStep marks an animation for
 * copying. update pastes the current frame of each marked animation into cells, then draws each
 * visible cell with its own clip.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map drawn from one strip image of tiles, with animated runs of cells and per-tile flips.
 */
public abstract class TileLayer extends SceneNode implements Screen {
    private Image tileImage;
    private int imageWidth;
    byte[] cells;
    byte[] tileFrames;
    byte[] animFrameCounts;
    int columns;
    int tileCount;
    int tilesPerRow;
    int tileWidth;
    int tileHeight;
    int frameCount;
    int animatedCount;
    byte[] flipModes;
    Event[] animations;
    short[][] runOffsets;
    byte[][][] runData;
    private short[] tileOffsets;

    public final void onStep(Event event) {
        event.dirty = true;
    }

    public final void loadTiles(String path, byte[] palette, byte[] extraData) {
        DataInputStream stream = null;
        try {
            int index;
            loadSpriteData(stream = new DataInputStream(openResource(path)));
            tileOffsets = new short[tileCount];
            // Each tile's source x in the strip is its frame number from tileFrames times the tile
            // width, e.g. frame 3 with 16-pixel tiles gives 48.
            for (index = 0; index < tileCount; index++) tileOffsets[index] = (short) (tileWidth * (tileFrames[index] & 255));
            imageWidth = tilesPerRow * tileWidth;
            tileImage = Image.createImage(imageWidth, tileHeight);
            Graphics imageGraphics = tileImage.getGraphics();
            int drawX = 0;
            for (index = 0; index < frameCount; index++) {
                Image frame = buildSprite(index, palette, null);
                imageGraphics.drawImage(frame, drawX, 0, 20);
                // Frames are placed by their real widths, and a collection is requested after each
                // one so its image can be reclaimed before the next is built.
                drawX += frame.getWidth();
                System.gc();
            }
            // tileFrames is only needed to build tileOffsets, so it is released once loading ends.
            tileFrames = null;
            clearSpriteData();
            stream.close();
        } catch (Throwable thrown) {
            // A failure partway still closes the stream.
            try {
                if (stream != null) stream.close();
            } catch (Exception e) {
            }
            throw rethrow(thrown);
        }
    }

    public void update() {
        // Copy the changed cell runs of each animation's current frame into the map
        for (int anim = 0; anim < animatedCount; ++anim) {
            if (animations[anim].dirty) {
                animations[anim].dirty = false;
                short frame = animations[anim].getFrameIndex();
                int runIndex = 0;
                int dataOffset = 0;
                int cellOffset = 0;
                short[] runs = runOffsets[anim];
                byte[] data = runData[anim][frame];
                int runsLength = runs.length;
                do {
                    // Runs are pairs of a gap and a count, both read as unsigned 16-bit values.
                    // Each gap is counted from the end of the previous run, and bytes are taken
                    // from data in order; e.g. runs 3, 2, 5, 1 fill cells 3 and 4, then cell 10.
                    // The list needs at least one pair.
                    int start = cellOffset + (runs[runIndex++] & '\uffff');
                    int count = runs[runIndex++] & '\uffff';
                    System.arraycopy(data, dataOffset, cells, start, count);
                    dataOffset += count;
                    cellOffset = start + count;
                } while (runIndex < runsLength);
            }
        }
        // Scroll positions carry 10 fraction bits, which are dropped here to get pixels.
        int worldX = screenX >> 10;
        int worldY = screenY >> 10;
        int firstColumn = worldX / tileWidth;
        int firstRow = worldY / tileHeight;
        int offsetX = worldX % tileWidth;
        int offsetY = worldY % tileHeight;
        // rowSkip moves cellIndex from just past the last drawn cell to the first drawn column of
        // the next row; e.g. 40 columns, 16-pixel tiles, clipWidth 176 and offsetX 5 draw 12 tiles
        // and skip 28.
        int rowSkip = columns - 1 - (clipWidth + offsetX) / tileWidth;
        applyClip();
        int y = -offsetY;
        int cellIndex = firstRow * columns + firstColumn;
        // Draw the visible tiles, mirrored as their flip mode says
        while (y <= clipHeight) {
            for (int x = -offsetX; x <= clipWidth; x += tileWidth) {
                // Cells hold tile numbers 0..255, read unsigned.
                int tile = cells[cellIndex++] & 255;
                screenGraphics.setClip(x, y, tileWidth, tileHeight);
                switch (flipModes[tile]) {
                    case 0:
                        // Anchor 20 is top-left, so shifting the strip left by the tile's offset
                        // puts that tile's part of the strip at x, inside the one-tile clip.
                        screenGraphics.drawImage(tileImage, x - tileOffsets[tile], y, 20);
                        break;
                    case 1:
                        // Modes 1 to 3 anchor at the right edge, the bottom edge or both, and add
                        // the offset instead of subtracting it. This matches a strip mirrored the
                        // same way, so the chosen tile still lands inside the clip.
                        TileLayer.directGraphics.drawImage(tileImage, x + tileOffsets[tile] + tileWidth, y, 24, 8192);
                        break;
                    case 2:
                        TileLayer.directGraphics.drawImage(tileImage, x - tileOffsets[tile], y + tileHeight, 36, 16384);
                        break;
                    case 3:
                        TileLayer.directGraphics.drawImage(tileImage, x + tileOffsets[tile] + tileWidth, y + tileHeight, 40, 24576);
                    default:
                        break;
                }
            }
            y += tileHeight;
            cellIndex += rowSkip;
        }
    }

    public void tick() {
        for (int anim = 0; anim < animatedCount; ++anim) animations[anim].advance();
    }

    /**
     * Adds nothing, so this layer contributes no nodes to the visible list.
     */
    public final void collectVisible(Vector visible) {
    }

    /**
     * Casting through a type parameter lets checked exceptions pass through unchanged without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
