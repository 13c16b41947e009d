/*
 * Reads palette-indexed sprites from resources into the shared assets table and renders a frame of
 * one at a 10-bit fixed-point scale, optionally mirrored left to right and alpha-shaded. Call load
 * for each sprite, then allocateBuffers, then draw or toImage; releaseBuffers drops the work
 * arrays. draw places and clips the frame in fixed point, maps output columns and rows to source
 * positions in the static columnIndex and rowIndex arrays, may shade the palette into lineBuffer,
 * and packs the colours into pixelBuffer row by row. toImage calls draw without a Graphics and
 * reads pixelBuffer back at the size draw stored in packedWidth and packedHeight.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Tileset that can be drawn at any fixed-point scale, flipped and alpha-shaded. It renders
 * through shared static buffers that allocateBuffers sizes.
 */
public final class ScaledSprite extends Tileset
{
	/**
	 * Reads a sprite from the named resource into assets[index], replacing whatever was in that
	 * slot. The stream is closed once the constructor returns, and read errors are passed on as
	 * IOException.
	 */
	public static void load( int index, String name, int bpl ) throws IOException
	{
		// The sprite data is read from this stream by the Tileset constructor through super( in ).
		// If that read throws, the assignment below never runs, so assets[index] keeps whatever it
		// held before the call.
		DataInputStream in = new DataInputStream( openResource( name ) );
		// The work arrays are not resized here, so a sprite larger than any before it needs
		// another allocateBuffers call before it is drawn.
		assets[ index ] = new ScaledSprite( in );
		in.close();
	}


	/**
	 * Sizes the three shared work arrays from the sprites currently in assets, so it has to run
	 * after the last load and before the first draw; sprites loaded afterwards are not accounted
	 * for until it runs again. pixelBuffer must hold the packed output of a draw, which draw
	 * checks against its length before writing, and the index arrays need one entry per output
	 * column or row of that draw.
	 */
	public static void allocateBuffers()
	{
		// Clearing the fields first means the old arrays are no longer reachable through them
		// while the new ones are being allocated.
		releaseBuffers();

		// The maxima start at zero, so with no loaded sprites all three arrays get length zero,
		// and a draw that reaches the buffer size check then returns without producing output.
		int sourceWidth = 0;
		int sourceHeight = 0;
		int maxWidth = 0;
		int maxHeight = 0;

		// Only the first assetCount slots are scanned, and empty slots are ignored.
		for( int i = 0; i < assetCount; ++i )
			if( assets[ i ] != null )
			{
				// A ScaledSprite is also a Tileset, so it passes both tests and contributes its
				// raw source size here and its capped size below; a plain Tileset only widens the
				// index arrays.
				if( assets[ i ] instanceof Tileset )
				{
					Tileset sprite = (Tileset) assets[ i ];

					// sourceWidth and sourceHeight are the uncapped sizes; the constructor derives
					// width and height from them by capping at the clip area, so this pair can be
					// the larger one.
					sourceWidth = Math.max( sprite.sourceWidth, sourceWidth );
					sourceHeight = Math.max( sprite.sourceHeight, sourceHeight );
				}

				if( assets[ i ] instanceof ScaledSprite )
				{
					ScaledSprite scaled = (ScaledSprite) assets[ i ];

					// width and height are whole pixels already capped, so pixelBuffer is bounded
					// by the clip sizes that were in effect when each sprite was built.
					maxWidth = Math.max( scaled.width, maxWidth );
					maxHeight = Math.max( scaled.height, maxHeight );
				}
			}

		// The two maxima are taken separately and then multiplied. Example: sprites of 40 by 10
		// and 10 by 40 give maxWidth 40 and maxHeight 40, so pixelBuffer gets 1600 entries
		// although neither sprite covers more than 400.
		pixelBuffer = new int[ maxWidth * maxHeight ];
		// The index arrays take the larger of the capped and raw sizes in each direction. Example:
		// a raw width of 300 capped to a clip width of 240 gives columnIndex 300 entries, while
		// pixelBuffer only counts the 240.
		columnIndex = new int[ Math.max( maxWidth, sourceWidth ) ];
		rowIndex = new int[ Math.max( maxHeight, sourceHeight ) ];
	}


	/**
	 * After this call, a draw that passes the clip test with a non-empty output size reads
	 * pixelBuffer.length and throws NullPointerException, so allocateBuffers has to run again
	 * before drawing.
	 */
	public static void releaseBuffers()
	{
		pixelBuffer = null;
		columnIndex = null;
		rowIndex = null;
	}


	/**
	 * Private, so load is the only way shown to build a ScaledSprite, and each instance is placed
	 * in the assets table as it is built.
	 */
	private ScaledSprite( DataInputStream in ) throws IOException
	{
		super( in );

		// For any sourceWidth below 2^21 the shift pair returns it unchanged, so the result is the
		// smaller of source width and clip width. Example: sourceWidth 300 with clipWidth 240
		// gives width 240. The cap uses FootballGame.clipWidth as it is when the constructor runs;
		// changing it later does not update sprites already built.
		width = Math.min( sourceWidth << 10 >> 10, FootballGame.clipWidth );
		height = Math.min( sourceHeight << 10 >> 10, FootballGame.clipHeight );
	}


	/**
	 * Draws one frame scaled and clipped, with an optional horizontal flip. x and y are positions
	 * in 10-bit fixed point, and imageScale uses 1024 for full size. frameIndex goes through
	 * framePart to pick the frame, and palette maps the frame's pixel values to colours. alpha below
	 * cutoff draws nothing, and alphas from cutoff up to 256 - cutoff - 1 are shaded first. The
	 * pixels always go to pixelBuffer and are shown only when graphics is not null. Needs the
	 * buffers from allocateBuffers.
	 */
	public final void draw( int x, int y, int imageScale, int frameIndex, int[] palette, int alpha, Graphics graphics )
	{
		// This return comes before any lookup or buffer write, so packedWidth, packedHeight and
		// pixelBuffer keep what the previous draw left.
		if( alpha < cutoff )
			return;

		// frameIndex is first mapped to a frame part, and geometry and pixels are looked up by
		// that part, while the flip bit is read per frameIndex. Two frame indices can therefore
		// share one part and differ only in mirroring.
		final int frame = framePart[ frameIndex ];
		// Only bit 0 of the flags matters to this method.
		final boolean flip = ( frameFlags[ frameIndex ] & 1 ) != 0;

		// sizes and positions are fixed point with 10 fraction bits
		final int imageWidth = frameWidths[ frame ];
		final int imageHeight = frameHeights[ frame ];
		// Shifting by 10 turns whole pixels into fixed point with 1024 units per pixel, the same
		// units as x, y and the clip bounds compared below.
		final int fullWidth = imageWidth << 10;
		final int fullHeight = imageHeight << 10;

		// The product of two fixed-point values carries 20 fraction bits, so it is computed in
		// long and shifted back by 10. Example: imageWidth 20 at imageScale 512 gives 20480 * 512
		// >> 10 = 10240, ten pixels.
		int scaledWidth = (int) ( (long) fullWidth * imageScale >> 10 );
		// Height uses the same imageScale, so the frame keeps its aspect ratio at any scale.
		int scaledHeight = (int) ( (long) fullHeight * imageScale >> 10 );


		int drawX;

		// Unflipped, the offset is whole pixels times imageScale, which already yields fixed
		// point: frameOffX 3 at scale 512 gives 1536, one and a half pixels. Flipped, the frame is
		// mirrored inside the tile width: tileWidth 32, imageWidth 20 and frameOffX 3 give 32 - 20
		// - 3 = 9 pixels at scale 1024, so the frame's right edge ends 3 pixels short of the
		// tile's right edge, matching the unflipped left gap.
		if( !flip )
			drawX = x + frameOffX[ frame ] * imageScale;
		else
			drawX = x + (int) ( (long) ( ( tileWidth << 10 ) - fullWidth - ( frameOffX[ frame ] << 10 ) ) * imageScale >> 10 );

		// Only horizontal mirroring exists, so the vertical offset is applied the same way in both
		// cases.
		int drawY = y + frameOffY[ frame ] * imageScale;

		// right and bottom are exclusive edges: a frame at drawX 0 with scaledWidth 10240 covers
		// pixels 0 through 9, and right is 10240.
		int right = drawX + scaledWidth;
		int bottom = drawY + scaledHeight;

		// Rejects frames lying wholly outside the clip rectangle. Because the edges are exclusive,
		// a frame whose right edge equals clipXFixed, or whose left edge equals clipRightFixed,
		// only touches the border and is skipped.
		if( drawX >= clipRightFixed || drawY >= clipBottomFixed || right <= clipXFixed || bottom <= clipYFixed )
			return;


		// Source distance per output pixel in fixed point, the unscaled width divided by the
		// scaled width. Example: fullWidth 20480 at scaledWidth 10240 gives 20971520 / 10240 =
		// 2048, two source pixels per output pixel; at imageScale 1024 the step is exactly 1024.
		int xScaleFixed = (int) ( ( (long) fullWidth << 10 ) / scaledWidth );
		int yScaleFixed = (int) ( ( (long) fullHeight << 10 ) / scaledHeight );

		// The flip start below needs the width before any cropping, so it is saved before the clip
		// steps shrink visibleWidth.
		final int unclippedWidth = scaledWidth;
		// Both visible sizes start as the full scaled sizes and lose each overhang in turn; a
		// frame hanging over both sides has both amounts removed.
		int visibleWidth = scaledWidth;
		int visibleHeight = scaledHeight;
		// Both stay zero unless the frame starts left of or above the clip rectangle; the source
		// adjustments further down only run when they are positive.
		int cropLeft = 0;
		int cropTop = 0;


		// A right overhang shrinks the width. A left overhang is cut too, drawX moves to the clip
		// edge, and cropLeft records how far it moved so the source start can be advanced by the
		// same amount.
		if( right > clipRightFixed )
			visibleWidth -= right - clipRightFixed;
		if( drawX < clipXFixed )
		{
			cropLeft = clipXFixed - drawX;
			visibleWidth -= cropLeft;
			drawX = clipXFixed;
		}


		// Same rule vertically: a bottom overhang shrinks the height, and a top overhang moves drawY
		// down and records cropTop.
		if( bottom > clipBottomFixed )
			visibleHeight -= bottom - clipBottomFixed;
		if( drawY < clipYFixed )
		{
			cropTop = clipYFixed - drawY;
			visibleHeight -= cropTop;
			drawY = clipYFixed;
		}


		// Visible sizes are rounded to whole output pixels, with 512 as one half. Example:
		// visibleWidth 10700, about 10.45 pixels, gives (10700 + 512) >> 10 = 10.
		final int outputWidth = ( visibleWidth + 512 ) >> 10;
		final int outputHeight = ( visibleHeight + 512 ) >> 10;

		// A visible size under half a pixel rounds to zero and draws nothing: visibleWidth 500
		// gives (500 + 512) >> 10 = 0. Output larger than pixelBuffer is skipped as well, and both
		// returns come before packedWidth or packedHeight change.
		if( outputWidth <= 0 || outputHeight <= 0 || outputWidth * outputHeight > pixelBuffer.length )
			return;
		// toImage reads the rows back at the width and height they are packed with.
		packedWidth = outputWidth;
		packedHeight = outputHeight;


		// frameBases gives the offset of this frame's first pixel within pixelIndices; it is added
		// to each row start below, so all frames share one byte array.
		final int frameBase = frameBases[ frame ];


		// The top-left corner is rounded to the nearest whole screen pixel, and the part lost to
		// rounding is carried into sourceX and sourceY next so sampling stays aligned with the
		// fixed-point position.
		final int screenX = ( drawX + 512 ) >> 10;
		final int screenY = ( drawY + 512 ) >> 10;

		// deltaX is a separate copy because the flip negates it, while the flip start still needs
		// the positive xScaleFixed.
		int deltaX = xScaleFixed;
		// sourceX is the sub-pixel phase lost when drawX was rounded to screenX, and it is where
		// the first output column starts sampling. Worked example: drawX = 10547 (about 10.3 px)
		// gives screenX = (10547 + 512) >> 10 = 10 and sourceX = 10240 - 10547 = -307. A
		// negative phase makes the first column read source column 0.
		int sourceX = -( drawX - ( screenX << 10 ) );
		// Same phase rule vertically. Example: drawY = 5500 gives screenY = (5500 + 512) >> 10 = 5
		// and sourceY = 5120 - 5500 = -380.
		int sourceY = -( drawY - ( screenY << 10 ) );


		if( flip )
		{
			// Mirrored frames are sampled from the right edge of the source towards column 0, so
			// the step runs backwards.
			deltaX = -deltaX;

			// flippedRight is the cropped left edge plus the source width rebuilt from the step
			// and the unclipped width, which is close to fullWidth since the step was rounded down
			// by integer division. At imageScale 1024 the step is 1024 and this is simply drawX +
			// fullWidth.
			int flippedRight = drawX + (int) ( (long) xScaleFixed * unclippedWidth >> 10 );
			// remainder is flippedRight rounded to the nearest whole pixel, still in fixed point;
			// the next step adds back the fraction lost in that rounding.
			int remainder = ( ( flippedRight + 512 ) >> 10 ) << 10;
			// sourceX starts at the source's right edge, imageWidth << 10, plus both rounding
			// phases. Example: drawX 10240, imageWidth 20 and scale 1024 give flippedRight 30720,
			// already whole, so remainder equals it and sourceX becomes 0 + 20480 + 0 = 20480.
			sourceX += ( imageWidth << 10 ) + ( flippedRight - remainder );
		}

		// The sampling start moves by the cropped distance times the step. Example: cropLeft 2048,
		// two output pixels, with deltaX 2048 advances sourceX by 4096, four source pixels; when
		// flipped, deltaX is negative and the start moves left instead.
		if( cropLeft > 0 )
			sourceX += (int) ( (long) deltaX * cropLeft >> 10 );

		// Rows are never mirrored, so the top crop moves forward by yScaleFixed. Example: cropTop
		// 1024 at yScaleFixed 1536 advances sourceY by 1536, one and a half source rows.
		if( cropTop > 0 )
			sourceY += (int) ( (long) yScaleFixed * cropTop >> 10 );


		// Local copy of the sprite's index bytes; each byte selects a palette entry in the copy
		// loops.
		final byte[] pixels = this.pixelIndices;
		// Highest column index of the frame, used as the right-hand clamp by both mapping
		// branches.
		final int lastIndex = imageWidth - 1;


		// map each output column to a source column
		if( !flip )
		{
			// The three runs share i, each starting where the previous one stopped, so together
			// they write exactly outputWidth entries.
			int i = 0;


			// Columns whose sampling point is still at or left of the source's left edge read
			// column 0. Example: sourceX -307, deltaX 1024, imageWidth 4 and outputWidth 4 give
			// the map 0, 0, 1, 2: the first entry comes from this run and the rest from the middle
			// run.
			for( ; sourceX <= 0 && i < outputWidth; sourceX += deltaX, ++i )
				columnIndex[ i ] = 0;


			// Middle run: each output column takes the source column floor(sourceX >> 10)
			// until it reaches the last column or the row is full. Together with the runs on
			// either side, every entry stays within 0 .. imageWidth - 1, and that range keeps the
			// pixel lookups inside the frame's row.
			for( int column = sourceX >> 10; column < lastIndex && i < outputWidth; column = ( sourceX += deltaX ) >> 10, ++i )
				columnIndex[ i ] = column;


			// Whatever remains once the sampling point reaches the last column repeats that
			// column. This includes the last column itself, which the middle run stops short of.
			for( ; i < outputWidth; ++i )
				columnIndex[ i ] = lastIndex;
		}

		else
		{
			// Same three-run layout as the unflipped branch, walking from the right edge down,
			// with i shared so the runs together fill outputWidth entries.
			int i = 0;


			// Entries whose sampling point sits on or past the last column read lastIndex. A start
			// of exactly imageWidth << 10, as in the whole-pixel flip case traced above, lands
			// here first.
			for( ; sourceX >> 10 >= lastIndex && i < outputWidth; sourceX += deltaX, ++i )
				columnIndex[ i ] = lastIndex;


			// After the first run sourceX >> 10 is below lastIndex, and this run stops as soon as
			// sourceX turns negative, so its entries stay within 0 .. lastIndex - 1.
			for( ; sourceX >= 0 && i < outputWidth; sourceX += deltaX, ++i )
				columnIndex[ i ] = sourceX >> 10;


			// Remaining entries, once sampling has passed the left edge, read column 0.
			for( ; i < outputWidth; ++i )
				columnIndex[ i ] = 0;
		}


		// map each output row to the start of a source row
		final int lastRow = imageHeight - 1;
		// i is declared here and reused as the palette position while shading and as the row
		// counter in the copy loops.
		int i;


		// Rows whose sampling point is at or above the top edge start at frameBase, the frame's
		// row 0.
		for( i = 0; sourceY <= 0 && i < outputHeight; sourceY += yScaleFixed, ++i )
			rowIndex[ i ] = frameBase;


		// Stores the offset of each source row's first byte rather than the row number. Example:
		// frameBase 400, imageWidth 20 and row 3 give 3 * 20 + 400 = 460. As with columns, the run
		// stops before lastRow and the next run fills the rest.
		for( int row = sourceY >> 10; row < lastRow && i < outputHeight; row = ( sourceY += yScaleFixed ) >> 10, ++i )
			rowIndex[ i ] = row * imageWidth + frameBase;


		// Remaining rows repeat the last row's start offset, computed once before the loop.
		for( int lastRowBase = lastRow * imageWidth + frameBase; i < outputHeight; ++i )
			rowIndex[ i ] = lastRowBase;


		// Local alias of the shared buffer that the copy loops fill.
		int[] output = pixelBuffer;
		// x2 holds a colour while shading and counts 24-pixel blocks while copying.
		int x2;



		// Alphas from cutoff up to 255 - cutoff are shaded. If cutoff were 16, alphas 16 through
		// 239 would be shaded and 240 through 255 drawn with the palette as given.
		if( alpha < 256 - cutoff )
		{
			// The shade level comes from the high bits of alpha; levelShift sets how many alpha
			// values share one level.
			int levelIndex = ( alpha >>> levelShift ) - 1;
			// One shade table per level; the index is only valid when alpha >>> levelShift is
			// between 1 and shadeTables.length.
			int[] shade = shadeTables[ levelIndex ];

			// The shaded copy goes into lineBuffer, which must hold at least palette.length entries.
			// The palette passed in is only read, so the caller's colours stay unshaded for the
			// next draw.
			int colorCount = palette.length;
			// i restarts at zero here to walk the palette; the copy loops reset it again before
			// use.
			i = 0;

			// shade the palette into the line buffer, unrolled by eight
			switch( colorCount % 8 )
			{
				// The cases fall through on purpose. Entering at case n copies exactly n =
				// colorCount % 8 leading entries, which leaves a multiple of eight for the loop
				// below. A break in any case would leave entries uncopied.
				case 7:
					x2 = palette[ i ];
					// Each colour keeps its low 24 bits. The bits above colorShift, read with >>>
					// so the index cannot go negative, select an entry of this alpha level's shade
					// table, and that entry is ORed in.
					lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];

				case 6:
					x2 = palette[ i ];
					lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];

				case 5:
					x2 = palette[ i ];
					lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];

				case 4:
					x2 = palette[ i ];
					lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];

				case 3:
					x2 = palette[ i ];
					lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];

				case 2:
					x2 = palette[ i ];
					lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];

				case 1:
					x2 = palette[ i ];
					lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];

				// Reached when colorCount is a multiple of eight, including an empty palette;
				// nothing is copied before the loop.
				default:
					break;
			}

			// Handles the remaining entries eight per pass; after the switch the count left is a
			// multiple of eight, so i lands on colorCount exactly. Example: 19 colours enter at
			// case 3, copy entries 0 to 2, then two passes copy 3 to 18.
			while( i < colorCount )
			{
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
				x2 = palette[ i ];
				lineBuffer[ i++ ] = x2 & 0xFFFFFF | shade[ x2 >>> colorShift ];
			}

			// From here the copy loops read colours through this local name, so they pick up
			// lineBuffer without a branch of their own.
			palette = lineBuffer;
		}


		// offset runs on across rows with no gap, so rows are packed back to back, each
		// outputWidth pixels long; drawRGB and toImage read the buffer at that width.
		int offset = 0;
		int base;
		int p;
		// Example: outputWidth 50 gives 2 blocks of 24 and a remainder of 2, which selects the
		// case copying two extra pixels per row.
		final int blocks = outputWidth / 24;

		// copy rows in blocks of 24 pixels, followed by the remaining pixels of the row
		switch( outputWidth % 24 )
		{
			// Widths that are multiples of 24, such as 24 or 48, need no tail, so each row is
			// whole blocks only.
			case 0:
				for( i = 0; i < outputHeight; )
				{
					// i advances one output row per pass, and base is that row's start offset in
					// pixelIndices taken from rowIndex.
					base = rowIndex[ i++ ];
					// p indexes columnIndex and restarts each row, since all rows use the same
					// column map.
					p = 0;
					// Here outputWidth is a positive multiple of 24, so at least one block runs.
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						// Each output pixel reads the frame's palette index at row start plus
						// mapped column, then looks up its colour in palette, which is either shaded
						// or as given.
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
				}
				// Each case ends with break, since falling into the next case would copy the rows
				// a second time with a longer tail.
				break;

			// Widths of 1, 25, 49 and so on: the blocks, then one tail pixel.
			case 1:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					// The last tail read uses p without incrementing it, because p is reset at the
					// start of the next row.
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Widths such as 2 or 26; for 26, one block of 24 and two tail pixels.
			case 2:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 3 falls here with blocks zero, so the inner loop is skipped and the three tail
			// reads make up the whole row.
			case 3:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 52 gives blocks 2, 48 pixels, and the four tail pixels bring the row to 52.
			case 4:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 29 gives one block of 24 and five tail pixels.
			case 5:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 6, for instance a 12-pixel frame drawn unclipped at imageScale 512, takes no
			// block and six tail pixels.
			case 6:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 31: one block plus seven tail pixels, 24 + 7 = 31.
			case 7:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 8, such as a 16-pixel frame at half scale, has no block and eight tail reads.
			case 8:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 57 gives blocks 2 and nine tail pixels: 48 + 9 = 57.
			case 9:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// A 20-pixel frame at imageScale 512, unclipped, rounds to width 10, which lands here
			// with no block.
			case 10:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 35 gives one block and eleven tail pixels.
			case 11:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 12: blocks is zero, so the twelve tail reads are the whole row.
			case 12:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 37: 24 from one block plus 13 from the tail.
			case 13:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// A 28-pixel frame at imageScale 512, unclipped, becomes width 14 and is copied here
			// entirely by the tail.
			case 14:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 63 gives blocks 2 and fifteen tail pixels: 48 + 15 = 63.
			case 15:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 16, such as a 16-pixel frame at imageScale 1024 with nothing clipped, is
			// sixteen tail reads.
			case 16:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 41: one block and seventeen tail pixels.
			case 17:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 18 comes from a 36-pixel frame at imageScale 512; no block, eighteen tail
			// reads.
			case 18:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 43 gives one block and nineteen tail pixels.
			case 19:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 20: a 20-pixel frame drawn by toImage at imageScale 1024 with nothing clipped
			// lands here.
			case 20:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 45: one block and twenty-one tail pixels.
			case 21:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// Width 22 from a 44-pixel frame at half scale, or 46 as one block plus 22.
			case 22:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			// The largest remainder: width 23 is all tail, while width 47 is one block plus these
			// 23.
			case 23:
				for( i = 0; i < outputHeight; )
				{
					base = rowIndex[ i++ ];
					p = 0;
					for( x2 = 0; x2 < blocks; ++x2 )
					{
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
						output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					}
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p++ ] ] ];
					output[ offset++ ] = palette[ pixels[ base + columnIndex[ p ] ] ];
				}
				break;

			default:
				break;
		}


		// Without a Graphics the pixels stay in pixelBuffer for toImage. drawRGB reads outputWidth
		// colours per row, matching the packed stride, places them at the rounded screen position,
		// and with processAlpha set it honours the alpha bits of each colour, including any high
		// bits ORed in from a shade table.
		if( graphics != null )
			graphics.drawRGB( output, 0, outputWidth, screenX, screenY, outputWidth, outputHeight, true );
	}


	/**
	 * Renders one frame at full scale into pixelBuffer and converts it to an Image. The draw still
	 * goes through the clip rectangle and the alpha tests.
	 */
	public final Image toImage( int sourceFrame, int paletteIndex )
	{
		// draw the selected frame to the buffer
		draw( 0, 0, 1024, sourceFrame, palettes[ paletteIndex ], 255, null );
		// The image takes the clipped output size that the buffer rows were packed at.
		return pixelsToImage( pixelBuffer, packedWidth, packedHeight );
	}


	/**
	 * Per-sprite size capped at the clip area, read by allocateBuffers and the badge layout.
	 */
	int width;
	/**
	 * Set only by the constructor, as the smaller of sourceHeight and FootballGame.clipHeight at
	 * that time; allocateBuffers multiplies the largest of these by the largest width to size
	 * pixelBuffer.
	 */
	int height;
	/**
	 * Output column to source column map for the draw in progress; it is static and shared by all
	 * sprites, so each draw that reaches the mapping step overwrites it. Its length comes from
	 * allocateBuffers.
	 */
	private static int[] columnIndex;
	/**
	 * Output row to row start offset in pixelIndices, already including frameBase, so the copy
	 * loops add only the mapped column.
	 */
	private static int[] rowIndex;
	/**
	 * The output size of the last draw that reached pixelBuffer.
	 */
	private static int packedWidth;
	/**
	 * Written together with packedWidth, after the size checks and before any pixel is copied.
	 */
	private static int packedHeight;
}
