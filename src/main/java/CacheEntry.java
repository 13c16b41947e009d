public final class CacheEntry {
   public String name;
   public byte[] rawData;
   public byte[] palette;
   public byte[][] tiles;
   public byte[][][] tileMaps;
   public byte[] header;
   public int[] offsets;
   public int currentIndex;

   /**
    * -1 is outside every array index, so no entry counts as selected yet.
    */
   public CacheEntry() {
      this.currentIndex = -1;
   }
}
