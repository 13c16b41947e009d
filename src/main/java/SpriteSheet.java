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
   private byte anchorX;
   private byte layoutType;
   private byte[][][] frameLayers;
   private int frameCount;
   private int[][] frameRects;
   private int partCount;
   private int[] partOffsets;
   private byte[] partData;
   private Image[][] images;
   private byte[] imageIndex;
   private int[] partWidth;
   private int[] partHeight;
   private int[] partX;
   private int[] partY;
   private int[] clipX;
   private int[] clipY;
   private short[] srcX;
   private short[] srcY;

   private SpriteSheet(DataInputStream in) throws IOException {
      super(in);
      this.width = in.readUnsignedByte();
      this.height = in.readUnsignedByte();
      this.anchorX = in.readByte();
      this.layoutType = in.readByte();
      if(this.layoutType == 3) {
         int layerCount;
         if((layerCount = in.readUnsignedShort()) > 0) {
            this.frameLayers = new byte[layerCount][][];

            for(int i = 0; i < layerCount; ++i) {
               this.frameLayers[i] = (byte[][])readTable(2, 0, in);
            }
         }
      } else {
         this.frameRects = (int[][])readTable(2, 2, in);
         if(this.frameRects != null) {
            this.frameCount = this.frameRects.length;
         }
      }

      this.srcX = (short[])readTable(0, 1, in);
      this.srcY = (short[])readTable(0, 1, in);
      this.partOffsets = (int[])readTable(0, 2, in);
      this.partData = (byte[])readArrayTyped(0, 0, 2, in);
      // partCount comes from srcX, so srcX, srcY and partOffsets (one longer) must agree in
      // length.
      this.partCount = this.srcX.length;
      this.imageIndex = (byte[])readTable(0, 0, in);
      byte[] widths = (byte[])readTable(0, 0, in);
      byte[] heights = (byte[])readTable(0, 0, in);
      byte[] offsetsY = (byte[])readTable(0, 0, in);
      byte[] offsetsX = (byte[])readTable(0, 0, in);
      short[] clipsX = (short[])readTable(0, 1, in);
      short[] clipsY = (short[])readTable(0, 1, in);
      int count = widths.length;
      this.partWidth = new int[count];
      this.partHeight = new int[count];
      this.partY = new int[count];
      this.partX = new int[count];
      this.clipX = new int[count];
      this.clipY = new int[count];

      for(int i = 0; i < count; ++i) {
         // Stored bytes are unsigned, so masking gives 0 to 255 instead of negative values.
         this.partWidth[i] = widths[i] & 255;
         this.partHeight[i] = heights[i] & 255;
         this.partY[i] = offsetsY[i] & 255;
         this.partX[i] = offsetsX[i] & 255;
         // Clip offsets are unsigned 16-bit values.
         this.clipX[i] = clipsX[i] & '\uffff';
         this.clipY[i] = clipsY[i] & '\uffff';
      }

      // Images are decoded only for layout 3 with layers, or layout 6; other sheets keep the raw
      // data and have no images.
      if(this.frameLayers != null || this.layoutType == 6) {
         SpriteSheet sheet = this;
         if(this.layoutType == 3) {
            int layerCount = sheet.frameLayers.length;
            sheet.images = new Image[layerCount][sheet.partCount];

            for(int layer = 0; layer < layerCount; ++layer) {
               for(int part = 0; part < sheet.partCount; ++part) {
                  // Each part's bytes run from its offset to the next part's offset, so
                  // partOffsets has one more entry than there are parts.
                  sheet.images[layer][part] = buildPngImage(sheet.srcX[part], sheet.srcY[part], sheet.anchorX, sheet.layoutType, sheet.frameLayers[layer][0], sheet.frameLayers[layer][1], sheet.partData, sheet.partOffsets[part], sheet.partOffsets[part + 1] - sheet.partOffsets[part]);
               }
            }
         } else {
            // Row 0 holds the plain parts and each frame rectangle adds one recoloured row, so the
            // row count is frameCount plus 1.
            sheet.images = new Image[sheet.frameCount + 1][sheet.partCount];

            for(int part = 0; part < sheet.partCount; ++part) {
               sheet.images[0][part] = buildPngImage(sheet.srcX[part], sheet.srcY[part], sheet.anchorX, sheet.layoutType, null, null, sheet.partData, sheet.partOffsets[part], sheet.partOffsets[part + 1] - sheet.partOffsets[part]);
            }

            // each frame rectangle yields a recoloured copy of every part
            for(int frame = 0; frame < sheet.frameCount; ++frame) {
               int[] rect = sheet.frameRects[frame];

               for(int part = 0; part < sheet.partCount; ++part) {
                  sheet.images[frame + 1][part] = new ColorFilter(rect[0], rect[1], rect[2], rect[3], rect[4], rect[5], rect[6], rect[7], rect[8]).transformImage(buildPngImage(sheet.srcX[part], sheet.srcY[part], sheet.anchorX, sheet.layoutType, null, null, sheet.partData, sheet.partOffsets[part], sheet.partOffsets[part + 1] - sheet.partOffsets[part]));
               }
            }
         }

         // The source data is dropped after decoding, so the images cannot be rebuilt.
         sheet.frameLayers = null;
         sheet.partOffsets = null;
         sheet.partData = null;
         sheet.srcX = null;
         sheet.srcY = null;
         sheet.frameRects = null;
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
      // Bit 1 flips horizontally, measuring the offset from the right edge; bit 2 flips vertically
      // from the bottom.
      if((flags & 1) == 0) {
         drawX = px + this.partY[part];
      } else {
         drawX = px + (this.width - partW - this.partY[part]);
      }

      int drawY;
      if((flags & 2) == 0) {
         drawY = py + this.partX[part];
      } else {
         drawY = py + (this.height - partH - this.partX[part]);
      }

      // The clip limits drawing to one part of the shared image, and it narrows whatever clip is
      // already set.
      g.clipRect(drawX, drawY, partW, partH);
      switch(flags) {
      case 0:
         g.drawImage(this.images[layer][this.imageIndex[part]], drawX - this.clipX[part], drawY - this.clipY[part], 20);
         return;
      case 1:
         // For flipped parts the anchor moves to the opposite edge, so the clip offset is added
         // past the part's size.
         dg.drawImage(this.images[layer][this.imageIndex[part]], drawX + this.clipX[part] + partW, drawY - this.clipY[part], 24, 8192);
         return;
      case 2:
         dg.drawImage(this.images[layer][this.imageIndex[part]], drawX - this.clipX[part], drawY + this.clipY[part] + partH, 36, 16384);
         return;
      case 3:
         dg.drawImage(this.images[layer][this.imageIndex[part]], drawX + this.clipX[part] + partW, drawY + this.clipY[part] + partH, 40, 24576);
         return;
      default:
         return;
      }
   }

   public final Image getPartImage(int part) {
      // Only image row 0 is used here; the recoloured rows are drawn through draw's layer.
      return cropImage(this.images[0][this.imageIndex[part]], this.clipX[part], this.clipY[part], this.partWidth[part], this.partHeight[part]);
   }

   public static void load(int slot, String name) throws IOException {
      DataInputStream in = new DataInputStream(openResource(name));
      SpriteSheet.assets[slot] = new SpriteSheet(in);
      in.close();
   }
}
