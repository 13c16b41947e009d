/*
 * setup() reads the map layout, animated tile runs and flip modes from tilesMap.bin. It then
 * builds a 255-byte palette from chosen slices in tilePals.bin, may pass it through a ColorFilter,
 * and gives it to loadTiles with tiles.bin. Each update() computes the layer's screen position
 * from the camera offset before the base update runs. spawnFlagsAndGoals() adds flags and goal
 * pieces to the renderer and starts in the stopped state. setPlayStopped() drives animation 0, and
 * resetBlink() with tick() runs a two-step countdown.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The pitch and stadium background, read from tilesMap.bin, tilePals.bin and tiles.bin; it also
 * places the corner flags and the goal frames.
 */
public final class TileLevel extends TileLayer {

    private int blinkCount;
    private int blinkStart;
    private int blinkInterval;
    private boolean playStopped;

    public final void onLoop() {
    }

    public TileLevel() {
        // setPlayStopped sets the step of animations[0]. animations[1] cycles frames 0 to 2, and
        // it is queued and started here.
        animations = new Event[]{
            new Event(this, 1, Event.twoFrames, Event.twoStepTiming, false, false),
            new Event(this, 1, new short[][]{{0, 1, 2}}, new short[][]{{1024, 2048, 3072}}, true, false)
        };
        animations[1].enqueue(0, 1, 0, 0, Event.incrementFor(128));
        animations[1].start();
    }

    public final void setup(int mainStyle, int accentStyle, int paletteVariant, int filterType) throws IOException {
        int centreY = 527360;
        int centreX = 737280;
        DataInputStream tiles = new DataInputStream(TileLayer.openResource("tilesMap.bin"));
        // The stream is closed also when a read fails partway.
        try {
            tileWidth = tiles.readUnsignedByte();
            tileHeight = tiles.readUnsignedByte();
            tileCount = tiles.readUnsignedShort();
            tilesPerRow = tiles.readUnsignedShort();
            frameCount = tiles.readUnsignedShort();
            columns = tiles.readUnsignedShort();

            // Each readTable result is cast to the shape stored at that point: cells and per-frame
            // runs are byte arrays, and run offsets are short arrays.
            cells = (byte[]) readTable(0, 0, tiles);
            animatedCount = tiles.readUnsignedByte();
            animFrameCounts = new byte[animatedCount];
            runOffsets = new short[animatedCount][];
            runData = new byte[animatedCount][][];
            for (int i = 0; i < animatedCount; i++) {
                runOffsets[i] = (short[]) readTable(0, 1, tiles);
                animFrameCounts[i] = tiles.readByte();
                // animFrameCounts[i] is a signed byte used as an array size, so a value above 127 in the
                // file would make it negative.
                runData[i] = new byte[animFrameCounts[i]][];
                for (int k = 0; k < animFrameCounts[i]; k++) {
                    runData[i][k] = (byte[]) readTable(0, 0, tiles);
                }
            }
            tileFrames = (byte[]) readTable(0, 0, tiles);
            flipModes = (byte[]) readTable(0, 0, tiles);
        } finally {
            tiles.close();
        }
        int mapWidth = columns * tileWidth;
        width = mapWidth << 10;
        // Pixel height is total cell area divided by map width. For example, 10 columns of 8 by 8
        // tiles with 60 cells give mapWidth 80 and height 60 * 64 / 80 = 48; both sizes then shift
        // into fixed point.
        height = (((cells.length * tileWidth) * tileHeight) / mapWidth) << 10;
        // The fixed centre point minus the projection origin becomes the offset that update() adds
        // to the layer's projected position.
        offsetX = centreX - originX;
        offsetY = centreY - originY;
        DataInputStream palData = new DataInputStream(openResource("tilePals.bin"));
        byte[][] palettes;
        try {
            palettes = (byte[][]) readTable(2, 0, palData);
        } finally {
            palData.close();
        }
        // Palette built from fixed slices: 144 bytes of shared colours, 96 chosen by mainStyle and
        // paletteVariant, then 15 by accentStyle and paletteVariant, filling 255 bytes.
        byte[] assembledPalette = new byte[255];
        System.arraycopy(palettes[20], 0, assembledPalette, 0, 144);
        // Slices are picked by index: mainStyle 1 with paletteVariant 2 reads table 6, accentStyle
        // 0 with variant 2 reads table 14, and the shared slice is always table 20.
        System.arraycopy(palettes[(mainStyle << 2) + 0 + paletteVariant], 0, assembledPalette, 144, 96);
        System.arraycopy(palettes[(accentStyle << 2) + 12 + paletteVariant], 0, assembledPalette, 240, 15);
        ColorFilter filter = null;
        // Filter types other than 1 to 3 leave the palette unchanged. The filter runs on the
        // assembled bytes before loadTiles receives them.
        switch (filterType) {
            case 1:
                filter = new ColorFilter(49152);
                break;
            case 2:
                filter = new ColorFilter(8192, 716, 819, 102, 102, 102, 819, 102, 102, 102, 1024);
                break;
            case 3:
                filter = new ColorFilter(12288, 256, 2048, 512, 512, 512, 2048, 512, 512, 512, 2048);
                break;
            default:
                break;
        }
        if (filter != null) {
            filter.transformBytes(assembledPalette);
        }
        loadTiles("tiles.bin", assembledPalette, null);
    }

    public final void update() {
        // The offset runs from the layer to the camera, the reverse of SceneNode.isOnScreen. The
        // long products keep the fixed-point multiplies from overflowing.
        int relX = cameraX - posX;
        int relY = cameraY - posY;
        int relZ = cameraZ - posZ;
        screenX = offsetX + (int) ((long) (relX - relZ) * projectionX >> 10);
        screenY = offsetY + (int) ((long) (relX + relZ) * projectionY >> 10) - (int) ((long) relY * projectionZ >> 10);
        super.update();
    }

    public final void recompute() {
    }

    public final void spawnFlagsAndGoals() {
        int[] flagX = new int[]{2498560, -2498560, 2498560, -2498560};
        int[] flagZ = new int[]{4152320, 4152320, -4152320, -4152320};
        // There are four flags, one for each sign combination of X and Z.
        for (int i = 0; i < flagX.length; i++) {
            Pickup flag = new Pickup(3, 16896, 28672);
            flag.posX = flagX[i];
            flag.posZ = flagZ[i];
            renderer.add(flag);
        }

        final short[][] goalFrames = new short[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}};

        // goalX, goalY, goalZ and goalPieceFrame are parallel arrays of 48 entries each. The
        // second 24 mirror the first across Z, and a piece at negative Z using frame f has a
        // mirror using frame f + 7, such as 0 and 7.
        final int[] goalX = {359424, 359424, -359424, -359424, -310272, -221184, -132096, -43008, 46080, 135168, 224256, 313344,
            359424, -359424, 359424, -359424, -312320, -223232, -134144, -45056, 44032, 133120, 222208, 309248,
            359424, 359424, -359424, -359424, -310272, -221184, -132096, -43008, 46080, 135168, 224256, 313344,
            359424, -359424, 359424, -359424, -312320, -223232, -134144, -45056, 44032, 133120, 222208, 309248};
        final int[] goalY = {124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928,
            124928, 124928, 137216, 137216, 259072, 259072, 259072, 259072, 259072, 259072, 259072, 259072, 124928,
            124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928,
            137216, 137216, 259072, 259072, 259072, 259072, 259072, 259072, 259072, 259072};
        final int[] goalZ = {-4201472, -4290560, -4201472, -4290560, -4339712, -4339712, -4339712, -4339712, -4339712, -4339712, -4339712, -4339712, -4152320, -4152320, -4353024, -4353024,
            -4198400, -4241408, -4241408, -4241408, -4241408, -4241408, -4241408, -4297728,
            4201472, 4290560, 4201472, 4290560, 4339712, 4339712, 4339712, 4339712, 4339712, 4339712, 4339712, 4339712, 4152320, 4152320, 4353024, 4353024,
            4297728, 4241408, 4241408, 4241408, 4241408, 4241408, 4241408, 4198400};
        final int[] goalPieceFrame = {3, 3, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 5, 5,
            0, 1, 1, 1, 1, 1, 1, 2, 10, 10, 10, 10, 13, 13, 13, 13, 13, 13, 13, 13, 11, 11, 12, 12, 9, 8, 8, 8, 8, 8, 8, 7};
        for (int i = 0; i < goalX.length; i++) {
            Pickup goalPiece = new Pickup(9, 9216, 18944);
            // Each piece gets its own one-row animator over frames 0 to 13 and is held at its
            // frame by setting step.
            goalPiece.animator = new Event(null, 1, goalFrames, Event.oneStepTiming, false, false);
            goalPiece.animator.step = goalPieceFrame[i];
            goalPiece.posX = goalX[i];
            goalPiece.posY = goalY[i];
            goalPiece.posZ = goalZ[i];
            renderer.add(goalPiece);
        }
        // Because playStopped starts false, this call is a transition: unit bounds checks turn off
        // and animation 0 moves to step 1.
        setPlayStopped(true);
    }

    public final void resetBlink() {
        blinkCount = 2;
        // Starting one tick back puts the first countdown 59 ticks after the call. Called at tick
        // 100, blinkStart is 99 and blinkCount drops at ticks 159 and 219, if tick advances by one
        // each time.
        blinkStart = tick - 1;
        blinkInterval = 60;
    }

    public final void setPlayStopped(boolean stopped) {
        // The unit bounds check follows the flag every call; the animation only changes on a state transition.
        GameUnit.boundsEnabled = !stopped;
        if (playStopped != stopped) {
            playStopped = stopped;
            if (stopped) {
                // Stopped shows step 1 and playing shows step 0; the dirty flag marks the new step
                // for drawing.
                animations[0].step = 1;
            } else {
                animations[0].step = 0;
            }
            animations[0].dirty = true;
        }
    }

    public final void tick() {
        if (blinkCount > 0 && (tick - blinkStart) % blinkInterval == 0) {
            blinkCount--;
        }
        super.tick();
    }
}
