/**
 * Plain data holder of public byte arrays and column settings; the constructor only sets
 * highlightRow to -1.
 */
public final class CacheEntry {
   public String name;
   public byte[] title;
   public byte[] subtitle;
   public byte[][] headers;
   public byte[][][] cells;
   public byte[] columnFlags;
   public int[] columnWidths;
   public int highlightRow;

   public CacheEntry() {
      this.highlightRow = -1;
   }
}
