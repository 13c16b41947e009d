/*
 * Recolours pixels through a 3x3 channel matrix in 10-bit fixed point, where 1024 means 1.0. A
 * bias and contrast step follows, and the result is rounded and clamped to 0..255. transformImage
 * keeps each pixel's alpha, and transformBytes rewrites packed RGB triples in place. The
 * constructors set brightness only, matrix only, or both.
 */
import javax.microedition.lcdui.Image;

public final class ColorFilter extends FootballGame {

   /**
    * Minus 128 in 10-bit fixed point, so contrast scales around mid grey; with the identity matrix
    * and contrast 1024, a channel of 200 comes back as 200.
    */
   private int bias = -131072;
   private int contrast = 1024;
   private int rr = 1024;
   private int rg = 0;
   private int rb = 0;
   private int gr = 0;
   private int gg = 1024;
   private int gb = 0;
   private int br = 0;
   private int bg = 0;
   private int bb = 1024;


   public ColorFilter(int level) {
      this.bias = level - 131072;
      // 614/1024 is about 0.6, pulling each channel toward grey: the output is about 128.5 + 0.6 *
      // (value - 128) plus the level.
      this.contrast = 614;
   }

   public ColorFilter(int rr, int rg, int rb, int gr, int gg, int gb, int br, int bg, int bb) {
      this.rr = rr;
      this.rg = rg;
      this.rb = rb;
      this.gr = gr;
      this.gg = gg;
      this.gb = gb;
      this.br = br;
      this.bg = bg;
      this.bb = bb;
   }

   public ColorFilter(int level, int contrast, int rr, int rg, int rb, int gr, int gg, int gb, int br, int bg, int bb) {
      this.bias = level - 131072;
      this.contrast = contrast;
      this.rr = rr;
      this.rg = rg;
      this.rb = rb;
      this.gr = gr;
      this.gg = gg;
      this.gb = gb;
      this.br = br;
      this.bg = bg;
      this.bb = bb;
   }

   public final Image transformImage(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      imageToPixels(image, pixels, 0, width, 0, 0, width, height);
      int count = pixels.length;

      for(int i = 0; i < count; ++i) {
         int argb = pixels[i];
         // The top byte is masked back in, so only RGB is filtered.
         pixels[i] = argb & -16777216 | this.transformRgb(argb >>> 16 & 255, argb >>> 8 & 255, argb & 255);
      }

      return pixelsToImage(pixels, width, height);
   }

   public final void transformBytes(byte[] rgb) {
      int length = rgb.length;
      int i = 0;

      // Reads three bytes per step, so the array length must be a multiple of 3.
      while(i < length) {
         int color = this.transformRgb(rgb[i] & 255, rgb[i + 1] & 255, rgb[i + 2] & 255);
         rgb[i++] = (byte)(color >>> 16);
         rgb[i++] = (byte)(color >>> 8);
         rgb[i++] = (byte)color;
      }

   }

   private int transformRgb(int r, int g, int b) {
      r <<= 10;
      g <<= 10;
      b <<= 10;
      // Adding 512 before the shift rounds to the nearest 1/1024.
      int red = r * this.rr + g * this.rg + b * this.rb + 512 >> 10;
      int green = r * this.gr + g * this.gg + b * this.gb + 512 >> 10;
      int blue = r * this.br + g * this.bg + b * this.bb + 512 >> 10;
      // Bias and contrast in 10-bit fixed point, rounded back to 0..255
      red = 134742016 + (red + this.bias) * this.contrast >> 20;
      green = 134742016 + (green + this.bias) * this.contrast >> 20;
      blue = 134742016 + (blue + this.bias) * this.contrast >> 20;
      r = red > 255?255:red;
      g = green > 255?255:green;
      b = blue > 255?255:blue;
      r = r < 0?0:r;
      g = g < 0?0:g;
      b = b < 0?0:b;
      return r << 16 | g << 8 | b;
   }
}
