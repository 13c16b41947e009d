/*
 * Measures and draws single-byte text from glyph atlas images. The constructor packs each glyph's
 * cell position row by row from the width table, whose last entry is the advance used for bytes
 * outside the table. measureRange and drawRange share the same byte-to-glyph lookup. drawRange
 * shifts the origin by the anchor bits, then draws each glyph by clipping to its cell and drawing
 * the whole atlas offset beneath it, on either a MIDP Graphics or a ClipCanvas, and returns the
 * pen x. The atlas drawn is chosen by imageIndex, which drawTextWithImage sets and leaves set for
 * later calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

   public int averageCharWidth;
   public int lineHeight;
   /**
    * Extra pixels added below each line by getLineAdvance.
    */
   private int gap = 1;
   public int imageIndex;
   private char firstChar;
   private Image[] glyphImages;
   private int glyphCount;
   /**
    * One advance per glyph plus one trailing fallback entry, so the table is one longer than
    * glyphCount.
    */
   byte[] glyphWidths;
   /**
    * Top-left of each glyph's cell inside the atlas, filled by the constructor.
    */
   private short[] glyphX;
   private short[] glyphY;
   private int maxGlyphWidth;

   public final int getLineAdvance() {
      return lineHeight + gap;
   }

   /**
    * Height of a block of lines; for example, 3 lines with lineHeight 10 and gap 1 give 3 * 11 =
    * 33.
    */
   public final int getTotalHeight(byte[][] lines) {
      return lines.length * this.getLineAdvance();
   }

   /**
    * Scans the lines from last to first and keeps the widest; an empty array gives 0.
    */
   public final int maxLineWidth(byte[][] lines) {
      int maxWidth = 0;
      int line = lines.length - 1;

      while(line >= 0) {
         int width = this.measureWidth(lines[line]);
         maxWidth = maxWidth > width?maxWidth:width;
         --line;
      }

      return maxWidth;
   }

   public final int measureWidth(byte[] text) {
      return text != null?this.measureRange(text, 0, text.length):0;
   }

   public final int drawText(byte[] text, int x, int y, int anchor, boolean clipped, Object target) {
      // A null text draws nothing and returns x unchanged, so callers can chain pen positions.
      return text == null?x:this.drawRange(text, 0, text.length, x, y, anchor, clipped, target);
   }

   public final int drawTextWithImage(byte[] text, int x, int y, int anchor, boolean clipped, Object target, int imageIndex) {
      // The chosen image stays selected for every later draw through this font.
      this.imageIndex = imageIndex;
      return text == null?x:this.drawRange(text, 0, text.length, x, y, anchor, clipped, target);
   }

   public BitmapFont(Image[] images, char startChar, byte[] widths, int lineHeight, int averageCharWidth) {
      this.glyphImages = images;
      // The last width is the fallback, so a table of 95 widths gives 94 glyphs.
      this.glyphCount = widths.length - 1;
      this.lineHeight = lineHeight;
      this.averageCharWidth = averageCharWidth;
      this.glyphWidths = widths;
      this.glyphX = new short[this.glyphCount];
      this.glyphY = new short[this.glyphCount];
      // The layout is computed from the first image's width and reused for whichever image
      // imageIndex selects.
      short atlasWidth = (short)images[0].getWidth();
      short cellX = 0;
      short cellY = 0;
      this.maxGlyphWidth = 0;

      // Lays the glyphs out row by row across the atlas image
      for(int glyph = 0; glyph < this.glyphCount; ++glyph) {
         byte width = widths[glyph];
         // Wraps to a new row when the glyph would overrun the atlas; with width 64, cellX 60 and
         // a 6-pixel glyph, 66 > 64, so the glyph starts at x 0 one lineHeight lower.
         if(cellX + width > atlasWidth) {
            cellX = 0;
            cellY += lineHeight;
         }

         this.glyphX[glyph] = cellX;
         this.glyphY[glyph] = cellY;
         if(width > this.maxGlyphWidth) {
            this.maxGlyphWidth = width;
         }

         cellX += width;
      }

      // The glyph table always starts at '!', whatever char is passed in
      this.firstChar = 33;
   }

   private int measureRange(byte[] text, int from, int to) {
      int width = 0;
      byte fallbackWidth = this.glyphWidths[this.glyphCount];

      while(from < to) {
         int glyph;
         // The byte is masked to 0..255 before offsetting, so 'A' (65) maps to glyph 32, and bytes
         // below firstChar or past the table take the fallback width.
         if((glyph = (text[from] & 255) - this.firstChar) >= 0 && glyph < this.glyphCount) {
            width += this.glyphWidths[glyph];
         } else {
            width += fallbackWidth;
         }

         ++from;
      }

      return width;
   }

   private int drawRange(byte[] text, int from, int to, int x, int y, int anchor, boolean clipped, Object target) {
      if(text != null) {
         Image image = this.glyphImages[this.imageIndex];
         byte fallbackWidth = this.glyphWidths[this.glyphCount];
         // Anchor bits: 32 bottom, 2 vertical centre, 8 right, 1 horizontal centre
         if((anchor & 32) != 0) {
            y -= this.lineHeight;
         } else if((anchor & 2) != 0) {
            y -= this.lineHeight >> 1;
         }

         if((anchor & 8) != 0) {
            // Right and centre anchors subtract the whole text width; a 40-pixel string at x 100
            // starts at 60 when right-anchored and at 80 when centred.
            x -= this.measureRange(text, 0, to);
         } else if((anchor & 1) != 0) {
            x -= this.measureRange(text, 0, to) >> 1;
         }

         int clipX;
         int clipY;
         int clipRight;
         if(target instanceof Graphics) {
            Graphics g = (Graphics)target;
            if(clipped) {
               clipX = g.getClipX();
               clipY = g.getClipY();
               int clipWidth = g.getClipWidth();
               int clipHeight = g.getClipHeight();
               clipRight = clipWidth + clipX;
               int clipBottom = clipHeight + clipY;
               // A line lying wholly above or below the clip is skipped, and x is returned without
               // advancing.
               if(y < clipBottom && y + this.lineHeight > clipY) {
                  // Stops once the pen reaches the clip's right edge; glyphs ending at or left of
                  // clipX only advance x.
                  while(from < to && x < clipRight) {
                     int glyph;
                     if((glyph = (text[from] & 255) - this.firstChar) >= 0 && glyph < this.glyphCount) {
                        int startX = x;
                        if((x += this.glyphWidths[glyph]) > clipX) {
                           // clipRect only narrows the clip, so the saved rectangle is restored
                           // first; otherwise the previous glyph's cell would stay in force.
                           g.setClip(clipX, clipY, clipWidth, clipHeight);
                           g.clipRect(startX, y, this.glyphWidths[glyph], this.lineHeight);
                           // Offsets the whole atlas so the glyph's cell lands at (startX, y); 20
                           // is TOP|LEFT, and the clip hides the neighbouring glyphs.
                           g.drawImage(image, startX - this.glyphX[glyph], y - this.glyphY[glyph], 20);
                        }
                     } else {
                        x += fallbackWidth;
                     }

                     ++from;
                  }

                  // Hands the caller's original clip back after the last glyph.
                  g.setClip(clipX, clipY, clipWidth, clipHeight);
               }
            } else {
               while(from < to) {
                  int glyph;
                  if((glyph = (text[from] & 255) - this.firstChar) >= 0 && glyph < this.glyphCount) {
                     // Without clipping, each glyph's cell becomes the entire clip.
                     g.setClip(x, y, this.glyphWidths[glyph], this.lineHeight);
                     g.drawImage(image, x - this.glyphX[glyph], y - this.glyphY[glyph], 20);
                     x += this.glyphWidths[glyph];
                  } else {
                     x += fallbackWidth;
                  }

                  ++from;
               }
            }
         } else {
            // Any target that is not a Graphics is cast to ClipCanvas and goes through the same
            // steps with its own clip calls.
            ClipCanvas canvas = (ClipCanvas)target;
            if(clipped) {
               clipX = canvas.clip.left;
               clipY = canvas.clip.top;
               int clipWidth = canvas.width;
               int clipHeight = canvas.height;
               clipRight = clipWidth + clipX;
               int clipBottom = clipHeight + clipY;
               if(y < clipBottom && y + this.lineHeight > clipY) {
                  while(from < to && x < clipRight) {
                     int glyph;
                     if((glyph = (text[from] & 255) - this.firstChar) >= 0 && glyph < this.glyphCount) {
                        int startX = x;
                        if((x += this.glyphWidths[glyph]) > clipX) {
                           canvas.resetAndSetClip(clipX, clipY, clipWidth, clipHeight);
                           canvas.setClip(startX, y, this.glyphWidths[glyph], this.lineHeight);
                           canvas.drawImageAnchored(image, startX - this.glyphX[glyph], y - this.glyphY[glyph], 20);
                        }
                     } else {
                        x += fallbackWidth;
                     }

                     ++from;
                  }

                  canvas.resetAndSetClip(clipX, clipY, clipWidth, clipHeight);
               }
            } else {
               while(from < to) {
                  int glyph;
                  if((glyph = (text[from] & 255) - this.firstChar) >= 0 && glyph < this.glyphCount) {
                     canvas.resetAndSetClip(x, y, this.glyphWidths[glyph], this.lineHeight);
                     canvas.drawImageAnchored(image, x - this.glyphX[glyph], y - this.glyphY[glyph], 20);
                     x += this.glyphWidths[glyph];
                  } else {
                     x += fallbackWidth;
                  }

                  ++from;
               }
            }
         }
      }

      // Pen position after the last glyph drawn or skipped, which callers can use to continue the
      // text.
      return x;
   }
}
