import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet read from a stream; part images are decoded once on load, and the raw data is then
 * freed.
 */
public final class SpriteSheet extends Level {

   int width;
   int height;
   private byte bitDepth;
   private byte colorType;
   private byte[][][] layerPalettes;
   private int filterCount;
   private int[][] filterMatrices;
   private int imageCount;
   private int[] imageOffsets;
   private byte[] imageData;
   private Image[][] images;
   private byte[] imageIndex;
   private int[] partWidth;
   private int[] partHeight;
   private int[] partTop;
   private int[] partLeft;
   private int[] sourceX;
   private int[] sourceY;
   private short[] imageWidths;
   private short[] imageHeights;

   private SpriteSheet(DataInputStream in) throws IOException {
      super(in);
      this.width = in.readUnsignedByte();
      this.height = in.readUnsignedByte();
      this.bitDepth = in.readByte();
      this.colorType = in.readByte();
      if(this.colorType == 3) {
         int layerCount;
         if((layerCount = in.readUnsignedShort()) > 0) {
            this.layerPalettes = new byte[layerCount][][];

            for(int i = 0; i < layerCount; ++i) {
               this.layerPalettes[i] = (byte[][])readTable(2, 0, in);
            }
         }
      } else {
         this.filterMatrices = (int[][])readTable(2, 2, in);
         if(this.filterMatrices != null) {
            this.filterCount = this.filterMatrices.length;
         }
      }

      this.imageWidths = (short[])readTable(0, 1, in);
      this.imageHeights = (short[])readTable(0, 1, in);
      this.imageOffsets = (int[])readTable(0, 2, in);
      this.imageData = (byte[])readArrayTyped(0, 0, 2, in);
      // imageCount comes from imageWidths, so imageWidths, imageHeights and imageOffsets (one
      // longer) must agree in length.
      this.imageCount = this.imageWidths.length;
      this.imageIndex = (byte[])readTable(0, 0, in);
      byte[] widths = (byte[])readTable(0, 0, in);
      byte[] heights = (byte[])readTable(0, 0, in);
      byte[] lefts = (byte[])readTable(0, 0, in);
      byte[] tops = (byte[])readTable(0, 0, in);
      short[] sourcesX = (short[])readTable(0, 1, in);
      short[] sourcesY = (short[])readTable(0, 1, in);
      int count = widths.length;
      this.partWidth = new int[count];
      this.partHeight = new int[count];
      this.partLeft = new int[count];
      this.partTop = new int[count];
      this.sourceX = new int[count];
      this.sourceY = new int[count];

      for(int i = 0; i < count; ++i) {
         // Stored bytes are unsigned, so masking gives 0 to 255 instead of negative values.
         this.partWidth[i] = widths[i] & 255;
         this.partHeight[i] = heights[i] & 255;
         this.partLeft[i] = lefts[i] & 255;
         this.partTop[i] = tops[i] & 255;
         // Source offsets are unsigned 16-bit values.
         this.sourceX[i] = sourcesX[i] & '\uffff';
         this.sourceY[i] = sourcesY[i] & '\uffff';
      }

      // Images are decoded only for colour type 3 with palettes, or colour type 6; other sheets keep
      // the raw data and have no images.
      if(this.layerPalettes != null || this.colorType == 6) {
         if(this.colorType == 3) {
            int layerCount = this.layerPalettes.length;
            this.images = new Image[layerCount][this.imageCount];

            for(int layer = 0; layer < layerCount; ++layer) {
               for(int image = 0; image < this.imageCount; ++image) {
                  // Each image's bytes run from its offset to the next image's offset, so
                  // imageOffsets has one more entry than there are images.
                  this.images[layer][image] = buildPngImage(this.imageWidths[image], this.imageHeights[image], this.bitDepth, this.colorType, this.layerPalettes[layer][0], this.layerPalettes[layer][1], this.imageData, this.imageOffsets[image], this.imageOffsets[image + 1] - this.imageOffsets[image]);
               }
            }
         } else {
            // Row 0 holds the plain images and each filter matrix adds one recoloured row, so the
            // row count is filterCount plus 1.
            this.images = new Image[this.filterCount + 1][this.imageCount];

            for(int image = 0; image < this.imageCount; ++image) {
               this.images[0][image] = buildPngImage(this.imageWidths[image], this.imageHeights[image], this.bitDepth, this.colorType, null, null, this.imageData, this.imageOffsets[image], this.imageOffsets[image + 1] - this.imageOffsets[image]);
            }

            // each filter matrix yields a recoloured copy of every image
            for(int filter = 0; filter < this.filterCount; ++filter) {
               int[] matrix = this.filterMatrices[filter];

               for(int image = 0; image < this.imageCount; ++image) {
                  this.images[filter + 1][image] = new ColorFilter(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5], matrix[6], matrix[7], matrix[8]).transformImage(buildPngImage(this.imageWidths[image], this.imageHeights[image], this.bitDepth, this.colorType, null, null, this.imageData, this.imageOffsets[image], this.imageOffsets[image + 1] - this.imageOffsets[image]));
               }
            }
         }

         // The source data is dropped after decoding, so the images cannot be rebuilt.
         this.layerPalettes = null;
         this.imageOffsets = null;
         this.imageData = null;
         this.imageWidths = null;
         this.imageHeights = null;
         this.filterMatrices = null;
      }
   }

   public final void draw(int x, int y, int frame, int layer, Graphics g, DirectGraphics dg) {
      // Positions are in 10-bit fixed point; 5120 becomes pixel 5.
      int px = x >> 10;
      int py = y >> 10;
      short part = framePart[frame];
      byte flags = frameFlags[frame];
      int partW = this.partWidth[part];
      int partH = this.partHeight[part];
      int drawX;
      // Bit 0 flips horizontally, measuring the offset from the right edge; bit 1 flips vertically
      // from the bottom.
      if((flags & 1) == 0) {
         drawX = px + this.partLeft[part];
      } else {
         drawX = px + (this.width - partW - this.partLeft[part]);
      }

      int drawY;
      if((flags & 2) == 0) {
         drawY = py + this.partTop[part];
      } else {
         drawY = py + (this.height - partH - this.partTop[part]);
      }

      // The clip limits drawing to one part of the shared image, and it narrows whatever clip is
      // already set.
      g.clipRect(drawX, drawY, partW, partH);
      switch(flags) {
      case 0:
         g.drawImage(this.images[layer][this.imageIndex[part]], drawX - this.sourceX[part], drawY - this.sourceY[part], 20);
         return;
      case 1:
         // For flipped parts the anchor moves to the opposite edge, so the source offset is added
         // past the part's size.
         dg.drawImage(this.images[layer][this.imageIndex[part]], drawX + this.sourceX[part] + partW, drawY - this.sourceY[part], 24, 8192);
         return;
      case 2:
         dg.drawImage(this.images[layer][this.imageIndex[part]], drawX - this.sourceX[part], drawY + this.sourceY[part] + partH, 36, 16384);
         return;
      case 3:
         dg.drawImage(this.images[layer][this.imageIndex[part]], drawX + this.sourceX[part] + partW, drawY + this.sourceY[part] + partH, 40, 24576);
         return;
      default:
         return;
      }
   }

   public final Image getPartImage(int part) {
      // Only image row 0 is used here; the recoloured rows are drawn through draw's layer.
      return cropImage(this.images[0][this.imageIndex[part]], this.sourceX[part], this.sourceY[part], this.partWidth[part], this.partHeight[part]);
   }

   public static void load(int slot, String name) throws IOException {
      DataInputStream in = new DataInputStream(openResource(name));
      SpriteSheet.assets[slot] = new SpriteSheet(in);
      in.close();
   }
}
