/*
 * Shared static toolkit for the game: it loads images, sprites, lookup tables and texts from
 * bundled resources, keeps the frame clock, and offers fixed-point trigonometry, text wrapping,
 * color math, gradient drawing, clip state, record-store persistence and sound shortcuts. init
 * must run after gameCore is set; it fills the trig tables and common texts that sinLookup,
 * cosLookup, atan2Fixed and getText read. Sprites come from loadSpriteData, and getSprite turns
 * one entry plus a palette layer into a PNG assembled in memory. Angles use 368640 units per turn,
 * and clip values are also kept in 22.10 fixed point.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FootballGame
{
	/**
	 * Graphics that applyClip writes to; releaseGraphics nulls it, so it must be set again before
	 * applyClip runs.
	 */
	public static Graphics screenGraphics=null;
	public static DirectGraphics directGraphics;

	public static GameCore gameCore;
	public static BitmapFont mainFont;
	public static BitmapFont altFont;
	public static BitmapFont smallFont;

	public static int smallBadgeWidth;
	public static int smallBadgeHeight;
	public static int scrollX;
	public static int scrollY;
	// Screen centre in 22.10 fixed point, the projection origin; Camera sets it.
	static int originX;
	static int originY;
	// Scene state shared by the match's scene graph: the scene manager, the active camera
	// follower, the camera position (x, y, z) and the projection factors.
	static Camera renderer;
	static CameraFollower camera;
	static int cameraX;
	static int cameraY;
	static int cameraZ;
	static int projectionX;
	static int projectionY;
	static int projectionZ;
	public static final int screenWidth = 176;
	public static final int screenHeight = 208;

	/**
	 * Indexed in step with imageCache: getImage(i) loads imageNames[i] plus ".png" from the
	 * resource root.
	 */
	private static String[] imageNames =
	{
		"logo1",
		"logo2",
		"logo3",
		"splash",
		"lfontw",
		"lfontb",
		"sk_ex",
		"sk_bk",
		"sk_fw",
		"sk_del",
		"menubar",
		"indi0",
		"campo",
		"point",
		"esq1",
		"esq2",
		"indi1",
		"indi2",
		"tprep",
		"tf1",
		"tf2",
		"tfin",
		"tfalta",
		"tfjuego",
		"tpenalti",
		"tsbanda",
		"tspuerta",
		"tcorner",
		"tgol",
		"tta",
		"ttr",
		"balone",
		"efect",
		"fuerza",
		"mfuerza",
		"bmarc2",
		"bmarc",
		"mgoles"
	};
	public static final String[] soundNames =
	{
		"splash.mid",
		"menu.mid",
		"prev.mid",
		"final.mid",
		"tiro1.mid",
		"parada1.mid",
		"poste.mid",
		"gente1.mid",
		"silbato.mid",
		"gol.mid",
		"fallo.mid"
	};

	/**
	 * Frame counter stepped by advanceTick; the blink phases and the sound cooldowns are derived
	 * from it.
	 */
	public static int tick = 1;
	public static int blinkFast;
	public static int blinkSlow;
	private static int prevBlinkFast;
	public static int prevBlinkSlow;
	/**
	 * Created by init; pushClock and popClock use it to save and restore the clock state.
	 */
	public static Stack clockStack;
	public static Random random = new Random();
	private static Image[] imageCache;
	/**
	 * Count format 1, an unsigned short prefix, which readTable passes to readArrayTyped.
	 */
	private static int defaultCountFormat = 1;
	static int layerCount;
	/**
	 * Parallel tables indexed by sprite number, filled by loadSpriteData and dropped by
	 * clearSpriteData.
	 */
	private static short[] spriteWidths;
	private static short[] spriteHeights;
	private static byte[] spriteBitDepths;
	private static byte[] spriteImageData;
	private static int[] spriteDataOffsets;
	/**
	 * For each layer, row 0 is a palette and an optional row 1 holds transparency data.
	 */
	static byte[][][] spritePalettes;
	/**
	 * First 16 bytes of every PNG built by buildPngImage; the header fields are written right
	 * after it, from offset 16.
	 */
	private static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
	private static byte[] pngFooter = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	/**
	 * Built on the first writeCrc32 call and reused afterwards.
	 */
	private static int[] crcTable = null;
	private static int[] atanTable;
	private static int atanLastIndex;
	/**
	 * One quarter of a sine wave; sinFullCircle is four times its length and covers a whole turn.
	 */
	private static int[] sinTable;
	private static int sinQuarterLength;
	private static int sinFullCircle;
	private static byte[][] commonTexts;
	public static byte[][] sceneTexts;
	// Marker byte ('@') replaced by inserted text
	private static byte placeholderByte = 64;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int clipRight;
	public static int clipBottom;
	public static int clipXFixed;
	public static int clipYFixed;
	public static int clipWidthFixed;
	public static int clipHeightFixed;
	public static int clipRightFixed;
	public static int clipBottomFixed;
	/**
	 * Earliest ticks at which the throttled crowd and ambient sounds may play again.
	 */
	private static int nextCrowdTick;
	private static int nextAmbientTick;


	/**
	 * Loads the lookup tables and shared texts; the tables are read until end of stream (count
	 * format 4), so each file holds raw big-endian ints with no length prefix. Must run after
	 * gameCore is set, because openResource resolves resources through its class.
	 */
	public static void init() throws IOException
	{
		clockStack = new Stack();
		// Starts with a clip covering the whole 176 by 208 screen.
		setClipRect(0, 0, screenWidth, screenHeight);
		Level.assetCount = 10;
		Level.assets = new Level[10];
		// Heading.screenBottom is 208 shifted into 22.10 fixed point, 208 << 10 = 212992.
		Heading.screenBottom = 208 << 10;
		imageCache = new Image[imageNames.length];

		// These streams are read to their end and closed inside readArrayTyped. The texts stream
		// uses a counted format, so it is closed explicitly.
		DataInputStream stream = new DataInputStream(openResource("arcsin.bin"));
		atanTable = (int[])readArrayTyped(0, 3, 4, stream);
		// The last index is length - 1, so atan2Fixed only scales correctly when the table length is a
		// power of two plus one or the table spans the full ratio range.
		atanLastIndex = atanTable.length - 1;
		stream = new DataInputStream(openResource("sin.bin"));
		sinTable = (int[])readArrayTyped(0, 3, 4, stream);
		sinQuarterLength = sinTable.length;
		sinFullCircle = sinQuarterLength << 2;
		stream = new DataInputStream(openResource("texts0.bin"));
		// Text layout: an unsigned short row count, then each row as an unsigned short length
		// followed by its bytes.
		commonTexts = (byte[][])readTable(2, 0, stream);
		stream.close();
	}

	public static void advanceTick()
	{
		tick++;
		// The old phases are kept so a caller can compare them with the new ones. Example: ticks 4
		// to 7 give blinkFast 1, and ticks 8 to 15 give blinkSlow 1.
		prevBlinkFast = blinkFast;
		prevBlinkSlow = blinkSlow;
		// blinkFast flips every 4 ticks and blinkSlow every 8, giving two square waves for blinking.
		blinkFast = tick >> 2 & 1;
		blinkSlow = tick >> 3 & 1;
	}

	/**
	 * Pushes five values; popClock pops them in exact reverse order, so the two must change
	 * together.
	 */
	public static void pushClock()
	{
		clockStack.push(new Integer(tick));
		clockStack.push(new Integer(blinkFast));
		clockStack.push(new Integer(blinkSlow));
		clockStack.push(new Integer(prevBlinkFast));
		clockStack.push(new Integer(prevBlinkSlow));
	}

	public static void popClock()
	{
		prevBlinkSlow = ((Integer)clockStack.pop()).intValue();
		prevBlinkFast = ((Integer)clockStack.pop()).intValue();
		blinkSlow = ((Integer)clockStack.pop()).intValue();
		blinkFast = ((Integer)clockStack.pop()).intValue();
		tick = ((Integer)clockStack.pop()).intValue();
	}

	public static int randomBelow(int bound)
	{
		// A bound of zero or less returns 0 rather than dividing by it.
		return bound > 0 ? Math.abs(random.nextInt()) % bound : 0;
	}

	public static boolean chance(int hits, int outOf)
	{
		// True with probability hits/outOf; chance(80, 1000) succeeds on about 8% of calls.
		return randomBelow(outOf) < hits;
	}

	public static Image getImage(int index)
	{
		// Loads lazily and tries twice, swallowing errors. If both attempts fail, the slot stays
		// null, null is returned, and the next call tries again.
		if(imageCache[index] == null)
		{
			boolean loaded = false;

			for(int attempt = 0; !loaded && attempt < 2; ++attempt)
			{
				try
				{
					imageCache[index] = loadImage(imageNames[index] + ".png");
					loaded = true;
				}
				catch(Exception e)
				{
					;
				}
			}
		}

		return imageCache[index];
	}

	public static Image loadImage(String name) throws IOException
	{
		return Image.createImage("/" + name);
	}

	public static void unloadImage(int index)
	{
		imageCache[index] = null;
	}

	public static void unloadImages(int first, int last)
	{
		// The range is inclusive of both ends; the slots are cleared before the collector is asked
		// to run.
		while(first <= last)
		{
			imageCache[first++] = null;
		}

		System.gc();
	}

	public static void preloadImages(int first, int last)
	{
		// Inclusive range; images that fail to load stay null without an error.
		while(first <= last)
		{
			getImage(first++);
		}

	}

	public static InputStream openResource(String name)
	{
		// Resolves against the resource root through gameCore's class, so gameCore must be set;
		// getResourceAsStream returns null for a missing name.
		return gameCore.getClass().getResourceAsStream("/" + name);
	}

	public static Object readTable(int kind, int elementType, DataInputStream in) throws IOException
	{
		return readArrayTyped(kind, elementType, defaultCountFormat, in);
	}

	/**
	 * kind: 0 = flat array, 1 = fixed-size 2D array, 2 = jagged 2D array.
	 * elementType: 0 = byte, 1 = short, 2 and 3 = int.
	 * A negative count reads until the end of the stream.
	 */
	public static Object readArrayTyped(int kind, int elementType, int countFormat, DataInputStream in) throws IOException
	{
		int count;
		// A count of 0 returns null instead of an empty array. This also applies to each row of a
		// jagged table.
		if((count = readCount(countFormat, in)) != 0)
		{
			Object result = null;
			switch(kind)
			{
				// Flat array: a positive count reads exactly that many elements. A negative count
				// consumes the stream to its end and closes it.
				case 0:
					switch(elementType)
					{
						case 0:
							if(count > 0)
							{
								result = readBytes(in, count);
							}
							else
							{
								result = readAllBytes(in);
							}
							break;
						case 1:
							if(count > 0)
							{
								short[] values = new short[count];

								for(int i = 0; i < count; ++i)
								{
									values[i] = in.readShort();
								}

								result = values;
							}
							else
							{
								// Bytes are paired big-endian; an odd trailing byte is dropped.
								byte[] raw = readAllBytes(in);
								short[] values = new short[raw.length >> 1];

								for(int i = 0; i < values.length; ++i)
								{
									int pos = i + i;
									values[i] = (short)((raw[pos++] & 255) << 8 | raw[pos] & 255);
								}

								result = values;
							}
							break;
						case 2:
							if(count > 0)
							{
								int[] values = new int[count];

								for(int i = 0; i < count; ++i)
								{
									values[i] = in.readInt();
								}

								result = values;
							}
							else
							{
								// Each group of four bytes forms a big-endian int; one to three
								// leftover bytes are dropped.
								byte[] raw = readAllBytes(in);
								int[] values = new int[raw.length >> 2];

								for(int i = 0; i < values.length; ++i)
								{
									int pos = i << 2;
									values[i] = (raw[pos++] & 255) << 24 | (raw[pos++] & 255) << 16 | (raw[pos++] & 255) << 8 | raw[pos] & 255;
								}

								result = values;
							}
							break;
						case 3:
							if(count > 0)
							{
								int[] values = new int[count];

								for(int i = 0; i < count; ++i)
								{
									values[i] = in.readInt();
								}

								result = values;
							}
							else
							{
								// Element type 3 reads int by int until readInt throws, instead of
								// buffering raw bytes.
								result = readIntList(in);
							}
							break;
						default:
							break;
					}
					return result;
				// Rectangular table: the column count follows the row count in the same format,
				// then the rows follow one after another. The row count must be positive, because
				// only flat arrays can read to the end.
				case 1:
				{
					int columns = readCount(countFormat, in);
					switch(elementType)
					{
						case 0:
						{
							byte[][] rows = new byte[count][columns];

							for(int i = 0; i < count; ++i)
							{
								rows[i] = readBytes(in, columns);
							}

							return rows;
						}
						case 1:
						{
							short[][] rows = new short[count][columns];

							for(int i = 0; i < count; ++i)
							{
								for(int j = 0; j < columns; ++j)
								{
									rows[i][j] = in.readShort();
								}
							}

							return rows;
						}
						case 2:
						{
							int[][] rows = new int[count][columns];

							for(int i = 0; i < count; ++i)
							{
								for(int j = 0; j < columns; ++j)
								{
									rows[i][j] = in.readInt();
								}
							}

							return rows;
						}
						case 3:
						{
							int[][] rows = new int[count][columns];

							for(int i = 0; i < count; ++i)
							{
								for(int j = 0; j < columns; ++j)
								{
									rows[i][j] = in.readInt();
								}
							}

							return rows;
						}
						default:
							break;
					}
					break;
				}
				// Jagged table: each row is read as its own flat array, with its own count prefix.
				case 2:
					switch(elementType)
					{
						case 0:
						{
							byte[][] rows = new byte[count][];

							for(int i = 0; i < count; ++i)
							{
								rows[i] = (byte[])readArrayTyped(0, elementType, countFormat, in);
							}

							return rows;
						}
						case 1:
						{
							short[][] rows = new short[count][];

							for(int i = 0; i < count; ++i)
							{
								rows[i] = (short[])readArrayTyped(0, elementType, countFormat, in);
							}

							return rows;
						}
						case 2:
						{
							int[][] rows = new int[count][];

							for(int i = 0; i < count; ++i)
							{
								rows[i] = (int[])readArrayTyped(0, elementType, countFormat, in);
							}

							return rows;
						}
						case 3:
						{
							int[][] rows = new int[count][];

							for(int i = 0; i < count; ++i)
							{
								rows[i] = (int[])readArrayTyped(0, elementType, countFormat, in);
							}

							return rows;
						}
						default:
							break;
					}
					break;
				default:
					break;
			}
		}

		return null;
	}

	public static byte[] readBytesResource(String name) throws IOException
	{
		DataInputStream stream = new DataInputStream(openResource(name));
		// Count format 4 makes readCount return -1, so the whole resource is read and the stream
		// is closed.
		return (byte[])readArrayTyped(0, 0, 4, stream);
	}

	private static byte[] readAllBytes(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[512];

		try
		{
			int read;
			// Stops at the first read that returns 0 or -1. The finally block closes both streams
			// even if reading throws.
			while((read = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}

			return out.toByteArray();
		}
		finally
		{
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				;
			}

			try
			{
				in.close();
			}
			catch(Exception e)
			{
				;
			}
		}
	}

	// Reads ints until the stream ends
	private static int[] readIntList(DataInputStream in)
	{
		Vector list = new Vector(1024);

		try
		{
			while(true)
			{
				// The loop ends only through an exception, normally EOFException at the end of the
				// stream. Both handlers close the stream and return the ints read so far, so an
				// error part-way through yields a shorter array.
				list.addElement(new Integer(in.readInt()));
			}
		}
		catch(Exception e)
		{
			try
			{
				in.close();
			}
			catch(Exception closeError)
			{
				;
			}

			int size = list.size();
			int[] values = new int[size];

			for(int i = 0; i < size; ++i)
			{
				values[i] = ((Integer)list.elementAt(i)).intValue();
			}

			return values;
		}
		catch(Throwable e)
		{
			try
			{
				in.close();
			}
			catch(Exception closeError)
			{
				;
			}

			int size = list.size();
			int[] values = new int[size];

			for(int i = 0; i < size; ++i)
			{
				values[i] = ((Integer)list.elementAt(i)).intValue();
			}

			return values;
		}
	}

	public static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		byte[] data = new byte[length];
		int offset = 0;
		int read;

		do
		{
			// read may return fewer bytes than requested, so the loop repeats until the array is
			// full or the stream ends.
			read = in.read(data, offset, data.length - offset);
			offset += read;
		}
		while(!(read == -1 | offset >= data.length));

		return data;
	}

	private static int readCount(int format, DataInputStream in) throws IOException
	{
		// Formats 0, 1 and 2 read a 1-, 2- or 4-byte count; any other format returns -1, which
		// means read to the end.
		switch(format)
		{
			case 0:
				return in.readUnsignedByte();
			case 1:
				return in.readUnsignedShort();
			case 2:
				return in.readInt();
			default:
				return -1;
		}
	}

	public static void loadSpriteData(DataInputStream in) throws IOException
	{
		// The reading order follows the resource layout. Bit depths, widths, heights and offsets
		// each carry an unsigned short count, the packed image data carries an int count, and the
		// palette layers come last.
		spriteBitDepths = (byte[])readTable(0, 0, in);
		spriteWidths = (short[])readTable(0, 1, in);
		spriteHeights = (short[])readTable(0, 1, in);
		spriteDataOffsets = (int[])readTable(0, 2, in);
		spriteImageData = (byte[])readArrayTyped(0, 0, 2, in);
		// With zero layers, spritePalettes keeps its previous value.
		if((layerCount = in.readUnsignedShort()) > 0)
		{
			spritePalettes = new byte[layerCount][][];

			for(int i = 0; i < layerCount; ++i)
			{
				// Each layer is a jagged byte table, read with the same layout as the text tables.
				spritePalettes[i] = (byte[][])readTable(2, 0, in);
			}
		}

	}

	public static void clearSpriteData()
	{
		// Afterwards getSprite and buildSprite cannot run until loadSpriteData fills the tables
		// again.
		spriteImageData = null;
		spritePalettes = null;
		spriteWidths = null;
		spriteHeights = null;
		spriteBitDepths = null;
		spriteDataOffsets = null;
	}

	public static Image getSprite(int sprite, int layer)
	{
		byte[] transparency = null;
		// A layer with a single row builds an image without transparency data.
		if(spritePalettes[layer].length > 1)
		{
			transparency = spritePalettes[layer][1];
		}

		return buildSprite(sprite, spritePalettes[layer][0], transparency);
	}

	public static Image buildSprite(int sprite, byte[] palette, byte[] transparency)
	{
		// Sprite n's IDAT data lies between spriteDataOffsets[n] and spriteDataOffsets[n + 1], so
		// spriteDataOffsets needs one more entry than there are sprites. Color type 3 is indexed color,
		// and spriteBitDepths gives each sprite's bit depth.
		return buildPngImage(spriteWidths[sprite], spriteHeights[sprite], spriteBitDepths[sprite], (byte)3, palette, transparency, spriteImageData, spriteDataOffsets[sprite], spriteDataOffsets[sprite + 1] - spriteDataOffsets[sprite]);
	}

	// Assembles a PNG file in memory from header, optional PLTE/tRNS chunks and raw IDAT data
	public static Image buildPngImage(int width, int height, byte bitDepth, byte colorType, byte[] palette, byte[] transparency, byte[] imageData, int dataOffset, int dataLength)
	{
		int paletteEnd = 0;
		int transStart = 0;
		int transEnd = 0;
		// Base size: 33 bytes of header and image fields (16 from pngHeader, 13 fields, 4 CRC), 8
		// for the data chunk's length and type, then the data and pngFooter. Each optional chunk
		// adds 12 bytes for length, type and CRC, plus its payload.
		int total = dataLength + 41 + pngFooter.length;
		int dataStart;
		if(palette != null)
		{
			total += 12 + palette.length;
			// paletteEnd is where the palette CRC goes. The palette payload starts at 41, after
			// its length at 33 and its type at 37.
			paletteEnd = 37 + palette.length + 4;
			if(transparency != null)
			{
				total += 12 + transparency.length;
				// The transparency length sits 4 bytes after the palette CRC, its type at
				// transStart, and transEnd marks its CRC. Example: a 48-byte palette and 16-byte
				// transparency give paletteEnd 89, transStart 97, transEnd 117 and dataStart 125.
				transStart = paletteEnd + 8;
				transEnd = transStart + transparency.length + 4;
				dataStart = transEnd + 8;
			}
			else
			{
				dataStart = paletteEnd + 8;
			}
		}
		else
		{
			// Without a palette, the data chunk's length lands at 33 and its type at 37.
			dataStart = 37;
		}

		int dataEnd = dataStart + dataLength;
		byte[] png = new byte[total];
		System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
		writeInt32(png, 16, width);
		writeInt32(png, 20, height);
		png[24] = bitDepth;
		png[25] = colorType;
		// The CRC covers the chunk type and its 13 field bytes, offsets 12 to 28, and is stored at
		// 29. Bytes 26 to 28 stay zero from array creation.
		writeCrc32(png, 12, 29);
		if(palette != null)
		{
			writeInt32(png, 33, palette.length);
			// "PLTE"
			writeInt32(png, 37, 1347179589);
			System.arraycopy(palette, 0, png, 41, palette.length);
			writeCrc32(png, 37, paletteEnd);
			if(transparency != null)
			{
				writeInt32(png, transStart - 4, transparency.length);
				// "tRNS"
				writeInt32(png, transStart, 1951551059);
				System.arraycopy(transparency, 0, png, transStart + 4, transparency.length);
				writeCrc32(png, transStart, transEnd);
			}
		}

		// The declared data length is dataLength - 4: the last four bytes of each sprite's slice
		// serve as that chunk's CRC, so none is computed here. pngFooter is copied directly after
		// the slice.
		writeInt32(png, dataStart - 4, dataLength - 4);
		// "IDAT"
		writeInt32(png, dataStart, 1229209940);
		System.arraycopy(imageData, dataOffset, png, dataStart + 4, dataLength);
		System.arraycopy(pngFooter, 0, png, dataEnd + 4, pngFooter.length);
		Image image = null;
		int loaded = 0;

		// Decoding is tried twice; null is returned if both attempts throw or yield null.
		for(int attempt = 0; loaded == 0 && attempt < 2; ++attempt)
		{
			try
			{
				if((image = Image.createImage(png, 0, png.length)) != null)
				{
					loaded = 1;
				}
			}
			catch(Exception e)
			{
				;
			}
		}

		return image;
	}

	// Computes the CRC-32 of data[start..end) and writes it at end
	private static void writeCrc32(byte[] data, int start, int end)
	{
		int crc = -1;
		if(crcTable == null)
		{
			crcTable = new int[256];

			for(int n = 0; n < 256; ++n)
			{
				int value = n;

				for(int bit = 0; bit < 8; ++bit)
				{
					if((value & 1) == 1)
					{
						value = -306674912 ^ value >>> 1;
					}
					else
					{
						value >>>= 1;
					}
				}

				crcTable[n] = value;
			}
		}

		for(int i = start; i < end; ++i)
		{
			// Standard byte-at-a-time CRC-32 update. The final complement is written big-endian at
			// end, so data needs 4 bytes of room after end.
			crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
		}

		writeInt32(data, end, ~crc);
	}

	private static void writeInt32(byte[] data, int offset, int value)
	{
		// Big-endian order, as PNG chunk lengths, fields and CRCs require.
		data[offset++] = (byte)(value >> 24);
		data[offset++] = (byte)(value >>> 16);
		data[offset++] = (byte)(value >>> 8);
		data[offset] = (byte)value;
	}

	public static int indexOf(int[] values, int value)
	{
		int length = values.length;

		// Returns the first matching index, or -1 when the value is absent.
		for(int i = 0; i < length; ++i)
		{
			if(values[i] == value)
			{
				return i;
			}
		}

		return -1;
	}

	public static void swap(int[] values, int first, int second)
	{
		if(first != second)
		{
			int temp = values[first];
			values[first] = values[second];
			values[second] = temp;
		}
	}

	// Angles use 368640 units per full circle
	public static int sinLookup(int angle)
	{
		int index;
		// Converts the angle to a position on a circle four table lengths long. Example: with a
		// 256-entry table, angle 92160 (a quarter turn) gives (92160 * 1024 + 512) / 368640 = 256,
		// which is quadrant 1, index 0, so sinTable[255] is returned.
		if((index = (angle * sinFullCircle + 512) / 368640 % sinFullCircle) < 0)
		{
			// Java's % keeps the sign of the dividend, so a negative angle is shifted up by one
			// full circle.
			index += sinFullCircle;
		}

		int quadrant = index / sinQuarterLength;
		index %= sinQuarterLength;
		// Quadrants 1 and 3 read the quarter wave backwards, and quadrants 2 and 3 negate it,
		// mirroring one quarter into a full period.
		switch(quadrant)
		{
			case 0:
				return sinTable[index];
			case 1:
				return sinTable[sinQuarterLength - index - 1];
			case 2:
				return -sinTable[index];
			default:
				return -sinTable[sinQuarterLength - index - 1];
		}
	}

	public static int cosLookup(int angle)
	{
		int index;
		if((index = (angle * sinFullCircle + 512) / 368640 % sinFullCircle) < 0)
		{
			index += sinFullCircle;
		}

		int quadrant = index / sinQuarterLength;
		index %= sinQuarterLength;
		// Same mapping as sinLookup, shifted by one quadrant. Angle 0 lands in quadrant 0 and
		// reads sinTable[sinQuarterLength - 1].
		switch(quadrant)
		{
			case 0:
				return sinTable[sinQuarterLength - index - 1];
			case 1:
				return -sinTable[index];
			case 2:
				return -sinTable[sinQuarterLength - index - 1];
			default:
				return sinTable[index];
		}
	}

	public static int sqrtFixed(int value)
	{
		// Integer square root by Newton's method, starting from the value itself and stopping once
		// a step shrinks the guess by at most 1. Example: 100 goes to 50, 26, 14, 10, 10 and
		// returns 10; 0 returns 0 at once.
		int square = value;

		for(int previous = value; previous != 0; previous = value)
		{
			value = square / previous + previous >> 1;
			if(previous - value <= 1)
			{
				return value;
			}
		}

		return value;
	}

	private static int sqrtLong(long value)
	{
		long square = value;

		for(long previous = value; previous != 0L; previous = value)
		{
			value = square / previous + previous >> 1;
			if(previous - value <= 1L)
			{
				return (int)value;
			}
		}

		return (int)value;
	}

	public static int hypot2(long dx, long dy)
	{
		// Squares in long so components above about 46340 do not overflow int; the root is cast
		// back to int.
		return sqrtLong(dx * dx + dy * dy);
	}

	public static int hypot3(long dx, long dy, long dz)
	{
		return sqrtLong(dx * dx + dy * dy + dz * dz);
	}

	public static int atan2Fixed(int x, int y)
	{
		// Folds the vector into one octant. Octant gains 1 for a negated x, 4 for a negated y, and
		// 2 for the swap that makes x no larger than y. The switch then unfolds the table angle
		// using quarter (92160), half (184320) and three-quarter (276480) turn offsets.
		int octant = 0;

		int temp;
		if(x < 0)
		{
			x = -x;
			++octant;
		}

		if(y < 0)
		{
			y = -y;
			octant += 4;
		}

		if(x > y)
		{
			temp = x;
			x = y;
			y = temp;
			octant += 2;
		}

		if(y != 0)
		{
			// x/y becomes a ratio from 0 to 1024 in 10-bit fixed point, which atanLastIndex scales
			// to a table index.
			temp = atanTable[(int)(((long)x << 10) / y) * atanLastIndex >> 10];
			switch(octant)
			{
				case 0:
					return temp + 276480;
				case 1:
					return 276480 - temp;
				case 2:
					return 368640 - temp;
				case 3:
					return temp + 184320;
				case 4:
					return 92160 - temp;
				case 5:
					return temp + 92160;
				case 6:
				default:
					return temp;
				case 7:
					return 184320 - temp;
			}
		}
		else
		{
			// After folding, y is 0 only when both inputs are 0, and that case returns angle 0.
			return 0;
		}
	}

	public static int angleDiff(int first, int second)
	{
		int diff;
		// Unsigned shortest distance, from 0 to 184320 (half a turn). Example: 10000 and 360000
		// are 350000 apart directly, so 368640 - 350000 = 18640 is returned.
		return (diff = Math.abs(normalizeAngle(first) - normalizeAngle(second))) > 184320 ? 368640 - diff : diff;
	}

	public static int signedAngleDiff(int first, int second)
	{
		int diff;
		// Signed shortest turn from first to second; within half a turn it is simply second -
		// first. Example: first 10000 and second 360000 give diff -350000, below -184320, so the
		// result is -368640 + 350000 = -18640. Turning down 18640 from 10000 reaches 360000.
		return (diff = normalizeAngle(first) - normalizeAngle(second)) > 184320 ? 368640 - diff : (diff < -184320 ? -368640 - diff : -diff);
	}

	public static int angleMid(int first, int second)
	{
		first = normalizeAngle(first);
		second = normalizeAngle(second);
		// When the angles are more than half a turn apart, the plain average lies on the long arc,
		// so half a turn is added. Example: 10000 and 360000 average 185000, plus 184320 gives
		// 369320, which is 680 after a full turn; the result is not normalized.
		return Math.abs(first - second) > 184320 ? (first + second >> 1) + 184320 : first + second >> 1;
	}

	public static int angleLerp(int from, int to, int fraction)
	{
		from = normalizeAngle(from);
		to = normalizeAngle(to);
		int diff;
		// fraction is in 1024ths, and the step follows the shorter arc. Example: from 10000 to
		// 360000 at 512 moves 9320 backwards, giving 680. The result can leave 0 to 368640, for
		// example going negative when it steps back past zero.
		if((diff = Math.abs(from - to)) > 184320)
		{
			return from < to ? from - ((368640 - diff) * fraction >> 10) : from + ((368640 - diff) * fraction >> 10);
		}
		else
		{
			return from > to ? from - (diff * fraction >> 10) : from + (diff * fraction >> 10);
		}
	}

	public static int normalizeAngle(int angle)
	{
		// Maps any angle into 0 to 368639; for example, -1 becomes 368639.
		return (angle %= 368640) < 0 ? angle + 368640 : angle;
	}

	public static void loadTexts(int index) throws IOException
	{
		// Replaces sceneTexts with the table from texts<index>.bin, which uses the same layout as
		// texts0.bin.
		DataInputStream stream = new DataInputStream(openResource("texts" + index + ".bin"));
		sceneTexts = (byte[][])readTable(2, 0, stream);
		stream.close();
	}

	public static byte[] getText(int index)
	{
		// Indices below 35 come from texts0.bin, loaded at init; higher ones come from the current
		// scene's texts file loaded by loadTexts.
		return index < 35 ? commonTexts[index] : sceneTexts[index - 35];
	}

	public static byte[][] wrapText(int textIndex, BitmapFont font, int width)
	{
		return wrapTextBytes(getText(textIndex), font, width);
	}

	public static byte[][] wrapTextBytes(byte[] text, BitmapFont font, int width)
	{
		if(text != null)
		{
			// averageCharWidth is in 10-bit fixed point, so this is the number of characters per line.
			int maxChars = (width << 10) / font.averageCharWidth;
			String source = bytesToString(text);
			Vector lines = new Vector();
			int start = 0;
			// The appended space gives the last word a space to end at, so the break search finds
			// the end of the text the same way as any other break.
			String padded = source.concat(" ");
			int length = padded.length();
			int breakAt;

			do
			{
				// Breaks at the last space within maxChars of start. If there is none, a word
				// longer than a line is kept whole up to the next space, or to the end.
				if((breakAt = padded.lastIndexOf(32, start + maxChars)) < start)
				{
					if((breakAt = padded.indexOf(32, start)) < 0)
					{
						breakAt = length;
					}
				}

				lines.addElement(stringToBytes(padded.substring(start, breakAt)));
			}
			while ((start = breakAt + 1) < length);

			byte[][] result = new byte[lines.size()][];
			lines.copyInto(result);
			return result;
		}

		return null;
	}

	public static byte[] concatTexts(int textIndex, int insertIndex)
	{
		return insertTextAt(getText(textIndex), getText(insertIndex));
	}

	public static byte[] formatText(int textIndex, byte[] insert)
	{
		return insertTextAt(getText(textIndex), insert);
	}

	// Replaces the first placeholder byte in text with insert
	public static byte[] insertTextAt(byte[] text, byte[] insert)
	{
		if(insert != null)
		{
			// Only the first marker is replaced. Example: a 7-byte text with the marker at 5 and a
			// 2-byte insert yields 8 bytes: the first 5, the insert, then the last 1. With no
			// marker or a null insert, the original array itself is returned.
			int length = text.length;

			int pos;
			for(pos = 0; pos < length && text[pos] != placeholderByte; ++pos)
			{
				;
			}

			if(pos < length)
			{
				int insertLength = insert.length;
				byte[] result = new byte[length + insertLength - 1];
				System.arraycopy(text, 0, result, 0, pos);
				System.arraycopy(insert, 0, result, pos, insertLength);
				System.arraycopy(text, pos + 1, result, pos + insertLength, length - pos - 1);
				return result;
			}
		}

		return text;
	}

	public static byte[] concatBytes(byte[] first, byte[] second)
	{
		// When one side is null, the other array is returned itself, not a copy; two nulls give
		// null.
		if(first == null)
		{
			return second;
		}
		else if(second == null)
		{
			return first;
		}
		else
		{
			int firstLength = first.length;
			int secondLength = second.length;
			byte[] result = new byte[firstLength + secondLength];
			System.arraycopy(first, 0, result, 0, firstLength);
			System.arraycopy(second, 0, result, firstLength, secondLength);
			return result;
		}
	}

	public static byte[] readByteArray(DataInputStream in) throws IOException
	{
		// One unsigned length byte precedes the data, matching writeByteArray.
		return readBytes(in, in.readUnsignedByte());
	}

	public static void writeByteArray(byte[] data, DataOutputStream out) throws IOException
	{
		// writeByte keeps only the low 8 bits of the length, so only arrays of up to 255 bytes
		// read back intact.
		out.writeByte(data.length);
		out.write(data);
	}

	public static String bytesToString(byte[] data)
	{
		// Both conversions use the platform's default character encoding.
		return data != null ? new String(data) : null;
	}

	public static byte[] stringToBytes(String text)
	{
		return text != null ? text.getBytes() : null;
	}

	public static int colorDistance(int first, int second)
	{
		// Weighted distance: each RGB channel difference counts 20, and the difference of the
		// channel averages counts 30; alpha is ignored. Example: black against white gives 255 *
		// 60 + 255 * 30 = 22950.
		int red1 = first >> 16 & 255;
		int green1 = first >> 8 & 255;
		int blue1 = first & 255;
		int gray1 = (red1 + green1 + blue1) / 3;
		int red2 = second >> 16 & 255;
		int green2 = second >> 8 & 255;
		int blue2 = second & 255;
		int gray2 = (red2 + green2 + blue2) / 3;
		return Math.abs(red2 - red1) * 20 + Math.abs(green2 - green1) * 20 + Math.abs(blue2 - blue1) * 20 + Math.abs(gray2 - gray1) * 30;
	}

	public static int averageColor(int[] colors)
	{
		int red = 0;
		int green = 0;
		int blue = 0;
		int length = colors.length;

		for(int i = 0; i < length; ++i)
		{
			int color = colors[i];
			red += color >> 16 & 255;
			green += color >> 8 & 255;
			blue += color & 255;
		}

		// Per-channel integer mean with alpha dropped. colors must not be empty, or the division
		// throws.
		return red / length << 16 | green / length << 8 | blue / length;
	}

	// Alpha-blends the foreground color over the background color
	public static int blendColor(int foreground, int background)
	{
		// An opaque foreground is returned as is, and a fully transparent one returns the
		// background.
		switch(foreground & -16777216)
		{
			case -16777216:
				return foreground;
			case 0:
				return background;
			default:
				switch(background & -16777216)
				{
					case -16777216:
					{
						// Over an opaque background, red and blue are mixed in one multiply and
						// green in another. Each is weighted by alpha and 255 - alpha and shifted
						// down by 8, and the result is opaque.
						int alpha = foreground >>> 24;
						int inverse = 255 - alpha;
						return -16777216 | ((foreground & 16711935) * alpha + (background & 16711935) * inverse & -16711936 | (foreground & '\uff00') * alpha + (background & '\uff00') * inverse & 16711680) >> 8;
					}
					case 0:
						// A fully transparent background yields the foreground unchanged.
						return foreground;
					default:
					{
						// Both partly transparent: the background's alpha is scaled by what the
						// foreground lets through, the two alphas add, and each channel becomes
						// the alpha-weighted mean. Example: alpha 128 over alpha 128 gives
						// backAlpha 128 * 127 >> 8 = 63 and a total of 191.
						int alpha = foreground >>> 24;
						int backAlpha = (background >>> 24) * (255 - alpha) >> 8;
						int totalAlpha;
						return (totalAlpha = alpha + backAlpha) << 24 | ((foreground >>> 16 & 255) * alpha + (background >>> 16 & 255) * backAlpha) / totalAlpha << 16 | ((foreground & '\uff00') * alpha + (background & '\uff00') * backAlpha) / totalAlpha & '\uff00' | ((foreground & 255) * alpha + (background & 255) * backAlpha) / totalAlpha;
					}
				}
		}
	}

	/**
	 * Draws a multi-stop gradient. A mode of 1 treats the stop position as a
	 * fraction (of 1024) of the gradient length, otherwise it is in pixels.
	 */
	public static void drawGradient(Object target, int x, int y, int width, int height, int[] colors, int[] modes, int[] positions, boolean vertical)
	{
		int pos = 0;
		// A Graphics target is drawn through drawRGB with alpha. Any other target must be a
		// ClipCanvas, which is filled one line at a time through its color field.
		boolean isGraphics = target instanceof Graphics;
		Graphics graphics = null;
		ClipCanvas canvas = null;
		int[] line = null;
		int span;
		int lineLength;
		// When vertical, horizontal lines are stacked down the height; otherwise vertical lines
		// run across the width.
		if(vertical)
		{
			span = height;
			lineLength = width;
		}
		else
		{
			span = width;
			lineLength = height;
		}

		if(isGraphics)
		{
			// The Graphics clip is reset to the full screen, while a ClipCanvas is clipped to the
			// gradient's rectangle.
			resetClip(graphics = (Graphics)target);
			line = new int[lineLength];
		}
		else
		{
			(canvas = (ClipCanvas)target).setClip(x, y, width, height);
		}

		// Each stop ends a segment that blends from the previous stop's color. The first segment
		// starts and ends at colors[0], so a positions[0] above 0 gives a flat band.
		int fromColor = colors[0];
		for(int stop = 0; stop < colors.length; ++stop)
		{
			int toColor = colors[stop];
			int end = positions[stop];
			if(modes[stop] == 1)
			{
				// Example: the default stops 256, 768 and 1024 over a 176-pixel span end at 44,
				// 132 and 176.
				end = positions[stop] * span + 512 >> 10;
			}

			int steps;
			// A segment of zero or negative length draws nothing but still moves pos and the
			// starting color on.
			if((steps = end - pos) > 0)
			{
				// Channels step in 10-bit fixed point, and the added 512 rounds each value when it
				// is shifted back to 8 bits.
				int alpha = fromColor >>> 24 << 10;
				int alphaStep = ((toColor >>> 24 << 10) - alpha) / steps;
				alpha += 512;
				int red = (fromColor >>> 16 & 255) << 10;
				int green = (fromColor >>> 8 & 255) << 10;
				int blue = (fromColor & 255) << 10;
				int toRed = (toColor >>> 16 & 255) << 10;
				int toGreen = (toColor >>> 8 & 255) << 10;
				int toBlue = (toColor & 255) << 10;
				int redStep = (toRed - red) / steps;
				int greenStep = (toGreen - green) / steps;
				int blueStep = (toBlue - blue) / steps;
				red += 512;
				green += 512;
				blue += 512;

				for(; pos < end; ++pos)
				{
					int color = alpha >> 10 << 24 | red >> 10 << 16 | green >> 10 << 8 | blue >> 10;
					alpha += alphaStep;
					red += redStep;
					green += greenStep;
					blue += blueStep;
					if(isGraphics)
					{
						fillInts(color, line, 0, lineLength);
						if(vertical)
						{
							graphics.drawRGB(line, 0, width, x, y + pos, width, 1, true);
						}
						else
						{
							graphics.drawRGB(line, 0, 1, x + pos, y, 1, height, true);
						}
					}
					else
					{
						canvas.color = color;
						if(vertical)
						{
							canvas.fillRect(x, y + pos, width, 1);
						}
						else
						{
							canvas.fillRect(x + pos, y, 1, height);
						}
					}
				}
			}

			pos = end;
			fromColor = toColor;
		}
	}

	public static void drawGradientDefault(Object target, int x, int y, int width, int height)
	{
		// Horizontal four-stop gradient. It runs from the first color to the second over the first
		// quarter, holds across the middle half, and returns over the last quarter.
		drawGradient(target, x, y, width, height, new int[]{15724527, -1052689, -1052689, 15724527}, new int[]{1, 1, 1, 1}, new int[]{0, 256, 768, 1024}, false);
	}

	// Fills the first eight entries, then doubles the filled block with arraycopy
	public static void fillInts(int value, int[] target, int start, int length)
	{
		int filled;
		// Example: length 20 fills 8 entries, doubles them to 16, then copies the remaining 4. The
		// copies read from index 0, so start must be 0, which is what drawGradient passes.
		int limit = filled = length < 8 ? length : 8;

		for(; start < limit; ++start)
		{
			target[start] = value;
		}

		if(length > 8)
		{
			for(; filled + filled <= length; filled += filled)
			{
				System.arraycopy(target, 0, target, filled, filled);
			}

			int rest;
			if((rest = length - filled) > 0)
			{
				System.arraycopy(target, 0, target, filled, rest);
			}
		}

	}

	public static DataInputStream readRecord(String storeName)
	{
		RecordStore store = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		try
		{
			// Opens the store, creating it if absent, and reads only the first record the
			// enumeration returns.
			if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0)
			{
				RecordEnumeration records;
				if((records = store.enumerateRecords(null, null, false)).hasNextElement())
				{
					int recordId = records.nextRecordId();
					// The record is copied into memory, so the stream stays readable after the
					// store closes; closing a ByteArrayInputStream has no effect.
					byteStream = new ByteArrayInputStream(store.getRecord(recordId));
					dataStream = new DataInputStream(byteStream);
				}
			}
		}
		catch(Exception e)
		{
			if(byteStream != null)
			{
				try
				{
					byteStream.close();
				}
				catch(IOException closeError)
				{
					;
				}
			}

			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(RecordStoreException closeError)
				{
					;
				}
			}

			// Any failure closes what was opened and returns null. An empty store also ends with
			// null.
			return null;
		}
		catch(Throwable e)
		{
			if(byteStream != null)
			{
				try
				{
					byteStream.close();
				}
				catch(IOException closeError)
				{
					;
				}
			}

			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(RecordStoreException closeError)
				{
					;
				}
			}

			return null;
		}

		if(byteStream != null)
		{
			try
			{
				byteStream.close();
			}
			catch(IOException e)
			{
				;
			}
		}

		if(store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(RecordStoreException e)
			{
				;
			}
		}

		return dataStream;
	}

	public static boolean writeRecord(String storeName, byte[] data)
	{
		RecordStore store = null;

		try
		{
			// An empty store gets a new record; otherwise the first enumerated record is
			// overwritten, keeping the single record that readRecord reads.
			if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				RecordEnumeration records;
				if((records = store.enumerateRecords(null, null, false)).hasNextElement())
				{
					store.setRecord(records.nextRecordId(), data, 0, data.length);
				}
			}
		}
		catch(RecordStoreException e)
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(RecordStoreException closeError)
				{
					;
				}
			}

			// Any failure closes the store and returns false.
			return false;
		}
		catch(Throwable e)
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(RecordStoreException closeError)
				{
					;
				}
			}

			return false;
		}

		if(store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(RecordStoreException e)
			{
				;
			}
		}

		return true;
	}

	public static Image cropImage(Image source, int x, int y, int width, int height)
	{
		// The crop inherits imageToPixels' keying, so pixels matching the crop's top-left pixel
		// come out transparent.
		int[] pixels = new int[width * height];
		imageToPixels(source, pixels, 0, width, x, y, width, height);
		return pixelsToImage(pixels, width, height);
	}

	// Pixels matching the top-left pixel become fully transparent
	public static void imageToPixels(Image source, int[] pixels, int offset, int scanLength, int x, int y, int width, int height)
	{
		DirectGraphics graphics;
		(graphics = DirectUtils.getDirectGraphics(DirectUtils.createImage(width, height, 0).getGraphics())).drawImage(source, -x, -y, 20, 0);
		short[] raw = new short[width * height];
		graphics.getPixels(raw, 0, width, 0, 0, width, height, 4444);
		short keyColor = raw[0];
		// rowSkip lets the output go into a wider buffer whose rows are scanLength ints apart.
		int rowSkip = scanLength - width;
		int row = 0;
		int src = 0;

		while(row < height)
		{
			for(int column = 0; column < width; ++column)
			{
				short pixel;
				if((pixel = raw[src++]) != keyColor)
				{
					// Each 4-bit channel moves to the top of its 8-bit field in 8888 ARGB, so a
					// nibble of 15 becomes 240 and the low bits stay zero.
					pixels[offset++] = (pixel & 61440) << 16 | (pixel & 3840) << 12 | (pixel & 240) << 8 | (pixel & 15) << 4;
				}
				else
				{
					pixels[offset++] = 0;
				}
			}

			row++;
			offset += rowSkip;
		}
	}

	public static Image pixelsToImage(int[] pixels, int width, int height)
	{
		Image image = DirectUtils.createImage(width, height, 0);
		// Pixels are read as 8888 ARGB with alpha, width ints per row.
		DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(pixels, true, 0, width, 0, 0, width, height, 0, 8888);
		return image;
	}

	public static void setClipRect(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		// Right and bottom are exclusive, and every value is also kept in 22.10 fixed point.
		// Example: x 10 and width 20 give clipRight 30 and clipRightFixed 30720.
		clipRight = clipX + clipWidth;
		clipBottom = clipY + clipHeight;
		clipXFixed = clipX << 10;
		clipYFixed = clipY << 10;
		clipWidthFixed = clipWidth << 10;
		clipHeightFixed = clipHeight << 10;
		clipRightFixed = clipRight << 10;
		clipBottomFixed = clipBottom << 10;
	}

	public static void setClipRectFromRect(Rect rect)
	{
		setClipRect(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}

	public static void applyClip()
	{
		// Pushes the stored clip to screenGraphics.
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void resetClip(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void playEffect(int sound)
	{
		GameCore.soundManager.play(sound, 1);
	}

	public static void playEffectAt(int sound, int delay)
	{
		GameCore.soundManager.queueSound(sound, 1, delay);
	}

	public static void playEffectAlternating(int sound)
	{
		// Alternates between sound and sound + 1 on odd and even ticks; playEffectAlternating(7) picks
		// 7 or 8.
		GameCore.soundManager.play(sound + (tick & 1), 1);
	}

	public static void playCrowdSoundThrottled()
	{
		// Plays sound 7 at most once per 40 ticks; calls during the wait are dropped.
		if(tick >= nextCrowdTick)
		{
			nextCrowdTick = tick + 40;
			playEffect(7);
		}

	}

	public static void playAmbientSoundByChance()
	{
		// Once the 35-tick wait has passed, each call has an 80-in-1000 chance to play sound 7 or
		// 8. The wait restarts only when a sound actually plays.
		if(tick >= nextAmbientTick && chance(80, 1000))
		{
			nextAmbientTick = tick + 35;
			playEffectAlternating(7);
		}

	}

	public static void vibrate()
	{
		try
		{
			// Vibrates for 80 milliseconds; any failure is ignored.
			Display.getDisplay(gameCore.midlet).vibrate(80);
		}
		catch(Exception e)
		{
			;
		}
	}

	public static void releaseGraphics()
	{
		screenGraphics = null;
		directGraphics = null;
	}
}
