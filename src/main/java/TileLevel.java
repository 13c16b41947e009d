import java.io.DataInputStream;
import java.io.IOException;

public final class TileLevel extends TileLayer {

    private int blinkCount;
    private int blinkStart;
    private int blinkInterval;
    private boolean musicOn;

    static {
        // This local array is never read.
        int[] neighborColsOffset = {0, 80, 160};
    }

    public final void onLoop() {
    }

    public TileLevel() {
        animations = new Event[]{
            new Event(this, 1, Event.stepPattern, Event.stepLevels, false, false),
            new Event(this, 1, new short[][]{{0, 1, 2}}, new short[][]{{1024, 2048, 3072}}, true, false)
        };
        // Animation 1 cycles frames 0-2 with timings at 1024 steps in 10-bit fixed point.
        animations[1].enqueue(0, 1, 0, 0, Event.frameDuration(128));
        animations[1].start();
    }

    public final void setup(int colors, int ammoPack, int personalArmor, int specialFilter) throws IOException {
        int YFIX = 527360;
        int XFIX = 737280;
        String FILENAME = "tilesMap.bin";
        DataInputStream tiles = new DataInputStream(TileLayer.openResource(FILENAME));
        // The stream is closed also when a read fails partway.
        try {
            tileWidth = tiles.readUnsignedByte();
            tileHeight = tiles.readUnsignedByte();
            tileCount = tiles.readUnsignedShort();
            tilesPerRow = tiles.readUnsignedShort();
            // Header fields are read in file order; a change in the layout of tilesMap.bin must be
            // matched here.
            frameCount = tiles.readUnsignedShort();
            columns = tiles.readUnsignedShort();

            cells = (byte[]) (byte[]) readTable(0, 0, tiles);
            animatedCount = tiles.readUnsignedByte();
            tileFlags = new byte[animatedCount];
            runOffsets = new short[animatedCount][];
            runData = new byte[animatedCount][][];
            for (int i = 0; i < animatedCount; i++) {
                runOffsets[i] = (short[]) (short[]) readTable(0, 1, tiles);
                tileFlags[i] = tiles.readByte();
                // tileFlags[i] is a signed byte used as an array size, so a value above 127 in the
                // file would make it negative.
                runData[i] = new byte[tileFlags[i]][];
                for (int k = 0; k < tileFlags[i]; k++) {
                    runData[i][k] = (byte[]) (byte[]) readTable(0, 0, tiles);
                }
            }
            tileData = (byte[]) (byte[]) readTable(0, 0, tiles);
            flipModes = (byte[]) (byte[]) readTable(0, 0, tiles);
        } finally {
            tiles.close();
        }
        int i;
        // Sizes are in 10-bit fixed point: map width is columns*tileWidth pixels, and height is
        // the number of pixel rows in cells.
        width = (i = columns * tileWidth) << 10;
        height = (((cells.length * tileWidth) * tileHeight) / i) << 10;
        offsetX = XFIX - originX;
        offsetY = YFIX - originY;
        DataInputStream palData = new DataInputStream(openResource("tilePals.bin"));
        byte[][] tempPals;
        try {
            tempPals = (byte[][]) (byte[][]) readTable(2, 0, palData);
        } finally {
            palData.close();
        }
        // Palette built from fixed slices: 144 bytes of shared colours, 96 chosen by colors and
        // armor, then 15 by ammoPack and armor, filling 255 bytes.
        byte[] assembledPalette = new byte[255];
        System.arraycopy(tempPals[20], 0, assembledPalette, 0, 144);
        System.arraycopy(tempPals[(colors << 2) + 0 + personalArmor], 0, assembledPalette, 144, 96);
        System.arraycopy(tempPals[(ammoPack << 2) + 12 + personalArmor], 0, assembledPalette, 240, 15);
        ColorFilter filter = null;
        switch (specialFilter) {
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
        int clipX = cameraX - posX;
        int clipY = cameraY - posY;
        int clipZ = cameraZ - posZ;
        screenX = offsetX + (int) ((long) ((clipX - clipZ)) * projectionX >> 10);
        screenY = offsetY + (((int) ((long) ((clipX + clipZ)) * projectionY >> 10))) - (int) ((long) (clipY) * projectionZ >> 10);
        super.update();
    }

    public final void recompute() {
    }

    public final void load() {
        int[] xs3 = new int[]{2498560, -2498560, 2498560, -2498560};
        int[] zs = new int[]{4152320, 4152320, -4152320, -4152320};
        for (int i = 0; i < xs3.length; i++) {
            Pickup pickup;
            pickup = new Pickup(3, 16896, 28672);
            pickup.posX = xs3[i];
            pickup.posZ = zs[i];
            camera.add(pickup);
        }

        final short[][] SEQ_FRAMES = new short[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}};

        final int[] xs = {359424, 359424, -359424, -359424, -310272, -221184, -132096, -43008, 46080, 135168, 224256, 313344,
            359424, -359424, 359424, -359424, -312320, -223232, -134144, -45056, 44032, 133120, 222208, 309248,
            359424, 359424, -359424, -359424, -310272, -221184, -132096, -43008, 46080, 135168, 224256, 313344,
            359424, -359424, 359424, -359424, -312320, -223232, -134144, -45056, 44032, 133120, 222208, 309248};
        final int[] ys = {124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928,
            124928, 124928, 137216, 137216, 259072, 259072, 259072, 259072, 259072, 259072, 259072, 259072, 124928,
            124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928, 124928,
            137216, 137216, 259072, 259072, 259072, 259072, 259072, 259072, 259072, 259072};
        final int[] zs2 = {-4201472, -4290560, -4201472, -4290560, -4339712, -4339712, -4339712, -4339712, -4339712, -4339712, -4339712, -4339712, -4152320, -4152320, -4353024, -4353024,
            -4198400, -4241408, -4241408, -4241408, -4241408, -4241408, -4241408, -4297728,
            4201472, 4290560, 4201472, 4290560, 4339712, 4339712, 4339712, 4339712, 4339712, 4339712, 4339712, 4339712, 4152320, 4152320, 4353024, 4353024,
            4297728, 4241408, 4241408, 4241408, 4241408, 4241408, 4241408, 4198400};
        final int[] pickupSubtype = {3, 3, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 5, 5,
            0, 1, 1, 1, 1, 1, 1, 2, 10, 10, 10, 10, 13, 13, 13, 13, 13, 13, 13, 13, 11, 11, 12, 12, 9, 8, 8, 8, 8, 8, 8, 7};
        for (int i = 0; i < xs.length; i++) {
            Pickup pickup;
            pickup = new Pickup(9, 9216, 18944);
            pickup.animator = new Event(null, 1, SEQ_FRAMES, Event.fullLevels, false, false);
            pickup.animator.step = pickupSubtype[i];
            pickup.posX = xs[i];
            pickup.posY = ys[i];
            pickup.posZ = zs2[i];
            camera.add(pickup);
        }
        setMusic(true);
    }

    public final void resetBlink() {
        blinkCount = 2;
        blinkStart = tick - 1;
        blinkInterval = 60;
    }

    public final void setMusic(boolean b) {
        // Muting follows the flag every call; the animation only changes on a state transition.
        GameUnit.boundsEnabled = !b;
        if (musicOn != b) {
            musicOn = b;
            if (b) {
                animations[0].step = 1;
            } else {
                animations[0].step = 0;
            }
            animations[0].dirty = true;
        }
    }

    public final void tick() {
        // Counts down once every blinkInterval ticks, starting one tick after resetBlink.
        if (blinkCount > 0 && (tick - blinkStart) % blinkInterval == 0) {
            blinkCount--;
        }
        super.tick();
    }
}
