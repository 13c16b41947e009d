import java.io.DataInputStream;
import java.io.IOException;

/**
 * A loaded sprite asset. The assets of the running scene are kept in the static table (10 slots,
 * sized by FootballGame.init); SpriteSheet and Tileset files both start with the per-frame header
 * this constructor reads:
 * u16 n + n x s16 framePart (the part or image each frame draws), then
 * u16 n + n x u8 frameFlags (bit 0 mirrors horizontally, bit 1 vertically).
 */
public abstract class Level extends FootballGame {

	static Level[] assets;
	static int assetCount;
	short[] framePart;
	byte[] frameFlags;

	protected Level(DataInputStream in) throws IOException {
		// The tables are read in file order, framePart first and then frameFlags, as the header
		// lays them out.
		framePart = (short[])readTable(0, 1, in);
		frameFlags = (byte[])readTable(0, 0, in);
	}
}
