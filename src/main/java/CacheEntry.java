public final class CacheEntry {
   public String name;
   public byte[] colorBytes;
   public byte[] infoBytes;
   public byte[][] entryBytes;
   public byte[][][] grid;
   public byte[] entryFlags;
   public int[] entryValues;
   public int flag;

   /**
    * -1 is outside every array index, so no entry counts as selected yet.
    */
   public CacheEntry() {
      this.flag = -1;
   }
}
